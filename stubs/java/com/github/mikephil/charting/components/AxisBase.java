// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components): the settings
// shared by the x and y axes, and where their labels go.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private Float axisMinimum;
    private int labelCount = 6;
    private float granularity;
    private IndexAxisValueFormatter valueFormatter;

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    /** The set minimum, or null to start at the data's lowest value. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    /**
     * The count is kept as given here. MPAndroidChart clamps it to between 2 and 25.
     */
    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /**
     * This stub accepts only an IndexAxisValueFormatter.
     */
    public void setValueFormatter(IndexAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * Step between labels over a range: about labelCount labels at a round step, never closer than
     * the granularity.
     */
    public float getInterval(float range) {
        float raw = range / Math.max(labelCount - 1, 1);
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        return Math.max((float) Math.ceil(raw / magnitude) * magnitude, granularity);
    }

    /** The label text for a position on this axis. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : formatNumber(value);
    }

    /** A whole number without decimals, anything else with one. */
    public static String formatNumber(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
