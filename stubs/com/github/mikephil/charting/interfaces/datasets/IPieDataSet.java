// Stand-in for MPAndroidChart's IPieDataSet (2.x API; the library is not served on Maven Central).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IPieDataSet extends IDataSet<Entry> {
    /** The gap between slices, in degrees. */
    float getSliceSpace();

    /** How far a selected slice moves out, in dp. */
    float getSelectionShift();
}
