/*
 * Tracks whether the default proximity sensor reports something near, through one process-wide
 * instance that registers itself with the SensorManager. Callers get the instance from
 * getSingleton, then call startService to begin receiving readings and stopService to end them.
 * The sensor callbacks update the near flag and the accuracy, and the getters return those values.
 * The isActive flag keeps registration and unregistration from repeating.
 */
package com.dalrebex.platform;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ProximitySensorHelper implements SensorEventListener {
	private static String Tag = "ProxSensor";
	private Context context;
	private SensorManager sensorManager;
	private Sensor proximitySensor;

	private boolean proximityActivated;
	private int proximityAccuracy;

	/**
	 * Created on the first getSingleton call; the Context passed then is kept, and Contexts passed
	 * on later calls are ignored.
	 */
	static ProximitySensorHelper singleton;

	private boolean isActive = false;

	private ProximitySensorHelper() {
	};

	private ProximitySensorHelper(Context context) throws NoSuchMethodException {
		this.context = context;
		Log.d(Tag, "created ProximitySensorHelper");
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		// A missing sensor is only logged; construction still succeeds.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
			Log.d(Tag, "No Proximity Sensor Found!");
		}
	}

	public static synchronized ProximitySensorHelper getSingleton(
			Context context) throws NoSuchMethodException {
		if (singleton == null)
			singleton = new ProximitySensorHelper(context);
		return singleton;
	}

	/**
	 * When this function is called, sensor manager unregisters this
	 * listener
	 */
	public void stopService() {
		// Unregisters this listener from all of its sensors, but only after startService has
		// registered it.
		if (isActive) {
			Log.d(Tag, "stop service proximity");
			sensorManager.unregisterListener(this);
			isActive = false;
		}
	}

	/**
	 * When this function is called, sensor manager registers this listener
	 * for the proximity sensor
	 */
	public void startService() {
		if (!isActive) {
			Log.d(Tag, "start service proximity");
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
			isActive = true;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(Tag, "onSensorChanged");
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A reading of 0 or below the sensor's maximum range counts as near; anything else
			// counts as far.
			if (event.values[0] == 0 || event.values[0] < event.sensor.getMaximumRange()) {
				// For example, with a maximum range of 5, readings of 0 and 3 set the flag, while
				// a reading of 5 clears it.
				proximityActivated = true;
			} else {
				proximityActivated = false;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(Tag, "onAccuracyChanged");
		if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Stored for getProximityAccuracy; readings are not filtered by it.
			proximityAccuracy = accuracy;
		}
	}

	public boolean isProximityActivated() {
		Log.d(Tag, "isProximityActivated " + proximityActivated);

		return proximityActivated;
	}

	/**
	 * These setters overwrite values that the next sensor callback will replace.
	 */
	public void setProximityActivated(boolean proximityActivated) {
		this.proximityActivated = proximityActivated;
	}

	public int getProximityAccuracy() {
		return proximityAccuracy;
	}

	public void setProximityAccuracy(int proximityAccuracy) {
		this.proximityAccuracy = proximityAccuracy;
	}

	public boolean isActive() {
		return isActive;
	}

}
