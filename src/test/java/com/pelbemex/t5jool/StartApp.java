/*
 * Starts the app's launcher activity under Robolectric and dumps what it shows. It resolves the
 * MAIN/LAUNCHER intent for this package, builds and sets up that activity, and advances the paused
 * main looper so that delayed work such as the splash runs. It then prints the visible view tree
 * to stdout and draws the decor view into a PNG. The qualifiers fix an 800 by 400 dp landscape
 * screen, and native graphics mode makes the drawing give real pixels.
 */
package com.pelbemex.t5jool;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a phone's launcher does: `mvn -B test -Dtest=StartApp`. It finds
 * the MAIN/LAUNCHER activity, lets the splash end, prints what the launcher shows and saves its
 * screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(c.getPackageName());
        // get(0) takes the first match and throws if no launcher activity is declared for this
        // package.
        ResolveInfo launcher = c.getPackageManager().queryIntentActivities(main, 0).get(0);
        System.out.println("MAIN/LAUNCHER: " + launcher.activityInfo.name);
        // Naming the class explicitly gives the activity the same explicit intent a launcher tap
        // delivers.
        main.setClassName(c, launcher.activityInfo.name);
        Activity a = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Four seconds of simulated time run the posted and delayed messages; without this the
        // dump would show the state before they ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View decor = a.getWindow().getDecorView();
        print(decor, "");
        // The size comes from the layout done in setup; a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so the write fails if target
        // does not exist there.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
        assertNotNull(a);
    }

    /**
     * Prints one line per visible view, indented two spaces per level, with a TextView's text in
     * quotes; a view that is not VISIBLE is skipped with its whole subtree, because the return
     * comes before the recursion.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
