package com.lanvitro.remote.views.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.utils.Utils;

/**
 * Custom view for Schedule item, represents a 24 hour Rolex-like view, with 3 timers that can be interacted with
 */
public class ScheduleView extends View {
    public boolean editMode;
    public static final int NO_TIME_SELECTED = -100;
    private static final float OUTER_RADIUS = 0.41f;
    private static final float INNER_RADIUS = 0.31f;
    private static final float SEGMENT_ANGLE = 3.75f;                 // = 15min

    //stores timers - the two values correspond to the start and end respectively
    //to reference values use timers[x][y]
    private final int[][] timers = {{NO_TIME_SELECTED, NO_TIME_SELECTED},
            {NO_TIME_SELECTED, NO_TIME_SELECTED},
            {NO_TIME_SELECTED, NO_TIME_SELECTED}};

    //the position that was hit (since 00:00), in units of 15min
    private int notchTouched;

    public int dialSelected = -1;           //-1 denotes no selection
    private boolean justPlaced = false;     //true while a newly placed timer is being dragged

    public boolean fingerDown = false;
    private final float density;

    private int outerRadiusPixels;
    private int innerRadiusPixels;
    private RectF rect;
    private OnShowDelete onShowDeleteListener;
    private OnClockStateChange onClockStateChangeListener;
    private OnDialEdit onDialEditListener;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint eraserPaint;
    private Paint mainPaint;
    private Paint defaultPaint;
    private Paint coloredArcPaint;
    private Paint overlayPaint;
    private Paint innerNumberPaint;
    private Point currentTimePointA;
    private Point currentTimePointB;
    private Point currentTimePointC;
    private Paint currentTimePaint;
    private Path currentTimePath;

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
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
        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        innerNumberPaint = new Paint();
        innerNumberPaint.setAntiAlias(true);
        innerNumberPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.STROKE);
        currentTimePaint = new Paint();
        currentTimePaint.setAntiAlias(true);
        currentTimePaint.setStyle(Paint.Style.FILL);
        currentTimePaint.setColor(Color.WHITE);
        currentTimePointA = new Point();
        currentTimePointB = new Point();
        currentTimePointC = new Point();
        currentTimePath = new Path();
    }

    //gives data to caller
    public int[] getTimers() {
        // The result is flattened as start0, end0, start1, end1, start2, end2. Unset entries hold
        // NO_TIME_SELECTED.
        int arr[] = new int[6];
        for (int i = 0; i < arr.length; i++)
            arr[i] = timers[i / 2][i % 2];
        return arr;
    }

    public void enterEditMode() {
        editMode = true;
        invalidate();
    }

    public void exitEditMode() {
        editMode = false;
        invalidate();
    }

    //sets internal programs timers to that of user's input
    public void setInfo(int[] arr) {
        for (int i = 0; i < arr.length; i++)
            timers[i / 2][i % 2] = arr[i];
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //keep the parent from intercepting the gesture
        getParent().requestDisallowInterceptTouchEvent(true);

        boolean inValidArea = true;
        // The ring is only checked on ACTION_DOWN. Once a gesture starts, MOVE and UP events are
        // handled wherever the finger goes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            inValidArea = !ignoreTouch(event.getX(), event.getY());
        }

        if (inValidArea) {

            if (!editMode)
                editMode = true;

            //offset by half a segment so the touch snaps to the nearest notch
            float degreesSoFar = (float) (Math.atan2(event.getY() - ((float) getWidth()) / 2f, event.getX() - ((float) getWidth()) / 2f) * 180 / Math.PI) + 90 + SEGMENT_ANGLE / 2;
            if (degreesSoFar < 0) {
                degreesSoFar = 360 + degreesSoFar;
            }

            //accounts for rounding
            if (degreesSoFar >= 356.25f || degreesSoFar < SEGMENT_ANGLE) {
                if (degreesSoFar > 360 - SEGMENT_ANGLE && degreesSoFar < 360 - SEGMENT_ANGLE / 2) {
                    notchTouched = 95;
                } else if (degreesSoFar >= 360 - SEGMENT_ANGLE / 2) {
                    // 96 is one past the last notch, 95. It is kept as 96 rather than wrapped to 0
                    // so that an end dial dragged to midnight stays greater than its start.
                    notchTouched = 96;
                } else {
                    if (degreesSoFar < SEGMENT_ANGLE / 2) {
                        notchTouched = 0;
                    } else {
                        notchTouched = 1;
                    }
                }
            } else {
                float degreesTemp = (degreesSoFar - degreesSoFar % SEGMENT_ANGLE);
                // Positions are in 15-minute notches: 3.75 degrees each, 96 per full turn. For
                // example, 97.5 degrees gives 97.5 - 0 = 97.5, then 97.5 / 3.75 = notch 26, which
                // is 06:30.
                notchTouched = (int) (degreesTemp > 0 ? degreesTemp / SEGMENT_ANGLE : (360 + degreesTemp) / SEGMENT_ANGLE);
            }

            //accounts for negatives
            if (notchTouched < 0)
                notchTouched += 96;

            //if the down event is recognised, check if should modify timer, or place new one depending on whether the selection is a pre-existing
            //timer. Also, if this new timer placement overlaps against another timer, then editing after placement of the new timer will cause the
            // latest action timer to consume the other one.
            //
            //when ACTION_MOVE happens, we update the timer being looked at (-> dialSelected) to this newly chosen notch
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                checkInputTimer();

                if (onClockStateChangeListener != null && dialSelected != -1)
                    //dial is_start?=dialSelected%2 == 0, to= timers[][]
                    onClockStateChangeListener.clockStateChange(this, false, dialSelected % 2 == 0, timers[dialSelected / 2][dialSelected % 2]);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (dialSelected != -1) {
                    timers[dialSelected / 2][dialSelected % 2] = notchTouched;

                    //if this timer was just placed, meaning it is currently the same value across the two arr indexes, we want to update both time values to the new notch
                    if (justPlaced)
                        timers[dialSelected / 2][0] = timers[dialSelected / 2][1] = notchTouched;
                }

                if (onClockStateChangeListener != null && dialSelected != -1)
                    //dial is_start?=dialSelected%2 == 0, to= timers[][]
                    onClockStateChangeListener.clockStateChange(this, false, dialSelected % 2 == 0, timers[dialSelected / 2][dialSelected % 2]);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                // consumeCheck indexes timers with dialSelected / 2. It runs before dialSelected
                // is reset, so an UP event that follows a DOWN with no selection reaches it with
                // dialSelected equal to -1.
                consumeCheck();

                if (dialSelected != -1 && !justPlaced && onShowDeleteListener != null) {
                    showDeleteButton(dialSelected / 2);
                }

                //if the user just placed a new timer, make the end one notch after the start so the two differ
                if (justPlaced && dialSelected != -1 && timers[dialSelected / 2][0] == timers[dialSelected / 2][1]) {
                    // A fresh timer becomes one notch long, 15 minutes, at the release point. For
                    // example, releasing at notch 40 gives the range 40–41.
                    timers[dialSelected / 2][0] = notchTouched % 96;
                    timers[dialSelected / 2][1] = notchTouched % 96 + 1;
                }

                // The selection is cleared on every UP, so the next gesture has to reselect a dial
                // through checkInputTimer.
                justPlaced = false;
                dialSelected = -1;
            }

            // This runs after every event, so a drag that crosses the other dial of the same timer
            // swaps start and end. It also flips dialSelected between the pair, so the finger
            // keeps holding the same physical dial.
            timeOrderCheck();

            if (onDialEditListener != null) {
                int[] newTimers = new int[6];

                for (int i = 0; i < newTimers.length; i++)
                    newTimers[i] = timers[i / 2][i % 2];

                // The listener gets a new copy after every handled event, including intermediate
                // MOVE events, so it sees each change while a dial is dragged.
                onDialEditListener.dialEdit(this, newTimers);
            }

            invalidate();
            return true;
        } else
            return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private boolean ignoreTouch(float x, float y) {
        //check for distance between center and the x, y coordinate
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        float dx = x - centerX;
        float dy = y - centerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // Both bounds go through toDegrees (×57.2958), so the accepted ring runs from about 0.86×
        // innerRadiusPixels to about 1.43× outerRadiusPixels. This is wider than the drawn ring on
        // both sides. Before the first onDraw both radii are 0, so every down event is ignored.
        if (distance < Math.toDegrees(innerRadiusPixels * 0.015f) || distance > Math.toDegrees(outerRadiusPixels * 0.025f)) {
            return true;
        } else {
            return false;
        }
    }

    //looks through timers and, if the touch occurred around the boundary of one of them, it is counted as a selection of that dial
    private void checkInputTimer() {
        boolean timerNear = false;
        for (int i = 0; i < timers.length * timers[0].length; i++) {

            int affectedVal = timers[i / 2][i % 2];

            //it lands within 3 notches of this dial
            if (notchTouched < affectedVal + 3 && notchTouched > affectedVal - 3 && affectedVal != NO_TIME_SELECTED) {
                dialSelected = i;
                timerNear = true;
            }

            //cases that wrap around midnight
            if (notchTouched <= 2) {
                // This mirrors the test above across midnight. A touch at notch 0–2 reaches dials
                // at 94–98 (affectedVal - 96 within ±2). The branch below handles a touch at 94+
                // reaching dials at 0–2.
                if (notchTouched > affectedVal - 99 && notchTouched < affectedVal - 93 && affectedVal != NO_TIME_SELECTED) {
                    dialSelected = i;
                    timerNear = true;
                }
            } else if (notchTouched >= 94 && (notchTouched > affectedVal + 93 && notchTouched < affectedVal + 99 && affectedVal != NO_TIME_SELECTED)) {
                dialSelected = i;
                timerNear = true;
            }

        }

        if (!timerNear) {
            for (int i = 0; i < timers.length; i++) {
                // A touch strictly inside an existing range, but not near either of its dials,
                // only offers deletion. It does not select a dial, so the MOVE events that follow
                // change nothing.
                if (notchTouched > timers[i][0] && notchTouched < timers[i][1]) {
                    if (onShowDeleteListener != null) {
                        showDeleteButton(i);
                    }
                    timerNear = true;
                }
            }
        }

        //if no timer was near the clicked location, then create a new timer at that location, if a free slot fits into the arr to hold it
        if (!timerNear) {
            int free = getFreeTimer();
            if (free != -1) {
                //free is the index of the available (start, end) slot
                timers[free][0] = notchTouched;
                // A new timer starts with start equal to end. onDraw skips drawing the arc for it,
                // and justPlaced makes MOVE events drag both ends together.
                timers[free][1] = notchTouched;
                justPlaced = true;
                // Selecting the start dial (the even index) means the timer is moved by dragging,
                // not stretched.
                dialSelected = free * 2;
            } else {
                dialSelected = -1;
            }
        }
    }

    private void showDeleteButton(int index) {
        // The delete button sits at the midpoint angle of the range, 1.1× the outer radius from
        // the centre. For example, notches 8 and 16 give (30 + 60) / 2 = 45 degrees, measured
        // clockwise from the top.
        float average = (((float) timers[index][0] * SEGMENT_ANGLE) + ((float) timers[index][1] * SEGMENT_ANGLE)) / 2f;
        float offset = 1.1f;
        float radius = outerRadiusPixels * offset;
        int x = (int) (Math.sin(Math.toRadians(average)) * radius + getWidth() / 2);
        int y = (int) (-Math.cos(Math.toRadians(average)) * radius + getHeight() / 2);
        onShowDeleteListener.showDelete(this, index, x, y);
    }

    //checks if start is greater than end, if so, swaps the time values of the related timer entry
    private void timeOrderCheck() {
        for (int[] array : timers) {
            if (array[1] < array[0]) {
                int temp = array[1];
                array[1] = array[0];
                array[0] = temp;

                //keeps the selection on the same dial after the swap
                if (dialSelected % 2 == 1)
                    dialSelected--;
                else if (dialSelected % 2 == 0)
                    dialSelected++;
            }
        }
    }

    //timer consumeCheck - active when user adds new timer, checks if it is completely surrounded by an existing timer OR if it completely surrounds another timer
    //if this occurs, then change the current action to deleting the timer
    private void consumeCheck() {
        for (int i = 0; i < timers.length; i++) {
            // A zero-length timer that sits strictly inside another range is removed, and its slot
            // is freed. Equal boundaries do not count as inside.
            if (timers[dialSelected / 2][0] == timers[dialSelected / 2][1] && timers[dialSelected / 2][0] > timers[i][0] && timers[dialSelected / 2][1] < timers[i][1]) {
                //deleting the timer
                timers[dialSelected / 2][0] = NO_TIME_SELECTED;
                timers[dialSelected / 2][1] = NO_TIME_SELECTED;
                dialSelected = -1;
                return;
            }
        }

        //checks if a fresh timer has been placed such that it subsumes a timer in the "timers" arr
        for (int i = 0; i < timers.length; i++) {
            // A range lying strictly within the selected timer is cleared. The selected timer
            // never matches itself, because the comparisons are strict.
            if (timers[i][0] > timers[dialSelected / 2][0] && timers[i][1] < timers[dialSelected / 2][1])
                timers[i][0] = timers[i][1] = NO_TIME_SELECTED;
        }

        //now for each pair of timers, check to see if one overlaps the other, or partially (if so merge the timers)
        for (int i = 0; i < timers.length; i++) {
            if (i != dialSelected / 2) {
                if (timers[i][0] != NO_TIME_SELECTED || timers[i][1] != NO_TIME_SELECTED) {
                    // The first check extends the end, and the start when it lies inside, to cover
                    // an overlapped timer, and the second extends the start. Touching boundaries
                    // count as overlap, so adjacent ranges merge. The first merge can widen the
                    // selected range before the second check runs.
                    if (timers[dialSelected / 2][1] >= timers[i][0] && timers[dialSelected / 2][1] <= timers[i][1]) {
                        //merge the overlapped timer into the selected one
                        timers[dialSelected / 2][1] = timers[i][1];
                        timers[dialSelected / 2][0] = Math.min(timers[dialSelected / 2][0], timers[i][0]);
                        timers[i][0] = timers[i][1] = NO_TIME_SELECTED;
                    }
                    if (timers[dialSelected / 2][0] <= timers[i][1] && timers[dialSelected / 2][0] >= timers[i][0]) {
                        //merge the overlapped timer into the selected one
                        timers[dialSelected / 2][0] = timers[i][0];
                        timers[i][0] = timers[i][1] = NO_TIME_SELECTED;
                    }
                }
            }
        }
    }

    //finds the first available slot for a new timer in the timers arr
    private int getFreeTimer() {
        int index = -1;
        for (int[] array : timers) {
            index++;
            if (array[0] == NO_TIME_SELECTED && array[1] == NO_TIME_SELECTED) {
                return index;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sizes, the bitmap and the pointer path are built once, on the first draw, from the width
        // at that moment. Later size changes are not reflected. The view is treated as square,
        // because halfSize is used for both axes.
        if (bitmapCanvas == null) {
            innerRadiusPixels = (int) (INNER_RADIUS * getWidth());
            outerRadiusPixels = (int) (OUTER_RADIUS * getWidth());
            coloredArcPaint.setStrokeWidth(outerRadiusPixels - innerRadiusPixels);
            if (getWidth() > 0 && getHeight() > 0) {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
                int halfSize = getWidth() / 2;
                int radius = innerRadiusPixels + (outerRadiusPixels - innerRadiusPixels) / 2;
                rect = new RectF(halfSize - radius, halfSize - radius, halfSize + radius, halfSize + radius);

                currentTimePointA.set(halfSize, halfSize - innerRadiusPixels);
                currentTimePointB.set((int) (halfSize - innerRadiusPixels * 0.06), (int) (halfSize - innerRadiusPixels + innerRadiusPixels * 0.08));
                currentTimePointC.set((int) (halfSize + innerRadiusPixels * 0.06), (int) (halfSize - innerRadiusPixels + innerRadiusPixels * 0.08));
                currentTimePath.setFillType(Path.FillType.EVEN_ODD);
                currentTimePath.moveTo(currentTimePointA.x, currentTimePointA.y);
                currentTimePath.lineTo(currentTimePointB.x, currentTimePointB.y);
                currentTimePath.lineTo(currentTimePointC.x, currentTimePointC.y);
                currentTimePath.lineTo(currentTimePointA.x, currentTimePointA.y);
                currentTimePath.close();
                innerNumberPaint.setTextSize(radius * 0.11f);
            }
        }

        if (bitmapCanvas == null)
            return;

        // The bitmap is reused between frames, so it is cleared before each redraw.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        bitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), eraserPaint);

        bitmapCanvas.save();
        // The pointer is rotated by SEGMENT_ANGLE per unit of Utils.getSecondsSoFar(), and at rest
        // it points to 12 o'clock.
        bitmapCanvas.rotate(SEGMENT_ANGLE * Utils.getSecondsSoFar(), getWidth() * 0.5f, getHeight() * 0.5f);
        bitmapCanvas.drawPath(currentTimePath, currentTimePaint);
        bitmapCanvas.restore();

        coloredArcPaint.setColor(0x54ffffff);
        // drawArc counts 0 degrees at 3 o'clock. The -90 (24 × 3.75) offset aligns notch 0 with
        // the top, and 96 segments cover the full 360 degrees.
        bitmapCanvas.drawArc(rect, -SEGMENT_ANGLE * 24, SEGMENT_ANGLE * 96, false, coloredArcPaint);
        coloredArcPaint.setColor(Color.WHITE);
        for (int[] timer : timers) {
            if (timer[0] != timer[1]) {
                bitmapCanvas.drawArc(rect, -SEGMENT_ANGLE * 24 + timer[0] * SEGMENT_ANGLE, (timer[1] - timer[0]) * SEGMENT_ANGLE, false, coloredArcPaint);
            }
        }

        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setStrokeWidth(1.2f * density);
        // DST_OUT removes pixels under each divider line, cutting gaps through the arcs drawn
        // above. That is why the dividers must be drawn after the arcs.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        //render the dividers for each of the 15 minutes
        bitmapCanvas.save();
        for (int i = 0; i < 96; ++i) {
            bitmapCanvas.drawLine(getWidth() * 0.5f, getHeight() * 0.5f - outerRadiusPixels, getWidth() * 0.5f, getHeight() * 0.5f - innerRadiusPixels, overlayPaint);
            bitmapCanvas.rotate(SEGMENT_ANGLE, getWidth() * 0.5f, getHeight() * 0.5f);
        }
        bitmapCanvas.restore();
        int index = -1;
        for (int[] timer : timers) {
            index++;
            // Dials are drawn whenever either end is set, so a freshly placed, zero-length timer
            // still shows its dial even though it has no arc.
            if (timer[0] != NO_TIME_SELECTED || timer[1] != NO_TIME_SELECTED) {
                int endIndex = -1;

                //render the 2 dials of each set timer

                for (int seg : timer) {
                    endIndex++;
                    bitmapCanvas.save();
                    // Each dial is drawn at the top of the ring and rotated into place. Rotating
                    // by seg notches matches the arc's start angle.
                    bitmapCanvas.rotate(seg * SEGMENT_ANGLE, getWidth() * 0.5f, getWidth() * 0.5f);
                    mainPaint.setStyle(Paint.Style.FILL);
                    int dialIndex = index * 2 + endIndex;
                    if (dialIndex == dialSelected || (justPlaced && dialSelected / 2 == index)) {
                        mainPaint.setColor(getContext().getColor(R.color.colorWhite));
                    } else mainPaint.setColor(getContext().getColor(R.color.colorWhite));

                    if (editMode) {
                        //render white circle and desired size and grey outline
                        bitmapCanvas.drawCircle(getWidth() * 0.5f, rect.top, rect.width() * 0.05f, mainPaint);
                        mainPaint.setStyle(Paint.Style.STROKE);
                        mainPaint.setColor(getContext().getColor(R.color.colorGreyLight));
                        mainPaint.setStrokeWidth(rect.width() * 0.008f);
                        bitmapCanvas.drawCircle(getWidth() * 0.5f, rect.top, rect.width() * 0.05f, mainPaint);
                    }

                    bitmapCanvas.restore();
                }
            }
        }

        drawInternalClocks(bitmapCanvas);

        canvas.drawBitmap(bitmap, 0, 0, defaultPaint);
    }

    private void drawInternalClocks(Canvas canvas) {
        Rect textBounds = new Rect();

        for (int i = 0; i < 24; i++) {
            String text = i <= 9 ? "0" + i : "" + i;
            double radius = innerRadiusPixels * 0.84f;
            // The hour labels go every 4 notches (15 degrees), inside the inner radius, and are
            // centred on their point using the measured text bounds.
            float x = (float) (Math.sin(Math.toRadians(SEGMENT_ANGLE * 4 * i))) * (float) radius + getWidth() * 0.5f;
            float y = (float) (-Math.cos(Math.toRadians(SEGMENT_ANGLE * 4 * i))) * (float) radius + getWidth() * 0.5f;
            innerNumberPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, x - textBounds.width() * 0.5f, y + textBounds.height() * 0.5f, innerNumberPaint);
        }
    }

    public void setOnShowDeleteListener(OnShowDelete onShowDeleteListener) {
        this.onShowDeleteListener = onShowDeleteListener;
    }

    public void setOnClockStateChangeListener(OnClockStateChange onClockStateChangeListener) {
        this.onClockStateChangeListener = onClockStateChangeListener;
    }

    public void setOnDialEditListener(OnDialEdit onDialEditListener) {
        this.onDialEditListener = onDialEditListener;
    }

    public interface OnShowDelete {
        void showDelete(View parentView, int clockIndex, int x, int y);
    }

    public interface OnClockStateChange {
        void clockStateChange(View parentView, boolean clockStateStart, boolean is_clockStateStart, int timeValue);
    }

    public interface OnDialEdit {
        void dialEdit(View view, int[] timers);
    }
}
