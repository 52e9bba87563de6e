/*
 * Drives the home screen through Main. The indicator turns the pager, and the depth transformer
 * places the neighbouring pages. The what-is-new dialog appears once after an upgrade. The sound
 * page builds its day and night averages and its hourly bar chart from measurements stored through
 * MeasurementManager. The air manager returns null, without throwing, when it has no cached data
 * and may not use the network. Looper time is advanced by hand, through tap here and until in
 * Pages, so that asynchronous work and animations finish before each assertion.
 */
package fr.inria.mimove.quantifiedself.features.home;

import static fr.inria.mimove.quantifiedself.features.home.Pages.home;
import static fr.inria.mimove.quantifiedself.features.home.Pages.page;
import static fr.inria.mimove.quantifiedself.features.home.Pages.text;
import static fr.inria.mimove.quantifiedself.features.home.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.home.ui.AirFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.SoundFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.UrbanPollutionFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen: the pager, what is new, the sound page; no air data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** A tap on the view at x, then frames drawn while the pager scrolls. */
	static void tap(View view, float x) {
		// The down and up events land at y = 1, 50 ms apart, so the indicator sees a tap rather
		// than a drag.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
		View root = view.getRootView();
		// The off-screen bitmap is the size of the root view, so the whole hierarchy can be drawn
		// each frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty frames of 16 ms give about 960 ms of looper time. Drawing the root each frame lets
		// work done at draw time, such as the pager's scroll, move forward as it does on screen.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	@Test
	public void homeShowsTodayAndThreePagesTurnedByTheIndicator() throws Exception {
		Main main = Host.start().get();
		View view = home(main).getView();
		assertEquals(DateUtils.getLocaleDay(new Date(), main), text(view, R.id.home_current_day));
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		View indicator = view.findViewById(R.id.indicator);
		// A tap at 90% of the indicator's width moves one page right and one at 10% moves one page
		// left: 0 to 1, 1 to 2, then 2 back to 1.
		int[] taps = { 9, 9, 1 }, pages = { 1, 2, 1 };
		for (int i = 0; i < 3; i++) {
			tap(indicator, indicator.getWidth() * taps[i] / 10f);
			assertEquals(pages[i], pager.getCurrentItem());
		}
		assertTrue(page(main, 0) instanceof UrbanPollutionFragment && page(main, 1) instanceof AirFragment
				&& page(main, 2) instanceof SoundFragment);
		// the depth transformer: the page on the right waits small and transparent underneath
		assertEquals(1f, page(main, 0).getView().getAlpha(), 0);
		assertEquals(1f, page(main, 1).getView().getScaleX(), 0);
		assertEquals(0f, page(main, 2).getView().getAlpha(), 0);
		// The tolerance allows for the float arithmetic behind the 0.75 scale.
		assertEquals(0.75f, page(main, 2).getView().getScaleX(), 0.001f);
	}

	/** An update (not a first start) to another version shows what is new; the next start does not. */
	@Test
	public void whatIsNewShowsOncePerVersion() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// All first-start flags are false and the stored version is 0.9, so the launch is seen as
		// an upgrade and not a fresh install.
		prefs.edit().putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("data_transfer_ambiciti", false).putBoolean("first_install_marshmalllow", false)
				.putString("current_version", "0.9").commit();
		Host.start();
		// The second start must not show the dialog again, because the first start has already
		// recorded the new version.
		Host.start();
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(android.R.id.message);
			// Only dialogs whose message begins with the what-is-new text are counted, so other
			// dialogs shown at start do not affect the count.
			if (message != null && message.getText().toString().startsWith("This version measures"))
				shown++;
		}
		assertEquals(1, shown);
		assertEquals("1.0", prefs.getString("current_version", ""));
	}

	static void measured(float db, Calendar at, int hoursBefore) {
		// The Calendar is cloned, so moving the time back does not shift the caller's Calendar.
		Calendar c = (Calendar) at.clone();
		c.add(Calendar.HOUR_OF_DAY, -hoursBefore);
		Measurement m = new Measurement(db);
		m.set_startTime(DateUtils.getDateInDBFormat(c.getTime()));
		MeasurementManager.getInstance().insertMeasurement(-1, m, false);
	}

	/**
	 * Two measurements this hour (60 and 70 dB), one 12 hours ago inside the sleeping hours (50 dB),
	 * one 30 hours ago (90 dB); the user's bias is 2 dB.
	 */
	@Test
	public void soundPageShowsTheDayAsHoursAndTheDayAndNightAverages() throws Exception {
		Application app = Host.device();
		Calendar now = Calendar.getInstance();
		// Zeroing the seconds means adding one second further down keeps both measurements in the
		// same hour while giving them different start times.
		now.set(Calendar.SECOND, 0);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		// SleepStart and SleepEnd are both set 12 hours from now. The 50 dB measurement taken 12
		// hours ago therefore falls in the night, and the current hour is in the day.
		String night = (hour + 12) % 24 + ":00";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bias", "2").putString("biasSource", "user")
				.putString("SleepStart", night).putString("SleepEnd", night).commit();
		// MeasurementManager is initialised before anything is inserted, because measured() goes
		// through its singleton.
		MeasurementManager.getInstance().init(app);
		measured(60, now, 0);
		now.add(Calendar.SECOND, 1);
		measured(70, now, 0);
		measured(50, now, 12);
		measured(90, now, 30);

		ActivityController<Main> ctl = Host.start();
		Main main = ctl.get();
		((ViewPager) home(main).getView().findViewById(R.id.pager)).setCurrentItem(2, false);
		final View page = page(main, 2).getView();
		final BarChart chart = (BarChart) page.findViewById(R.id.chartSound);
		// The page loads its data asynchronously. The wait ends once the day minimum is no longer
		// "-" and the chart has data.
		until(() -> !"-".equals(text(page, R.id._TV_DayMin)) && chart.getData() != null);
		assertEquals(View.VISIBLE, page.getVisibility());

		// day: (60 + 70) / 2 - 2, very loud for a day; night: 50 - 2, normal; 30 hours ago is out
		assertEquals("63", text(page, R.id._TV_DayMin));
		assertEquals(ColorUtils.getThreshold4Color(), ((CircleImageView) page.findViewById(R.id.dayImageView)).getCircleBackgroundColor());
		assertEquals("48", text(page, R.id._TV_DayMax));
		assertEquals(ColorUtils.getThreshold2Color(), ((CircleImageView) page.findViewById(R.id.nightImageView)).getCircleBackgroundColor());

		// today's bars: this hour's is the energy mean less the bias, 10 log10((10^6 + 10^7) / 2) - 2
		IBarDataSet bars = chart.getData().getDataSets().get(0);
		// Before noon, the hour 12 hours back belongs to yesterday, so only the current hour has a
		// bar.
		assertEquals(hour >= 12 ? 2 : 1, bars.getEntryCount());
		// 10 log10((10^6 + 10^7) / 2) = 10 log10(5.5 * 10^6) ≈ 67.40, and subtracting the 2 dB
		// bias gives 65.40.
		assertEquals(65.40f, bars.getEntryForXIndex(hour).getVal(), 0.01f);
		BarEntry earlier = bars.getEntryForXIndex(hour - 12);
		if (hour >= 12)
			assertEquals(48f, earlier.getVal(), 0.01f);
		else
			assertNull(earlier);
		// The chart's first limit line marks the current hour.
		assertEquals(hour, chart.getXAxis().getLimitLines().get(0).getLimit(), 0);

		// 80 dB more in today's hour stored last (the rows are averaged in stored order); back on the
		// page, its bar is 10 log10((10^5 + 10^8) / 2) - 2, or before noon 10 log10((10^6 + 10^7 + 10^8) / 3) - 2
		int last = hour >= 12 ? hour - 12 : hour;
		measured(80, now, hour - last);
		// The chart's current data object is kept so the wait can tell when a reload replaces it.
		final BarData shown = chart.getData();
		// Pausing and resuming makes the page read the database again.
		ctl.pause().resume();
		until(() -> chart.getData() != shown);
		assertEquals(hour >= 12 ? 74.99f : 73.68f, chart.getData().getDataSets().get(0).getEntryForXIndex(last).getVal(), 0.01f);
	}

	/** At UTC+0, a place with nothing cached, the network not to be used: no index rather than a crash. */
	@Test
	public void noCachedAirDataAndNoNetworkGiveNoIndex() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is changed for the whole JVM. It is restored in the finally block
		// so that later tests keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			AQManager.getInstance().init(Host.device());
			// The coordinates are arbitrary. The test only checks that the result is null, with no
			// exception.
			assertNull(AQManager.getInstance().getLocalTimezoneAQLocationInfos(45.19f, 5.72f, new Date(), null, true));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
