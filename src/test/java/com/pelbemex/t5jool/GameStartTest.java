/*
 * Robolectric tests that drive the launcher and the game activity from start to finish: the
 * splash, the two cards, the game's logged start line, the map and relaunch paths, the loading
 * screen's fade, and handling of back and configuration changes. Its static helpers find views by
 * type or by shown text, advance the main looper, build a GameActivity from a captured intent and
 * read the last SDL_main log line; LauncherSettingsTest reuses them. The @Before step sets up the
 * clock, the paused frames and the native library folder that the tests depend on.
 */
package com.pelbemex.t5jool;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 6: start, the cards, the game's start, a map, game ready, relaunch and back. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /**
     * Depth-first search that checks the root itself first and returns the first view of the type,
     * or null if there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The view that shows text first. */
    static TextView shown(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text contained anywhere, so the startsWith check keeps only
        // views whose text begins with the given text; each match is cast to TextView.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().startsWith(text)) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The view that shows text first, or its nearest clickable ancestor. */
    static View view(Activity a, String text) {
        View v = shown(a, text);
        // Climbs from the label to the first clickable ancestor, so a card's text resolves to the
        // card that holds the click listener.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static GameActivity game(Intent started) {
        // Checks that the intent targets GameActivity, then creates, starts and resumes a
        // GameActivity with that intent.
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, started).setup().get();
    }

    /** What the SDL stand-in would hand the game: "SDL_main <library> [arguments]". */
    static String sdlMain() {
        String last = null;
        // Keeps the last matching line, so when several games start in one test, the most recent
        // one counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            if (item.msg.startsWith("SDL_main ")) {
                last = item.msg;
            }
        }
        return last;
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * As on a phone: up for a while (an animator takes a start time below 0 for not started),
     * frames come with the clock, and the app has a native library folder.
     */
    @Before
    public void phone() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ShadowChoreographer.setPaused(true);
        // The folder holds no libraries in the test, so the game logs each of them as absent, as
        // the library test checks.
        mContext.getApplicationInfo().nativeLibraryDir = new File(mContext.getDataDir(), "lib").getPath();
    }

    @Test
    public void startShowsTheSplashThatATapSkipsToItsFade() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View decor = a.getWindow().getDecorView();
        SplashView splash = find(decor, SplashView.class);
        // At 500 ms the splash is still up on its own; the tap then skips to its fade, and 600 ms
        // more are enough for the fade to finish.
        idle(500);
        assertNotNull(find(decor, SplashView.class));
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(600);
        assertNull(find(decor, SplashView.class));
        assertTrue(view(a, "Multiplayer").isShown());
    }

    @Test
    public void eachCardStartsTheGameInItsMode() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        view(a, "Campaign / Zombies").performClick();
        // Each call takes the next started intent off the queue, so the second call returns the
        // multiplayer intent.
        Intent zombies = shadowOf(a).getNextStartedActivity();
        view(a, "Multiplayer").performClick();
        Intent mp = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), zombies.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, and the default of false
        // below does the same for the multiplayer card.
        assertFalse(zombies.getBooleanExtra(GameActivity.EXTRA_MP, true));
        assertTrue(mp.getBooleanExtra(GameActivity.EXTRA_MP, false));
    }

    @Test
    public void gameLoadsItsLibraryHandsTheSavedSettingsOnAndShowsTheLoadingScreen() {
        T5Settings s = T5Settings.load(mContext);
        s.fps = 30;
        s.save(mContext);
        GameActivity g = game(new Intent(mContext, GameActivity.class).putExtra(GameActivity.EXTRA_MP, true));
        String libs = g.getApplicationInfo().nativeLibraryDir;
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            logged.add(item.msg);
        }
        // Both libraries are logged as absent, yet the start line still names the multiplayer
        // library and the saved arguments.
        assertTrue(logged.contains(libs + "/libSDL2.so is absent"));
        assertTrue(logged.contains(libs + "/libmain_mp.so is absent"));
        assertEquals("SDL_main " + libs + "/libmain_mp.so " + s.arguments(mContext), sdlMain());
        // The fps saved before the start reaches the game, so the game reads the stored settings.
        assertTrue(sdlMain().contains("com_maxfps, 30"));
        assertTrue(T5Settings.marker(g).isFile());
        assertNotNull(find(g.getWindow().getDecorView(), LoadingView.class));
    }

    @Test
    public void aMapFromTheLauncherGoesToTheGameAndItsLoadingTitle() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        find(a.getWindow().getDecorView(), EditText.class).setText(" zombie_moon ");
        view(a, "Campaign / Zombies").performClick();
        GameActivity g = game(shadowOf(a).getNextStartedActivity());
        // The spaces around the map are trimmed and the campaign card uses libmain.so; the title
        // is read from a private field.
        assertTrue(sdlMain().contains("libmain.so") && sdlMain().contains("+devmap, zombie_moon"));
        LoadingView loading = find(g.getWindow().getDecorView(), LoadingView.class);
        assertEquals("Moon", ReflectionHelpers.getField(loading, "mTitle"));
    }

    @Test
    public void gameReadyFadesTheLoadingScreenOut() throws InterruptedException {
        GameActivity g = game(new Intent(mContext, GameActivity.class));
        LoadingView loading = find(g.getWindow().getDecorView(), LoadingView.class);
        g.gameReady();
        idle(100);
        // the host draws no frames, and the fade runs 400 ms by the wall clock: wait, then a frame
        Thread.sleep(450);
        // Drawing one frame lets the animation see the time that has passed and end; idle(0) then
        // runs what it posted.
        loading.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        idle(0);
        assertNull(find(g.getWindow().getDecorView(), LoadingView.class));
    }

    @Test
    public void relaunchBringsANewGameWithTheCommandInTheSameMode() {
        GameActivity old = game(new Intent(mContext, GameActivity.class).putExtra(GameActivity.EXTRA_MP, true));
        // The old game finishes and starts the launcher; a launcher built from that intent skips
        // the splash and starts a new game with the command.
        old.relaunchGame("map mp_nuked");
        idle(0);
        assertTrue(old.isFinishing());
        Intent back = shadowOf(old).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, back).setup().get();
        assertNull(find(a.getWindow().getDecorView(), SplashView.class));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("map mp_nuked", next.getStringExtra("cmd"));
        GameActivity g = game(next);
        // The command is the last argument, in the multiplayer library's start line.
        assertTrue(sdlMain().contains("libmain_mp.so") && sdlMain().endsWith("+map, mp_nuked]"));
        LoadingView loading = find(g.getWindow().getDecorView(), LoadingView.class);
        assertEquals("Restarting with free memory for the next map",
                ReflectionHelpers.getField(loading, "mSubtitle"));
    }

    @Test
    public void backIsIgnoredInGame() {
        GameActivity g = game(new Intent(mContext, GameActivity.class));
        // Down and up are both sent, as in a real back press.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(g.isFinishing());
    }

    @Test
    public void aGamepadConnectedInGameKeepsTheGame() {
        // A keyboard and a d-pad appearing change the configuration; getting the same instance
        // back means the activity is not recreated.
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity g = c.get();
        Configuration pad = new Configuration(g.getResources().getConfiguration());
        pad.keyboard = Configuration.KEYBOARD_QWERTY;
        pad.navigation = Configuration.NAVIGATION_DPAD;
        c.configurationChange(pad);
        assertSame(g, c.get());
        assertFalse(g.isDestroyed());
    }
}
