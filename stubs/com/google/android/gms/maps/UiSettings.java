// Stand-in for Google Maps' UiSettings (not served on Maven Central). The stand-in map draws no
// on-screen buttons, so these switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
