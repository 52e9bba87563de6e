/*
 * Applies one shared MPAndroidChart style to bar charts, with one variant for the hourly and daily
 * noise graphs and one for the AQI graph. Both methods change the given BarChart in place. Each
 * sets a bottom x axis without grid lines, hides the right axis, fixes the left axis from 0 to 100
 * with five labels and one threshold limit line, and puts the legend below the chart on the right.
 * The Context given to the constructor resolves strings and colours on every call. Neither method
 * sets data or redraws the chart.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;

/**
 * Class created to centralize the configuration of MPAndroidChart library.
 */
public class BarGraphUtils {


    /**
     * Used only to look up resources; a null value makes either configuration method fail at its
     * first resource lookup.
     */
    Context context;

    public BarGraphUtils(Context context){
        this.context = context;
    }


    /**
     * Method to config the Hourly and Daily noise graphs.
     * @param chart
     * @param hourly true for the hourly graph, false for the daily one
     */
    public void setMPBarGraphProperties(BarChart chart, boolean hourly){
        chart.setNoDataText(context.getResources().getString(R.string.emptyGraph));
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setDescription("");
        // MPAndroidChart stops drawing value labels once more than 60 entries are visible, so
        // zooming out hides the numbers above the bars.
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setScaleXEnabled(true);
        // Only horizontal zoom is allowed, which keeps the fixed 0 to 100 scale and the threshold
        // line in place.
        chart.setScaleYEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Only the daily graph pins the x axis start to 1; the hourly graph keeps the library's
        // computed minimum.
        if (!hourly) {
            xAxis.setAxisMinValue(1.0f);
        }
        xAxis.setAxisLineColor(context.getResources().getColor(R.color.histogram_x_axis));
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(3);
        xAxis.setTextColor(context.getResources().getColor(R.color.text));
        xAxis.setAxisLineWidth(1.0f);

        chart.getAxisRight().setEnabled(false);


        LimitLine ll;
        // The height of the threshold line depends on the graph kind: the hourly or the daily
        // noise threshold constant.
        if (hourly) {
            ll = new LimitLine(Constants.HOURLY_THRESHOLD_NOISE);
        }
        else {
            ll = new LimitLine(Constants.DAILY_THRESHOLD_NOISE);
        }
        ll.setLineColor(context.getResources().getColor(R.color.histogram_threshold_line));
        ll.setLineWidth(1.0f);

        YAxis leftAxis = chart.getAxisLeft();
        // Forcing exactly five labels on a 0 to 100 range gives evenly spaced ticks at 0, 25, 50,
        // 75 and 100.
        leftAxis.setLabelCount(5, true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(0.0f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setDrawGridLines(false);
        // Clearing first stops repeated calls on the same chart from stacking one extra threshold
        // line per call.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(ll);
        leftAxis.setTextColor(context.getResources().getColor(R.color.text));

        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
        l.setTextColor(context.getResources().getColor(R.color.text));
    }

    /**
     * Method to config the AQI graphs.
     * @param chart
     */
    public void setAQIGraphProperties(BarChart chart){
        chart.setDrawBarShadow(false);
        // Unlike the noise graphs, values are drawn inside the bars.
        chart.setDrawValueAboveBar(false);
        chart.setDescription("");
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setDrawGridBackground(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(context.getResources().getColor(R.color.text));
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(3);
        xAxis.setAxisLineWidth(1.0f);


        chart.getAxisRight().setEnabled(false);

        LimitLine ll;
        ll = new LimitLine(Constants.HOURLY_THRESHOLD_IQA);

        ll.setLineColor(context.getResources().getColor(R.color.histogram_threshold_line));
        ll.setLineWidth(1.0f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(5, true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(0.0f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setDrawGridLines(false);
        // Same clearing as for the noise graphs, so that reconfiguring a chart leaves only the AQI
        // threshold line.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(ll);
        leftAxis.setTextColor(context.getResources().getColor(R.color.text));

        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
        l.setTextColor(context.getResources().getColor(R.color.text));
    }

}
