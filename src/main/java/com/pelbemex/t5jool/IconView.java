/*
 * Draws one of twelve fixed line-art icons, chosen by the kind given to the constructor, in the
 * single color also given there. The constructor sets up a stroke paint and a fill paint that
 * share that color. onDraw fits a centered square of side min(width, height), scales a 24-unit
 * grid onto it, and then draws the shape for mKind in grid coordinates. A kind that matches no
 * case draws nothing.
 */
package com.pelbemex.t5jool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Icone vettoriali disegnate via Canvas su una griglia 24x24, scalate alla dimensione della View.
 */
public class IconView extends View {

    /**
     * Kind values for the constructor; each selects one case in onDraw's switch, and a value
     * outside 0..11 leaves the view blank.
     */
    public static final int CPU = 0, GPU = 1, RAM = 2, OS = 3, SCREEN = 4,
            STORAGE = 5, DISCORD = 6, DRIVER = 7, PLAY = 8, BUG = 9, SAVE = 10, IMAGE = 11;

    private final int mKind;
    private final int mColor;
    /**
     * Round caps and joins are set once here; the stroke width is set in onDraw in grid units, so
     * it scales with the canvas.
     */
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(Context c, int kind, int color) {
        super(c);
        mKind = kind;
        mColor = color;
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeCap(Paint.Cap.ROUND);
        mStroke.setStrokeJoin(Paint.Join.ROUND);
        mStroke.setColor(color);
        mFill.setStyle(Paint.Style.FILL);
        mFill.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: w=120, h=80 gives s=80, dx=20, dy=0 and sc=80/24≈3.33, so the 24-unit grid
        // fills an 80 px square centered horizontally.
        float w = getWidth(), h = getHeight(), s = Math.min(w, h);
        float dx = (w - s) / 2f, dy = (h - s) / 2f;
        canvas.save();
        canvas.translate(dx, dy);
        float sc = s / 24f;
        canvas.scale(sc, sc);
        // The width is in grid units because it is applied after canvas.scale; at sc≈3.33 the
        // drawn stroke is about 6 px.
        mStroke.setStrokeWidth(1.8f);
        switch (mKind) {
            //CPU: die quadrata con i piedini — l'icona più letterale che esista
            case CPU:
                canvas.drawRoundRect(new RectF(6, 6, 18, 18), 2f, 2f, mStroke);
                canvas.drawRect(new RectF(9.5f, 9.5f, 14.5f, 14.5f), mFill);
                // The pins sit at 9, 12 and 15 on each of the four sides, which gives 12 short
                // lines between the grid edge and the die outline.
                for (int i = 0; i < 3; i++) {
                    float p = 9 + i * 3f;
                    canvas.drawLine(p, 2.5f, p, 6f, mStroke);
                    canvas.drawLine(p, 18f, p, 21.5f, mStroke);
                    canvas.drawLine(2.5f, p, 6f, p, mStroke);
                    canvas.drawLine(18f, p, 21.5f, p, mStroke);
                }
                break;
            //GPU: scheda con ventola a cerchi concentrici, connettori sotto
            case GPU:
                canvas.drawRoundRect(new RectF(2.5f, 6f, 21.5f, 17f), 2f, 2f, mStroke);
                canvas.drawCircle(9f, 11.5f, 3.2f, mStroke);
                canvas.drawCircle(9f, 11.5f, 0.9f, mFill);
                canvas.drawLine(14.5f, 9.5f, 19f, 9.5f, mStroke);
                canvas.drawLine(14.5f, 13.5f, 19f, 13.5f, mStroke);
                canvas.drawLine(5f, 17f, 5f, 20f, mStroke);
                canvas.drawLine(9f, 17f, 9f, 20f, mStroke);
                break;
            //RAM: stecca con i chip dentro
            case RAM:
                canvas.drawRoundRect(new RectF(2.5f, 7f, 21.5f, 15.5f), 1.5f, 1.5f, mStroke);
                // The chips start at x=5, 9, 13 and 17 and are each 2.4 wide, so the last ends at
                // 19.4, inside the outline edge at 21.5.
                for (int i = 0; i < 4; i++) {
                    float x = 5 + i * 4f;
                    canvas.drawRect(new RectF(x, 9.3f, x + 2.4f, 13.2f), mFill);
                }
                // Six contacts at x=4.5 to 19.5, 3 apart, hang from the bottom edge at 15.5.
                for (int i = 0; i < 6; i++) {
                    float x = 4.5f + i * 3f;
                    canvas.drawLine(x, 15.5f, x, 18.5f, mStroke);
                }
                break;
            //OS: testa di robot
            case OS:
                // With useCenter true and the fill paint, the 180° sweep starting at 180° fills
                // the top half of the oval. The rounded rectangle below overlaps it to form the
                // head.
                canvas.drawArc(new RectF(5.5f, 5.5f, 18.5f, 17f), 180, 180, true, mFill);
                canvas.drawRoundRect(new RectF(5.5f, 12.4f, 18.5f, 21f), 2f, 2f, mFill);
                canvas.drawLine(8, 4, 9.4f, 6.4f, mStroke);
                canvas.drawLine(16, 4, 14.6f, 6.4f, mStroke);
                // A separate paint with a fixed color keeps the eyes visible against the head,
                // which is filled in mColor; it is allocated on each draw.
                Paint inv = new Paint(Paint.ANTI_ALIAS_FLAG);
                inv.setColor(0xFF1C1414);
                canvas.drawCircle(9.6f, 9.4f, 1f, inv);
                canvas.drawCircle(14.4f, 9.4f, 1f, inv);
                break;
            //SCREEN: monitor con stand
            case SCREEN:
                canvas.drawRoundRect(new RectF(2.5f, 4.5f, 21.5f, 16.5f), 2f, 2f, mStroke);
                canvas.drawLine(12, 16.5f, 12, 19.5f, mStroke);
                canvas.drawLine(8, 20, 16, 20, mStroke);
                break;
            //STORAGE: scheda di memoria con l'angolo smussato e i contatti
            case STORAGE:
                Path p = new Path();
                // close() joins (4.5, 6) back to (8, 2.5) and so cuts the top-left corner; the
                // 18→19.5 step makes a smaller chamfer at the top right.
                p.moveTo(8, 2.5f); p.lineTo(18, 2.5f); p.lineTo(19.5f, 4f);
                p.lineTo(19.5f, 21.5f); p.lineTo(4.5f, 21.5f); p.lineTo(4.5f, 6f);
                p.close();
                canvas.drawPath(p, mStroke);
                for (int i = 0; i < 4; i++) {
                    // The contacts fall at x=9, 11.6, 14.2 and 16.8.
                    float x = 9 + i * 2.6f;
                    canvas.drawLine(x, 5.5f, x, 9f, mStroke);
                }
                break;
            //DISCORD: logo
            case DISCORD: {
                Path g = new Path();
                g.moveTo(6.2f, 5.6f);
                g.cubicTo(8, 4.8f, 9.6f, 4.5f, 10.2f, 4.4f);
                g.lineTo(10.7f, 5.4f);
                g.cubicTo(11.6f, 5.3f, 12.4f, 5.3f, 13.3f, 5.4f);
                g.lineTo(13.8f, 4.4f);
                g.cubicTo(14.4f, 4.5f, 16, 4.8f, 17.8f, 5.6f);
                g.cubicTo(20.3f, 9.3f, 21, 12.9f, 20.6f, 16.5f);
                g.cubicTo(19, 17.7f, 17.4f, 18.4f, 15.9f, 18.9f);
                g.lineTo(15, 17.4f);
                g.cubicTo(15.7f, 17.1f, 16.3f, 16.8f, 16.9f, 16.4f);
                g.cubicTo(13.7f, 17.9f, 10.3f, 17.9f, 7.1f, 16.4f);
                g.cubicTo(7.7f, 16.8f, 8.3f, 17.1f, 9, 17.4f);
                g.lineTo(8.1f, 18.9f);
                g.cubicTo(6.6f, 18.4f, 5, 17.7f, 3.4f, 16.5f);
                g.cubicTo(3, 12.3f, 4, 8.8f, 6.2f, 5.6f);
                g.close();
                //corpo pieno col colore dell'elemento; occhi blurple sul bianco, scuri altrimenti
                canvas.drawPath(g, mFill);
                Paint eyes = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The first eye color is used only when mColor is exactly opaque white; any other
                // value, including white with another alpha, gets the second color.
                eyes.setColor(mColor == 0xFFFFFFFF ? 0xFF5865F2 : 0xFF1C1414);
                canvas.drawOval(new RectF(7.7f, 10.6f, 10.5f, 13.9f), eyes);
                canvas.drawOval(new RectF(13.5f, 10.6f, 16.3f, 13.9f), eyes);
                break;
            }
            //DRIVER: ingranaggio
            case DRIVER:
                canvas.drawCircle(12, 12, 3f, mStroke);
                for (int i = 0; i < 8; i++) {
                    // a advances by π/4, so there are 8 teeth drawn as radial strokes from radius
                    // 5.5 to 8.5. For example, i=2 gives a=π/2 and a line from (12, 17.5) to (12,
                    // 20.5).
                    double a = i * Math.PI / 4.0;
                    canvas.drawLine(12 + (float) Math.cos(a) * 5.5f, 12 + (float) Math.sin(a) * 5.5f,
                            12 + (float) Math.cos(a) * 8.5f, 12 + (float) Math.sin(a) * 8.5f, mStroke);
                }
                canvas.drawCircle(12, 12, 6f, mStroke);
                break;
            //PLAY: triangolo pieno
            case PLAY:
                Path tri = new Path();
                // The apex (19.5, 12) lies on the vertical center of the two base points, 4.5 and
                // 19.5.
                tri.moveTo(7.5f, 4.5f); tri.lineTo(19.5f, 12f); tri.lineTo(7.5f, 19.5f); tri.close();
                canvas.drawPath(tri, mFill);
                break;
            //BUG: insetto
            case BUG:
                canvas.drawOval(new RectF(7.5f, 8, 16.5f, 20), mStroke);
                // With useCenter false this is an open upper half-circle (the head), drawn as a
                // stroke only.
                canvas.drawArc(new RectF(9, 4.5f, 15, 10.5f), 180, 180, false, mStroke);
                canvas.drawLine(12, 10, 12, 20, mStroke);
                canvas.drawLine(4, 11, 7.6f, 12.5f, mStroke);
                canvas.drawLine(20, 11, 16.4f, 12.5f, mStroke);
                canvas.drawLine(3.5f, 16, 7.5f, 15.5f, mStroke);
                canvas.drawLine(20.5f, 16, 16.5f, 15.5f, mStroke);
                break;
            //SAVE: dischetto da salvataggio classico
            case SAVE:
                Path ds = new Path();
                // The 17→20 step bevels the top-right corner before the path closes back to (4,
                // 4).
                ds.moveTo(4, 4); ds.lineTo(17, 4); ds.lineTo(20, 7);
                ds.lineTo(20, 20); ds.lineTo(4, 20); ds.close();
                canvas.drawPath(ds, mStroke);
                canvas.drawRect(new RectF(8, 4, 15, 9), mFill);
                canvas.drawRoundRect(new RectF(7, 13, 17, 20), 1f, 1f, mStroke);
                break;
            //IMAGE: cornice con montagne e sole
            case IMAGE:
                canvas.drawRoundRect(new RectF(3, 5, 21, 19), 2f, 2f, mStroke);
                canvas.drawCircle(8.5f, 9.5f, 1.6f, mFill);
                Path m = new Path();
                // The mountain line is left open (no close()), so the stroke draws it as a
                // polyline and not as a filled shape.
                m.moveTo(4, 18); m.lineTo(10, 12); m.lineTo(14, 16);
                m.lineTo(16.5f, 13.5f); m.lineTo(20, 17);
                canvas.drawPath(m, mStroke);
                break;
        }
        // This restore undoes the translate and scale from the matching save, so later drawing on
        // this canvas is not affected by the grid transform.
        canvas.restore();
    }
}
