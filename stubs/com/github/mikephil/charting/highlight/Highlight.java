// Stand-in for MPAndroidChart's Highlight (2.x API; the library is not served on Maven Central):
// which value is selected: x index, data set and, in a stacked bar, the part (else -1).
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex;
    private final int dataSetIndex;
    private final int stackIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this(xIndex, dataSetIndex, -1);
    }

    public Highlight(int xIndex, int dataSetIndex, int stackIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public int getStackIndex() {
        return stackIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Highlight)) {
            return false;
        }
        Highlight h = (Highlight) o;
        return xIndex == h.xIndex && dataSetIndex == h.dataSetIndex && stackIndex == h.stackIndex;
    }

    @Override
    public int hashCode() {
        return (xIndex * 31 + dataSetIndex) * 31 + stackIndex;
    }
}
