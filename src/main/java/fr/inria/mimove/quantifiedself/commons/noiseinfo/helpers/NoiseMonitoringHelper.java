/*
 * Runs one noise-measurement session and turns its result into a stored, possibly uploaded
 * measurement. sense admits a start through a static flag and timestamp, connects crowdsourcing
 * and hands off to senseCore. senseCore starts the activity, proximity and location helpers,
 * checks battery and preferences for automatic runs, then starts a fresh MeasurementsHelper that
 * reports back through noiseChanged and recordingError. On COMPLETED, noiseChanged builds a
 * Measurement from noise, bias, location, proximity and activity data and inserts it. It then
 * either parks the measurement and asks the user about an extreme value, or tags microphone info
 * and sends it, before notifying the callback and clearing the flag.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.exceptions.AudioException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.ActivityRecognitionHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationObjectHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.ProximitySensorHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.ui.Experimentation;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Registers itself as the NoiseChangedListener of every MeasurementsHelper it creates, so a
 * session's end arrives back here as noiseChanged or recordingError.
 */
public class NoiseMonitoringHelper implements NoiseChangedListener {
    static final private String Tag = "NoiseMonitoringHelper";
    /**
     * Monitor object guarding sensingInProgress and lastStartSense; since both are static, the
     * guard spans every instance of this class.
     */
    protected static Boolean lockInProgress = new Boolean(true);
    /**
     * Millisecond time of the last accepted start, compared with the current time in sense to
     * enforce the 10000 ms window.
     */
    private static long lastStartSense =0;
    /**
     * Static, so one running session blocks starts from every instance; set on an accepted start
     * and cleared by recordingError or a completed noiseChanged.
     */
    protected static boolean sensingInProgress = false;
    /**
     * Reset to false at each session start and set true after the first onChange, whose
     * shouldUpdate argument is its negation.
     */
    private boolean uiUpdated = false;
    /**
     * Set by stop and not reset anywhere in this class, so after stop, sense, senseCore and
     * noiseChanged on this instance return early.
     */
    private boolean isCancelled = false;
    /**
     * Chooses the "manual" or "automatic" measurement type and whether senseCore skips the battery
     * check.
     */
    private boolean isManual = false;
    private ScheduledExecutorService scheduler=null;
    /**
     * Session start in database format, captured just before recording begins and copied into the
     * Measurement.
     */
    public String _startTime;
    /**
     * Static and created lazily; each use first fetches the instance if it is still null.
     */
    public static LocationManagerHelper _locationManagerHelper=null;
    public ActivityRecognitionHelper _activityManagerHelper = null;
    public MeasurementsHelper _measurementsHelper = null;
    public ProximitySensorHelper _proxHelper = null;
    public Context context;
    public NoiseMonitoringCallback callback;

    public interface NoiseMonitoringCallback{
        public void onChange(MeasurementManager.ChangeType type,fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement measurement,boolean shouldUpdate);
        public void onRecordingError();
        public void askExtreme();
    }

    /**
     * Only the activity and proximity singletons are fetched here; the measurements helper is
     * created per session in senseCore and the location helper lazily on first use.
     */
    public NoiseMonitoringHelper (Context context, long recordingDuration, NoiseMonitoringCallback callBack){
        this.context = context;
        this.callback = callBack;
        Log.d(Tag,"setup callback");
        this._activityManagerHelper = ActivityRecognitionHelper.getSingleton(context);
        this._proxHelper =ProximitySensorHelper.getSingleton(context);

    }

    /**
     * Starts a sensing session, unless another one started less than 10 seconds ago is still in progress.
     */
    public synchronized void sense(boolean manualSensing, long mRecordingDuration, boolean runBackgroundProcesses){
        // Example: a session accepted at t=0 is still running; a call at t=8000 gets 8000 <=
        // 10000, so onRecordingError fires and nothing starts; a call at t=12000 resets
        // lastStartSense to 12000 and a new session proceeds with the flag still true.
        synchronized (lockInProgress) {
            if (sensingInProgress) {
                long now= System.currentTimeMillis();
                if (now - lastStartSense <= 10000) {
                callback.onRecordingError();
                return;}
                else {
                    lastStartSense = now;
                }
            } else {
                sensingInProgress = true;
                lastStartSense = System.currentTimeMillis();
            }
        }
        // Returning here leaves sensingInProgress true, so later starts from any instance are
        // refused until the 10 s window passes.
        if (isCancelled)
            return;

        // connect to crowdsourcing
        SendDataHelper.getInstance().connectCrowdsourcing(false);
        this.senseCore(manualSensing, mRecordingDuration, runBackgroundProcesses);
    }

