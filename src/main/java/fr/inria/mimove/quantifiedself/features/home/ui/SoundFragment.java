/*
 * Shows today's noise exposure as an hourly bar chart and two summary circles, and recomputes both
 * each time the fragment resumes. onResume first marks the current hour with a limit line. It then
 * starts two background tasks. One groups today's stored measurements by hour into logarithmic dB
 * averages, which loadSeries turns into bars. The other splits the latest measurements into
 * sleeping and waking hours and averages each group. Results pass from the background work to the
 * UI through fragment fields (_hourMeasurementsAvg, _dayMin, _dayMax), and the calibration bias
 * from ApplicationUtils is subtracted from every level shown.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import de.hdodenhof.circleimageview.CircleImageView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.app.settings.ui.Settings;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.helpers.User;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.BarGraphUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/*
* This class contains the logic needed to show the day/night values, and the histogram showing the last measurements
*/
public class SoundFragment extends Fragment implements OnChartValueSelectedListener {
    // TAG for logcat.
    private static final String Tag = "SoundFragment";
    /**
     * Both are captured in onCreateView and used later by the background tasks and UI callbacks,
     * so they hold the values from the latest view creation.
     */
    private Context context;
    private Activity activity;
    private SharedPreferences settings;
    private View rootView;
    private BarGraphUtils barGraphUtils;
    private CardView airCardView;
    private TextView selectedBarValue;
    private CircleImageView dayImageView;
    private CircleImageView nightImageView;
    private TextView _TV_DayMaxUnit;
    private TextView _TV_DayMinUnit;
    private TextView header_startValue;
    private TextView header_endValue;
    private TextView _TV_DayMin;
    private TextView _TV_DayMax;
    private ImageView pollutionIconMin;
    private ImageView pollutionIconMax;
    private ArrayList<String> xVals;
    private ArrayList<BarEntry> yVals1;
    private BarChart mChart;
    /**
     * X-axis labels for the 24 bars. Index i labels hour i, so the bar positions, the limit line
     * in setCurrentHour and getXIndex in onValueSelected all mean hour of day.
     */
    private String[] hours = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
    /**
     * calculateAveragesForLast24Hours sets _dayMin to the rounded, bias-corrected mean of
     * waking-hour measurements and _dayMax to that of sleeping-hour measurements. A value of 0,
     * which is also what an empty group yields, makes onPostExecute skip that circle.
     */
    private float _dayMin = 0f;
    private float _dayMax = 0f;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Tag, "onCreateView");

        rootView = inflater.inflate(R.layout.home_sound_fragment, container, false);

        context = getContext();
        activity = getActivity();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        barGraphUtils = new BarGraphUtils(context);
        _TV_DayMin = (TextView) rootView.findViewById(R.id._TV_DayMin);
        _TV_DayMax = (TextView) rootView.findViewById(R.id._TV_DayMax);
        header_startValue = (TextView) rootView.findViewById(R.id._TV_MonthMinValue);
        header_endValue = (TextView) rootView.findViewById(R.id._TV_MonthMaxValue);
        pollutionIconMin = (ImageView) rootView.findViewById(R.id.pollutionIconMin);
        pollutionIconMax = (ImageView) rootView.findViewById(R.id.pollutionIconMax);
        // The dash stays shown until updateStatsData finds a positive average for that circle.
        _TV_DayMax.setText("-");
        _TV_DayMin.setText("-");
        dayImageView = (CircleImageView) rootView.findViewById(R.id.dayImageView);
        nightImageView = (CircleImageView) rootView.findViewById(R.id.nightImageView);
        _TV_DayMaxUnit = (TextView) rootView.findViewById(R.id._TV_DayMaxUnit);
        _TV_DayMinUnit = (TextView) rootView.findViewById(R.id._TV_DayMinUnit);
        selectedBarValue = (TextView) rootView.findViewById(R.id.selectedBarValue);
        mChart = (BarChart) rootView.findViewById(R.id.chartSound);
        mChart.setOnChartValueSelectedListener(this);
        barGraphUtils.setMPBarGraphProperties(mChart, true);

        // Starts hidden unless the page is already shown to the user. setUserVisibleHint reveals it
        // when the page is shown later.
        rootView.setVisibility(getUserVisibleHint() ? View.VISIBLE : View.INVISIBLE);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before onCreateView has run there is no view to change. onCreateView reads the hint
        // itself when it builds the view.
        if (getView() != null) {
            if (!isVisibleToUser) {
                Log.d(Tag, "clickable false");
                rootView.setClickable(false);
                rootView.setVisibility(View.INVISIBLE);
            } else {
                Log.d(Tag, "clickable true");
                rootView.setClickable(true);
                rootView.setVisibility(View.VISIBLE);
            }
        }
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


    @Override
    public void onPause() {
        Log.d(Tag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the chart and circles are refreshed each time the page comes
        // back. The limit line is moved synchronously. The two background tasks that follow are
        // independent and may finish in either order.
        super.onResume();
        Log.d(Tag, "onResume");
        AnalyticsUtils.sendScreenStatistic(context, "Noise Pollution Fragment");
        setCurrentHour();
        updateGraphData();
        updateStatsData();
    }


    @SuppressLint("NewApi")
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null)
            return;

        // Zero-valued entries keep the previous text, and loadSeries never adds a zero bar. The X
        // index is the hour: a 65.4 bar at index 7 reads as 65, the decibels string, the at-time
        // string and DateUtils's label for hour 7, in the device's 12- or 24-hour style.
        if (e.getVal() != 0f) {
            boolean is24Format = DateFormat.is24HourFormat(context);
            selectedBarValue.setText(String.valueOf(Math.round(e.getVal())) + " " + activity.getResources().getString(R.string.decibels) + " " + activity.getResources().getString(R.string.at_time_graph) + " " + DateUtils.getHourLabel(is24Format, e.getXIndex()));
        }
    }

    @Override
    public void onNothingSelected() {
        selectedBarValue.setText("");
    }

    private void updateStatsData() {
        // Loads and averages on a background thread, then updates the two circles on the UI thread
        // in onPostExecute. The results travel through _dayMin and _dayMax rather than through the
        // task's return value, which is always 1.
        new AsyncTask<String, Integer, Integer>() {
            ArrayList<Measurement> latestMeasurements = new ArrayList<>();

            @Override
            protected Integer doInBackground(String... strings) {
                // The default bias is set up before calculateAveragesForLast24Hours reads it with
                // getCurrentBias.
                ApplicationUtils.initDefaultBias(context);
                // The order argument does not change the result, since the averaging below only
                // sums values.
                latestMeasurements = MeasurementManager.getInstance().loadLatestMeasurements("DESC");
                calculateAveragesForLast24Hours(latestMeasurements);
                return 1;
            }

            @Override
            protected void onPostExecute(Integer integer) {

                // Only positive results are shown, so a group without data leaves its circle
                // showing the dash. The waking-hours mean goes to the day circle and start header,
                // and the sleeping-hours mean to the night circle and end header.
                if (_dayMin > 0) {
                    Constants.NOISE_TYPE noiseType = Noise.getNoiseType(_dayMin, Constants.AVERAGE_TYPE.DAILY);
                    setNoiseFillColor(dayImageView, noiseType, _TV_DayMin, _TV_DayMinUnit, header_startValue, pollutionIconMin, _TV_DayMin, String.valueOf(Math.round(_dayMin)));
                }

                if (_dayMax > 0) {
                    Constants.NOISE_TYPE noiseType = Noise.getNoiseType(_dayMax, Constants.AVERAGE_TYPE.DAILY);
                    setNoiseFillColor(nightImageView, noiseType, _TV_DayMax, _TV_DayMaxUnit, header_endValue, pollutionIconMax, _TV_DayMax, String.valueOf(Math.round(_dayMax)));
                }
            }
        }.execute("");
    }

    private void updateGraphData() {

        // Fills _hourMeasurementsAvg with today's hourly averages off the UI thread, then builds
        // the chart from that map once the work is done.
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {
                calculateAveragesForDay(Calendar.getInstance());
                return 1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // loadSeries touches mChart, so it has to run on the UI thread, which
                // onPostExecute already runs on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSeries();
                    }
                });
            }
        }.execute("");

    }

    /**
     * Classes each measurement by whether User.isSleeping says its start hour is a sleeping hour.
     * It then takes a plain arithmetic mean of the stored noise averages in each group, not the
     * logarithmic mean used for the chart, and subtracts the bias.
     */
    private void calculateAveragesForLast24Hours(ArrayList<Measurement> latestMeasurements) {
        float _localBias = ApplicationUtils.getCurrentBias(context);
        ArrayList<Measurement> dayMeasurements = new ArrayList<>();
        ArrayList<Measurement> nightMeasurements = new ArrayList<>();
        for (Measurement m : latestMeasurements) {
            Date date = DateUtils.parseDateInDBFormat(m.get_startTime());

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hournumber = cal.get(Calendar.HOUR_OF_DAY);
            if (User.isSleeping(mChart, hournumber)) {
                nightMeasurements.add(m);
            } else {
                dayMeasurements.add(m);
            }
        }
        float dayAverage = 0f;
        float nightAverage = 0f;
        for (Measurement dm : dayMeasurements) {
            dayAverage += dm.get_noiseAverage();
        }

        for (Measurement nm : nightMeasurements) {
            nightAverage += nm.get_noiseAverage();
        }

        // This is float division, so an empty group gives 0f/0 = NaN, and Math.round(NaN) is 0: a
        // group with no data ends as 0 instead of throwing. Example: day values 60 and 70 with
        // bias 2 give round(65 - 2) = 63.
        _dayMin = Math.round(dayAverage / dayMeasurements.size() - _localBias);
        _dayMax = Math.round(nightAverage / nightMeasurements.size() - _localBias);
    }

    /**
     * Builds per-hour lists of the day's noise averages and their energetic means. Only
     * measurements whose year and day-of-year both match day are kept, and hours come from
     * HOUR_OF_DAY, so the keys run from 0 to 23.
     */
    private void calculateAveragesForDay(Calendar day) {
        int previousHour = -1;
        float averageforHour;
        _dailyMeasurements = MeasurementManager.getInstance().loadDailyMeasurementsFromDatabase(day);
        // Both maps live on the fragment and are created afresh on every call, so no entries from
        // earlier calls stay in them.
        _hourMeasurements = new HashMap<>();

        _hourMeasurementsAvg = new HashMap<>();

        for (Measurement m : _dailyMeasurements) {
            Date date = DateUtils.parseDateInDBFormat(m.get_startTime());

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hournumber = cal.get(Calendar.HOUR_OF_DAY);
            int year = cal.get(Calendar.YEAR);
            int currentYear = day.get(Calendar.YEAR);
            int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            int thisDay = day.get(Calendar.DAY_OF_YEAR);
            boolean sameYear = (year == currentYear);
            boolean sameDay = (dayOfYear == thisDay);

            if (sameYear && sameDay) {
                // A repeated hour only gets its value appended here; its mean is not computed at
                // this point.
                if (_hourMeasurements.containsKey(hournumber)) {
                    _hourMeasurements.get(hournumber).add(m.get_noiseAverage());
                } else {
                    ArrayList<Float> list = new ArrayList<>();
                    list.add(m.get_noiseAverage());
                    _hourMeasurements.put(hournumber, list);

                    // A new hour starts: the previous hour is complete, store its energetic (logarithmic) dB average
                    if (previousHour != -1 && !_hourMeasurementsAvg.containsKey(previousHour)) {
                        averageforHour = 0f;
                        for (float value : _hourMeasurements.get(previousHour)) {
                            // Averaging happens in the power domain. For 60 and 70 dB, (10^6 +
                            // 10^7) / 2 = 5,500,000, and 10·log10 of that is about 67.4 dB. That
                            // is above the arithmetic 65 because louder samples dominate.
                            averageforHour += Math.pow(10, value / 10f);
                        }
                        averageforHour = averageforHour / (float) _hourMeasurements.get(previousHour).size();
                        averageforHour = (10 * (float) Math.log10(averageforHour / 1));
                        _hourMeasurementsAvg.put(previousHour, averageforHour);
                    }

                    previousHour = hournumber;
                }
            }
        }
        // Add last result
        if (_hourMeasurements.containsKey(previousHour)) {
            averageforHour = 0f;
            for (float value : _hourMeasurements.get(previousHour)) {
                averageforHour += Math.pow(10, value / 10f);
            }
            averageforHour = averageforHour / (float) _hourMeasurements.get(previousHour).size();
            averageforHour = 10f * (float) Math.log10(averageforHour / 1);

            _hourMeasurementsAvg.put(previousHour, averageforHour);
        }
    }

    /**
     * Turns _hourMeasurementsAvg into one bar data set with 24 x labels. It reads the map that the
     * latest calculateAveragesForDay call put on the fragment.
     */
    private void loadSeries() {
        float _localBias = ApplicationUtils.getCurrentBias(context);
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            xVals.add(hours[i % hours.length]);

            float hourAverage = 0f;
            if (_hourMeasurementsAvg.containsKey(i)) {
                // Example: a stored 67.4 for hour 7 with bias 2 gives a 65.4 bar at x index 7.
                hourAverage = (float) _hourMeasurementsAvg.get(i) - _localBias;
            }

            // Levels at or below the bias are clamped to 0 and, like hours without data, get no
            // entry. The chart shows a gap there rather than a zero bar.
            if (hourAverage < 0)
                hourAverage = 0f;
            if (hourAverage != 0f) {
                yVals1.add(new BarEntry(hourAverage, i));
            }
        }

        BarDataSet set1 = new BarDataSet(yVals1, activity.getResources().getString(R.string.noise_level));
        set1.setBarSpacePercent(10f);
        set1.setColor(activity.getResources().getColor(R.color.histogram_foreground));

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        // Replaces the chart's earlier data entirely; the invalidate call below redraws it.
        mChart.setData(data);

        for (IDataSet set : mChart.getData().getDataSets()) {
            set.setDrawValues(false);
        }

        mChart.invalidate();
    }

    private void setCurrentHour() {
        // The line sits at x = current hour, which is that hour's bar index.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        LimitLine ll2 = new LimitLine(currentHour);
        ll2.setLineWidth(2f);
        ll2.setLineColor(activity.getResources().getColor(R.color.histogram_current_line));

        // Existing limit lines are cleared first, so repeated resumes move the line instead of
        // adding more.
        mChart.getXAxis().getLimitLines().clear();
        mChart.getXAxis().addLimitLine(ll2);
    }

    /**
     * Styles one summary circle. Settings option 0 shows the number with its unit, and any other
     * option shows the icon and the header value instead. The noise class picks the circle colour,
     * from threshold 5 for EXTREME down to threshold 1 for QUIET. Option 1 picks the _f icon set
     * and other options pick the _s set. Both callers pass the same view as valueTextView and
     * labelTextView.
     */
    private void setNoiseFillColor(CircleImageView imageView, Constants.NOISE_TYPE noiseType, TextView valueTextView, TextView unitTextView, TextView headerValueTextView, ImageView icon, TextView labelTextView, String value) {
        int displayIconsOption = Settings.dislayIconOption(settings);

        if (displayIconsOption == 0) {
            valueTextView.setVisibility(View.VISIBLE);
            unitTextView.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            headerValueTextView.setVisibility(View.GONE);
        } else {
            valueTextView.setVisibility(View.GONE);
            unitTextView.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            headerValueTextView.setVisibility(View.VISIBLE);
        }

        // The header gets its value with dB(A) even when it is hidden.
        headerValueTextView.setText(value + " dB(A)");
        labelTextView.setText(value);

        if (noiseType == Constants.NOISE_TYPE.EXTREME) {
            // Only EXTREME uses the text colour for the number and unit; every other class uses
            // darkGray.
            unitTextView.setTextColor(activity.getResources().getColor(R.color.text));
            valueTextView.setTextColor(activity.getResources().getColor(R.color.text));
            imageView.setCircleBackgroundColor(ColorUtils.getThreshold5Color());

            if (displayIconsOption == 1)
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hazardous_f));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hazardous_s));

        } else if (noiseType == Constants.NOISE_TYPE.VERY_LOUD) {
            unitTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            valueTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            imageView.setCircleBackgroundColor(ColorUtils.getThreshold4Color());
            if (displayIconsOption == 1)
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.worrisome_f));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.harmful_s));

        } else if (noiseType == Constants.NOISE_TYPE.LOUD) {
            unitTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            valueTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            imageView.setCircleBackgroundColor(ColorUtils.getThreshold3Color());
            if (displayIconsOption == 1)
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unhealthy_f));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unhealthy_s));
        } else if (noiseType == Constants.NOISE_TYPE.NORMAL) {
            unitTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            valueTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            imageView.setCircleBackgroundColor(ColorUtils.getThreshold2Color());

            if (displayIconsOption == 1)
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.acceptable_f));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.safe_s));

        } else if (noiseType == Constants.NOISE_TYPE.QUIET) {
            unitTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            valueTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            imageView.setCircleBackgroundColor(ColorUtils.getThreshold1Color());

            if (displayIconsOption == 1)
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.healthy_f));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.safe_s));

        } else {
            // Any class not matched above, including null, gets the QUIET styling.
            unitTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            valueTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            imageView.setCircleBackgroundColor(ColorUtils.getThreshold1Color());

            if (displayIconsOption == 1)
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.healthy_f));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.safe_s));
        }
    }

    /**
     * calculateAveragesForDay writes these on a background thread, and loadSeries reads them on
     * the UI thread. _hourMeasurementsAvg maps each hour from 0 to 23 to its logarithmic mean in
     * dB before the bias is subtracted.
     */
    private ArrayList<Measurement> _dailyMeasurements;
    private HashMap<Integer, ArrayList<Float>> _hourMeasurements;
    private HashMap<Integer, Float> _hourMeasurementsAvg;

}
