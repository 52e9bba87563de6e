// Stand-in for MPAndroidChart's IBarDataSet (2.x API; the library is not served on Maven Central).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
    /** The share of each bar's slot left empty, in percent. */
    float getBarSpacePercent();

    /** The legend names of the parts of stacked bars, or null. */
    String[] getStackLabels();
}
