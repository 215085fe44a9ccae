// Stand-in for Play services' LocationServices (Play services cannot run here): the fused API hands on to
// Android's LocationManager and its GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<?> API = new Api<Object>();
    public static final FusedLocationProviderApi FusedLocationApi = new GpsBackedApi();

    private LocationServices() {
    }

    private static class GpsBackedApi implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // Only the GPS provider's fix is read; the fused provider picks the best of all
            // sources.
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener old = registered.remove(listener);
            if (old != null) {
                lm.removeUpdates(old);
            }
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            registered.put(listener, forward);
            // GPS only, always on the main looper, with the fastest interval as minimum time; the
            // fused provider calls back on the caller's looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f, forward,
                    Looper.getMainLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener forward = registered.remove(listener);
            if (forward != null) {
                lm.removeUpdates(forward);
            }
        }
    }
}
