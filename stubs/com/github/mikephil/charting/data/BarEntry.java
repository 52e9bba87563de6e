// Stand-in for MPAndroidChart's BarEntry (2.x API; the library is not served on Maven Central):
// a bar, plain or stacked from several parts; a stacked bar's value is the sum of its parts.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] vals;

    public BarEntry(float val, int xIndex) {
        this(val, xIndex, (Object) null);
    }

    public BarEntry(float val, int xIndex, Object data) {
        super(val, xIndex, data);
        vals = null;
    }

    public BarEntry(float[] vals, int xIndex) {
        this(vals, xIndex, null);
    }

    public BarEntry(float[] vals, int xIndex, String label) {
        super(sum(vals), xIndex, label);
        this.vals = vals;
    }

    /** The parts of a stacked bar, bottom first; null for a plain bar. */
    public float[] getVals() {
        return vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        // A null array throws here, where the library's sum gives 0.
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }
}
