// Stand-in for Google Maps' UiSettings (Play services cannot run here): there are no controls to show, so the flags are not kept.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) { }
    public void setMyLocationButtonEnabled(boolean enabled) { }
}
