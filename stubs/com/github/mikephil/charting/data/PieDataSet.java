// Stand-in for MPAndroidChart's PieDataSet (2.x API; the library is not served on Maven Central).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<Entry> implements IPieDataSet {
    private float sliceSpace;
    private float selectionShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /**
     * The gap is stored as given. The library's 2.x setter clamps it to between 0 and 45 degrees.
     */
    public void setSliceSpace(float degrees) {
        sliceSpace = degrees;
    }

    @Override
    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setSelectionShift(float dp) {
        selectionShift = dp;
    }

    @Override
    public float getSelectionShift() {
        return selectionShift;
    }
}
