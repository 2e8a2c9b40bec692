/*
 * Draws a segmented ring into an off-screen bitmap and copies it onto the view, showing a boost or
 * an always-on state. Callers switch modes through the start and stop methods, which keep boosting
 * and always-on from being active together, and supply timer ranges and a signed boost length
 * through setters that trigger a redraw. In boost mode the ring shows the timer arcs, a
 * highlighted arc from the current time to a quarter boundary after the boost ends, and a rotating
 * indicator line; in always-on mode the whole ring is lit; with neither, only an empty bitmap is
 * drawn. Sizes come from the view width on the first draw with a real size.
 */
package com.lanvitro.remote.views.boost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvitro.remote.R;
import com.lanvitro.remote.utils.Utils;

public class BoostView extends View {

    public static final int NO_TIME_SELECTED = -100;
    public static final float OUTER_RADIUS = 0.41f;
    public static final float INNER_RADIUS = 0.31f;
    /**
     * 96 ticks of 3.75 degrees make one full turn.
     */
    private static final float SEGMENT_ANGLE = 3.75f;
    /**
     * Boost and timer arcs use 0.25 degrees per unit, so 1440 units fill the circle.
     */
    private static final float SEGMENT_ANGLE_BOOST = 0.25f;

    private int outerRadiusPixels;
    private int innerRadiusPixels;

    /**
     * Three [start, end] pairs; a pair with equal ends, such as the initial NO_TIME_SELECTED
     * pairs, is skipped when drawing.
     */
    private int[][] timers = new int[][]{{NO_TIME_SELECTED, NO_TIME_SELECTED}, {NO_TIME_SELECTED, NO_TIME_SELECTED}, {NO_TIME_SELECTED, NO_TIME_SELECTED}};

    private Paint coloredArcPaint;
    private Paint overlayPaint;
    private Paint eraserPaint;
    private Paint defaultPaint;
    private Paint boostIndicatorPaint;
    private RectF circleRectContainer;
    private Canvas bitmapCanvas;
    private Bitmap bitmap;
    private boolean darkThemeEnabled = false;

    private boolean isBoosting;
    private boolean isAlwaysOn;

    private int boostMinutes = 0;

    private final float density = getResources().getDisplayMetrics().density;

    public BoostView(Context context) {
        this(context, null);
    }

    public BoostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {

        coloredArcPaint = new Paint();
        coloredArcPaint.setAntiAlias(true);
        coloredArcPaint.setStyle(Paint.Style.STROKE);

        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.STROKE);

