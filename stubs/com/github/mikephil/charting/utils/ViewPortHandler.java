// Stand-in for MPAndroidChart's ViewPortHandler (2.x API; the library is not served on Maven
// Central): the area of a chart its data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();

    public RectF getContentRect() {
        // Stays empty in this stub, unlike the library, whose rect follows the chart's size.
        return content;
    }
}
