/*
 * Checks the rules a background recording by MeasurementsService follows when phone-mic-only mode
 * is off and power save is on. A wired headset mic and a proximity sensor are present, and the
 * battery is at 10 %. While charging, one recording is stored naming the headset and counting one
 * proximity change. Once unplugged, no further recording is stored and the proximity listener is
 * unregistered.
 */
package fr.inria.mimove.quantifiedself.receivers;

import static fr.inria.mimove.quantifiedself.receivers.AutomaticSensingTest.onServer;
import static fr.inria.mimove.quantifiedself.receivers.AutomaticSensingTest.sense;
import static fr.inria.mimove.quantifiedself.receivers.AutomaticSensingTest.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.ProximitySensorHelper;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** What a background recording records with, and when power save holds it back. */
@RunWith(RobolectricTestRunner.class)
public class SensingRulesTest {

	@After
	public void tearDown() {
		// The audio source is static shadow state, so it is cleared so that it does not reach
		// other tests.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * With a scale of 100 the level reads directly as a percentage, so level 10 is 10 %. Being
	 * sticky, the intent is what a later battery query receives.
	 */
	static void battery(Application app, int level, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	@Test
	public void phoneMicOnlyOffUsesTheHeadsetProximityIsKeptPowerSaveWaitsForTheCharger() throws Exception {
		Host.start();
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_sensing", true)
				.putBoolean("phonemiconly_mode", false).putBoolean("powersave_mode", true).commit();
		// a wired headset mic, the phone against the ear, the battery low but charging
		AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
		// Setting the port's role to ROLE_SOURCE makes the device report itself as an input.
		ReflectionHelpers.setField(ReflectionHelpers.getField(headset, "mPort"), "mRole", AudioPort.ROLE_SOURCE);
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(Collections.singletonList(headset));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);
		battery(app, 10, BatteryManager.BATTERY_STATUS_CHARGING);
		sound(1000);
		Intent service = new Intent(app, MeasurementsService.class);
		List<Measurement> stored = sense(service, () -> {
			// Two readings, 5 cm then 0 cm, make one change of value, which the stored switch
			// count of 1 reflects.
			for (float cm : new float[] { 5, 0 })
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { cm }).build());
		});
		assertEquals(1, stored.size());
		Measurement value = onServer(stored.get(0).get_startTime()).get(0);
		assertEquals("headset", value.getMicInfo());
		assertTrue(value.isProximity());
		assertEquals(1, value.getProxSwitchNb());

		// unplugged at 10 %: no new recording, and the proximity sensor is let go
		battery(app, 10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// After unplugging, sensing again leaves the stored count at 1, so power save held the
		// recording back.
		assertEquals(1, sense(service, null).size());
		// The proximity helper singleton must no longer be registered as a sensor listener.
		assertFalse(sensors.hasListener(ProximitySensorHelper.getSingleton(app)));
	}
}
