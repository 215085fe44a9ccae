// Stand-in for Google Maps' GroundOverlay (Play services cannot run here): a copy of its
// GroundOverlayOptions taken when added; draws nothing.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class GroundOverlay {
    private final Consumer<GroundOverlay> remover;
    final BitmapDescriptor image;
    final float anchorU;
    final float anchorV;
    final float zIndex;
    private LatLng position;
    private float width;
    private boolean visible = true;

    /** For GoogleMap.addGroundOverlay only: remover takes it off the map. */
    public GroundOverlay(GroundOverlayOptions options, Consumer<GroundOverlay> remover) {
        this.remover = remover;
        image = options.image;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        position = options.location;
        width = options.width;
    }

    public void remove() { remover.accept(this); }
    public void setDimensions(float width) { this.width = width; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
}
