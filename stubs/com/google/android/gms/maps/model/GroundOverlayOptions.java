// Stand-in for Google Maps' GroundOverlayOptions (Play services cannot run here).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    LatLng location;

    public GroundOverlayOptions anchor(float u, float v) { return this; }
    public GroundOverlayOptions image(BitmapDescriptor image) { return this; }
    /**
     * The width is dropped in this stub, while Google Maps keeps it; anchor, image and zIndex are
     * ignored too.
     */
    public GroundOverlayOptions position(LatLng location, float width) { this.location = location; return this; }
    public GroundOverlayOptions zIndex(float zIndex) { return this; }
}
