/*
 * Runs one calibration point, in which the user measures ambient noise with the microphone and
 * pairs it with a reference level typed in by hand. Tapping sense checks the microphone permission
 * and whether audio is busy, then performSensing shows the host activity's top notification bar
 * and starts PerformSensingTask. That task starts a NoiseCalibrationMonitor and advances the
 * progress bar over the sensing duration. The monitor delivers its result through onChange, which
 * fills the noise field and re-enables the controls. Tapping send stores the reference in the
 * measurement, uploads and saves it, and appends a row to the static SeriesFragment.measurements
 * list before refreshing the series page.
 */
package fr.inria.mimove.quantifiedself.features.calibration.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.utils.NumberTextWatcher;
import fr.inria.mimove.quantifiedself.commons.utils.NumberUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.features.calibration.controlers.CalibrationMeasurementAdapter;
import fr.inria.mimove.quantifiedself.features.calibration.controlers.NoiseCalibrationMonitor;

import java.util.HashMap;

/**
 * A fragment representing a single Calibration Point to make a new noise
 * measurement and to add it to the series
 */
public class CalibrationPointFragment extends Fragment implements NoiseMonitoringHelper.NoiseMonitoringCallback {

    private static final String Tag = "CalibPointFragment";
    /**
     * Static and looked up on the host activity in onCreateView, so every instance of this
     * fragment shares the same notification bar, progress bar, task and monitor.
     */
    public static RelativeLayout _RLV_Notification;
    public static ProgressBar _PGR_Notification;
    public static PerformSensingTask performSensingTask;
    private Button _BT_Sense;
    private Button _BT_Send;
    private EditText _Reference_Value;
    private EditText _Noise_Value;
    /**
     * Guards performSensing so that a tap cannot start a second run while the notification is
     * showing; onPostExecute clears it.
     */
    public boolean _topNotificationVisible = false;
    private Animation _slideoutTop;
    private Animation _slideinTop;
    /**
     * sense stops the previous monitor held here before replacing it, so at most one monitor is
     * kept referenced across instances.
     */
    public static NoiseCalibrationMonitor noiseHelper;

    /**
     * Set only in onChange; the send handler reads it, so sending relies on a sensing run having
     * completed first.
     */
    private Measurement calibrationMeasurement;
    private ViewPager pager;
    private NumberUtils numberUtils = new NumberUtils();
    private Activity activity = null;
    /**
     * Request code matched in onRequestPermissionsResult to start sensing after a grant.
     */
    private static final int REQUEST_AUDIO = 1;

    private static final String ARG_POSITION = "position";
    private XmlUtils xmlUtils = null;

    /**
     * The position is kept in the argument bundle, which Android restores when it re-creates the
     * fragment.
     */
    public static CalibrationPointFragment newInstance(int position) {
        CalibrationPointFragment f = new CalibrationPointFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "onCreate");

