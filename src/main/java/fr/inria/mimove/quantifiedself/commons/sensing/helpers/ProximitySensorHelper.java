/*
 * Counts proximity-sensor changes through one shared listener instance and records when each
 * change happened relative to a start time. getSingleton builds the instance once from the sensor
 * service; startService registers it and clears the counter, timestamp list and origin time, after
 * which onSensorChanged updates the near flag and, from the second event on, appends elapsed
 * milliseconds. The count and timestamps are reported only once the first event has marked the
 * helper active, and stopService unregisters it and clears that flag. resetCounters restarts
 * counting without touching registration.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Vector;

public class ProximitySensorHelper implements SensorEventListener {

	private final static String Tag = "ProximitySensorHelper";
	
    /**
     * Holds the near result of the last proximity event; the setter can also overwrite it.
     */
    private boolean proximityActivated;
    private int proximityAccuracy;
    /**
     * Set by the first sensor event after registration, not by startService, and it decides
     * whether the getters report data.
     */
    private boolean isActive = false;

    static ProximitySensorHelper singleton;
    private Context context; 

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Each entry is milliseconds since originTimestamp, one per counted change, so its size
     * matches changeCounter until the next reset.
     */
    private Vector<Long> changeTimestamps = new Vector<Long>();
    private int changeCounter;    
    private long originTimestamp;


    private ProximitySensorHelper() {
        originTimestamp = System.currentTimeMillis();
        changeTimestamps = new Vector<Long>(); 
        changeCounter = 0;
    }
    
    private ProximitySensorHelper(Context context) throws NoSuchMethodException {
    	this.context = context;
    	Log.d(Tag, "created ProximitySensorHelper");
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null){
        	Log.d(Tag, "No Proximity Sensor Found!");
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context is used only on
     * that first call and ignored afterwards.
     */
    public static synchronized ProximitySensorHelper getSingleton(Context context) {
        if(singleton == null) {
            try {
				singleton = new ProximitySensorHelper(context);
			} catch (NoSuchMethodException e) {
				return null;
			}
        }
        return singleton;
    }    

    public void stopService() {
        // Unregistered even when stopped before any event arrived, while isActive is still false.
        sensorManager.unregisterListener(this);
        isActive = false;
    }

    public void startService() {
        // When already active, registration and the reset of counters are both skipped.
        if (!isActive) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
            changeCounter = 0;
            changeTimestamps.clear();
            originTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
    		// A reading of 0 or below the sensor's maximum range counts as near; any other
    		// distance counts as not near.
    		proximityActivated =  (event.values[0] == 0 || event.values[0] < event.sensor.getMaximumRange());
    	}
        // The first event only marks the helper as active; later events are counted as changes.
        if (!isActive)
            isActive = true;
        else {
            changeCounter++;
            // For example, with the origin set at 1000 ms and an event arriving at 3500 ms, 2500
            // is stored.
            long msTimestamp = System.currentTimeMillis() - originTimestamp;
            //TODO: check integer overflow
            changeTimestamps.add(msTimestamp);
        }
        Log.d(Tag, "onSensorChanged " + proximityActivated +  " cpt=" + changeCounter);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	// Only proximity events update the stored accuracy, but the stored value is logged either
    	// way.
    	if(sensor.getType() == Sensor.TYPE_PROXIMITY) {
    		proximityAccuracy = accuracy;
    	}
    	Log.d(Tag, "onAccuracyChanged " + proximityAccuracy);
   }    

	/**
	 * Returns 0 until the first event has arrived, even if changes were reset or never counted.
	 */
	public int getChangeCounter() {
		if(isActive)
			return changeCounter;
		return 0;
	}

	/**
	 * Copies the stored Long offsets into an int array, narrowing each with intValue; inactive
	 * helpers get an empty array.
	 */
	public int[] getChangeTimestamps() {
		if(!isActive)
			return new int[0];
		int[] changes = new int[changeTimestamps.size()];
		for(int i = 0; i < changeTimestamps.size() && i < changes.length; i++) {
			changes[i] = changeTimestamps.elementAt(i).intValue(); 
		}
		return changes;
	}
	
	/**
	 * Leaves isActive and the listener registration unchanged.
	 */
	public void resetCounters() {
        changeCounter = 0;
        changeTimestamps.clear();
        originTimestamp = System.currentTimeMillis();		
	}

	public boolean isProximityActivated() {
		Log.d(Tag, "isProximityActivated " + proximityActivated);
		return proximityActivated;
	}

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
