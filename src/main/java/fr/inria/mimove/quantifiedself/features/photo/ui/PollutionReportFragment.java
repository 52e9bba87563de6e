/*
 * Shows today's date, the current noise level, a place name and an air-quality value for the
 * device position, in a layout chosen by the caller. Creating the view restarts a shared
 * noise-sensing helper, rebuilds a shared Google API client for location, and asks first for
 * audio, then location permission before sensing starts. Noise readings arrive in onChange;
 * location fixes arrive in onLocationChanged, which updates the place name and fetches hourly
 * air-quality data on a background task. The helper, client, location request and active flag are
 * static, so each new view replaces the previous ones, and onPause and onResume stop and restart
 * sensing and updates.
 */
package fr.inria.mimove.quantifiedself.features.photo.ui;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.models.LatLon;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.ContinousSensingHelper;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;

import java.util.Calendar;
import java.util.Date;

public class PollutionReportFragment extends Fragment

        implements ContinousSensingHelper.NoiseMonitoringCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Key under which newInstance stores the layout resource that onCreateView inflates.
     */
    public static final String ARG_LAYOUT_ID = "layout_id";
    private static final String TAG = PollutionReportFragment.class.getName();
    /**
     * Separate codes let onRequestPermissionsResult follow the chained audio-then-location
     * requests.
     */
    private static final int AUDIO_RECORD_PERMISSION_REQUEST_CODE = 22;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 23;
    // Stores the current instantiation of the location client in this object
    private static GoogleApiClient mGoogleApiClient;
    // Holds parameters to apply for the location request.
    private static LocationRequest locationRequest;
    // Holds whether or not the location services are active.
    private static boolean active;

    // Continuous noise sensing helper
    public static ContinousSensingHelper noiseHelper = null;

    /**
     * Request code passed when Play services starts its resolution activity in onConnectionFailed.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Null until the first onLocationChanged; updateLocationInfo then changes no text.
     */
    Location mCurrentLocation;

    private TextView cityText = null;
    private TextView noiseLevelValue = null;
    private TextView noiseLevelDescription = null;
    private TextView aqiValue = null;
    private TextView aqiDescription = null;
    private TextView measurementDateText = null;
    private Activity activity;

    /**
     * onCreateView reads the layout id from the arguments, so the fragment must be built through
     * this method.
     */
    public static Fragment newInstance(int resourceLayoutId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LAYOUT_ID, resourceLayoutId);
        Fragment fragment = new PollutionReportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);
        activity = getActivity();
        // The helper is static, so the previous view's helper is stopped before being replaced,
        // keeping one sensing session at a time.
        if (noiseHelper != null) {
            noiseHelper.stop();
        }
        noiseHelper = new ContinousSensingHelper(activity, this);
        // Initialize the data display.
        initialViews(rootView);
        // Create a new location client, using the enclosing class to handle callbacks.
        if (mGoogleApiClient != null) {
            // The previous static client is disconnected first, so only the client built for this
            // view stays connected.
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient =
                new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
                        .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        // Connection is asynchronous; onConnected then builds the location request and starts
        // updates.
        connectClient();

        return rootView;
    }

    private void initialViews(View recordingView) {
        cityText = (TextView) recordingView.findViewById(R.id.cityText);
        noiseLevelValue = (TextView) recordingView.findViewById(R.id.noiseLevelValue);
        noiseLevelDescription = (TextView) recordingView.findViewById(R.id.noiseLevelDescription);
        aqiValue = (TextView) recordingView.findViewById(R.id.aqiValue);
        aqiDescription = (TextView) recordingView.findViewById(R.id.aqiDescription);
        measurementDateText = (TextView) recordingView.findViewById(R.id.measurementDateText);

        // Initial date.
        measurementDateText.setText(DateUtils.getLocaleDayPhoto(new Date(), activity));

        // One asset font is loaded each time the views are set up and shared by four texts.
        Typeface dateTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ChalkboardSE-Bold.ttf");
        noiseLevelValue.setTypeface(dateTypeface);
        aqiValue.setTypeface(dateTypeface);
        measurementDateText.setTypeface(dateTypeface);
        cityText.setTypeface(dateTypeface);

        // Permissions are asked one at a time: audio here, location from
        // onRequestPermissionsResult; sensing starts here only if both are already granted.
        if (!PermissionUtils.hasSelfPermission(activity, permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{permission.RECORD_AUDIO},
                    AUDIO_RECORD_PERMISSION_REQUEST_CODE);
        } else {
            if (!PermissionUtils.hasSelfPermission(activity, permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                noiseHelper.sense();
            }
        }
    }

    @Override public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // While BaseCameraFragment's static edit-mode flag is set, sensing keeps running through
        // the pause; location updates stop on every pause.
        if (!BaseCameraFragment.isEditModeEnabled && noiseHelper != null) {
            noiseHelper.stop();
        }
        stopLocationUpdates();
    }

    @Override public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (!BaseCameraFragment.isEditModeEnabled) {
            // Sensing restarts only when the helper's isCancelled flag is set, and the flag is
            // cleared first.
            if (noiseHelper.isCancelled){
                noiseHelper.isCancelled = false;
                noiseHelper.sense();
            }
        }
        // If the client is not connected yet, onConnected starts the updates instead.
        if (mGoogleApiClient.isConnected()){
            startLocationUpdates();
        }
    }

    @Override public void onChange(MeasurementManager.ChangeType changeType, Measurement measurement, boolean isAr) {
        float correctionFactor = ApplicationUtils.getCurrentBias(activity);
        // With an average of 62.4 and a bias of 2.0 the value shows 60, while the description uses
        // the unrounded 60.4.
        int db = Math.round(measurement.get_noiseAverage() - correctionFactor);
        noiseLevelValue.setText(db +  " " + activity.getResources().getString(R.string.decibels));
        noiseLevelDescription.setText(ApplicationUtils.getNoiseStringFromLevel(activity, measurement.get_noiseAverage()- correctionFactor, Constants.AVERAGE_TYPE.INSTANT));
    }

    @Override public void onRecordingError() {
        Toast.makeText(activity, R.string.sensing_failed_bg, Toast.LENGTH_LONG).show();
    }

    private void updateLocationInfo() {
        // Update current city in view
        if (mCurrentLocation != null){
            // The place name is looked up before the air-quality task starts; a null result keeps
            // the previous text.
            String currentCityName = GeoUtils.getAddressForPhotoReport(new LatLon(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), activity);
            if (currentCityName != null){
                cityText.setText(currentCityName);
            }
        }

        // doInBackground stores the lookup result in loc and returns -1 when there is no usable
        // position, 0 otherwise; onPostExecute reads both on the main thread.
        new AsyncTask<String, Integer, Integer>() {
            AQLocation loc = null;

            @Override
            protected Integer doInBackground(String ... params) {
                int result = -1;
                // A latitude or longitude of exactly 0 counts as no fix.
                if (mCurrentLocation!=null && mCurrentLocation.getLatitude()!=0 && mCurrentLocation.getLongitude()!=0) {
                    result = 0;
                    // Get current pollution estimation
                    Calendar currentCal = Calendar.getInstance();
                    AQManager aqinfo = AQManager.getInstance();
                    try {
                        // Any exception leaves loc null, which onPostExecute treats as no data.
                        loc = aqinfo.getLocalTimezoneAQLocationInfos((float) mCurrentLocation.getLatitude(), (float) mCurrentLocation.getLongitude(), currentCal.getTime(), null, false);
                    } catch (Exception e){}
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == -1 || loc == null){
                    return;
                }
                Calendar currentCal2 = Calendar.getInstance();
                int currentHour = currentCal2.get(Calendar.HOUR_OF_DAY);
                int currentDay = currentCal2.get(Calendar.DAY_OF_MONTH);
                // Data are shown only when the record's day equals today's day of month, and the
                // hourly array is indexed by the current hour, 0 to 23.
                if (loc.getDay().getDate() == currentDay){
                    for (AQLocation.AQMeasurement m : loc.getPollutants()) {
                        // Only pollutant code 0 is displayed; at 14:30, for example, index 14 is
                        // shown rounded after the iqa label.
                        if (m.getPolutantCode() == 0) {
                            float concentration = m.getHourlyConcentration()[currentHour];
                            aqiValue.setText(activity.getResources().getString(R.string.iqa) + " " + Math.round(concentration));
                            aqiDescription.setText(ApplicationUtils.getAirStringFromLevel(activity, concentration));
                        }
                    }
                }
            }
        }.execute("");
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AUDIO_RECORD_PERMISSION_REQUEST_CODE) {
            // An empty grant array after an interrupted request is ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!PermissionUtils.hasSelfPermission(activity, permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_REQUEST_CODE);
                } else {
                    noiseHelper.isCancelled = false;
                    noiseHelper.sense();
                }
            } else if (grantResults.length > 0) {
                // No rationale after a denial means the system will not prompt again, so the
                // settings dialog is offered.
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    ApplicationUtils.showPermissionSettingsDialog(getContext(),
                            "android.permission-group.AUDIO_RECORD");
                }
            }
        }
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
                // Sensing and the place and air-quality update run whatever the location answer
                // is; with no fix yet, updateLocationInfo leaves the texts as they are.
                noiseHelper.isCancelled = false;
                noiseHelper.sense();
                updateLocationInfo();
        }
    }

    /**
     * Connects only when Play services is present and the client is neither connected nor
     * connecting, so repeated calls do not start a second connection.
     */
    private void connectClient() {
        /*
         * Connect the client.
         */
        if (isGooglePlayServicesAvailable() && mGoogleApiClient != null && !mGoogleApiClient
                .isConnected() && !mGoogleApiClient.isConnecting()) {
            Log.d(TAG, "connectClient");
            mGoogleApiClient.connect();
        }
    }

    /**
     * Any status other than SUCCESS returns false, connectClient then never connects, and no
     * location updates arrive.
     */
    private boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log in case we need to debug
            Log.d(TAG, "Google Play services is available.");
            // Continue
            return true;
            //Google Play services was not available for some reason
        } else {
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Logs the previous location, since the field is replaced only on the next line.
        Log.i(TAG, "mCurrentLocation = " + mCurrentLocation);
        mCurrentLocation = location;
        updateLocationInfo();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Get the parameters of the request and pass them to the location client.
        locationRequest = LocationRequest.create();
        // Each connection builds a new request, stored statically so startLocationUpdates can
        // reuse it after a pause.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000);// milliseconds
        locationRequest.setFastestInterval(5000);// the fastest rate in milliseconds at which your app can handle location updates

        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // error.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(),
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }

    /**
     * Suspension is not acted on, and the active flag keeps its value.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /*
     * Requests periodic location updates unless they are already active.
     */
    public void startLocationUpdates() {
        // The static flag stops the listener from being registered twice; it is set only if the
        // request did not throw, so a failure leaves it false for a later retry.
        if (!active){
            try{
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, locationRequest, this);
                active  =true;
            }catch (Exception e){

            }
        }
    }

    private void stopLocationUpdates() {
        if (active){
            try{
                // Cleared before removal, so even if removal throws, the next startLocationUpdates
                // requests updates again.
                active = false;
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
