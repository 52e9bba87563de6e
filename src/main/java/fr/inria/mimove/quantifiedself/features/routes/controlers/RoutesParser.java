/*
 * Converts a route service reply into Route objects with their polylines. The reply must have a
 * "result" array whose entries carry "Npoint", "distance", "time", "mode" and a "geojson" object
 * with a "coordinates" array. Any missing key, wrong type or short coordinate array makes the
 * whole parse return null rather than a partial list, and an empty array also gives null, which
 * RouteTask takes as a sign to read an error code instead.
 */
package fr.inria.mimove.quantifiedself.features.routes.controlers;

import com.google.android.gms.maps.model.LatLng;

import fr.inria.mimove.quantifiedself.features.routes.models.Route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutesParser {

    private final static String Tag = RoutesParser.class.getSimpleName();

    /**
     * Receives a JSONObject and returns the list of routes it contains, or null if there are none or parsing fails
     */
    public List<Route> parse(JSONObject jObject) {

        List<Route> routes = new ArrayList<>();
        try {
            JSONArray routesArray = jObject.getJSONArray("result");

            if (routesArray != null && routesArray.length() > 0) {

                for (int r = 0; r < routesArray.length(); r++) {

                    JSONObject routeObj = (JSONObject) routesArray.get(r);

                    // Npoint sets how many coordinate pairs are read, so the coordinates array
                    // must hold at least that many entries or the parse fails.
                    int numOfLegs = routeObj.getInt("Npoint");
                    int distance = routeObj.getInt("distance");
                    int duration = routeObj.getInt("time");
                    String mode = routeObj.getString("mode");

                    JSONObject geojson = (JSONObject) routeObj.get("geojson");

                    JSONArray coordinates = geojson.getJSONArray("coordinates");

                    List<LatLng> lstLatLng = new ArrayList<>();

                    // coordinates are stored as [lon, lat]
                    for (int c = 0; c < numOfLegs; c++) {
                        JSONArray coo = (JSONArray) coordinates.get(c);

                        // Each pair is swapped into LatLng's latitude-first order; for example
                        // [2.35, 48.85] becomes LatLng(48.85, 2.35). Values go through toString so
                        // that both numbers and numeric strings are accepted.
                        lstLatLng.add(new LatLng(Double.parseDouble(coo.get(1).toString())
                                , Double.parseDouble(coo.get(0).toString())));
                    }

                    Route route = new Route(lstLatLng, duration, distance, mode);
                    routes.add(route);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return routes;
    }
}
