/*
 * Drives the home screen's air-quality views under Robolectric in the Paris zone and compares what
 * they show with what the air-quality service returns. served fetches the service's reply for
 * today's UTC day and picks one pollutant's value for the current UTC hour. Each test calls it
 * only after the screen's own lookup has finished, waiting with Pages.until. The @Before and
 * @After pair swaps the default zone and restores it, because the screen works in local hours
 * while served indexes by UTC hour.
 */
package fr.inria.mimove.quantifiedself.features.home;

import static fr.inria.mimove.quantifiedself.features.home.Pages.home;
import static fr.inria.mimove.quantifiedself.features.home.Pages.page;
import static fr.inria.mimove.quantifiedself.features.home.Pages.text;
import static fr.inria.mimove.quantifiedself.features.home.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.home.ui.Pollutant1DetailFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.Pollutant2DetailFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.Pollutant3DetailFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.PollutantDetailActivity;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The air parts of the home screen, on the air-quality replacement, for a user in Paris. */
@RunWith(RobolectricTestRunner.class)
public class AirQualityTest {

	/**
	 * Query fragment for the host's position; the float casts print each coordinate with float
	 * precision rather than double precision.
	 */
	private static final String AT = "lat=" + (float) Host.LAT + "&lng=" + (float) Host.LNG;
	/**
	 * The default zone found before each test, which back() puts back so later tests keep it.
	 */
	private TimeZone zone;

