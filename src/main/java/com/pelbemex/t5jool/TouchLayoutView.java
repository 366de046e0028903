/*
 * An on-screen editor that lets the user move the virtual controls by dragging, resize them by
 * pinching or with the -/+ tools, reset them, and save them with Done. item() computes each
 * control's geometry in pixels, and both drawing and hit-testing go through it. Positions come
 * from the BUTTONS table scaled by unit(), unless a control has been moved; a moved control's
 * position is stored as a fraction of the view's width and height. In onTouchEvent, the first
 * finger on a control drags it, and a second finger while dragging starts a pinch measured against
 * the dragging finger. onDraw lays out the tool rectangles that touch handling later tests, so
 * tools only respond after the first draw.
 */
package com.pelbemex.t5jool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Touch-layout editor: reposition and resize the virtual controls by dragging or
 * pinching.  Default sizes are scaled by the screen height; moved controls are
 * stored as fractions of the view size.  Saved to home/t5jool/touch_layout.txt.
 */
final class TouchLayoutView extends View {

    interface Listener { void onDone(); }

    /**
     * Holds rows for indices 0 to 10 only; index 11 is the stick, which item() positions
     * separately before it would index this table.
     */
    private static final float[][] BUTTONS = {
            // x (negative = from left edge, else from right edge), y, r, top-anchored flag
            {150f,  165f, 76f, 0f},   // FIRE
            {292f,  150f, 48f, 0f},   // AIM
            {252f,  268f, 40f, 0f},   // RELOAD
            {150f,  318f, 44f, 0f},   // JUMP
            { 52f,  268f, 38f, 0f},   // CROUCH
            {270f,   52f, 34f, 0f},   // SWITCH
            {405f,  240f, 36f, 0f},   // KNIFE
            {418f,  128f, 36f, 0f},   // LETHAL
            {395f,   42f, 30f, 0f},   // TACTICAL
            { 52f,   48f, 28f, 1f},   // PAUSE
            {-52f,   48f, 28f, 1f},   // SCORE
    };
    /**
     * Covers the 11 table buttons plus the stick at index STICK, and sizes every per-control array
     * below.
     */
    private static final int COUNT = 12;
    private static final String[] LABELS = {
            "FIRE", "AIM", "RELOAD", "JUMP", "CROUCH", "SWITCH",
            "KNIFE", "LETHAL", "TACTICAL", "PAUSE", "SCORE", "MOVE"
    };

    // Floating tool buttons: minus, plus, reset, done.
    private static final String[] TOOLS = {"-", "+", "Reset", "Done"};
    /**
     * Starts as empty rectangles, which contain no point, until layoutTools() sets them during a
     * draw.
     */
    private final RectF[] mToolRects = new RectF[TOOLS.length];

    /**
     * True when mNx and mNy override the default position for that control.
     */
    private final boolean[] mMoved = new boolean[COUNT];
    /**
     * Fraction of the view width, between 0.02 and 0.98 when set by dragging.
     */
    private final float[] mNx = new float[COUNT];
    private final float[] mNy = new float[COUNT];
    private final float[] mScale = new float[COUNT];   // per-button size, default 1
    /**
     * Index of the highlighted control, or -1 for none; it stays set after the finger lifts so
     * that -/+ can still apply to it.
     */
    private int mSelected = -1;

    private final File mFile;
    private final float mTouchScale;
    private final Listener mListener;
    private int mDragId = -1;
    /**
     * mOffX and mOffY keep the control's centre at a fixed offset from the finger, so it does not
     * jump under the touch; mDragX and mDragY track the drag finger and are the anchor for pinch
     * distances.
     */
    private float mOffX, mOffY, mDragX, mDragY;       // screen px
    private int mPinchId = -1;
    /**
     * The finger distance and the control's scale when the pinch began; each pinch update rescales
     * from these values.
     */
    private float mPinchDist0, mPinchScale0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int ACCENT = Color.rgb(0xDE, 0x34, 0x28);

    TouchLayoutView(Context context, float touchScale, Listener listener) {
        super(context);
        mTouchScale = touchScale;
        mListener = listener;
        mFile = new File(T5Settings.root(), "home/t5jool/touch_layout.txt");
        // Defaults come first, so controls with no line in the file keep scale 1 and their table
        // position.
        reset();
        load();
        setBackgroundColor(Color.rgb(0x10, 0x0E, 0x0F));
        for (int i = 0; i < TOOLS.length; i++) mToolRects[i] = new RectF();
    }

    private void reset() {
        for (int i = 0; i < COUNT; i++) {
            mMoved[i] = false;
            mScale[i] = 1f;
        }
    }

