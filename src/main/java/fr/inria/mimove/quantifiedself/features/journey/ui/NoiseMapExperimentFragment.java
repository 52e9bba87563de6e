/*
 * Shows an experiment's noise measurements as colored map markers and runs the single and
 * automatic sensing flows that produce new ones. A button press passes audio-busy and permission
 * checks. It then starts a PerformSensingTask, which drives a NoiseExperimentationMonitor and a
 * progress banner. The monitor reports back through onChange, which stores the measurement, adds a
 * marker, updates the list fragment and, in automatic mode, schedules the next round with
 * WaitAndPerformSensingTask. Button and task state is shared with the pager's other fragment and
 * with static fields of ExperimentView and Experimentation, so most updates are applied to both
 * registered fragments.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.MapUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ViewUtils;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.elements.controlers.CircleTransform;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentMeasurementAdapter;
import fr.inria.mimove.quantifiedself.features.journey.controlers.NoiseExperimentationMonitor;
import fr.inria.mimove.quantifiedself.features.journey.models.ExpMeasurementObject;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.MyPagerAdapter;
import fr.inria.mimove.quantifiedself.receivers.ExperimentAlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static fr.inria.mimove.quantifiedself.app.Constants.COLOR_PATH;
import static fr.inria.mimove.quantifiedself.app.Constants.DISPLAY_PATH_ARC;
import static fr.inria.mimove.quantifiedself.app.Constants.stoppedJourneyNotificationID;
import static fr.inria.mimove.quantifiedself.features.journey.ui.Experimentation.experimentationInProgress;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView._PGR_Notification;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView._RLV_Notification;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.activityVisible;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.experiment;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.isAutomaticSamplingEnabled;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.isAutomaticSamplingOngoing;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.pager;
import static fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView.triggerSensing;

/**
 * The fragment is its own monitor callback and its own marker click listener, so onChange,
 * onRecordingError and onMarkerClick all arrive on whichever instance created the monitor or
 * attached the listener.
 */
