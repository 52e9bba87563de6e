/*
 * Runs one background noise sensing pass for each start command. onCreate sets up crowdsourcing,
 * the measurement manager and a NoiseMonitoringHelper. Each onStartCommand first lets
 * ScreenStateReceiver wake a screen that has been off for a long time, then asks the helper to
 * sense for the default duration. The helper reports back through the NoiseMonitoringCallback
 * methods: onChange prunes the latest-measurement list, and the others only log. Binding hands out
 * this instance through MeasurementsServiceBinder, and unbinding stops the service.
 */
package fr.inria.mimove.quantifiedself.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.utils.LogUtils;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.receivers.ScreenStateReceiver;

public class MeasurementsService extends Service implements NoiseMonitoringHelper.NoiseMonitoringCallback {
    private final static String Tag = "MeasurementsService";
    /**
     * Created in onCreate, which the system runs before any onStartCommand, so
     * startAutomatedSensing can use it.
     */
    private NoiseMonitoringHelper noiseHelper;
    private final IBinder _Binder = new MeasurementsServiceBinder();

    public MeasurementsService() {
    }

    @Override
    public void onCreate() {
        SendDataHelper.getInstance().initCrowdsourcing(getApplicationContext());
        MeasurementManager.getInstance().init(getApplicationContext());
        noiseHelper = new NoiseMonitoringHelper(getApplicationContext(), Constants.SENSING_DURATION_DEFAULT, this);
    }

    @Override
    public void onRecordingError() {
        Log.d(Tag, "onRecordingError (bg service)");
    }

    @Override
    public void onChange(MeasurementManager.ChangeType changeType, Measurement newMeasurement, boolean anyNoise) {
        Log.d(Tag, "onChange (bg service)");
        // Only when exactly two latest measurements exist, the first is dropped if its noise
        // average is 0. Example: averages [0, 52] become [52]. Lists of any other size are left as
        // they are.
        if (MeasurementManager.getInstance().get_latestMeasurements().size() == 2) {
            if (MeasurementManager.getInstance().get_latestMeasurements().get(0).get_noiseAverage() == 0) {
                MeasurementManager.getInstance().get_latestMeasurements().remove(0);
            }
        }
    }

    @Override
    public void askExtreme() {
        Log.d(Tag, "askExtreme (bg service)");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* We want this service to continue running until it is explicitly stopped, so return sticky. */
        LogUtils.appendLog("MeasurementService startAutomatedSensing");
        startAutomatedSensing(Constants.SENSING_DURATION_DEFAULT);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but this method does not read it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _Binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the service once clients unbind, even if alarms started it. Returning true lets
        // the system call onRebind for later binds.
        stopSelf();
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * This is an inner class, so getService returns the enclosing service; it works for clients in
     * the same process.
     */
    public class MeasurementsServiceBinder extends Binder {
        public MeasurementsService getService() {
        	/* Return this service instance so clients can call public methods. */
            return MeasurementsService.this;
        }
    }

    public void startAutomatedSensing(long sensingDuration) {
        Log.d(Tag, "sense (bg service)");
        // getInstance(this) registers the screen receiver the first time it is used, and the
        // screen wake-up is requested before sensing starts.
        ScreenStateReceiver.getInstance(this).activateScreen();
        noiseHelper.sense(false, sensingDuration, true);
    }

    /**
     * Cancels and then re-posts under the same notification ID, so only one such notification is
     * shown. FLAG_UPDATE_CURRENT puts the SHOW_NOISE_SOURCE extra into any existing PendingIntent
     * with the same request code.
     */
    private void askForNoiseSource() {
        Log.d(Tag, "Show notification for noise source");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MeasurementManager.get_application_context())
                .setSmallIcon(R.drawable.ic_noise_extreme)
                .setContentTitle(getResources().getString(R.string.noise_source_title))
                .setContentText(getResources().getString(R.string.noise_source_subtitle));

        Intent resultIntent = new Intent(MeasurementManager.get_application_context(), HomeFragment.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("SHOW_NOISE_SOURCE", true);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        MeasurementManager.get_application_context(),
                        Constants.noiseSourceIntentRequestID,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Constants.noiseSourceNotificationID);
        mNotificationManager.notify(Constants.noiseSourceNotificationID, mBuilder.build());
    }

    public enum NoiseChangeType {
        NEW_VALUES,
        COMPLETED,
        CANCELLED
    }

    private void updatePosition(Location l) {
    }
}
