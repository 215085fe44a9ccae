// Stand-in for Google Maps' GoogleMap (Play services cannot run here): keeps what the app adds and the
// camera (Web Mercator maths against the view's size); draws nothing. Touches come in through click(),
// longClick() and gesture().
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker m);

        View getInfoContents(Marker m);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker m);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker m);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng p);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng p);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final double MAX_LAT = 85.0511;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    View view; // the fragment's view, measured for the camera maths
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker openMarker;
    private View openView;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { cameraMoveStartedListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
    /**
     * Ignores the listener: nothing here ever reports an info window click, whereas Maps calls it
     * when the user taps an open info window.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { }
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener l) { infoWindowCloseListener = l; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    /**
     * Only stores the flag; Maps throws a SecurityException when the app holds neither location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public UiSettings getUiSettings() { return uiSettings; }

    public void clear() {
        closeInfoWindow();
        markers.clear();
        circles.clear();
        groundOverlays.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        double scale = 256 * Math.pow(2, camera.zoom);
        double cx = x(camera.target.longitude) * scale;
        double cy = y(camera.target.latitude) * scale;
        double halfW = width() / 2.0;
        double halfH = height() / 2.0;
        double west = lng((cx - halfW) / scale);
        double east = lng((cx + halfW) / scale);
        if (2 * halfW >= scale) { // the view shows the whole world's width
            west = -180;
            east = 179.999999;
        }
        LatLng southwest = new LatLng(lat((cy + halfH) / scale), west);
        LatLng northeast = new LatLng(lat((cy - halfH) / scale), east);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public void animateCamera(CameraUpdate update) { animateCamera(update, 0, null); }

    /**
     * The camera jumps at once and durationMs is ignored; onFinish and the idle listener follow on
     * a later main-looper turn, and onCancel is never called, even when another move comes first,
     * whereas Maps animates over the duration and cancels an interrupted animation.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        CameraPosition next = resolve(update); // may throw before anything changes
        // Maps reports REASON_DEVELOPER_ANIMATION for camera moves the app starts; this stub
        // reports REASON_API_ANIMATION.
        moveCamera(OnCameraMoveStartedListener.REASON_API_ANIMATION, next, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker, this::setInfoWindowShown);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles::remove);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays::remove);
        groundOverlays.add(overlay);
        return overlay;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    // ---- For the host and tests: inputs in place of touches, and what is on the map now. ----

    public void click(LatLng p) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(p);
        }
    }

    public void longClick(LatLng p) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(p);
        }
    }

    public void gesture(LatLng target, float zoom) {
        moveCamera(OnCameraMoveStartedListener.REASON_GESTURE, new CameraPosition(target, zoom), null);
    }

    public List<Marker> getMarkers() { return copy(markers); }
    public List<Circle> getCircles() { return copy(circles); }
    public List<GroundOverlay> getGroundOverlays() { return copy(groundOverlays); }
    public List<Polyline> getPolylines() { return copy(polylines); }
    public View getInfoWindowView() { return openView; }
    public Marker getInfoWindowMarker() { return openMarker; }

    private static <T> List<T> copy(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    // ---- Camera ----

    private void moveCamera(int reason, CameraPosition next, final CancelableCallback callback) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        camera = next;
        handler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        }
        int w = width() - 2 * update.padding;
        int h = height() - 2 * update.padding;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        LatLng sw = update.bounds.southwest;
        LatLng ne = update.bounds.northeast;
        double west = x(sw.longitude);
        double spanX = x(ne.longitude) - west;
        if (spanX < 0) {
            spanX += 1; // crosses the antimeridian
        }
        double south = y(sw.latitude);
        double north = y(ne.latitude);
        double spanY = south - north;
        double zoom = Math.min(log2(w / (256 * spanX)), log2(h / (256 * spanY)));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        double midX = west + spanX / 2;
        if (midX >= 1) {
            midX -= 1;
        }
        return new CameraPosition(new LatLng(lat((south + north) / 2), lng(midX)), (float) zoom);
    }

    private int width() { return view == null ? 0 : view.getWidth(); }
    private int height() { return view == null ? 0 : view.getHeight(); }
    private static double log2(double v) { return Math.log(v) / Math.log(2); }

    // Web Mercator in world units: x, y in [0, 1], y = 0 at the north edge.
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return x * 360 - 180;
    }

    private static double lat(double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
        return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
    }

    // ---- Info windows and markers ----

    private void setInfoWindowShown(Marker marker, Boolean shown) {
        if (shown) {
            showInfoWindow(marker);
        } else if (marker == openMarker) {
            closeInfoWindow();
        }
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (openMarker != null && openMarker != marker) {
            closeInfoWindow();
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // The contents view becomes the whole window here; Maps wraps it in its default
                // frame.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter view, the window is a TextView with only the title; Maps' default window
        // shows the title and the snippet.
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle());
            window = text;
        }
        openMarker = marker;
        openView = window;
    }

    private void closeInfoWindow() {
        Marker closed = openMarker;
        if (closed == null) {
            return;
        }
        openMarker = null;
        openView = null;
        if (infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClose(closed);
        }
    }

    private void removeMarker(Marker marker) {
        if (marker == openMarker) {
            closeInfoWindow();
        }
        markers.remove(marker);
    }
}
