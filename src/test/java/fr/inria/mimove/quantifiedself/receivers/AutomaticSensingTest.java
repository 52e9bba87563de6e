/*
 * Checks automatic sensing end to end under Robolectric. Turning the automatic_sensing preference
 * on arms two repeating alarms. Firing the sound alarm starts MeasurementsService, which, given a
 * simulated GPS fix and a steady tone at the shadow microphone, stores one measurement and pushes
 * it to the crowdsourcing server. Firing the air alarm makes AirMeasurementService cache the AQI
 * for the current place. The shared latch go holds every microphone read until sense() has started
 * both services.
 */
package fr.inria.mimove.quantifiedself.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.dalrebex.Replacements;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;
import fr.inria.mimove.quantifiedself.services.AirMeasurementService;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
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
		// Removes the audio source that sound() installed, so later tests do not read this tone.
		ShadowAudioRecord.clearSource();
	}

	static ShadowAlarmManager alarms() {
		// The shadow of the application's AlarmManager, whose scheduled alarms the tests inspect
		// and fire.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** A GPS fix with that accuracy (m) and speed (m/s). */
	static void fix(double lat, double lng, float accuracy, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		fix.setSpeed(speed);
		// Stamped with the current time so the fix counts as recent.
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Delivered through the shadow LocationManager as a GPS fix.
		shadowOf(locations).simulateLocation(fix);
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
					// Each read blocks until go is counted down, for at most 5 s; an interrupt
					// yields 0 samples.
					go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return 0;
				}
				// Samples alternate between +amplitude and -amplitude. read persists across calls,
				// so the sign keeps alternating from one buffer to the next.
				for (int i = 0; i < size; i++, read++)
					data[offset + i] = (short) ((read % 2 == 0 ? 1 : -1) * amplitude);
				return size;
			}
		};
		// Every AudioRecord created from now on reads from this one source.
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
		// Counts what is already stored so the wait below can tell when a new measurement arrives.
		int before = MeasurementManager.getInstance().loadLatestMeasurements("ASC").size();
		// A fresh latch for each call; the microphone source blocks on it until both services have
		// run.
		go = new CountDownLatch(1);
		Robolectric.buildService(MeasurementsService.class, service).create().startCommand(0, 1);
		// MeasurementsService starts activity recognition. That intent is taken from the shadow's
		// started-service queue and handled directly.
		Intent recognition = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(ActivityRecognitionIntentService.class, recognition).create().handleIntent();
		if (during != null)
			during.run();
		// Releases the blocked microphone reads.
		go.countDown();
		List<Measurement> stored = null;
		// Up to 200 polls 10 ms apart, about 2 s, idling the main looper so posted work runs. If
		// nothing new arrives, the last list is returned anyway.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			stored = MeasurementManager.getInstance().loadLatestMeasurements("ASC");
			if (stored.size() > before)
				break;
		}
		return stored;
	}

	/**
	 * The pushed measurements with that start time that the crowdsourcing service stores for the
	 * app's station, as another client of the service reads them; waits for one.
	 */
	public static List<Measurement> onServer(String startTime) throws Exception {
		// Server address, app id and user credentials come from the goflow properties.
		Properties goflow = Replacements.goflow();
		ServerManagerClient server = new ServerManagerClient(goflow.getProperty("GOFLOW_URL"), goflow.getProperty("GF_APPID"),
				goflow.getProperty("GF_USERID"), goflow.getProperty("GF_USERPWD"));
		List<Measurement> found = new ArrayList<>();
		// Up to 100 polls 100 ms apart, about 10 s, stopping at the first poll that finds a match.
		for (int i = 0; i < 100 && found.isEmpty(); i++) {
			Thread.sleep(100);
			// The reply's result member is itself a JSON string holding the CSMeasurement array
			// for _station, so Gson parses it a second time.
			String items = JsonParser.parseString(server.getMonitoredData("_station", false, -1, CSMeasurement.class))
					.getAsJsonObject().get("result").getAsString();
			for (CSMeasurement item : new Gson().fromJson(items, CSMeasurement[].class))
				if (item.getCrowdSourcedValue().get_startTime().equals(startTime))
					found.add(item.getCrowdSourcedValue());
		}
		// Fails when no poll found a measurement with that start time.
		assertFalse("not on the server", found.isEmpty());
		return found;
	}

	@Test
	public void settingOnSensesInTheBackgroundAndOffStopsTheAlarms() throws Exception {
		Host.start();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the alarms are already armed when they are read on the
		// next line.
		prefs.edit().putBoolean("automatic_sensing", true).commit();
		List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
		assertEquals(2, armed.size());
		// The alarms are told apart by interval: the one repeating every AUTOMATIC_SENSING_PERIOD
		// is the sound alarm.
		ShadowAlarmManager.ScheduledAlarm sound = armed.get(0).interval == Constants.AUTOMATIC_SENSING_PERIOD ? armed.get(0) : armed.get(1);

		// the user walks in Grenoble
		fix(45.19, 5.72, 5, 1.4f);
		sound(1000);
		// Fires the PendingIntent as the system would. Idling queues the started service, which
		// sense() then takes and runs.
		sound.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Measurement> stored = sense(shadowOf(app).getNextStartedService(), null);

		assertEquals(1, stored.size());
		// The tone from sound(1000) must be stored as a 60 dB average.
		assertEquals(60, stored.get(0).get_noiseAverage(), 0.01);
		assertEquals(45.19, stored.get(0).get_location().getLatitude(), 1e-4);
		// The pushed copy is found by start time and must carry the automatic type, the recognised
		// activity and the internal microphone.
		Measurement pushed = onServer(stored.get(0).get_startTime()).get(0);
		assertEquals("automatic", pushed.getMeasurementType());
		assertEquals("Walking", pushed.getRecogActivity());
		assertEquals("internal", pushed.getMicInfo());

		// in Lyon, the air alarm: the AQI there is fetched and kept
		fix(45.76, 4.84, 3, 0);
		// The air alarm is whichever of the two is not the sound alarm.
		ShadowAlarmManager.ScheduledAlarm air = armed.get(armed.get(0) == sound ? 1 : 0);
		air.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(AirMeasurementService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits until today's AQ cache holds a place within 1e-4 degrees of Lyon's latitude.
		Host.until(() -> {
			for (AQLocation cached : AQManager.getInstance().getLocalAQLocations(new Date()))
				if (Math.abs(cached.getLat() - 45.76) < 1e-4)
					return true;
			return false;
		});

		prefs.edit().putBoolean("automatic_sensing", false).commit();
		// Turning the preference off cancels both alarms.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
