// Stand-in for Google Maps' CameraUpdate (Play services cannot run here): an opaque description of a
// camera move, worked out by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;        // newLatLng / newLatLngZoom
    final float zoom;           // NaN keeps the current zoom
    final LatLngBounds bounds;  // newLatLngBounds (target is null then)
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
