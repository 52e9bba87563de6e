// Stand-in for MPAndroidChart's BarChart (2.x API; the library is not served on Maven Central):
// one bar per entry in its x slot (data sets side by side), stacked parts from the bottom up; a
// tap selects the bar of that slot and, in a stacked bar, the part at the tap's height.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A grey column behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Values above the bars, or else inside their tops. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    protected void drawData(Canvas canvas) {
        drawAxes(canvas);
        RectF c = mViewPortHandler.getContentRect();
        canvas.save();
        canvas.clipRect(c);
        List<IBarDataSet> sets = mData.getDataSets();
        for (int d = 0; d < sets.size(); d++) {
            IBarDataSet set = sets.get(d);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                RectF bar = barBounds(d, sets.size(), set.getBarSpacePercent(), e.getXIndex());
                mPaint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(bar.left, c.top, bar.right, c.bottom, mPaint);
                }
                float[] parts = e.getVals() != null ? e.getVals() : new float[] {e.getVal()};
                float base = 0f;
                for (int k = 0; k < parts.length; k++) {
                    mPaint.setColor(set.getColor(e.getVals() != null ? k : j));
                    canvas.drawRect(bar.left, pixelY(base + parts[k]), bar.right, pixelY(base), mPaint);
                    base += parts[k];
                }
                float top = pixelY(Math.max(e.getVal(), 0f));
                // The whole bar is shaded even when the selection names one part of a stacked bar;
                // MPAndroidChart shades only that part.
                if (isHighlighted(new Highlight(e.getXIndex(), d))) {
                    mPaint.setColor(Color.argb(90, 0, 0, 0));
                    canvas.drawRect(bar.left, top, bar.right, pixelY(0f), mPaint);
                }
                if (drawsValues(set)) {
                    Paint p = valuePaint();
                    canvas.drawText(formatValue(e.getVal(), e, d), bar.centerX(),
                            drawValueAboveBar ? top - dp(3) : top + p.getTextSize() + dp(2), p);
                }
            }
        }
        canvas.restore();
        drawLimitLines(canvas);
    }

    private RectF barBounds(int dataSet, int dataSets, float spacePercent, int xIndex) {
        float slot = (pixelX(xIndex + 0.5f) - pixelX(xIndex - 0.5f)) / dataSets;
        float left = pixelX(xIndex - 0.5f) + dataSet * slot + slot * spacePercent / 200f;
        return new RectF(left, 0, left + slot * (1 - spacePercent / 100f), 0);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        List<IBarDataSet> sets = mData.getDataSets();
        if (mViewPortHandler.getContentRect().width() <= 0 || sets.isEmpty()) {
            return null;
        }
        float xValue = valueX(x);
        int xIndex = Math.round(xValue);
        int d = (int) Math.floor((xValue - xIndex + 0.5f) * sets.size());
        d = Math.max(0, Math.min(sets.size() - 1, d));
        BarEntry e = sets.get(d).getEntryForXIndex(xIndex);
        if (e == null) {
            return null;
        }
        int stack = -1;
        if (e.getVals() != null) {
            float yValue = valueY(y);
            float top = 0f;
            stack = e.getVals().length - 1;
            for (int k = 0; k < e.getVals().length; k++) {
                top += e.getVals()[k];
                if (yValue < top) {
                    stack = k;
                    break;
                }
            }
        }
        return new Highlight(xIndex, d, stack);
    }
}
