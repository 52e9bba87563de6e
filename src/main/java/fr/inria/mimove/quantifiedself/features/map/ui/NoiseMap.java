/*
 * Map of located measurements, filled by two asynchronous sources that may finish in either order.
 * getMapAsync hands over the map, and an AsyncTask loads the measurements and the bias. Both
 * callbacks call addMarkers, which waits until both are present, draws one coloured marker per
 * measurement, then positions the camera. The show-all checkbox and moveCamera share the static
 * lastSelectedMode: checked fits the camera to all markers, unchecked zooms on the user.
 */
package fr.inria.mimove.quantifiedself.features.map.ui;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.MapUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map of the user's own measurements of the last 24 hours, one marker per located measurement,
 * coloured by its noise level. The mode chooses the view: false centres the map on the user,
 * true fits it to all the markers.
 */
public class NoiseMap extends Fragment {

    /**
     * Kept while Main lives, so the map reopens in the mode last chosen. Main resets it when it
     * is destroyed.
     */
    private static boolean lastSelectedMode = false;

    /**
     * Captured in onCreateView so the background task and the map callback can use it.
     */
    private Context context;
    /**
     * Null until onMapReady; addMarkers and moveCamera return early while it is.
     */
    private GoogleMap googleMap;
    /**
     * Null until the loading task finishes; an empty list still counts as loaded.
     */
    private List<Measurement> measurements;
    /**
     * Written by the background task before it returns, and subtracted from each measurement's
     * noise average when the markers are drawn.
     */
    private float bias;

    public NoiseMap() {
    }

    public static void saveLastSelectedMode(boolean mode) {
        lastSelectedMode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.noise_map_fragment, container, false);
        context = getContext();

        CheckBox showAll = (CheckBox) rootView.findViewById(R.id.showAllMeasurements);
        showAll.setChecked(lastSelectedMode);
        showAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the camera moves on a toggle; the markers stay as they are.
                saveLastSelectedMode(isChecked);
                moveCamera();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.noiseMap);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // The my-location layer needs the fine location permission; without it the map
                // still opens, just without the user's position shown.
                if (PermissionUtils.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    googleMap.setMyLocationEnabled(true);
                }
                // Adds nothing yet if the measurements are still loading; the task's onPostExecute
                // calls addMarkers again.
                addMarkers();
            }
        });

        // The database is read off the UI thread; the markers are added once both the map and
        // the measurements are there.
        new AsyncTask<Void, Void, List<Measurement>>() {
            @Override
            protected List<Measurement> doInBackground(Void... params) {
                bias = ApplicationUtils.getCurrentBias(context);
                List<Measurement> located = new ArrayList<>();
                // A measurement is kept only when it has a location and neither coordinate is
                // exactly 0, so a point lying on the equator or on the prime meridian is dropped
                // too.
                for (Measurement measurement : MeasurementManager.getInstance().loadLatestMeasurements("DESC")) {
                    // Points at 0,0 have no real fix.
                    if (measurement.get_location() != null && measurement.get_location().getLatitude() != 0
                            && measurement.get_location().getLongitude() != 0) {
                        located.add(measurement);
                    }
                }
                return located;
            }

            @Override
            protected void onPostExecute(List<Measurement> result) {
                measurements = result;
                addMarkers();
            }
        }.execute();

        return rootView;
    }

    private void addMarkers() {
        // isAdded() guards the getString call below, since the task can finish after the fragment
        // has left its activity.
        if (googleMap == null || measurements == null || !isAdded()) {
            return;
        }
        // Cleared first so a repeated call redraws the markers rather than duplicating them.
        googleMap.clear();
        for (Measurement measurement : measurements) {
            // Example: an average of 65.4 with a bias of 3.0 gives 62.4, titled "62" plus the
            // decibels string and coloured as an instant level.
            float level = measurement.get_noiseAverage() - bias;
            LatLng position = new LatLng(measurement.get_location().getLatitude(),
                    measurement.get_location().getLongitude());
            googleMap.addMarker(new MarkerOptions().position(position)
                    .title(Math.round(level) + " " + getString(R.string.decibels))
                    .snippet(DateUtils.getLocaleDisplayDateFromDBDate(measurement.get_startTime(), context))
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            ColorUtils.getMarkerColorForNoiseLevel(level, Constants.AVERAGE_TYPE.INSTANT))));
        }
        moveCamera();
    }

    /**
     * Fits the map to the markers in the "all" mode when there are any; otherwise centres it on
     * the user's last position.
     */
    private void moveCamera() {
        if (googleMap == null) {
            return;
        }
        if (!lastSelectedMode || measurements == null || measurements.isEmpty()) {
            MapUtils.zoomLocation(context, googleMap, 12);
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Every marker position goes into the bounds, so the fitted view contains all of them.
            for (Measurement measurement : measurements) {
                builder.include(new LatLng(measurement.get_location().getLatitude(),
                        measurement.get_location().getLongitude()));
            }
            MapUtils.zoomCamera(context, googleMap, builder, true);
        }
    }
}
