/*
 * Draws an animated water tank: a wave-topped fill at the current level, a lighter fill up to a
 * wanted level with a handle line at that level, and rising bubbles. The result is clipped to the
 * shape of a tank image. Each frame, onDraw advances the wave phase and updateCanvas rebuilds an
 * offscreen bitmap. That bitmap is masked into a second bitmap, which is copied to the screen. A
 * Handler loop spawns bubbles into two lists, and drawBubbles moves and prunes them. Touch state
 * changes the wave amplitude through touchFill, and the setters clamp the two levels so the wanted
 * level is never below the current one.
 */
package com.lanvitro.remote.views.tank;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TankView extends View {

    /**
     * Redraw interval in frames; with 1, frameCount % FRAME_SKIP is always 0, so the bitmaps are
     * rebuilt on every frame.
     */
    private final static int FRAME_SKIP = 1;
    private final static float BUBBLE_SPEED_MULTIPLIER = 0.8f;
    /**
     * Length in ms of one full rise-and-fall cycle of the wave amplitude in sinePathGeneration, so
     * each half lasts 6000 ms.
     */
    private final static float HEIGHT_DIFFERENCE_TIME = 12000f;
    /**
     * Wave phase units added per second; with the wrap at 2 in sinePathGeneration, the phase
     * repeats every 4 s.
     */
    private final static float LATERAL_ANIMATION_DISTANCE_MULTIPLIER = 0.5f;

    private final Matrix matrix = new Matrix();
    private Paint mainPaint, textPaint;

    /**
     * bitmap holds the unmasked scene, finalBitmap the scene after the tank mask, and maskBitmap
     * the tank image scaled to the same size.
     */
    private Bitmap bitmap, finalBitmap, maskBitmap;
    private Canvas bitmapCanvas, finalBitmapCanvas;

    private boolean bitmapNeedsUpdate;
    private int width, height;
    private float frameCount;

    private float tankFillPercentage = 0f;
    private float tankWantedPercentage = 0f;

    private String tankTemperature = null;
    private long touchTime, releaseTime, lastDrawTime;

    public boolean touch;
    private boolean touchable = true;
    private boolean showSelector = true;

    /**
     * Resolved while fields are initialized, which happens in each constructor after super, so the
     * context is already available.
     */
    private final int colorWhite = getContext().getColor(R.color.colorWhite);
    private final int colorTankCurrent = getContext().getColor(R.color.colorTankCurrent);
    private final int colorTankSelected = getContext().getColor(R.color.colorTankSelected);
    private final int colorTankSelector = getContext().getColor(R.color.colorTankSelector);

    /**
     * fill is the full-amplitude wave; touchFill is the damped wave shown while touching and for 1
     * s after release.
     */
    private Path fill, touchFill;
    /**
     * Horizontal wave phase, advanced by onDraw and wrapped to at most 2 by sinePathGeneration.
     */
    private float currentPoint;
    private float bubbleSequence1MinSize, bubbleSequence1MaxSize, bubbleSequence1Range;
    private float bubbleSequence2MinSize, bubbleSequence2MaxSize, bubbleSequence2Range;
    private final ArrayList<Bubble> bubbleSequence1 = new ArrayList<>();
    private final ArrayList<Bubble> bubbleSequence2 = new ArrayList<>();

    private int bubbleCount;
    private boolean bubbleAnimation = true;

    private static class Bubble {
        private float radius;
        private float posX;
        private float posY;
        private boolean oddExit;
        private int increment;
        private int incrementOffset;
        private boolean oddPattern;
    }

    private final Handler bubbleHandler = new Handler();
    /**
     * Spawns one bubble per sequence and reposts itself every 300 ms while bubbleAnimation is on
     * and bubbleCount is positive. Inside ImmersionActivity, bubbles are added only while its tank
     * fragment is the active one. With no Activity found, nothing is added but the loop still
     * reschedules.
     */
    private final Runnable bubbleRunnable = new Runnable() {
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                if(activity instanceof ImmersionActivity) {
                    ImmersionActivity immersionActivity = (ImmersionActivity)getActivity();
                    if(immersionActivity.fragmentActive == immersionActivity.fragmentTank) {
                        addBubble();
                    }
                }
                else {
                    addBubble();
                }
            }

            if(bubbleAnimation) {
                if(bubbleCount > 0) {
                    bubbleHandler.postAtTime(this, SystemClock.uptimeMillis() + 300);
                }
                else {
                    // Ends the loop; setBubbleAnimation(true) can then restart it because the flag
                    // really changes.
                    bubbleAnimation = false;
                }
            }
        }
    };

    public TankView(Context context) {
        super(context);
    }

    public TankView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        float density = getResources().getDisplayMetrics().density;

        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(colorWhite);
        textPaint.setTextSize(25f * getResources().getDisplayMetrics().density);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(6f, 0f, 3f, ContextCompat.getColor(getContext(), R.color.colorShadow));

        Typeface typefaceLato = ResourcesCompat.getFont(getContext(), R.font.lato);
        textPaint.setTypeface(typefaceLato);

        fill = new Path();
        touchFill = new Path();

        Matrix matrix = new Matrix();
        matrix.setScale(density, density, 0f, 0f);
        fill.transform(matrix);

        // Starts off so that a later setBubbleAnimation(true) counts as a change and posts the
        // runnable.
        bubbleAnimation = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Requests the next frame, which keeps the wave moving without any outside invalidation.
        ViewCompat.postInvalidateOnAnimation(this);

        if(lastDrawTime == 0) {
            lastDrawTime = SystemClock.uptimeMillis();
        }
        // Seconds since the previous frame. For example, 16 ms gives 0.016 s, so the phase grows
        // by 0.008, independent of frame rate.
        float deltaTime = (SystemClock.uptimeMillis() - lastDrawTime)/1000f;
        float offsetIncrement = LATERAL_ANIMATION_DISTANCE_MULTIPLIER * deltaTime;
        currentPoint += offsetIncrement;

        lastDrawTime = SystemClock.uptimeMillis();

        updateCanvas(canvas);
    }

    /**
     * Rebuilds the scene in layers: clear, wanted fill, current fill, bubble holes, optional
     * temperature, selector, then the mask. The result is drawn to the view canvas.
     */
    private void updateCanvas(Canvas canvas) {
        frameCount++;
        if(frameCount % FRAME_SKIP == 0) {
            bitmapNeedsUpdate = true;
        }

        if(bitmap == null || bitmapNeedsUpdate) {
            if(bitmap == null) {
                // Sizes are captured only once, on the first draw. 50 dp is taken off the height,
                // so the bitmaps are shorter than the view.
                width = getWidth();
                int actionBarHeight = (int)(50 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                height = getHeight() - actionBarHeight;
                if (width == 0 || height == 0) {
                    // A zero size leaves the bitmap null, so the next frame, already scheduled by
                    // onDraw, retries the setup.
                    return;
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);

                finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                finalBitmapCanvas = new Canvas(finalBitmap);

                Resources res = getResources();
                Bitmap mask = BitmapFactory.decodeResource(res, R.drawable.img_tank_solid);
                // Scaled to exactly width x height so the DST_IN pass lines up pixel for pixel
                // with finalBitmap.
                maskBitmap = Bitmap.createScaledBitmap(mask, width, height, false);

                // Bubble sizes scale with width. At width 1000, sequence 1 uses min 8, max 18 and
                // spawn range 300 px; sequence 2 uses min 12, max 22 and range 80 px.
                bubbleSequence1MinSize = width * 0.008f;
                bubbleSequence1MaxSize = width * 0.018f;
                bubbleSequence1Range = width * 0.3f;

                bubbleSequence2MinSize = width * 0.012f;
                bubbleSequence2MaxSize = width * 0.022f;
                bubbleSequence2Range = width * 0.08f;
            }
            else {
                mainPaint.setColor(colorWhite);
                mainPaint.setStyle(Paint.Style.FILL);
                // CLEAR wipes both bitmaps to transparent so the previous frame doesn't show
                // through.
                mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                bitmapCanvas.drawRect(0, 0, width, height, mainPaint);
                finalBitmapCanvas.drawRect(0, 0, width, height, mainPaint);
                mainPaint.setXfermode(null);
            }

            //TANK FILL PERCENTAGE
            float tankFillHeightFactor = 1f;
            //Max fill is the height multiplied by the factor
            int maxFill = (int)(tankFillHeightFactor * (float) height);
            //Fill so far is the height but shrink it based on the fill level of the bucket
            int fillSoFar = height - (int)(tankFillPercentage * (float) height);
            //We want to limit this so that the fill isn't beyond the max fill
            fillSoFar = (int)Utils.limit(height - maxFill + 20, height, fillSoFar);

            //TANK DESIRED FILL PERCENTAGE
            float desiredFillHeightFactor = 1f;
            //Max fill is the height multiplied by the factor
            int desiredMaxFill = (int)(desiredFillHeightFactor * (float)height);
            //Desired fill is the height but shrink it based on the desired fill level of the bucket
            int desiredFill = height - (int)(tankWantedPercentage * (float)height);
            //We want to limit this so that the desired fill isn't below the current fill
            desiredFill = (int)Utils.limit(height - desiredMaxFill + 20, fillSoFar, desiredFill);

            // fillSoFar and desiredFill are y coordinates, with smaller meaning higher. At height
            // 1000, fill 0.4 gives 600 and wanted 0.7 gives 300. The bounds passed are 20 and
            // height for the first, and 20 and fillSoFar for the second.
            mainPaint.setStyle(Paint.Style.FILL);

            // Only a tank below full draws a wave surface; a full tank takes the solid branch
            // below.
            if(tankFillPercentage < 1f) {
                //Create the sine wave
                sinePathGeneration();
                //Start with the desired fill with a lighter shade of blue
                mainPaint.setColor(colorTankSelected);
                //Translate the whole path by the desired amount
                runMatrixTranslation(desiredFill);
                //Draw the desired fill
                if (!touch && System.currentTimeMillis() - releaseTime >= 1000L) {
                    // The full-amplitude wave is used only when not touching and at least 1 s
                    // after the last release; otherwise the damped touchFill is drawn.
                    bitmapCanvas.drawPath(fill, mainPaint);
                } else {
                    bitmapCanvas.drawPath(touchFill, mainPaint);
                }

                //Switch to default blue (previous fill)
                mainPaint.setColor(colorTankCurrent);
                //Translate the path by the beginning fill
                runMatrixTranslation(fillSoFar-desiredFill);
                //Draw the previous fill
                bitmapCanvas.drawPath(fill, mainPaint);

                //BUBBLES
                drawBubbles(bitmapCanvas);

                //TEMPERATURE
                if(tankFillPercentage == 0.03f) {
                    // Shown only when tankFillPercentage equals 0.03f, the floor applied by
                    // setTankFillPercentage. The text sits at 95% of the surface y; for example,
                    // at height 1000 the surface is at y 970 and the text at about 921.
                    if(tankTemperature != null) {
                        // The current-level fill is the same path moved by a further fillSoFar -
                        // desiredFill. Translations add up, so at 300 and 600 the path ends up at
                        // y 600.
                        bitmapCanvas.drawText(tankTemperature, width * 0.5f, (height - (int)(tankFillPercentage * (float) height)) * 0.95f, textPaint);
                    }
                }
                if (showSelector) {
                    // At width 1000 and height 1000, the handle is 146 px long. A 46 px band is
                    // erased first, then a 23 px line is drawn, which leaves a transparent border
                    // around the handle.
                    float selectorLength = width * 0.146f;
                    mainPaint.setColor(colorTankSelector);
                    mainPaint.setStyle(Paint.Style.STROKE);
                    mainPaint.setStrokeCap(Paint.Cap.ROUND);
                    mainPaint.setStrokeWidth(height * 0.023f * 2f);
                    mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    bitmapCanvas.drawLine((width * 0.5f) - selectorLength / 2, desiredFill, (width * 0.5f) + selectorLength / 2, desiredFill, mainPaint);
                    mainPaint.setXfermode(null);

                    mainPaint.setStrokeWidth(height * 0.023f);
                    bitmapCanvas.drawLine((width * 0.5f) - selectorLength / 2, desiredFill, (width * 0.5f) + selectorLength / 2, desiredFill, mainPaint);
                }
            }
            else {
                // A full tank is a solid rectangle with bubbles still cut into it.
                mainPaint.setColor(colorWhite);
                bitmapCanvas.drawRect(0, 0, width, height, mainPaint);

                drawBubbles(bitmapCanvas);
            }

            // The scene is copied first, and DST_IN then keeps only the pixels where the mask is
            // opaque, clipping everything to the tank outline.
            finalBitmapCanvas.drawBitmap(bitmap, 0, 0, null);

            mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            finalBitmapCanvas.drawBitmap(maskBitmap, 0f, 0f, mainPaint);
            mainPaint.setXfermode(null);

            // mainPaint's xfermode was reset to null just above, so the masked result draws with
            // the default mode.
            canvas.drawBitmap(finalBitmap, 0, 0, mainPaint);

            bitmapNeedsUpdate = false;

            invalidate();
        }
    }

    /**
     * Draws each bubble as a DST_OUT hole, then moves it up and sideways for the next frame.
     * Bubbles that have reached the wanted level are removed. Movement is per frame, so bubble
     * speed follows the frame rate.
     */
    private void drawBubbles(Canvas bitmapCanvas) {
        //WANTED FILL
        int wantedFill;
        //Desired fill is the height but shrink it based on the desired fill level of the bucket
        wantedFill = height - (int)(tankWantedPercentage * (float)height);

        mainPaint.setStyle(Paint.Style.FILL);
        mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Base step per frame. At width 1000 it is 6.03 px, and times 0.8 it becomes about 4.82
        // px.
        float baseTranslation = width * 0.00603f;

        for(int i = 0; i < bubbleSequence1.size(); i++) {
            Bubble aBubble = bubbleSequence1.get(i);
            bitmapCanvas.drawCircle(aBubble.posX, aBubble.posY, aBubble.radius, mainPaint);

            if(aBubble.posY > wantedFill) {
                // Bubbles still below the bottom edge rise at 0.9x until they enter the bitmap.
                if(aBubble.posY > height) {
                    aBubble.posY -= baseTranslation * 0.9f * BUBBLE_SPEED_MULTIPLIER;
                }
                else {
                    // Bubbles below the midpoint radius rise at 1x, the rest at 2x. At width 1000
                    // the midpoint is 13, so radius 10 moves about 4.82 px and radius 20 moves
                    // about 9.65 px per frame.
                    if(aBubble.radius < (bubbleSequence1MaxSize + bubbleSequence1MinSize)/2) {
                        aBubble.posY -= baseTranslation * 1f * BUBBLE_SPEED_MULTIPLIER;
                    }
                    else {
                        aBubble.posY -= baseTranslation * 2f * BUBBLE_SPEED_MULTIPLIER;
                    }
                }

                // Only even list positions drift outward from the centre. Removals shift
                // positions, so a bubble's parity can change during its rise.
                if(i % 2 == 0) {
                    if(aBubble.posX > width * 0.5f) {
                        if(aBubble.oddExit) {
                            aBubble.posX += baseTranslation * 0.2f;
                        }
                        else {
                            aBubble.posX += baseTranslation * 0.1f;
                        }
                    }
                    else {
                        if(aBubble.oddExit) {
                            aBubble.posX -= baseTranslation * 0.2f;
                        }
                        else {
                            aBubble.posX -= baseTranslation * 0.1f;
                        }
                    }
                }
            }
            else {
                // Decrementing i keeps the element that slides into this slot from being skipped.
                bubbleSequence1.remove(i);
                i--;
            }
        }

        for(int i = 0; i < bubbleSequence2.size(); i++) {
            Bubble aBubble = bubbleSequence2.get(i);

            // The radius splits into four bands around min, avg and max. At width 1000, min 12,
            // avg 17 and max 22 give cut points 14.5 and 19.5. Radius 13 rises at 1x, 16 at 1.33x,
            // 18 at 2x and 25 at 1.66x.
            float avgBubbleSize = (bubbleSequence2MaxSize + bubbleSequence2MinSize)/2;
            bitmapCanvas.drawCircle(aBubble.posX, aBubble.posY, aBubble.radius, mainPaint);
            if(aBubble.posY > wantedFill) {
                if(aBubble.posY > height) {
                    aBubble.posY -= 0.9f * baseTranslation * BUBBLE_SPEED_MULTIPLIER;
                }
                else {
                    if(aBubble.radius < (bubbleSequence2MinSize + avgBubbleSize)/2) {
                        aBubble.posY -= 1f * baseTranslation * BUBBLE_SPEED_MULTIPLIER;
                    }
                    else if(aBubble.radius < avgBubbleSize) {
                        aBubble.posY -= 1.33f * baseTranslation * BUBBLE_SPEED_MULTIPLIER;
                    }
                    else if(aBubble.radius > (avgBubbleSize + bubbleSequence2MaxSize)/2) {
                        aBubble.posY -= 1.66f * baseTranslation * BUBBLE_SPEED_MULTIPLIER;
                    }
                    else {
                        aBubble.posY -= 2f * baseTranslation * BUBBLE_SPEED_MULTIPLIER;
                    }
                }

                if(!aBubble.oddPattern) {
                    if(i % 2 == 0) {
                        if(aBubble.posX > width * 0.5f) {
                            aBubble.posX += 0.04f * baseTranslation;
                        }
                        else {
                            aBubble.posX -= 0.04f * baseTranslation;
                        }
                    }
                    // Every fifth position adds a sine wobble. The angle grows 5 degrees per frame
                    // from a random start, so one sway takes 72 frames.
                    if(i % 5 == 0) {
                        double deltaX = aBubble.increment + aBubble.incrementOffset;
                        double increment = Math.sin(Math.toRadians(deltaX));
                        aBubble.posX += (increment / 5d) * baseTranslation;
                        aBubble.increment+=5;
                    }
                }
                else {
                    // Odd-pattern bubbles at even positions sway with a sine mirrored by side, and
                    // advance 10 degrees per frame.
                    if(i % 2 == 0) {
                        if(aBubble.posX > width * 0.5f) {
                            aBubble.posX += (Math.sin(Math.toRadians(aBubble.increment + aBubble.incrementOffset)) / 5d) * baseTranslation;
                        }
                        else {
                            aBubble.posX -= (Math.sin(Math.toRadians(aBubble.increment + aBubble.incrementOffset)) / 5d) * baseTranslation;
                        }
                        aBubble.increment+=10;
                    }
                }
            }
            else {
                bubbleSequence2.remove(i);
                i--;
            }
        }

        mainPaint.setXfermode(null);
    }

    /**
     * Adds one bubble to each sequence, starting just below the bottom edge. Math.random() * max +
     * min gives radii from min up to min + max; at width 1000, sequence 1 gets 8 to 26. Each
     * bubble has a 10% chance of the odd movement.
     */
    private void addBubble() {
        Bubble aBubble = new Bubble();
        aBubble.radius = (float)(Math.random() * bubbleSequence1MaxSize + bubbleSequence1MinSize);
        aBubble.posX = (float)((width * 0.5f) + (Math.random() * bubbleSequence1Range - bubbleSequence1Range / 2));
        aBubble.posY = height + aBubble.radius;
        double randomNumber = new Random().nextDouble();
        if(randomNumber < 0.1) {
            aBubble.oddExit = true;
        }
        else {
            aBubble.oddExit = false;
        }
        bubbleSequence1.add(aBubble);

        Bubble bBubble = new Bubble();
        bBubble.radius = (float)(Math.random() * bubbleSequence2MaxSize + bubbleSequence2MinSize);
        bBubble.posX = (float)((width * 0.5f) + (Math.random() * bubbleSequence2Range - bubbleSequence2Range / 2));
        bBubble.posY = height + bBubble.radius * 2;
        bBubble.increment = 0;
        // Random starting phase in degrees, 0 to 359, so sequence 2 bubbles don't sway in step.
        bBubble.incrementOffset = (int)(Math.random()*360);
        randomNumber = new Random().nextDouble();
        if(randomNumber < 0.1) {
            bBubble.oddPattern = true;
        }
        else {
            bBubble.oddPattern = false;
        }
        bubbleSequence2.add(bBubble);
    }

    /**
     * Acts only on a real change. Turning on posts the runnable at once with bubbleCount 10.
     * Turning off leaves a pending run, which adds one more pair of bubbles and then stops.
     */
    public void setBubbleAnimation(boolean state) {
        if(bubbleAnimation != state) {
            bubbleAnimation = state;
            if(state) {
                bubbleCount = 10;
                bubbleHandler.postAtTime(bubbleRunnable, SystemClock.uptimeMillis());
            }
        }
    }

    /**
     * Unlike setBubbleAnimation(false), this removes the pending post as well, so no further
     * bubbles are spawned.
     */
    public void forceStopBubbleAnimation() {
        bubbleAnimation = false;
        bubbleHandler.removeCallbacks(bubbleRunnable);
    }

    public float getTankFillPercentage() {
        return tankFillPercentage;
    }

    public void setTankFillPercentage(float percentFill) {
        // The floor is 0.03; for example, 0 becomes 0.03, which is also the value that enables the
        // temperature label. The wanted level is then raised to match if needed.
        tankFillPercentage = Math.max(percentFill, 0.03f);

        //The wanted level is never below the current fill
        if(tankWantedPercentage < tankFillPercentage) {
            tankWantedPercentage = tankFillPercentage;
        }

        bitmapNeedsUpdate = true;
        invalidate();
    }

    public float getTankWantedPercentage() {
        // Never reports a wanted level below the current fill.
        return Math.max(tankWantedPercentage, tankFillPercentage);
    }

    public void setTankWantedPercentage(float percentDesired) {
        // The bounds are the current fill and 1; with fill 0.4, a request of 0.2 becomes 0.4.
        this.tankWantedPercentage = Utils.limit(tankFillPercentage, 1f, percentDesired);

        bitmapNeedsUpdate = true;
        invalidate();
    }

    public void setTemperature(String temperature) {
        tankTemperature = temperature;
        // No bitmap flag is set, but the bitmaps are rebuilt on every frame anyway.
        invalidate();
    }

    /**
     * Returns the handle's y in bitmap pixels, using the same steps as updateCanvas, so the two
     * must change together. height stays 0 until the first draw creates the bitmaps.
     */
    public int getSelectorPixels() {
        //TANK FILL PERCENTAGE
        float tankFillHeightFactor = 1f;
        //Max fill is the height multiplied by the factor
        int maxFill = (int) (tankFillHeightFactor * (float) height);
        //Fill so far is the height but shrink it based on the fill level of the bucket
        int fillSoFar = height - (int) (tankFillPercentage * (float) height);
        //We want to limit this so that the fill isn't beyond the max fill
        fillSoFar = (int) Utils.limit(height - maxFill + 20, height, fillSoFar);

        //TANK DESIRED FILL PERCENTAGE
        float desiredFillHeightFactor = 1f;
        //Max fill is the height multiplied by the factor
        int desiredMaxFill = (int) (desiredFillHeightFactor * (float) height);
        //Desired fill is the height but shrink it based on the desired fill level of the bucket
        int desiredFill = height - (int) (tankWantedPercentage * (float) height);
        //We want to limit this so that the desired fill isn't below the current fill
        desiredFill = (int) Utils.limit(height - desiredMaxFill + 20, fillSoFar, desiredFill);

        return desiredFill;
    }

    /**
     * No invalidate is needed here because the frame loop redraws continuously; the same holds for
     * setTouchable.
     */
    public void setShowSelector(boolean showSelector) {
        this.showSelector = showSelector;
    }

    public void setTouchable(boolean enabled) {
        this.touchable = enabled;
    }

    /**
     * Builds this frame's wave paths. The amplitude factor follows the wall clock over a 12 s
     * cycle. Interpolation goes from 0 to 1 over the first 6 s and back from 1 to 0 over the next
     * 6 s, between 0.4 and 1.0. At 3000 ms and at 9000 ms into the cycle, the parameter is 0.5.
     */
    private void sinePathGeneration() {
        while(currentPoint > 2) {
            currentPoint -= 2;
        }

        int currentTimeInMillis = (int) (Calendar.getInstance().getTimeInMillis() % (long) HEIGHT_DIFFERENCE_TIME);
        float millisPositionRatio = currentTimeInMillis / (HEIGHT_DIFFERENCE_TIME/2f);
        float interpolatedValue;
        if (millisPositionRatio < 1.0f) {
            interpolatedValue = Utils.cosineInterpolation(0.4f, 1.0f, millisPositionRatio);
        } else {
            interpolatedValue = Utils.cosineInterpolation(0.4f, 1.f, ((int)(HEIGHT_DIFFERENCE_TIME/2f) - (currentTimeInMillis - (int)(HEIGHT_DIFFERENCE_TIME/2f))) / (HEIGHT_DIFFERENCE_TIME/2f));
        }
        fill = Utils.generateSinePath(width, height, currentPoint, interpolatedValue, true);
        if (touch) {
            // While pressed, the amplitude shrinks from full to 0 over 1 s; 250 ms after touching,
            // the factor is 0.75. After release, it grows back from 0 over 1 s. Outside these
            // windows, touchFill keeps its last shape and isn't drawn.
            touchFill = Utils.generateSinePath(width, height, currentPoint, Utils.limit(0f, 1f, 1f - (System.currentTimeMillis() - touchTime) / 1000f) * interpolatedValue, true);
        } else if (System.currentTimeMillis() - releaseTime < 1000L) {
            touchFill = Utils.generateSinePath(width, height, currentPoint, Utils.limit(0f, 1f, (System.currentTimeMillis() - releaseTime) / 1000f) * interpolatedValue, true);
        }
    }

    /**
     * Resetting the shared matrix leaves only this translation. Path.transform changes the paths
     * in place, so calls add up until sinePathGeneration creates new ones.
     */
    private void runMatrixTranslation(int matrixTranslation) {
        matrix.reset();
        matrix.postTranslate(0f, matrixTranslation);
        fill.transform(matrix);
        touchFill.transform(matrix);
    }

    /**
     * Follows the chain of base contexts until it reaches an Activity, and returns null if the
     * chain ends without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while(context instanceof ContextWrapper) {
            if(context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (touchable) {
            // ACTION_DOWN must return true for the matching ACTION_UP to arrive. Touch time and
            // release time drive the damping in sinePathGeneration and updateCanvas.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touch = true;
                touchTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                touch = false;
                releaseTime = System.currentTimeMillis();
                performClick();
            }
            return true;
        } else {
            // When not touchable, returning false passes the gesture on and leaves touch
            // unchanged.
            return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
