package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.features.routes.models.City;

/**
 * Camera moves and bounding-box tests. Boxes are given by their top-left (north-west) and
 * bottom-right (south-east) corners; boxes crossing the dateline never match.
 */
public class MapUtils {

    /**
     * Animates the camera to the last known fix at the given zoom. A fix of exactly 0 on either
     * axis counts as no fix, and then the camera stays.
     */
    public static void zoomLocation(Context context, GoogleMap map, float zoom) {
        Location location = LocationManagerHelper.getInstance(context).getBestLastKnownLocation();
        // A map not ready yet also means no camera move.
        if (map == null || location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return;
        }
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
    }

    /**
     * Fits the city's bounding box in the map; does nothing without a city.
     */
    public static void zoomAtCity(Context context, GoogleMap map, City city) {
        if (map == null || city == null || city.getTopleft() == null || city.getBottomright() == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The built bounds span both corners, which is all the camera needs.
        builder.include(new LatLng(city.getTopleft().getLat(), city.getTopleft().getLng()));
        builder.include(new LatLng(city.getBottomright().getLat(), city.getBottomright().getLng()));
        zoomCamera(context, map, builder, true);
    }

    /**
     * Fits the builder's bounds in a screen-sized view with 20% of the screen width as padding.
     * The builder must hold at least one point.
     */
    public static void zoomCamera(Context context, GoogleMap map, LatLngBounds.Builder builder, boolean animate) {
        // build() throws when the builder holds no point.
        LatLngBounds bounds = builder.build();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // For a 1080 px wide screen this is 216 px of padding on each side.
        int padding = (int) (width * 0.20);
        // Passing the size explicitly lets this run before the map view is laid out; the map is
        // taken to fill the screen.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        if (animate) {
            map.animateCamera(cu);
        } else {
            map.moveCamera(cu);
        }
    }

    /**
     * Same rule as GeoUtils.isInBoundingBox: edges included.
     */
    public static boolean isInside(double lat, double lng, LatLng topLeft, LatLng bottomRight) {
        // With topLeft (49, 2) and bottomRight (48, 3), the point (48.5, 2.5) is inside and (49.1,
        // 2.5) is not.
        return lat >= bottomRight.latitude && lat <= topLeft.latitude
                && lng >= topLeft.longitude && lng <= bottomRight.longitude;
    }

    /**
     * True when the two boxes overlap; boxes that only touch count as overlapping.
     */
    public static boolean intersect(LatLng topLeft1, LatLng bottomRight1, LatLng topLeft2, LatLng bottomRight2) {
        // Each box's west edge must not be east of the other's east edge, and each box's south
        // edge must not be north of the other's north edge.
        return topLeft1.longitude <= bottomRight2.longitude && topLeft2.longitude <= bottomRight1.longitude
                && bottomRight1.latitude <= topLeft2.latitude && bottomRight2.latitude <= topLeft1.latitude;
    }
}
