// Stand-in for Google Maps' VisibleRegion (Play services cannot run here): just the bounding box.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) { this.latLngBounds = latLngBounds; }
}
