/*
 * Robolectric tests that change launcher rows as a user would, then start a game from the campaign
 * card and check the arguments it receives. Each test gets a fresh launcher from start(). The
 * helpers find the control after a label, pick a dialog item, start the next game, and return a
 * file through the document picker's result. T5SettingsTest's helpers read the cvars and
 * environment values out of the arguments.
 */
package com.pelbemex.t5jool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 11 and 13: the settings set in the launcher reach the next game. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private LauncherActivity mLauncher;

    @Before
    public void start() {
        mLauncher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The control after its label. */
    private View after(String label) {
        View t = GameStartTest.shown(mLauncher, label);
        // Relies on the text and amount rows adding the label and then its control next to each
        // other in the same list.
        ViewGroup list = (ViewGroup) t.getParent();
        return list.getChildAt(list.indexOfChild(t) + 1);
    }

    /** Picks item i of the choice labelled label. */
    private void choose(String label, int i) {
        // The trailing colon matches a choice button's caption rather than another label with the
        // same words.
        GameStartTest.view(mLauncher, label + ":").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    /** The arguments that the next game, started from a card, hands the game. */
    private List<String> nextGame() {
        GameStartTest.view(mLauncher, "Campaign / Zombies").performClick();
        // The arguments are read from the GameActivity built from the intent the card started.
        return Arrays.asList(GameStartTest.game(shadowOf(mLauncher).getNextStartedActivity()).getArguments());
    }

    /** Picks file with the system's file picker that the button opens. */
    private void pick(String button, File file) {
        GameStartTest.view(mLauncher, button).performClick();
        Intent picker = shadowOf(mLauncher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A file Uri is returned as the picked document, and the result goes to onActivityResult
        // with the picker's request code.
        shadowOf(mLauncher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void settingsChangedOnScreenAreSavedAndReachTheNextGame() {
        // Item 5 of the FPS list stores fps 0, and quality 2 reaches the game as r_picmip 0, as
        // the checks below expect.
        choose("Quality", 2);
        choose("FPS limit", 5);
        ((CheckBox) GameStartTest.shown(mLauncher, "V-sync")).setChecked(true);
        ((SeekBar) after("Field of view")).setProgress(90 - 65);
        ((EditText) after("Player name")).setText("Ghost");
        // Loaded again from storage, so the check covers what the rows saved and not just the
        // launcher's object.
        T5Settings saved = T5Settings.load(mContext);
        assertEquals(2, saved.quality);
        assertEquals(0, saved.fps);
        assertEquals(90, saved.fov);
        List<String> a = nextGame();
        assertEquals("0", T5SettingsTest.cvar(a, "r_picmip"));
        assertEquals("0", T5SettingsTest.cvar(a, "com_maxfps"));
        assertEquals("1", T5SettingsTest.cvar(a, "r_vsync"));
        assertEquals("90", T5SettingsTest.cvar(a, "cg_fov_default"));
        assertEquals("Ghost", T5SettingsTest.cvar(a, "name"));
    }

    @Test
    public void aRemappedButtonReachesTheGameAsPadmap() {
        // Item 0 of the pad actions is shown as Fire and reaches the game as a=rt in T5_PADMAP.
        choose("A", 0);
        assertEquals("A: Fire", GameStartTest.shown(mLauncher, "A:").getText().toString());
        assertEquals("a=rt", T5SettingsTest.env(nextGame(), "T5_PADMAP"));
    }

    @Test
    public void aModFolderIsOfferedAndReachesTheGameAsFsGame() throws Exception {
        // A folder with a file in it under gameDir/mods is expected as item 1, the first after
        // None.
        File mod = new File(T5Settings.load(mContext).gameDir, "mods/nightfall");
        mod.mkdirs();
        new File(mod, "mod.ff").createNewFile();
        choose("Mod", 1);
        assertEquals("mods/nightfall", T5SettingsTest.cvar(nextGame(), "fs_game"));
    }

    @Test
    public void aPickedZipBecomesADriverThatReachesTheGame() throws Exception {
        File zip = new File(mContext.getCacheDir(), "turnip-24.zip");
        // One entry of three bytes and no folder entry, so the import has to create lib/ itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/libvulkan.so"));
            out.write(new byte[] {1, 2, 3});
        }
        pick("Add driver", zip);
        File driver = new File(T5Settings.driversDir(mContext), "turnip-24");
        assertEquals(3, new File(driver, "lib/libvulkan.so").length());
        // Item 1 is the first driver after System driver, here the one just added.
        choose("Driver", 1);
        assertTrue(nextGame().contains("--t5-driver=" + driver.getAbsolutePath()));
    }

    @Test
    public void aPickedFileThatIsNoZipIsReportedAndAddsNoDriver() throws Exception {
        File notZip = new File(mContext.getCacheDir(), "notes.zip");
        // A text file named .zip: the zip reader finds no entry, so the import fails before any
        // folder is made.
        Files.write(notZip.toPath(), "no zip".getBytes());
        pick("Add driver", notZip);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed"));
        assertFalse(new File(T5Settings.driversDir(mContext), "notes").exists());
    }

    @Test
    public void aPickedDllTurnsFrameGenerationOn() throws Exception {
        File dll = new File(mContext.getCacheDir(), "Lossless.dll");
        dll.createNewFile();
        // Importing only copies the dll; frame generation is then switched on with its checkbox.
        pick("Import Lossless.dll", dll);
        ((CheckBox) GameStartTest.shown(mLauncher, "Frame generation (")).setChecked(true);
        List<String> a = nextGame();
        assertEquals("1", T5SettingsTest.env(a, "T5_LSFG"));
        assertEquals(T5Settings.lsfgDll(mContext).getAbsolutePath(), T5SettingsTest.env(a, "LSFG_DLL_PATH"));
    }

    @Test
    public void aRenderHeightBelowNativeScalesWithUpscalerAndSharpness() {
        int[] heights = T5Settings.renderHeights(mContext);
        // Item 2 is heights[1], the second height after "Use the resolution scale", so the scale
        // is heights[1] / heights[0]. Sharpness is left unchanged, and the game is expected to
        // receive 2.0.
        choose("Render resolution", 2);
        choose("Upscaler", 1);
        List<String> a = nextGame();
        assertEquals((float) heights[1] / heights[0], Float.parseFloat(T5SettingsTest.env(a, "T5_RENDER_SCALE")), 1e-4);
        assertEquals("fsr", T5SettingsTest.env(a, "T5_UPSCALER"));
        assertEquals("2.0", T5SettingsTest.env(a, "T5_SHARPNESS"));
    }
}
