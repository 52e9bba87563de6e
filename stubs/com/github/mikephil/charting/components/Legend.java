// Stand-in for MPAndroidChart's Legend (2.x API; the library is not served on Maven Central): a
// colour square and a label for each data set, stack part or slice.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    /**
     * The library's LegendPosition has many more values, such as right of chart and above chart.
     * This stub keeps only these two.
     */
    public enum LegendPosition {
        BELOW_CHART_RIGHT, LEFT_OF_CHART
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_RIGHT;
    private float formSize = 8f;
    private float formToTextSpace = 5f;
    private float xEntrySpace = 6f;
    private float yEntrySpace;
    private float xOffset = 5f;
    private float yOffset = 3f;
    private int textColor = Color.BLACK;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    /** Sizes and spaces are in dp. */
    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setFormToTextSpace(float space) {
        formToTextSpace = space;
    }

    public float getFormToTextSpace() {
        return formToTextSpace;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }

    public void setXOffset(float offset) {
        xOffset = offset;
    }

    public float getXOffset() {
        return xOffset;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