    /**
     * The location start is posted to the main looper, so it runs asynchronously; the stop posted
     * on the cancel and battery-denied paths goes into the same queue after it and therefore runs
     * after that start.
     */
    public synchronized void senseCore(boolean manualSensing, long mRecordingDuration, boolean runBackgroundProcesses){
        this._activityManagerHelper.startService();
        this._proxHelper.startService();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Context localContext = this.context;
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (_locationManagerHelper == null)
                    _locationManagerHelper = LocationManagerHelper.getInstance(localContext);
                _locationManagerHelper.start();
            }
        };
        mainHandler.post(myRunnable);
        // Cancelled path undoes the three services just started and returns before any recording
        // begins.
        if (isCancelled) {
            Handler cancelHandler = new Handler(Looper.getMainLooper());
            final Context cancelContext = this.context;
            Runnable cancelRunnable = new Runnable() {
                @Override
                public void run() {
                    if (_locationManagerHelper == null)
                        _locationManagerHelper = LocationManagerHelper.getInstance(cancelContext);
                    _locationManagerHelper.stop();
                }
            };
            cancelHandler.post(cancelRunnable);
            this._activityManagerHelper.stopService();
            this._proxHelper.stopService();
            return;
        }

        this.isManual = manualSensing;
        // only starts if sensing is allowed
        if (!manualSensing) {
            boolean canStart = this.checkBatteryPowerSave();
            Log.d(Tag, "Checking batter settings for power-save mode... Automatic sensing can proceed: " + canStart);
            if (!canStart) {
                Handler mainHandler2 = new Handler(Looper.getMainLooper());
                final Context appContext = this.context;
                Runnable myRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (_locationManagerHelper == null)
                            _locationManagerHelper = LocationManagerHelper.getInstance(appContext);
                        _locationManagerHelper.stop();
                    }
                };
                mainHandler2.post(myRunnable2);
                this._activityManagerHelper.stopService();
                this._proxHelper.stopService();
                return;
            }
        }
        this.uiUpdated = false;

        // Each session gets a new MeasurementsHelper; an old one is detached first and then
        // stopped, so events from it no longer reach this listener.
        if (this._measurementsHelper == null) {
            this._measurementsHelper = new MeasurementsHelper(mRecordingDuration, this.context);
            this._measurementsHelper.addNoiseChangedListener(this);
        }
        else {
            this._measurementsHelper.removeNoiseChangedListener(this);
            this._measurementsHelper.stop();
            this._measurementsHelper =null;
            this._measurementsHelper = new MeasurementsHelper(mRecordingDuration, this.context);
            this._measurementsHelper.addNoiseChangedListener(this);
        }

        this._startTime = DateUtils.getDateInDBFormat(new Date());

        // starts recording
        try {
            // Failures are only reported through the callback; sensingInProgress stays set here,
            // so the next start depends on the 10 s window.
            this._measurementsHelper.start();
        } catch (AudioException ae) {
            android.util.Log.e(Tag, "Audio Exception: " + ae.getMessage());
            callback.onRecordingError();

        } catch (Exception e) {
            android.util.Log.e(Tag, "Exception: " + e.getMessage());
            callback.onRecordingError();
        }
    }

    /**
     * Cancels this instance; exceptions from stopping location are swallowed so the activity and
     * proximity services are still stopped. The static in-progress flag is not touched.
     */
    public void stop(){
        this.isCancelled = true;

        if (this._measurementsHelper != null)
            this._measurementsHelper.stop();

        if(this._locationManagerHelper==null)
            _locationManagerHelper = LocationManagerHelper.getInstance(this.context);

        try {
            this._locationManagerHelper.stop();
        } catch (Exception e){

        }

        this._activityManagerHelper.stopService();

        this._proxHelper.stopService();
    }

    public void pause(){
        // nothing here
    }

    public void resume(){
        // nothing here
    }

    @Override
    public void recordingError() {
        callback.onRecordingError();
        synchronized (lockInProgress) {
        this.sensingInProgress = false;}

    }

    @Override
    public void noiseChanged(NoiseChangedEvent ev) {
        if(this.isCancelled)
            return;
        MeasurementsHelper sensor = ev.getMeasurementsHelper();
        MeasurementsService.NoiseChangeType type = ev.getType();

        if (type == MeasurementsService.NoiseChangeType.COMPLETED) {
            // Stays an empty LocationObject when there is no last known fix or fetching or
            // converting it throws.
            LocationObject loc = new LocationObject();

            if (this._locationManagerHelper == null)
                this._locationManagerHelper = LocationManagerHelper.getInstance(this.context);

            try {
                Location l = this._locationManagerHelper.getBestLastKnownLocation();

                if (l != null)
                    loc = LocationObjectHelper.convertToLocationObject(l);


            } catch (Exception e) {


            }
            // Location updates are stopped once the last known fix has been read.
            this._locationManagerHelper.stop();

            float bias = ApplicationUtils.getCurrentBias(this.context);

            // new measure in DB
            float valueBias = sensor.getAvgNoise() - bias;

            String measType = "automatic";

            if (this.isManual)
                measType = "manual";

            // new measurement
            //computer subwindowing duration
            long subwindowDuration= sensor.getSubwindowDuration();

            // Records the default configured duration alongside the measured real recording time,
            // plus the subwindow duration and its per-subwindow values.
            Measurement measurement = new Measurement(ApplicationUtils.getAppVersionName(this.context),measType, sensor.getAvgNoise(), bias, "dB(A)",
                    loc, this._startTime, Constants.SENSING_DURATION_DEFAULT, sensor.getRealRecordingTime(),subwindowDuration,sensor.getSubwindowing_values());

            boolean isProximityActivated = this._proxHelper.isProximityActivated();
            measurement.setProxSwitchNb(this._proxHelper.getChangeCounter());
            measurement.setProximity(isProximityActivated);
            measurement.setProxSwitchTime(this._proxHelper.getChangeTimestamps());

            ActivityRecognitionIntentService.DataActivity activity = ActivityRecognitionIntentService.getLastActivity();

            if (activity != null) {
                String act = activity.getLastActivity();
                int accuracy = activity.getLastAccuracy();

                measurement.setRecogActivity(act);
                measurement.setRecogConfidence(accuracy);
            }

            // insert every measurement in DB by default
            MeasurementManager.getInstance().insertMeasurement(-1, measurement, true);

            Log.v(Tag, "noiseChanged: added in db, can proceed with saving/sending measurement");

            // stop activity manager
            this._activityManagerHelper.stopService();
            this._proxHelper.stopService();


            // Both preferences default to true when unset: ask about extreme values, and upload.
            boolean askExtremeUser = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ask_source_preference", true);

            boolean sendToServer= PreferenceManager.getDefaultSharedPreferences(context).getBoolean("send_mode", true);


            Constants.NOISE_TYPE nt = Noise.getNoiseType(valueBias, Constants.AVERAGE_TYPE.INSTANT);

            // inserts to db and handle extram values
            if (askExtremeUser && nt == Constants.NOISE_TYPE.EXTREME && MeasurementManager.getInstance().get_currentPendingMeasurement() == null) {
                MeasurementManager.getInstance().set_currentPendingMeasurement(measurement);

                // ask user to provide neasurement source

                callback.askExtreme();

            } else {
                if(sendToServer) {
                    // The audio state gathered here builds a diagnostic string that is only
                    // logged, and also feeds the microphone choice and the invalid check below.
                    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    boolean isAudioActive = audioManager.isMusicActive();

                    String globalDiag="Audio is ";
                    globalDiag+= (isAudioActive)?"on":"off";

                    boolean isSpeaker = audioManager.isSpeakerphoneOn();
                    globalDiag+=" - speaker is "+((isSpeaker)?"on":"off");

                    boolean isBT = audioManager.isBluetoothScoOn();
                    globalDiag+=" - BT is "+((isBT)?"on":"off");

                    boolean isA2DP = audioManager.isBluetoothA2dpOn();
                    globalDiag+=" - A2DP is "+((isA2DP)?"on":"off");

                    boolean isHeadSet = audioManager.isWiredHeadsetOn();
                    globalDiag+=" - headset is "+((isHeadSet)?"on":"off");
                    globalDiag+=" - mode is "+((audioManager.getMode()));

                // Before Android M: wired headset wins over A2DP, which wins over the internal
                // mic.
                if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                    // android version before M
                    if(isHeadSet)
                        measurement.setMicInfo("headset");
                    else if(isA2DP)
                        measurement.setMicInfo("bluetooth");
                    else
                        measurement.setMicInfo("internal");
                    } else {
                        boolean phoneMicOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("phonemiconly_mode", true);
                        //android version M and up

                        AudioDeviceInfo[] AudioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                        // From M on: start from bluetooth or internal, then scan inputs where
                        // later matches overwrite. With phonemiconly_mode true (the default) a
                        // built-in mic forces "internal" even over bluetooth; with it false a
                        // wired headset source sets "headset".
                        if (isA2DP) {
                            measurement.setMicInfo("bluetooth");
                        } else
                            measurement.setMicInfo("internal");
                            for (AudioDeviceInfo deviceInfo : AudioDevices) {
                                if (deviceInfo.isSource() && deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC && phoneMicOnly) {
                                    // use internal mic only in this cas
                                    measurement.setMicInfo("internal");
                                }
                                if (deviceInfo.isSource() && deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET && !phoneMicOnly) {
                                    // use headset
                                    measurement.setMicInfo("headset");
                                }
                            }

                    }

                // Audio playing, or the phone being in a call or communication mode, marks the
                // measurement "invalid"; it is still sent below.
                if(isAudioActive||audioManager.getMode()==AudioManager.MODE_IN_CALL || audioManager.getMode()==AudioManager.MODE_IN_COMMUNICATION) {
                        Log.d(Tag,"AUDIO INFO "+globalDiag);
                       measurement.setMeasurementType("invalid");
            }

                    Log.d(Tag, "noiseChanged: sendMeasurementToServer");
                    SendDataHelper.getInstance().sendMeasurementToServer(measurement);
                }
            }
            // hard update
            Log.d(Tag, "noiseChanged: callback for onChange");

                // Reached on both the extreme-value and the send branch, so the UI learns of every
                // completed measurement.
                callback.onChange(MeasurementManager.ChangeType.MeasurementAdded,measurement,!this.uiUpdated);

            this.uiUpdated = true;

            // disconnect crowdsourcing
            SendDataHelper.getInstance().disconnectCrowdsourcing(false);
            Log.d(Tag, "noiseChanged: disconnected crowdsourcing");

        // Released only after storage, sending and disconnection, so a new session cannot overlap
        // this one's handling.
        synchronized (lockInProgress) {
            this.sensingInProgress = false;}

        } else if (type == MeasurementsService.NoiseChangeType.NEW_VALUES){
            // intermediate values are not used here
        }
    }

    /**
     * Position updates are not handled here; only logs the call.
     *
     * @param loc : Location the user is currently at
     */
    private void updatePosition(Location loc){

        Log.d(Tag, "updatePosition, nothing for now");

    }

    /**
     * Returns false when automatic_sensing is off (default false), when an experiment is in
     * progress, or when battery extras are missing. Otherwise, with power-save mode on, it allows
     * sensing only when charging or full, or when the level is strictly above the threshold.
     */
    private boolean checkBatteryPowerSave(){
        // if battery power save is activated, we do not perform actions unless phone is charging or battery level is above the threshold
        boolean canContinue = true;

        // read preference to check if we should check battery or not
        boolean automaticSensing = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("automatic_sensing", false);
        boolean powerSave = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("powersave_mode", false);
        boolean isExperimentationInProgress= Experimentation.experimentationInProgress;

        if(!automaticSensing)
        {
            return false;}

        if(isExperimentationInProgress){
            // During an experiment the last journey measurement, if any, is inserted in place of a
            // new recording.
            if(Experimentation.lastJourneyMeasurement!=null)
                MeasurementManager.getInstance().insertMeasurement(-1,Experimentation.lastJourneyMeasurement,false);
            return false;
        }

            if(powerSave) {
                // only check power save mode if power save preference is activated.
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for ACTION_BATTERY_CHANGED just returns the sticky
                // battery intent, so no receiver needs unregistering.
                Intent batteryStatus = context.registerReceiver(null, ifilter);

                // Are we charging / charged?
                boolean isCharging = false;
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
               int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                if (level == -1 || scale == -1) {
                    return false;
                }

                // Example: level 150 with scale 200 gives 75.0 percent.
                float battery = (float) level / (float) scale * 100.0f;
                Log.d(Tag, "Battery level: " + battery);

                if (!isCharging && !(battery > Constants.POWER_SAVE_BATTERY_LEVEL_THRESHOLD)) {
                    // not charging, threshold not reached
                    canContinue = false;
                }
            } else {
                // powerSave mode is not activated by the user, no need to check anything.
                canContinue = true;
            }

        return canContinue;
    }

    /**
     * Appends the current battery percentage, computed as in checkBatteryPowerSave, to the
     * MeasurementManager's batteryLevels list; not called anywhere in this class.
     */
    private void batteryLevelReport(){
         IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
         Intent batteryStatus = context.registerReceiver(null, ifilter);


        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);


        float battery = (float) level / (float) scale * 100.0f;
         Log.d(Tag, "Battery level: " + battery);

        MeasurementManager.getInstance().get_batteryLevels().add(battery);}




}