        boostIndicatorPaint = new Paint();
        boostIndicatorPaint.setAntiAlias(true);
        boostIndicatorPaint.setStyle(Paint.Style.STROKE);
        boostIndicatorPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        boostIndicatorPaint.setColor(getContext().getColor(R.color.colorAccent));

    }

    /**
     * Flattens the pairs row by row, e.g. index 3 reads timers[1][1]; it relies on the array from
     * setInfo still having three rows of two.
     */
    public int[] getTimers() {
        int[] ret = new int[6];
        for (int i = 0; i < 6; i++) {
            ret[i] = timers[i / 2][i % 2];
        }
        return ret;
    }

    public boolean isBoosting() {
        return this.isBoosting;
    }

    /**
     * Only a change of state redraws; starting a boost turns always-on off.
     */
    public void startBoost() {
        if (!isBoosting) {
            isBoosting = true;
            this.isAlwaysOn = false;
            BoostView.this.invalidate();
        }
    }

    public void stopBoost() {
        isBoosting = false;
        BoostView.this.invalidate();
    }

    public boolean isAlwaysOn() {
        return this.isAlwaysOn;
    }

    /**
     * Starting always-on turns boosting off, the mirror of startBoost.
     */
    public void startAlwaysOn() {
        if (!isAlwaysOn) {
            isAlwaysOn = true;
            this.isBoosting = false;
            BoostView.this.invalidate();
        }
    }

    public void stopAlwaysOn() {
        isAlwaysOn = false;
        BoostView.this.invalidate();
    }

    /**
     * Keeps the caller's array itself, so later changes to it show on the next redraw.
     */
    public void setInfo(int[][] all) {
        timers = all;
        BoostView.this.invalidate();
    }

    /**
     * The sign selects the style: positive draws a white arc, negative erases the arc and redraws
     * it translucent, zero draws no boost arc.
     */
    public void setBoostMinutes(int boostMinutes) {
        this.boostMinutes = boostMinutes;
        BoostView.this.invalidate();
    }

    /**
     * No invalidate here, so the colour change appears on the next redraw.
     */
    public void setDarkTheme(boolean dark) {
        this.darkThemeEnabled = dark;
    }

    /**
     * Gap from the view's edge to the outer ring, e.g. width 1000 gives 500 - 410 = 90; before the
     * first sized draw the radii are 0 and this returns half the width.
     */
    public int getOuterOverlayMargin() {
        return (int) (getWidth() * 0.5f - outerRadiusPixels);
    }

    public int getInnerOverlayMargin() {
        return (int) (getWidth() * 0.5f - innerRadiusPixels);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes and the off-screen bitmap are set up only once, on the first draw with a non-zero
        // width and height. Later size changes are not picked up.
        if (bitmapCanvas == null) {
            // Radii are set even while the size is zero; the early return leaves bitmapCanvas
            // null, so they are recomputed on a later draw.
            innerRadiusPixels = (int) (getWidth() * INNER_RADIUS);
            outerRadiusPixels = (int) (getWidth() * OUTER_RADIUS);
            coloredArcPaint.setStrokeWidth(outerRadiusPixels - innerRadiusPixels);
            if (getWidth() > 0 && getHeight() > 0) {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
                int ringCenter = getWidth() / 2;
                // Arc strokes are centred on their path, so a path at the middle radius with a
                // stroke of outer minus inner fills the band: width 1000 gives radii 310 and 410,
                // a 100 px stroke, path radius 360 and a rect from 140 to 860. The centre is taken
                // from the width on both axes.
                int ringRadius = innerRadiusPixels + (outerRadiusPixels - innerRadiusPixels) / 2;
                circleRectContainer = new RectF(ringCenter - ringRadius, ringCenter - ringRadius, ringCenter + ringRadius, ringCenter + ringRadius);
            } else {
                return;
            }
        }

        // Wipes the previous frame; drawing off-screen lets the CLEAR and DST_OUT modes below cut
        // through the ring's own pixels without erasing what lies behind the view.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), eraserPaint);

        if (isBoosting || isAlwaysOn) {
            defaultPaint.setColor(0x55FFFFFF);
            // Translucent disc filling the centre, inset from the inner ring edge by 0.4% of the
            // width.
            bitmapCanvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, innerRadiusPixels - getWidth() * 0.004f, defaultPaint);
            if (!isAlwaysOn) {
                coloredArcPaint.setColor(0x55FFFFFF);
                bitmapCanvas.drawArc(circleRectContainer, -90f, 360, false, coloredArcPaint);
                int currentMinutes = Utils.getMinutesSoFar();
                if (boostMinutes != 0) {
                    coloredArcPaint.setColor(0xB2FFFFFF);
                    for (int[] timer : timers) {
                        if (timer[0] != timer[1]) {
                            bitmapCanvas.drawArc(circleRectContainer, -90f + timer[0] * SEGMENT_ANGLE_BOOST, (timer[1] - timer[0]) * SEGMENT_ANGLE_BOOST, false, coloredArcPaint);
                        }
                    }
                    // Rounds the boost end up to the next multiple of 15 and turns it into a
                    // length from now: current 610 and boost 30 give end 640, 640 % 15 = 10, so 5
                    // is added and the arc sweeps 35 units to 645. An end already on a multiple of
                    // 15 gets a full 15 more.
                    int positiveBoost = Math.abs(boostMinutes);
                    int boostEnd = currentMinutes + positiveBoost;
                    int roundedMinutes = 15 - boostEnd % 15;
                    boostEnd = boostEnd + roundedMinutes - currentMinutes;
                    if (boostMinutes < 0) {
                        // CLEAR first removes the lit ring and timer arcs beneath, so the
                        // translucent arc drawn next shows its own colour rather than blending
                        // over them.
                        coloredArcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        bitmapCanvas.drawArc(circleRectContainer, -90f + currentMinutes * SEGMENT_ANGLE_BOOST, boostEnd * SEGMENT_ANGLE_BOOST, false, coloredArcPaint);
                        coloredArcPaint.setXfermode(null);
                        if (darkThemeEnabled) {
                            coloredArcPaint.setColor(0x25FFFFFF);
                        } else {
                            coloredArcPaint.setColor(0x40000000);
                        }
                    } else {
                        coloredArcPaint.setColor(Color.WHITE);
                    }
                    // Start angle is -90 plus 0.25 per unit, so a current value of 610 starts at
                    // 62.5 degrees, 152.5 degrees clockwise from the top; the 35-unit sweep covers
                    // 8.75 degrees.
                    bitmapCanvas.drawArc(circleRectContainer, -90f + currentMinutes * SEGMENT_ANGLE_BOOST, boostEnd * SEGMENT_ANGLE_BOOST, false, coloredArcPaint);
                }
            } else {
                coloredArcPaint.setColor(0x99FFFFFF);
                bitmapCanvas.drawArc(circleRectContainer, -90f, 360, false, coloredArcPaint);
            }

            overlayPaint.setColor(Color.WHITE);
            overlayPaint.setStrokeWidth(density * 1.2f);
            // DST_OUT with an opaque colour removes destination pixels along each line, cutting 96
            // thin gaps through everything drawn in the ring.
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // The 96 rotations add up to 360 degrees; restore drops them so later drawing starts
            // unrotated.
            bitmapCanvas.save();
            for (int i = 0; i < 96; i++) {
                bitmapCanvas.drawLine(getWidth() * 0.5f, getHeight() * 0.5f - outerRadiusPixels, getWidth() * 0.5f, getHeight() * 0.5f - innerRadiusPixels, overlayPaint);
                bitmapCanvas.rotate(SEGMENT_ANGLE, getWidth() * 0.5f, getHeight() * 0.5f);
            }
            bitmapCanvas.restore();
            if (!isAlwaysOn) {
                bitmapCanvas.save();
                // Turns the canvas 3.75 degrees per unit of Utils.getSecondsSoFar, so the
                // indicator moves one tick per unit; the line reaches 25 px past the outer edge.
                bitmapCanvas.rotate(Utils.getSecondsSoFar() * SEGMENT_ANGLE, getWidth() * 0.5f, getHeight() * 0.5f);
                bitmapCanvas.drawLine(getWidth() / 2f, getHeight() / 2f - outerRadiusPixels - 25, getWidth() / 2f, getHeight() / 2f - innerRadiusPixels, boostIndicatorPaint);
                bitmapCanvas.restore();
            }
        }

        // The paint's alpha applies to the whole bitmap when it is copied onto the view's canvas.
        defaultPaint.setColor(getContext().getColor(R.color.colorWhite));
        canvas.drawBitmap(bitmap, 0, 0, defaultPaint);
    }
}
