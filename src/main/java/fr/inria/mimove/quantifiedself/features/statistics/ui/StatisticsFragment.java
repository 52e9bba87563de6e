/*
 * Shows the statistics of one picked day. onCreateView finds the views, styles the four charts and
 * wires the day text to a date picker, and both the first display and each pick go through
 * loadDay. loadDay reads the bias and the day's StatisticsData on an AsyncTask and hands them to
 * showStatistics on the UI thread. showStatistics fills the two day figures and delegates to
 * showBars and showPie, each of which hides its section when it has nothing to draw. selectedDay
 * is the shared state: the picker writes it, and each finished task compares its own copy against
 * it before touching the views.
 */
package fr.inria.mimove.quantifiedself.features.statistics.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.models.StatisticsData;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.BarGraphUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PieChartUtils;
import fr.inria.mimove.quantifiedself.features.statistics.controlers.StatisticsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Statistics of one day, picked with a date picker: the day's noise and air quality index, the
 * 24 hourly bars of each and the distribution of the day's levels. The figures are computed off
 * the UI thread, since they may need the network.
 */
public class StatisticsFragment extends Fragment {

    private Context context;
    /**
     * The day shown. It starts as today at the current time of day, and the picker changes it in
     * place; background tasks get a clone, not this object.
     */
    private final Calendar selectedDay = Calendar.getInstance();
    private TextView dayText, dayNoiseText, dayAqiText;
    private ProgressBar progress;
    private BarChart noiseBars, aqiBars;
    private PieChart noisePie, aqiPie;
    private View noiseBarsLayout, aqiBarsLayout, noisePieLayout, aqiPieLayout;
    /**
     * Kept as a field, unlike the bar graph helper, because showPie needs it after onCreateView to
     * build the pie data.
     */
    private PieChartUtils pieChartUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.statistics_fragment, container, false);
        context = getContext();
        dayText = (TextView) rootView.findViewById(R.id.statisticsDay);
        dayNoiseText = (TextView) rootView.findViewById(R.id.statisticsDayNoise);
        dayAqiText = (TextView) rootView.findViewById(R.id.statisticsDayAqi);
        progress = (ProgressBar) rootView.findViewById(R.id.statisticsProgress);
        noiseBars = (BarChart) rootView.findViewById(R.id.statisticsNoiseBars);
        aqiBars = (BarChart) rootView.findViewById(R.id.statisticsAqiBars);
        noisePie = (PieChart) rootView.findViewById(R.id.statisticsNoisePie);
        aqiPie = (PieChart) rootView.findViewById(R.id.statisticsAqiPie);
        noiseBarsLayout = rootView.findViewById(R.id.statisticsNoiseBarsLayout);
        aqiBarsLayout = rootView.findViewById(R.id.statisticsAqiBarsLayout);
        noisePieLayout = rootView.findViewById(R.id.statisticsNoisePieLayout);
        aqiPieLayout = rootView.findViewById(R.id.statisticsAqiPieLayout);

        BarGraphUtils barGraphUtils = new BarGraphUtils(context);
        barGraphUtils.setMPBarGraphProperties(noiseBars, true);
        barGraphUtils.setAQIGraphProperties(aqiBars);
        pieChartUtils = new PieChartUtils(context);
        pieChartUtils.setPieChartProperties(noisePie);
        pieChartUtils.setPieChartProperties(aqiPie);

        dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day change, so the time of day stays the same and
                        // two picks of one day give equal times in onPostExecute's check.
                        selectedDay.set(year, month, dayOfMonth);
                        loadDay();
                    }
                }, selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH),
                        selectedDay.get(Calendar.DAY_OF_MONTH));
                // There are no statistics for days to come.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
            }
        });
        // The first load shows today, since selectedDay starts at the current time.
        loadDay();
        return rootView;
    }

    private void loadDay() {
        dayText.setText(DateUtils.getDateToDisplay(selectedDay, Locale.getDefault()));
        progress.setVisibility(View.VISIBLE);
        // The task keeps its own copy, so a later pick that changes selectedDay cannot change the
        // day this task loads or the day it compares against.
        final Calendar day = (Calendar) selectedDay.clone();
        new AsyncTask<Void, Void, StatisticsData>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs them in that
            // order and makes the write visible, so the value is set when it is read.
            float bias;

            @Override
            protected StatisticsData doInBackground(Void... params) {
                bias = ApplicationUtils.getCurrentBias(context);
                return new StatisticsManager(context).getStatsDataForDay(day);
            }

            @Override
            protected void onPostExecute(StatisticsData data) {
                // A result for a day that is no longer selected is dropped.
                if (!isAdded() || !day.getTime().equals(selectedDay.getTime())) {
                    // With day A picked and then day B before A's task ends, A's result fails the
                    // comparison and returns here, leaving the progress bar to B's task, which
                    // hides it. A fragment no longer added also returns here, so its views are not
                    // touched.
                    return;
                }
                progress.setVisibility(View.GONE);
                showStatistics(data, bias);
            }
        }.execute();
    }

    /**
     * The stored noise levels are raw microphone levels, so the bias is taken off here. A level
     * of 0 means there was no measurement.
     */
    private void showStatistics(StatisticsData data, float bias) {
        // A null result is shown like a day without measurements: both figures fall to 0 and print
        // as a dash, and each chart section below is hidden.
        float dayNoise = data == null ? 0 : data.getDayNoiseLevel();
        float dayAqi = data == null ? 0 : data.getDayAQIAirLevel();
        // Example: a day noise of 65.4 with a bias of 3 prints 62 followed by the decibels string;
        // the AQI figure is rounded as it is, with no bias.
        dayNoiseText.setText(getString(R.string.statistics_day_noise,
                dayNoise > 0 ? Math.round(dayNoise - bias) + " " + getString(R.string.decibels) : "-"));
        dayAqiText.setText(getString(R.string.statistics_day_aqi,
                dayAqi > 0 ? String.valueOf(Math.round(dayAqi)) : "-"));

        showBars(noiseBars, noiseBarsLayout, data == null ? null : data.getHourNoiseLevesl(), bias,
                getString(R.string.noise_level));
        // Air quality levels are not microphone readings, so they are drawn with a bias of 0.
        showBars(aqiBars, aqiBarsLayout, data == null ? null : data.getHourlyAQILevels(), 0,
                getString(R.string.iqa));

        showPie(noisePie, noisePieLayout, data == null ? null : data.getNoiseDataDistribution(), true);
        showPie(aqiPie, aqiPieLayout, data == null ? null : data.getAQIDataDistribution(), false);
    }

    /**
     * One bar per hour that has a level; the section is hidden when no hour has one.
     */
    private void showBars(BarChart chart, View layout, float[] levels, float bias, String label) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        if (levels != null) {
            // The index is the hour of day; entries past 24 are ignored, so a longer array cannot
            // add bars past the last hour label.
            for (int hour = 0; hour < levels.length && hour < 24; hour++) {
                // A level is drawn only when it was measured and stays above 0 once the bias is
                // removed; with a bias of 3, a stored 2 would give -1 and is skipped, leaving a
                // gap at that hour.
                if (levels[hour] > 0 && levels[hour] - bias > 0) {
                    // The hour is the entry's x index, so the bar lines up with the matching label
                    // from getHourLabels.
                    entries.add(new BarEntry(levels[hour] - bias, hour));
                }
            }
        }
        layout.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        if (entries.isEmpty()) {
            return;
        }
        BarDataSet dataSet = new BarDataSet(entries, label);
        dataSet.setColor(getResources().getColor(R.color.histogram_foreground));
        dataSet.setDrawValues(false);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        // The x labels follow the device's 12 or 24 hour setting; there is a single data set, so
        // each hour has at most one bar.
        chart.setData(new BarData(new ArrayList<>(Arrays.asList(
                DateUtils.getHourLabels(DateUtils.is24HourFormat(context)))), dataSets));
        chart.invalidate();
    }

    /**
     * The noise or air distribution of the day; the section is hidden when it holds no
     * measurement.
     */
    private void showPie(PieChart chart, View layout, HashMap<String, Integer> distribution, boolean noise) {
        // The counts are summed only to learn whether any level was recorded; the pie utilities
        // get the map as it is.
        int total = 0;
        if (distribution != null) {
            for (Integer count : distribution.values()) {
                total += count;
            }
        }
        layout.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
        if (total == 0) {
            return;
        }
        // The noise pie is built with the INSTANT average type and the air pie with the DAILY one.
        chart.setData(noise
                ? pieChartUtils.getNoisePieChartDistribution(distribution, Constants.AVERAGE_TYPE.INSTANT)
                : pieChartUtils.getAirPieChartDistribution(distribution, Constants.AVERAGE_TYPE.DAILY));
        chart.invalidate();
    }
}
