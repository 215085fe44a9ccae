// Stand-in for Google Maps' Projection (Play services cannot run here): the visible region at the time
// GoogleMap.getProjection() was called.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) { this.visibleRegion = visibleRegion; }
    public VisibleRegion getVisibleRegion() { return visibleRegion; }
}
