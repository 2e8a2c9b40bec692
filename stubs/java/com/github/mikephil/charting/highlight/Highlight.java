// Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight): which entry of
// which data set is selected. The entry is found by its x; y only describes it.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;
    private final int dataSetIndex;
    private int dataIndex;

    /**
     * y is dropped in this stub, while the library's Highlight keeps it for getY.
     */
    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    /** Which data object of a combined chart; these charts hold one, so it is kept only. */
    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }
}
