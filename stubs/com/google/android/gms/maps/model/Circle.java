// Stand-in for Google Maps' Circle (Play services cannot run here): a copy of its CircleOptions taken when
// added; draws nothing.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Circle {
    private final Consumer<Circle> remover;
    private final LatLng center;
    private final int fillColor;
    private final int strokeColor;
    final float strokeWidth;
    private final float zIndex;
    private double radius;
    private boolean visible = true;

    /** For GoogleMap.addCircle only: remover takes it off the map. */
    public Circle(CircleOptions options, Consumer<Circle> remover) {
        this.remover = remover;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        zIndex = options.zIndex;
    }

    public void remove() { remover.accept(this); }
    public void setRadius(double radius) { this.radius = radius; }
    public double getRadius() { return radius; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public LatLng getCenter() { return center; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getZIndex() { return zIndex; }
}
