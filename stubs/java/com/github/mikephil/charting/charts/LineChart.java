// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts): draws each data set
// as a line through its entries (straight or a cubic curve), and the highlighted entry as a
// vertical and, if the set wants it, a horizontal line through it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = xPx(entries.get(i).getX());
                float y = yPx(entries.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Leaves and reaches each point level, halfway between the two points
                    float previousX = xPx(entries.get(i - 1).getX());
                    float middle = (previousX + x) / 2;
                    // MPAndroidChart instead aims the control points along the neighbouring
                    // points' slope, scaled by the set's cubic intensity, so curves drawn here can
                    // have a different shape.
                    path.cubicTo(middle, yPx(entries.get(i - 1).getY()), middle, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            for (Entry e : entries) {
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    canvas.drawCircle(xPx(e.getX()), yPx(e.getY()), dp(set.getCircleRadius()), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, int dataSetIndex, Entry e) {
        LineDataSet set = data.getDataSets().get(dataSetIndex);
        paint.setStyle(Paint.Style.STROKE);
        // Highlight lines are 1 dp wide here, while MPAndroidChart defaults to 0.5 dp and can also
        // turn the vertical line off.
        paint.setStrokeWidth(dp(1));
        paint.setColor(set.getHighLightColor());
        float x = xPx(e.getX());
        float y = yPx(e.getY());
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }
}
