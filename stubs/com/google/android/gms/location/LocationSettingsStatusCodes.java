// Stand-in for Google Play services' LocationSettingsStatusCodes (not served on Maven Central):
// compile-time constants, as the app uses them as switch labels.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
