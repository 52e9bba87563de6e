/*
 * Turns each completed noise recording into a Measurement and hands it to the monitoring callback.
 * On a COMPLETED event it builds the measurement from the helper's average noise and recording
 * timings, the best last known location, the proximity-sensor counters and the last recognised
 * activity. If an external sensor is paired, an AsyncTask downloads its readings and attaches
 * them, and onPostExecute calls the callback. Otherwise the callback is called at once. Other
 * event types produce nothing.
 */
package fr.inria.mimove.quantifiedself.features.journey.controlers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementsHelper;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.AirVisualSensorConnector;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationObjectHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.HashMap;

/**
 * This class is used as an helper inside a service that monitors the noise using
 * the phone microphone in the background.
 * 
 */
public class NoiseExperimentationMonitor extends NoiseMonitoringHelper {


    /**
     * Everything is delegated to the base helper; noiseChanged reads the inherited context,
     * callback, _locationManagerHelper, _proxHelper and _startTime members.
     */
    public NoiseExperimentationMonitor(Context context, long interval, NoiseMonitoringCallback callback) {
        super(context, interval, callback);

    }


    /** {@inheritDoc} */
    @Override
    public void noiseChanged(NoiseChangedEvent event) {
        final MeasurementsHelper measurementsHelper = event.getMeasurementsHelper();

        // Take action on completed only
        if (event.getType() == MeasurementsService.NoiseChangeType.COMPLETED) {
            // Stays null when there is no location helper or no last known fix, or when the
            // conversion throws; the measurement is then built without a location.
            LocationObject locationObject = null;

            // GPS
            if (_locationManagerHelper != null) {
                Location loc = _locationManagerHelper.getBestLastKnownLocation();
                if (loc != null) {
                    // TODO check if the location is mocked?
                    try {
                        locationObject = LocationObjectHelper.convertToLocationObject(loc);
                    } catch (Exception e) {
                    }
                }
            }

            final float noise = measurementsHelper.getAvgNoise();

            // Arguments are positional: the "experimentation" tag, the average dB(A) value
            // followed by 0, the location, the recording start time, the default sensing duration,
            // and the helper's real recording time and subwindow data.
            final Measurement targetMeasurement = new Measurement(
                    ApplicationUtils.getAppVersionName(context),
                    "experimentation",
                    noise,
                    0,
                    "dB(A)",
                    locationObject,
                    _startTime,
                    Constants.SENSING_DURATION_DEFAULT,
                    measurementsHelper.getRealRecordingTime(),
                    measurementsHelper.getSubwindowDuration(),
                    measurementsHelper.getSubwindowing_values());

            // Records whether the proximity sensor was activated, and how many times and when it
            // switched during the recording.
            boolean proximityActivated = _proxHelper.isProximityActivated();
            targetMeasurement.setProxSwitchNb(_proxHelper.getChangeCounter());
            targetMeasurement.setProximity(proximityActivated);
            targetMeasurement.setProxSwitchTime(_proxHelper.getChangeTimestamps());

            //Add activity recognition info
            ActivityRecognitionIntentService.DataActivity recognizedActivity = ActivityRecognitionIntentService.getLastActivity();
            // Activity and confidence are set only when a recognition result exists; otherwise
            // they keep the Measurement defaults.
            if (recognizedActivity != null) {
                String activity = recognizedActivity.getLastActivity();
                int accuracy = recognizedActivity.getLastAccuracy();
                targetMeasurement.setRecogActivity(activity);
                targetMeasurement.setRecogConfidence(accuracy);
            }



            //If air visual sensor is paired do a download
            if(AirVisualSensorConnector.getInstance().hasSensor()){
                // Held in final locals so the anonymous task can use them after this method has
                // returned.
                final MeasurementManager.ChangeType changeType = MeasurementManager.ChangeType.MeasurementAdded;
                final NoiseMonitoringHelper.NoiseMonitoringCallback targetCallback = callback;
                new AsyncTask<String, Boolean, Boolean>() {
                    @Override
                    protected void onPreExecute(){}

                    @Override
                    protected Boolean doInBackground(String... params) {
                        try{
                            // Runs off the main thread. The returned array is read through the
                            // connector's AV_INDEX constants, and each reading goes into one
                            // SensorInfo under a short key.
                            String[] values = AirVisualSensorConnector.getInstance().download(null);
                            if(values != null){
                                SensorInfo sensor = new SensorInfo();
                                sensor.setSensorId(ExperimentMeasurementAdapter.SensorInfoUI.SENSOR_TYPE_AIRVISUAL);
                                sensor.setSensorName("AirVisual");
                                HashMap<String,String> info = new HashMap<>();
                                info.put("co2",values[AirVisualSensorConnector.AV_INDEX_CO2]);
                                info.put("pm25",values[AirVisualSensorConnector.AV_INDEX_PM25]);
                                info.put("pm10",values[AirVisualSensorConnector.AV_INDEX_PM10]);
                                info.put("tempc",values[AirVisualSensorConnector.AV_INDEX_TEMP_C]);
                                info.put("aqius",values[AirVisualSensorConnector.AV_INDEX_AQI_US]);
                                info.put("aqicn",values[AirVisualSensorConnector.AV_INDEX_AQI_CN]);
                                info.put("outdooraqius",values[AirVisualSensorConnector.AV_INDEX_OUTDOOR_AQI_US]);
                                info.put("outdooraqicn",values[AirVisualSensorConnector.AV_INDEX_OUTDOOR_AQI_CN]);
                                info.put("humidity",values[AirVisualSensorConnector.AV_INDEX_HUMIDITY]);

                                sensor.setSensorInfo(info);

                                SensorInfo[] sensors = {sensor};

                                targetMeasurement.setSensors(sensors);
                            }else{
                                // A null download result, like an exception below, leaves the
                                // measurement with no sensors, but the task still returns true, so
                                // the callback fires in both cases.
                                targetMeasurement.setSensors(null);
                            }
                        }catch(Exception ex){
                            targetMeasurement.setSensors(null);
                        }

                        return true;
                    }

                    // Runs on the main thread once the sensors have been set or cleared, so the
                    // callback never sees a half-filled measurement.
                    protected void onPostExecute(final Boolean success) {
                        targetCallback.onChange(changeType, targetMeasurement, false);
                    }
                }.execute("");
            } else{
                // No sensor is paired, so the measurement is reported straight away without sensor
                // data.
                callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, targetMeasurement, false);
            }
        }
    }




}
