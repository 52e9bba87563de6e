// Stand-in for Google Maps' CameraUpdate (not served on Maven Central): a camera move, either to a
// point and zoom or to fit a box in a given size with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    void applyTo(GoogleMap map) {
        if (bounds == null) {
            map.setCamera(target, zoom);
            return;
        }
        double west = GoogleMap.worldX(bounds.southwest.longitude);
        double east = GoogleMap.worldX(bounds.northeast.longitude);
        double north = GoogleMap.worldY(bounds.northeast.latitude);
        double south = GoogleMap.worldY(bounds.southwest.latitude);
        // Sizes at zoom 0, where the world is one tile wide
        double tile = map.tileSize();
        double fitX = Math.max(1, width - 2 * padding) / Math.max((east - west) * tile, 1e-9);
        double fitY = Math.max(1, height - 2 * padding) / Math.max((south - north) * tile, 1e-9);
        float fitZoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
        map.setCamera(GoogleMap.fromWorld((west + east) / 2, (north + south) / 2), fitZoom);
    }
}
