/*
 * Tests how T5Settings turns its fields into the game's argument list, along with its related
 * helpers. Each test changes fields on a settings object loaded from the Robolectric application
 * and calls arguments(). It reads values back with two local helpers: cvar returns the word after
 * a "+set name" pair, and env strips the "--t5-env=NAME=" prefix. Further tests cover pad button
 * remaps, the mod folder listing, render heights and scale, and the clamping that load applies to
 * saved values.
 */
package com.pelbemex.t5jool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the game's command line, T5Settings.arguments(). */
@RunWith(RobolectricTestRunner.class)
public class T5SettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test starts from a freshly loaded
     * T5Settings rather than one changed by another test.
     */
    private final T5Settings mSettings = T5Settings.load(mContext);

    /** The value of +set var, or null. */
    static String cvar(List<String> a, String var) {
        // The bound i + 2 < size keeps the value index in range, so a trailing +set with no value
        // is not matched. For [+set, name, Player], i = 0 returns Player, and the first match
        // wins.
        for (int i = 0; i + 2 < a.size(); i++) {
            if (a.get(i).equals("+set") && a.get(i + 1).equals(var)) {
                return a.get(i + 2);
            }
        }
        return null;
    }

    /** The value of --t5-env=NAME=, or null. */
    static String env(List<String> a, String name) {
        for (String s : a) {
            // The trailing = keeps a NAME from matching a longer name that starts with it, such as
            // T5_LOG against T5_LOGX.
            if (s.startsWith("--t5-env=" + name + "=")) {
                return s.substring(("--t5-env=" + name + "=").length());
            }
        }
        return null;
    }

    @Test
    public void defaultsGiveTheBookkeepingFirstAndMediumQuality() {
        List<String> a = mSettings.arguments(mContext);
        // Bookkeeping flags lead the list: index 0 is --t5-home and index 3 is --t5-marker.
        assertTrue(a.get(0).startsWith("--t5-home=") && a.get(3).startsWith("--t5-marker="));
        assertFalse(String.join(" ", a).contains("--t5-driver"));
        assertNull(env(a, "DXVK_HUD"));
        assertNull(env(a, "T5_RENDER_SCALE"));
        assertNull(env(a, "T5_LSFG"));
        assertEquals("1", env(a, "T5_LOG"));
        assertEquals("0", cvar(a, "logfile"));
        // The default quality gives r_picmip 1, the same value as preset 1 below.
        assertEquals("1", cvar(a, "r_picmip"));
        assertEquals("Player", cvar(a, "name"));
        assertNull(cvar(a, "cg_fov_default"));
        assertNull(cvar(a, "fs_game"));
    }

    @Test
    public void mapCommandsAndExtraArgsComeLastInThatOrder() {
        mSettings.extraArgs = " +set a 1  -x ";
        // The map becomes +devmap zombie_moon. The commands are split on semicolons with the blank
        // piece dropped, and each becomes + and its first word, then its other words. Extra args
        // are split on runs of spaces and come last.
        List<String> a = mSettings.arguments(mContext, "zombie_moon", "give ammo; ;god");
        assertEquals(List.of("+devmap", "zombie_moon", "+give", "ammo", "+god", "+set", "a", "1", "-x"),
                a.subList(a.size() - 9, a.size()));
    }

    @Test
    public void qualityPresetsAndOutOfRangeFallsToMedium() {
        String[] picmip = {"2", "1", "0", "3", "1"};
        // Quality 0 to 3 map to picmip 2, 1, 0 and 3; quality 7 lies outside the presets and falls
        // back to 1.
        int[] quality = {0, 1, 2, 3, 7};
        for (int i = 0; i < quality.length; i++) {
            mSettings.quality = quality[i];
            assertEquals(picmip[i], cvar(mSettings.arguments(mContext), "r_picmip"));
        }
        mSettings.quality = 3;
        // Preset 3 also turns off cg_brass.
        assertEquals("0", cvar(mSettings.arguments(mContext), "cg_brass"));
    }

    @Test
    public void dxvkHudFallsBackToFpsAndClampsItsScale() {
        mSettings.dxvkHud = true;
        // With the HUD on and no items chosen, DXVK_HUD falls back to fps.
        mSettings.dxvkHudItems = "";
        assertEquals("fps", env(mSettings.arguments(mContext), "DXVK_HUD"));
        mSettings.dxvkHudItems = "fps,memory";
        // A scale of 9 is clamped, so ",scale=1.5" is appended to the items.
        mSettings.dxvkHudScale = 9;
        assertEquals("fps,memory,scale=1.5", env(mSettings.arguments(mContext), "DXVK_HUD"));
    }

    @Test
    public void renderScaleBelowNativeCarriesUpscalerAndSharpness() {
        mSettings.resolution = 50;
        mSettings.upscaler = 9;
        // Resolution 50 gives render scale 0.50000, printed to five decimals. The out-of-range
        // upscaler 9 becomes bilinear, and sharpness 125 is divided by 100 to give 1.25.
        mSettings.sharpness = 125;
        List<String> a = mSettings.arguments(mContext);
        assertEquals("0.50000", env(a, "T5_RENDER_SCALE"));
        assertEquals("bilinear", env(a, "T5_UPSCALER"));
        assertEquals("1.25", env(a, "T5_SHARPNESS"));
        // A render height of twice the native height means no downscale, so T5_RENDER_SCALE is
        // left out even though resolution is still 50.
        mSettings.renderHeight = T5Settings.screenSize(mContext)[1] * 2;
        assertNull(env(mSettings.arguments(mContext), "T5_RENDER_SCALE"));
    }

    @Test
    public void lsfgNeedsTheDllAndClampsItsChoices() throws Exception {
        mSettings.lsfg = true;
        mSettings.lsfgMultiplier = 5;
        mSettings.lsfgFlow = -1;
        // Until the DLL exists on disk, no LSFG variable is emitted even with lsfg on.
        assertNull(env(mSettings.arguments(mContext), "T5_LSFG"));
        File dll = T5Settings.lsfgDll(mContext);
        dll.getParentFile().mkdirs();
        // An empty file at lsfgDll's path is enough; then multiplier 5 is clamped to 4 and flow -1
        // is replaced by 1.0.
        dll.createNewFile();
        List<String> a = mSettings.arguments(mContext);
        assertEquals("4", env(a, "LSFG_MULTIPLIER"));
        assertEquals("1.0", env(a, "LSFG_FLOW_SCALE"));
        assertEquals(dll.getAbsolutePath(), env(a, "LSFG_DLL_PATH"));
    }

    @Test
    public void controlsGyroFovAndExpertEnvs() {
        mSettings.virtualControls = 2;
        mSettings.gyro = 2;
        mSettings.fov = 90;
        mSettings.logLevel = 2;
        mSettings.envVars = "A=1\n junk \n;B=2 ";
        mSettings.padSwap = true;
        // virtualControls 2 gives bo1_touch 0 with autohide 1; gyro 2 gives nx_gyroAim 1.5 and
        // nx_gyroAlways 0; logLevel 2 turns logfile on. envVars is split on newlines and
        // semicolons with spaces trimmed.
        List<String> a = mSettings.arguments(mContext);
        assertEquals("0", cvar(a, "bo1_touch"));
        assertEquals("1", cvar(a, "bo1_touch_autohide"));
        assertEquals("1.5", cvar(a, "nx_gyroAim"));
        assertEquals("0", cvar(a, "nx_gyroAlways"));
        assertEquals("90", cvar(a, "cg_fov_default"));
        assertEquals("1", cvar(a, "logfile"));
        assertEquals("1", env(a, "A"));
        assertEquals("2", env(a, "B"));
        assertEquals("1", env(a, "T5_PADSWAP"));
    }

    @Test
    public void padMapKeepsOnlyRealRemapsAndMatchesWholeNames() {
        mSettings.padMap = "a=y,,lb=x";
        mSettings.setPadButton("a", "rt");
        mSettings.setPadButton("l", "b");
        // padMap holds comma-separated name=button pairs. Setting a replaces its old value; the
        // empty entry is dropped; lb set to itself is no remap, so lb=x goes. Adding l=b leaves lb
        // alone because names match whole.
        mSettings.setPadButton("lb", "lb");
        assertEquals("a=rt,l=b", mSettings.padMap);
        assertEquals("rt", mSettings.padButtonFor("a"));
        // A button with no remap maps to itself.
        assertEquals("lb", mSettings.padButtonFor("lb"));
        assertEquals("Select", T5Settings.buttonLabel("back"));
        // Known buttons get a display label, and unknown names come back unchanged.
        assertEquals("zz", T5Settings.buttonLabel("zz"));
    }

    @Test
    public void modsAreFoldersWithModFfSortedWithoutCase() throws Exception {
        File mods = new File(mContext.getCacheDir(), "g/mods");
        for (String n : new String[] {"Zeta", "alpha", "_hidden", "T5Save", "empty"}) {
            new File(mods, n).mkdirs();
            if (!n.equals("empty")) {
                new File(mods, n + "/mod.ff").createNewFile();
            }
        }
        // Only folders holding mod.ff are listed, and _hidden and T5Save are left out as well. The
        // sort ignores case, so alpha comes before Zeta.
        assertEquals(List.of("alpha", "Zeta"), T5Settings.mods(mods.getParent()));
        // A null game folder gives an empty list.
        assertEquals(List.of(), T5Settings.mods(null));
        mSettings.gameDir = mods.getParent();
        mSettings.mod = "empty";
        // A chosen mod whose folder lacks mod.ff is not passed as fs_game.
        assertNull(cvar(mSettings.arguments(mContext), "fs_game"));
    }

    @Test
    public void renderHeightsStartNativeAndStopAt21PercentAndRenderHeightWinsOverScale() {
        int[] h = T5Settings.renderHeights(mContext);
        int nativeH = T5Settings.screenSize(mContext)[1];
        assertEquals(nativeH, h[0]);
        for (int i = 1; i < h.length; i++) {
            // Each height is strictly lower than the one before and stays above 21 percent of
            // native, checked as h * 100 > native * 21 to stay in integers.
            assertTrue(h[i] < h[i - 1] && h[i] * 100 > nativeH * 21);
        }
        mSettings.resolution = 50;
        mSettings.renderHeight = nativeH / 2;
        // With both set, the height native / 2 decides the scale, 0.5 within rounding.
        assertEquals(0.5f, mSettings.renderScale(mContext), 0.01f);
        mSettings.renderHeight = 0;
        mSettings.resolution = 120;
        // With no height set, resolution 120 is capped, so the scale never goes above 1.
        assertEquals(1f, mSettings.renderScale(mContext), 0f);
    }

    @Test
    public void loadClampsSmoothingAndFov() {
        mSettings.touchSmooth = 140;
        mSettings.fov = 10;
        mSettings.save(mContext);
        T5Settings s = T5Settings.load(mContext);
        assertEquals(100, s.touchSmooth);
        // save stores the values as given, and load clamps touchSmooth 140 down to 100 and fov 10
        // up to 65.
        assertEquals(65, s.fov);
    }
}
