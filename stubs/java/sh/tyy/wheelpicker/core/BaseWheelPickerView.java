// Stand-in for the wheel picker library's sh.tyy.wheelpicker.core.BaseWheelPickerView, which can't
// be had here: a vertical wheel of rows, built on a RecyclerView, whose centre row is the selected
// one. Rows snap to the centre and fade with their distance from it. The wheel listener hears the
// scroll state (RecyclerView's: 0 idle, 1 dragging, 2 settling) and, when the wheel comes to rest,
// the selected index; the scroll listener hears every movement. The wheel always ends at its first
// and last rows. A drag handed on from another view (through dispatchTouchEvent, starting with a
// move) moves the rows as if it had started on them.
package sh.tyy.wheelpicker.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Supplier;

import sh.tyy.wheelpicker.R;

public abstract class BaseWheelPickerView extends FrameLayout {

    public interface WheelPickerViewListener {
        void didSelectItem(@NonNull BaseWheelPickerView wheelPickerView, int index);

        void onScrollStateChanged(int state);
    }

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final int itemHeight;
    private WheelPickerViewListener wheelListener;
    private Runnable onScrollListener;
    private Supplier<?> completion;
    private int selectedIndex = -1;
    private int lastDy;
    private boolean handedOn;

    public BaseWheelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.text_wheel_picker_item_height);
        layoutManager = new LinearLayoutManager(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                // The snap helper may already have moved on to settling; a stale state is skipped
                if (state != rv.getScrollState()) {
                    return;
                }
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshCurrentPosition();
                    if (wheelListener != null) {
                        wheelListener.didSelectItem(BaseWheelPickerView.this, selectedIndex);
                    }
                }
                if (wheelListener != null) {
                    wheelListener.onScrollStateChanged(state);
                }
                if (state == RecyclerView.SCROLL_STATE_IDLE && completion != null) {
                    Supplier<?> done = completion;
                    completion = null;
                    done.get();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                fadeRows();
                if (dy != 0) {
                    lastDy = dy;
                    if (onScrollListener != null) {
                        onScrollListener.run();
                    }
                }
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Room above the first and below the last row, so that each can reach the centre
        int padding = Math.max((h - itemHeight) / 2, 0);
        recyclerView.setPadding(0, padding, 0, padding);
        if (selectedIndex >= 0) {
            layoutManager.scrollToPositionWithOffset(selectedIndex, 0);
        }
    }

    /** Only a gesture the rows did not take from its start comes here. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!handedOn) {
            handedOn = true;
            MotionEvent down = MotionEvent.obtain(event);
            down.setAction(MotionEvent.ACTION_DOWN);
            recyclerView.onTouchEvent(down);
            down.recycle();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            handedOn = false;
        }
        return recyclerView.onTouchEvent(event);
    }

    private void fadeRows() {
        float centre = recyclerView.getHeight() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            float rows = Math.abs((row.getTop() + row.getBottom()) / 2f - centre) / itemHeight;
            row.setAlpha(Math.max(0.2f, 1 - 0.4f * rows));
        }
    }

    /** Only a wheel that ends at its first and last rows is made. */
    public void setCircular(boolean circular) {
    }

    public void setWheelListener(WheelPickerViewListener listener) {
        wheelListener = listener;
    }

    public void setOnScrollListener(Runnable listener) {
        onScrollListener = listener;
    }

    /** The scroll state: 0 idle, 1 dragging, 2 settling. */
    public int getState() {
        return recyclerView.getScrollState();
    }

    /** The last vertical movement in pixels, negative when the rows moved down. */
    public int getLastDy() {
        return lastDy;
    }

    /** The selected index, -1 before one is set; refreshed when the wheel comes to rest. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Takes the row now at the centre as the selected one. */
    public void refreshCurrentPosition() {
        View centre = snapHelper.findSnapView(layoutManager);
        if (centre != null) {
            selectedIndex = layoutManager.getPosition(centre);
        }
    }

    /** Puts the row at index in the centre at once, stopping any scroll. */
    public void setSelectedIndex(int index) {
        setSelectedIndex(index, false, null);
    }

    /**
     * Puts the row at index in the centre, scrolling there if animated; completion (may be null)
     * is called once the wheel is there.
     */
    public void setSelectedIndex(int index, boolean animated, Supplier<?> completion) {
        if (animated) {
            this.completion = completion;
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(index);
            layoutManager.startSmoothScroll(scroller);
        } else {
            recyclerView.stopScroll();
            selectedIndex = index;
            layoutManager.scrollToPositionWithOffset(index, 0);
            if (completion != null) {
                completion.get();
            }
        }
    }
}
