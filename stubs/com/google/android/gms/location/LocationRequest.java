// Stand-in for Play services' LocationRequest (Play services cannot run here): keeps the fastest interval, the one that LocationServices reads.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval = 600000L;

    public LocationRequest() {
    }

    /**
     * Ignored here, as is setPriority.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
