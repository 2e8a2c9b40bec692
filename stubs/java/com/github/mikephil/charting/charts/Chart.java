// Stand-in for MPAndroidChart's Chart base (com.github.mikephil.charting.charts), which can't be had
// here: a View that draws the data it is given between its axes, with axis labels (through the
// axis' formatter), grid lines, a legend, the no-data text when it has no data, and the marker
// view at the highlighted entry. A touch (and a drag, if enabled) highlights the entry nearest
// in x. It never zooms and draws no grid background or border.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The area the data is drawn in, set on each draw. */
    protected final RectF content = new RectF();
    protected T data;
    /**
     * This stub holds the description but never draws it; MPAndroidChart draws an enabled
     * description's text in the bottom right corner.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String noDataText = "No chart data available.";
    private final float[] extraOffsets = new float[4];
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private Highlight highlight;
    private MarkerView marker;
    private float xMin, xMax, yMin, yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(dp(12));
        noDataPaint.setColor(Color.GRAY);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** The stand-in never zooms. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** The stand-in never zooms. */
    public void setPinchZoom(boolean enabled) {
    }

    /** The stand-in draws no grid background. */
    public void setDrawGridBackground(boolean enabled) {
    }

    /** The stand-in draws no border. */
    public void setDrawBorders(boolean enabled) {
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataPaint.setColor(color);
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        noDataPaint.setTypeface(typeface);
    }

    /** Extra space in dp around the drawing. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public T getData() {
        return data;
    }

    /** New data drops the highlight. */
    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    /** Selects an entry (null selects none) and refreshes the marker for it. */
    public void highlightValue(Highlight highlight) {
        this.highlight = highlight;
        Entry e = highlightedEntry();
        if (marker != null && e != null) {
            marker.refreshContent(e, highlight);
        }
        invalidate();
    }

    /** No animation: the data is drawn at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    private Entry highlightedEntry() {
        if (highlight == null || data == null || highlight.getDataSetIndex() >= data.getDataSets().size()) {
            return null;
        }
        return data.getDataSets().get(highlight.getDataSetIndex()).getEntryForX(highlight.getX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || content.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || (dragEnabled && action == MotionEvent.ACTION_MOVE)) {
            // The highlightable entry nearest to the touch in x
            Highlight nearest = null;
            float best = Float.MAX_VALUE;
            List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                if (!sets.get(i).isHighlightEnabled()) {
                    continue;
                }
                for (Entry e : sets.get(i).getEntries()) {
                    float distance = Math.abs(xPx(e.getX()) - event.getX());
                    if (distance < best) {
                        best = distance;
                        nearest = new Highlight(e.getX(), e.getY(), i);
                    }
                }
            }
            if (nearest != null) {
                highlightValue(nearest);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] bounds = data == null ? null : data.getBounds();
        if (bounds == null) {
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, noDataPaint);
            }
            return;
        }

        // Ranges: y from the axis minimum (or the data's lowest value) to the next label step above
        // the highest value
        float pad = xPadding(bounds[1] - bounds[0]);
        xMin = bounds[0] - pad;
        xMax = bounds[1] + pad;
        float base = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : bounds[2];
        // The y range ends at the next label step above the highest value; MPAndroidChart instead
        // pads the axis by its top and bottom space percentages.
        float yInterval = axisLeft.getInterval(bounds[3] > base ? bounds[3] - base : 1);
        yMin = (float) Math.floor(base / yInterval) * yInterval;
        yMax = Math.max((float) Math.ceil(bounds[3] / yInterval) * yInterval, yMin + yInterval);
        int yLabelCount = Math.round((yMax - yMin) / yInterval) + 1;
        float xInterval = xAxis.getInterval(Math.max(bounds[1] - bounds[0], 1));
        float xFirst = (float) Math.ceil(bounds[0] / xInterval) * xInterval;

        // Content area: the view less padding, offsets, legend and labels
        float gap = dp(4);
        float left = getPaddingLeft() + dp(extraOffsets[0]);
        float top = getPaddingTop() + dp(extraOffsets[1]);
        float right = getWidth() - getPaddingRight() - dp(extraOffsets[2]);
        float bottom = getHeight() - getPaddingBottom() - dp(extraOffsets[3]);
        float legendBaseline = 0;
        if (legend.isEnabled()) {
            textStyle(legend);
            legendBaseline = bottom - paint.descent();
            bottom -= paint.descent() - paint.ascent() + gap;
        }
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        textStyle(xAxis);
        if (xLabels) {
            if (xBottom) {
                bottom -= paint.descent() - paint.ascent() + gap;
            } else {
                top += paint.descent() - paint.ascent() + gap;
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.isEnabled() && axis.isDrawLabelsEnabled()) {
                textStyle(axis);
                float width = 0;
                for (int k = 0; k < yLabelCount; k++) {
                    width = Math.max(width, paint.measureText(axis.getFormattedLabel(yMin + k * yInterval)));
                }
                if (axis == axisLeft) {
                    left += width + gap;
                } else {
                    right -= width + gap;
                }
                if (!xLabels || xBottom) {
                    top = Math.max(top, getPaddingTop() + dp(extraOffsets[1]) + (paint.descent() - paint.ascent()) / 2);
                }
            }
        }
        content.set(left, top, right, bottom);

        // Grid lines, data, highlight, axis lines
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1) / 2);
        // Grid lines here are always light grey and half a dp wide; MPAndroidChart uses each axis'
        // own grid colour and line width.
        paint.setColor(Color.LTGRAY);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                for (int k = 0; k < yLabelCount; k++) {
                    float y = yPx(yMin + k * yInterval);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float x = xFirst; x <= bounds[1] + 0.001f; x += xInterval) {
                canvas.drawLine(xPx(x), content.top, xPx(x), content.bottom, paint);
            }
        }
        drawData(canvas);
        Entry highlighted = highlightedEntry();
        if (highlighted != null) {
            drawHighlight(canvas, highlight.getDataSetIndex(), highlighted);
        }
        paint.setStyle(Paint.Style.STROKE);
        // Axis lines here are always grey and 1 dp wide, ignoring any axis line colour or width
        // set on the axis, which MPAndroidChart would apply.
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.GRAY);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = xBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.isEnabled() && axis.isDrawAxisLineEnabled()) {
                float x = axis == axisLeft ? content.left : content.right;
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }

        // Labels and legend
        if (xLabels) {
            textStyle(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            float baseline = xBottom ? content.bottom + gap - paint.ascent() : content.top - gap - paint.descent();
            for (float x = xFirst; x <= bounds[1] + 0.001f; x += xInterval) {
                // Kept inside the view at its edges
                String label = xAxis.getFormattedLabel(x);
                float half = paint.measureText(label) / 2;
                canvas.drawText(label, Math.max(half, Math.min(getWidth() - half, xPx(x))), baseline, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.isEnabled() && axis.isDrawLabelsEnabled()) {
                textStyle(axis);
                paint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = axis == axisLeft ? content.left - gap : content.right + gap;
                for (int k = 0; k < yLabelCount; k++) {
                    float value = yMin + k * yInterval;
                    canvas.drawText(axis.getFormattedLabel(value), x, yPx(value) - (paint.ascent() + paint.descent()) / 2, paint);
                }
            }
        }
        if (legend.isEnabled()) {
            drawLegend(canvas, legendBaseline);
        }

        if (marker != null && highlighted != null) {
            marker.draw(canvas, xPx(highlighted.getX()), yPx(highlighted.getY()));
        }
    }

    private void drawLegend(Canvas canvas, float baseline) {
        textStyle(legend);
        float box = paint.getTextSize() * 0.8f;
        float gap = dp(4);
        float width = 0;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            width += box + gap + paint.measureText(set.getLabel()) + 3 * gap;
        }
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER
                ? (getWidth() - width) / 2 : content.left;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, paint);
            x += box + gap;
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, baseline, paint);
            x += paint.measureText(set.getLabel()) + 3 * gap;
        }
    }

    private void textStyle(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(dp(component.getTextSize()));
        paint.setColor(component.getTextColor());
        paint.setTypeface(component.getTypeface());
    }

    /** Draws every data set into the content area. */
    protected abstract void drawData(Canvas canvas);

    /** Marks the highlighted entry of the data set at dataSetIndex. */
    protected abstract void drawHighlight(Canvas canvas, int dataSetIndex, Entry e);

    /** Room in x units left of the first and right of the last entry. */
    protected float xPadding(float range) {
        return range == 0 ? 0.5f : 0;
    }

    /** Draws an entry's value above its point, in the data set's colour. */
    protected void drawValue(Canvas canvas, DataSet<? extends Entry> set, Entry e) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(9));
        // Values here take the set's colour, a fixed 9 dp size and AxisBase's number format;
        // MPAndroidChart uses the set's value text colour, size and value formatter.
        paint.setColor(set.getColor());
        paint.setTypeface(null);
        canvas.drawText(AxisBase.formatNumber(e.getY()), xPx(e.getX()), yPx(e.getY()) - dp(4), paint);
    }

    protected float xPx(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float yPx(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
