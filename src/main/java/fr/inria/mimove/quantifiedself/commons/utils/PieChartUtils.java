/*
 * Builds MPAndroidChart pie data for five-band distributions of noise readings or air-quality
 * values, and styles the chart that shows them. Each distribution method either counts raw values
 * per band or takes ready counts from a map. It turns those counts into percentage labels, runs a
 * new PieDataSet through setPieDataSetProperties and the PieData through setPieDataProperties, and
 * returns the result. Slices are sized by the raw counts, while the percentages appear only in the
 * legend labels. setPieChartProperties configures the chart view and attaches the listener from
 * addPieCharValueListener, which shows slice values only while a slice is selected. The mParties
 * label array is shared state that every distribution call overwrites.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieChartUtils {
    private static final String Tag = "PieChartUtils";
    /**
     * Five legend prefixes, one for each entry index 0..4. Every distribution method overwrites
     * it: the noise methods use the quiet..extreme strings and the air methods use
     * very_low..very_high. Its contents therefore reflect whichever method ran last.
     */
    protected String[] mParties;
    /**
     * Source of the string and color resources, and of the default shared preferences from which
     * the noise bias is read.
     */
    Context context;

    /**
     * Preloads the noise-band labels. Each distribution method refills mParties itself, so these
     * values matter only before the first such call.
     */
    public PieChartUtils(Context context) {
        this.context = context;
        mParties = new String[] {
                this.context.getResources().getString(R.string.quiet_pie_chart_label),
                this.context.getResources().getString(R.string.normal_pie_chart_label),
                this.context.getResources().getString(R.string.loud_pie_chart_label),
                this.context.getResources().getString(R.string.very_loud_pie_chart_label),
                this.context.getResources().getString(R.string.extreme_pie_chart_label)
        };
    }

    /**
     * Values start hidden. The listener from addPieCharValueListener turns them on only while a
     * slice is selected.
     */
    public void setPieDataProperties(PieData lastPieData) {
        lastPieData.setDrawValues(false);
        lastPieData.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                            ViewPortHandler viewPortHandler) {
                // A new formatter is built on every call using the default locale. The zero
                // minimum of fraction digits lets a whole count such as 7.0 print as 7.
                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMinimumFractionDigits(0);
                return formatter.format(value);
            }
        });
        lastPieData.setValueTextSize(11f);
        lastPieData.setValueTextColor(context.getResources().getColor(R.color.darkGray));
    }



    /**
     * Ties value drawing to selection: selecting any slice shows the values of all slices, and
     * clearing the selection hides them again.
     */
    public OnChartValueSelectedListener addPieCharValueListener(final PieChart chart) {
        OnChartValueSelectedListener listener = new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // A null entry leaves the current drawing state as it is.
                if (e == null)
                    return;

                PieData data = chart.getData();
                for (IPieDataSet set : data.getDataSets()) {
                    set.setDrawValues(true);
                }
            }

            @Override
            public void onNothingSelected() {
                PieData data = chart.getData();
                for (IPieDataSet set : data.getDataSets()) {
                    set.setDrawValues(false);
                }
            }
        };

        return listener;
    }

    /**
     * The library matches colors to entries by position, so this list must stay in the order of
     * x-indexes 0..4 used by the distribution methods. The first color goes with the band below
     * the first threshold.
     */
    public void setPieDataSetProperties(PieDataSet dataSet) {
        dataSet.setSliceSpace(1f);
        dataSet.setSelectionShift(5f);
        // one color per category
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(ColorUtils.getThreshold1Color());
        colors.add(ColorUtils.getThreshold2Color());
        colors.add(ColorUtils.getThreshold3Color());
        colors.add(ColorUtils.getThreshold4Color());
        colors.add(ColorUtils.getThreshold5Color());

        dataSet.setColors(colors);
    }

    /**
     * Configures the chart view so that values stay hidden until a slice is tapped. Band names and
     * percentages reach the user through the legend rather than on the slices.
     */
    public void setPieChartProperties(PieChart lastPielchartSessionView) {
        lastPielchartSessionView.setUsePercentValues(false);
        lastPielchartSessionView.setDescription("");
        lastPielchartSessionView.setDragDecelerationFrictionCoef(0.95f);

        lastPielchartSessionView.setDrawHoleEnabled(false);
        // Touch must stay enabled, or the selection listener attached at the end never receives a
        // tap.
        lastPielchartSessionView.setTouchEnabled(true);

        lastPielchartSessionView.setTransparentCircleColor(Color.WHITE);
        lastPielchartSessionView.setTransparentCircleAlpha(110);

        lastPielchartSessionView.setHoleRadius(58f);
        lastPielchartSessionView.setTransparentCircleRadius(61f);

        lastPielchartSessionView.setDrawCenterText(true);

        lastPielchartSessionView.setRotationAngle(0);
        // disable rotation of the chart by touch
        lastPielchartSessionView.setRotationEnabled(false);

        Legend l = lastPielchartSessionView.getLegend();
        // The legend takes its entries from the x-values, which the distribution methods fill with
        // each band label plus its percentage.
        l.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setXOffset(0f);
        l.setTextColor(context.getResources().getColor(R.color.text));

        // Starts with no slice highlighted, which matches the hidden-value state that
        // setPieDataProperties sets.
        lastPielchartSessionView.highlightValues(null);
        // Slice text is off, so the band texts appear only in the legend.
        lastPielchartSessionView.setDrawSliceText(false);


        lastPielchartSessionView.setOnChartValueSelectedListener(addPieCharValueListener(lastPielchartSessionView));
    }

    /**
     * Counts each measurement's bias-corrected noise average into five bands. It uses the _HOUR
     * thresholds for HOURLY and the _DAY thresholds for any other type. The returned pie data has
     * the counts as slices and legend labels whose whole-number percentages add up to 100.
     */
    public PieData getNoisePieChartDistribution(List<Measurement> xyvals, Constants.AVERAGE_TYPE pie_time_type) {

        int quiet = 0, normal = 0, loud = 0, very_loud = 0, extreme = 0;
        float bias;
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, Float> pieChartDataHashmap = new HashMap<>();
        // The bias is stored as a string preference with a default of "0". A blank or unparseable
        // value falls back to 0 instead of throwing.
        String biasString = sharedPref.getString("bias", "0");

        if(biasString != null && !biasString.isEmpty()) {
            try {
                bias = Float.valueOf(biasString);
            }catch(NumberFormatException e) {
                bias = 0;
            }

        }else {
            bias = 0;
        }

        // Holds the list's lock during counting and the size() divisions, so writers that also
        // synchronize on this list cannot change it between those steps.
        synchronized (xyvals) {
            for (Measurement measurement : xyvals) {
                // Subtracting the bias shifts every reading before it is bucketed. For example, an
                // average of 62 with a bias of 2 is compared as 60.
                float value = measurement.get_noiseAverage()-bias;
                if (pie_time_type == Constants.AVERAGE_TYPE.HOURLY) {
                    // Bands are half-open: a value equal to a threshold goes to the higher band.
                    // Anything at or above the fourth threshold counts as extreme, and so does
                    // NaN, because it fails every comparison.
                    if (value < Constants.NOISE_THRESHOLD_1_HOUR) {
                        quiet++;
                    } else if (value >= Constants.NOISE_THRESHOLD_1_HOUR && value < Constants.NOISE_THRESHOLD_2_HOUR) {
                        normal++;
                    } else if (value >= Constants.NOISE_THRESHOLD_2_HOUR && value < Constants.NOISE_THRESHOLD_3_HOUR) {
                        loud++;
                    } else if (value >= Constants.NOISE_THRESHOLD_3_HOUR && value < Constants.NOISE_THRESHOLD_4_HOUR) {
                        very_loud++;
                    } else {
                        extreme++;
                    }
                }else {
                    if (value < Constants.NOISE_THRESHOLD_1_DAY) {
                        quiet++;
                    } else if (value >= Constants.NOISE_THRESHOLD_1_DAY && value < Constants.NOISE_THRESHOLD_2_DAY) {
                        normal++;
                    } else if (value >= Constants.NOISE_THRESHOLD_2_DAY && value < Constants.NOISE_THRESHOLD_3_DAY) {
                        loud++;
                    } else if (value >= Constants.NOISE_THRESHOLD_3_DAY && value < Constants.NOISE_THRESHOLD_4_DAY) {
                        very_loud++;
                    } else {
                        extreme++;
                    }
                }
            }
            // calculating the percentages
            float quietPercentage = (quiet * 100) / (float) (xyvals.size());
            float normalPercentage = (normal * 100) / (float) (xyvals.size());
            float loudPercentage = (loud * 100) / (float) (xyvals.size());
            float veryloudPercentage = (very_loud * 100) / (float) (xyvals.size());
            float extremePercentage = (extreme * 100) / (float) (xyvals.size());
            // Only bands with a positive share are stored, so a band with no measurements skips
            // the minimum-1 rule below and is labelled 0 %. With an empty list every share is
            // 0/0.0f = NaN, which fails > 0, so no band is stored.
            if (quietPercentage > 0) pieChartDataHashmap.put("quiet", quietPercentage);
            if (normalPercentage > 0) pieChartDataHashmap.put("normal", normalPercentage);
            if (loudPercentage > 0) pieChartDataHashmap.put("loud", loudPercentage);
            if (veryloudPercentage > 0) pieChartDataHashmap.put("veryLoud", veryloudPercentage);
            if (extremePercentage > 0) pieChartDataHashmap.put("extreme", extremePercentage);
        }
        // The loop below walks the returned map in its iteration order. Whichever band comes last
        // in that order absorbs the rounding remainder.
        HashMap<String, Float> sorted_pieChartDataHashmap =  NumberUtils.sortByValues(pieChartDataHashmap);

        // round all but the last percentage, the last one takes the remainder up to 100
        String lastPercentageKey = "";
        int i=1;
        float totalPercentage=0f;
        // A non-last share under 1 is raised to 1; any other non-last share is rounded to a whole
        // number. Putting a key that is already present changes only its value, so the iteration
        // is not disturbed. In a HashMap the entry then returns the new value, and that adjusted
        // value is what gets summed.
        for (Map.Entry<String, Float> my : sorted_pieChartDataHashmap.entrySet()) {
            if(i<sorted_pieChartDataHashmap.entrySet().size()) {
                if(my.getValue()<1){
                    sorted_pieChartDataHashmap.put(my.getKey(), 1f);
                }else {
                    sorted_pieChartDataHashmap.put(my.getKey(), (float) (Math.round(my.getValue())));
                }
                totalPercentage+= my.getValue();
                i++;
            }
            // i reaches size() on the second-to-last entry too, but the final entry overwrites the
            // key, so the key always ends as the last iterated entry. With a single entry, i
            // already equals size() and that entry is chosen at once.
            if (i == sorted_pieChartDataHashmap.entrySet().size()) //this is the last one
                lastPercentageKey = my.getKey();

        }
        // Example: three bands holding one measurement each get 33.33 % apiece. The first two
        // become 33, and the last gets 100 − 66 = 34, so the labels sum to 100.
        sorted_pieChartDataHashmap.put(lastPercentageKey, 100f-totalPercentage);

        // Slices use raw counts because percent mode is off. All five entries are added, even zero
        // ones, so each x-index keeps its color and its label.
        yVals1.add(new Entry(quiet, 0));
        yVals1.add(new Entry(normal, 1));
        yVals1.add(new Entry(loud, 2));
        yVals1.add(new Entry(very_loud, 3));
        yVals1.add(new Entry(extreme, 4));

        ArrayList<String> xVals = new ArrayList<String>();
        // Refilled with the noise labels, since an air method may have left air labels here.
        mParties = new String[] {
                context.getResources().getString(R.string.quiet_pie_chart_label),
                context.getResources().getString(R.string.normal_pie_chart_label),
                context.getResources().getString(R.string.loud_pie_chart_label),
                context.getResources().getString(R.string.very_loud_pie_chart_label),
                context.getResources().getString(R.string.extreme_pie_chart_label)
        };
        // Each label is the band name, a space, and the adjusted share rounded to a whole number
        // followed by " %". A band that was not stored shows 0 %.
        xVals.add(mParties[0]+" "+(sorted_pieChartDataHashmap.containsKey("quiet")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("quiet")))+" %":"0 %"));
        xVals.add(mParties[1]+" "+(sorted_pieChartDataHashmap.containsKey("normal")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("normal")))+" %":"0 %"));
        xVals.add(mParties[2]+" "+(sorted_pieChartDataHashmap.containsKey("loud")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("loud")))+" %":"0 %"));
        xVals.add(mParties[3]+" "+(sorted_pieChartDataHashmap.containsKey("veryLoud")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("veryLoud")))+" %":"0 %"));
        xVals.add(mParties[4]+" "+(sorted_pieChartDataHashmap.containsKey("extreme")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("extreme")))+" %":"0 %"));

        // Styling is applied here, so callers receive data that is ready to display.
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        setPieDataSetProperties(dataSet);
        PieData data = new PieData(xVals, dataSet);
        setPieDataProperties(data);
        return data;
    }

    /**
     * Builds the same five-slice data from ready counts. The map must hold all five keys (verylow,
     * low, normal, high, veryhigh), because a missing key unboxes null and throws a
     * NullPointerException.
     */
    public PieData getNoisePieChartDistribution(HashMap<String, Integer> xyvals, Constants.AVERAGE_TYPE pie_time_type){
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        int  total = xyvals.get("verylow")+xyvals.get("low")+
                xyvals.get("normal")+xyvals.get("high")+xyvals.get("veryhigh");
        // Shares are rounded independently, so the labels need not add up to 100: counts 1, 1, 1,
        // 0, 0 give 33 % three times. If every count is zero, each share is NaN and Math.round
        // turns it into 0 %.
        float veryLowPercentage = (xyvals.get("verylow") * 100)/(float)(total);
        float lowPercentage = (xyvals.get("low") * 100)/(float)(total);
        float normalPercentage = (xyvals.get("normal") * 100)/(float)(total);
        float loudPercentage = (xyvals.get("high") * 100)/(float)(total);
        float veryloudPercentage = (xyvals.get("veryhigh") * 100)/(float)(total);



        yVals1.add(new Entry(xyvals.get("verylow"), 0));
        yVals1.add(new Entry(xyvals.get("low"), 1));
        yVals1.add(new Entry(xyvals.get("normal"), 2));
        yVals1.add(new Entry(xyvals.get("high"), 3));
        yVals1.add(new Entry(xyvals.get("veryhigh"), 4));

        ArrayList<String> xVals = new ArrayList<String>();
        // The label at index 0 pairs with verylow, and so on up to index 4, which pairs with
        // veryhigh.
        mParties = new String[] {
                context.getResources().getString(R.string.quiet_pie_chart_label),
                context.getResources().getString(R.string.normal_pie_chart_label),
                context.getResources().getString(R.string.loud_pie_chart_label),
                context.getResources().getString(R.string.very_loud_pie_chart_label),
                context.getResources().getString(R.string.extreme_pie_chart_label)
        };        xVals.add(mParties[0]+" "+String.valueOf(Math.round(veryLowPercentage))+" %");
        xVals.add(mParties[1]+" "+String.valueOf(Math.round(lowPercentage))+" %");
        xVals.add(mParties[2]+" "+String.valueOf(Math.round(normalPercentage))+" %");
        xVals.add(mParties[3]+" "+String.valueOf(Math.round(loudPercentage))+" %");
        xVals.add(mParties[4]+" "+String.valueOf(Math.round(veryloudPercentage))+" %");

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        setPieDataSetProperties(dataSet);
        PieData data = new PieData(xVals, dataSet);
        setPieDataProperties(data);
        return data;
    }


    /**
     * Buckets air-quality readings into five bands against the four AQI thresholds, half-open as
     * in the noise method, with no bias applied. The percentages in the labels are rounded
     * independently, so they may not total 100. A null element throws when it is unboxed.
     */
    public PieData getAQIPieChartDistribution(List<Float> xyvals) {
        int quiet = 0, normal = 0, loud = 0, very_loud = 0, extreme = 0;
        float quietPercentage, normalPercentage, loudPercentage, veryloudPercentage, extremePercentage;
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        // Locks the list in the same way as the noise method, so counting and size() see the same
        // contents.
        synchronized (xyvals) {
            for (Float value : xyvals) {
                if (value < Constants.AQI_THRESHOLD_1) {
                    quiet++;
                } else if (value >= Constants.AQI_THRESHOLD_1 && value < Constants.AQI_THRESHOLD_2) {
                    normal++;
                } else if (value >= Constants.AQI_THRESHOLD_2 && value < Constants.AQI_THRESHOLD_3) {
                    loud++;
                } else if (value >= Constants.AQI_THRESHOLD_3 && value < Constants.AQI_THRESHOLD_4) {
                    very_loud++;
                } else {
                    extreme++;
                }
            }
            // calculating the percentages
            quietPercentage = (quiet * 100) / (float) (xyvals.size());
            normalPercentage = (normal * 100) / (float) (xyvals.size());
            loudPercentage = (loud * 100) / (float) (xyvals.size());
            veryloudPercentage = (very_loud * 100) / (float) (xyvals.size());
            extremePercentage = (extreme * 100) / (float) (xyvals.size());
        }

        yVals1.add(new Entry(quiet, 0));
        yVals1.add(new Entry(normal, 1));
        yVals1.add(new Entry(loud, 2));
        yVals1.add(new Entry(very_loud, 3));
        yVals1.add(new Entry(extreme, 4));

        ArrayList<String> xVals = new ArrayList<String>();
        // Air-quality labels replace whatever mParties held before.
        mParties = new String[] {
                context.getResources().getString(R.string.very_low),
                context.getResources().getString(R.string.low),
                context.getResources().getString(R.string.moderate),
                context.getResources().getString(R.string.high),
                context.getResources().getString(R.string.very_high)
        };
        xVals.add(mParties[0]+" "+String.valueOf(Math.round(quietPercentage))+" %");
        xVals.add(mParties[1]+" "+String.valueOf(Math.round(normalPercentage))+" %");
        xVals.add(mParties[2]+" "+String.valueOf(Math.round(loudPercentage))+" %");
        xVals.add(mParties[3]+" "+String.valueOf(Math.round(veryloudPercentage))+" %");
        xVals.add(mParties[4]+" "+String.valueOf(Math.round(extremePercentage))+" %");

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        setPieDataSetProperties(dataSet);
        PieData data = new PieData(xVals, dataSet);
        setPieDataProperties(data);
        return data;
    }

    /**
     * Map-based air variant. Unlike the map-based noise method, it applies the same minimum-1 and
     * remainder rounding as the list-based noise method, so whenever any count is positive the
     * legend percentages add up to 100. All five keys must be present.
     */
    public PieData getAirPieChartDistribution(HashMap<String, Integer> xyvals, Constants.AVERAGE_TYPE pie_time_type) {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        HashMap<String, Float> pieChartDataHashmap = new HashMap<>();
        int  total = xyvals.get("verylow")+xyvals.get("low")+
                xyvals.get("normal")+xyvals.get("high")+xyvals.get("veryhigh");
        float veryLowPercentage = (xyvals.get("verylow") * 100)/(float)(total);
        float lowPercentage = (xyvals.get("low") * 100)/(float)(total);
        float normalPercentage = (xyvals.get("normal") * 100)/(float)(total);
        float loudPercentage = (xyvals.get("high") * 100)/(float)(total);
        float veryloudPercentage = (xyvals.get("veryhigh") * 100)/(float)(total);

        // A band with a zero count is left out, so it is labelled 0 % rather than raised to 1.
        if (veryLowPercentage > 0) pieChartDataHashmap.put("verylow", veryLowPercentage);
        if (lowPercentage > 0) pieChartDataHashmap.put("low", lowPercentage);
        if (normalPercentage > 0) pieChartDataHashmap.put("normal", normalPercentage);
        if (loudPercentage > 0) pieChartDataHashmap.put("high", loudPercentage);
        if (veryloudPercentage > 0) pieChartDataHashmap.put("veryhigh", veryloudPercentage);

        HashMap<String, Float> sorted_pieChartDataHashmap =  NumberUtils.sortByValues(pieChartDataHashmap);

        // round all but the last percentage, the last one takes the remainder up to 100
        String lastPercentageKey = "";
        int i=1;
        float totalPercentage=0f;
        // Example: shares of 0.4 %, 49.6 % and 50 %, met in that order, become 1 and 50. The last
        // band then takes 100 − 51 = 49.
        for (Map.Entry<String, Float> my : sorted_pieChartDataHashmap.entrySet()) {
            if(i<sorted_pieChartDataHashmap.entrySet().size()) {
                if(my.getValue()<1){
                    sorted_pieChartDataHashmap.put(my.getKey(), 1f);
                }else {
                    sorted_pieChartDataHashmap.put(my.getKey(), (float) (Math.round(my.getValue())));
                }
                totalPercentage+= my.getValue();
                i++;
            }
            if (i == sorted_pieChartDataHashmap.entrySet().size()) //this is the last one
                lastPercentageKey = my.getKey();

        }
        sorted_pieChartDataHashmap.put(lastPercentageKey, 100f-totalPercentage);

        // Slice values are the raw counts at fixed indexes 0..4, matching the color order.
        yVals1.add(new Entry(xyvals.get("verylow"), 0));
        yVals1.add(new Entry(xyvals.get("low"), 1));
        yVals1.add(new Entry(xyvals.get("normal"), 2));
        yVals1.add(new Entry(xyvals.get("high"), 3));
        yVals1.add(new Entry(xyvals.get("veryhigh"), 4));

        ArrayList<String> xVals = new ArrayList<String>();
        mParties = new String[] {
                context.getResources().getString(R.string.very_low),
                context.getResources().getString(R.string.low),
                context.getResources().getString(R.string.moderate),
                context.getResources().getString(R.string.high),
                context.getResources().getString(R.string.very_high)
        };
        // A band missing from the map, whether its count was zero or every count was, is shown as
        // 0 %.
        xVals.add(mParties[0]+" "+(sorted_pieChartDataHashmap.containsKey("verylow")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("verylow")))+" %":"0 %"));
        xVals.add(mParties[1]+" "+(sorted_pieChartDataHashmap.containsKey("low")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("low")))+" %":"0 %"));
        xVals.add(mParties[2]+" "+(sorted_pieChartDataHashmap.containsKey("normal")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("normal")))+" %":"0 %"));
        xVals.add(mParties[3]+" "+(sorted_pieChartDataHashmap.containsKey("high")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("high")))+" %":"0 %"));
        xVals.add(mParties[4]+" "+(sorted_pieChartDataHashmap.containsKey("veryhigh")?String.valueOf(Math.round(sorted_pieChartDataHashmap.get("veryhigh")))+" %":"0 %"));

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        setPieDataSetProperties(dataSet);
        PieData data = new PieData(xVals, dataSet);
        setPieDataProperties(data);
        return data;
    }
}
