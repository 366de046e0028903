/*
 * Plays a timed launch animation on a full-screen view laid over an activity's window, then
 * removes the view and runs a callback. show() builds the view, attaches it to the decor view,
 * focuses it and starts a linear animator whose value is the elapsed time in milliseconds, 0 to
 * 3200. Each animator update stores that value in mT and invalidates the view. onDraw derives
 * every element's progress from mT through seg() and the easing curves. A touch or key press jumps
 * the animator to 2800 ms so only the fade-out remains, and reaching the end calls finish(), which
 * detaches the view and runs the callback.
 */
package com.pelbemex.t5jool;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

/** Animated launch screen drawn over the decor view: meteor streaks, the logo
 *  and the T5JOOL wordmark. Removes itself when the timeline ends; a tap or
 *  key skips ahead to the fade-out. Timeline is coded against t = 0..3200 ms. */
public class SplashView extends View {

    /**
     * Serves both as the animated value's upper bound and as the play time in ms, so the animated
     * value always equals elapsed milliseconds.
     */
    private static final long DURATION = 3200;
    private static final int ACCENT = 0xFFDE3428;

    /**
     * Null if the resource cannot be decoded; onDraw checks for this before drawing the logo.
     */
    private final Bitmap mLogo;
    private final String mVersion;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ValueAnimator mAnim;
    private Runnable mOnDone;
    private boolean mDone;

