// Stand-in for Google Maps' Polyline (Play services cannot run here): a copy of its PolylineOptions taken
// when added; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> remover;
    private final List<LatLng> points;

    /** For GoogleMap.addPolyline only: remover takes it off the map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> remover) {
        this.remover = remover;
        points = new ArrayList<>(options.points);
    }

    public void remove() { remover.accept(this); }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
}
