// Stand-in for Google Play services' LocationSettingsStates (not served on Maven Central): the
// app only fetches it, so it carries nothing.
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
