// Stand-in for Google Maps' PolylineOptions (Play services cannot run here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    /**
     * Color, width and zIndex are ignored in this stub, while Google Maps keeps them for drawing.
     */
    public PolylineOptions color(int color) { return this; }
    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions zIndex(float zIndex) { return this; }
}
