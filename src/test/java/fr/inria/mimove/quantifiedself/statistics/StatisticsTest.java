package fr.inria.mimove.quantifiedself.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private Main main;

	/**
	 * Today: 60 and 70 dB at 8 h at two places in Paris, 50 dB at 17 h with no fix; the device's bias
	 * is 2.5 dB. The day is the energy mean 10*log10((1e6+1e7+1e5)/3) - 2.5 = 63.2 dB, hour 8 is
	 * 10*log10(5.5e6) - 2.5 = 64.9 dB; the air figures are those the air-quality replacement gives
	 * for the two places (aq/getAQInfos, or aq/getAQInfo when the home screen stored them first).
	 */
	@Test
	public void dayFiguresChartsAndTheCacheOfOldDays() throws Exception {
		main = Host.start().get();
		Calendar today = Calendar.getInstance();
		store(at(today, 8, 10), 60, 48.86, 2.34);
		store(at(today, 8, 40), 70, 48.85, 2.36);
		// Latitude and longitude 0 stand for no fix, so this measurement counts for noise only,
		// not for the air figures.
		store(at(today, 17, 20), 50, 0, 0);

		main.findViewById(R.id.statistics).performClick();
		load();
		// 63.2 dB is shown rounded to 63.
		assertEquals("Noise of the day: 63 dB(A)", text(R.id.statisticsDayNoise));
		// Bars show the level less the 2.5 dB bias: the 17 h one is 50 - 2.5 = 47.5.
		assertEquals(Arrays.asList("8=64.9", "17=47.5"), bars(R.id.statisticsNoiseBars));
		// 57.5, 67.5 and 47.5 dB: one each in the normal, loud and very loud bands
		assertEquals(Arrays.asList("Quiet 0 %", "Normal 33 %", "Loud 33 %", "Very loud 33 %", "Extreme 0 %"),
				pie(R.id.statisticsNoisePie).getData().getXVals());
		// the two located measurements, at 8 h
		List<String> aqiBars = bars(R.id.statisticsAqiBars);
		// Both located measurements fall in hour 8, and the 17 h one has no fix, so there is a
		// single air bar.
		assertEquals(1, aqiBars.size());
		assertTrue(aqiBars.get(0).startsWith("8="));
		// With one bar, the day's index is that bar's value, so the test reads it from the chart
		// rather than fixing the service's numbers.
		float aqi = ((BarChart) main.findViewById(R.id.statisticsAqiBars)).getData().getYMax();
		assertEquals("Air quality index of the day: " + Math.round(aqi), text(R.id.statisticsDayAqi));
		// The air pie counts measurements, here the two located ones.
		assertEquals(2, total(pie(R.id.statisticsAqiPie)), 0);

		// a day with no measurement
		Calendar empty = Calendar.getInstance();
		// Four days back holds no measurement, and being older than 48 hours it also goes through
		// the cache.
		empty.add(Calendar.DAY_OF_YEAR, -4);
		pick(empty);
		assertEquals("Noise of the day: -", text(R.id.statisticsDayNoise));
		assertEquals("Air quality index of the day: -", text(R.id.statisticsDayAqi));
		for (int section : new int[] { R.id.statisticsNoiseBarsLayout, R.id.statisticsAqiBarsLayout,
				R.id.statisticsNoisePieLayout, R.id.statisticsAqiPieLayout })
			assertEquals(View.GONE, main.findViewById(section).getVisibility());

		// Days older than 48 hours are computed once and then read back from the statistics database;
		// recent days are always computed again. Marseille has no air data.
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DAY_OF_YEAR, -3);
		// Shown as 52.5 - 2.5 = 50 dB.
		store(at(old, 10, 0), 52.5f, 43.3, 5.4);
		pick(old);
		assertEquals("Noise of the day: 50 dB(A)", text(R.id.statisticsDayNoise));
		// With no air data, the air sections hide while the noise pie stays.
		assertEquals("Air quality index of the day: -", text(R.id.statisticsDayAqi));
		assertEquals(View.GONE, main.findViewById(R.id.statisticsAqiPieLayout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.statisticsNoisePieLayout).getVisibility());
		// Stored after the old day was first computed: the 80 dB must not show, since that day is
		// read back from the cache.
		store(at(old, 11, 0), 80, 48.86, 2.34);
		// Today is recent, so this 90 dB (87.5 after bias) must show.
		store(at(today, 9, 0), 90, 48.86, 2.34);
		pick(old);
		assertEquals("Noise of the day: 50 dB(A)", text(R.id.statisticsDayNoise));
		assertEquals(Arrays.asList("10=50.0"), bars(R.id.statisticsNoiseBars));
		pick(today);
		assertEquals(Arrays.asList("8=64.9", "9=87.5", "17=47.5"), bars(R.id.statisticsNoiseBars));
	}

	private static Calendar at(Calendar day, int hour, int minute) {
		// Cloned so that the caller's day is left unchanged.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	/** A measurement stored as sensing stores it, with the raw level and the bias of the device. */
	private static void store(Calendar at, float raw, double lat, double lng) {
		LocationObject location = new LocationObject();
		location.setLatitude(lat);
		location.setLongitude(lng);
		MeasurementManager.getInstance().insertMeasurement(-1, new Measurement("1.0", Measurement.TYPE_MANUAL, raw,
				2.5f, "dB(A)", location, DateUtils.getDateInDBFormat(at.getTime()), Constants.SENSING_DURATION_DEFAULT,
				Constants.SENSING_DURATION_DEFAULT, 0, null), true);
	}

	/** Picks the day in the date picker that the day's title opens. */
	private void pick(Calendar day) {
		main.findViewById(R.id.statisticsDay).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		load();
	}

	private void load() {
		// Runs what the click posted, then waits on Host.until for the progress view to hide,
		// which marks the end of the load.
		ShadowLooper.idleMainLooper();
		Host.until(() -> main.findViewById(R.id.statisticsProgress).getVisibility() == View.GONE);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** "hour=level" of each bar shown, or nothing when the section is hidden. */
	private List<String> bars(int id) {
		List<String> bars = new ArrayList<>();
		BarChart chart = (BarChart) main.findViewById(id);
		// A GONE section is not shown, so it gives an empty list.
		if (!chart.isShown())
			return bars;
		IDataSet<? extends Entry> set = chart.getData().getDataSets().get(0);
		for (int i = 0; i < set.getEntryCount(); i++)
			bars.add(set.getEntryForIndex(i).getXIndex() + "=" + Math.round(set.getEntryForIndex(i).getVal() * 10) / 10f);
		return bars;
	}

	private PieChart pie(int id) {
		PieChart chart = (PieChart) main.findViewById(id);
		// Fails at once when the pie's section is hidden.
		assertTrue(chart.isShown());
		return chart;
	}

	private static float total(PieChart chart) {
		float total = 0;
		IDataSet<? extends Entry> set = chart.getData().getDataSets().get(0);
		for (int i = 0; i < set.getEntryCount(); i++)
			total += set.getEntryForIndex(i).getVal();
		return total;
	}
}
