/*
 * Draws a circular ring icon for up to three scheduled timers, optionally with a marker for the
 * current time. onDraw paints everything into an offscreen bitmap and then copies it to the
 * screen. The order is: the base ring first, then each timer's arc over it, then the marker. The
 * timers, focus and current-time flag are set through the public setters and read on the next
 * draw. Night mode and focus together choose the ring and arc colours.
 */
package com.lanvitro.remote.views.schedule;

import android.content.Context;
import android.content.res.Configuration;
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

public class ScheduleIconView extends View {
    private static final int NO_TIME_SELECTED = -100;
    /**
     * Angle per time unit; at 3.75 degrees, 96 units make a full turn.
     */
    private static final float SEGMENT_ANGLE = 15f / 4f;

    /**
     * Radii are fractions of the view width; for a 200-pixel width, the inner radius is 68 and the
     * outer radius is 93.
     */
    private final static float OUTER_RADIUS = 0.468f;
    private final static float INNER_RADIUS = 0.34f;

    // Half-transparent white used for the ring in night mode
    private static final int HALF_TRANSPARENT_WHITE = 0x80FFFFFF;

    private RectF circleRectContainer;
    private Paint coloredArcPaint, defaultPaint, eraserPaint;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint timePaint;

    private boolean isFocused = true;
    private boolean drawCurrentTime = false;

    private int innerRadiusPixels, outerRadiusPixels;

    /**
     * Three start/end pairs. A pair whose two values are equal is skipped, so the default pairs
     * draw nothing.
     */
    private final int[][] timers = {
            {NO_TIME_SELECTED, NO_TIME_SELECTED},
            {NO_TIME_SELECTED, NO_TIME_SELECTED},
            {NO_TIME_SELECTED, NO_TIME_SELECTED}
    };

    public ScheduleIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public ScheduleIconView(Context context) {
        this(context, null, 0);
    }

    public ScheduleIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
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

        timePaint = new Paint();
        timePaint.setAntiAlias(true);
        timePaint.setStyle(Paint.Style.STROKE);
        timePaint.setStrokeWidth(3f);
        timePaint.setStrokeCap(Paint.Cap.ROUND);
        timePaint.setColor(getContext().getColor(R.color.colorWhite));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap and geometry are built once from the first measured size and never rebuilt
        // after a resize. Until the width and height are positive, nothing is drawn.
        if(bitmapCanvas == null){
            innerRadiusPixels = (int) (getWidth() * INNER_RADIUS);
            outerRadiusPixels = (int) (getWidth() * OUTER_RADIUS);
            // The stroke spans the ring's thickness (25 pixels in the 200-wide example) and is
            // centred on the mid radius computed below.
            coloredArcPaint.setStrokeWidth(outerRadiusPixels - innerRadiusPixels);

            if (getWidth() > 0 && getHeight() > 0) {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);

                int center = getWidth() / 2;

                // This is the mid radius, 68 + 12 = 80 in the example, so the 25-pixel stroke
                // covers the ring band.
                int radius = innerRadiusPixels+ (outerRadiusPixels - innerRadiusPixels) / 2;
                circleRectContainer = new RectF(center - radius, center - radius, center + radius, center + radius);
            }
        }

        if (bitmapCanvas == null)
            return;

        // The bitmap is reused across frames, so it is wiped before each redraw.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bitmapCanvas.drawRect(0f, 0f, getWidth(), getHeight(), eraserPaint);

        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if(currentNightMode == Configuration.UI_MODE_NIGHT_YES){
            coloredArcPaint.setColor(isFocused?HALF_TRANSPARENT_WHITE:getContext().getColor(R.color.colorWhiteTranslucent));
        } else {
            coloredArcPaint.setColor(getContext().getColor(isFocused?R.color.colorWhiteTranslucent:R.color.colorBlackTranslucent));
        }
        coloredArcPaint.setStyle(Paint.Style.STROKE);
        // CLEAR first removes whatever lies under the ring, so the translucent colour drawn next
        // replaces those pixels rather than blending over them.
        coloredArcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // -90 degrees starts the arc at the top of the circle, since Android measures angles
        // clockwise from three o'clock.
        bitmapCanvas.drawArc(circleRectContainer, -90f, 360, false, coloredArcPaint);
        coloredArcPaint.setXfermode(null);
        bitmapCanvas.drawArc(circleRectContainer, -90f, 360, false, coloredArcPaint);
        coloredArcPaint.setStyle(Paint.Style.STROKE);

        if(currentNightMode == Configuration.UI_MODE_NIGHT_YES){
            coloredArcPaint.setColor(isFocused?getContext().getColor(R.color.colorWhite):HALF_TRANSPARENT_WHITE);
        } else {
            coloredArcPaint.setColor(getContext().getColor(isFocused?R.color.colorWhite:R.color.colorWhiteTranslucent));
        }

        for(int[] timePair : timers) {
            if (timePair[0] != timePair[1]) {
                // The erase-then-draw pass lets the arc colour replace the ring's translucent
                // colour under it instead of stacking on it.
                coloredArcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // For example, a pair of 4 and 8 starts the arc at -90 + 15 = -75 degrees and
                // sweeps 15 degrees.
                bitmapCanvas.drawArc(circleRectContainer, -90f + (SEGMENT_ANGLE * timePair[0]), SEGMENT_ANGLE * (timePair[1] - timePair[0]), false, coloredArcPaint);
                coloredArcPaint.setXfermode(null);
                bitmapCanvas.drawArc(circleRectContainer, -90f + (SEGMENT_ANGLE * timePair[0]), SEGMENT_ANGLE * (timePair[1] - timePair[0]), false, coloredArcPaint);
            }
        }

        if(drawCurrentTime){
            // save and restore keep the rotation from carrying over into later frames, because
            // bitmapCanvas is reused.
            bitmapCanvas.save();
            bitmapCanvas.rotate(Utils.getSecondsSoFar() * SEGMENT_ANGLE, getWidth() * 0.5f, getHeight() * 0.5f);

            // The line runs radially from 5 pixels outside the outer edge to 5 pixels inside the
            // inner edge, so it crosses the whole ring band.
            bitmapCanvas.drawLine(getWidth() / 2f, getHeight() / 2f - (outerRadiusPixels) - 5f, getWidth() / 2f, getHeight() / 2f - (innerRadiusPixels) + 5f, timePaint);
            bitmapCanvas.restore();
        }

        canvas.drawBitmap(bitmap, 0, 0, defaultPaint);
    }

    // values holds start/end pairs, one pair per timer
    public void setInfo(int[] values){
        for(int i=0; i< values.length; i++){
            timers[i/2][i%2] = values[i];
        }
        invalidate();
    }

    /**
     * This setter does not invalidate, so the change shows only on the next redraw triggered
     * elsewhere.
     */
    public void setDrawCurrentTime(boolean drawCurrentTime){
        this.drawCurrentTime = drawCurrentTime;
    }

    public void setFocused(boolean focused){
        // A redraw is requested because focus changes both the ring and arc colours.
        isFocused = focused;
        invalidate();
    }

    @Override
    public void setSelected(boolean isSelected){
        super.setSelected(isSelected);
    }
}
