package fr.inria.mimove.quantifiedself.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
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
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.SoundFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.UrbanPollutionFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen without the servers: the pager, what is new, the sound page, no air data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static HomeFragment home(Main main) {
		return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
	}

	static void tap(View view, float x) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
		// the pager scrolls as it is drawn, frame by frame
		View root = view.getRootView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void homeShowsTodayAndThreePagesTurnedByTheIndicator() throws Exception {
		Main main = Host.start().get();
		View view = home(main).getView();
		assertEquals(DateUtils.getLocaleDay(new Date(), main), ((TextView) view.findViewById(R.id.home_current_day)).getText().toString());

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		View indicator = view.findViewById(R.id.indicator);
		tap(indicator, indicator.getWidth() * 0.9f);
		assertEquals(1, pager.getCurrentItem());
		tap(indicator, indicator.getWidth() * 0.9f);
		assertEquals(2, pager.getCurrentItem());
		tap(indicator, indicator.getWidth() * 0.1f);
		assertEquals(1, pager.getCurrentItem());

		// the depth transformer: the page on the right waits small and transparent underneath
		List<Fragment> pages = home(main).getChildFragmentManager().getFragments();
		assertTrue(pages.get(0) instanceof UrbanPollutionFragment && pages.get(1) instanceof AirFragment
				&& pages.get(2) instanceof SoundFragment);
		assertEquals(1f, pages.get(0).getView().getAlpha(), 0);
		assertEquals(1f, pages.get(1).getView().getScaleX(), 0);
		assertEquals(0f, pages.get(2).getView().getAlpha(), 0);
		assertEquals(0.75f, pages.get(2).getView().getScaleX(), 0.001f);
	}

	/** An update (not a first start) to another version shows what is new; the next start does not. */
	@Test
	public void whatIsNewShowsOncePerVersion() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("data_transfer_ambiciti", false).putBoolean("first_install_marshmalllow", false)
				.putString("current_version", "0.9").commit();
		Host.start();
		Host.start();
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().startsWith("This version measures"))
				shown++;
		}
		assertEquals(1, shown);
		assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("current_version", ""));
	}

	static void measured(float db, Calendar at) {
		Measurement m = new Measurement(db);
		m.set_startTime(DateUtils.getDateInDBFormat(at.getTime()));
		MeasurementManager.getInstance().insertMeasurement(-1, m, false);
	}

	static Calendar hoursAgo(Calendar base, int hours) {
		Calendar c = (Calendar) base.clone();
		c.add(Calendar.HOUR_OF_DAY, -hours);
		return c;
	}

	/**
	 * Two measurements this hour (60 and 70 dB), one 12 hours ago inside the sleeping hours (50 dB),
	 * one 30 hours ago (90 dB); the user's bias is 2 dB.
	 */
	@Test
	public void soundPageShowsTheDayAsHoursAndTheDayAndNightAverages() throws Exception {
		Application app = Host.device();
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		String night = "" + hoursAgo(now, 12).get(Calendar.HOUR_OF_DAY);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bias", "2").putString("biasSource", "user")
				.putString("SleepStart", night).putString("SleepEnd", night).commit();
		MeasurementManager.getInstance().init(app);
		measured(60, now);
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.SECOND, 1);
		measured(70, later);
		measured(50, hoursAgo(now, 12));
		measured(90, hoursAgo(now, 30));

		Main main = Host.start().get();
		HomeFragment home = home(main);
		((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(2, false);
		View page = home.getChildFragmentManager().getFragments().get(2).getView();
		final TextView day = (TextView) page.findViewById(R.id._TV_DayMin);
		final BarChart chart = (BarChart) page.findViewById(R.id.chartSound);
		until(() -> !"-".equals(day.getText().toString()) && chart.getData() != null);
		assertEquals(View.VISIBLE, page.getVisibility());

		// day: (60 + 70) / 2 - 2, very loud for a day; night: 50 - 2, normal; the 90 dB of yesterday
		// is out of the last 24 hours
		assertEquals("63", day.getText().toString());
		assertEquals(ColorUtils.getThreshold4Color(), ((CircleImageView) page.findViewById(R.id.dayImageView)).getCircleBackgroundColor());
		assertEquals("48", ((TextView) page.findViewById(R.id._TV_DayMax)).getText().toString());
		assertEquals(ColorUtils.getThreshold2Color(), ((CircleImageView) page.findViewById(R.id.nightImageView)).getCircleBackgroundColor());

		// this hour's bar is the energy mean less the bias: 10 log10((10^6 + 10^7) / 2) - 2
		IBarDataSet bars = chart.getData().getDataSets().get(0);
		BarEntry current = null, earlier = null;
		for (int i = 0; i < bars.getEntryCount(); i++) {
			BarEntry e = bars.getEntryForIndex(i);
			if (e.getXIndex() == hour)
				current = e;
			else if (e.getXIndex() == hour - 12)
				earlier = e;
			else
				throw new AssertionError("a bar at " + e.getXIndex());
		}
		assertEquals(65.40f, current.getVal(), 0.01f);
		if (hour >= 12)
			assertEquals(48f, earlier.getVal(), 0.01f);
		else
			assertNull(earlier);
		assertEquals(hour, chart.getXAxis().getLimitLines().get(0).getLimit(), 0);
	}
	/** Offline with nothing cached, at UTC+0: no air index, and the refresh button tells so. */
	@Test
	public void withNoAirDataTheRefreshShowsNoConnection() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Main main = Host.start().get();
			assertNull(AQManager.getInstance().getLocalTimezoneAQLocationInfos((float) Host.LAT, (float) Host.LNG, new Date(), null, false));
			final FloatingActionButton refresh = (FloatingActionButton) home(main).getChildFragmentManager().getFragments().get(0)
					.getView().findViewById(R.id._BT_RefreshNow);
			refresh.performClick();
			until(() -> shadowOf(refresh.getDrawable()).getCreatedFromResId() == R.drawable.ic_no_connection);
			assertEquals(R.drawable.ic_no_connection, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
