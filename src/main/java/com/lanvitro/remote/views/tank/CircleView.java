/*
 * Draws a semi-transparent white disc centered in the view by painting it into an offscreen ARGB
 * buffer, which is cleared and redrawn on every draw and then copied onto the view's canvas. The
 * buffer and the radius are set up lazily in onDraw, so nothing appears until the view has a
 * nonzero width and height.
 */
package com.lanvitro.remote.views.tank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private Paint defaultPaint;
    private Paint eraserPaint;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private int radiusPixels;

    /**
     * Fraction of the view width used as the circle radius; a view 200 px wide gets a radius of
     * (int)(200 * 0.41) = 82 px, so the disc fits horizontally and may be cropped if the view is
     * shorter than that.
     */
    private static final float RADIUS = 0.41f;

    public CircleView(Context context) {
        this(context, null, 0);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmapCanvas == null) {
            // Recomputed on every draw until the buffer exists, so the radius kept is the one from
            // the first draw with a usable size.
            radiusPixels = (int) (getWidth() * RADIUS);
            if (getWidth() > 0 && getHeight() > 0) {
                // The buffer is sized once, on the first draw with a nonzero width and height.
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
            }

        }
        if (bitmapCanvas == null) {
            return;
        }
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), eraserPaint);

        // Alpha 0x99 (153 of 255) makes the disc 60% opaque; this same paint also draws the buffer
        // onto the screen.
        defaultPaint.setColor(0x99ffffff);

        bitmapCanvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, radiusPixels, defaultPaint);


        canvas.drawBitmap(bitmap, 0, 0, defaultPaint);

    }

}
