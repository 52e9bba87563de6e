/*
 * Shows today's air-quality picture in a fragment: a 24-bar stacked chart that compares hourly
 * values at the places where the user's stored measurements were taken with hourly values for the
 * user's region, plus current NO2, particle and O3 concentrations. onCreateView builds the views
 * and, when values were saved earlier the same day, shows them from shared preferences. onResume
 * marks the current hour on the chart and queues three background tasks. Two tasks fill the hourly
 * arrays under a lock on the fragment and then post a chart redraw to the UI thread; the third
 * posts the current concentrations for the last known location and saves them. Tapping a bar shows
 * that hour's two values, and tapping a pollutant row opens a detail screen.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.CityNamesManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.BarGraphUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AirFragment extends Fragment implements OnChartValueSelectedListener {

    private static final String Tag = "AirFragment";

    private Context context;
    private Activity activity;
    private View rootView;
    private AQManager aqmgr;

    private BarChart mChart;
    private TextView selectedBarValue;
    private TextView lastUpdate;
    private LinearLayout no2Layout;
    private LinearLayout pmLayout;
    private LinearLayout o3Layout;
    private TextView no2Value;
    private TextView pmValue;
    private TextView o3Value;
    /**
     * The superscripted "m3" suffix, built once in onCreateView and appended to every
     * concentration line, so it must exist before initPollutantInfo or refreshAirQualityInfo runs.
     */
    private SpannableStringBuilder cs;
    /**
     * Default shared preferences, read by initPollutantInfo and written by storePollutantsInfo
     * under the AQI_REFRESH_* keys.
     */
    SharedPreferences settings;

    /**
     * Personal hourly values indexed by hour of day, 0 to 23; a 0 marks an hour with no usable
     * measurement. It is written by fetchTodayAQInfoPersonal and read by the redraw and the
     * bar-selection text, all under the fragment's lock except the selection read.
     */
    private float[] _hourMeasurementsAvg = new float[24];
    /**
     * Region hourly values indexed by hour of day, copied in by fetchTodayAQInfoRegion; they keep
     * their previous contents when a fetch fails.
     */
    private float[] regionAQIaverage = new float[24];

    private LocationManagerHelper locMgr = null;
    /**
     * Empty until a region fetch succeeds; an empty value or "city_average" makes the chart and
     * selection text use the generic city label instead of a city name.
     */
    private String myCityId = "";

    HomeFragment home;

    /**
     * The product is evaluated in int arithmetic as 1,296,000,000 ms, which is below
     * Integer.MAX_VALUE, and is then widened to long.
     */
    private static final long AC_REGION_PERSISTENCY = 15 * 24 * 3600 * 1000; // 15
    // days
    private static final String AC_REGION_LAST_UPD = "ambiciti_region_last_upd";
    /**
     * Preference keys for the last good location fix and when it was stored, used by
     * getRegionLocation as a fallback when no fix is available.
     */
    private static final String AC_REGION_LAST_LAT = "ambiciti_region_lat";
    private static final String AC_REGION_LAST_LNG = "ambiciti_region_lng";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(Tag, "onCreateView");
        // The view is inflated without attaching it, and activity, context and settings are
        // captured here; every later method, including the background tasks, relies on these
        // fields, so none of them may run before onCreateView.
        rootView = inflater.inflate(R.layout.air_fragment, container, false);
        activity = getActivity();
        context = getContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Both managers are obtained through getInstance, and the same instances are used by all
        // three background tasks.
        aqmgr = AQManager.getInstance();
        locMgr = LocationManagerHelper.getInstance(context);

        selectedBarValue = (TextView) rootView
                .findViewById(R.id.selectedBarValue);
        lastUpdate = (TextView) rootView.findViewById(R.id.lastUpdatePollutants);

        // Index 1 is the "3", so only that character is raised and drawn at half size.
        cs = new SpannableStringBuilder("m3");
        cs.setSpan(new SuperscriptSpan(), 1, 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(
                new RelativeSizeSpan(0.5f),
                1, 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // This must run after settings is read and cs is built, because it reads saved values from
        // preferences and appends cs to each line.
        initPollutantInfo();

        // Clickable setup
        no2Layout = (LinearLayout) rootView
                .findViewById(R.id.no2Layout);
        pmLayout = (LinearLayout) rootView
                .findViewById(R.id.pmLayout);
        o3Layout = (LinearLayout) rootView
                .findViewById(R.id.o3Layout);

        // Click on Nitrogen Dioxid
        no2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PollutantDetailActivity.class);
                // Each row passes its own pollutantId to the detail screen: 0 for the NO2 row, 1
                // for the particle row and 2 for the O3 row.
                i.putExtra("pollutantId", 0);
                startActivity(i);
            }
        });
        // Click on Particle Matte
        pmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PollutantDetailActivity.class);
                i.putExtra("pollutantId", 1);
                startActivity(i);
            }
        });
        // Click on Ozone
        o3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PollutantDetailActivity.class);
                i.putExtra("pollutantId", 2);
                startActivity(i);
            }
        });

        // Chart setup
        mChart = (BarChart) rootView.findViewById(R.id.chartAir);
        // Bar taps go to onValueSelected, and clearing a selection goes to onNothingSelected, both
        // in this class.
        mChart.setOnChartValueSelectedListener(this);
        BarGraphUtils graphUtils = new BarGraphUtils(context);
        graphUtils.setAQIGraphProperties(mChart);

        // The view starts hidden unless the page is already shown; setUserVisibleHint makes it
        // visible and clickable once the fragment's page is actually shown.
        rootView.setVisibility(getUserVisibleHint() ? View.VISIBLE : View.INVISIBLE);
        return rootView;
    }

    /**
     * Sets the three pollutant headings and shows a "-" placeholder in each value line, then
     * replaces the placeholders with saved values if they were stored earlier today. The saved
     * values stay on screen until refreshAirQualityInfo replaces them.
     */
    private void initPollutantInfo() {
        // Nitrogen Dioxide
        TextView no2Title = (TextView) rootView.findViewById(R.id.no2Title);
        no2Value = (TextView) rootView.findViewById(R.id.no2Value);

        SpannableStringBuilder ssb = new SpannableStringBuilder("NO2");
        // In "NO2", the range from 2 to 3 covers only the "2", which is lowered and drawn at half
        // size.
        ssb.setSpan(new SubscriptSpan(), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(
                new RelativeSizeSpan(0.5f),
                2, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        no2Title.setText(ssb, TextView.BufferType.SPANNABLE);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A value line has the form "<value> <unit>/" followed by cs, with "-" standing in for the
        // value until one is known.
        spannableStringBuilder.append("- " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
        spannableStringBuilder.append(cs);
        no2Value.setText(spannableStringBuilder);

        // Particle Matter
        TextView pmTitle = (TextView) rootView.findViewById(R.id.pmTitle);
        pmValue = (TextView) rootView.findViewById(R.id.pmValue);

        SpannableStringBuilder pmText = new SpannableStringBuilder(activity.getResources().getString(R.string.pm25));
        // The subscript range runs from index 2 to 5 of the pm25 string resource, so that string
        // must have at least five characters or setSpan throws.
        pmText.setSpan(new SubscriptSpan(), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pmText.setSpan(
                new RelativeSizeSpan(0.5f),
                2, 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pmTitle.setText(pmText, TextView.BufferType.SPANNABLE);

        SpannableStringBuilder pmValueText = new SpannableStringBuilder();
        pmValueText.append("- " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
        pmValueText.append(cs);
        pmValue.setText(pmValueText);

        // Ozone
        TextView o3Title = (TextView) rootView.findViewById(R.id.o3Title);
        o3Value = (TextView) rootView.findViewById(R.id.o3Value);

        SpannableStringBuilder o3Text = new SpannableStringBuilder("O3");
        o3Text.setSpan(new SubscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        o3Text.setSpan(
                new RelativeSizeSpan(0.5f),
                1, 2, 0);
        o3Title.setText(o3Text, TextView.BufferType.SPANNABLE);

        SpannableStringBuilder o3ValueText = new SpannableStringBuilder();
        o3ValueText.append("- " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
        o3ValueText.append(cs);
        o3Value.setText(o3ValueText);

        /* Loading stored values */
        String aqRefreshTime = settings.getString("AQI_REFRESH_TIME", null);
        String aqRefreshDay = settings.getString("AQI_REFRESH_DAY", null);

        int savedNO2value = settings.getInt("AQI_REFRESH_NO2_VALUE", -1);
        int savedPM25value = settings.getInt("AQI_REFRESH_PM25_VALUE", -1);
        int savedO3value = settings.getInt("AQI_REFRESH_O3_VALUE", -1);

        // Only the day part is compared, so values saved at 23:50 are no longer shown after
        // midnight. Only the NO2 value is checked against -1; the other two are shown as they were
        // stored.
        String dayToday = DateUtils
                .dayToParamFormat(Calendar.getInstance().getTime());

        // Check if we have saved measurements of today
        if (savedNO2value != -1 && aqRefreshTime != null
                && aqRefreshDay != null && aqRefreshDay.equals(dayToday)) {
            // NO2 value
            spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(savedNO2value + " " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
            spannableStringBuilder.append(cs);
            no2Value.setText(spannableStringBuilder);
            // PM25 value
            spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(savedPM25value + " " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
            spannableStringBuilder.append(cs);
            pmValue.setText(spannableStringBuilder);
            // O3 value
            spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(savedO3value + " " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
            spannableStringBuilder.append(cs);
            o3Value.setText(spannableStringBuilder);
            // Refresh date
            Date refreshDate = DateUtils.parseDateInDBFormat(aqRefreshTime);
            String time = DateUtils.getTimeString(context, refreshDate);
            lastUpdate.setText(activity.getResources().getString(R.string.last_update) + " " + time);
        }
    }

    /**
     * Before onCreateView, getView is null and nothing is changed here; onCreateView then applies
     * the current hint itself. After that, a hidden page is made invisible and not clickable, and
     * a shown page is made visible and clickable.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (this.getView() != null)
            if (visible == false) {
                Log.d(Tag, "clickable false");
                rootView.setClickable(false);
                rootView.setVisibility(View.INVISIBLE);

            } else {
                Log.d(Tag, "clickable true");
                rootView.setClickable(true);
                rootView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Shows the values of the tapped hour. The personal part appears only when its average rounds
     * above 0, and the region part is always added, colored differently. For example, with a
     * personal value of 42.4 and a region value of 57.6, the text reads "your <index> 42; "
     * followed by the region label and 58.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // The cast holds because redrawGraphAndIndexes builds every entry of the chart as a
        // MyBarEntry.
        MyBarEntry e2 = (MyBarEntry) e;

        // Stacked entries created from a float array have vals; an entry created from a single
        // value only logs that value.
        if (e2.getVals() != null) {
            Log.d(Tag, "Value: " + e2.getVals()[h.getStackIndex()]
                    + "h.getStackIndex()=" + h.getStackIndex());

            // The text is cleared first so that the two parts below are appended to an empty line
            // rather than to the previous selection.
            SpannableString spanString = new SpannableString("");
            selectedBarValue.setText(spanString);

            // The personal value is read through indexDFix, while the region value below uses the
            // x index; redrawGraphAndIndexes sets both to the same hour.
            if (Math.round(_hourMeasurementsAvg[e2.indexDFix]) > 0) {
                spanString = new SpannableString(
                        activity.getResources().getString(R.string.your)
                                + " "
                                + activity.getResources().getString(
                                R.string.iqa)
                                + " "
                                + String.valueOf(Math
                                .round(_hourMeasurementsAvg[e2.indexDFix]))
                                + "; ");
                spanString.setSpan(
                        new ForegroundColorSpan(activity.getResources().getColor(
                                R.color.histogram_foreground)), 0,
                        spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedBarValue.append(spanString);
            }

            // The city name is used only when myCityId is set, is not "city_average" and resolves
            // to a non-empty name through CityNamesManager; otherwise the generic city AQI label
            // is shown.
            if (myCityId != null && !myCityId.isEmpty() && !("city_average").equals(myCityId)) {
                String myCityName = CityNamesManager.getInstance().getCityNamesList().getCityName(myCityId);
                if (myCityName != null && !("").equals(myCityName)) {
                    spanString = new SpannableString(
                            activity.getResources().getString(R.string.iqa)
                                    + " "
                                    + activity.getResources().getString(R.string.in_lowercase)
                                    + " "
                                    + myCityName
                                    + " "
                                    + String.valueOf(Math
                                    .round(regionAQIaverage[e.getXIndex()])));
                } else {
                    spanString = new SpannableString(
                            activity.getResources().getString(R.string.city_aqi)
                                    + " "
                                    + String.valueOf(Math
                                    .round(regionAQIaverage[e.getXIndex()])));
                }
            } else {
                spanString = new SpannableString(
                        activity.getResources().getString(R.string.city_aqi)
                                + " "
                                + String.valueOf(Math.round(regionAQIaverage[e
                                .getXIndex()])));
            }

            // The region part is colored histogram_background and the personal part
            // histogram_foreground, which ties each part of the text to its bar segment color.
            spanString.setSpan(new ForegroundColorSpan(activity.getResources()
                    .getColor(R.color.histogram_background)), 0, spanString
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            selectedBarValue.append(spanString);
        } else {
            Log.d(Tag, "Value: " + e2.getVal());
        }

    }

    /**
     * Clearing the chart selection also empties the text shown for the selected bar.
     */
    @Override
    public void onNothingSelected() {
        Log.d(Tag, "onNothingSelected");
        selectedBarValue.setText("");
    }

    @Override
    public void onDestroy() {
        Log.d(Tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(Tag, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Runs each time the fragment resumes, so the hour marker and all three fetches are refreshed
     * on every return to this page.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "onResume");

        // Reports a screen view under the name "Air Pollution Fragment" through AnalyticsUtils.
        AnalyticsUtils.sendScreenStatistic(context, "Air Pollution Fragment");

        setCurrentHour();
        updateAirInfo();
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        home = homeFragment;
    }

    /**
     * Draws a vertical marker at the current hour of the day; for example, at 14:30 it sits on bar
     * 14.
     */
    private void setCurrentHour() {
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);

        LimitLine hourXAxis = new LimitLine(currentHour);
        hourXAxis.setLineWidth(2f);
        hourXAxis.setLineColor(context.getResources().getColor(
                R.color.histogram_current_line));

        // Earlier markers are cleared first, so repeated resumes leave only one line on the chart.
        mChart.getXAxis().getLimitLines().clear();
        mChart.getXAxis().addLimitLine(hourXAxis);
    }

    /**
     * Queues three independent tasks on separate executors: the personal hourly averages, the
     * region hourly values and the current concentrations. Each task waits 3 seconds, does its
     * work on its executor thread and posts the UI update through runOnUiThread, because the chart
     * and text views can only be changed on the UI thread.
     */
    private void updateAirInfo() {
        // The location helper is started before the tasks are queued, and each task calls stop
        // once its work is done.
        locMgr.start();
        locMgr.start();
        locMgr.start();

        // An exception in the wait or the fetch is dropped, and the redraw still runs with
        // whatever the arrays currently hold.
        Thread r = new Thread() {

            @Override
            public void run() {
                try {
                    // The wait happens before the fetch, so the first chart data appears no sooner
                    // than 3 seconds after resume.
                    Thread.sleep(3000);
                    fetchTodayAQInfoPersonal();
                } catch (Exception e) {
                }
                // The activity field is only checked for null; a detached fragment that still
                // holds the field will still post its update.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                redrawGraphAndIndexes();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                // This runs whether or not the fetch succeeded, because the catch above does not
                // leave the method.
                locMgr.stop();
            }

        };
        // Each task has its own executor on Main, so the personal, region and current-value
        // fetches can run at the same time.
        Main.fetchAir1executor.execute(r);

        Thread r3 = new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    fetchTodayAQInfoRegion();
                } catch (Exception e) {
                }
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                redrawGraphAndIndexes();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                locMgr.stop();
            }

        };
        Main.fetchAir3executor.execute(r3);

        // Fetches the AQ values for the user's last known location, then posts them to
        // refreshAirQualityInfo, which receives null when there is no usable fix or when the
        // lookup throws.
        Thread r2 = new Thread() {

            @Override
            public void run() {
                AQLocation aqLocation = null;
                try {
                    Thread.sleep(3000);
                    Location myLastKnownLocation = locMgr
                            .getBestLastKnownLocation();

                    // A latitude or longitude of exactly 0 is treated the same as having no fix.
                    if (myLastKnownLocation != null
                            && myLastKnownLocation.getLatitude() != 0
                            && myLastKnownLocation.getLongitude() != 0) {
                        aqLocation = aqmgr.getLocalTimezoneAQLocationInfos(
                                (float) myLastKnownLocation.getLatitude(),
                                (float) myLastKnownLocation.getLongitude(),
                                new Date(), null, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A final copy is made because the anonymous Runnable below can only capture final
                // locals.
                final AQLocation _aqLocation = aqLocation;

                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                refreshAirQualityInfo(_aqLocation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                locMgr.stop();
            }

        };
        Main.fetchAir2executor.execute(r2);

    }

    /**
     * Rebuilds the chart from the two hourly arrays: one stacked bar per hour, with the personal
     * value at the bottom and the region excess on top.
     */
    private void redrawGraphAndIndexes() {

        // This lock matches the ones in the fetch methods, so a redraw never reads an array while
        // it is only partly written.
        synchronized (this) {

            ArrayList<String> xVals = new ArrayList<String>();

            ArrayList<BarEntry> graphData = new ArrayList<BarEntry>();
            for (int i = 0; i < 24; i++) {
                xVals.add("" + i);

                float y_personal = _hourMeasurementsAvg[i];
                // The top segment holds only the amount by which the region value exceeds the
                // personal value, so the full bar reaches the region value. For example, with a
                // personal value of 30 and a region value of 50 the stack is [30, 20]; with a
                // personal value of 30 and a region value of 20 the top is clamped to 0 and the
                // bar shows 30.
                float y_region = regionAQIaverage[i] - _hourMeasurementsAvg[i];
                if (y_region < 0)
                    y_region = 0;

                MyBarEntry entry = new MyBarEntry(new float[]{y_personal,
                        y_region}, i);
                entry.setXIndex(i);
                // Stores the hour on the entry so that onValueSelected can index the personal
                // array with it.
                entry.indexDFix = i;
                graphData.add(entry);
            }

            BarDataSet personalData = new BarDataSet(graphData, "");
            // ColorUtils supplies the colors used for the two stack segments.
            personalData.setColors(ColorUtils.getAirGraphBarColors(context));
            // The legend labels follow the same city-name rules as the selection text in
            // onValueSelected.
            if (myCityId != null && !myCityId.isEmpty() && !("city_average").equals(myCityId)) {
                String myCityName = CityNamesManager.getInstance().getCityNamesList().getCityName(myCityId);
                if (myCityName != null && !("").equals(myCityName)) {
                    personalData.setStackLabels(new String[]{activity.getResources().getString(
                            R.string.your_air_exposure),
                            activity.getResources().getString(
                                    R.string.in_uppercase)
                                    + " " + myCityName});
                } else {
                    personalData.setStackLabels(new String[]{activity.getResources().getString(
                            R.string.your_air_exposure),
                            activity.getResources().getString(
                                    R.string.city_air_exposure)});
                }
            } else if ("" != "") {
                personalData.setStackLabels(new String[]{activity.getResources().getString(
                        R.string.your_air_exposure),
                        activity.getResources().getString(
                                R.string.in_uppercase)
                                + " "});
            } else {
                personalData.setStackLabels(new String[]{activity.getResources().getString(
                        R.string.your_air_exposure),
                        activity.getResources().getString(
                                R.string.city_air_exposure)});
            }
            // Sets the bar spacing to 10 percent of each bar slot.
            personalData.setBarSpacePercent(10f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

            dataSets.add(personalData);

            BarData data = new BarData(xVals, dataSets);

            mChart.setData(data);
            // Value labels are turned off on every data set, so the numbers are shown only through
            // the selection text.
            for (IDataSet set : mChart.getData().getDataSets()) {
                set.setDrawValues(false);
            }
            // invalidate makes the chart redraw with the new data.
            mChart.invalidate();
        }
    }

    /**
     * Sets each concentration line from the value for the current hour of the series with
     * pollutant code 1, 2 or 5. It then updates the "last update" time and saves the values; a
     * null location leaves the lines unchanged.
     */
    public void refreshAirQualityInfo(AQLocation _aqLocation) {
        Log.d(Tag, "refreshAirQualityInfo");
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        int no2value = -1;
        int pm25value = -1;
        int o3value = -1;
        // A pollutant missing from the response keeps its line unchanged, and its variable stays
        // -1.
        if (_aqLocation != null) {
            // update the current index
            for (int i = 0; i < _aqLocation.getPollutants().length; i++) {
                AQLocation.AQMeasurement m = _aqLocation.getPollutants()[i];
                if (m.getPolutantCode() == 1) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    // The hour of day, 0 to 23, is used directly as the index, so every hourly
                    // series must hold at least 24 values.
                    no2value = Math.round(m.getHourlyConcentration()[hour]);
                    spannableStringBuilder.append(no2value + " " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
                    spannableStringBuilder.append(cs);
                    no2Value.setText(spannableStringBuilder);
                }
                if (m.getPolutantCode() == 2) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    pm25value = Math.round(m.getHourlyConcentration()[hour]);
                    spannableStringBuilder.append(pm25value + " " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
                    spannableStringBuilder.append(cs);
                    pmValue.setText(spannableStringBuilder);
                }
                if (m.getPolutantCode() == 5) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    o3value = Math.round(m.getHourlyConcentration()[hour]);
                    spannableStringBuilder.append(o3value + " " + activity.getResources().getString(R.string.pollutant_concentration_unit) + "/");
                    spannableStringBuilder.append(cs);
                    o3Value.setText(spannableStringBuilder);
                }
            }
            // The time shown is when this method ran, not a time taken from the response.
            String time = DateUtils.getTimeString(context, c.getTime());
            lastUpdate.setText(activity.getResources().getString(R.string.last_update) + " " + time);
            // The values are saved only when an NO2 value was found; a missing particle or O3
            // value is saved as -1.
            if (no2value != -1) storePollutantsInfo(no2value, o3value, pm25value);
        }

        Log.d(Tag, "redrawPollutantsInfo done");
    }

    /**
     * The call site passes its arguments in the order NO2, O3, PM2.5, and the day key written here
     * is what initPollutantInfo compares with today.
     */
    private void storePollutantsInfo(int no2value, int o3Value, int pm25value) {
        Calendar c = Calendar.getInstance();

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AQI_REFRESH_TIME", DateUtils.getDateInDBFormat(c.getTime()));
        editor.putString("AQI_REFRESH_DAY", DateUtils.dayToParamFormat(c.getTime()));
        editor.putInt("AQI_REFRESH_PM25_VALUE", pm25value);
        editor.putInt("AQI_REFRESH_NO2_VALUE", no2value);
        editor.putInt("AQI_REFRESH_O3_VALUE", o3Value);
        // commit writes the values synchronously on the calling thread, which here is the UI
        // thread.
        editor.commit();
    }

    /**
     * Computes the average for each hour of today's stored measurements. Each measurement with a
     * location gets the AQ series at its position, and the value for the measurement's start hour
     * from the code-0 series is added to that hour. For example, two measurements at 9:10 and 9:40
     * that read 40 and 60 give hour 9 an average of 50.
     */
    private void fetchTodayAQInfoPersonal() {
        Log.d(Tag, "fetchTodayAQInfoPersonal");

        float[] measurementsSum = new float[24];
        float[] measurementCount = new float[24];

        for (int i = 0; i < 24; i++) {
            measurementsSum[i] = 0;
            measurementCount[i] = 0;
        }

        Calendar todayDate = Calendar.getInstance();

        // The database is read once on this task's thread, and the network-backed lookups below
        // run for each remaining measurement.
        List<Measurement> measurements = MeasurementManager.getInstance()
                .loadDailyMeasurementsFromDatabase(todayDate);
        for (Measurement measurement : measurements) {

            // Entries that are null, have no location or have a zero latitude or longitude are
            // skipped.
            if (measurement == null || measurement.get_location() == null
                    || measurement.get_location().getLatitude() == 0.0d
                    || measurement.get_location().getLongitude() == 0.0d)
                continue;

            float lat = (float) measurement.get_location().getLatitude();
            float lng = (float) measurement.get_location().getLongitude();

            // The lookup uses the current date, so the series is today's even for a measurement
            // taken earlier today.
            AQLocation aqLocation = aqmgr
                    .getLocalTimezoneAQLocationInfos(lat, lng, new Date(),
                            null, false);

            if (aqLocation != null) {
                Date date = DateUtils.parseDateInDBFormat(measurement
                        .get_startTime());
                // The start time is parsed in the database format, and its hour of day in the
                // default time zone selects both the series slot and the bucket it is added to.
                int hour = date.getHours();

                for (int i = 0; i < aqLocation.getPollutants().length; i++) {
                    AQLocation.AQMeasurement m = aqLocation.getPollutants()[i];
                    // Only the code-0 series contributes; if several entries have code 0, each of
                    // them is counted.
                    if (m.getPolutantCode() == 0) {

                        measurementsSum[hour] += m.getHourlyConcentration()[hour];
                        measurementCount[hour]++;
                    }
                }
            }
        }

        // Sums are accumulated in local arrays, and the shared array is overwritten in one locked
        // pass, so hours with no data are reset to 0.
        synchronized (this) {
            for (int i = 0; i < 24; i++) {
                if (measurementCount[i] > 0) {
                    _hourMeasurementsAvg[i] = measurementsSum[i]
                            / measurementCount[i];
                } else
                    _hourMeasurementsAvg[i] = 0;
            }
        }

        Log.d(Tag, "fetchTodayAQInfoPersonal done");
    }

    /**
     * Finds the region location, derives myCityId from it and copies the region's code-0 hourly
     * series into regionAQIaverage. When no location is available or the lookup returns null, both
     * the array and myCityId keep their previous values.
     */
    private void fetchTodayAQInfoRegion() {
        Log.d(Tag, "fetchTodayAQInfoRegion");

        Location regionLocation = getRegionLocation();

        if (regionLocation != null && regionLocation.getLatitude() != 0.0d
                && regionLocation.getLongitude() != 0.0d) {

            // The area id from GeoUtils is set first, and it is replaced below by the city named
            // in the response when that city is non-empty.
            myCityId = GeoUtils.getAreaId(context,
                    regionLocation.getLatitude(), regionLocation.getLongitude());

            Calendar todayDate = Calendar.getInstance();

            // The region query is made for today's date at the region location.
            AQLocation aqLocationRegion = aqmgr
                    .getLocalTimezoneAQLocationInfosRegion(todayDate,
                            regionLocation, false);
            if (aqLocationRegion != null) {

                try {

                    if (aqLocationRegion.getCity() != null
                            && !aqLocationRegion.getCity().equals("")) {
                        myCityId = aqLocationRegion.getCity();
                    }

                    synchronized (this) {
                        for (int i = 0; i < aqLocationRegion.getPollutants().length; i++) {
                            AQLocation.AQMeasurement m = aqLocationRegion.getPollutants()[i];
                            if (m.getPolutantCode() == 0) {
                                // The copy is always 24 values long; if several entries have code
                                // 0, the last one wins.
                                System.arraycopy(m.getHourlyConcentration(), 0,
                                        regionAQIaverage, 0, 24);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Failures are ignored; the previous region averages are kept
                }
            }
        }

        Log.d(Tag, "fetchTodayAQInfoRegion done");
    }

    /**
     * Returns the current best fix and stores it with a timestamp. With no usable fix, it returns
     * the stored fix if that fix is at most 15 days old, and null otherwise. If nothing was ever
     * stored, the timestamp defaults to 0, so the age is far above the limit and null is returned.
     */
    private Location getRegionLocation() {

        Location l = locMgr.getBestLastKnownLocation();

        if (l != null && l.getLatitude() != 0.0d && l.getLongitude() != 0.0d) {

            // Keep the data updated
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = sharedPref.edit();
            // The stored fix is overwritten on every successful call, which keeps the 15-day
            // window counting from the most recent good fix.
            editor.putLong(AC_REGION_LAST_UPD, System.currentTimeMillis());
            editor.putFloat(AC_REGION_LAST_LAT, (float) l.getLatitude());
            editor.putFloat(AC_REGION_LAST_LNG, (float) l.getLongitude());
            editor.commit();

            return l;
        } else {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The defaults of 0 never reach the caller as a location, because a missing timestamp
            // of 0 always fails the age check below.
            final long lastUpd = sharedPref.getLong(AC_REGION_LAST_UPD, 0);
            final float lat = sharedPref.getFloat(AC_REGION_LAST_LAT, 0);
            final float lng = sharedPref.getFloat(AC_REGION_LAST_LNG, 0);
            // For example, a fix stored 16 days ago has an age of 1,382,400,000 ms, which exceeds
            // the 1,296,000,000 ms limit, so null is returned.
            if (System.currentTimeMillis() - lastUpd > AC_REGION_PERSISTENCY)
                return null;
            else {
                // The cached fix is rebuilt with the provider name "cache" and with the
                // coordinates only, narrowed to float precision when it was stored.
                Location cachedLocation = new Location("cache");
                cachedLocation.setLatitude(lat);
                cachedLocation.setLongitude(lng);
                return cachedLocation;
            }
        }

    }

    /**
     * A bar entry that also carries indexDFix, which redrawGraphAndIndexes sets to the entry's
     * hour. It is an inner class, so each instance holds a reference to the enclosing fragment.
     */
    public class MyBarEntry extends BarEntry {
        /**
         * Set by redrawGraphAndIndexes and read by onValueSelected to index _hourMeasurementsAvg.
         * The constructors leave it at 0.
         */
        public int indexDFix;

        public MyBarEntry(float[] vals, int xIndex) {
            super(vals, xIndex);
        }

        public MyBarEntry(float val, int xIndex) {
            super(val, xIndex);
        }

        public MyBarEntry(float[] vals, int xIndex, String label) {
            super(vals, xIndex, label);
        }

        public MyBarEntry(float val, int xIndex, Object data) {
            super(val, xIndex, data);
        }

    }
}
