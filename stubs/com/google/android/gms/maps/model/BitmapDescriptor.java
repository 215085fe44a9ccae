// Stand-in for Google Maps' BitmapDescriptor (Play services cannot run here): no map is drawn, so it holds no bitmap.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() { }
}
