// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components): the row of colour
// keys and data set labels under a chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    /**
     * This stub has no RIGHT, which MPAndroidChart's enum has.
     */
    public enum LegendHorizontalAlignment { LEFT, CENTER }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }
}
