// Stand-in for Google Play services' GooglePlayServicesUtil (not served on Maven Central): the
// stand-ins beside it are always there, so the services always count as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
