package fr.inria.mimove.quantifiedself.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;

import java.util.Date;

/**
 * Each start requests the air quality of the device's last known location; setup happens once in
 * onCreate.
 */
public class AirMeasurementService extends Service {
    private final static String Tag = "AirMeasurementService";
    private final IBinder _Binder = new MeasurementsServiceBinder();

    public AirMeasurementService() {
    }

    @Override
    public void onCreate() {
        MeasurementManager.getInstance().init(getApplicationContext());
        AQManager.getInstance().init(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* We want this service to continue running until it is explicitly stopped, so return sticky. */
        Log.d(Tag, "send aqi request");
        new Thread() {
            @Override
            public void run() {
                // As the home screen's refresh: the AQI of the last fix, kept in AQManager's cache.
                Location loc = LocationManagerHelper.getInstance(getApplicationContext()).getBestLastKnownLocation();
                try {
                    if (loc.getLatitude() != 0 && loc.getLongitude() != 0)
                        AQManager.getInstance().getLocalTimezoneAQLocationInfos((float) loc.getLatitude(), (float) loc.getLongitude(), new Date(), null, false);
                } catch (Exception e) {
                    Log.d(Tag, "aqi request failed " + e.getMessage());
                }
            }
        }.start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _Binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stops itself when a client unbinds, even though it was started as sticky.
        stopSelf();
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public class MeasurementsServiceBinder extends Binder {
        public AirMeasurementService getService() {
        	/* Return this service instance so clients can call public methods. */
            return AirMeasurementService.this;
        }
    }
}
