// Stand-in for Google Maps' CameraPosition (Play services cannot run here): target and zoom only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * No tilt or bearing, unlike Maps.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
