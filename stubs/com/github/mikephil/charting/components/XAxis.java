// Stand-in for MPAndroidChart's XAxis (2.x API; the library is not served on Maven Central): the
// x labels are drawn under the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * Only BOTTOM here; the library also has TOP and others.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int spaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** How many labels are skipped between two drawn ones. */
    public void setSpaceBetweenLabels(int count) {
        spaceBetweenLabels = count;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
