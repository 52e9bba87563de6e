/*
 * Shows a map on which up to three routes of types "google", "noise" and "aqi" are drawn as point
 * markers, and lets the user pick which type is the main route with radio buttons or by tapping a
 * marker. onCreateView asks for the map, loadMap stores it and connects a location client, and
 * onConnected then checks location settings, sets up the map, wires the buttons and opens the
 * route menu. Fused location updates start on resume and stop on pause, guarded by the static
 * active flag, and the latest fix lands in mCurrentLocation. Most fields are static so
 * renderRoutes and clearCurrentRoute can be called without an instance; uiInit must have run
 * before renderRoutes because rendering reads the radio buttons.
 */
package fr.inria.mimove.quantifiedself.features.routes.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DistanceUtils;
import fr.inria.mimove.quantifiedself.commons.utils.MapUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.routes.models.Route;

import java.util.ArrayList;
import java.util.List;

public class RoutesFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    //Static Fields
    private static final String Tag = "RoutesFragment";
    /**
     * Request code passed to startResolutionForResult when a failed connection offers a
     * resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Set in loadMap; renderRoutes, addGoogleMap and resetMapInfo do nothing while it is null.
     */
    public static GoogleMap gMap;
    /**
     * True while fused location updates are requested; startLocationUpdates and
     * stopLocationUpdates check it so a request is neither made twice nor removed twice.
     */
    private static boolean active;
    /**
     * Latest fix from onLocationChanged; stays null until the first update arrives.
     */
    public static Location mCurrentLocation;
    /**
     * Built by settingsrequest and reused by startLocationUpdates when it requests updates.
     */
    private static LocationRequest locationRequest;
    /**
     * Created in loadMap each time a map is ready and disconnected in onDestroyView.
     */
    private static GoogleApiClient mGoogleApiClient;
    public static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * context, activity and instance are captured in onCreateView so the static methods can reach
     * them; instance is the listener handed to the fused location API.
     */
    private static Context context;
    private static Activity activity;
    private static RoutesFragment instance;

    //RouteInfo fields
    public static List<Route> currentRoutesList;
    /**
     * Panel that renderRoutes makes visible once it has filled in the distance and duration texts.
     */
    public static LinearLayout routeInfoControls;
    public static TextView distanceText;
    public static TextView durationText;
    /**
     * Whichever of these three buttons is checked picks the main route type: shorter means
     * "google", quietest means "noise", least polluted means "aqi".
     */
    private static RadioButton shorterRouteRadioButton;
    private static RadioButton quietestRouteRadioButton;
    private static RadioButton leastPollutedRadioButton;

    //Markers

    public static ArrayList<Marker> startMarkers = new ArrayList<>();
    public static ArrayList<Marker> endMarkers = new ArrayList<>();
    /**
     * Holds every marker renderRoutes adds; clearCurrentRoute removes them from the map and
     * empties the list.
     */
    public static ArrayList<Marker> routeMarkers = new ArrayList<>();


    // UI Fields
    private SupportMapFragment mapFragment;
    private FloatingActionButton getRoute;
    private FloatingActionButton getMyLocation;
    /**
     * Inflated layout; uiInit looks up all its views from here.
     */
    private View rootView;

    /**
     * Returns the view without waiting for the map; the client connection only starts in loadMap
     * once the map is ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.routes_fragment, container, false);
        context = getContext();
        activity = getActivity();
        instance = this;

        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapItenerary);
        // If the child map fragment is not found, no map or client is made, so onConnected never
        // runs and the buttons are never wired.
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    loadMap(googleMap);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(Tag, "onResume");
        super.onResume();
        AnalyticsUtils.sendScreenStatistic(context, "Routes Pollution Fragment");
        // On the first resume the client is usually not connected yet; startLocationUpdates then
        // swallows the exception and leaves active false, so the SUCCESS branch of settingsrequest
        // can start updates later.
        startLocationUpdates();
    }


    @Override
    public void onPause() {
        Log.d(Tag, "onPause");
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        Log.d(Tag, "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        Log.d(Tag, "onDestroyView");
        // The client is made with the view, in loadMap, so it is released with the view.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroyView();
    }



    @Override
    public void onStop() {
        Log.d(Tag, "onStop");
        super.onStop();
    }

    /**
     * The order matters: settingsrequest needs the connected client, and uiInit looks up the radio
     * buttons that renderRoutes reads, so the menu is opened only after the UI is wired.
     */
    @Override
    public void onConnected(Bundle bundle) {

        settingsrequest();
        addGoogleMap();
        uiInit();
        showRouteInfoControlDialog();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only failures that offer a resolution get a dialog; any other failure gets no response
        // here.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each radio button re-renders through resetMapInfo. The quietest and least polluted buttons
     * first show a toast when no route of their type exists, but still re-render; the map then has
     * no main route and shows zero distance and duration.
     */
    private void uiInit() {
        getRoute = (FloatingActionButton) rootView.findViewById(R.id.getRoute);
        getRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRouteInfoControlDialog();
            }
        });

        getMyLocation = (FloatingActionButton) rootView.findViewById(R.id.getMyLocation);
        getMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zooms to the current location at level 18 through MapUtils.
                MapUtils.zoomLocation(context, gMap, 18);
            }
        });

        routeInfoControls = (LinearLayout)rootView.findViewById(R.id.routeInfoControls);
        durationText = (TextView)rootView.findViewById(R.id.DurationText);
        distanceText = (TextView)rootView.findViewById(R.id.DistanceText);

        shorterRouteRadioButton = (RadioButton)rootView.findViewById(R.id.allCardsRadioButton);
        shorterRouteRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMapInfo();
            }
        });

        quietestRouteRadioButton = (RadioButton)rootView.findViewById(R.id.soundCardRadioButton);
        quietestRouteRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getRouteByMode(currentRoutesList,"noise") == null)
                {
                    Toast.makeText(context,context.getResources().getString(R.string.route_error_msg8),Toast.LENGTH_SHORT).show();
                }
                resetMapInfo();
            }
        });

        leastPollutedRadioButton = (RadioButton)rootView.findViewById(R.id.airCardRadioButton);
        leastPollutedRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getRouteByMode(currentRoutesList,"aqi") == null)
                {
                    Toast.makeText(context,context.getResources().getString(R.string.route_error_msg8),Toast.LENGTH_SHORT).show();
                }
                resetMapInfo();
            }
        });

        // Starts with the shorter button checked, so the first render treats "google" as the main
        // route.
        shorterRouteRadioButton.setSelected(true);
        shorterRouteRadioButton.setChecked(true);
    }

    /**
     * The cast means the host activity must be Main.
     */
    public void showRouteInfoControlDialog() {
        MapRouteInfoMenuFragment.showInstance((Main) this.getActivity());
    }

    /**
     * Draws the intermediate points of the main route and its alternatives as markers, sets the
     * marker tap handler, optionally fits the camera to them, and shows the main route's distance
     * and duration. Markers pile up in routeMarkers, so callers clear the old ones first, as
     * resetMapInfo and the tap handler do.
     */
    public static void renderRoutes(List<Route> routes, boolean cameraMove)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Without a map nothing is drawn and the info panel is left as it is.
        if (gMap != null)
        {
            List<Route> pollutedRoutes = new ArrayList<Route>();
            List<Route> noisyRoutes = new ArrayList<Route>();
            // Marker tags: selected route, first alternative list, second alternative list
            String mainRouteSelected = "";
            String pollutedRouteSelected = "";
            String noisyRouteSelected = "";
            // Both stay 0 when no route of the main type exists, and that zero is what the panel
            // shows.
            int distance = 0;
            int duration = 0;

            Route mainRoute = null;

            // The three checks are separate ifs; only one button is meant to be checked. Example:
            // with quietest checked and routes of all three types, the main route is "noise",
            // pollutedRoutes holds the "google" route and noisyRoutes holds the "aqi" route, each
            // with its own marker tag.
            if (shorterRouteRadioButton.isChecked())
            {
                if (getRouteByMode(routes,"google") != null)
                {
                    distance = getRouteByMode(routes,"google").getDistance();
                    duration = getRouteByMode(routes,"google").getDuration();
                    mainRoute = getRouteByMode(routes,"google");
                    mainRouteSelected = "google";
                }

                if (getRouteByMode(routes,"aqi") != null)
                {
                    pollutedRoutes.add(getRouteByMode(routes,"aqi"))   ;
                    pollutedRouteSelected = "aqi";
                }

                if (getRouteByMode(routes,"noise") != null)
                {
                    noisyRoutes.add(getRouteByMode(routes,"noise"))   ;
                    noisyRouteSelected = "noise";
                }
            }

            if (quietestRouteRadioButton.isChecked())
            {
                if (getRouteByMode(routes,"noise") != null)
                {
                    distance = getRouteByMode(routes,"noise").getDistance();
                    duration = getRouteByMode(routes,"noise").getDuration();
                    mainRoute = getRouteByMode(routes,"noise");
                    mainRouteSelected = "noise";
                }

                if (getRouteByMode(routes,"google") != null)
                {
                    pollutedRoutes.add(getRouteByMode(routes,"google"))   ;
                    pollutedRouteSelected = "google";
                }

                if (getRouteByMode(routes,"aqi") != null)
                {
                    noisyRoutes.add(getRouteByMode(routes,"aqi"))   ;
                    noisyRouteSelected = "aqi";
                }
            }

            if (leastPollutedRadioButton.isChecked())
            {

                if (getRouteByMode(routes,"aqi") != null)
                {
                    distance = getRouteByMode(routes,"aqi").getDistance();
                    duration = getRouteByMode(routes,"aqi").getDuration();
                    mainRoute = getRouteByMode(routes,"aqi");
                    mainRouteSelected = "aqi";
                }

                if (getRouteByMode(routes,"google") != null)
                {
                    pollutedRoutes.add(getRouteByMode(routes,"google"))   ;
                    pollutedRouteSelected = "google";
                }

                if (getRouteByMode(routes,"noise") != null)
                {
                    noisyRoutes.add(getRouteByMode(routes,"noise"))   ;
                    noisyRouteSelected = "noise";
                }
            }




            // Counts markers added in this pass; the camera only moves when it is above zero.
            int markersCount = 0;
            List<LatLng> itenaryPoints = new ArrayList<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LAT, 0);
            prefs.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LON, 0);
            prefs.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LAT, 0);
            prefs.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LON, 0);

            if (mainRoute != null && mainRoute.getPositions() != null) {
                List<LatLng> itenaryPointsList = mainRoute.getPositions();
                // Starting at 1 and stopping before size - 1 skips the first and last positions;
                // for 5 positions only indices 1, 2 and 3 get markers, and a route of 2 or fewer
                // positions gets none.
                for (int i = 1; i < itenaryPointsList.size() - 1; i++) {
                    // contains relies on LatLng equality, so a point shared by several routes
                    // keeps the first marker drawn: the main route wins over the first alternative
                    // list, which wins over the second.
                    if (!itenaryPoints.contains(itenaryPointsList.get(i)))
                    {
                        itenaryPoints.add(itenaryPointsList.get(i));
                        builder.include(itenaryPointsList.get(i));
                        markersCount ++;
                        MarkerOptions marker = new MarkerOptions().position(itenaryPointsList.get(i));
                        marker.anchor(0.5f, 0.5f);
                        // Main route points use the default location icon, while alternative
                        // points use the shield icon.
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_default_location));
                        Marker addedMarker = gMap.addMarker(marker);
                        // The tag records which route type the marker belongs to; the tap handler
                        // reads it to switch routes.
                        addedMarker.setTag(mainRouteSelected);
                        routeMarkers.add(addedMarker);
                    }
                }
            }


            for (Route route : pollutedRoutes)
            {
                for (int i = 1; i < route.getPositions().size() - 1; i++) {
                    LatLng routeLatLang = route.getPositions().get(i);

                    if (!itenaryPoints.contains(routeLatLang))
                    {
                        itenaryPoints.add(routeLatLang);
                        builder.include(routeLatLang);
                        markersCount ++;
                        MarkerOptions poiMarker = new MarkerOptions();
                        poiMarker.anchor(0.5f, 0.5f);
                        poiMarker.position(routeLatLang);
                        poiMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_shield_tap_small));
                        Marker addedPOIMarker = gMap.addMarker(poiMarker);
                        addedPOIMarker.setTag(pollutedRouteSelected);
                        routeMarkers.add(addedPOIMarker);
                    }
                }
            }

            for (Route route : noisyRoutes)
            {
                for (int i = 1; i < route.getPositions().size() - 1; i++) {
                    LatLng routeLatLang = route.getPositions().get(i);

                    if (!itenaryPoints.contains(routeLatLang))
                    {
                        itenaryPoints.add(routeLatLang);
                        builder.include(routeLatLang);
                        markersCount ++;
                        MarkerOptions poiMarker = new MarkerOptions();
                        poiMarker.anchor(0.5f, 0.5f);
                        poiMarker.position(routeLatLang);
                        poiMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_shield_tap_small));
                        Marker addedPOIMarker = gMap.addMarker(poiMarker);
                        addedPOIMarker.setTag(noisyRouteSelected);
                        routeMarkers.add(addedPOIMarker);
                    }
                }
            }

            // Replaced on every render. Tapping a marker of the route that is already main is
            // consumed without any change. Tapping an alternative's marker checks the matching
            // button, unchecks the other two and redraws from currentRoutesList without moving the
            // camera. Markers with no tag or an empty tag return false, so the map's default tap
            // handling applies.
            gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    String tag = (String)marker.getTag();
                    if (tag != null && !tag.isEmpty())
                    {
                        if (tag.equals("google"))
                        {
                            if (shorterRouteRadioButton.isChecked())
                            {
                                return true;
                            }
                            else
                            {
                                shorterRouteRadioButton.setChecked(true);
                                quietestRouteRadioButton.setChecked(false);
                                leastPollutedRadioButton.setChecked(false);
                            }
                        }
                        if (tag.equals("aqi"))
                        {
                            if (leastPollutedRadioButton.isChecked())
                            {
                                return true;
                            }
                            else
                            {
                                shorterRouteRadioButton.setChecked(false);
                                quietestRouteRadioButton.setChecked(false);
                                leastPollutedRadioButton.setChecked(true);
                            }
                        }
                        if (tag.equals("noise"))
                        {
                            if (quietestRouteRadioButton.isChecked())
                            {
                                return true;
                            }
                            else
                            {
                                shorterRouteRadioButton.setChecked(false);
                                quietestRouteRadioButton.setChecked(true);
                                leastPollutedRadioButton.setChecked(false);
                            }
                        }

                        clearCurrentRoute();
                        // Redraws from the static currentRoutesList, not from the routes argument
                        // of the render that set this handler.
                        renderRoutes(currentRoutesList, false);
                        return true;
                    }
                    return false;
                }
            });


            // LatLngBounds.Builder.build throws when no point was included, so the markersCount
            // check keeps zoomCamera from getting an empty builder.
            if (cameraMove && markersCount > 0)
            {
                MapUtils.zoomCamera(context, gMap, builder, true);
            }

            routeInfoControls.setVisibility(View.VISIBLE);
            distanceText.setText(DistanceUtils.distanceToString(distance));
            // Duration is multiplied by 1000 before millisToString, so it is treated as seconds;
            // 600 becomes 600000 ms.
            durationText.setText(DateUtils.millisToString(duration * 1000, context));
        }
    }

    /**
     * Linear scan that returns the first route of the given type, or null when none matches; with
     * duplicate types the earlier one wins. Calling equals on routeType means a route with a null
     * type simply does not match.
     */
    private static Route getRouteByMode(List<Route> routes, String routeType)
    {
        for (Route route : routes)
        {
            if (routeType.equals(route.getRouteType()))
            {
                return route;
            }
        }
        return null;
    }

    /**
     * Only route markers are removed; startMarkers and endMarkers are left as they are.
     */
    public static void clearCurrentRoute()
    {
        for (Marker m : routeMarkers )
            m.remove();

        routeMarkers.clear();
    }

    /**
     * Hides the built-in location button because the getMyLocation button does that job, then
     * zooms to level 12. The location layer is enabled only with fine location permission, since
     * setMyLocationEnabled throws a SecurityException without it.
     */
    private void addGoogleMap() {
        if (gMap != null) {
            gMap.getUiSettings().setMyLocationButtonEnabled(false);
            MapUtils.zoomLocation(context, gMap, 12);
            if (PermissionUtils.hasSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                gMap.setMyLocationEnabled(true);
            }

        }
    }

    public static void settingsrequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are wanted every 30 s but may be accepted as often as every 5 s.
        locationRequest.setInterval(30 * 1000); // 30 sec
        locationRequest.setFastestInterval(5 * 1000); // 5 sec

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        // The settings check uses mGoogleApiClient, which is why onConnected calls this method.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // SUCCESS starts updates, RESOLUTION_REQUIRED shows the system dialog through the
                // stored activity, and any other status code is ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });

    }

    public static void startLocationUpdates() {
        if (!active)
        {
            try {
                // instance receives the fixes in onLocationChanged. This call throws while the
                // client is not connected, and the catch leaves active false so a later call can
                // retry.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, instance);
                active = true;
            } catch (Exception e) {
            }
        }
    }

    private void stopLocationUpdates()
    {
        if (active) {
            try {
                // active is cleared before the removal, so even if removal throws, a later
                // startLocationUpdates will request again.
                active = false;
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; nothing here redraws or recenters the map.
        mCurrentLocation = location;
    }

    /**
     * A new client is built each time a map arrives, with this fragment as both connection and
     * failure listener; onDestroyView disconnects it.
     */
    private void loadMap(GoogleMap googleMap) {
        gMap = googleMap;
        if (gMap != null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            connectClient();
        }
    }

    private void connectClient() {
        if (isGooglePlayServicesAvailable()) {
            // Connects only if the client is neither connected nor connecting, so repeated calls
            // cannot start a second connection.
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS returns false without showing the user anything, so the
        // client stays unconnected.
        if (ConnectionResult.SUCCESS == status) {
            Log.d(Tag, "Google Play services is available.");
            return true;
        } else {
            return false;
        }
    }

    private void resetMapInfo() {
        Log.d(Tag, "resetMapInfo");
        if (gMap != null) {
            clearCurrentRoute();
            // Redraws without moving the camera, so switching route type keeps the user's current
            // view.
            renderRoutes(currentRoutesList, false);

        }
    }
}