	/** A zone ahead of UTC: the local day is stitched from two UTC days. */
	@Before
	public void paris() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
	}

	@After
	public void back() {
		TimeZone.setDefault(zone);
	}

	/** What the replacement serves for this UTC hour at a place, for a pollutant code. */
	static float served(String place, int pollutant) throws Exception {
		// Both the service day and the hour index come from UTC, not from the Paris default zone
		// set for the test.
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		// pollutant=0 is sent whatever code is asked for; the loop below picks the wanted code out
		// of the reply's pollutants list.
		URL url = new URL("https://api.airquality.example/aq/getAQInfo?" + place + "&pollutant=0&day="
				+ now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
		// Reads the whole reply into memory; a network failure raises an exception and fails the
		// test.
		String reply = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The reply's result field is itself a JSON string, so it is parsed a second time, and the
		// first element of that array holds the place's pollutants.
		JsonObject info = JsonParser.parseString(JsonParser.parseString(reply).getAsJsonObject().get("result").getAsString())
				.getAsJsonArray().get(0).getAsJsonObject();
		// hourlyConcentration is a comma-separated string with one value per hour; at 14:xx UTC,
		// for example, entry index 14 is returned.
		for (JsonElement p : info.getAsJsonArray("pollutants"))
			if (p.getAsJsonObject().get("pollutant").getAsInt() == pollutant)
				return Float.parseFloat(p.getAsJsonObject().get("hourlyConcentration").getAsString().split(",")[now.getHour()]);
		// Reached only when the reply lists no pollutant with the requested code.
		throw new AssertionError("no pollutant " + pollutant);
	}

	@Test
	public void refreshShowsTheIndexOfThisHourAndKeepsIt() throws Exception {
		Main main = Host.start().get();
		View today = page(main, 0).getView();
		// Pressing refresh must disable the button at once; the drawable switching to ic_done
		// marks the end of the refresh.
		final FloatingActionButton refresh = (FloatingActionButton) today.findViewById(R.id._BT_RefreshNow);
		refresh.performClick();
		assertFalse(refresh.isEnabled());
		// The shadow records which resource the drawable was built from, so the wait compares that
		// resource id rather than the drawable itself.
		until(() -> shadowOf(refresh.getDrawable()).getCreatedFromResId() == R.drawable.ic_done);

		// Code 0 is the index the circular view shows; it is rounded and compared as text.
		int aqi = Math.round(served(AT, 0));
		assertEquals("" + aqi, text(today.findViewById(R.id.airCircularView), R.id.pollutionLevelTextView));
		String updated = text(today, R.id.airTimeTextView);
		assertTrue(updated.startsWith("Last update: "));
		// The same index is kept as AQI_REFRESH_VALUE; the default of -1 makes a missing key fail
		// the check.
		assertEquals(aqi, Math.round(PreferenceManager.getDefaultSharedPreferences(main).getFloat("AQI_REFRESH_VALUE", -1)));

		// kept: the next start shows it at once, with the time kept beside it, or the time of its
		// own lookup on resume, which may land in a later minute
		String kept = PreferenceManager.getDefaultSharedPreferences(main).getString("AQI_REFRESH_TIME", null);
		// Accepted labels are the stored refresh time plus one label per minute from the restart
		// until now.
		Set<String> times = new HashSet<>();
		times.add("Last update: " + DateUtils.getTimeString(main, DateUtils.parseDateInDBFormat(kept)));
		// Current time truncated to the whole minute, so 12:34:56.789 becomes 12:34:00.000 and the
		// minute in which the restart begins is included.
		long from = System.currentTimeMillis() / 60000 * 60000;
		// A second start of Main must show the kept index without any press of refresh.
		today = page(Host.start().get(), 0).getView();
		assertEquals("" + aqi, text(today.findViewById(R.id.airCircularView), R.id.pollutionLevelTextView));
		String shown = text(today, R.id.airTimeTextView);
		// Steps one minute at a time up to the current time, which covers a lookup on resume that
		// lands in a later minute.
		for (long t = from; t <= System.currentTimeMillis(); t += 60000)
			times.add("Last update: " + DateUtils.getTimeString(main, new Date(t)));
		assertTrue(shown + " not in " + times, times.contains(shown));
	}

	/** One measurement now, here: this hour's bar holds the index here, under the area's. */
	@Test
	public void airPageShowsThePollutantsNowAndTheHourlyIndexWhereMeasured() throws Exception {
		Application app = Host.device();
		MeasurementManager.getInstance().init(app);
		// A measurement placed at the host's position, inserted before Main starts so that this
		// hour has a value measured here.
		Measurement m = new Measurement(60);
		LocationObject here = new LocationObject();
		here.setLatitude(Host.LAT);
		here.setLongitude(Host.LNG);
		m.set_location(here);
		MeasurementManager.getInstance().insertMeasurement(-1, m, false);

		Main main = Host.start().get();
		((ViewPager) home(main).getView().findViewById(R.id.pager)).setCurrentItem(1, false);
		// The air views live on page 1 of the home pager, which is switched without animation just
		// before this.
		final View air = page(main, 1).getView();
		final BarChart chart = (BarChart) air.findViewById(R.id.chartAir);
		// The hour in the Paris default zone; it indexes the chart's 24 bars.
		final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Waits until the ozone text no longer starts with "-", and the stacked bars hold a
		// personal value at this hour and an area value at the next hour; the modulo 24 makes hour
		// 23 check hour 0.
		until(() -> !text(air, R.id.o3Value).startsWith("-") && chart.getData() != null
				&& chart.getData().getDataSets().get(0).getEntryForXIndex(hour).getVals()[0] > 0
				&& chart.getData().getDataSets().get(0).getEntryForXIndex((hour + 1) % 24).getVals()[1] > 0);

		assertEquals(View.VISIBLE, air.getVisibility());
		// The rows show pollutant codes 1, 2 and 5, each rounded and followed by the unit.
		assertEquals(Math.round(served(AT, 1)) + " µg/m3", text(air, R.id.no2Value));
		assertEquals(Math.round(served(AT, 2)) + " µg/m3", text(air, R.id.pmValue));
		assertEquals(Math.round(served(AT, 5)) + " µg/m3", text(air, R.id.o3Value));
		assertTrue(text(air, R.id.lastUpdatePollutants).startsWith("Last update: "));

		// Each bar stacks two values: index 0 is the personal index and index 1 is the area's
		// excess over it.
		BarDataSet bars = (BarDataSet) chart.getData().getDataSets().get(0);
		// personal is what is served at the host's position; area is what is served for the
		// city-average query.
		float personal = served(AT, 0), area = served("city=city_average&lat=48.86&lng=2.35", 0);
		// Only this hour's bar holds a personal value, and every other hour must be zero within
		// 0.01.
		for (int h = 0; h < 24; h++)
			assertEquals(h == hour ? personal : 0, bars.getEntryForXIndex(h).getVals()[0], 0.01f);
		// The second stack is the area index minus the personal index, floored at 0: area 40 with
		// personal 55 gives 0, and area 55 with personal 40 gives 15.
		assertEquals(Math.max(area - personal, 0), bars.getEntryForXIndex(hour).getVals()[1], 0.01f);
		assertEquals("In Paris Right Bank", bars.getStackLabels()[1]);
		// The x axis's first limit line marks the current local hour.
		assertEquals(hour, chart.getXAxis().getLimitLines().get(0).getLimit(), 0);

		// a new process, offline, finds the area's index in its cache, where it was stored
		Field one = AQManager.class.getDeclaredField("singleton");
		one.setAccessible(true);
		one.set(null, null);
		AQManager.getInstance().init(app);
		Location l = new Location("gps");
		l.setLatitude(Host.LAT);
		l.setLongitude(Host.LNG);
		// Looks up the region's info for the current local calendar at the host's position.
		AQLocation cached = AQManager.getInstance().getLocalTimezoneAQLocationInfosRegion(Calendar.getInstance(), l, true);
		assertEquals("paris-rive-droite", cached.getCity());
		assertEquals(0, cached.getPollutants()[0].getPolutantCode());
		// The cached hours are indexed by local time, so the local hour must hold the area value
		// served for the current UTC hour; 15:00 in Paris in winter, for example, is 14:00 UTC.
		assertEquals(area, cached.getPollutants()[0].getHourlyConcentration()[hour], 0.01f);
	}

	@Test
	public void eachPollutantRowOpensItsTabOfDetails() throws Exception {
		Main main = Host.start().get();
		((ViewPager) home(main).getView().findViewById(R.id.pager)).setCurrentItem(1, false);
		// Row i must open the details screen on tab i and show the fragment class at the same
		// index.
		int[] rows = { R.id.no2Layout, R.id.pmLayout, R.id.o3Layout };
		Class<?>[] pages = { Pollutant1DetailFragment.class, Pollutant2DetailFragment.class, Pollutant3DetailFragment.class };
		for (int i = 0; i < 3; i++) {
			page(main, 1).getView().findViewById(rows[i]).performClick();
			// Each click starts the details activity from Main; it is built from that start before
			// the pager is checked.
			PollutantDetailActivity details = Host.follow(main);
			ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
			assertEquals(i, pager.getCurrentItem());
			// Fetches the fragment at position i from the adapter; it must be the expected class
			// and already resumed.
			Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertTrue(pages[i].isInstance(shown) && shown.isResumed());
		}
	}
}
