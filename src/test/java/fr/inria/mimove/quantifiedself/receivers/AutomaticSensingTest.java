package fr.inria.mimove.quantifiedself.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalrebex.crowdsource.core.GoFlowManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;

/** Settings on: the alarms fire, the background service records, stores and pushes; off: no alarm is left. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticSensingTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Lets the mic's recording go on once the service and what it started have run. */
	static CountDownLatch go;

	/** A steady tone of the given amplitude at the mic. */
	static void sound(final int amplitude) {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			long read = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++, read++)
					data[offset + i] = (short) ((read % 2 == 0 ? 1 : -1) * amplitude);
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
	}

	/**
	 * Runs the sensing service as the system does for the given intent, and the activity
	 * recognition it starts, then {@code during} the recording; returns the stored measurements
	 * once one more is stored or 2 s passed.
	 */
	static List<Measurement> sense(Intent service, Runnable during) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MeasurementManager.getInstance().init(app);
		int before = MeasurementManager.getInstance().loadLatestMeasurements("ASC").size();
		go = new CountDownLatch(1);
		Robolectric.buildService(MeasurementsService.class, service).create().startCommand(0, 1);
		Intent recognition = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(ActivityRecognitionIntentService.class, recognition).create().handleIntent();
		if (during != null)
			during.run();
		go.countDown();
		List<Measurement> stored = null;
		for (int i = 0; i < 200; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			stored = MeasurementManager.getInstance().loadLatestMeasurements("ASC");
			if (stored.size() > before)
				break;
		}
		return stored;
	}

	/** The content of the one push kept or sent, as JSON. */
	static JsonObject pushed() {
		String[] ids = GoFlowManager.getSingleton().entryDB.getOlderIDs(System.currentTimeMillis() + 1);
		assertEquals(1, ids.length);
		return JsonParser.parseString(GoFlowManager.getSingleton().entryDB.getEntry(ids[0]).getContent()).getAsJsonObject();
	}

	@Test
	public void settingOnSensesInTheBackgroundAndOffStopsTheAlarms() throws Exception {
		Host.start();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("automatic_sensing", true).commit();
		List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
		assertEquals(2, armed.size());
		ShadowAlarmManager.ScheduledAlarm sound = armed.get(0).interval == Constants.AUTOMATIC_SENSING_PERIOD ? armed.get(0) : armed.get(1);

		// the user walks
		Location walking = new Location(LocationManager.GPS_PROVIDER);
		walking.setLatitude(45.19);
		walking.setLongitude(5.72);
		walking.setAccuracy(5);
		walking.setSpeed(1.4f);
		walking.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(walking);
		sound(1000);
		sound.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Measurement> stored = sense(shadowOf(app).getNextStartedService(), null);

		assertEquals(1, stored.size());
		assertEquals(60, stored.get(0).get_noiseAverage(), 0.01);
		assertEquals(45.19, stored.get(0).get_location().getLatitude(), 1e-4);
		JsonObject value = pushed().getAsJsonObject("crowdSourcedValue");
		assertEquals("automatic", value.get("measurementType").getAsString());
		assertEquals("Walking", value.get("recogActivity").getAsString());
		assertEquals("internal", value.get("micInfo").getAsString());

		prefs.edit().putBoolean("automatic_sensing", false).commit();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
