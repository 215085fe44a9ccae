// Stand-in for Google Maps' GroundOverlay (Play services cannot run here): keeps its position,
// taken from its GroundOverlayOptions when added; draws nothing.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class GroundOverlay {
    private final Consumer<GroundOverlay> remover;
    private LatLng position;

    /** For GoogleMap.addGroundOverlay only: remover takes it off the map. */
    public GroundOverlay(GroundOverlayOptions options, Consumer<GroundOverlay> remover) {
        this.remover = remover;
        position = options.location;
    }

    public void remove() { remover.accept(this); }
    /**
     * The width is dropped in this stub, while Google Maps resizes the overlay; setVisible below
     * is ignored too.
     */
    public void setDimensions(float width) { }
    public void setVisible(boolean visible) { }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
}
