/*
 * Renders a tank icon whose liquid levels follow two fractions: an upper wave-edged fill for the
 * wanted level in one color and, over it, the current level in another, drawn into an offscreen
 * bitmap. That bitmap is copied into a second one and cut to the tank outline with a DST_IN blend
 * against a scaled image resource, and only the result reaches the screen. The setters keep the
 * current fraction at least 0.03 and the wanted fraction no lower than the current one, and each
 * call invalidate to trigger a redraw. All bitmaps are allocated on the first draw with a nonzero
 * size and then reused.
 */
package com.lanvitro.remote.views.tank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.utils.Utils;

public class TankIconView extends View {

    private final Matrix matrix = new Matrix();
    private Paint mainPaint;
    private Path fill;

    /**
     * Current level as a fraction of the height, where 0 is empty and 1 is full.
     */
    private float tankFillPercentage = 0.1f;
    private float tankWantedPercentage = 0.0f;
    private Paint textPaint;
    /**
     * Drawn under the wave only while it is non-null and the fill sits at its 0.03 minimum.
     */
    private String tankTemperature = null;

    /**
     * Read from the context during construction, before any constructor body runs.
     */
    private final int colorWhite = getContext().getColor(R.color.colorWhite);
    private final int colorTankCurrent = getContext().getColor(R.color.colorTankCurrent);
    private final int colorTankSelected = getContext().getColor(R.color.colorTankSelected);

    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private Bitmap finalBitmap;
    private Canvas finalBitmapCanvas;
    /**
     * The tank outline stretched to the view size; its alpha decides which composited pixels
     * survive.
     */
    private Bitmap maskBitmap;

    private int width;
    private int height;


    public TankIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public TankIconView(Context context) {
        this(context, null, 0);
    }

    public TankIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        float density = getResources().getDisplayMetrics().density;
        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(colorWhite);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(6f, 0, 3, ContextCompat.getColor(getContext(), R.color.colorShadow));
        textPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato));

        fill = new Path();

        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(density, density, 0, 0);

        fill.transform(scaleMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            width = getWidth();
            height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            finalBitmapCanvas = new Canvas(finalBitmap);
            // Fresh ARGB_8888 bitmaps start fully transparent, so the clear in the else branch is
            // only needed on later draws.
            maskBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.img_tank_solid), width, height, false);

        } else {
            mainPaint.setColor(colorWhite);
            mainPaint.setStyle(Paint.Style.FILL);
            // CLEAR mode wipes both buffers to transparent regardless of paint color, and the mode
            // is removed right after so the fills below blend normally.
            mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            bitmapCanvas.drawRect(0, 0, width, height, mainPaint);
            finalBitmapCanvas.drawRect(0, 0, width, height, mainPaint);
            mainPaint.setXfermode(null);
        }

        // height - 0%, 0 - 100%
        int currentFullLevel = (int) Utils.limit(0, height, height - (int) (tankFillPercentage * height));
        // Y of the wanted level, bounded by Utils.limit to lie between the top and the current
        // level; with wanted 0.6 and height 200 this is 200 - 120 = 80.
        int selectedTemperatureUpperLimit = (int) Utils.limit(0, currentFullLevel, height - (int) (tankWantedPercentage * height));

        mainPaint.setStyle(Paint.Style.FILL);


        if (tankFillPercentage < 1) {
            // The path is rebuilt every draw because runMatrixTranslation moves it in place and
            // the offsets add up.
            fill = Utils.generateSinePath(width, height, 0, 0, true);
            mainPaint.setColor(colorTankSelected);

            runMatrixTranslation(selectedTemperatureUpperLimit);
            bitmapCanvas.drawPath(fill, mainPaint);

            mainPaint.setColor(colorTankCurrent);
            // The path already sits at the wanted level, so this relative shift lands it on the
            // current level: with the numbers above, 80 then -80 + 150 = 70 gives 150. Drawn
            // second, the current color covers the wanted color where they overlap.
            runMatrixTranslation(-selectedTemperatureUpperLimit + currentFullLevel);
            bitmapCanvas.drawPath(fill, mainPaint);


            // 0.03f is the floor setTankFillPercentage applies, so the text shows for any fill set
            // at or below it; with height 200 the baseline is 0.95 * (200 - 6) = 184.3.
            if (tankFillPercentage == 0.03f && tankTemperature != null) {
                bitmapCanvas.drawText(tankTemperature, width * 0.5f, 0.95f * (height - (int) (tankFillPercentage * height)), textPaint);
            }

        } else {
            // A full tank skips the waves and paints the whole buffer white.
            mainPaint.setColor(colorWhite);
            bitmapCanvas.drawRect(0, 0, width, height, mainPaint);
        }

        finalBitmapCanvas.drawBitmap(bitmap, 0, 0, null);

        mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps the copied pixels only where the mask is opaque, scaled by its alpha, which
        // trims the fills to the tank shape.
        finalBitmapCanvas.drawBitmap(maskBitmap, 0, 0, mainPaint);
        // Cleared again so the final screen draw and the next frame start from plain blending.
        mainPaint.setXfermode(null);
        canvas.drawBitmap(finalBitmap, 0, 0, mainPaint);

    }


    public void setTankFillPercentage(float percentage) {
        // Any value below 0.03, including 0 or negatives, becomes 0.03 so a sliver of liquid
        // always shows.
        tankFillPercentage = Math.max(percentage, 0.03f);
        if (tankWantedPercentage < tankFillPercentage) {
            // Drags the wanted level up so it is never below the current one.
            tankWantedPercentage = tankFillPercentage;
        }

        invalidate();
    }

    /**
     * @param percentage value from 0 to 1
     */
    public void setTankWantedPercentage(float percentage) {
        // Bounded by Utils.limit between the current fill and 1, keeping the wanted level at or
        // above the current one.
        tankWantedPercentage = Utils.limit(tankFillPercentage, 1, percentage);

        invalidate();
    }

    public void setTemperature(String temperature) {
        this.tankTemperature = temperature;
        invalidate();
    }


    private void runMatrixTranslation(int y) {
        // Resetting makes the matrix hold only this call's shift, but the path itself keeps every
        // earlier shift.
        matrix.reset();
        matrix.postTranslate(0, y);
        fill.transform(matrix);
    }
}
