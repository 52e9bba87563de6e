// Stand-in for Google Play services' LocationServices (not served on Maven Central). The fused
// provider hands each request on to android.location.LocationManager (GPS for high accuracy,
// the network provider otherwise), so a run sets the device location through that service.
// The settings check passes when the provider of every request is on; otherwise its resolution
// opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final LocationSettingsApi SettingsApi = new LocationSettingsApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to " + API);
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(LocationRequest request) {
        // Only high accuracy maps to GPS; every other priority uses the network provider alone,
        // where the real fused provider blends its sources.
        return request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        private FusedLocationProviderApi() {
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager manager = locationManager(client);
            String provider = provider(request);
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Fixes are asked from the platform at the request's fastest interval, with no
            // distance filter; the real fused provider paces them by the set interval and lets
            // fixes asked for by other apps arrive no faster than the fastest one.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward,
                    Looper.getMainLooper());
            registered.put(listener, forward);
            // Like the fused provider, a known fix is handed over first.
            final Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (registered.containsKey(listener)) {
                            listener.onLocationChanged(last);
                        }
                    }
                });
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager manager = locationManager(client);
            android.location.LocationListener forward = registered.remove(listener);
            if (forward != null) {
                manager.removeUpdates(forward);
            }
        }
    }

    public static final class LocationSettingsApi {
        private LocationSettingsApi() {
        }

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            Status status = new Status(LocationSettingsStatusCodes.SUCCESS);
            for (LocationRequest r : request.requests) {
                if (!manager.isProviderEnabled(provider(r))) {
                    status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, PendingIntent.getActivity(
                            client.getContext(), 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            PendingIntent.FLAG_IMMUTABLE));
                }
            }
            return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
        }
    }
}
