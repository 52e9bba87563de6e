// Stand-in for MPAndroidChart's PieData (2.x API; the library is not served on Maven Central): a
// pie has one data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

public class PieData extends ChartData<IPieDataSet> {
    public PieData(List<String> xVals, IPieDataSet dataSet) {
        super(xVals, new ArrayList<IPieDataSet>());
        getDataSets().add(dataSet);
    }
}
