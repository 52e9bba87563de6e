// Stand-in for MPAndroidChart's AxisBase (2.x API; the library is not served on Maven Central):
// what the x and y axes share: labels, lines, a fixed range if set, and limit lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase {
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private boolean drawGridLines = true;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private Float axisMinValue;
    private Float axisMaxValue;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /** In dp. */
    public void setAxisLineWidth(float width) {
        // Kept in dp here, while the library stores the width converted to pixels.
        axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    /** The fixed start of the axis, or null when the data decides. */
    public Float getAxisMinValue() {
        return axisMinValue;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    /** The fixed end of the axis, or null when the data decides. */
    public Float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    /** The axis's own list: changes to it show on the next drawing. */
    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