        if (xmlUtils == null){
            // Created once per instance; the send handler uses it to persist each measurement into
            // the stored series.
            xmlUtils = new XmlUtils((Activity)getActivity());
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.d(Tag, "onCreateView");

        /* handle progress indicators */
        this.activity = this.getActivity();
        // Looked up on the activity, not on rootView, because the notification bar belongs to the
        // host layout; only the progress bar is null-checked here.
        _RLV_Notification = (RelativeLayout) this.activity.findViewById(R.id._RLV_TopNotification);
        _PGR_Notification = (ProgressBar) this.activity.findViewById(R.id._PGR_Notification);
        if (_PGR_Notification != null)
            _PGR_Notification.setProgress(0);

        View rootView = inflater.inflate(
                R.layout.calibration_point, container, false);

        _BT_Sense = (Button) rootView.findViewById(R.id._BT_SenseNow);
        _BT_Sense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without RECORD_AUDIO the user sees an explanation dialog. Choosing yes requests
                // the permission, and onRequestPermissionsResult starts sensing if it is granted;
                // choosing no does nothing.
                if (!PermissionUtils.hasSelfPermission(CalibrationPointFragment.this.getActivity(), Manifest.permission.RECORD_AUDIO)){
                    AlertDialog alertDialog = new AlertDialog.Builder(CalibrationPointFragment.this.activity, R.style.AppCompatAlertDialogStyle)
                            .setTitle(R.string.microphe_title)
                            .setCancelable(true)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }})
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    CalibrationPointFragment.this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
                                }})
                            .setMessage(R.string.audio_permission_denied)
                            .create();
                    alertDialog.show();
                    // Returning here means sensing never starts from this tap without the
                    // permission.
                    return;
                }

                AudioManager manager = (AudioManager) CalibrationPointFragment.this.activity.getSystemService(Context.AUDIO_SERVICE);
                // This state summary is only logged, and only when sensing is refused below.
                String logAudio = "Audio is ";
                logAudio += manager.isMusicActive() ? "on" : "off";
                logAudio += " - speaker is ";
                logAudio += manager.isSpeakerphoneOn()? "on" : "off";
                logAudio += " - BT is ";
                logAudio += manager.isBluetoothScoOn() ? "on" : "off";
                logAudio += " - A2DP is ";
                logAudio += manager.isBluetoothA2dpOn() ? "on" : "off";
                logAudio += " - headset is ";
                logAudio += manager.isWiredHeadsetOn()? "on" : "off";
                logAudio += " - mode is ";
                logAudio += manager.getMode();

                // Sensing is refused while music plays or the audio mode is in-call or
                // in-communication; the user gets a long toast and nothing starts.
                if(manager.isMusicActive() || manager.getMode() == AudioManager.MODE_IN_CALL || manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    Log.d(Tag, "AUDIO INFO " + logAudio);
                    Toast.makeText(CalibrationPointFragment.this.activity.getApplicationContext(),
                            CalibrationPointFragment.this.getResources().getString(R.string.audio_used),
                            Toast.LENGTH_LONG).show();
                } else {
                    performSensing();
                }

            }
        });
        _Noise_Value = (EditText) rootView.findViewById(R.id._SC_value);
        _Noise_Value.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        _Reference_Value = (EditText) rootView.findViewById(R.id._Reference_Value);
        _Reference_Value.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        _Reference_Value.setFilters(new InputFilter[] {
                new NumberTextWatcher(2, 1) });

        _BT_Send = (Button) rootView.findViewById(R.id._BT_Send);
        _BT_Send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // on désactive le bouton send
                _BT_Send.setEnabled(false);
                if (_Reference_Value.getText().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity);
                    builder.setTitle(CalibrationPointFragment.this.getResources().getString(R.string.error_dialog_title));
                    builder.setMessage(CalibrationPointFragment.this.getResources().getString(R.string.error_dialog_message));
                    builder.setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    _BT_Send.setEnabled(true);
                    builder.create().show();
                } else {
                    calibrationMeasurement.set_referenceAverage(Float
                            .valueOf(_Reference_Value.getText().toString()));
                    // Order: the reference is set first so that the upload and the local save both
                    // carry it.
                    SendDataHelper.getInstance().sendMeasurementToServer(calibrationMeasurement);
                    Toast.makeText(getActivity().getApplicationContext(), CalibrationPointFragment.this.getResources().getString(R.string.sent_mesurement_toast),
                            Toast.LENGTH_SHORT).show();

                    xmlUtils.addMeasurementToSeries(calibrationMeasurement);

                    /* add the measurement to the series list */
                    HashMap<String, String> temp = new HashMap<>();
                    // Every value is a number, a space, then the unit; SeriesFragment.getBias
                    // splits on the space and parses the first token, so this format must be kept.
                    temp.put("noise", _Noise_Value.getText().toString() + " " + CalibrationPointFragment.this.getResources().getString(R.string.decibels));
                    temp.put("reference", String.valueOf(calibrationMeasurement.get_referenceAverage()) + " " + CalibrationPointFragment.this.getResources().getString(R.string.decibels));
                    // Difference is noise minus reference, rounded to one decimal; for example,
                    // 62.4 minus 60.0 gives 2.3999977 as a float, which is shown as 2.4.
                    Float diff = Float.valueOf(_Noise_Value
                            .getText().toString()) - calibrationMeasurement.get_referenceAverage();
                    temp.put("difference", String.valueOf((NumberUtils
                            .round(diff, 1))) + " " + CalibrationPointFragment.this.getResources().getString(R.string.decibels));

                    pager = (ViewPager) CalibrationPointFragment.this.activity.findViewById(R.id.pager_calib);

                    Calibration.CalibPagerAdapter adapter = (Calibration.CalibPagerAdapter) pager.getAdapter();

                    // The series page is taken from the pager adapter at index 2, and the cast
                    // assumes a SeriesFragment is registered there.
                    SeriesFragment f = (SeriesFragment) adapter.getRegisteredFragment(2);

                    // The row goes into the static list shared with SeriesFragment; a new adapter
                    // is built over the whole list and the bias is recomputed from all rows.
                    SeriesFragment.measurements.add(temp);
                    CalibrationMeasurementAdapter adapt = new CalibrationMeasurementAdapter(activity, SeriesFragment.measurements);
                    f.lv.setAdapter(adapt);

                    f.estimatedBias.setText(String.valueOf(f.getBias(SeriesFragment.measurements)) + " " + getResources().getString(R.string.decibels));

                    // on vide les champs
                    _Reference_Value.setText("");
                    // The reference field stays disabled until onChange delivers the next
                    // measurement.
                    _Reference_Value.setEnabled(false);
                    _Noise_Value.setText("");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(Tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(Tag, "onDestroyView");
        super.onDestroyView();
    }


    /**
     * Only paces the progress bar; the measured value never passes through this task and arrives
     * through onChange instead.
     */
    private class PerformSensingTask extends AsyncTask<String, Integer, Integer> {

        /**
         * A custom flag, set by cancel() and polled at each of the 100 steps.
         */
        private boolean isCancelled = false;

        public void cancel(){
            this.isCancelled = true;
        }

        @Override
        protected Integer doInBackground(String... contributionTypeString) {
            // The monitor is started before the timestamp is taken, so the pacing below counts
            // from after startup.
            CalibrationPointFragment.this.sense(Constants.SENSING_DURATION_DEFAULT, true);
            long sensingStartTimestamp = System.currentTimeMillis();
            // Each step sleeps the remaining time divided by the steps left, so the bar ends near
            // the deadline even when sleeps overrun. If the duration were 10000 ms, step 0 sleeps
            // 100 ms; with 4000 ms left at step 50 it sleeps 80 ms; once under 1 ms, the remaining
            // steps publish without sleeping.
            for(int i=0; i<100; i++){
                if(isCancelled)
                    return -1;
                publishProgress(i);
                try {
                    long timeLeftMillis = (sensingStartTimestamp + Constants.SENSING_DURATION_DEFAULT) - System.currentTimeMillis();
                    long timeToWait = timeLeftMillis / (100 - i);
                    if(timeToWait < 1)
                        continue;
                    Thread.sleep(timeToWait);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return 1;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread and drives the shared static progress bar.
            _PGR_Notification.setProgress(progress[0]);
        }
        @Override
        protected void onPostExecute(Integer success) {
            // hide top notification
            try {
                // Slides the bar out and clears the visibility flag so that the next tap can
                // sense. Any exception is swallowed, for example when getActivity() returns null
                // after the fragment is detached.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _slideoutTop = AnimationUtils.loadAnimation(activity,
                                R.anim.abc_slide_out_top);
                        _RLV_Notification.setAnimation(_slideoutTop);
                        _RLV_Notification.setVisibility(View.INVISIBLE);
                        _topNotificationVisible = false;

                    }
                });
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onChange(MeasurementManager.ChangeType changeType, Measurement measurement, boolean newMeasurement) {
        Log.d(Tag, "onChange ");
        this.calibrationMeasurement = measurement;
        _Noise_Value.setText(String.valueOf(NumberUtils.round(
                measurement.get_noiseAverage(),
                1)));
        _BT_Sense.setText(R.string.sense_now);
        _BT_Sense.setEnabled(true);
        _BT_Send.setEnabled(true);
        _Reference_Value.setEnabled(true);
    }

    @Override
    public void onRecordingError() {
        // Only resets the sense button and shows a toast; the notification bar is still hidden by
        // onPostExecute when the task ends. Exceptions are swallowed at both levels.
        try {
            this.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        _BT_Sense.setText(R.string.sense_now);
                        _BT_Sense.setEnabled(true);
                        Toast.makeText(CalibrationPointFragment.this.activity.getApplicationContext(),
                                R.string.sensing_failed_bg,
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e){

                    }
                }
            });
        } catch (Exception e){

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sensing starts only when the first result is a grant for this request code.
        if(requestCode == REQUEST_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            performSensing();
        }
    }

    public void cancelSensingTask(){
        // Only sets the task's flag; the monitor is not stopped here.
        if(performSensingTask != null)
            performSensingTask.cancel();
    }
    /*
     * display the notification about current measurement and start
     * asynchronous task that waits for sensing to finish
     */
    private void performSensing() {
        // A no-op while the notification is visible, so repeated taps during a run are ignored.
        if (!_topNotificationVisible) {
            _PGR_Notification.setProgress(0);
            _slideinTop = AnimationUtils.loadAnimation(activity,
                    R.anim.abc_slide_in_top);

            _RLV_Notification.setAnimation(_slideinTop);
            _RLV_Notification.setVisibility(View.VISIBLE);
            _topNotificationVisible = true;
            _BT_Sense.setText(R.string.sensing);
            _BT_Sense.setEnabled(false);
            _BT_Send.setEnabled(false);
            _Noise_Value.setText("");
            // ask for measurement
            performSensingTask = new PerformSensingTask();
            performSensingTask.execute("");

        }
    }

    private void sense(long duration, boolean notify) {
        // Called from doInBackground, off the UI thread; it stops any earlier monitor before
        // creating and starting a new one with this fragment as callback.
        if (noiseHelper != null)
            noiseHelper.stop();
        noiseHelper = null;
        noiseHelper = new NoiseCalibrationMonitor(activity, Constants.SENSING_DURATION_DEFAULT, this);
        noiseHelper.sense(true, duration, notify);
    }

    private void cancelMeasurement() {
        if (noiseHelper != null)
            noiseHelper.stop();
    }

    /**
     * Required by the callback interface; it does nothing here.
     */
    @Override
    public void askExtreme() {

    }
}
