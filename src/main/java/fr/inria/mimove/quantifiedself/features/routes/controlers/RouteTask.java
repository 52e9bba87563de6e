/*
 * Finds routes between an origin and a destination and shows them on the map, with a cancellable
 * progress dialog while it runs. onPreExecute shows the dialog; doInBackground first checks both
 * points against the bounding boxes of the cached city list, then asks AQManager for a route,
 * parses the reply with RoutesParser and maps any server error code to a message string.
 * onPostExecute either hands the routes to RoutesFragment's static list and renders them, or shows
 * the stored message as a toast. The errorMsg and running fields carry state from the background
 * step and from cancellation.
 */
package fr.inria.mimove.quantifiedself.features.routes.controlers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.features.routes.models.City;
import fr.inria.mimove.quantifiedself.features.routes.models.Route;
import fr.inria.mimove.quantifiedself.features.routes.ui.MapRouteInfoMenuFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.RoutesFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RouteTask extends AsyncTask<String, Void, List<Route>> {
    private final static String Tag = RouteTask.class.getSimpleName();
    /**
     * Error codes the server may return in the "result" field when no routes are sent; each is
     * mapped to one of the route_error_msg strings.
     */
    private final static String AC_CODE_UNSUPPORTED = "ERROR unsupported_location";
    private final static String AC_CODE_UNSUPPORTED_BOTH = "ERROR unsupported_origin_destination";
    private final static String AC_CODE_UNSUPPORTED_DEST = "ERROR unsupported_destination";
    private final static String AC_CODE_UNSUPPORTED_ORIGIN = "ERROR unsupported_origin";
    private final static String AC_CODE_NO_AQI = "ERROR no_aqi";
    private final static String AC_CODE_NO_GOOGLE = "ERROR no_route";
    private final static String AC_CODE_NO_NOISE = "ERROR no_noise";
    private final static String AC_CODE_DIFFERENT_LOCS = "ERROR two_locations";
    private final ArrayList<LatLng> lstLatLng = new ArrayList<>();
    private ProgressDialog progressDialog;
    private String errorMsg = "";
    private Context context;
    private GoogleMap gMap;
    /**
     * Coordinates are in degrees; the constructor takes longitude before latitude, while LatLng
     * takes latitude first.
     */
    private double originLon, originLat, destinationLon, destinationLat;
    private JSONObject originCity, destinationCity;
    private String routingOption;
    /**
     * Volatile because it is written by onCancelled on the UI thread and read by doInBackground on
     * the worker thread.
     */
    private volatile boolean running = true;

    public RouteTask(Context context, GoogleMap gMap, double originLon, double originLat, double destinationLon, double destinationLat, String routingOption) {
        this.context = context;
        this.gMap = gMap;
        this.originLon = originLon;
        this.originLat = originLat;
        this.destinationLon = destinationLon;
        this.destinationLat = destinationLat;
        this.routingOption = routingOption;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        // Both the Cancel button and dismissing the dialog (back press or outside touch, since it
        // is cancelable) call cancel(true), which interrupts the worker and leads to onCancelled.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RouteTask.this.cancel(true);
                        dialog.dismiss();
                    }
                });

        progressDialog.setTitle(context.getString(R.string.wait_msg));
        progressDialog.setMessage(context.getString(R.string.search_route));
        progressDialog
                .setCancelable(true);
        progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        RouteTask.this.cancel(true);
                    }
                });
        progressDialog.show();
    }

    // Doing the process inside the background
    @Override
    protected List<Route> doInBackground(String... params) {

        List<Route> routesList = null;

        // If the task was already marked cancelled, nothing is fetched and null is returned with
        // errorMsg left empty.
        if (running) {

            AQManager aqManager = AQManager.getInstance();

            LatLng originPoint = new LatLng(originLat, originLon);
            LatLng destinationPoint = new LatLng(destinationLat, destinationLon);

            List<City> citylist = null;


            // getCityList reads the file that CityTask writes; if it is missing or unreadable, the
            // exception or null result leaves citylist null and both points count as outside every
            // city.
            try {
                citylist = RoutingManager.getInstance().getCityList();
            } catch (Exception e) {

            }

            boolean inBoth = false;
            boolean inOriginCity = false;
            boolean inDestCity = false;

            // Each city is tested independently, so the flags show whether the origin is in some
            // city, the destination is in some city, and whether one single city contains both.
            // For example, origin in city A and destination in city B set inOriginCity and
            // inDestCity but leave inBoth false.
            if (citylist != null && citylist.size() > 0) {
                for (City city : citylist) {

                    if (GeoUtils.isInBoundingBox(originPoint, city.getTopleft(), city.getBottomright())) {
                        inOriginCity = true;

                        if (GeoUtils.isInBoundingBox(destinationPoint, city.getTopleft(), city.getBottomright())) {
                            inBoth = true;
                        }
                    }
                    if (GeoUtils.isInBoundingBox(destinationPoint, city.getTopleft(), city.getBottomright())) {
                        inDestCity = true;
                    }
                }

            }

            // Order matters: the "neither" case must be tested before the single-sided ones, and
            // the "different cities" case only applies once both points are known to be covered.
            // The messages match the server codes below: msg2 for origin, msg3 for destination,
            // msg5 for two locations.
            if (!inOriginCity && !inDestCity) {
                errorMsg = context.getResources().getString(R.string.route_error_msg7);
                return null;
            } else if (!inDestCity) {
                errorMsg = context.getResources().getString(R.string.route_error_msg3);
                return null;
            } else if (!inOriginCity) {
                errorMsg = context.getResources().getString(R.string.route_error_msg2);
                return null;
            } else if (!inBoth) {
                errorMsg = context.getResources().getString(R.string.route_error_msg5);
                return null;
            }


            try {
                // Network call to the routing service; any exception here, including one while
                // building the JSONObject, ends in the generic msg4.
                String placesServerResponse = aqManager.getAQRoute(originLat, originLon, destinationLat, destinationLon, routingOption);

                JSONObject jsonRoute = new JSONObject(placesServerResponse);
                RoutesParser parser = new RoutesParser();
                routesList = parser.parse(jsonRoute);

                // RoutesParser returns null both for an empty route array and when "result" is not
                // an array, so the same field is then read as a string error code.
                if (routesList == null) {
                    // error msg from server
                    try {
                        String errorCode = jsonRoute.getString("result");

                        // Mapping: unsupported location or both ends gives msg1, destination msg3,
                        // origin msg2, missing AQI, route or noise data msg6, two locations msg5,
                        // and any other code msg4.
                        if (errorCode.equals(AC_CODE_UNSUPPORTED)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg1);
                        } else if (errorCode.equals(AC_CODE_UNSUPPORTED_BOTH)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg1);
                        } else if (errorCode.equals(AC_CODE_UNSUPPORTED_DEST)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg3);
                        } else if (errorCode.equals(AC_CODE_UNSUPPORTED_ORIGIN)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg2);
                        } else if (errorCode.equals(AC_CODE_NO_AQI)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg6);
                        } else if (errorCode.equals(AC_CODE_NO_GOOGLE)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg6);
                        } else if (errorCode.equals(AC_CODE_NO_NOISE)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg6);
                        } else if (errorCode.equals(AC_CODE_DIFFERENT_LOCS)) {
                            errorMsg = context.getResources().getString(R.string.route_error_msg5);
                        } else {
                            errorMsg = context.getResources().getString(R.string.route_error_msg4);
                        }
                    } catch (Exception e) {
                        // Reached when "result" is absent or cannot be read as a string.
                        errorMsg = context.getResources().getString(R.string.route_error_msg4); //other unidentified error by the server
                    }
                }
            } catch (Exception e) {
                errorMsg = context.getResources().getString(R.string.route_error_msg4);
            }
        }

        return routesList;
    }

    // After completing background task Dismiss the progress dialog
    @Override
    protected void onPostExecute(List<Route> currentRoutesList) {
        // Under AsyncTask rules this runs only when the task was not cancelled; on cancel the
        // dialog is closed by its own button or cancel handler.
        progressDialog.dismiss();
        if (currentRoutesList != null) {
            // external ui widget events
            MapRouteInfoMenuFragment.dismiss();
            // The routes are published through RoutesFragment's static field before rendering, so
            // the fragment keeps them as the current set; the route info menu is dismissed first.
            RoutesFragment.currentRoutesList = currentRoutesList;
            RoutesFragment.renderRoutes(RoutesFragment.currentRoutesList, true);

        } else if (errorMsg != null) {
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.route_error_msg1), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread after cancel, and flags the task as stopped for the check in
        // doInBackground.
        running = false;
    }

    /**
     * Turns a raw route JSON string, passed as the first parameter, into routes and displays them,
     * with the same error-code mapping as RouteTask but stored in its own serverErrorMsg field. It
     * does not use the progress dialog or the city bounding-box check.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<Route>> {
        String serverErrorMsg = "";

        // Parsing the data in non-ui thread
        @Override
        protected List<Route> doInBackground(String... jsonData) {
            List<Route> routesList = null;
            try {
                // Only jsonData[0] is read; an empty argument array throws here and ends in the
                // generic msg4.
                JSONObject jsonRoute = new JSONObject(jsonData[0]);

                RoutesParser parser = new RoutesParser();
                // Starts parsing data
                routesList = parser.parse(jsonRoute);

                if (routesList == null) {
                    // error msg from server
                    try {
                        String errorCode = jsonRoute.getString("result");

                        if (errorCode.equals(AC_CODE_UNSUPPORTED)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg1);
                        } else if (errorCode.equals(AC_CODE_UNSUPPORTED_BOTH)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg1);
                        } else if (errorCode.equals(AC_CODE_UNSUPPORTED_DEST)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg3);
                        } else if (errorCode.equals(AC_CODE_UNSUPPORTED_ORIGIN)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg2);
                        } else if (errorCode.equals(AC_CODE_NO_AQI)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg6);
                        } else if (errorCode.equals(AC_CODE_NO_GOOGLE)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg6);
                        } else if (errorCode.equals(AC_CODE_NO_NOISE)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg6);
                        } else if (errorCode.equals(AC_CODE_DIFFERENT_LOCS)) {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg5);
                        } else {
                            serverErrorMsg = context.getResources().getString(R.string.route_error_msg4);
                        }
                    } catch (Exception e) {
                        serverErrorMsg = context.getResources().getString(R.string.route_error_msg4); //other unidentified error by the server
                    }
                }
            } catch (Exception e) {
                serverErrorMsg = context.getResources().getString(R.string.route_error_msg4);
            }
            return routesList;
        }

        // Executes in UI thread, after the execution of doInBackground()
        @Override
        protected void onPostExecute(List<Route> currentRoutesList) {
            if (currentRoutesList != null) {
                // external ui widget events
                MapRouteInfoMenuFragment.dismiss();
                RoutesFragment.currentRoutesList = currentRoutesList;
                RoutesFragment.renderRoutes(RoutesFragment.currentRoutesList, true);

            } else if (serverErrorMsg != null) {
                Toast.makeText(context, serverErrorMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.route_error_msg1), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