    public SplashView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);

        mLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_t5);
        String version = "";
        // Any lookup failure leaves the version empty; versionName itself may be null, which the
        // next line maps to "".
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        mVersion = version != null ? version : "";

        setLayerType(LAYER_TYPE_SOFTWARE, null); // blur masks need the bitmap path

        // With a range equal to the duration and a linear interpolator, a play time of 1600 ms
        // yields mT = 1600.
        mAnim = ValueAnimator.ofFloat(0f, DURATION);
        mAnim.setDuration(DURATION);
        mAnim.setInterpolator(new LinearInterpolator());
        mAnim.addUpdateListener(a -> {
            mT = (float) a.getAnimatedValue();
            invalidate();
            // The final frame reports exactly DURATION, so finishing happens from this listener
            // rather than from an end listener.
            if (mT >= DURATION) {
                finish();
            }
        });
    }

    /**
     * The view is focusable from its constructor, so requestFocus lets key events reach it;
     * MATCH_PARENT covers the whole window.
     */
    public static void show(Activity activity, Runnable onDone) {
        SplashView sv = new SplashView(activity);
        sv.mOnDone = onDone;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(sv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.requestFocus();
        sv.mAnim.start();
    }

    private void finish() {
        // Guards the callback so it runs at most once, even if finish is reached again.
        if (mDone) {
            return;
        }
        mDone = true;
        mAnim.cancel();
        // The parent is null once the view has already been detached.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mOnDone != null) {
            mOnDone.run();
        }
    }

    /**
     * 2800 ms lies just after the exit fade starts at 2750, e.g. exit = 50 / 450 ≈ 0.11, leaving a
     * 400 ms fade. Past 2800 nothing happens, so repeated taps don't restart the fade.
     */
    private void skip() {
        if (mT < 2800f) {
            mAnim.setCurrentPlayTime(2800);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch is consumed so nothing beneath reacts; only ACTION_DOWN skips, so moves and
        // lifts do not.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            skip();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        skip();
        return true;
    }

    /**
     * Consumes every key event, both down and up, so none reach the activity while the splash is
     * attached.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            skip();
        }
        return true;
    }

    // -------------------------------------------------------------------------

    private float mT;

    /**
     * Maps mT linearly into the window t0..t1 and clamps it to 0..1; for example seg(2750, 3200)
     * at mT = 2975 gives 0.5.
     */
    private float seg(float t0, float t1) {
        float v = (mT - t0) / (t1 - t0);
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Cubic ease-out: fast at first, slowing at the end; easeOut(0.5) = 1 - 0.125 = 0.875.
     */
    private static float easeOut(float v) {
        float p = 1 - v;
        return 1 - p * p * p;
    }

    /**
     * Overshoots above 1 before settling at 1; at v = 0.5 it gives about 1.088, so the logo
     * briefly grows past its final size.
     */
    private static float backOut(float v) {
        float c = 1.70158f;
        float p = v - 1;
        return 1 + (c + 1) * p * p * p + c * p * p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        final float s = Math.min(w, h) / 720f; // 1.0 at ~720p
        // Every alpha below is multiplied by fade, so all elements vanish together as the backdrop
        // goes from opaque at 2750 ms to clear at 3200 ms.
        final float exit = seg(2750, 3200);
        final float fade = 1 - exit;
        final int overlay = (int) (255 * fade);

        mPaint.setShader(null);
        mPaint.setColor(Color.argb(overlay, 8, 8, 10));
        canvas.drawRect(0, 0, w, h, mPaint);

        // Oscillates between 0.7 and 1.0 with a period of about 2.4 s (2π × 380 ms).
        final float pulse = 0.85f + 0.15f * (float) Math.sin(mT / 380.0);
        final float reveal = easeOut(seg(0, 900));
        mPaint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) * 0.55f,
                Color.argb((int) (90 * reveal * pulse * fade), 150, 20, 16),
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mPaint);
        mPaint.setShader(null);

        final float cx = w / 2f;
        final float cy = h / 2f - 40 * s;

        // --- Meteor streaks: sweep diagonally across, then fade ---
        for (int i = 0; i < 3; i++) {
            // Streaks start at 60, 170 and 280 ms and each takes 380 ms to cross.
            float t0 = 60 + i * 110;
            float fly = easeOut(seg(t0, t0 + 380));
            if (fly <= 0) {
                continue;
            }
            // i - 1 gives lanes -1, 0 and +1, spaced 70 × s apart.
            float hx = cx + (i - 1) * 70 * s;
            float sx = hx - 520 * s;
            float sy = cy - 300 * s;
            float tx = cx + 380 * s + (i - 1) * 70 * s;
            float ty = cy + 330 * s;
            float px = sx + (tx - sx) * fly;
            float py = sy + (ty - sy) * fly;
            // Decays from 1 to 0.25, so a streak stays faintly visible until the exit fade.
            float life = 1 - seg(500 + t0, t0 + 1300) * 0.75f;
            int a = (int) (230 * life * fade);

            mGlow.setStyle(Paint.Style.STROKE);
            mGlow.setStrokeCap(Paint.Cap.ROUND);
            // Two passes per streak: a wide blurred halo at half alpha, then a gradient core that
            // runs from transparent at the tail to bright at the head. Halo widths are 16s, 14s
            // and 12s.
            mGlow.setStrokeWidth((10 - i * 2) * s + 6 * s);
            mGlow.setMaskFilter(new BlurMaskFilter(18 * s, BlurMaskFilter.Blur.NORMAL));
            mGlow.setColor(Color.argb(a / 2, 255, 40, 30));
            canvas.drawLine(sx, sy, px, py, mGlow);
            mGlow.setMaskFilter(null);
            mGlow.setStrokeWidth((7 - i * 1.5f) * s);
            mGlow.setShader(new LinearGradient(sx, sy, px, py,
                    Color.argb(0, 222, 52, 40), Color.argb(a, 255, 90, 70),
                    Shader.TileMode.CLAMP));
            canvas.drawLine(sx, sy, px, py, mGlow);
            mGlow.setShader(null);
        }

        // --- Logo: scale-bounce reveal with ember glow ---
        float logoT = seg(500, 1150);
        if (logoT > 0 && mLogo != null) {
            float size = 210 * s * (0.6f + 0.4f * backOut(logoT));
            // size is the logo's height, and the width keeps the bitmap's aspect ratio.
            float lw = size * mLogo.getWidth() / mLogo.getHeight();
            RectF dst = new RectF(cx - lw / 2, cy - size / 2, cx + lw / 2, cy + size / 2);

            // soft glow oval behind the logo
            mGlow.setStyle(Paint.Style.FILL);
            mGlow.setMaskFilter(new BlurMaskFilter(40 * s, BlurMaskFilter.Blur.NORMAL));
            mGlow.setColor(Color.argb((int) (110 * logoT * pulse * fade), 200, 30, 24));
            canvas.drawOval(new RectF(dst.left + lw * 0.1f, dst.top + size * 0.15f,
                            dst.right - lw * 0.1f, dst.bottom - size * 0.1f), mGlow);
            mGlow.setMaskFilter(null);

            // Alpha reaches full at logoT = 1 / 1.6 = 0.625, about 906 ms.
            mPaint.setAlpha((int) (255 * Math.min(1f, logoT * 1.6f) * fade));
            canvas.drawBitmap(mLogo, new Rect(0, 0, mLogo.getWidth(), mLogo.getHeight()), dst, mPaint);
            mPaint.setAlpha(255);

            // light sweep across the logo
            float shine = seg(1300, 1900);
            // Drawn only while the sweep is in progress, from 1300 to 1900 ms.
            if (shine > 0 && shine < 1) {
                int save = canvas.save();
                canvas.clipRect(dst);
                // The band centre travels from 0.4 × lw left of the logo to 0.4 × lw past its
                // right edge; the clip keeps it inside the logo.
                float bx = dst.left - lw * 0.4f + shine * lw * 1.8f;
                mPaint.setShader(new LinearGradient(bx - 40 * s, 0, bx + 40 * s, 0,
                        new int[] {Color.TRANSPARENT, Color.argb((int) (120 * fade), 255, 255, 255),
                                Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
                canvas.drawRect(dst, mPaint);
                mPaint.setShader(null);
                canvas.restoreToCount(save);
            }
        }

        // --- Wordmark: letters drop in one by one ---
        mText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mText.setTextSize(64 * s);
        mText.setLetterSpacing(0.25f);
        String word = "T5JOOL";
        float widthAll = mText.measureText(word);
        float tx = cx - widthAll / 2;
        float ty = cy + 170 * s;
        for (int i = 0; i < word.length(); i++) {
            // Letters start at 1000, 1070, … 1350 ms and each drops 24 × s over 300 ms.
            float t0 = 1000 + i * 70;
            float drop = easeOut(seg(t0, t0 + 300));
            // Later letters start later, so once one hasn't begun, none after it has.
            if (drop <= 0) {
                break;
            }
            String ch = word.substring(i, i + 1);
            // Positioning by the measured prefix keeps the letter spacing consistent with the
            // whole-word width used for centring.
            float cxp = tx + mText.measureText(word.substring(0, i));
            mText.setColor(Color.argb((int) (255 * drop * fade), 240, 240, 240));
            canvas.drawText(ch, cxp, ty + (1 - drop) * 24 * s, mText);
        }

        // --- Subtitle + accent rule ---
        float sub = easeOut(seg(1500, 1950));
        if (sub > 0) {
            mText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            mText.setLetterSpacing(0.12f);
            mText.setTextSize(22 * s);
            mText.setColor(Color.argb((int) (200 * sub * fade), 200, 200, 205));
            String line = "BLACK OPS ZOMBIES RECOMP";
            canvas.drawText(line, cx - mText.measureText(line) / 2, ty + 44 * s, mText);
            // The rule uses the overlay alpha rather than sub, so it appears opaque and grows in
            // width to 260 × s.
            mPaint.setColor(Color.argb(overlay, 222, 52, 40));
            float rw = 260 * s * sub;
            canvas.drawRect(cx - rw / 2, ty + 62 * s, cx + rw / 2, ty + 65 * s, mPaint);
        }

        // --- Version / credit footer ---
        float foot = easeOut(seg(1800, 2300));
        if (foot > 0) {
            mText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mText.setLetterSpacing(0.05f);
            mText.setTextSize(17 * s);
            mText.setColor(Color.argb((int) (170 * foot * fade), 170, 170, 176));
            // With no version the left footer text is empty.
            String vline = mVersion.isEmpty() ? "" : "v" + mVersion;
            float fy = h - 34 * s;
            canvas.drawText(vline, 40 * s, fy, mText);
            String credit = "Developed by Studio Nimbus";
            canvas.drawText(credit, w - 40 * s - mText.measureText(credit), fy, mText);
        }

        // --- Progress bar along the bottom edge ---
        float prog = seg(300, 2700);
        mPaint.setColor(Color.argb((int) (60 * fade), 255, 255, 255));
        canvas.drawRect(0, h - 4 * s, w, h, mPaint);
        mPaint.setColor(Color.argb(overlay, 222, 52, 40));
        canvas.drawRect(0, h - 4 * s, w * easeOut(prog), h, mPaint);
    }
}
