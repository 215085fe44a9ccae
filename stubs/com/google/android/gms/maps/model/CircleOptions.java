// Stand-in for Google Maps' CircleOptions (Play services cannot run here).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    double radius;

    /**
     * The center and the style setters below are ignored in this stub, while Google Maps keeps
     * them all.
     */
    public CircleOptions center(LatLng center) { return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
    public CircleOptions strokeColor(int color) { return this; }
    public CircleOptions fillColor(int color) { return this; }
    public CircleOptions strokeWidth(float width) { return this; }
    public CircleOptions zIndex(float zIndex) { return this; }
}