public class NoiseMapExperimentFragment extends Fragment implements NoiseMonitoringHelper.NoiseMonitoringCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Default shared preferences; the automatic button label is written here under
     * "experimentation_button_start_automatic" on every start and stop of automatic sensing.
     */
    SharedPreferences settings;
    ExperimentView.MyPagerAdapter adapter;
    /**
     * Pager fragments at positions 1 and 0, read once in onCreateView. The proceed and stop
     * methods update both sets of buttons through these cached references, while onChange,
     * stopAutoMode and the task callbacks look the fragments up again from the adapter.
     */
    NoiseMapExperimentFragment fragment1;
    MainExperimentFragment fragment0;
    /**
     * Each request code ties a permission request to the flow it resumes: codes 1 and 3 lead back
     * to automatic sensing, codes 2 and 4 to a single sense, as dispatched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_1 = 1;
    private static final int REQUEST_LOCATION_2 = 2;
    private static final int REQUEST_AUDIO_1 = 3;
    private static final int REQUEST_AUDIO_2 = 4;

    private static final String Tag = "NoiseMapExpFragment";

    private static final String ARG_POSITION = "position";

    /**
     * A null value means no such task is running. WaitAndPerformSensingTask starts a new automatic
     * round only while currentAutoSensingTask is non-null and both fragments'
     * currentSingleSensingTask are null; stopAutoMode clears the automatic ones and onChange and
     * the cancel button clear the single ones.
     */
    public PerformSensingTask currentAutoSensingTask = null;
    public PerformSensingTask currentSingleSensingTask = null;

    Activity activity;
    ExperimentView experimentView;
    private Context context = null;

    private ProgressBar _PGR_DailyMap;

    private Animation _slideinTop, _slideoutTop;

    // Buttons for auto/single sense
    public Button startAutomaticButton;
    public Button singleSenseButton;

    /**
     * Monitor created by sense for the current round; the same object is also stored in the static
     * ExperimentView.noiseHelper, which the single-sense cancel path stops.
     */
    public NoiseExperimentationMonitor noiseHelper;

    private View rootView;

    private Locale currentLocale;

    private XmlUtils xmlUtils = null;

    private SimpleDateFormat sdfHour;


    /**
     * Pairs a stored measurement with its display text and marker hue. Markers use the measurement
     * id as their title instead of this title text, so a marker click can find the record again.
     */
    class MeasurementForMap {
        Measurement measurement;
        String title;
        String snippet;
        float color;
        Marker marker;

        /**
         * color is a hue in degrees as BitmapDescriptorFactory.defaultMarker expects, produced by
         * ColorUtils.getHueValue from one of the five threshold colors.
         */
        public MeasurementForMap(Measurement measurement, String title, String snippet, float color) {
            this.measurement = measurement;
            this.title = title;
            this.snippet = snippet;
            this.color = color;
        }

        public Marker getMarker() {
            return marker;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public Measurement getMeasurement() {
            return measurement;
        }

        public String getTitle() {
            return title;
        }

        public String getSnippet() {
            return snippet;
        }

        public float getColor() {
            return color;
        }
    }

    /**
     * Static list shared by every instance. addDailyMeasurementsToMap replaces it with the stored
     * measurements, and renderMarker appends each new one.
     */
    public static List<MeasurementForMap> expMeasurement = new ArrayList<>();
    /**
     * Ordered marker positions for the path; every addPolyline call draws the whole list again
     * from its first point.
     */
    private List<LatLng> thisPath;
    public GoogleMap googleMap;


    /**
     * On later resumes the map already exists, so it is cleared and filled again from storage to
     * avoid duplicate markers. On the first resume googleMap is still null, and loading happens in
     * onMapReady instead.
     */
    @Override
    public void onResume() {
        Log.e(Tag, "onResume noise map experiment fragment");
        super.onResume();
        if (googleMap != null) {
            googleMap.clear();
            addDailyMeasurementsToMap();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(Tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(Tag, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity doubles as the context for every resource, preference and system service
        // lookup in this fragment.
        activity = getActivity();
        context = activity;

        if (xmlUtils == null)
            xmlUtils = new XmlUtils(context);

        // The helper is initialised before any of the database calls that the buttons, onChange
        // and the marker sheet make through it.
        ExperimentHelper.getInstance().init(context);
        thisPath = new ArrayList<>();
        rootView = inflater.inflate(R.layout.noise_map_experimentfragment, container, false);
        experimentView = (ExperimentView) getActivity();

        _PGR_DailyMap = (ProgressBar) rootView.findViewById(R.id._PGR_DailyMap);

        // The fragments are read from the pager adapter as soon as this view is built. If a
        // position has not been registered yet, that field stays null until the view is created
        // again.
        adapter = (ExperimentView.MyPagerAdapter) pager.getAdapter();
        fragment1 = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
        fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        startAutomaticButton = (Button) rootView.findViewById(R.id.startAutoButton);
        startAutomaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button label is the mode state: the start label begins automatic sensing,
                // and any other label, normally stop_auto, stops it.
                if (startAutomaticButton.getText().toString().equals(context.getResources().getString(R.string.start_auto))) {
                    AudioManager mAudioManager1 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Sensing starts only when no music plays and the audio mode is neither a call
                    // nor communication; otherwise the audio_used toast is shown and nothing
                    // starts.
                    if (!mAudioManager1.isMusicActive() && (!(mAudioManager1.getMode() == AudioManager.MODE_IN_CALL))
                            && (!(mAudioManager1.getMode() == AudioManager.MODE_IN_COMMUNICATION))) {

                        // Microphone access is checked before location. Without the microphone,
                        // the rationale dialog asks first; without location, the system request
                        // resumes through REQUEST_LOCATION_1.
                        if (PermissionUtils.hasSelfPermission(experimentView,
                                RECORD_AUDIO)) {
                            if (PermissionUtils.hasSelfPermission(experimentView,
                                    ACCESS_FINE_LOCATION)) {
                                proceedWithAutoSensing();
                            } else {
                                requestPermissions(
                                        new String[]{ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_1);
                            }
                        } else {
                            // Rationale dialog: "no" only closes it, and "yes" issues the system
                            // request whose answer returns as REQUEST_AUDIO_1.
                            AlertDialog dialog;
                            dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                                    .setTitle(R.string.microphe_title)
                                    .setCancelable(true)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            requestPermissions(
                                                    new String[]{RECORD_AUDIO},
                                                    REQUEST_AUDIO_1);
                                        }
                                    })
                                    .setMessage(R.string.audio_permission_denied)
                                    .create();
                            dialog.show();
                        }
                    }
                    else {
                        Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Any label other than start_auto means automatic sensing is running, so the
                    // press stops it.
                    stopAutoSensing();
                }
            }
        });


        singleSenseButton = (Button) rootView.findViewById(R.id.singleSenseButton);
        singleSenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same label-as-state rule as the automatic button: the single_sense label starts
                // a measurement, and single_sense_cancel (set in proceedWithSingleSense) cancels
                // it.
                if (singleSenseButton.getText().toString().equals(context.getResources().getString(R.string.single_sense))) {
                    AudioManager mAudioManager1 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (!mAudioManager1.isMusicActive() && (!(mAudioManager1.getMode() == AudioManager.MODE_IN_CALL))
                            && (!(mAudioManager1.getMode() == AudioManager.MODE_IN_COMMUNICATION))) {

                        if (PermissionUtils.hasSelfPermission(experimentView,
                                RECORD_AUDIO)) {
                            if (PermissionUtils.hasSelfPermission(experimentView,
                                    ACCESS_FINE_LOCATION)) {
                                proceedWithSingleSense();
                            } else {
                                requestPermissions(
                                        new String[]{ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_2);
                            }
                        } else {
                            AlertDialog dialog;
                            dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                                    .setTitle(R.string.microphe_title)
                                    .setCancelable(true)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            requestPermissions(
                                                    new String[]{RECORD_AUDIO},
                                                    REQUEST_AUDIO_2);
                                        }
                                    })
                                    .setMessage(R.string.audio_permission_denied)
                                    .create();
                            dialog.show();
                        }
                    }
                    else {
                        Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG).show();
                    }

                } else {

                    // stop the ongoing single sensing
                    experimentView.currentExperimentTag = null;
                    ViewUtils.makeViewInvisible(_RLV_Notification);
                    experimentView._topNotificationVisible = false;
                    // The static helper is the one that sense published for the running round, so
                    // stopping it ends the recording even when another fragment instance started
                    // it.
                    ExperimentView.noiseHelper.stop();
                    experimentationInProgress = false;

                    // Buttons on both pager fragments are reset, because either fragment may have
                    // started the measurement.
                    ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) pager.getAdapter();
                    NoiseMapExperimentFragment currentfragment = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
                    currentfragment.singleSenseButton.setEnabled(true);
                    currentfragment.singleSenseButton.setText(R.string.single_sense);
                    currentfragment.startAutomaticButton.setEnabled(true);
                    MainExperimentFragment currentfragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
                    currentfragment0.singleSenseButton.setEnabled(true);
                    currentfragment0.singleSenseButton.setText(R.string.single_sense);
                    currentfragment0.startAutomaticButton.setEnabled(true);

                    // cancel only sets a flag. The task's loop returns within one progress step,
                    // and its onPostExecute then skips hiding the banner, which is why the banner
                    // is hidden directly above.
                    if (currentfragment.currentSingleSensingTask != null) {
                        currentfragment.currentSingleSensingTask.cancel();
                        currentfragment.currentSingleSensingTask = null;
                    }
                    if (currentfragment0.currentSingleSensingTask != null) {
                        currentfragment0.currentSingleSensingTask.cancel();
                        currentfragment0.currentSingleSensingTask = null;
                    }

                }
            }
        });



        // The map is initialised off the UI thread, and the map is only added in onPostExecute,
        // once that work is done; the markers follow once the map is ready.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // Any failure here is swallowed, so onPostExecute still calls addGoogleMap on
                    // the UI thread after roughly the 100 ms pause.
                    MapsInitializer.initialize(context);
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                addGoogleMap();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);


        return rootView;
    }

    /**
     * Runs only until a map has been obtained; later calls return without doing anything. The map
     * arrives asynchronously in onMapReady, which configures it and then loads the stored markers.
     */
    private void addGoogleMap() {
        if (googleMap == null) {
            // Held in a local because inside the anonymous callback below, this refers to the
            // callback rather than the fragment.
            NoiseMapExperimentFragment currentfragment = this;
            /* attach map to map fragment */
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.experimentMap);

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    if (googleMap != null) {
                        // The my-location layer is turned on only when fine location is already
                        // granted; the map is otherwise set up the same way.
                        if (PermissionUtils.hasSelfPermission(activity,
                                android.Manifest.permission.ACCESS_FINE_LOCATION))
                            googleMap.setMyLocationEnabled(true);

                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        // Starts centred on the device location at zoom 12. renderMarkers later
                        // moves the camera to the markers' bounds, or keeps this zoom when there
                        // are none.
                        MapUtils.zoomLocation(context, googleMap, 12);
                        // not display location (marker, time, accuracy) when clicking on marker
                        googleMap.setOnMarkerClickListener(currentfragment);
                        // Returning null from getInfoWindow keeps the default frame, so only the
                        // inner content is replaced by the title and snippet layout.
                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            // Use default InfoWindow frame
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }

                            // Defines the contents of the InfoWindow
                            @Override
                            public View getInfoContents(Marker marker) {

                                // Getting view from the layout file info_window_layout
                                View v = activity.getLayoutInflater().inflate(R.layout.info_window_layout, null);

                                TextView tvLat = (TextView) v.findViewById(R.id.tv_lat);
                                TextView tvLng = (TextView) v.findViewById(R.id.tv_lng);

                                tvLat.setText(marker.getTitle());
                                tvLng.setText(marker.getSnippet());
                                return v;

                            }
                        });
                        // Markers are loaded only after the map exists, because renderMarkers
                        // draws on googleMap directly.
                        addDailyMeasurementsToMap();
                    }
                }
            });
        }
    }


    /**
     * Opens a bottom-sheet dialog with the measurement's level, time and accuracy, plus delete and
     * send actions. Returning true consumes the click, so the map neither centres on the marker
     * nor opens its info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        final View view = activity.getLayoutInflater().inflate(R.layout.marker_details, null);
        final Dialog mBottomSheetDialog = new Dialog(activity,
                R.style.MaterialDialogSheet);

        // Marker titles hold the measurement id as a decimal string (see renderMarker and
        // renderMarkers), so parsing the title recovers the key for the lookup.
        Measurement expMeasurement = MeasurementManager.getInstance().getExMeasurementById(Long.parseLong(marker.getTitle()));
        float currentBias = ApplicationUtils.getCurrentBias(context);
        // The level shown is the stored average minus the current bias, not the bias saved with
        // the record. For example, an average of 72.4 with a bias of 2.0 gives 70.4, which is
        // displayed as 70.
        float noiseLevel = expMeasurement.get_noiseAverage() - currentBias;


        final TextView tv = (TextView) view.findViewById(R.id.noise);
        tv.setText(Math.round(noiseLevel) + " " + context.getResources().getString(R.string.decibels));
        final TextView tv1 = (TextView) view.findViewById(R.id.time);
        tv1.setText(DateUtils.getLocaleDisplayDateFromDBDate(expMeasurement.get_startTime(), context));
        final TextView tv2 = (TextView) view.findViewById(R.id.accuracy);
        tv2.setText((int) expMeasurement.get_location().getAccuracy() + " m");

        ImageView _IMG_NoiseLevelIndicator = (ImageView) view.findViewById(R.id._IMG_NoiseLevelIndicator);
        // The noise category picks the icon and the ring color: QUIET, NORMAL, LOUD and VERY_LOUD
        // each have a branch, and any other category falls to the extreme icon with the fifth
        // threshold color.
        Constants.NOISE_TYPE noiseType = Noise.getNoiseType(noiseLevel, Constants.AVERAGE_TYPE.INSTANT);
        if (noiseType == Constants.NOISE_TYPE.QUIET) {
            Picasso.get().load(R.drawable.ic_noise_quiet)
                    .transform(new CircleTransform(ColorUtils.getThreshold1Color()))
                    .into(_IMG_NoiseLevelIndicator);
        } else if (noiseType == Constants.NOISE_TYPE.NORMAL) {
            Picasso.get().load(R.drawable.ic_noise_normal)
                    .transform(new CircleTransform(ColorUtils.getThreshold2Color()))
                    .into(_IMG_NoiseLevelIndicator);
        } else if (noiseType == Constants.NOISE_TYPE.LOUD) {
            Picasso.get().load(R.drawable.ic_noise_loud)
                    .transform(new CircleTransform(ColorUtils.getThreshold3Color()))
                    .into(_IMG_NoiseLevelIndicator);
        } else if (noiseType == Constants.NOISE_TYPE.VERY_LOUD) {
            Picasso.get().load(R.drawable.ic_noise_loud)
                    .transform(new CircleTransform(ColorUtils.getThreshold4Color()))
                    .into(_IMG_NoiseLevelIndicator);
        } else {
            Picasso.get().load(R.drawable.ic_noise_extreme)
                    .transform(new CircleTransform(ColorUtils.getThreshold5Color()))
                    .into(_IMG_NoiseLevelIndicator);
        }

        final Button sendMeasurement = (Button) view.findViewById(R.id.sendMeasurement);


        // Deletion asks for confirmation first; cancelling leaves the record, the sheet and the
        // marker untouched.
        Button deleteMeasurement = (Button) view.findViewById(R.id.deleteMeasurement);
        deleteMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.confirm_delete_title)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The id is removed from both the experiment table and the pending
                                // table, since onChange inserted it into both under the same id.
                                ExperimentHelper.getInstance().removeExpMeasurement(expMeasurement.get_id());
                                ExperimentHelper.getInstance().removePendingMeasurement(expMeasurement.get_id());

                                mBottomSheetDialog.dismiss();
                                marker.remove();

                                // The list fragment reloads from storage so its rows match the
                                // map; any exception from the reload is ignored, so the deletion
                                // itself still stands.
                                MainExperimentFragment fragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
                                if (fragment0 != null) {
                                    try {
                                        fragment0.loadMeasurementsData();
                                        fragment0.refreshList();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        })
                        .setMessage(R.string.confirm_delete_message)
                        .create().show();
            }
        });

        // A measurement already uploaded cannot be sent again from this sheet, so its send button
        // is hidden from the start.
        if (expMeasurement.isUploadStatus())
            sendMeasurement.setVisibility(View.INVISIBLE);

        sendMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.confirm_validate_title)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The pending copy is looked up by experiment id and measurement
                                // id and handed to the sender; the experiment record is then
                                // marked uploaded and the button hidden, so the sheet cannot send
                                // it twice.
                                SendDataHelper.getInstance().sendMeasurementToServer(MeasurementManager.getInstance().getPendingMeasurementById(expMeasurement.getExperimentId(), expMeasurement.get_id()));
                                ExperimentHelper.getInstance().updateUploadStatusForExpMeasurement(expMeasurement.get_id());
                                sendMeasurement.setVisibility(View.INVISIBLE);
                            }
                        })
                        .setMessage(R.string.confirm_validate_measurement)
                        .create().show();
            }
        });

        // The sheet spans the full width, wraps its content height and sits at the bottom of the
        // window.
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
        return true;
    }

    /**
     * Marks an experimentation and an automatic sample as in progress, shows the progress banner
     * from zero and starts the first automatic round on the thread pool. Later rounds are chained
     * by onChange through WaitAndPerformSensingTask.
     */
    public void startAutoMode() {
        experimentationInProgress = true;
        _PGR_Notification.setProgress(0);
        _slideinTop = AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_top);
        _RLV_Notification.setAnimation(_slideinTop);
        ViewUtils.makeViewVisible(_RLV_Notification);
        experimentView._topNotificationVisible = true;
        isAutomaticSamplingOngoing = true;
        currentAutoSensingTask = new PerformSensingTask();
        currentAutoSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Acts on the fragments registered in the pager, not on this instance, so it also stops rounds
     * started from the other fragment or from an earlier instance of this one.
     */
    public void stopAutoMode() {
        Log.d(Tag, "Stop experiment");

        // Clearing this flag makes onChange stop chaining new rounds, even if a measurement is
        // still being recorded.
        isAutomaticSamplingEnabled = false;
        MyPagerAdapter adapter = (MyPagerAdapter) pager.getAdapter();
        NoiseMapExperimentFragment currentfragment = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
        MainExperimentFragment currentfragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);


        // A null currentAutoSensingTask also makes any pending WaitAndPerformSensingTask on that
        // fragment end without starting a new round.
        if (currentfragment.currentAutoSensingTask != null) {
            currentfragment.currentAutoSensingTask.cancel();
            currentfragment.currentAutoSensingTask = null;
        }
        if (currentfragment0.currentAutoSensingTask != null) {
            currentfragment0.currentAutoSensingTask.cancel();
            currentfragment0.currentAutoSensingTask = null;
        }

        // Both monitors are stopped and dropped, so a recording in progress ends here.
        if (currentfragment.noiseHelper != null) {
            currentfragment.noiseHelper.stop();
            currentfragment.noiseHelper = null;
        }

        if (currentfragment0.noiseHelper != null) {
            currentfragment0.noiseHelper.stop();
            currentfragment0.noiseHelper = null;
        }

        // The banner is reset to zero and slid out, and the shared flags then report that nothing
        // is running.
        _PGR_Notification.setProgress(0);
        _slideoutTop = AnimationUtils.loadAnimation(context, R.anim.abc_slide_out_top);
        _RLV_Notification.setAnimation(_slideoutTop);
        ViewUtils.makeViewInvisible(_RLV_Notification);
        experimentView._topNotificationVisible = false;
        experimentationInProgress = false;

    }

    /**
     * Called when the monitor finishes a measurement. It tags the measurement with the experiment,
     * the current bias and an id, and stores it twice. It then adds its marker and list row,
     * updates the experiment's counters and dates and, when automatic sampling is still on, either
     * schedules the next round or stops if audio has become busy.
     */
    @Override
    public void onChange(MeasurementManager.ChangeType changeType, Measurement measurement, boolean hasCompleteNamesListTried) {
        Log.d(Tag, "onChange ");
        float currentBias = ApplicationUtils.getCurrentBias(context);
        measurement.setExperimentId(ExperimentView.experiment.getExperimentId());
        measurement.set_bias(currentBias);
        // The id is the start time in epoch milliseconds, so two measurements that start in the
        // same millisecond get the same id; onMarkerClick later looks the record up by this id.
        measurement.set_id(DateUtils.convertStringToCalendar(measurement.get_startTime()).getTimeInMillis());


        // The experiment copy takes every field of the incoming measurement except the final false
        // flag, and gets the same id and sensors, so delete and send can address both records with
        // one id.
        Measurement exMeasurement = new Measurement(measurement.getMeasurementType(),
                measurement.get_noiseAverage(),
                measurement.get_bias(),
                measurement.getUnit(),
                measurement.get_location(),
                measurement.get_startTime(),
                measurement.getExperimentId(),
                measurement.getRecogActivity(),
                measurement.getRecogConfidence(),
                measurement.isProximity(),
                false);
        exMeasurement.set_id(DateUtils.convertStringToCalendar(measurement.get_startTime()).getTimeInMillis());
        exMeasurement.setSensors(measurement.getSensors());
        // The copy goes to the experiment table and the original to the pending table; the send
        // action later reads from the pending table.
        ExperimentHelper.getInstance().insertExpMeasurement(exMeasurement);
        ExperimentHelper.getInstance().insertPendingMeasurement(measurement);

        Experimentation.lastJourneyMeasurement = measurement;
        ExperimentView.MyPagerAdapter adapter = (ExperimentView.MyPagerAdapter) pager.getAdapter();

        // All the UI, counter and scheduling work below happens only when the pager still has an
        // adapter.
        if (adapter != null) {
            NoiseMapExperimentFragment currentfragment = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
            if (currentfragment != null) {
                currentfragment.singleSenseButton.setEnabled(true);
                currentfragment.singleSenseButton.setText(R.string.single_sense);
                currentfragment.startAutomaticButton.setEnabled(true);

                // A marker is drawn only while the map fragment is attached; otherwise the stored
                // record is picked up by the next addDailyMeasurementsToMap.
                if (currentfragment.isAdded())
                    currentfragment.renderMarker(exMeasurement);

            }
            MainExperimentFragment currentfragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
            if (currentfragment0 != null) {
                currentfragment0.singleSenseButton.setEnabled(true);
                currentfragment0.singleSenseButton.setText(R.string.single_sense);
                currentfragment0.startAutomaticButton.setEnabled(true);

                if (currentfragment0.isAdded()) {
                    ExpMeasurementObject currentExp = new ExpMeasurementObject();
                    currentExp.setId(exMeasurement.get_id());
                    currentExp.setVolumeAverage(Math.round(exMeasurement.get_noiseAverage() - currentBias));
                    currentExp.setStartTime(exMeasurement.get_startTime());

                    // A latitude or longitude exactly equal to 0 counts as unlocalized, the same
                    // rule that keeps such measurements off the map.
                    if (measurement.get_location() == null || (measurement.get_location().getLatitude() == 0 || measurement.get_location().getLongitude() == 0))
                        currentExp.setLocalized(context.getResources().getString(R.string.non_localized));
                    else
                        currentExp.setLocalized(context.getResources().getString(R.string.localized) + " ( " + (int) measurement.get_location().getAccuracy() + "m )");

                    currentExp.setUpload_status(context.getResources().getString(R.string.not_sent));
                    currentExp.setSensors(exMeasurement.getSensors());
                    // The new row goes to the top of the list under the list's own lock, so other
                    // code that synchronizes on listItems does not see it mid-change.
                    synchronized (currentfragment0.listItems) {
                        currentfragment0.listItems.add(0, currentExp);
                    }
                    // A new adapter is built and set rather than the old one being notified, so
                    // the list view shows the new row immediately.
                    currentfragment0.simpleAdpt = new ExperimentMeasurementAdapter(context, currentfragment0.listItems, experiment.isSendToServer());
                    currentfragment0.lv.setAdapter(currentfragment0.simpleAdpt);
                }

            }

            // update lastMeasurementdate/lastmeasurement date in the database

            if (ExperimentView.nbMeasuremnts == 0) {
                // The first measurement of the experiment sets its start time to now, both in
                // memory and in the database.
                Date date = new Date();
                String date_str = DateUtils.getDateInDBFormat(date);
                experiment.setStartTime(date_str);
                ExperimentHelper.getInstance().updateExperimentsStartTime(experiment.getExperimentId(), date_str);
            }
            // The shared counter goes up before it is written to the database, so the stored count
            // includes this measurement.
            ExperimentView.nbMeasuremnts++;


            // The last-measurement date comes from the measurement's start time: it is kept in
            // localized form on the experiment object and in database form in storage.
            Date date = DateUtils.parseDateInDBFormat(measurement.get_startTime());
            experiment.setLastMeasurementDate(DateUtils.getDateInLocalizedViewFormat(date, context));
            ExperimentHelper.getInstance().updateExperimentLastMeasurementDate(experiment.getExperimentId(), DateUtils.getDateInDBFormat(date));
            ExperimentHelper.getInstance().updateExperimentNbMeasurements(experiment.getId(), ExperimentView.nbMeasuremnts);

            // Both flags must be set: enabled means the user has not stopped automatic mode, and
            // ongoing means this result belongs to an automatic round rather than to a single
            // sense.
            if (isAutomaticSamplingEnabled && isAutomaticSamplingOngoing) {
                // The check reads this instance's button label, which is stop_auto while
                // proceedWithAutoSensing's mode is active.
                if (startAutomaticButton.getText().toString().equals(context.getResources().getString(R.string.stop_auto))) {

                    AudioManager mAudioManager1 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // If audio became busy during the round, automatic mode is ended instead of
                    // scheduling another round, and both fragments' labels and the saved
                    // preference go back to start_auto.
                    if (mAudioManager1.isMusicActive() || (mAudioManager1.getMode() == AudioManager.MODE_IN_CALL)
                            || (mAudioManager1.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
                        if (currentfragment0 != null) currentfragment0.singleSenseButton.setEnabled(true);
                        if (currentfragment != null) currentfragment.singleSenseButton.setEnabled(true);

                        settings.edit().putString("experimentation_button_start_automatic", context.getResources().getString(R.string.start_auto)).commit();
                        if (currentfragment0 != null) currentfragment0.startAutomaticButton.setText(R.string.start_auto);
                        if (currentfragment != null) currentfragment.startAutomaticButton.setText(R.string.start_auto);
                        isAutomaticSamplingEnabled = false;
                        experimentView.currentExperimentTag = null;
                        stopAutoMode();
                        // The user is told with a toast when the activity is visible and with a
                        // system notification otherwise.
                        if (activityVisible)
                            Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG).show();
                        else
                            createNotification();

                    } else {

                        // schedule next auto sensing
                        WaitAndPerformSensingTask waitAndPerformSensingTask = new WaitAndPerformSensingTask();
                        // The next round is not started directly: the wait task first waits out
                        // the sampling interval, or returns at once for continuous sampling.
                        waitAndPerformSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                }

            }

            // Cleared after every measurement, so the next result counts as automatic only if a
            // new automatic round sets it again.
            isAutomaticSamplingOngoing = false;

            // Clearing both single-sense tasks is what lets a waiting WaitAndPerformSensingTask
            // start its next automatic round.
            if (currentfragment != null && currentfragment.currentSingleSensingTask != null) {
                currentfragment.currentSingleSensingTask.cancel();
                currentfragment.currentSingleSensingTask = null;
            }
            if (currentfragment0 != null && currentfragment0.currentSingleSensingTask != null) {
                currentfragment0.currentSingleSensingTask.cancel();
                currentfragment0.currentSingleSensingTask = null;
            }

        }
    }

    /**
     * The callback may arrive off the UI thread, so the button resets and the toast are posted to
     * the activity's UI thread. Buttons on both fragments become usable again; the banner and the
     * shared flags are left as they are.
     */
    @Override
    public void onRecordingError() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MyPagerAdapter adapter = (MyPagerAdapter) pager.getAdapter();
                NoiseMapExperimentFragment currentfragment = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
                currentfragment.singleSenseButton.setEnabled(true);
                currentfragment.singleSenseButton.setText(R.string.single_sense);
                currentfragment.startAutomaticButton.setEnabled(true);

                MainExperimentFragment currentfragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
                currentfragment0.singleSenseButton.setEnabled(true);
                currentfragment0.singleSenseButton.setText(R.string.single_sense);
                currentfragment0.startAutomaticButton.setEnabled(true);

                Toast.makeText(activity.getApplicationContext(), R.string.sensing_failed_bg, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Required by the monitor callback interface; this fragment ignores the event.
     */
    @Override
    public void askExtreme() {
    }

    /**
     * Adds one marker for a fresh measurement without clearing the map. It does nothing when the
     * map is not ready yet or the measurement has no usable location.
     */
    public void renderMarker(Measurement measurement) {

        if (googleMap != null) {

            float currentBias = ApplicationUtils.getCurrentBias(context);
            // A missing location, or a latitude or longitude exactly 0, means no marker is drawn
            // for this measurement.
            if (measurement.get_location() != null && (measurement.get_location().getLatitude() != 0 && measurement.get_location().getLongitude() != 0)) {

                String time_str = DateUtils.getTimeString(context, DateUtils.convertStringToCalendar(measurement.get_startTime()).getTime());
                // Display level is average minus the current bias, rounded. For example, 65.6 with
                // a bias of 1.2 gives 64.4, which is displayed as 64.
                float y = measurement.get_noiseAverage() - currentBias;
                String decibels = context.getResources().getString(R.string.level) + " : " + String.valueOf(Math.round(y)) + " " + context.getResources().getString(R.string.decibels);
                String snippet = context.getResources().getString(R.string.time) + " : " + time_str + "\r\n"
                        + context.getResources().getString(R.string.accuracy) + " : " + String.valueOf(Math.round(measurement.get_location().getAccuracy())) + " m";

                float color;
                // Same five-way category-to-hue mapping as getExperimentMeasurements, so new and
                // reloaded markers share colors.
                Constants.NOISE_TYPE noiseType = Noise.getNoiseType(y, Constants.AVERAGE_TYPE.INSTANT);
                if (noiseType == Constants.NOISE_TYPE.QUIET)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold1Color());
                else if (noiseType == Constants.NOISE_TYPE.NORMAL)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold2Color());
                else if (noiseType == Constants.NOISE_TYPE.LOUD)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold3Color());
                else if (noiseType == Constants.NOISE_TYPE.VERY_LOUD)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold4Color());
                else
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold5Color());

                MeasurementForMap measurementForMap = new MeasurementForMap(measurement, decibels, snippet, color);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng loc = new LatLng(measurementForMap.getMeasurement().get_location().getLatitude(),
                        measurementForMap.getMeasurement().get_location().getLongitude());
                if (DISPLAY_PATH_ARC) {
                    thisPath.add(loc);
                }
                builder.include(loc);

                // The title is the measurement id so onMarkerClick can parse it back; the level
                // text is not put on the marker.
                googleMap.addMarker(new MarkerOptions().position(loc)
                        .title(String.valueOf(measurementForMap.getMeasurement().get_id()))
                        .snippet(measurementForMap.getSnippet())
                        .icon(BitmapDescriptorFactory.defaultMarker(measurementForMap.getColor()))).hideInfoWindow();
                // Appends to the static list that addDailyMeasurementsToMap replaced, keeping it
                // in step with the markers on the map.
                expMeasurement.add(measurementForMap);

                // With the path enabled, the whole path so far is drawn as a new polyline over the
                // earlier ones.
                if (DISPLAY_PATH_ARC) {
                    googleMap.addPolyline(new PolylineOptions().addAll(thisPath).color(COLOR_PATH));
                }

            }
        }
    }

    /**
     * Moves the camera so every included point is visible. Padding is 20% of the screen width: on
     * a 1080-pixel-wide screen that leaves 216 pixels on each side.
     */
    private void zoomCamera(GoogleMap googleMap, LatLngBounds.Builder builder) {
        LatLngBounds bounds = builder.build();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // offset from edges of the map 20% of screen width
        int padding = (int) (width * 0.20);
        // The bounds are fitted to the full screen size passed here rather than to the map view's
        // own size.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        googleMap.animateCamera(cu);
    }

    /**
     * Loads the stored measurements on the thread pool, keeps the progress bar visible while that
     * runs, then draws them on the UI thread. It is called from onMapReady and onResume, only once
     * googleMap exists.
     */
    private void addDailyMeasurementsToMap() {
        new AsyncTask<String, Void, List<MeasurementForMap>>() {
            @Override
            protected void onPreExecute() {
                _PGR_DailyMap.setVisibility(View.VISIBLE);
            }

            @Override
            protected java.util.List<MeasurementForMap> doInBackground(String... args) {
                List<MeasurementForMap> list = getExperimentMeasurements();
                return list;
            }

            protected void onPostExecute(List<MeasurementForMap> result) {
                // The static list is replaced by the freshly loaded entries before they are drawn.
                expMeasurement = result;
                renderMarkers(result);
                _PGR_DailyMap.setVisibility(View.INVISIBLE);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }


    /**
     * Runs on a background thread. It loads every measurement of the current experiment and turns
     * each one with a usable location into a display entry. Levels and colors use the bias current
     * at load time.
     */
    private List<MeasurementForMap> getExperimentMeasurements() {
        List<MeasurementForMap> results = new ArrayList<>();
        List<Measurement> journeyMeasurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment(experiment.getExperimentId());
        float currentBias = ApplicationUtils.getCurrentBias(context);
        for (Measurement measurement : journeyMeasurements) {
            // Measurements with no location, or with a latitude or longitude of exactly 0, are
            // left out, so the result can be shorter than the stored list or empty.
            if (measurement.get_location() != null && (measurement.get_location().getLatitude() != 0 && measurement.get_location().getLongitude() != 0)) {
                String time_str = DateUtils.getTimeString(context, DateUtils.convertStringToCalendar(measurement.get_startTime()).getTime());
                float y = measurement.get_noiseAverage() - currentBias;
                String decibels = context.getResources().getString(R.string.level) + " : " + String.valueOf(Math.round(y)) + " " + context.getResources().getString(R.string.decibels);
                String snippet = context.getResources().getString(R.string.time) + " : " + time_str + "\r\n"
                        + context.getString(R.string.accuracy) + " : " + String.valueOf(Math.round(measurement.get_location().getAccuracy())) + " m";
                float color;
                Constants.NOISE_TYPE noiseType = Noise.getNoiseType(y, Constants.AVERAGE_TYPE.INSTANT);
                if (noiseType == Constants.NOISE_TYPE.QUIET)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold1Color());
                else if (noiseType == Constants.NOISE_TYPE.NORMAL)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold2Color());
                else if (noiseType == Constants.NOISE_TYPE.LOUD)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold3Color());
                else if (noiseType == Constants.NOISE_TYPE.VERY_LOUD)
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold4Color());
                else
                    color = ColorUtils.getHueValue(ColorUtils.getThreshold5Color());
                results.add(new MeasurementForMap(measurement, decibels, snippet, color));
            }
        }
        return results;
    }

    /**
     * Draws all loaded markers and the optional path, then frames them. Callers clear the map
     * first (onResume), or draw on a fresh map (onMapReady).
     */
    private void renderMarkers(List<MeasurementForMap> results) {
        Log.d(Tag, "size" + results.size());
        // Like the markers, the path is drawn again from the stored measurements only.
        thisPath.clear();
        // With no located measurements the camera falls back to the device location at zoom 12.
        if (results != null && !results.isEmpty()) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (MeasurementForMap measurementForMap : results) {
                LatLng loc = new LatLng(measurementForMap.getMeasurement().get_location().getLatitude(),
                        measurementForMap.getMeasurement().get_location().getLongitude());
                if (DISPLAY_PATH_ARC) {
                    thisPath.add(loc);
                }
                builder.include(loc);

                googleMap.addMarker(new MarkerOptions().position(loc)
                        .title(String.valueOf(measurementForMap.getMeasurement().get_id()))
                        .snippet(measurementForMap.getSnippet())
                        .icon(BitmapDescriptorFactory.defaultMarker(measurementForMap.getColor()))).hideInfoWindow();

            }

            if (DISPLAY_PATH_ARC) {
                googleMap.addPolyline(new PolylineOptions().addAll(thisPath).color(COLOR_PATH));
            }

            // Framing happens once after all points are included, so the camera covers the whole
            // set in a single animation.
            zoomCamera(googleMap, builder);

        } else
            MapUtils.zoomLocation(context, googleMap, 12);

    }

    /**
     * Linear search by measurement id. It returns the stored marker reference of the first match,
     * or null when no entry has that id.
     */
    public Marker findMarker(long id, List<MeasurementForMap> expMeasurement) {
        for (MeasurementForMap measurementForMap : expMeasurement) {
            if (measurementForMap.getMeasurement().get_id() == id)
                return measurementForMap.marker;
        }
        return null;
    }

    /**
     * Starts recording through a new monitor that calls back to this fragment. It runs on the
     * PerformSensingTask background thread.
     */
    private void sense(long duration) {


        // Any previous monitor on this instance is stopped first, so two recordings from the same
        // fragment never overlap.
        if (noiseHelper != null) {
            noiseHelper.stop();
            noiseHelper = null;
        }

        // Instantiate helper
        noiseHelper = new NoiseExperimentationMonitor(context, duration, this);
        // Assigning through the instance sets the static ExperimentView.noiseHelper, which the
        // single-sense cancel button stops.
        experimentView.noiseHelper = noiseHelper;
        // Start recording noise level
        experimentView.noiseHelper.senseCore(true, duration, true);

        return;
    }



    /**
     * Resumes whichever flow made the request. A granted microphone moves on to the location
     * check, and a denied microphone ends the flow silently. The location answers continue sensing
     * whatever the user chose, so measurements may then lack a location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_AUDIO_1: {
                // The grant is checked both in the result array and again through PermissionUtils
                // before location is considered.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.hasSelfPermission(experimentView,
                            RECORD_AUDIO)) {
                        if (PermissionUtils.hasSelfPermission(experimentView,
                                ACCESS_FINE_LOCATION)) {
                            proceedWithAutoSensing();
                        } else {
                            requestPermissions(
                                    new String[]{ACCESS_FINE_LOCATION},
                                    REQUEST_LOCATION_1);
                        }

                    }
                }
                break;
            }
            // Proceeds even when location was denied; the measurement is then stored without a
            // usable location and gets no marker.
            case REQUEST_LOCATION_1: {
                proceedWithAutoSensing();
                break;
            }
            // A granted microphone goes straight to the location check for the single-sense flow.
            case REQUEST_AUDIO_2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.hasSelfPermission(experimentView,
                            ACCESS_FINE_LOCATION)) {
                        proceedWithSingleSense();
                    } else {
                        requestPermissions(
                                new String[]{ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION_2);
                    }
                }
                break;
            }
            case REQUEST_LOCATION_2: {
                proceedWithSingleSense();
                break;
            }
        }
    }


    /**
     * Switches both fragments into automatic mode: single sense is disabled, both automatic
     * buttons show stop_auto and the label is saved. The experiment name is set as the current
     * tag, and then the first round starts.
     */
    public void proceedWithAutoSensing() {

        fragment0.singleSenseButton.setEnabled(false);
        fragment1.singleSenseButton.setEnabled(false);

        // commit writes the preference synchronously before the labels change.
        settings.edit().putString("experimentation_button_start_automatic", context.getResources().getString(R.string.stop_auto)).commit();
        fragment0.startAutomaticButton.setText(R.string.stop_auto);
        fragment1.startAutomaticButton.setText(R.string.stop_auto);

        isAutomaticSamplingEnabled = true;
        experimentView.currentExperimentTag = experiment.getName();


        startAutoMode();

    }

    /**
     * Reverses proceedWithAutoSensing on both fragments, saves the start label, clears the tag and
     * then stops every running round through stopAutoMode.
     */
    public void stopAutoSensing() {
        fragment0.singleSenseButton.setEnabled(true);
        fragment1.singleSenseButton.setEnabled(true);

        settings.edit().putString("experimentation_button_start_automatic", context.getResources().getString(R.string.start_auto)).commit();

        fragment0.startAutomaticButton.setText(R.string.start_auto);
        fragment1.startAutomaticButton.setText(R.string.start_auto);
        isAutomaticSamplingEnabled = false;
        experimentView.currentExperimentTag = null;


        stopAutoMode();


    }

    /**
     * Starts one measurement. A visible banner means a round is already running, so the call does
     * nothing then.
     */
    public void proceedWithSingleSense() {

        // The banner's visibility flag is the guard that keeps a single sense from starting during
        // an automatic round or another single sense.
        if (experimentView._topNotificationVisible == false) {
            experimentationInProgress = true;
            experimentView.currentExperimentTag = experiment.getName();

            _PGR_Notification.setProgress(0);
            _slideinTop = AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_top);
            _RLV_Notification.setAnimation(_slideinTop);
            ViewUtils.makeViewVisible(_RLV_Notification);
            experimentView._topNotificationVisible = true;
            fragment1.singleSenseButton.setEnabled(true);
            fragment1.singleSenseButton.setText(R.string.single_sense_cancel);
            fragment1.startAutomaticButton.setEnabled(false);

            // Fragment 0 is read again from the adapter here, while fragment 1 uses the reference
            // cached in onCreateView.
            MainExperimentFragment currentfragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
            currentfragment0.singleSenseButton.setEnabled(true);
            currentfragment0.singleSenseButton.setText(R.string.single_sense_cancel);
            currentfragment0.startAutomaticButton.setEnabled(false);

            // The task is stored so the cancel button and onChange can find it and cancel it.
            currentSingleSensingTask = new PerformSensingTask();
            currentSingleSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            experimentView.currentExperimentTag = null;

        }

    }

    /**
     * Runs one recording round: it starts the monitor, then advances the banner's progress over
     * the sampling duration in 100 steps. The measurement itself reaches onChange through the
     * monitor callback, not through this task's result.
     */
    public class PerformSensingTask extends AsyncTask<String, Integer, Integer> {
        private boolean isCancelled = false;

        /**
         * Only sets a flag that the loop and onPostExecute read; the monitor is not stopped here.
         */
        public void cancel() {
            isCancelled = true;
        }

        @Override
        protected Integer doInBackground(String... urls) {

            // The monitor is started from this background thread before the progress loop begins.
            sense(experiment.getSamplingDuration());

            long start = System.currentTimeMillis();
            // 100 steps, publishing the progress values 0 to 99; a cancelled task returns -1 at
            // the next step.
            for (int i = 0; i < 100; i++) {

                if (isCancelled) return -1;

                publishProgress(i);

                try {
                    // Spreads the time still left over the remaining steps, so a late wake-up
                    // shortens the later sleeps. For example, with a 10,000 ms duration: at step 0
                    // it sleeps 10,000/100 = 100 ms; at step 50 after 5,200 ms it sleeps 4,800/50
                    // = 96 ms.
                    long sleepTime = (experiment.getSamplingDuration() + start - System.currentTimeMillis()) / (100 - i);
                    // When the round is already overdue the value is zero or negative, and the
                    // step runs without sleeping.
                    if (sleepTime >= 1) {

                        Thread.sleep(sleepTime);
                    }
                } catch (InterruptedException e)

                {
                    e.printStackTrace();
                }
            }
            return 1;

        }

        /**
         * Runs on the UI thread for every published step, so the banner shows the loop's progress.
         */
        protected void onProgressUpdate(Integer... progress) {
            _PGR_Notification.setProgress(progress[0]);
        }

        /**
         * A cancelled task leaves the banner to whoever cancelled it. A finished one slides the
         * banner out and clears the visibility flag, so proceedWithSingleSense can run again.
         */
        protected void onPostExecute(Integer result) {

            if (isCancelled) return;

            if (activity != null) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _PGR_Notification.setProgress(0);
                        _slideoutTop = AnimationUtils.loadAnimation(context, R.anim.abc_slide_out_top);
                        _RLV_Notification.setAnimation(_slideoutTop);
                        ViewUtils.makeViewInvisible(_RLV_Notification);
                        experimentView._topNotificationVisible = false;
                    }
                });

                // the UI is totally updated when mesurement changes.
            }
        }

    }

    /**
     * Waits for the next automatic round and then starts it on the UI thread, if automatic mode is
     * still on and no single sense is pending.
     */
    public class WaitAndPerformSensingTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Holding triggerSensing's monitor is required for wait, and the wait releases it so
            // another thread can notify.
            synchronized (triggerSensing) {

                // With continuous sampling there is no alarm and no wait, so the next round starts
                // as soon as onPostExecute runs.
                if (!experiment.isContinuousSampling()) {

                    Intent intent11 = new Intent(context, ExperimentAlarmReceiver.class);
                    // The fixed request code and intent give the same PendingIntent each time, so
                    // setting the alarm again replaces any earlier one instead of adding a second.
                    final PendingIntent pIntent11 = PendingIntent.getBroadcast(context, 8003, intent11, 0);

                    long firstMillis = System.currentTimeMillis() + experiment.getSamplingInterval();

                    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The wake-up alarm fires sampling-interval milliseconds from now, even if the
                    // device is asleep.
                    alarm.set(AlarmManager.RTC_WAKEUP, firstMillis, pIntent11);

                    try {
                        // Returns when another thread notifies triggerSensing or after twice the
                        // interval. For example, a 60,000 ms interval sets the alarm 60 s ahead
                        // and caps the wait at 120 s; the long literal keeps the product in long
                        // arithmetic.
                        triggerSensing.wait(experiment.getSamplingInterval() * 2L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null task means stopAutoMode ran during the wait, so no new round starts.
            if (currentAutoSensingTask != null) {
                MyPagerAdapter adapter = (MyPagerAdapter) pager.getAdapter();
                NoiseMapExperimentFragment currentfragment = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
                MainExperimentFragment currentfragment0 = (MainExperimentFragment) adapter.getRegisteredFragment(0);
                // When either fragment still has a single sense pending, this round is skipped and
                // another wait is queued instead.
                if (currentfragment0.currentSingleSensingTask == null && currentfragment.currentSingleSensingTask == null) {
                    currentfragment0.singleSenseButton.setEnabled(true);
                    currentfragment.singleSenseButton.setEnabled(true);
                    currentfragment0.singleSenseButton.setEnabled(false);
                    currentfragment.singleSenseButton.setEnabled(false);

                    isAutomaticSamplingOngoing = true;

                    _PGR_Notification.setProgress(0);
                    _slideinTop = AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_top);
                    _RLV_Notification.setAnimation(_slideinTop);
                    ViewUtils.makeViewVisible(_RLV_Notification);
                    experimentView._topNotificationVisible = true;
                    // The new round is stored in currentAutoSensingTask so that stopAutoMode can
                    // cancel it.
                    currentAutoSensingTask = new PerformSensingTask();
                    currentAutoSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    // schedule next auto sensing
                    WaitAndPerformSensingTask waitAndPerformSensingTask = new WaitAndPerformSensingTask();
                    // Queues another full wait; this branch repeats until both single-sense tasks
                    // are cleared or automatic mode stops.
                    waitAndPerformSensingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            }
        }
    }


    /**
     * Posts a system notification that reopens ExperimentView on this experiment. It is used when
     * audio became busy while the activity was not visible. The fixed id
     * stoppedJourneyNotificationID makes a later notification replace the earlier one.
     */
    private void createNotification() { // Creates an explicit intent for an Activity in your app

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        Intent message = new Intent(context, ExperimentView.class);
        message.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        message.putExtra("experimentId", experiment.getExperimentId());
        // CLEAR_TOP brings back an existing ExperimentView, and the experimentId extra tells it
        // which experiment to show. FLAG_UPDATE_CURRENT refreshes that extra on a reused
        // PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 8004, message, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setWhen(when)
                .setSmallIcon(R.drawable.ic_walk_white)
                .setContentTitle(context.getResources().getString(R.string.journey_stopped_notification_title))
                .setContentText(context.getResources().getString(R.string.journey_stopped_notification_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Notification.Builder.build exists only from API level 16, so older devices use
        // getNotification.
        if (Build.VERSION.SDK_INT < 16) {
            mNotificationManager.notify(stoppedJourneyNotificationID, notificationBuilder.getNotification());
        } else {
            mNotificationManager.notify(stoppedJourneyNotificationID, notificationBuilder.build());
        }

    }

}
