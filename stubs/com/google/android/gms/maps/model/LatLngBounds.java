// Stand-in for Google Maps' LatLngBounds (Play services cannot run here): a latitude/longitude box,
// which may cross the antimeridian (southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * There is no check here, while Google Maps throws IllegalArgumentException when the southwest
     * latitude is above the northeast one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360;
        }
        return new LatLng(lat, (west + east) / 2);
    }

    public boolean contains(LatLng p) {
        return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude && containsLongitude(p.longitude);
    }

    public LatLngBounds including(LatLng p) {
        double south = Math.min(southwest.latitude, p.latitude);
        double north = Math.max(northeast.latitude, p.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (!containsLongitude(p.longitude)) {
            double growWest = ((west - p.longitude) % 360 + 360) % 360;
            double growEast = ((p.longitude - east) % 360 + 360) % 360;
            if (growWest < growEast) {
                west = p.longitude;
            } else {
                east = p.longitude;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private boolean containsLongitude(double lng) {
        double west = southwest.longitude;
        double east = northeast.longitude;
        return west <= east ? (lng >= west && lng <= east) : (lng >= west || lng <= east);
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            // Longitudes take a plain min and max in this stub, so a built box never crosses the
            // antimeridian; Google Maps grows toward the nearer side, so points at 170 and -170
            // span 20 degrees there but give west -170, east 170 here.
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
