// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts): draws each entry as
// a bar from zero to its value, the highlighted one covered in its set's highlight colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {

    /** Bar width in x units. */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(barRect(e), paint);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, int dataSetIndex, Entry e) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(data.getDataSets().get(dataSetIndex).getHighLightColor());
        // The highlight is drawn opaque here; MPAndroidChart applies the set's highlight alpha.
        canvas.drawRect(barRect(e), paint);
    }

    @Override
    protected float xPadding(float range) {
        return 0.5f;
    }

    /**
     * Bars here are always 0.85 x units wide, which is MPAndroidChart's default; the library takes
     * the width from BarData.
     */
    private RectF barRect(Entry e) {
        float zero = Math.min(Math.max(yPx(0), content.top), content.bottom);
        float value = yPx(e.getY());
        return new RectF(xPx(e.getX() - BAR_WIDTH / 2), Math.min(zero, value), xPx(e.getX() + BAR_WIDTH / 2), Math.max(zero, value));
    }
}
