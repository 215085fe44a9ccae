// Stand-in for Google Maps' GroundOverlayOptions (Play services cannot run here).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    float anchorU = 0.5f;
    float anchorV = 0.5f;
    BitmapDescriptor image;
    LatLng location;
    float width;
    float zIndex;

    public GroundOverlayOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }

    public GroundOverlayOptions position(LatLng location, float width) {
        this.location = location;
        this.width = width;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
