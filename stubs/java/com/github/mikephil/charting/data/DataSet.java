// Stand-in for MPAndroidChart's DataSet base (com.github.mikephil.charting.data): the entries of one
// series with its label, colours and switches, read by the stand-in charts when they draw.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<E extends Entry> {

    private final List<E> entries;
    private final String label;
    private int color = Color.GRAY;
    private int highLightColor = Color.DKGRAY;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    public DataSet(List<E> entries, String label) {
        // Keeps the list exactly as given, even null, while MPAndroidChart's DataSet swaps a null
        // list for an empty one and computes its bounds here.
        this.entries = entries;
        this.label = label;
    }

    public List<E> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int highLightColor) {
        this.highLightColor = highLightColor;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    /** The entry at x, or null. */
    public E getEntryForX(float x) {
        for (E e : entries) {
            if (e.getX() == x) {
                return e;
            }
        }
        return null;
    }
}
