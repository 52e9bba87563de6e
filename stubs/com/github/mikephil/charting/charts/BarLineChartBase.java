// Stand-in for MPAndroidChart's BarLineChartBase (2.x API; the library is not served on Maven
// Central): a chart with an x axis of labelled slots, a left and a right y axis, and limit lines.
// This stand-in neither zooms nor scrolls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = true;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** No gestures zoom this stand-in. */
    public void setPinchZoom(boolean enabled) {
    }

    /** No gestures zoom this stand-in. */
    public void setScaleXEnabled(boolean enabled) {
    }

    /** No gestures zoom this stand-in. */
    public void setScaleYEnabled(boolean enabled) {
    }

    /** The pixel x of an x index (or of a point between slots). */
    protected float pixelX(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - xMin) / (xMax - xMin) * c.width();
    }

    protected float pixelY(float y) {
        RectF c = mViewPortHandler.getContentRect();
        return c.bottom - (y - yMin) / (yMax - yMin) * c.height();
    }

    protected float valueX(float pixel) {
        RectF c = mViewPortHandler.getContentRect();
        return xMin + (pixel - c.left) / c.width() * (xMax - xMin);
    }

    protected float valueY(float pixel) {
        RectF c = mViewPortHandler.getContentRect();
        return yMin + (c.bottom - pixel) / c.height() * (yMax - yMin);
    }

    @Override
    protected void insetContent(RectF content) {
        // The y labels get a fixed width, that of "000" plus a margin, whatever they hold;
        // MPAndroidChart sizes this space from the axis's longest label.
        mPaint.setTextSize(dp(10));
        float labelWidth = mPaint.measureText("000") + dp(6);
        if (axisLeft.isEnabled()) {
            content.left += labelWidth;
        }
        if (axisRight.isEnabled()) {
            content.right -= labelWidth;
        }
        if (xAxis.isEnabled()) {
            content.bottom -= mPaint.getFontSpacing() + dp(4);
        }
        content.top += dp(8);
        int slots = mData.getXVals().size();
        xMin = xAxis.getAxisMinValue() != null ? xAxis.getAxisMinValue() : -0.5f;
        xMax = xAxis.getAxisMaxValue() != null ? xAxis.getAxisMaxValue() : slots - 0.5f;
        // Both y axes take the left axis's range here, and the right axis's own minimum and
        // maximum are ignored; in MPAndroidChart each y axis computes its own range from the data
        // sets that depend on it.
        yMin = axisLeft.getAxisMinValue() != null ? axisLeft.getAxisMinValue() : Math.min(0f, mData.getYMin());
        yMax = axisLeft.getAxisMaxValue() != null ? axisLeft.getAxisMaxValue()
                : mData.getYMax() + (mData.getYMax() - yMin) * axisLeft.getSpaceTop() / 100f;
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    /** The background, labels and grid, drawn under the data. */
    protected void drawAxes(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mPaint);
        }
        mPaint.setTextSize(dp(10));
        DecimalFormat format = new DecimalFormat("###,###,##0.#");
        YAxis[] axes = {axisLeft, axisRight};
        for (YAxis axis : axes) {
            if (!axis.isEnabled()) {
                continue;
            }
            mPaint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = axis == axisLeft ? c.left - dp(3) : c.right + dp(3);
            for (int i = 0; i < axis.getLabelCount(); i++) {
                // Labels split the range into equal steps from yMin to yMax, so they need not fall
                // on round numbers; MPAndroidChart rounds its label interval to a significant
                // step.
                float value = yMin + i * (yMax - yMin) / (axis.getLabelCount() - 1);
                float y = pixelY(value);
                mPaint.setColor(axis.getTextColor());
                canvas.drawText(format.format(value), x, y + mPaint.getTextSize() / 3, mPaint);
                if (axis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(c.left, y, c.right, y, mPaint);
                }
            }
        }
        if (!xAxis.isEnabled()) {
            return;
        }
        List<String> labels = mData.getXVals();
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.size(); i += xAxis.getSpaceBetweenLabels() + 1) {
            float x = pixelX(i);
            if (x >= c.left && x <= c.right) {
                mPaint.setColor(xAxis.getTextColor());
                canvas.drawText(labels.get(i), x, c.bottom + mPaint.getFontSpacing(), mPaint);
                if (xAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, c.top, x, c.bottom, mPaint);
                }
            }
        }
        mPaint.setColor(xAxis.getAxisLineColor());
        mPaint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
        canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mPaint);
    }

    /** The limit lines of the axes, drawn over the data. */
    protected void drawLimitLines(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        // Limit lines of the right axis are never drawn here, and no limit line gets its label;
        // MPAndroidChart draws both.
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = pixelY(line.getLimit());
            if (y >= c.top && y <= c.bottom) {
                mPaint.setColor(line.getLineColor());
                mPaint.setStrokeWidth(dp(line.getLineWidth()));
                canvas.drawLine(c.left, y, c.right, y, mPaint);
            }
        }
        for (LimitLine line : xAxis.getLimitLines()) {
            float x = pixelX(line.getLimit());
            if (x >= c.left && x <= c.right) {
                mPaint.setColor(line.getLineColor());
                mPaint.setStrokeWidth(dp(line.getLineWidth()));
                canvas.drawLine(x, c.top, x, c.bottom, mPaint);
            }
        }
        mPaint.setStrokeWidth(0);
    }
}
