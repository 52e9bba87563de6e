package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.ListView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.journey.ui.MainExperimentFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneyAirQualityTest {

	/**
	 * The test replaces the microphone's source. This resets it so later tests start without it.
	 */
	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * On a phone an hour east of UTC, a journey opened again shows with each sample the air quality index
	 * that the air-quality service gives for its place at the UTC hour of the sample: first as downloaded,
	 * then, at the next opening, from what the download stored. The same on a phone five hours west of
	 * UTC, whose local day ends on the next UTC day.
	 */
	@Test
	public void eachSampleShowsTheAirQualityOfItsPlaceAndHour() throws Exception {
		// The default time zone is JVM-wide. Each call sets it before the journey whose samples it
		// stamps.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		Main main = journeys();
		samplesShowTheirAirQuality(main, "Walk");
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
		samplesShowTheirAirQuality(main, "Ride");
	}

	/** Takes two samples in a new journey, a place apart, then opens it twice and checks each sample's index. */
	private static void samplesShowTheirAirQuality(Main main, String name) throws Exception {
		Host.locate(Host.LAT, Host.LNG);
		// The interval is 60 s, which wake(view, 60) below matches to trigger the second sample.
		ExperimentView view = open(main, name, false, "60");
		final MainExperimentFragment page = (MainExperimentFragment) view.adapter.getRegisteredFragment(0);
		final ListView list = (ListView) page.getView().findViewById(R.id.listView);
		sound(3000);
		page.startAutomaticButton.performClick();
		until(() -> list.getAdapter().getCount() == 1);
		// The second sample is taken a place away from the first, so each row asks for its own
		// position.
		Host.locate(Host.LAT + 0.02, Host.LNG + 0.03);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 2);
		// This click stops automatic sampling. wake(view, 0) then fires the alarm still scheduled.
		page.startAutomaticButton.performClick();
		wake(view, 0);
		view.onBackPressed();
		// Back asks whether to send, and the negative button leaves without sending.
		press(DialogInterface.BUTTON_NEGATIVE);
		answer(main, opened, view);

		// The first opening shows downloaded indexes and the second shows stored ones. Both must
		// match the service.
		for (int opening = 0; opening < 2; opening++) {
			view = show(main, 0);
			final ListView again = (ListView) view.adapter.getRegisteredFragment(0).getView().findViewById(R.id.listView);
			// "--" is shown until a row's index has arrived.
			until(() -> !"--".equals(row(again, 0, R.id.aqi).getText().toString()) && !"--".equals(row(again, 1, R.id.aqi).getText().toString()));
			for (int i = 0; i < 2; i++) {
				Measurement m = MeasurementManager.getInstance().getExMeasurementById(Long.parseLong(row(again, i, R.id.measurementId).getText().toString()));
				// The service gives a float and the row shows it rounded, e.g. 41.6 shows as "42".
				assertEquals(String.valueOf(Math.round(served(m))), row(again, i, R.id.aqi).getText().toString());
			}
			view.onBackPressed();
			press(DialogInterface.BUTTON_NEGATIVE);
			answer(main, opened, view);
		}
	}

	/** The index the replacement serves for the sample's place at its UTC hour, asked for on its own. */
	private static float served(Measurement m) throws Exception {
		// The day and hour are both taken in UTC, not the phone's zone. For example, 23:30 in
		// Bogota (UTC-5) asks for the next day's list and reads its fifth value, hour 4.
		Date when = DateUtils.parseDateInDBFormat(m.get_startTime());
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTime(when);
		JSONObject position = new JSONObject().put("daydate", day.format(when))
				.put("lat", (float) m.get_location().getLatitude()).put("lng", (float) m.get_location().getLongitude());
		String reply = ApplicationUtils.sendGetRequest("https://api.airquality.example", "aq/getAQInfos",
				"?positions=" + new JSONArray().put(position) + "&pollutant=0", null);
		JSONObject info = new JSONArray(new JSONObject(reply).getString("result")).getJSONArray(0).getJSONObject(0);
		JSONArray pollutants = info.getJSONArray("pollutants");
		for (int i = 0; i < pollutants.length(); i++)
			if (pollutants.getJSONObject(i).getInt("pollutant") == 0)
				return Float.parseFloat(pollutants.getJSONObject(i).getString("hourlyConcentration").split(",")[utc.get(Calendar.HOUR_OF_DAY)]);
		// Pollutant 0 is absent from the reply.
		throw new AssertionError("no AQI in " + reply);
	}
}
