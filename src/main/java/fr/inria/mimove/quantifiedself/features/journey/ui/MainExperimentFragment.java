/*
 * Drives one page of the journey experiment screen: it lists the experiment's stored noise
 * measurements, starts single or repeated automatic noise samples, and fills each row's
 * air-quality value from AQManager. A button press checks that audio is free and permissions are
 * held, then a PerformSensingTask starts a NoiseExperimentationMonitor through sense() and
 * animates the progress banner. The result arrives in onChange, which stores it, adds a row and,
 * in automatic mode, queues a WaitAndPerformSensingTask that waits on an alarm before the next
 * sample. State is shared through static fields of ExperimentView and Experimentation and through
 * the pager's registered pages 0 and 1, whose buttons the start, stop and result paths update
 * together. Rows are built by loadMeasurementsData before refreshList, whose background
 * loadAirData matches bulk air data by position and UTC day and hands any gaps to
 * downloadMissingAQI.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ViewUtils;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentMeasurementAdapter;
import fr.inria.mimove.quantifiedself.features.journey.controlers.NoiseExperimentationMonitor;
import fr.inria.mimove.quantifiedself.features.journey.models.ExpMeasurementObject;
import fr.inria.mimove.quantifiedself.receivers.ExperimentAlarmReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Registered in the pager as page 0 and used as the NoiseMonitoringCallback of the monitors it
 * creates; ExperimentView.pager and ExperimentView.experiment must be set before its view is
 * created, since most methods read them without checks.
 */
public class MainExperimentFragment extends Fragment implements NoiseMonitoringHelper.NoiseMonitoringCallback{
	private static final String Tag = "MainExpFragment";
	
	/**
	 * Permission request codes: the _1 codes continue into automatic sensing and the _2 codes into
	 * a single sample, as dispatched by onRequestPermissionsResult.
	 */
	private static final int REQUEST_LOCATION_1 = 1;	
	private static final int REQUEST_LOCATION_2 = 2;
	private static final int REQUEST_AUDIO_1 = 3;
	private static final int REQUEST_AUDIO_2= 4;

	/**
	 * Rows shown in the list; onChange inserts new samples at index 0 so the newest is on top, and
	 * additions and snapshots lock on this list. loadMeasurementsData replaces the whole list
	 * object.
	 */
	protected List<ExpMeasurementObject> listItems = new ArrayList<ExpMeasurementObject>();
	/**
	 * Measurements loaded for the experiment, searched by id when air data is resolved. It stays
	 * null until loadMeasurementsData runs and onChange does not add to it, so rows added after
	 * loading find no measurement here and the air-data passes skip them.
	 */
	private List<Measurement> experimentMeasurements = null;
	protected ListView 	lv;
	protected ExperimentMeasurementAdapter simpleAdpt;

	/**
	 * Static, so the host set by onAttach or onCreateView of any instance is the one every
	 * instance and background task uses.
	 */
	private static Activity activity;

	/**
	 * Monitor created by sense(); it is replaced on each sample, and stopAutoMode stops and clears
	 * it on both pages.
	 */
	public NoiseExperimentationMonitor noiseHelper;

	/**
	 * Running sensing tasks of this page, one for automatic mode and one for a single sample; null
	 * means none runs. Other pages and the callbacks cancel them through these public fields.
	 */
	public PerformSensingTask currentAutoSensingTask = null;
	public PerformSensingTask currentSingleSensingTask = null;

	/**
	 * Public so the other page and the callbacks can change label and enabled state; the label
	 * text itself is what the click handlers read to choose between start and stop.
	 */
	public Button startAutomaticButton;
	public Button singleSenseButton;
	/**
	 * Pages 0 and 1 as registered in the pager adapter, looked up once in onCreateView and reused
	 * by the click handlers; page 0 can be this same instance.
	 */
	private MainExperimentFragment fragment0;
	private NoiseMapExperimentFragment fragment1;
	private ExperimentView experimentView;
	/**
	 * Default preferences; the key experimentation_button_start_automatic holds the automatic
	 * button label so a recreated view shows the mode that is running.
	 */
	private SharedPreferences settings;
	private Animation _slideinTop;
	private Animation _slideoutTop;
	private ProgressBar loadingProgressBar;
	private ExperimentView.MyPagerAdapter adapter;

	private View lastSelectedView;
	private XmlUtils			xmlUtils = null;

	
    @Override
    public void onResume() {
    	Log.e(Tag, "onResume");
        super.onResume();
    }
	
