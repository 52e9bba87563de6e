// Stand-in for MPAndroidChart's Chart (2.x API; the library is not served on Maven Central): a
// View that keeps its data, draws it with a legend and a description, and on a tap selects the
// value under the finger (a second tap on it clears the selection) and tells its listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Highlight[] mIndicesToHighlight;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private int maxVisibleValueCount = 100;
    private boolean touchEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private float downX;
    private float downY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Values are written only for data sets with at most this many entries. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Selects these values, or none for null, without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected boolean isHighlighted(Highlight h) {
        if (mIndicesToHighlight != null) {
            for (Highlight each : mIndicesToHighlight) {
                if (each != null && each.getXIndex() == h.getXIndex()
                        && each.getDataSetIndex() == h.getDataSetIndex()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean drawsValues(IDataSet<?> set) {
        return set.isDrawValuesEnabled() && set.getEntryCount() <= maxVisibleValueCount;
    }

    protected String formatValue(float value, Entry entry, int dataSetIndex) {
        ValueFormatter formatter = mData.getValueFormatter();
        return formatter != null
                ? formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler)
                : new DecimalFormat("###,###,##0.0").format(value);
    }

    /** Sets the paint for values: the data's text size and colour. */
    protected Paint valuePaint() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(dp(mData.getValueTextSize()));
        mPaint.setColor(mData.getValueTextColor());
        return mPaint;
    }

    /** The legend's labels and colours: one per stack part or per labelled data set. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (IDataSet<?> set : mData.getDataSets()) {
            String[] stack = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
            if (stack != null) {
                for (int i = 0; i < stack.length; i++) {
                    labels.add(stack[i]);
                    colors.add(set.getColor(i));
                }
            } else if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }

    /** Leaves room in the content area for what the chart draws around its data. */
    protected abstract void insetContent(RectF content);

    protected abstract void drawData(Canvas canvas);

    /** The value under a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    protected void onDraw(Canvas canvas) {
        boolean empty = true;
        if (mData != null) {
            for (IDataSet<?> set : mData.getDataSets()) {
                empty &= set.getEntryCount() == 0;
            }
        }
        if (empty) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(dp(12));
            mPaint.setColor(Color.rgb(247, 189, 51));
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        content.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        drawLegend(canvas, content);
        insetContent(content);
        drawData(canvas);
        if (description != null && !description.isEmpty()) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            mPaint.setTextSize(dp(9));
            mPaint.setColor(Color.BLACK);
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(5),
                    getHeight() - getPaddingBottom() - dp(5), mPaint);
        }
    }

    private void drawLegend(Canvas canvas, RectF content) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        if (labels.isEmpty()) {
            return;
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(dp(10));
        float form = dp(legend.getFormSize());
        float gap = dp(legend.getFormToTextSpace());
        float line = Math.max(form, mPaint.getFontSpacing());
        boolean left = legend.getPosition() == Legend.LegendPosition.LEFT_OF_CHART;
        float widest = 0;
        float total = 0;
        for (String label : labels) {
            widest = Math.max(widest, mPaint.measureText(label));
            total += form + gap + mPaint.measureText(label) + dp(legend.getXEntrySpace());
        }
        // Every legend position other than LEFT_OF_CHART is drawn right-aligned along the bottom
        // in this stub; MPAndroidChart lays out positions such as BELOW_CHART_LEFT or
        // RIGHT_OF_CHART as their names say.
        float x = left ? content.left + dp(legend.getXOffset()) : content.right - dp(legend.getXOffset()) - total;
        float y = left ? content.centerY() - labels.size() * (line + dp(legend.getYEntrySpace())) / 2
                : content.bottom - dp(legend.getYOffset()) - line;
        for (int i = 0; i < labels.size(); i++) {
            mPaint.setColor(colors.get(i));
            canvas.drawRect(x, y + (line - form) / 2, x + form, y + (line + form) / 2, mPaint);
            mPaint.setColor(legend.getTextColor());
            canvas.drawText(labels.get(i), x + form + gap, y + line - mPaint.descent(), mPaint);
            if (left) {
                y += line + dp(legend.getYEntrySpace());
            } else {
                x += form + gap + mPaint.measureText(labels.get(i)) + dp(legend.getXEntrySpace());
            }
        }
        if (left) {
            content.left += dp(legend.getXOffset()) * 2 + form + gap + widest;
        } else {
            content.bottom -= dp(legend.getYOffset()) * 2 + line;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        // Only a tap that moves less than the touch slop does anything in this stub;
        // MPAndroidChart's touch listeners also act on drags and other gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            select(getHighlightByTouchPoint(event.getX(), event.getY()));
        }
        return true;
    }

    private void select(Highlight h) {
        Entry e = h == null ? null : mData.getEntryForHighlight(h);
        if (e == null || (mIndicesToHighlight != null && h.equals(mIndicesToHighlight[0]))) {
            mIndicesToHighlight = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            mIndicesToHighlight = new Highlight[] {h};
            if (selectionListener != null) {
                selectionListener.onValueSelected(e, h.getDataSetIndex(), h);
            }
        }
        invalidate();
    }
}
