// Stand-in for MPAndroidChart's PieChart (2.x API; the library is not served on Maven Central):
// one slice per entry, sized by its share of the total, clockwise from the rotation angle; a tap
// selects the slice under it, which is drawn moved out.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float rotationAngle = 270f;
    private boolean drawSliceText = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Values are written as percentages of the total. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** This stand-in has no centre text. */
    public void setDrawCenterText(boolean enabled) {
    }

    /** In degrees, clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        // Stored as given, unlike the library, which keeps the angle between 0 and 360 degrees.
        rotationAngle = angle;
    }

    /** This stand-in does not turn under the finger. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** This stand-in does not turn under the finger. */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    /** The x labels written in the slices. */
    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        IPieDataSet set = mData.getDataSets().get(0);
        for (int i = 0; i < mData.getXVals().size(); i++) {
            labels.add(mData.getXVals().get(i));
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void insetContent(RectF content) {
    }

    private float total(IPieDataSet set) {
        float total = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            total += Math.abs(set.getEntryForIndex(j).getVal());
        }
        return total;
    }

    private float radius(IPieDataSet set) {
        RectF c = mViewPortHandler.getContentRect();
        return Math.min(c.width(), c.height()) / 2 - dp(set.getSelectionShift());
    }

    @Override
    protected void drawData(Canvas canvas) {
        IPieDataSet set = mData.getDataSets().get(0);
        float total = total(set);
        if (total == 0f) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        float radius = radius(set);
        float angle = rotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            float sweep = Math.abs(e.getVal()) / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2);
            float shift = isHighlighted(new Highlight(e.getXIndex(), 0)) ? dp(set.getSelectionShift()) : 0f;
            float cx = c.centerX() + (float) Math.cos(middle) * shift;
            float cy = c.centerY() + (float) Math.sin(middle) * shift;
            float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0f;
            mPaint.setColor(set.getColor(j));
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                    angle + space / 2, sweep - space, true, mPaint);
            angle += sweep;
        }
        if (drawHole) {
            mPaint.setColor(transparentCircleColor);
            mPaint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(c.centerX(), c.centerY(), radius * transparentCircleRadius / 100, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(c.centerX(), c.centerY(), radius * holeRadius / 100, mPaint);
        }
        angle = rotationAngle;
        float textRadius = drawHole ? radius * (1 + holeRadius / 100) / 2 : radius * 0.7f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            float sweep = Math.abs(e.getVal()) / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2);
            float x = c.centerX() + (float) Math.cos(middle) * textRadius;
            float y = c.centerY() + (float) Math.sin(middle) * textRadius;
            Paint p = valuePaint();
            if (sweep > 0 && drawsValues(set)) {
                float value = usePercentValues ? e.getVal() / total * 100f : e.getVal();
                canvas.drawText(formatValue(value, e, 0), x, y, p);
            }
            if (sweep > 0 && drawSliceText && e.getXIndex() < mData.getXVals().size()) {
                canvas.drawText(mData.getXVals().get(e.getXIndex()), x, y + p.getFontSpacing(), p);
            }
            angle += sweep;
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        IPieDataSet set = mData.getDataSets().get(0);
        RectF c = mViewPortHandler.getContentRect();
        float total = total(set);
        double distance = Math.hypot(x - c.centerX(), y - c.centerY());
        float radius = radius(set);
        if (total == 0f || distance > radius || (drawHole && distance < radius * holeRadius / 100)) {
            return null;
        }
        double angle = Math.toDegrees(Math.atan2(y - c.centerY(), x - c.centerX()));
        double fromStart = ((angle - rotationAngle) % 360 + 360) % 360;
        float end = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            end += Math.abs(e.getVal()) / total * 360f;
            if (fromStart < end) {
                return new Highlight(e.getXIndex(), 0);
            }
        }
        return null;
    }
}
