// Stand-in for Google Maps' Circle (Play services cannot run here): keeps its radius, taken from its
// CircleOptions when added; draws nothing.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Circle {
    private final Consumer<Circle> remover;
    private double radius;

    /** For GoogleMap.addCircle only: remover takes it off the map. */
    public Circle(CircleOptions options, Consumer<Circle> remover) {
        this.remover = remover;
        radius = options.radius;
    }

    public void remove() { remover.accept(this); }
    public void setRadius(double radius) { this.radius = radius; }
    public double getRadius() { return radius; }
    /**
     * The flag is ignored in this stub, while Google Maps shows or hides the circle.
     */
    public void setVisible(boolean visible) { }
}
