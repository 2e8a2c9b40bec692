// Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data): the bar sets of a
// BarChart.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        for (BarDataSet set : dataSets) {
            addDataSet(set);
        }
    }
}