    /**
     * Casts the context to Activity, so attaching to a context that is not an Activity throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        Log.e(Tag,"onAttach");
    	super.onAttach(context);
    	activity = (Activity) context;
    }
    
	@Override
	public void onDestroy() {
		Log.e(Tag,"onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	    
	/**
	 * Builds the view, wires both buttons and the list, then loads rows. The host must be an
	 * ExperimentView whose static pager already has a MyPagerAdapter, since both are cast without
	 * checks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.e(Tag,"onCreateView");
		activity = getActivity();
		experimentView = (ExperimentView) getActivity();
		if( xmlUtils== null) {
			xmlUtils = new XmlUtils(activity);
		}
		// ExperimentHelper is initialised here, before onChange can store any sample through it.
		ExperimentHelper.getInstance().init(activity);
		View rootView = inflater.inflate(R.layout.main_experiment_fragment, container, false);
		adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();

	    fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
	    fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
	    
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		startAutomaticButton = (Button) rootView.findViewById(R.id.startAutoButton);
		startAutomaticButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The label decides the action: start_auto means idle and starts the mode, any
				// other label stops it.
				if (startAutomaticButton.getText().toString().equals(activity.getResources().getString(R.string.start_auto))){

					// Check if audio is used by an other app
					AudioManager audioManager;
					audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					// Sampling is refused while music plays or the phone is in a call or
					// communication mode, since the microphone would pick up or compete with that
					// audio; the user gets the audio_used toast instead.
					if (!audioManager.isMusicActive() && !(audioManager.getMode() == AudioManager.MODE_IN_CALL) && !(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)){

						// Start automatic mode
						if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO)) {
							// With audio granted, a missing location permission is requested with
							// REQUEST_LOCATION_1, and its result handler starts the mode whether
							// or not it was granted.
							if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
								proceedWithAutoSensing();
							}  else {									
								requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_1);
							}
						} else {
							// Audio not granted: a dialog explains it, and only Yes asks the
							// system for RECORD_AUDIO with REQUEST_AUDIO_1; No or cancelling
							// leaves everything idle.
							new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle)
							.setTitle(R.string.microphe_title)
							.setCancelable(true)
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
							})
								
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_1);
								}
							})
							.setMessage(R.string.audio_permission_denied)
							.create()
							.show();				
						}
					}else{
						Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {	
					// Stop automatic mode
					fragment0.singleSenseButton.setEnabled(true);
					fragment1.singleSenseButton.setEnabled(true);
					// Saving the start label lets onCreateView restore it, so a page rebuilt later
					// does not show Stop after the mode ended.
					settings.edit().putString("experimentation_button_start_automatic",  activity.getResources().getString(R.string.start_auto)).commit();
					fragment0.startAutomaticButton.setText(R.string.start_auto);
					fragment1.startAutomaticButton.setText(R.string.start_auto);

					// Clearing this flag ends the cycle, because onChange schedules the next
					// sample only while it is true.
					ExperimentView.isAutomaticSamplingEnabled = false;
					experimentView.currentExperimentTag = null;
					stopAutoMode();
				}
			}
		});

		// Single Sensing button
		singleSenseButton = (Button) rootView.findViewById(R.id.singleSenseButton);
		singleSenseButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Same pattern as the automatic button: the single_sense label means idle, and any
				// other label, such as the cancel label set by proceedWithSingleSense, cancels the
				// running sample.
				if (singleSenseButton.getText().toString().equals(getResources().getString(R.string.single_sense))){

					// Check if audio is used by an other app
					AudioManager audioManager;
					audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					if (!audioManager.isMusicActive() && !(audioManager.getMode() == AudioManager.MODE_IN_CALL) && !(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)){

						// Start single sensing
						if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO)) {
							if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
								proceedWithSingleSense();
							}  else {									
								// A missing location permission is requested with
								// REQUEST_LOCATION_2, whose result starts the single sample
								// regardless of the answer.
								requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_2);
							}
						} else {
							// Same dialog as for automatic mode, but Yes uses REQUEST_AUDIO_2 so
							// the result leads to a single sample.
							new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle)
							.setTitle(R.string.microphe_title)
							.setCancelable(true)
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
							})
								
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_2);
								}
							})
							.setMessage(R.string.audio_permission_denied)
							.create()
							.show();				
						}
					}else{
						Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					// Stop single mode
					experimentView.currentExperimentTag = null;
					ViewUtils.makeViewInvisible(ExperimentView._RLV_Notification);					
					experimentView._topNotificationVisible=false;//reset notification

					// ExperimentView.noiseHelper is the monitor last published by sense(), so this
					// stops the recording whichever page started it.
					ExperimentView.noiseHelper.stop();
					Experimentation.experimentationInProgress = false;
					
					// The pages are fetched again into locals that shadow the fields, then both
					// get idle labels and enabled buttons.
					ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();												    		
				    NoiseMapExperimentFragment fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
					fragment1.singleSenseButton.setText(R.string.single_sense);
					fragment1.singleSenseButton.setEnabled(true);
					fragment1.startAutomaticButton.setEnabled(true);
					MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
					fragment0.singleSenseButton.setText(R.string.single_sense);
					fragment0.singleSenseButton.setEnabled(true);
					fragment0.startAutomaticButton.setEnabled(true);

					// The running task may belong to either page, so both are cancelled; cancel()
					// only sets a flag, which ends the task's loop and makes its onPostExecute
					// skip hiding the banner again.
					if (fragment1.currentSingleSensingTask!=null){
						fragment1.currentSingleSensingTask.cancel();
						fragment1.currentSingleSensingTask = null;
					}
					if (fragment0.currentSingleSensingTask!=null){
						fragment0.currentSingleSensingTask.cancel();
						fragment0.currentSingleSensingTask = null;
					}
				}
			}
		});

		// Shown while loadAirData runs in the background.
		loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress_bar);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();												    		
		MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
    	// Restores the saved automatic button label on page 0 when that page is already
    	// registered; with nothing saved, the start label is the default.
    	if (fragment0!=null){
    		fragment0.startAutomaticButton.setText(
	    	    		settings.getString(
	    	    		"experimentation_button_start_automatic",
	    	    		activity.getResources().getString(R.string.start_auto)));
    	}

    	lv = (ListView) rootView.findViewById(R.id.listView);
	    // Opens MeasurementDetails for the tapped row. The id comes from the row's measurementId
	    // text parsed as a long, so that view must hold a plain number; the result comes back
	    // under the MEASUREMENT_DETAILS request code.
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()  { 
	  	    @Override
	  	    public void onItemClick(AdapterView<?> parent, final View view,
	  	        int position, long id) {
	  	    	view.setSelected(true);
	  	    	lastSelectedView = view;
	  	    	
	  	    	Intent measDetailsIntent = new Intent(activity,MeasurementDetails.class);
	  	    	TextView txtId = (TextView)view.findViewById(R.id.measurementId);
	  	    	Log.d(Tag, "id" + txtId.getText());
	  	    	measDetailsIntent.putExtra("measurementId", Long.valueOf(txtId.getText().toString()).longValue());
	  	    	measDetailsIntent.putExtra("experimentId", ExperimentView.experiment.getExperimentId());
	  	    	measDetailsIntent.putExtra("experimentTag", ExperimentView.experiment.getName());
	  	    	startActivityForResult(measDetailsIntent,ExperimentView.MEASUREMENT_DETAILS);
	  	  } 
	    });

	    // Rows must be loaded before refreshList draws them and resolves their air data.
	    loadMeasurementsData();
	    refreshList();
	    return rootView;
	}
	
	/**
	 * Receives each finished sample. It stores two records, updates the rows and buttons on both
	 * pages, updates the experiment's start time, last date and count, and in automatic mode
	 * either schedules the next sample or ends the mode when audio is busy.
	 */
	@Override
	public void onChange(MeasurementManager.ChangeType changeType,Measurement measurement , boolean p2) {
		Log.e(Tag,"onChange");
    	// The bias is stored with the sample and subtracted only for display: a noise average of
    	// 62.5 with bias 2.5 shows as 60.0.
    	float bias = ApplicationUtils.getCurrentBias(activity);

		measurement.setExperimentId(ExperimentView.experiment.getExperimentId());
		measurement.set_bias(bias);  
		// The id is the start time in epoch milliseconds, so two samples starting in the same
		// millisecond would share one id; the list, the details screen and the air-data lookups
		// all identify a sample by this value.
		measurement.set_id(DateUtils.convertStringToCalendar(measurement.get_startTime()).getTimeInMillis());
		// Copy stored as the experiment's own record, with the last constructor flag false; its id
		// and sensors are set after construction to match the original.
		Measurement joinMeas = new Measurement(measurement.getMeasurementType(), measurement.get_noiseAverage(), measurement.get_bias(), measurement.getUnit(), measurement.get_location(),measurement.get_startTime(), measurement.getExperimentId(), measurement.getRecogActivity(), measurement.getRecogConfidence(),measurement.isProximity(),false);
		joinMeas.set_id(DateUtils.convertStringToCalendar(measurement.get_startTime()).getTimeInMillis());
		joinMeas.setSensors(measurement.getSensors());
		ExperimentHelper.getInstance().insertExpMeasurement(joinMeas);
		
		// The original, with experiment id, bias and id already set, is stored separately as a
		// pending measurement.
		ExperimentHelper.getInstance().insertPendingMeasurement(measurement);
		Experimentation.lastJourneyMeasurement= measurement;

		// If the pager or its adapter is gone, both records are already saved and only the screen
		// and experiment updates are skipped.
		if (ExperimentView.pager!=null){
			final ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();
			if (adapter!=null){
				
				final NoiseMapExperimentFragment fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
				if(fragment1!=null){
					fragment1.singleSenseButton.setEnabled(true);
					fragment1.singleSenseButton.setText(R.string.single_sense);
					fragment1.startAutomaticButton.setEnabled(true);

					// The map marker is drawn only while page 1 is added to its activity.
					if (fragment1.isAdded()){
						fragment1.renderMarker(joinMeas);
					}
				}

				final MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
				if(fragment0!=null){
					fragment0.singleSenseButton.setEnabled(true);
					fragment0.singleSenseButton.setText(R.string.single_sense);
					fragment0.startAutomaticButton.setEnabled(true);

					// The new row is inserted at the top under the list lock, because the
					// background air-data work copies the list through listItemsSnapshot, and then
					// the adapter is rebuilt.
					if (!fragment0.isDetached()){
						ExpMeasurementObject obj = new ExpMeasurementObject();
						obj.setId(joinMeas.get_id());
						obj.setVolumeAverage(joinMeas.get_noiseAverage() - bias);
						obj.setStartTime(joinMeas.get_startTime());
						// A row counts as localized only when a location exists and both
						// coordinates are non-zero; the accuracy is cut to whole metres, so 12.7
						// shows as ( 12 m ).
						boolean localized = measurement.get_location()!= null && measurement.get_location().getLatitude()!=0 &&  measurement.get_location().getLongitude()!=0;
						if (localized){
							obj.setLocalized(activity.getResources().getString(R.string.localized)+ " ( "+ (int)measurement.get_location().getAccuracy() +" m )");
						} else {
							obj.setLocalized(activity.getResources().getString(R.string.non_localized));
						}
						obj.setUpload_status(activity.getResources().getString(R.string.not_sent));
						obj.setSensors(joinMeas.getSensors());
						synchronized (listItems) {
							listItems.add(0, obj);
						}
						reloadListAdapter();
					}
				}

				// On the first sample the experiment start time is set to the current time, not to
				// the sample's start, and saved.
				if (ExperimentView.nbMeasuremnts==0){
					String timeNow = DateUtils.getDateInDBFormat(new Date());
					ExperimentView.experiment.setStartTime(timeNow);
					ExperimentHelper.getInstance().updateExperimentsStartTime(ExperimentView.experiment.getExperimentId(), timeNow);

				}
				// The counter lives in a static field and is saved after each sample; the last
				// date is kept in view format on the object and in DB format in storage.
				ExperimentView.nbMeasuremnts++;
				Date measurementDate = DateUtils.parseDateInDBFormat(measurement.get_startTime());

				ExperimentView.experiment.setLastMeasurementDate(DateUtils.getDateInLocalizedViewFormat(measurementDate, activity));
				ExperimentHelper.getInstance().updateExperimentLastMeasurementDate(ExperimentView.experiment.getExperimentId(), DateUtils.getDateInDBFormat(measurementDate));
				ExperimentHelper.getInstance().updateExperimentNbMeasurements(ExperimentView.experiment.getId(), ExperimentView.nbMeasuremnts);

				// The next automatic sample is scheduled only while the mode is enabled, this
				// sample came from it, and this page's button still shows Stop.
				if (ExperimentView.isAutomaticSamplingEnabled && ExperimentView.isAutomaticSamplingOngoing && startAutomaticButton.getText().toString().equals(activity.getResources().getString(R.string.stop_auto))){
					// check if audio is used by an other app

					AudioManager audioManager;
					audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					// If audio became busy between samples, automatic mode ends the same way as a
					// user stop, and the user is told by toast when the activity is visible or by
					// a notification otherwise.
					if (!audioManager.isMusicActive() && !(audioManager.getMode() == AudioManager.MODE_IN_CALL) && !(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)){
				    	new WaitAndPerformSensingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
					}else{
						if (fragment1!=null) fragment1.singleSenseButton.setEnabled(true);
						if (fragment0!=null) fragment0.singleSenseButton.setEnabled(true);


						if (fragment1!=null) fragment1.startAutomaticButton.setText(R.string.start_auto);
						if (fragment0!=null) fragment0.startAutomaticButton.setText(R.string.start_auto);

						settings.edit().putString("experimentation_button_start_automatic",  activity.getResources().getString(R.string.start_auto)).commit();

						ExperimentView.isAutomaticSamplingEnabled = false;
						experimentView.currentExperimentTag = null;
						stopAutoMode();
						if(ExperimentView.activityVisible){
							Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG);
							toast.show();
						}
						else{
							createNotification();
						}
					}
				}
				// Each sample clears the ongoing flag, and WaitAndPerformSensingTask sets it again
				// when it starts the next one. Clearing the single-sample tasks matters because
				// that task only starts a new sample when both are null.
				ExperimentView.isAutomaticSamplingOngoing = false;
				if (fragment0!=null && fragment0.currentSingleSensingTask!=null){
					fragment0.currentSingleSensingTask.cancel();
					fragment0.currentSingleSensingTask = null;
				}
				if (fragment1!=null && fragment1.currentSingleSensingTask!=null){
					fragment1.currentSingleSensingTask.cancel();
					fragment1.currentSingleSensingTask = null;
				}
				
			}
		}
	}


	/**
	 * Runs on the UI thread to reset the buttons on both pages and show a toast; an exception
	 * anywhere in the update, for example from a page lookup, ends it without a message.
	 */
	@Override
	public void onRecordingError() {
		Log.e(Tag,"onRecordingError");
		if (activity != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() { try {
					ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();
					NoiseMapExperimentFragment fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
					fragment1.singleSenseButton.setEnabled(true);
					fragment1.singleSenseButton.setText(R.string.single_sense);
					fragment1.startAutomaticButton.setEnabled(true);

					MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
					fragment0.singleSenseButton.setEnabled(true);
					fragment0.singleSenseButton.setText(R.string.single_sense);
					fragment0.startAutomaticButton.setEnabled(true);

					Toast toast = Toast.makeText(activity,R.string.sensing_failed_bg,Toast.LENGTH_LONG);
					toast.show(); } catch (Exception e){ }
				}
			});
		}
	}

	@Override
	public void askExtreme() {
	}
	
	/**
	 * Continues the flow a permission request interrupted. Location results proceed without
	 * checking the answer; audio results proceed only when granted, then ask for location if it is
	 * still missing. Granting audio for automatic mode without location, for example, leads to a
	 * REQUEST_LOCATION_1 request, whose result then starts the mode.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_LOCATION_1: {
	        	proceedWithAutoSensing();
	            break;
	        }
	        case REQUEST_AUDIO_1: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	        		// Both permissions are checked again here, while the REQUEST_AUDIO_2 branch
	        		// below only checks location.
	        		if (PermissionUtils.hasSelfPermission(experimentView, Manifest.permission.RECORD_AUDIO)) {
						if (PermissionUtils.hasSelfPermission(experimentView, Manifest.permission.ACCESS_FINE_LOCATION)) {
							proceedWithAutoSensing();
						}  else {									
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_1);

						}
					} 
	        	}
	        	break;
	        }

	        case REQUEST_LOCATION_2: {
	        	proceedWithSingleSense();
	            break;
	        }
	        
	        case REQUEST_AUDIO_2: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	        		if (PermissionUtils.hasSelfPermission(experimentView, Manifest.permission.ACCESS_FINE_LOCATION)) {
						proceedWithSingleSense();
					}  else {									
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_2);
					}
	        	}
	            break;
	        }
	    }
	}
 
	
	/**
	 * Redraws at once with the current values, then fills air data in the background and redraws
	 * again.
	 */
	public void refreshList() {
		Log.d(Tag, "refreshList");	
		reloadListAdapter();
        loadAirDataAsyncList();
	}

	/**
	 * Stops automatic mode on both pages whichever instance calls it: flags are cleared, each
	 * page's automatic task is cancelled and its monitor stopped and cleared, and the banner
	 * slides out. Both pages must be registered in the adapter.
	 */
	public void stopAutoMode() {
		Log.d(Tag, "stopAutoMode");
		
		Experimentation.experimentationInProgress = false;
		ExperimentView.isAutomaticSamplingEnabled = false;
	    
		ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();												    		
		MainExperimentFragment fragment = (MainExperimentFragment) adapter.getRegisteredFragment(0);

		// Clearing the reference also ends the WaitAndPerformSensingTask chain on that page, whose
		// onPostExecute continues only while this field is non-null.
		if (fragment.currentAutoSensingTask!=null){
			fragment.currentAutoSensingTask.cancel();
			fragment.currentAutoSensingTask = null;
		}
		
		if (fragment.noiseHelper!=null){																	
			fragment.noiseHelper.stop();
			fragment.noiseHelper = null;
		}
		
		NoiseMapExperimentFragment fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
		if (fragment1.currentAutoSensingTask!=null){
			fragment1.currentAutoSensingTask.cancel();
			fragment1.currentAutoSensingTask = null;
		}
		
		if (fragment1.noiseHelper!=null){
			fragment1.noiseHelper.stop();
			fragment1.noiseHelper = null;
		}
			
		// this is used for the slide up 
		ExperimentView._PGR_Notification.setProgress(0);
		// The slide-out animation is attached before hiding so the banner animates away.
		_slideoutTop = AnimationUtils.loadAnimation(activity, R.anim.abc_slide_out_top);
		ExperimentView._RLV_Notification.setAnimation(_slideoutTop);
		ViewUtils.makeViewInvisible(ExperimentView._RLV_Notification);

		// Marking the banner hidden lets proceedWithSingleSense accept a new request.
		experimentView._topNotificationVisible = false;
	}

	/**
	 * Reads the stored measurements and rebuilds the rows from them; it must run before the
	 * air-data code, which searches experimentMeasurements.
	 */
	public  void loadMeasurementsData(){
		experimentMeasurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment(ExperimentView.experiment.getExperimentId());
		listItems = convertToExpMeasurementObjects(experimentMeasurements);
	}
	
	/**
	 * A new adapter is built over listItems on every call, and the scroll position is kept by
	 * reselecting the first visible row at its pixel offset.
	 */
	private void reloadListAdapter() {	
		simpleAdpt = new ExperimentMeasurementAdapter(activity, listItems, ExperimentView.experiment.isSendToServer());
		int ndx = lv.getFirstVisiblePosition();
		// Get The Top Item Offset
		View v = lv.getChildAt(0);
		int offset = (v == null) ? 0 : v.getTop();		    
		// If the top row is partly scrolled off, the next row becomes the anchor: first visible
		// row 3 at top -40 with the next row at 60 reselects row 4 at 60 pixels.
		if (offset < 0 && lv.getChildAt(1)!=null){
			ndx++;
			offset = lv.getChildAt(1).getTop();
		}
		lv.setAdapter(simpleAdpt);	
		lv.setSelectionFromTop(ndx, offset);
	}
	
	private void loadAirDataAsyncList()
	{
		// The bulk lookup runs off the UI thread, while the progress bar and the redraw run on it
		// before and after.
		new AsyncTask<String, Boolean, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				loadAirData();				
				return true;
			}		
			@Override
			protected void onPostExecute(Boolean result) {		
				loadingProgressBar.setVisibility(ProgressBar.INVISIBLE);
				reloadListAdapter();
			}				
			@Override
			protected void onPreExecute() {
				loadingProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
			
		}.execute("");
		
	}
	
	/** A copy of the list, for background work while samples are added to it on the UI thread. */
	private List<ExpMeasurementObject> listItemsSnapshot() {
		synchronized (listItems) {
			return new ArrayList<ExpMeasurementObject>(listItems);
		}
	}

	/**
	 * Linear search for the first measurement with this id; null when none matches, which the
	 * callers treat as a row to skip.
	 */
	private Measurement getCurrentExperimentMeasurement(long id)
	{
		Measurement crtMeas = null;
		for (Measurement nextMeas : experimentMeasurements) {
			if (nextMeas.get_id() == id)
			{
				crtMeas = nextMeas;
				break;
			}
		}
		return crtMeas;
	}

	/**
	 * Second stage for rows loadAirData left at zero. A first pass matches them against the bulk
	 * result by coordinates and UTC day; rows still unmatched queue day positions, and after one
	 * request for all of them a second pass builds a local-day series per row and reads the local
	 * hour.
	 */
	private void downloadMissingAQI(final AQLocation[] expAQIInfos)
	{
		// for all without aqi, if we did not dld from server we try now and dld from here
		new AsyncTask<String, Boolean, Boolean>(){
			
			@Override
			protected Boolean doInBackground(String... params) {
				AQManager utm = AQManager.getInstance();
				
				// prepare the list to download
				Vector<AQManager.TimePosition> utcTimePositions = new Vector<AQManager.TimePosition>();
				// The copy holds the same row objects as the list, so values set here show up in
				// the list.
				List<ExpMeasurementObject> items = listItemsSnapshot();
				Log.d(Tag, "downloadMissingAQI for existing nb_meas="+items.size()+" nb_aqi="+expAQIInfos.length);
				for (int i = 0; i < items.size(); i++)
				{
					ExpMeasurementObject item = items.get(i);
					// Zero means not yet resolved, so a true reading of zero is looked up again.
					if (item.getAqiValue() == 0 ) // check if already downloaded
					{
						Measurement exp_m = getCurrentExperimentMeasurement(item.getId());
						if (exp_m == null) continue;
						// A missing location gives 0,0, and rows with either coordinate zero are
						// skipped as unlocalized.
						float lat = exp_m.get_location() != null ? (float)exp_m.get_location().getLatitude() : 0;
						float lng = exp_m.get_location() != null ? (float)exp_m.get_location().getLongitude() : 0;
						Log.d(Tag, "downloadMissingAQI check for item no aqi "+i+" time is "+item.getStartTime()+ " lat="+lat+" lng="+lng);
						if ((lat!=0) && (lng!=0))
						{
							Calendar utcCal = Calendar.getInstance();
							Date cd = DateUtils.parseDateInDBFormat(exp_m.get_startTime());
							utcCal.setTime(cd);

							Date tzDate = utcCal.getTime();
							// The measurement's day is converted to UTC in DB format, since the
							// air entries are per UTC day.
							String tzDay = DateUtils.dayToDBFormat(DateUtils.getUTCDate(utcCal).getTime());

							float itemAqi = 0;
							for (AQLocation cLoc : expAQIInfos)
							{
								// Coordinates must be equal as floats, so an entry only matches
								// when it holds exactly the measurement's values.
								if ((cLoc.getLat()==lat) && (cLoc.getLng()==lng) && tzDay.equals(DateUtils.dayToDBFormat(cLoc.getDay())))
								{
									Log.d(Tag, "downloadMissingAQI got aqi, time is "+cLoc.getDay());
									
									AQLocation.AQMeasurement[] pollutants = cLoc.getPollutants();
									if (pollutants.length > 0) {
										try{
											for (AQLocation.AQMeasurement aqm : pollutants){
												if (aqm.getPolutantCode() == 0){
													// Pollutant code 0 is the one shown as the row
													// value; its hourly array is indexed by the UTC
													// hour, and an out-of-range index or a missing array
													// is caught below.
													int utcHour = DateUtils.getUTCHour(utcCal);
													itemAqi = aqm.getHourlyConcentration()[utcHour];
													Log.d(Tag, "downloadMissingAQI set new aqi value utcHour="+utcHour+" to aqi="+itemAqi);
													item.setAqiValue(itemAqi);																								
													break;
											    }
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
									
								}
							}
							// Unmatched rows queue the days needed to cover their local day. Two
							// hours ahead of UTC gives hourSpan 2, so the previous day and the
							// measurement's day are queued; behind UTC the next day is queued
							// instead; at zero only the day itself.
							if (itemAqi == 0) // not found, save for bulk download
							{
								Log.d(Tag, "downloadMissingAQI aqi not found, save for bulk download");
								// The offset is that of the device's current zone, with daylight
								// saving added when the current date, not the measurement's, falls
								// in it.
								int tzOffset = Calendar.getInstance().getTimeZone().getRawOffset();
								int savings = Calendar.getInstance().getTimeZone().getDSTSavings();
								if(TimeZone.getDefault().inDaylightTime(new Date()))
								{
									tzOffset+=savings;
								}
								// tzOffset/LENGTH_HOUR is integer division, so the offset is truncated
								// before the round. For example, +5:30 (19800000 ms) gives 5 and
								// -3:30 gives -3.
								int hourSpan = Math.round(tzOffset/DateUtils.LENGTH_HOUR);
								if (hourSpan > 0){
									// tz is after utc, need day -1 and day
									Calendar befDay = Calendar.getInstance();
									befDay.setTime(tzDate);
									befDay.set(Calendar.DAY_OF_YEAR, befDay.get(Calendar.DAY_OF_YEAR)-1);
									Date utcBefPositionDate = befDay.getTime();
									
									Calendar utcDayCal = Calendar.getInstance();
									utcDayCal.setTime(tzDate);
									Date utcPositionDate = utcDayCal.getTime();
									
									AQManager.TimePosition pos = new AQManager.TimePosition();
									pos.lat = lat;
									pos.lng = lng;
									pos.daydate = DateUtils.dayToDBFormat(utcBefPositionDate);
									utcTimePositions.add(pos);
									
									pos = new AQManager.TimePosition();
									pos.lat = lat;
									pos.lng = lng;
									pos.daydate = DateUtils.dayToDBFormat(utcPositionDate);
									utcTimePositions.add(pos);	
								}
								else if (hourSpan<0){
									// tz is behind utc, need day +1 and day
									Calendar afterDayCal = Calendar.getInstance();
									afterDayCal.setTime(tzDate);
									afterDayCal.set(Calendar.DAY_OF_YEAR, afterDayCal.get(Calendar.DAY_OF_YEAR)+1);
								    Date utcAfterPositionDate = afterDayCal.getTime();
									
									Calendar utcDayCal = Calendar.getInstance();
									utcDayCal.setTime(tzDate);
									Date utcPositionDate = utcDayCal.getTime();
	
									AQManager.TimePosition pos = new AQManager.TimePosition();
									pos.lat = lat;
									pos.lng = lng;
									pos.daydate = DateUtils.dayToDBFormat(utcAfterPositionDate);
									utcTimePositions.add(pos);
									
									pos = new AQManager.TimePosition();
									pos.lat = lat;
									pos.lng = lng;
									pos.daydate = DateUtils.dayToDBFormat(utcPositionDate);
									utcTimePositions.add(pos);	
								}
								else
								{
									AQManager.TimePosition pos = new AQManager.TimePosition();
									pos.lat = lat;
									pos.lng = lng;
									pos.daydate = DateUtils.dayToDBFormat(tzDate);
									utcTimePositions.add(pos);
								}
							}
						}
					}
				}
				// One request covers every queued position for the experiment; nothing is sent
				// when all rows resolved.
				if (utcTimePositions.size()>0)
				{
					Log.d(Tag, "downloadMissingAQI not all aqi info available, need to dld nb="+utcTimePositions.size());
					try {
						Log.d(Tag, "downloadMissingAQI sending request");
						AQLocation[] missingLoc = utm.getAQLocationInfos(ExperimentView.experiment.getExperimentId(),utcTimePositions.toArray(new AQManager.TimePosition[0]));
						Log.d(Tag, "downloadMissingAQI got for utclocs missing result nb="+missingLoc.length);

						// Second pass over the rows still at zero, now using the downloaded
						// entries.
						for (int i = 0; i < items.size(); i++)
						{
							ExpMeasurementObject item = items.get(i);
							if (item.getAqiValue() == 0 )
							{
								Measurement exp_m = getCurrentExperimentMeasurement(item.getId());
								if (exp_m == null) continue;
								float lat = exp_m.get_location() != null ? (float)exp_m.get_location().getLatitude() : 0;
								float lng = exp_m.get_location() != null ? (float)exp_m.get_location().getLongitude() : 0;
								if ((lat!=0) && (lng!=0))
								{
									int tzOffset = Calendar.getInstance().getTimeZone().getRawOffset();
									int savings = Calendar.getInstance().getTimeZone().getDSTSavings();
									if(TimeZone.getDefault().inDaylightTime(new Date()))
									{
										tzOffset+=savings;
									}

									// Recomputed as in the first pass, so the same days are looked
									// up as were requested.
									int hourSpan = Math.round(tzOffset/DateUtils.LENGTH_HOUR);
									//Update current measurement value:
									if (hourSpan>0){
										// Ahead of UTC: the last hourSpan hours of the previous
										// UTC day plus the start of the measurement's day form its
										// local day. At UTC+2 the merged index 1 is the previous
										// day's UTC hour 23, which is 01:00 local.
										Calendar befCal = Calendar.getInstance();
										befCal.setTime(DateUtils.parseDateInDBFormat(exp_m.get_startTime()));
										befCal.set(Calendar.DAY_OF_YEAR, befCal.get(Calendar.DAY_OF_YEAR)-1);
										
										Calendar afterCal = Calendar.getInstance();
										
										afterCal.setTime(DateUtils.parseDateInDBFormat(exp_m.get_startTime()));
										afterCal.set(Calendar.DAY_OF_YEAR, afterCal.get(Calendar.DAY_OF_YEAR)+1);
									
										Calendar todayCal = Calendar.getInstance();
										todayCal.setTime(DateUtils.parseDateInDBFormat(exp_m.get_startTime()));

										String befDay = DateUtils.dayToDBFormat(befCal.getTime());
										String today = DateUtils.dayToDBFormat(todayCal.getTime());
								
										// Both days must have been returned, otherwise the row
										// keeps zero.
										AQLocation befLoc = getUTCAQLocation(befDay,missingLoc,lat,lng);
										AQLocation todayLoc = getUTCAQLocation(today,missingLoc,lat,lng);
										if ((todayLoc != null) && (befLoc !=null)){
											// join hours needed
											AQLocation tzDayJointLoc = mergeUTCAQLocation(befLoc,todayLoc,Math.abs(hourSpan),DateUtils.parseDateInDBFormat(exp_m.get_startTime()));
											float itemAqi = 0;
											AQLocation.AQMeasurement[] pollutants = tzDayJointLoc.getPollutants();
											if (pollutants.length > 0) {
												try{
													for (AQLocation.AQMeasurement aqm : pollutants){
														if (aqm.getPolutantCode() == 0){
															// The measurement's local hour indexes the merged
															// local-day series.
															int tzHour = todayCal.getTime().getHours();
															itemAqi = aqm.getHourlyConcentration()[tzHour];
															item.setAqiValue(itemAqi);
															break;
													    }
													}
												}catch(Exception e){
													e.printStackTrace();
												}
											}
								    	}
									}     
									else if (hourSpan<0)
									{
										// Behind UTC the span passed is 24 - |hourSpan|: at UTC-5
										// it is 19, so merged hours 0 to 18 are the measurement
										// day's UTC hours 5 to 23 and 19 to 23 are the next day's
										// hours 0 to 4; local 20:00 reads the next day's 01:00.
										Calendar afterCal = Calendar.getInstance();
										afterCal.setTime(DateUtils.parseDateInDBFormat(exp_m.get_startTime()));
										afterCal.set(Calendar.DAY_OF_YEAR, afterCal.get(Calendar.DAY_OF_YEAR)+1);
										
										Calendar todayCal = Calendar.getInstance();
										todayCal.setTime(DateUtils.parseDateInDBFormat(exp_m.get_startTime()));

										String afterDay = DateUtils.dayToDBFormat(afterCal.getTime());
										String today = DateUtils.dayToDBFormat(todayCal.getTime());
																	
										AQLocation afterLoc = getUTCAQLocation(afterDay,missingLoc,lat,lng);
										AQLocation todayLoc = getUTCAQLocation(today,missingLoc,lat,lng);
										if ((todayLoc != null) && (afterLoc !=null)){
											// join hours needed
											AQLocation tzDayJointLoc = mergeUTCAQLocation(todayLoc,afterLoc,24-Math.abs(hourSpan),DateUtils.parseDateInDBFormat(exp_m.get_startTime()));
											float itemAqi = 0;
											AQLocation.AQMeasurement[] pollutants = tzDayJointLoc.getPollutants();
											if (pollutants.length > 0) {
												try{
													for (AQLocation.AQMeasurement aqm : pollutants){
														if (aqm.getPolutantCode() == 0){
															int tzHour = todayCal.getTime().getHours();
															itemAqi = aqm.getHourlyConcentration()[tzHour];
															item.setAqiValue(itemAqi);
															break;
													    }
													}
												}catch(Exception e){
													e.printStackTrace();
												}
											}
								    	}
									} else {
										// Zone equal to UTC: the entry for the measurement's day
										// is read directly at the local hour.
										Calendar todayCal = Calendar.getInstance();
										todayCal.setTime(DateUtils.parseDateInDBFormat(exp_m.get_startTime()));

										String today = DateUtils.dayToDBFormat(todayCal.getTime());										
										AQLocation todayLoc = getUTCAQLocation(today,missingLoc,lat,lng);
										if (todayLoc != null){
											float itemAqi = 0;
											AQLocation.AQMeasurement[] pollutants = todayLoc.getPollutants();
											if (pollutants.length > 0) {
												try{
													for (AQLocation.AQMeasurement aqm : pollutants){
														if (aqm.getPolutantCode() == 0){
															int tzHour = todayCal.getTime().getHours();
															itemAqi = aqm.getHourlyConcentration()[tzHour];
															item.setAqiValue(itemAqi);
															break;
													    }
													}
												}catch(Exception e){
													e.printStackTrace();
												}
											}
								    	}
									
									}
								}
							}
						}						
					} catch (IOException e) {
						// A failed request leaves the remaining rows at zero; onPostExecute still
						// redraws.
						e.printStackTrace();
					}
				}
				return true;
			}
			
			// Redraws so the values set on the shared row objects appear.
			@Override
			protected void onPostExecute(Boolean result) {	
				Log.d(Tag, "downloadMissingAQI refresh adapter");				
				reloadListAdapter();
			}
			@Override	
			protected void onPreExecute() {
			}	
		}.execute("");	
		
	} 
	
	/**
	 * Builds a 24-hour series for one local day from two consecutive UTC days: the last hourSpan
	 * hours of the first fill indexes 0 to hourSpan-1, and the first 24-hourSpan hours of the
	 * second fill the rest. For hourSpan 2, indexes 0 and 1 hold the first day's hours 22 and 23
	 * and indexes 2 to 23 hold the second day's hours 0 to 21. hourSpan must lie in 0 to 24 and
	 * every hourly array must have 24 entries, or arraycopy throws.
	 */
	private AQLocation mergeUTCAQLocation(AQLocation utcPrevDay, AQLocation utcCurrentDay, int hourSpan, Date localDateCal)
	{
		AQLocation mergedUTCLoc = new AQLocation();
		mergedUTCLoc.setLat(utcPrevDay.getLat());
		mergedUTCLoc.setLng(utcPrevDay.getLng());
		mergedUTCLoc.setCity(utcPrevDay.getCity());
		// Position, city and download time come from the first day, while the day is the local
		// measurement date.
		mergedUTCLoc.setDay(localDateCal);
		mergedUTCLoc.setUtcDownloadTime(utcPrevDay.getUtcDownloadTime());		
		
		// last hourSpan hours of the previous day, then the first hours of the current day
		AQLocation.AQMeasurement aqo3 = new AQLocation.AQMeasurement();	
		AQLocation.AQMeasurement aqno2 = new AQLocation.AQMeasurement();	
		AQLocation.AQMeasurement aqpm = new AQLocation.AQMeasurement();	
		AQLocation.AQMeasurement aqpm25 = new AQLocation.AQMeasurement();
		float[] dayHours03 = new float[24];
		float[] dayHoursNO2 = new float[24];
		float[] dayHoursPm = new float[24];
		float[] dayHoursPm25 = new float[24];
		// Codes 0, 2, 1 and 5 each go into their own array; a code absent from a day leaves those
		// hours at zero, and all four series objects are added to the result whatever the inputs
		// held.
		for(int i=0;i<utcPrevDay.getPollutants().length;i++){			
			AQLocation.AQMeasurement thisMeas = utcPrevDay.getPollutants()[i];
			if (thisMeas.getPolutantCode() == 0){ 
				System.arraycopy(thisMeas.getHourlyConcentration(),24-hourSpan+0, dayHours03, 0, hourSpan);
				aqo3.setDatasource(thisMeas.getDatasource());
				aqo3.setPolutantCode(0);
			}
			
			if (thisMeas.getPolutantCode() == 2){
				System.arraycopy(thisMeas.getHourlyConcentration(),24-hourSpan+0, dayHoursNO2, 0, hourSpan);
				aqno2.setDatasource(thisMeas.getDatasource());
				aqno2.setPolutantCode(2);
			}

			if (thisMeas.getPolutantCode() == 1){
				System.arraycopy(thisMeas.getHourlyConcentration(),24-hourSpan+0, dayHoursPm25, 0, hourSpan);
				aqpm25.setDatasource(thisMeas.getDatasource());
				aqpm25.setPolutantCode(1);
			}
			if (thisMeas.getPolutantCode() == 5){
				System.arraycopy(thisMeas.getHourlyConcentration(),24-hourSpan+0, dayHoursPm, 0, hourSpan);
				aqpm.setDatasource(thisMeas.getDatasource());
				aqpm.setPolutantCode(5);
			}
		}
		
		// Only hours are taken from the second day; datasource and code come from the first.
		for(int i=0;i<utcCurrentDay.getPollutants().length;i++){
			AQLocation.AQMeasurement thisMeas = utcCurrentDay.getPollutants()[i];
			if (thisMeas.getPolutantCode() == 0){ 
			   System.arraycopy(thisMeas.getHourlyConcentration(),0, dayHours03, hourSpan, 24-hourSpan);
			} 
			if (thisMeas.getPolutantCode() == 2){
				System.arraycopy(thisMeas.getHourlyConcentration(),0, dayHoursNO2, hourSpan, 24-hourSpan);
			} 
			if (thisMeas.getPolutantCode() == 1){
				System.arraycopy(thisMeas.getHourlyConcentration(),0, dayHoursPm25, hourSpan, 24-hourSpan);
			} 
			if (thisMeas.getPolutantCode() == 5){
				System.arraycopy(thisMeas.getHourlyConcentration(),0, dayHoursPm, hourSpan, 24-hourSpan);
			} 
		}	
		aqo3.setHourlyConcentration(dayHours03);
		aqno2.setHourlyConcentration(dayHoursNO2);
		aqpm25.setHourlyConcentration(dayHoursPm25);
		aqpm.setHourlyConcentration(dayHoursPm);
		mergedUTCLoc.addPollutants(aqo3);
		mergedUTCLoc.addPollutants(aqno2);
		mergedUTCLoc.addPollutants(aqpm25);
		mergedUTCLoc.addPollutants(aqpm);
		return mergedUTCLoc;
	}
	
	/**
	 * Returns the first entry that matches the day and exact float coordinates, or null. The day is
	 * in DB format, as the callers build it.
	 */
	private AQLocation getUTCAQLocation(String day, AQLocation[] aqlocs,float lat, float lng)
	{

		for (AQLocation oneLoc : aqlocs)
		{
			if ((day!=null) && (oneLoc !=null) && (oneLoc.getLng()==lng) && (oneLoc.getLat()==lat) && day.equals(DateUtils.dayToDBFormat(oneLoc.getDay()))){
				return oneLoc;
			}
		}
		return null;
	}
	
	/**
	 * Builds one row per measurement with the bias subtracted from the shown volume, the localized
	 * text and the sent or not-sent status; a measurement that throws is logged and left out, so
	 * the rest still load.
	 */
	private List<ExpMeasurementObject> convertToExpMeasurementObjects(List<Measurement> measurementsList) {
		List<ExpMeasurementObject> experimentMeasurementsList = new ArrayList<ExpMeasurementObject>();
		float bias = ApplicationUtils.getCurrentBias(activity);
		for (Measurement meas : measurementsList)
		{				
			try{
				ExpMeasurementObject obj = new ExpMeasurementObject();
				
				obj.setId(meas.get_id());
				obj.setVolumeAverage(meas.get_noiseAverage() - bias);
				obj.setStartTime(meas.get_startTime());
				boolean localized = meas.get_location()!= null && meas.get_location().getLatitude()!=0 &&  
						meas.get_location().getLongitude()!=0;
				if (localized){
					obj.setLocalized(activity.getResources().getString(R.string.localized)+ " ( "+ (int)meas.get_location().getAccuracy() +" m )");
				} else {
					obj.setLocalized(activity.getResources().getString(R.string.non_localized));
				}
				
				obj.setUpload_status(meas.isUploadStatus()?activity.getResources().getString(R.string.sent):activity.getResources().getString(R.string.not_sent));
				obj.setSensors(meas.getSensors());				
				experimentMeasurementsList.add(obj);
			}catch(Exception e){
				Log.d(Tag,"exception");
				e.printStackTrace();
			}			
		}
		return experimentMeasurementsList;
	}	
	
	/**
	 * Runs on a background thread from loadAirDataAsyncList. One request fetches all air entries
	 * of the experiment; each row is reset to zero, matched by exact coordinates and UTC day, and
	 * given the code-0 value at the UTC hour. If a localized row stays at zero, downloadMissingAQI
	 * gets the same entries to retry and fetch the rest. An exception ends the pass with the
	 * values set so far.
	 */
	private void loadAirData(){
		//START  WITH BULK LOAD FOR EFFICIENCY, IF IT SUCCEEDS WE DO NOT NEED TO LOAD OTHER
    	try{
	    	AQManager utm = AQManager.getInstance();
	    	Log.d(Tag, "loadAirData get aqi info for this experiement");
	    	AQLocation[] experimentQAInfos = utm.getAQLocationInfosExperiment(ExperimentView.experiment.getExperimentId());
	    	Log.d(Tag, "loadAirData done fetch len="+experimentQAInfos.length);
			
	    	boolean downloadLater = false;
			List<ExpMeasurementObject> items = listItemsSnapshot();
			for (int i = 0; i < items.size(); i++)
			{				
				ExpMeasurementObject item = items.get(i);			
				Measurement exp_m = getCurrentExperimentMeasurement(item.getId());
				if (exp_m == null) continue;
				float lat = exp_m.get_location() != null ? (float)exp_m.get_location().getLatitude() : 0;
				float lng = exp_m.get_location() != null ? (float)exp_m.get_location().getLongitude() : 0;

				Calendar localDateCal = Calendar.getInstance();
				Date cd = DateUtils.parseDateInDBFormat(exp_m.get_startTime());
				localDateCal.setTime(cd);
				
				
				// get utc time to compare with aq info item
				int utcHour = DateUtils.getUTCHour(localDateCal);//0-23 
			    Date utcPositionDate = DateUtils.getUTCDate(localDateCal).getTime();
				String uDay = DateUtils.dayToDBFormat(utcPositionDate);				
				
				Log.d(Tag, "loadAirData local="+exp_m.get_startTime()+" converted to utc day="+uDay+" hour="+utcHour);
				// Reset so a row only keeps a value found in this pass.
				item.setAqiValue(0);
				for (int j = 0; j < experimentQAInfos.length; j++)
				{
					AQLocation cAIn = experimentQAInfos[j];
					if (cAIn != null)
					{
						if ((cAIn.getLat()==lat) && (cAIn.getLng()==lng) && DateUtils.dayToDBFormat(cAIn.getDay()).equals(uDay))
						{
							AQLocation.AQMeasurement[] pollutants = cAIn.getPollutants();
							if (pollutants.length > 0) {
								try{
									// There is no break, so when several code-0 entries match the
									// last one wins.
									for (AQLocation.AQMeasurement aqm : pollutants){
										if (aqm.getPolutantCode() == 0){
											float itemAqi = aqm.getHourlyConcentration()[utcHour];
											item.setAqiValue(itemAqi);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
					}
				}	
				// Rows without a position cannot be looked up, so only localized rows trigger the
				// second stage.
				if (item.getAqiValue() == 0)
				{
					if ((lat!=0) && (lng!=0)) // aqi not found  , we need to retreive it from server
					{
						downloadLater=true;
					}
				}
			}		
			Log.d(Tag, "loadAirData resolved missing items ? "+downloadLater);
			if (downloadLater) 
			{
				Log.d(Tag, "loadAirData neeed to load missing in background");
				downloadMissingAQI(experimentQAInfos);
			}
    	}catch(Exception e){}
	}
	
	
	/**
	 * Marks sampling in progress, slides the banner in and starts the first sample. The
	 * thread-pool executor runs it beside the air-data tasks rather than queuing it behind tasks
	 * started with execute().
	 */
	private void startAutoMode(){

		Experimentation.experimentationInProgress = true;
			
		// this is used for the slide down 
		ExperimentView._PGR_Notification.setProgress(0);
		_slideinTop = AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_top);
		ExperimentView._RLV_Notification.setAnimation(_slideinTop);
		ViewUtils.makeViewVisible(ExperimentView._RLV_Notification);

		experimentView._topNotificationVisible = true;
		
	    ExperimentView.isAutomaticSamplingOngoing = true;
    	currentAutoSensingTask= new PerformSensingTask();	
    	currentAutoSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
	}
		
	/**
	 * Called from PerformSensingTask.doInBackground, so it runs off the UI thread. Any previous
	 * monitor is stopped first so only one records; the new one reports to this fragment's
	 * onChange or onRecordingError and is published in ExperimentView.noiseHelper so the
	 * single-sample cancel path can stop it.
	 */
	private void sense(long duration) {
		if (noiseHelper!=null){																	
			noiseHelper.stop();
			noiseHelper = null;
		}
        noiseHelper = new NoiseExperimentationMonitor(activity, duration, this);
        ExperimentView.noiseHelper = noiseHelper;               
        noiseHelper.senseCore(true, duration, true);														
	}
	
	/**
	 * Puts both pages in automatic mode: single buttons disabled, Stop saved and shown, flags and
	 * experiment tag set, then startAutoMode. An exception stops the sequence at the failing step
	 * without a message.
	 */
	private void proceedWithAutoSensing() {
		try {
			fragment0.singleSenseButton.setEnabled(false);
			fragment1.singleSenseButton.setEnabled(false);

			settings.edit().putString("experimentation_button_start_automatic", activity.getResources().getString(R.string.stop_auto)).commit();
			fragment0.startAutomaticButton.setText(R.string.stop_auto);
			fragment1.startAutomaticButton.setText(R.string.stop_auto);

			ExperimentView.isAutomaticSamplingEnabled = true;
			experimentView.currentExperimentTag = ExperimentView.experiment.getName();
			startAutoMode();
		} catch (Exception e){

		}
	}
	
	/**
	 * Starts one sample only while the banner is hidden, the state left after the last sample or a
	 * cancel. Both pages switch the single button to its cancel label and disable the automatic
	 * button until onChange or onRecordingError restores them.
	 */
	private void proceedWithSingleSense() {
		if (!experimentView._topNotificationVisible){
			
			Experimentation.experimentationInProgress = true;
			experimentView.currentExperimentTag = ExperimentView.experiment.getName();
			
			
			ExperimentView._PGR_Notification.setProgress(0);
			_slideinTop = AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_top);
			ExperimentView._RLV_Notification.setAnimation(_slideinTop);
			ViewUtils.makeViewVisible(ExperimentView._RLV_Notification);
			experimentView._topNotificationVisible=true;

			ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();												    		
		    NoiseMapExperimentFragment fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
		    
			fragment1.singleSenseButton.setEnabled(true);
			fragment1.singleSenseButton.setText(R.string.single_sense_cancel);
			fragment1.startAutomaticButton.setEnabled(false);
			MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
			fragment0.singleSenseButton.setEnabled(true);
			fragment0.singleSenseButton.setText(R.string.single_sense_cancel);
			fragment0.startAutomaticButton.setEnabled(false);

	    	currentSingleSensingTask = new PerformSensingTask();	
	    	currentSingleSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
		}
	}
	/**
	 * Starts the monitor, then moves the banner's progress from 0 to 99 across the experiment's
	 * sampling duration; the sample itself arrives through onChange, not through this task's
	 * result.
	 */
	protected class PerformSensingTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Own cancel flag, separate from AsyncTask.cancel; checked before each step and in
		 * onPostExecute.
		 */
		private boolean isCancelled = false;
		
		public void cancel(){
			isCancelled = true;
		}
		
		protected Integer doInBackground(String... urls) {	
			sense(ExperimentView.experiment.getSamplingDuration());
			long startingTime = System.currentTimeMillis();
			long totalTime = 0;
			for (int i=0;i<100;i++){
				if (isCancelled){
					return -1;
				}
				publishProgress(i);
				try {
					// Each step sleeps the remaining time divided by the remaining steps, so
					// delays correct themselves. With 10000 ms, step 0 sleeps 100 ms; if step 50
					// begins 5200 ms in, it sleeps 4800 / 50 = 96 ms. Once time is up the value is
					// zero or negative and sleeping is skipped.
					totalTime = startingTime-System.currentTimeMillis()+ExperimentView.experiment.getSamplingDuration();
					long sleepTime = totalTime/(100-i);
					
					if (sleepTime>=1){
						Thread.sleep(sleepTime);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return 1;
	 
		}
		protected void onProgressUpdate(Integer... progress) {
			ExperimentView._PGR_Notification.setProgress(progress[0]);
		}
		/**
		 * Slides the banner out after a run that was not cancelled; a cancelled task leaves the
		 * banner to whoever cancelled it.
		 */
		protected void onPostExecute(Integer result) {
				if (isCancelled) return;
				if (activity != null){
					activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// this is used for the slide up 
						ExperimentView._PGR_Notification.setProgress(0);
						_slideoutTop = AnimationUtils.loadAnimation(activity, R.anim.abc_slide_out_top);
						ExperimentView._RLV_Notification.setAnimation(_slideoutTop);
						ViewUtils.makeViewInvisible(ExperimentView._RLV_Notification);
						experimentView._topNotificationVisible=false;
								
							}
					});
				}
		}	
	}	
	/**
	 * Waits for the next automatic sample time, then starts the sample from onPostExecute; with
	 * continuous sampling it returns at once.
	 */
	protected class WaitAndPerformSensingTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... urls) {	

			synchronized (ExperimentView.triggerSensing) {
				if (!ExperimentView.experiment.isContinuousSampling()){
						// A wake-up alarm one sampling interval from now is sent to
						// ExperimentAlarmReceiver; the fixed request code with flag 0 yields the
						// same PendingIntent each time, so setting it again replaces the earlier
						// alarm.
						Intent alarmIntent = new Intent(activity, ExperimentAlarmReceiver.class);
						PendingIntent alarmSender = PendingIntent.getBroadcast(activity, 8003, 
								alarmIntent, 0);
						
						long newTimeToAlert = System.currentTimeMillis()+ExperimentView.experiment.getSamplingInterval();
						
						// Get the AlarmManager service
						AlarmManager am = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, newTimeToAlert, alarmSender);
						try {
							// wait releases the triggerSensing lock and returns when it is
							// notified or after twice the interval, 120000 ms for a 60000 ms
							// interval, so an alarm that never arrives cannot hold the cycle
							// indefinitely.
							ExperimentView.triggerSensing.wait(ExperimentView.experiment.getSamplingInterval()*2L);
						} catch (InterruptedException e) { }
					}
			}
			return null;
		}
		/**
		 * Continues only while this page still holds an automatic task, which stopAutoMode clears.
		 * If a single sample is running on either page, it waits another interval instead of
		 * overlapping it.
		 */
		protected void onPostExecute(String result) {
			if (currentAutoSensingTask!=null){
			
				ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) ExperimentView.pager.getAdapter();												    		
				NoiseMapExperimentFragment fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
				MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
				
				if (fragment0.currentSingleSensingTask== null && fragment1.currentSingleSensingTask==null){
					fragment0.singleSenseButton.setEnabled(false);
					fragment1.singleSenseButton.setEnabled(false);

					ExperimentView.isAutomaticSamplingOngoing = true;
				    
					// this is used for the slide down 
					ExperimentView._PGR_Notification.setProgress(0);		
					_slideinTop = AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_top);
					ExperimentView._RLV_Notification.setAnimation(_slideinTop);
					ViewUtils.makeViewVisible(ExperimentView._RLV_Notification);
					experimentView._topNotificationVisible=true;

					currentAutoSensingTask = new PerformSensingTask();
			    	currentAutoSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
				} else {
			    	new WaitAndPerformSensingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
				}
			}
	}
	}
	
	 /**
	  * Tells the user that automatic mode stopped while the activity was not visible. Tapping
	  * reopens ExperimentView for this experiment with CLEAR_TOP; the PendingIntent is one-shot
	  * and replaces any earlier one, and the notification removes itself when tapped.
	  */
	 private void createNotification() {


	        // Prepare intent which is triggered if the
	        // notification is selected

	        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		    Intent completedJourneyIntent = new Intent(activity, ExperimentView.class);
		    
	        completedJourneyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        completedJourneyIntent.putExtra("experimentId", ExperimentView.experiment.getExperimentId());
		    PendingIntent pIntent = PendingIntent.getActivity(activity, 8004, completedJourneyIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

	        // Build notification
		    
		    Notification.Builder builder= new Notification.Builder(activity);
		    builder.setWhen(System.currentTimeMillis());
		    
		    builder.setSmallIcon(R.drawable.ic_walk_white);
		    builder.setContentTitle(activity.getResources().getString(R.string.journey_stopped_notification_title));
		    builder.setContentText(activity.getResources().getString(R.string.journey_stopped_notification_text));
		    builder.setContentIntent(pIntent);
		    builder.setAutoCancel(true);
		    
            // Notification.Builder.build() exists only from Jelly Bean, so older versions use
            // getNotification().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		       mNotificationManager.notify( Constants.stoppedJourneyNotificationID, builder.getNotification());
            } else {
            	mNotificationManager.notify( Constants.stoppedJourneyNotificationID, builder.build());
            }
	 }

}
