/*
 * Draws a 96-segment ring into an off-screen bitmap on each draw: a faint full ring, the three
 * timer ranges over it, an optional boost arc starting at the current time, tick gaps and a
 * current-time line. Unlike the boost view it always draws the ring, and its timer values are
 * segment indexes of 3.75 degrees each. setInfo and setBoostMinutes redraw at once, while
 * setMuteTimers takes effect on the next redraw. Sizes come from the view width on the first draw
 * with a real size.
 */
package com.lanvitro.remote.views.schedule;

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

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleDashboardView extends View {
    public static final int NO_TIME_SELECTED = -100;
    private static final float OUTER_RADIUS = 0.48f;
    private static final float INNER_RADIUS = 0.33f;
    private static final float SEGMENT_ANGLE = 3.75f;
    private static final float SEGMENT_ANGLE_BOOST = 0.25f;


    private int outerRadiusPixels = -1;

    /**
     * Three [start, end] pairs filled in place by setInfo; equal ends, as in the initial
     * NO_TIME_SELECTED pairs, are skipped when drawing.
     */
    private final int[][] timers;

    private Paint coloredArcPaint;
    private Paint overlayPaint;
    private Paint eraserPaint;
    private Paint defaultPaint;
    private Paint currentTimePaint;

    private RectF circleRectContainer;
    private Canvas bitmapCanvas;
    private Bitmap bitmap;

    private int boostMinutes = 0;

    private final float density = getResources().getDisplayMetrics().density;
    private int innerRadiusPixels;
    private boolean muteTimers;


    private Calendar calendar;

    public ScheduleDashboardView(Context context) {
        this(context, null);
    }

    public ScheduleDashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleDashboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (calendar == null)
            calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Dublin"));

        timers = new int[][]{{NO_TIME_SELECTED, NO_TIME_SELECTED}, {NO_TIME_SELECTED, NO_TIME_SELECTED}, {NO_TIME_SELECTED, NO_TIME_SELECTED}};

        initPaint();
    }

    private void initPaint() {

        coloredArcPaint = new Paint();
        coloredArcPaint.setAntiAlias(true);
        coloredArcPaint.setStyle(Paint.Style.STROKE);

        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);
        defaultPaint.setColor(getContext().getColor(R.color.colorWhite));

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.STROKE);

        currentTimePaint = new Paint();
        currentTimePaint.setAntiAlias(true);
        currentTimePaint.setStyle(Paint.Style.STROKE);
        currentTimePaint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        currentTimePaint.setColor(getContext().getColor(R.color.colorGreyLight));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Set up only on the first draw with a non-zero width and height. The bitmap keeps that
        // first size.
        if (bitmapCanvas == null) {
            innerRadiusPixels = (int) (getWidth() * INNER_RADIUS);
            // Width 1000 gives inner 330 and outer 480 pixels, a 150 px stroke and a path radius
            // of 405 at the middle of the band.
            outerRadiusPixels = (int) (getWidth() * OUTER_RADIUS);
            coloredArcPaint.setStrokeWidth(outerRadiusPixels - innerRadiusPixels);
            if (getWidth() <= 0 || getHeight() <= 0){
                return;
            }
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            int ringCenter = getWidth() / 2;
            int ringRadius = innerRadiusPixels + (outerRadiusPixels - innerRadiusPixels) / 2;
            circleRectContainer = new RectF(ringCenter - ringRadius, ringCenter - ringRadius, ringCenter + ringRadius, ringCenter + ringRadius);
        }

        // Clears the last frame; off-screen drawing keeps the CLEAR and DST_OUT steps below from
        // erasing what lies behind the view.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), eraserPaint);

        // Faint full ring as the background for the timer arcs.
        coloredArcPaint.setColor(0x55ffffff);

        bitmapCanvas.drawArc(circleRectContainer, -90f, 360, false, coloredArcPaint);

        if (!muteTimers) {
            coloredArcPaint.setColor(0xffffffff);
        } else {
            // Muted timers use a faint dark tint instead of white.
            coloredArcPaint.setColor(0x1a000000);
        }
        for (int[] timer : timers) {
            if (timer[0] != timer[1]) {
                // Values are segment indexes: {8, 12} starts at -90 + 8 × 3.75 = -60 degrees and
                // sweeps 4 × 3.75 = 15 degrees.
                bitmapCanvas.drawArc(circleRectContainer, -90f + timer[0] * SEGMENT_ANGLE, (timer[1] - timer[0]) * SEGMENT_ANGLE, false, coloredArcPaint);
            }
        }
        // Back to white, since muting may have left the paint dark, so a positive boost draws
        // white.
        coloredArcPaint.setColor(0xffffffff);
        int currentMinutes = Utils.getMinutesSoFar();
        if (boostMinutes != 0) {
            int positiveBoost = Math.abs(boostMinutes);
            int boostEnd = currentMinutes + positiveBoost;
            int roundedMinutes = 15 - boostEnd % 15;
            // Rounds the end up to the next multiple of 15 and makes it a length from now: current
            // 610 and boost 30 give 640, 640 % 15 = 10, so the arc sweeps 35 units, 8.75 degrees;
            // an end already on a multiple of 15 gets 15 more.
            boostEnd = boostEnd + roundedMinutes - currentMinutes;
            if (boostMinutes < 0) {
                // CLEAR cuts the arc out of the ring and timers first, so the dark translucent
                // redraw is not blended over white.
                coloredArcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                bitmapCanvas.drawArc(circleRectContainer, -90f + currentMinutes * SEGMENT_ANGLE_BOOST, boostEnd * SEGMENT_ANGLE_BOOST, false, coloredArcPaint);
                coloredArcPaint.setXfermode(null);
                coloredArcPaint.setColor(0x40000000);
            }
            bitmapCanvas.drawArc(circleRectContainer, -90f + currentMinutes * SEGMENT_ANGLE_BOOST, boostEnd * SEGMENT_ANGLE_BOOST, false, coloredArcPaint);
        }

        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setStrokeWidth(density * 1.2f);
        // DST_OUT with an opaque colour carves a thin gap along each line, splitting the ring into
        // 96 segments; restore undoes the full 360 degrees of rotation.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bitmapCanvas.save();
        for (int i = 0; i < 96; i++) {
            bitmapCanvas.drawLine(getWidth() * 0.5f, getHeight() * 0.5f - outerRadiusPixels, getWidth() * 0.5f, getHeight() * 0.5f - innerRadiusPixels, overlayPaint);
            bitmapCanvas.rotate(SEGMENT_ANGLE, getWidth() * 0.5f, getHeight() * 0.5f);
        }
        bitmapCanvas.restore();


        bitmapCanvas.save();
        // Rotates 3.75 degrees per unit of Utils.getSecondsSoFar; the line overhangs the ring by 5
        // px on each side.
        bitmapCanvas.rotate(Utils.getSecondsSoFar() * SEGMENT_ANGLE, getWidth() * 0.5f, getHeight() * 0.5f);
        bitmapCanvas.drawLine(getWidth() / 2f, getHeight() / 2f - outerRadiusPixels - 5, getWidth() / 2f, getHeight() / 2f - innerRadiusPixels + 5, currentTimePaint);
        bitmapCanvas.restore();

        canvas.drawBitmap(bitmap, 0, 0, defaultPaint);
    }

    /**
     * Pairs are read in order, so index 5 writes timers[2][1]; more than six values run past the
     * three rows, and fewer leave the remaining entries as they were.
     */
    public void setInfo(int[] all) {
        for (int i = 0; i < all.length; i++) {
            timers[i / 2][i % 2] = all[i];
        }
        invalidate();
    }

    public void setBoostMinutes(int boostMinutes) {
        this.boostMinutes = boostMinutes;
        invalidate();
    }

    /**
     * No invalidate, so the tint changes on the next redraw.
     */
    public void setMuteTimers(boolean muted) {
        muteTimers = muted;
    }
}
