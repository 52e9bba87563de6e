/*
 * Turns a finished noise recording into a calibration Measurement and hands it to the callback,
 * overriding the base class's event handling without calling it. Only COMPLETED events are acted
 * on, and any other type is ignored. The measurement combines the averaged noise and recording
 * timings from the event's helper with the last known location, the proximity sensor history and
 * the latest recognized activity. Afterwards the in-progress flag is cleared under its lock, so
 * another sensing run can begin.
 */
package fr.inria.mimove.quantifiedself.features.calibration.controlers;

import android.content.Context;
import android.location.Location;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementsHelper;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationObjectHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

public class NoiseCalibrationMonitor extends NoiseMonitoringHelper {

    public NoiseCalibrationMonitor(Context context, long sensingPeriod, NoiseMonitoringHelper.NoiseMonitoringCallback callback) {
        super(context, sensingPeriod, callback);
    }

    @Override
    public void noiseChanged(NoiseChangedEvent event) {
        MeasurementsHelper mh = event.getMeasurementsHelper();

        if (event.getType() == MeasurementsService.NoiseChangeType.COMPLETED) {
            // Stays null when there is no location helper, no known fix, or the conversion throws;
            // the measurement is then built without coordinates.
            LocationObject coords = null;
            if (_locationManagerHelper != null){
                Location location = _locationManagerHelper.getBestLastKnownLocation();
                if(location != null) {
                    try{
                        coords = LocationObjectHelper.convertToLocationObject(location);
                    } catch(Exception ignored) {}
                }
            }
            float noise = mh.getAvgNoise();
            // Accuracy is fixed at 0 for calibration records.
            float accuracy = 0;
            // Tagged "calibration" in dB(A); the planned duration is the default constant, while
            // the actual recorded time and subwindow data come from the helper.
            Measurement m = new Measurement(ApplicationUtils.getAppVersionName(context), "calibration", noise,
                    accuracy, "dB(A)", coords, _startTime,
                    Constants.SENSING_DURATION_DEFAULT, mh.getRealRecordingTime(), mh.getSubwindowDuration(),
                    mh.getSubwindowing_values());

            boolean proxAct = _proxHelper.isProximityActivated();
            m.setProxSwitchNb(_proxHelper.getChangeCounter());
            m.setProximity(proxAct);
            m.setProxSwitchTime(_proxHelper.getChangeTimestamps());

            // With no recognized activity yet, an empty name and zero confidence are recorded.
            String latestActivity = "";
            int latestConfidence = 0;
            ActivityRecognitionIntentService.DataActivity lastDataActivity = ActivityRecognitionIntentService.getLastActivity();
            if (lastDataActivity != null) {
                latestActivity = lastDataActivity.getLastActivity();
                latestConfidence = lastDataActivity.getLastAccuracy();
            }
            m.setRecogActivity(latestActivity);
            m.setRecogConfidence(latestConfidence);
            callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, m, false);
            // done: the next sense() may start at once, as after the base class's measurements
            synchronized (lockInProgress) {
                sensingInProgress = false;}
        }
    }
}
