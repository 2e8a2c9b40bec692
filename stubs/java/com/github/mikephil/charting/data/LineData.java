// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data): the line sets of a
// LineChart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
}
