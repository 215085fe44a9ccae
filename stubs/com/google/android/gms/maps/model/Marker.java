// Stand-in for Google Maps' Marker (Play services cannot run here): its position, title and snippet; removal
// and info windows are handled by the GoogleMap that made it, through the hooks it passes in.
package com.google.android.gms.maps.model;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> remover;
    private final BiConsumer<Marker, Boolean> infoWindow;
    private final LatLng position;
    private final String title;
    private final String snippet;

    /** For GoogleMap.addMarker only: the hooks remove it and show its info window. */
    public Marker(MarkerOptions options, Consumer<Marker> remover, BiConsumer<Marker, Boolean> infoWindow) {
        this.remover = remover;
        this.infoWindow = infoWindow;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() { remover.accept(this); }
    /**
     * The flag is ignored in this stub, while Google Maps shows or hides the marker.
     */
    public void setVisible(boolean visible) { }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public void showInfoWindow() { infoWindow.accept(this, true); }
}