    /**
     * Each line reads "index nx ny scale". A negative nx marks a control that is resized but not
     * moved, and a scale outside (0.3, 3) falls back to 1. A malformed number ends parsing for the
     * remaining lines, and lines read before it are kept.
     */
    private void load() {
        if (!mFile.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(mFile))) {
            String line; String[] p;
            while ((line = r.readLine()) != null) {
                p = line.trim().split("\\s+");
                if (p.length < 4) continue;
                int i = Integer.parseInt(p[0]);
                if (i < 0 || i >= COUNT) continue;
                float nx = Float.parseFloat(p[1]), ny = Float.parseFloat(p[2]);
                float s = Float.parseFloat(p[3]);
                mMoved[i] = nx >= 0f; mNx[i] = nx; mNy[i] = ny;
                mScale[i] = (s > 0.3f && s < 3f) ? s : 1f;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes only controls that are moved or resized. An unmoved control gets nx -1, which load()
     * reads back as not moved; for example, RELOAD resized to 1.1 is written as "2 -1.0000 0.0000
     * 1.100". Write failures are silently ignored.
     */
    void save() {
        mFile.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(mFile)) {
            for (int i = 0; i < COUNT; i++)
                if (mMoved[i] || mScale[i] != 1f)
                    w.write(String.format(Locale.US, "%d %.4f %.4f %.3f\n",
                            i, mMoved[i] ? mNx[i] : -1f, mNy[i], mScale[i]));
        } catch (Exception ignored) {}
    }

    // Geometry in screen px: {cx, cy, r}.
    private float unit() { return getHeight() / 720f * mTouchScale; }

    /**
     * Worked example on a 1080 px tall view with touchScale 1: unit is 1.5, so FIRE sits at cx = w
     * - 225, cy = 1080 - 247.5, with r = 114. The scale is applied after any moved position, so
     * resizing never shifts the centre.
     */
    private float[] item(int i) {
        final int w = getWidth(), h = getHeight();
        final float u = unit();
        float cx, cy, r;
        if (i == STICK) {
            cx = 210f * u; cy = h - 200f * u; r = 110f * u;
        } else {
            float[] b = BUTTONS[i];
            cx = b[0] >= 0 ? w - b[0] * u : -b[0] * u;
            cy = b[3] != 0f ? b[1] * u : h - b[1] * u;
            r = b[2] * u;
        }
        if (mMoved[i]) { cx = mNx[i] * w; cy = mNy[i] * h; }
        r *= mScale[i];
        return new float[] {cx, cy, r};
    }

    private static final int STICK = 11;

    /**
     * Returns the first control in index order whose radius, enlarged by 15%, contains the point;
     * where controls overlap, the lower index wins, not the nearest one.
     */
    private int itemAt(float x, float y) {
        int best = -1;
        for (int i = 0; i < COUNT; i++) {
            float[] g = item(i);
            float hit = g[2] * 1.15f;
            if ((x - g[0]) * (x - g[0]) + (y - g[1]) * (y - g[1]) <= hit * hit) { best = i; break; }
        }
        return best;
    }

    /**
     * Sizes are in 720-tall units times d, with a 14-unit gap after each tool. The gap after the
     * last tool is counted too, so the row of four is centred including that gap; at d = 1.5 the
     * total width is 684 px.
     */
    private void layoutTools() {
        final float d = getHeight() / 720f;
        float h = 56f, y = 20f, wTotal = 0;
        float[] widths = {70f, 70f, 130f, 130f};
        for (float w : widths) wTotal += (w + 14f) * d;
        float x = (getWidth() - wTotal) / 2f;
        for (int i = 0; i < TOOLS.length; i++) {
            mToolRects[i].set(x, y * d, x + widths[i] * d, (y + h) * d);
            x += (widths[i] + 14f) * d;
        }
    }

    /**
     * Does nothing when there is no selection (-1). Otherwise it clamps to 0.5 to 2.5, a narrower
     * range than load() accepts.
     */
    private void rescale(int i, float factor) {
        if (i < 0) return;
        mScale[i] = Math.max(0.5f, Math.min(2.5f, mScale[i] * factor));
    }

    @Override
    protected void onDraw(Canvas c) {
        final float d = getHeight() / 720f;
        // Done every frame so the tool rectangles follow size changes before onTouchEvent tests
        // them.
        layoutTools();
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < COUNT; i++) {
            float[] g = item(i);
            boolean sel = i == mSelected;
            // Selection halo
            if (sel) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.argb(70, 0xFF, 0x50, 0x3C));
                c.drawCircle(g[0], g[1], g[2] * 1.4f, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(sel ? Color.argb(220, 0xDE, 0x34, 0x28) : Color.argb(200, 20, 20, 24));
            c.drawCircle(g[0], g[1], g[2], mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3f * d);
            mPaint.setColor(sel ? Color.rgb(0xFF, 0x78, 0x64) : Color.argb(200, 255, 255, 255));
            c.drawCircle(g[0], g[1], g[2], mPaint);
            if (i == STICK) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.argb(150, 255, 255, 255));
                c.drawCircle(g[0], g[1], g[2] * 0.42f, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            // Text is 0.36 of the radius, kept between 11 and 20 design units so that tiny or huge
            // controls stay readable.
            mPaint.setTextSize(Math.max(11f * d, Math.min(20f * d, g[2] * 0.36f)));
            mPaint.setFakeBoldText(true);
            c.drawText(LABELS[i], g[0], g[1] + mPaint.getTextSize() * 0.35f, mPaint);
        }
        // tool buttons
        for (int i = 0; i < TOOLS.length; i++) {
            final boolean dim = i < 2 && mSelected < 0;   // -/+ need a selection
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(i == 3 ? ACCENT : Color.rgb(40, 38, 40));
            // setColor resets alpha, so the alpha is set after each colour.
            mPaint.setAlpha(dim ? 100 : 235);
            c.drawRoundRect(mToolRects[i], 10f * d, 10f * d, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(dim ? 110 : 255);
            mPaint.setTextSize(28f * d);
            c.drawText(TOOLS[i], mToolRects[i].centerX(), mToolRects[i].centerY() + 10f * d, mPaint);
        }
        mPaint.setAlpha(255);
        mPaint.setColor(Color.argb(210, 255, 255, 255));
        mPaint.setFakeBoldText(false);
        mPaint.setTextSize(20f * d);
        c.drawText("Drag to move  -  pinch or -/+ to resize  -  Done to save",
                getWidth() / 2f, 112f * d, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int ai = e.getActionIndex();
        final int id = e.getPointerId(ai);
        final float x = e.getX(ai), y = e.getY(ai);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger that lands while a selected control is being dragged becomes the
                // pinch finger, instead of selecting something else or pressing a tool.
                if (mDragId != -1 && mSelected >= 0 && mPinchId == -1) {
                    mPinchId = id;
                    mPinchDist0 = (float) Math.hypot(x - mDragX, y - mDragY);
                    mPinchScale0 = mScale[mSelected];
                    return true;
                }
                // Tool buttons take priority over moving a control.
                for (int i = 0; i < TOOLS.length; i++) {
                    if (mToolRects[i].contains(x, y)) {
                        // The minus and plus tools change the selected control's scale by 10% per
                        // tap. Reset clears every move and scale, but nothing is saved until Done.
                        if (i == 0) rescale(mSelected, 1f / 1.1f);
                        else if (i == 1) rescale(mSelected, 1.1f);
                        else if (i == 2) { reset(); mSelected = -1; }
                        else { save(); if (mListener != null) mListener.onDone(); }
                        invalidate();
                        return true;
                    }
                }
                // A touch on empty space returns -1 and so clears the selection.
                mSelected = itemAt(x, y);
                if (mSelected >= 0) {
                    float[] g = item(mSelected);
                    mDragId = id; mOffX = g[0] - x; mOffY = g[1] - y;
                    mDragX = x; mDragY = y;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < e.getPointerCount(); p++) {
                    final int pid = e.getPointerId(p);
                    final float px = e.getX(p), py = e.getY(p);
                    if (pid == mDragId) { mDragX = px; mDragY = py; }
                    // The scale is recomputed from the baseline, not compounded: with a start
                    // distance of 100 px, a current distance of 150 px and a baseline of 1, the
                    // result is 1.5 after clamping. The > 1 guard avoids dividing by a near-zero
                    // start distance.
                    if (pid == mPinchId && mSelected >= 0 && mPinchDist0 > 1f) {
                        final float dist = (float) Math.hypot(px - mDragX, py - mDragY);
                        mScale[mSelected] = mPinchScale0;   // reset to pinch baseline
                        rescale(mSelected, dist / mPinchDist0);
                        continue;
                    }
                    // Moving is suspended while a pinch is active, and the stored fractions are
                    // clamped so the centre stays inside the view.
                    if (pid == mDragId && mSelected >= 0 && mPinchId == -1) {
                        mMoved[mSelected] = true;
                        mNx[mSelected] = Math.max(0.02f, Math.min(0.98f, (px + mOffX) / getWidth()));
                        mNy[mSelected] = Math.max(0.02f, Math.min(0.98f, (py + mOffY) / getHeight()));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the drag finger, or any full up or cancel, ends both drag and pinch.
                // Lifting only the pinch finger ends the pinch, and the drag carries on with its
                // original offset.
                if (id == mDragId || e.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                    mDragId = -1; mPinchId = -1;
                } else if (id == mPinchId) {
                    mPinchId = -1;
                }
                return true;
        }
        return super.onTouchEvent(e);
    }
}
