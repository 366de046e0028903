/*
 * Tests the touch layout editor, both opened from the launcher and built directly at 1600 by 720.
 * Helpers drive it with synthetic MotionEvents and read its private state by reflection:
 * mToolRects for the four tool buttons, item for a control's centre and radius, and mScale for
 * each control's scale. The tool rects are placed only when a frame is drawn, so each path draws
 * one before tapping tools. The tests cover dragging and saving, reading the layout file, the
 * scale limits, and reset.
 */
package com.pelbemex.t5jool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 12: the touch layout editor from the launcher, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TouchLayoutTest {

    /**
     * The layout file that Done writes; one test fills it in beforehand to check how it is read.
     */
    private final File mFile = new File(T5Settings.root(), "home/t5jool/touch_layout.txt");

    /** One frame, as the screen draws it (the host draws none): it places the tool buttons. */
    private static void frame(TouchLayoutView v) {
        // The bitmap matches the view's size, so the whole view is drawn once.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(TouchLayoutView v, int action, float x, float y) {
        // Down time, event time and meta state are 0; dispatchTouchEvent sends the event through
        // the view's normal touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(TouchLayoutView v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps tool 0 "-", 1 "+", 2 "Reset" or 3 "Done". */
    private static void tool(TouchLayoutView v, int i) {
        RectF r = ReflectionHelpers.<RectF[]>getField(v, "mToolRects")[i];
        tap(v, r.centerX(), r.centerY());
    }

    /** {cx, cy, r} of control i. */
    private static float[] item(TouchLayoutView v, int i) {
        return ReflectionHelpers.callInstanceMethod(v, "item", ClassParameter.from(int.class, i));
    }

    private static float scale(TouchLayoutView v, int i) {
        return ReflectionHelpers.<float[]>getField(v, "mScale")[i];
    }

    private static TouchLayoutView editor() {
        // The layout below gives the size that the file's fractions are scaled by, for example
        // 0.25 of 1600 is 400.
        TouchLayoutView v = new TouchLayoutView(RuntimeEnvironment.getApplication(), 1f, null);
        v.layout(0, 0, 1600, 720);
        frame(v);
        return v;
    }

    private static TouchLayoutView open(LauncherActivity a) {
        // Clicks the launcher button by its label, then finds the editor that was added to the
        // window.
        GameStartTest.view(a, "Edit touch layout").performClick();
        GameStartTest.idle(100);
        TouchLayoutView v = GameStartTest.find(a.getWindow().getDecorView(), TouchLayoutView.class);
        frame(v);
        return v;
    }

    @Test
    public void aControlMovedAndDoneIsSavedAndShownNextTime() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TouchLayoutView v = open(a);
        float[] fire = item(v, 0);
        touch(v, MotionEvent.ACTION_DOWN, fire[0], fire[1]);
        touch(v, MotionEvent.ACTION_MOVE, v.getWidth() / 2f, v.getHeight() / 2f);
        // Drags control 0 from its centre to the centre of the view.
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        tool(v, 3);
        assertNull(GameStartTest.find(a.getWindow().getDecorView(), TouchLayoutView.class));
        // Done removes the editor and brings back the launcher's ScrollView.
        assertTrue(GameStartTest.find(a.getWindow().getDecorView(), ScrollView.class).isAttachedToWindow());
        // Only the moved control is written: its index, x and y as fractions of the view with four
        // decimals, and its scale with three.
        assertEquals("0 0.5000 0.5000 1.000\n", new String(Files.readAllBytes(mFile.toPath())));
        TouchLayoutView again = open(a);
        // Reopening reads the file back and places control 0 at the centre within half a pixel.
        assertArrayEquals(new float[] {again.getWidth() / 2f, again.getHeight() / 2f}, new float[] {
            item(again, 0)[0], item(again, 0)[1]}, 0.5f);
    }

    @Test
    public void loadTakesGoodLinesSkipsBadOnesAndStopsAtABrokenNumber() throws Exception {
        mFile.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(mFile)) {
            // The lines in order are control 0, a short line, index 99, control 1 with scale 5.0,
            // control 2 with x -1, a non-numeric index, and control 3. Control 1 keeps scale 1.
            // Control 2 takes 0.6 but is not marked moved. The x line ends reading, so control 3
            // keeps 1.
            w.write("0 0.25 0.75 1.2\nshort line\n99 0.1 0.1 1\n1 -1 0 5.0\n2 -1 0 0.6\nx 1 1 1\n3 0.5 0.5 1.5\n");
        }
        TouchLayoutView v = editor();
        // 0.25 × 1600 = 400 and 0.75 × 720 = 540.
        assertArrayEquals(new float[] {400, 540}, new float[] {item(v, 0)[0], item(v, 0)[1]}, 0.01f);
        assertEquals(1.2f, scale(v, 0), 0f);
        assertEquals(1f, scale(v, 1), 0f);
        assertEquals(0.6f, scale(v, 2), 0f);
        assertFalse(ReflectionHelpers.<boolean[]>getField(v, "mMoved")[2]);
        assertEquals(1f, scale(v, 3), 0f);
    }

    @Test
    public void minusAndPlusNeedASelectionAndStayWithinHalfToTwoAndAHalf() {
        TouchLayoutView v = editor();
        // With nothing selected, + leaves every scale unchanged.
        tool(v, 1);
        assertEquals(1f, scale(v, 0), 0f);
        float[] fire = item(v, 0);
        // Tapping a control selects it, so the tools act on it.
        tap(v, fire[0], fire[1]);
        for (int i = 0; i < 20; i++) {
            tool(v, 1);
        }
        // Twenty + steps stop at 2.5, and thirty - steps below stop at 0.5.
        assertEquals(2.5f, scale(v, 0), 0f);
        for (int i = 0; i < 30; i++) {
            tool(v, 0);
        }
        assertEquals(0.5f, scale(v, 0), 0f);
    }

    @Test
    public void resetRestoresTheDefaultsAndWritesNothingUntilDone() {
        TouchLayoutView v = editor();
        float[] before = item(v, 0);
        tap(v, before[0], before[1]);
        tool(v, 1);
        touch(v, MotionEvent.ACTION_DOWN, before[0], before[1]);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        // Reset restores both the default position and the default scale. Only Done writes the
        // file, so it does not exist afterwards.
        tool(v, 2);
        assertArrayEquals(before, item(v, 0), 0f);
        assertFalse(mFile.exists());
    }
}
