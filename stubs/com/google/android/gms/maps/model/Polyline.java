// Stand-in for Google Maps' Polyline (Play services cannot run here): a copy of its PolylineOptions taken
// when added; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> remover;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;

    /** For GoogleMap.addPolyline only: remover takes it off the map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> remover) {
        this.remover = remover;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public void remove() { remover.accept(this); }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public int getColor() { return color; }
    public float getWidth() { return width; }
    public float getZIndex() { return zIndex; }
}
