/*
 * Full-screen loading overlay that show() adds on top of an activity's decor view. Its title and
 * subtitle come from a command string and are computed once. An endless ValueAnimator only
 * triggers a redraw each frame, and every animated value is derived from wall-clock time since
 * construction. hide() records when fading starts; onDraw fades over 400 ms and then posts
 * remove(), which stops the animator and detaches the view. Touches are consumed until the fade
 * begins.
 */
package com.pelbemex.t5jool;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

/**
 * Schermo di avvio del gioco, sopra la finestra dell'activity: sfondo scuro con bagliore rosso,
 * logo che respira, anello che gira, titolo (mappa o azione) e sottotitolo coi puntini.
 * Si dissolve quando il gioco è pronto.
 */
public class LoadingView extends View {

    private static final int ACCENT = Color.rgb(222, 52, 40);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wall-clock start time: the origin for the fade-in and for every pulse, spin and dot phase.
     */
    private final long mStart = System.currentTimeMillis();
    /**
     * Zero means not fading. It is set once by hide(), and onTouchEvent also reads it.
     */
    private long mFadeStart = 0;
    private final Bitmap mLogo;
    private final String mTitle;
    private final String mSubtitle;
    private final ValueAnimator mAnim;

    public LoadingView(Context c, String title, String subtitle) {
        super(c);
        // onDraw checks for null before drawing, so a logo that fails to decode is skipped.
        mLogo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_t5);
        mTitle = title;
        mSubtitle = subtitle;
        setBackgroundColor(0);
        //animatore infinito usato solo per ridisegnare a ogni frame
        mAnim = ValueAnimator.ofFloat(0f, 1f);
        mAnim.setDuration(1000);
        mAnim.setRepeatCount(ValueAnimator.INFINITE);
        mAnim.setInterpolator(new LinearInterpolator());
        mAnim.addUpdateListener(anim -> invalidate());
    }

    /** Aggancia il loading alla finestra dell'activity; cmd decide titolo e sottotitolo. */
    public static LoadingView show(Activity act, String cmd, boolean relaunch) {
        LoadingView v = new LoadingView(act, titleFor(cmd), subtitleFor(cmd, relaunch));
        ((ViewGroup) act.getWindow().getDecorView()).addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        v.mAnim.start();
        return v;
    }

    /** Chiamato da GameActivity quando il gioco è pronto: avvia la dissolvenza. */
    public void hide() {
        // Posting runs the write on the UI thread, where onDraw reads the field. Repeated calls
        // keep the first timestamp, so the fade does not restart.
        post(() -> {
            if (mFadeStart == 0) {
                mFadeStart = System.currentTimeMillis();
            }
        });
    }

    private void remove() {
        // Cancelling first stops further invalidate calls. A null parent means the view is already
        // detached.
        mAnim.cancel();
        ViewGroup p = (ViewGroup) getParent();
        if (p != null) {
            p.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true consumes the touch. Once fading has started, returning false lets touches
        // reach the views below.
        return mFadeStart == 0; //tocchi inghiottiti finché la schermata non sta sparendo
    }

    static String titleFor(String cmd) {
        // "map" wins over "devmap", which wins over any "connect " substring, which wins over the
        // fixed default. For example, "devmap x;connect y" finds no "map" word, finds "x" for
        // devmap, and yields mapTitle("x").
        String map = argAfter(cmd, "map");
        if (map == null) {
            map = argAfter(cmd, "devmap");
        }
        if (map != null) {
            return mapTitle(map);
        }
        if (cmd != null && cmd.contains("connect ")) {
            return "Joining the game";
        }
        return "Black Ops Recomp";
    }

    static String subtitleFor(String cmd, boolean relaunch) {
        // The saved-game check comes first, so a command that also contains "connect " still gets
        // the saved-game subtitle.
        if (cmd != null && cmd.contains("t5save_continue 1")) {
            return "Loading your saved game";
        }
        if (cmd != null && cmd.contains("connect ")) {
            return relaunch ? "Restarting with free memory, then connecting" : "Connecting";
        }
        if (relaunch) {
            return "Restarting with free memory for the next map";
        }
        return "Starting";
    }

    /** Primo argomento del comando "name" fra quelli separati da ';' o a capo, o null. */
    private static String argAfter(String cmd, String name) {
        if (cmd == null) {
            return null;
        }
        // Example: "set a 1; map mp_x" splits into "set a 1" and " map mp_x"; the second, once
        // trimmed, gives ["map","mp_x"] and returns "mp_x". A part with fewer than two words is
        // skipped, and only the first match is returned.
        for (String part : cmd.split("[;\\n]")) {
            String[] words = part.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals(name)) {
                return words[1];
            }
        }
        return null;
    }

    static String mapTitle(String map) {
        // Known map names get display titles; any other name is returned unchanged.
        switch (map) {
            case "zombie_cod5_prototype":
                return "Nacht der Untoten";
            case "zombie_cosmodrome":
                return "Ascension";
            case "zombie_pentagon":
                return "\"Five\"";
            case "zombietron":
                return "Dead Ops Arcade";
            case "zombie_cod5_asylum":
                return "Verruckt";
            case "zombie_cod5_sumpf":
                return "Shi No Numa";
            case "zombie_coast":
                return "Call of the Dead";
            case "zombie_temple":
                return "Shangri-La";
            case "zombie_moon":
                return "Moon";
            case "zombie_theater":
                return "Kino der Toten";
            case "zombie_cod5_factory":
                return "Der Riese";
            default:
                return map;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        float t = (now - mStart) / 1000f;

        //dissolvenza in ingresso e in uscita
        float alpha = Math.min(1f, (now - mStart) / 250f);
        if (mFadeStart != 0) {
            // The view fades out over 400 ms after hide(). Once the fade reaches 1, the frame is
            // not drawn and removal is posted, not run during the draw.
            float fade = (now - mFadeStart) / 400f;
            if (fade >= 1f) {
                post(this::remove);
                return;
            }
            alpha *= 1f - fade;
        }
        int w = getWidth(), h = getHeight();
        // Example: on a 1080×2400 screen, scale=1.5, so the ring radius is 165 px.
        float scale = Math.min(w, h) / 720f; //tutto ridimensionato a una risoluzione di riferimento
        int a = (int) (255f * alpha);

        //sfondo quasi nero
        mPaint.setShader(null);
        mPaint.setColor(Color.argb(a, 8, 8, 10));
        canvas.drawRect(0, 0, w, h, mPaint);

        //bagliore rosso pulsante al centro
        float pulse = (float) Math.sin(2.6 * t) * 0.2f + 0.8f;
        float cx = w / 2f, cy = h * 0.42f;
        // The glow runs from red, at an alpha of up to 80, to fully transparent at half the longer
        // side; CLAMP keeps everything beyond that transparent.
        mPaint.setShader(new RadialGradient(cx, cy, Math.max(w, h) * 0.5f,
                Color.argb((int) (pulse * 80f * alpha), 150, 20, 16), 0, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mPaint);
        mPaint.setShader(null);

        //logo: respiro lieve col pulse
        float radius = 110f * scale;
        if (mLogo != null) {
            // The logo's longer side becomes 1.25×radius, then shrinks by up to 4% in step with
            // pulse.
            float logoSize = 1.25f * radius / Math.max(mLogo.getWidth(), mLogo.getHeight())
                    * (pulse * 0.04f + 0.96f);
            float lw = mLogo.getWidth() * logoSize, lh = mLogo.getHeight() * logoSize;
            mPaint.setAlpha(a);
            RectF logoRect = new RectF(cx - lw / 2, cy - lh / 2, cx + lw / 2, cy + lh / 2);
            canvas.drawBitmap(mLogo, null, logoRect, mPaint);
            mPaint.setAlpha(255);
        }

        //anello: traccia tenue + arco rosso che gira e si allunga
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setStrokeWidth(6f * scale);
        ring.setColor(Color.argb((int) (alpha * 60f), 255, 255, 255));
        float bottom = cy + radius;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, bottom);
        canvas.drawOval(oval, ring);
        ring.setColor(Color.argb(a, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT)));
        // The arc's start angle turns 300° per second, modulo 360, while its sweep oscillates
        // between 20° and 120°.
        canvas.drawArc(oval, 300f * t % 360f, 70f + (float) Math.sin(3.1 * t) * 50f, false, ring);

        //titolo e sottotitolo coi puntini animati (spazi a riempire per non far ballare il testo)
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mText.setTextSize(40f * scale);
        mText.setColor(Color.argb(a, 240, 240, 240));
        canvas.drawText(mTitle, cx, bottom + scale * 80f, mText);
        mText.setTypeface(Typeface.DEFAULT);
        mText.setTextSize(21f * scale);
        mText.setColor(Color.argb((int) (a * 0.7f), 220, 220, 220));
        // dots cycles 0→3 at 2.5 steps per second, and 3−dots spaces pad the string to a constant
        // length so the centered text keeps its place. Example: t=1.0 gives 2 dots and 1 space.
        int dots = (int) (t * 2.5f) % 4;
        canvas.drawText(mSubtitle + "...".substring(0, dots) + "   ".substring(0, 3 - dots),
                cx, bottom + scale * 118f, mText);
    }
}
