/*
 * A square custom view that draws a compass dial turning with the device heading. Outside plain
 * compass mode it also draws needles pointing from a known location toward a list of map points.
 * Accelerometer and magnetometer readings become an azimuth that the inner HeadingSmoother
 * averages. The location comes from the fused location provider through a GoogleApiClient, or from
 * setLocation. onSizeChanged prerenders a fixed dial, a layer rotated by the heading and a fixed
 * overlay, which onDraw stacks with the needles drawn inside the rotated layer. State changes only
 * set the redraw flag; start() begins a 16 ms loop that repaints when the flag is set, and stop()
 * ends the loop and releases sensors and location updates.
 */
package com.obrerio.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class ViewCompass extends View implements SensorEventListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Labels for the ticks at 0, 90, 180 and 270 degrees, indexed by i * 4 / 180 in drawTicks.
     */
    private final static String[] CARDINAL_POINTS = new String[]{"N", "E", "S", "W"};

    /**
     * Sets both the size of the smoother's moving window and the number of zero samples used when
     * it resets or decays.
     */
    private static final int LOW_PASS_FILTER_SIZE = 25;
    private final OrientationEventListener orientationListener;
    /**
     * Any change that needs a repaint sets this; frameRunnable reads it and onDraw clears it.
     */
    private boolean redraw = false;
    private CompassMode mode = CompassMode.COMPASS;
    private final List<CompassPoint> points = new ArrayList<>();
    /**
     * Points farther than this many metres are skipped; Float.MAX_VALUE means no limit.
     */
    private float maxDistance = Float.MAX_VALUE;
    /**
     * When true, needle length shrinks with distance and the distance scale gets ticks and a
     * label.
     */
    private boolean scaleDistance = true;
    /**
     * Origin for bearings and distances to points; it stays null until a fix arrives or
     * setLocation is called.
     */
    private Location location;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Latest magnetometer and accelerometer values; both must be non-null before a heading sample
     * can be computed.
     */
    private float[] geomagnetic = null;
    private float[] gravity = null;

    private final HeadingSmoother heading = new HeadingSmoother();
    /**
     * Screen rotation in degrees (0, 90, 180 or 270), subtracted from the heading so the dial
     * stays aligned when the display turns.
     */
    private int displayRotation = 0;

    private Handler handler;
    /**
     * Once start() posts it, this reposts itself every 16 ms. It invalidates only while redraw is
     * set, so an unchanged compass is not repainted.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (redraw) {
                postInvalidate();
            }
            handler.postDelayed(frameRunnable, 16);
        }
    };
    /**
     * Posted by onConnectionFailed to try the connection again.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            apiClient.connect();
        }
    };

    /**
     * Prerendered layers; each is null until the first onSizeChanged, and onDraw skips any that is
     * still null.
     */
    private Bitmap dialBitmap = null;
    private Bitmap rotatingBitmap = null;
    private Bitmap overlayBitmap = null;
    private Rect drawingRect;
    /**
     * Scratch matrix that every setDisplayMatrix call overwrites; each caller uses it right after
     * setting it.
     */
    private Matrix displayMatrix;
    private Matrix scaleMatrix;
    private RectF outerRect;
    private RectF innerRect;
    private RectF ringRect;
    private RectF centerRect;
    private Paint tickPaint;
    private LinearGradient outerGradient;
    private Paint outerPaint;
    private Paint innerFillPaint;
    private Paint innerStrokePaint;
    private Paint textPaint;
    private Paint needlePaint;
    /**
     * needle is the unit triangle; scaledNeedle is that triangle mapped to view pixels, and
     * transformedNeedle is scaledNeedle shortened for one point.
     */
    private Path needle;
    private Path scaledNeedle;
    private Path transformedNeedle;
    private RectF hubRect;
    private Paint hubPaint;
    private RadialGradient hubGradient;
    private RadialGradient shadowGradient;
    private Paint shadowPaint;

    /**
     * initObjects runs first because it creates the Handler and paints. Nothing is registered or
     * connected here; that waits for start().
     */
    public ViewCompass(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initObjects();
        initSensors();
        initLocationClient();

        // Fires on physical orientation changes but reads the display's rotation, so only a change
        // in how the screen is drawn updates displayRotation and asks for a repaint.
        orientationListener = new OrientationEventListener(getContext(),
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                WindowManager windowManager = (WindowManager) getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int rotation = display.getRotation();
                rotation = rotationToDegrees(rotation);

                if (displayRotation != rotation) {
                    displayRotation = rotation;
                    redraw = true;
                }
            }
        };
    }

    /**
     * Forces a square of the smaller side offered. Width exactly 400 with height at most 600 gives
     * 400 by 400, and an unspecified side counts as 200 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = measureSize(widthMode, widthSize);
        int height = measureSize(heightMode, heightSize);

        int dim = Math.min(width, height);
        setMeasuredDimension(dim, dim);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes every rect first, because each draw helper below reads them.
        updateGeometry();

        // These layers are rendered for the current mode and scaleDistance. setMode and
        // setScaleDistance render them again once the view has a size.
        dialBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // onDraw never rotates this layer, so only parts that stay put belong here.
        Canvas fix = new Canvas(dialBitmap);
        drawOuterRing(fix);
        drawInnerRing(fix);

        // onDraw rotates this layer by the heading, so the ticks, labels and distance scale turn
        // with the dial.
        rotatingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas rotating = new Canvas(rotatingBitmap);
        drawTicks(rotating);
        drawDistanceScale(rotating);

        // Drawn last and unrotated, so the shadow and hub sit over the needle bases at the centre.
        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas overlay = new Canvas(overlayBitmap);
        drawShadow(overlay);
        drawHub(overlay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dialBitmap != null) {
            canvas.drawBitmap(dialBitmap, 0, 0, null);
        }

        if (rotatingBitmap != null) {
            // The heading is in radians and converted to degrees, and the screen rotation is
            // subtracted: a heading of 30° on a screen turned 90 gives a -60° turn.
            float degrees = (float) Math.toDegrees(heading.getHeading()) - displayRotation;

            canvas.save();
            canvas.rotate(degrees, drawingRect.centerX(), drawingRect.centerY());
            canvas.drawBitmap(rotatingBitmap, 0, 0, null);
            // Needles are drawn inside the same rotation, so their angles are measured from the
            // dial's N rather than the screen's top.
            drawPoints(canvas);
            canvas.restore();
        }

        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }

        // Cleared here so frameRunnable stops invalidating until something changes again.
        redraw = false;
    }

    /**
     * Uses the last known fix only when no location is set yet, then subscribes with
     * locationRequest. setLocationUpdates builds that request before its connect, and
     * reconnectRunnable only follows a failed attempt that came after it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (location == null) {
            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        //Empty
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Retries after 5 s, so a lasting failure does not reconnect in a tight loop.
        handler.postDelayed(reconnectRunnable, 5000);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps its own copy of the fix.
        this.location = new Location(location);
        redraw = true;
    }

    /**
     * Each event refreshes one of the two latest readings. A heading sample is added only once
     * both readings exist and getRotationMatrix succeeds.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }
        if (gravity != null && geomagnetic != null) {
            float inR[] = new float[9];
            float I[] = new float[9];
            if (SensorManager.getRotationMatrix(inR, I, gravity, geomagnetic)) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(inR, orientation);
                // orientation[0] is the azimuth in radians. It is negated because the dial has to
                // turn opposite to the device to keep its N toward north.
                heading.addSample(-orientation[0]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Empty
    }

    /**
     * Re-renders the layers for the new mode only if the view already has a size. Sensor and
     * location registration follow the mode only at the next start().
     */
    public void setMode(CompassMode mode) {
        this.mode = mode;
        if (getWidth() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        redraw = true;
    }

    /**
     * Replaces all points with this single one.
     */
    public void setPoint(CompassPoint point) {
        points.clear();
        points.add(point);
        redraw = true;
    }

    /**
     * Copies the given points into the view's own list; null leaves the list empty.
     */
    public void setPoints(List<CompassPoint> newPoints) {
        points.clear();
        if (newPoints != null) {
            points.addAll(newPoints);
        }
        redraw = true;
    }

    /**
     * Takes the distance in metres; -1 removes the limit.
     */
    public void setMaxDistance(float distance) {
        if (distance == -1) {
            maxDistance = Float.MAX_VALUE;
        } else {
            maxDistance = distance;
        }
        redraw = true;
    }

    /**
     * Turning tracking off unregisters the sensors and eases the heading back to 0 after a delay
     * that grows with the current angle. At 90° the delay is 90 / 360 / 16 = 0.015625 s, so decay
     * starts after 15 ms.
     */
    public void setTrack(boolean track) {
        registerSensors(track);
        if (!track) {
            float degrees = (float) Math.toDegrees(heading.getHeading());
            float secs = Math.abs(degrees / 360 / 16);
            long delay = (long) (secs * 1000);
            heading.startDecay(delay);
        }
        redraw = true;
    }

    /**
     * Re-renders the layers, because the rotating layer's distance scale depends on this flag.
     */
    public void setScaleDistance(boolean newScaleDistance) {
        scaleDistance = newScaleDistance;
        if (getWidth() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        redraw = true;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Fixes the origin to the given location and stops live updates, so later fixes do not replace
     * it.
     */
    public void setLocation(Location location) {
        this.location = location;
        redraw = true;
        setLocationUpdates(false);
    }

    /**
     * Starts the frame loop, then registers sensors and location for the current mode: COMPASS
     * uses sensors only, DIRECTIONS uses both, and BEARING uses neither.
     */
    public void start() {
        handler.postDelayed(frameRunnable, 16);
        switch (mode) {
            case COMPASS:
                registerSensors(true);
                setLocationUpdates(false);
                break;
            case DIRECTIONS:
                registerSensors(true);
                setLocationUpdates(true);
                break;
            case BEARING:
                registerSensors(false);
                setLocationUpdates(false);
                break;
        }
        orientationListener.enable();
    }

    /**
     * Undoes start in reverse order: the orientation listener, sensors, location, and then the
     * pending frame and reconnect callbacks.
     */
    public void stop() {
        orientationListener.disable();
        registerSensors(false);
        setLocationUpdates(false);
        handler.removeCallbacks(frameRunnable);
        handler.removeCallbacks(reconnectRunnable);
    }

    /**
     * Creates the Handler used by the frame and reconnect loops, along with every paint and path.
     * Gradients and the needle are defined in unit coordinates around the origin, and
     * updateGeometry maps them to pixels.
     */
    private void initObjects() {
        handler = new Handler();
        heading.reset();

        drawingRect = new Rect();
        displayMatrix = new Matrix();
        scaleMatrix = new Matrix();

        outerRect = new RectF();
        // This gradient spans the unit square centred on the origin; updateGeometry maps it onto
        // outerRect.
        outerGradient = new LinearGradient(-0.5f, -0.5f, 0.5f, 0.5f, 0xfff0f5f0, 0xff303130,
                Shader.TileMode.CLAMP);
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setShader(outerGradient);

        innerRect = new RectF();
        innerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerFillPaint.setStyle(Paint.Style.FILL);
        innerFillPaint.setColor(0xffe0e0e0);
        innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerStrokePaint.setStyle(Paint.Style.STROKE);
        innerStrokePaint.setColor(0xbf202020);

        shadowGradient = new RadialGradient(0.04f, 0.04f, 0.6f, new int[]{0x00000000, 0x00000500, 0x50000500}, new float[]{0.8f, 0.8f, 0.99f}, Shader.TileMode.CLAMP);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setShader(shadowGradient);

        ringRect = new RectF();
        centerRect = new RectF();
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(0x9f004d0f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(tickPaint.getColor());
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextScaleX(0.8f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The needle base reaches about 0.027 to either side of the centre, and the tip lies 0.34
        // along +y, which is downward on screen.
        needle = new Path();
        needle.moveTo(0, 0);
        needle.lineTo(0.026666665f, 0);
        needle.lineTo(0, 0.34f);
        needle.lineTo(-0.026666665f, 0);
        needle.close();

        scaledNeedle = new Path();
        transformedNeedle = new Path();

        hubRect = new RectF();
        hubGradient = new RadialGradient(-0.1f, -0.1f, 1, new int[]{0xfff0f5f0, 0xff303130, }, new float[]{0.1f, 0.99f}, Shader.TileMode.CLAMP);
        hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hubPaint.setShader(hubGradient);
    }

    /**
     * getDefaultSensor gives null for a sensor the device lacks.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Registers this view for connection callbacks; connecting happens only in setLocationUpdates
     * and reconnectRunnable.
     */
    private void initLocationClient() {
        apiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Registers UI-rate listeners on both sensors; turning off removes this listener from every
     * sensor at once.
     */
    private void registerSensors(boolean on) {
        if (on) {
            sensorManager
                    .registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager
                    .registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Connects only when not already connected, first building a high-accuracy request with a 2 s
     * interval and a 1 s fastest interval; onConnected then subscribes.
     */
    private void setLocationUpdates(boolean on) {
        if (on) {
            if (!apiClient.isConnected()) {
                locationRequest = new LocationRequest();
                locationRequest.setInterval(2000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                apiClient.connect();
            }
        } else {
            // Updates are removed before disconnecting, while the client can still accept the
            // call. Disconnecting also cancels a connection still in progress.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, ViewCompass.this);
            }
            apiClient.disconnect();
        }
    }

    /**
     * Derives every rect from the view's width as a fraction. For a 400 px view the outer ring
     * radius is 180, the inner 172, the tick ring 136, the centre circle 30 and the hub 8. Width
     * alone is used because onMeasure makes the view square.
     */
    private void updateGeometry() {
        getDrawingRect(drawingRect);
        float width = drawingRect.width();
        float cx = drawingRect.centerX();
        float cy = drawingRect.centerY();

        float radius = width * 0.9f / 2.0f;
        outerRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        setDisplayMatrix(outerRect);
        outerGradient.setLocalMatrix(displayMatrix);

        radius = width * 0.86f / 2.0f;
        innerRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        setDisplayMatrix(innerRect);
        shadowGradient.setLocalMatrix(displayMatrix);

        tickPaint.setStrokeWidth(width * 0.005f);
        radius = width * 0.68f / 2.0f;
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        radius = width * 0.15f / 2.0f;
        centerRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        needlePaint.setStrokeWidth(width * 0.01f);

        // Maps the unit needle onto the whole drawing rect, so its length from the centre is 0.34
        // of the width.
        setDisplayMatrix(drawingRect);
        scaledNeedle.reset();
        scaledNeedle.addPath(needle, this.displayMatrix);

        radius = width * 0.04f / 2.0f;
        hubRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        setDisplayMatrix(hubRect);
        hubGradient.setLocalMatrix(displayMatrix);
    }

    /**
     * Maps the unit square centred on the origin onto rect by scaling by its size and then moving
     * to its centre. For a 400 px square at the origin, (0, 0.34) becomes (200, 336).
     */
    private void setDisplayMatrix(Rect rect) {
        displayMatrix.reset();
        displayMatrix.setScale(rect.width(), rect.height());
        displayMatrix.postTranslate(rect.centerX(), rect.centerY());
    }

    /**
     * Same mapping for float rects.
     */
    private void setDisplayMatrix(RectF rect) {
        displayMatrix.reset();
        displayMatrix.setScale(rect.width(), rect.height());
        displayMatrix.postTranslate(rect.centerX(), rect.centerY());
    }

    private void drawOuterRing(Canvas canvas) {
        if (mode != CompassMode.BEARING) {
            canvas.drawOval(outerRect, outerPaint);
        }
    }

    private void drawInnerRing(Canvas canvas) {
        if (mode != CompassMode.BEARING) {
            canvas.drawOval(innerRect, innerFillPaint);
            canvas.drawOval(innerRect, innerStrokePaint);
        }
    }

    /**
     * Draws 180 ticks 2° apart, always at the top of the ring, by rotating the canvas after each
     * one; ticks grow outward from the ring. Every 45th tick is long and carries a cardinal
     * letter. Every other 10th tick is medium and shows its angle, so i = 10 shows "20". All
     * remaining ticks are short.
     */
    private void drawTicks(Canvas canvas) {
        canvas.drawOval(ringRect, tickPaint);

        if (mode != CompassMode.BEARING) {
            canvas.drawOval(centerRect, tickPaint);
        }

        float top = ringRect.top;
        float height = ringRect.height();
        float centerX = ringRect.centerX();
        float centerY = ringRect.centerY();
        Rect size = new Rect();

        canvas.save();
        for (int i = 0; i < 180; i++) {
            float bottom;
            if (i % 45 == 0) {
                bottom = top - height * 0.05f;

                // i of 0, 45, 90 or 135 gives an index from 0 to 3; for example 135 * 4 / 180 = 3
                // picks W.
                int num = i * 4 / 180;
                String str = CARDINAL_POINTS[num];
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                textPaint.setTextSize(0.08f * height);
                if (mode == CompassMode.BEARING) {
                    textPaint.setTextSize(textPaint.getTextSize() * 2);
                }
                // Only the first character is measured; its height lifts the text above the tick.
                textPaint.getTextBounds(str, 0, 1, size);
                canvas.drawText(str, centerX, top - size.height(), textPaint);
            } else if (i % 10 == 0) {
                bottom = top - height * 0.025f;

                if (mode != CompassMode.BEARING) {
                    String str = Integer.toString((int) (i * 2.0f));
                    textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    textPaint.setTextSize(0.048f * height);
                    textPaint.getTextBounds(str, 0, 1, size);
                    canvas.drawText(str, centerX, top - size.height(), textPaint);
                }
            } else {
                bottom = top - height * 0.012f;
            }
            canvas.drawLine(centerX, top, centerX, bottom, tickPaint);
            canvas.rotate(2.0f, centerX, centerY);
        }
        canvas.restore();
    }

    /**
     * Only DIRECTIONS draws a line from the centre circle's edge to the tick ring, turned -90° so
     * it points to the dial's top. With scaling on it also gets nine ticks at tenths of its length
     * and a label at its middle.
     */
    private void drawDistanceScale(Canvas canvas) {
        if (mode == CompassMode.COMPASS || mode == CompassMode.BEARING) {
            return;
        }

        float start = ringRect.right;
        float end = centerRect.right;
        float height = ringRect.width() - centerRect.width();
        float centerX = ringRect.centerX();
        float centerY = ringRect.centerY();

        canvas.save();
        canvas.rotate(-90.0f, centerX, centerY);
        canvas.drawLine(end, centerY, start, centerY, tickPaint);

        if (scaleDistance) {
            int ticks = 10;
            for (int i = 1; i < ticks; i++) {
                float x = end + (start - end) * i / ticks;
                canvas.drawLine(x, centerY, x, centerY + (0.025f * height), tickPaint);
            }

            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            textPaint.setTextSize(0.08f * height);
            String text = getContext().getString(R.string.vc_distance);
            canvas.drawText(text, end + (start - end) / 2, centerY - 5, textPaint);
        }

        canvas.restore();
    }

    private void drawShadow(Canvas canvas) {
        if (mode != CompassMode.BEARING) {
            canvas.drawOval(innerRect, shadowPaint);
        }
    }

    /**
     * Holds the point list's lock for both passes. The first pass finds the nearest and farthest
     * points that have a position and lie within maxDistance. The second pass draws a needle for
     * each such point, rotated to its bearing and shortened with distance.
     */
    private void drawPoints(Canvas canvas) {
        synchronized (points) {
            if (mode == CompassMode.COMPASS) {
                drawCompassNeedle(canvas);
            } else {
                if (location == null) {
                    drawWaitingMessage(canvas);
                    return;
                }
                float closest = Float.MAX_VALUE;
                float furthest = Float.MIN_VALUE;
                if (scaleDistance) {
                    for (CompassPoint point : points) {
                        if (point.toLocation() == null) {
                            continue;
                        }
                        float distance = location.distanceTo(point.toLocation());
                        if (distance > maxDistance) {
                            continue;
                        }
                        closest = Math.min(closest, distance);
                        furthest = Math.max(furthest, distance);
                    }
                } else {
                    closest = 1;
                    furthest = 1;
                }

                float cx = drawingRect.centerX();
                float cy = drawingRect.centerY();

                setDisplayMatrix(drawingRect);
                scaledNeedle.reset();
                scaledNeedle.addPath(needle, displayMatrix);

                // Linear mapping of distance to needle length: closest is full length, furthest is shortest
                float m = -1 * (1 - 0.22058824f) / (furthest - closest);
                float c = 0.22058824f - (m * furthest);

                for (CompassPoint point : points) {
                    if (point.toLocation() == null) {
                        continue;
                    }
                    float distance = location.distanceTo(point.toLocation());
                    if (distance > maxDistance) {
                        continue;
                    }

                    float angle = relativeBearing(location, point);

                    float scale = 1;
                    if (scaleDistance) {
                        // With a single point, or with scaling off, closest equals furthest and m
                        // would come from a division by zero, so the needle keeps its full length.
                        if (closest != furthest) {
                            scale = m * distance + c;
                        }
                    }

                    // Scales only along y about the centre, so the needle gets shorter but not
                    // thinner.
                    scaleMatrix.setScale(1, scale, cx, cy);
                    transformedNeedle.reset();
                    transformedNeedle.addPath(scaledNeedle, scaleMatrix);

                    canvas.save();
                    canvas.rotate(angle, cx, cy);
                    needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    needlePaint.setColor(point.color);
                    canvas.drawPath(transformedNeedle, needlePaint);

                    // A highlighted needle gets an extra stroke-only pass over the same path.
                    if (point.highlighted) {
                        needlePaint.setStyle(Paint.Style.STROKE);
                        needlePaint.setColor(point.color);
                        canvas.drawPath(transformedNeedle, needlePaint);
                    }
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Draws the needle pointing down, then a differently coloured copy rotated 180° so that it
     * points to the dial's N; each half is filled and then stroked.
     */
    private void drawCompassNeedle(Canvas canvas) {
        float cx = ringRect.centerX();
        float cy = ringRect.centerY();

        needlePaint.setColor(0xbf000000);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(scaledNeedle, needlePaint);
        needlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(scaledNeedle, needlePaint);

        canvas.save();
        canvas.rotate(180.0f, cx, cy);
        needlePaint.setColor(0xbfff0000);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(scaledNeedle, needlePaint);
        needlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(scaledNeedle, needlePaint);
        canvas.restore();
    }

    private void drawHub(Canvas canvas) {
        if (mode != CompassMode.BEARING) {
            canvas.drawOval(hubRect, hubPaint);
        }
    }

    /**
     * Writes the waiting text along a circle whose radius is one fifth of the width, starting a
     * quarter of the way around the path.
     */
    private void drawWaitingMessage(Canvas canvas) {
        float width = getWidth();
        float cx = drawingRect.centerX();
        float cy = drawingRect.centerY();

        textPaint.setTextSize(0.08f * width);
        Path p = new Path();
        p.addCircle(cx, cy, width / 5, Path.Direction.CCW);
        PathMeasure pmeasure = new PathMeasure(p, false);
        canvas.drawTextOnPath(getContext().getString(R.string.vc_waiting_for_location), p, pmeasure.getLength() / 4, 0, textPaint);
    }

    /**
     * bearingTo gives degrees east of north, and 180 is subtracted because the needle path points
     * down. A bearing of 0 gives -180, which turns the needle up to N; a bearing of 90 gives -90,
     * which turns it right to E.
     */
    private static float relativeBearing(Location location, CompassPoint point) {
        return location.bearingTo(point.toLocation()) - 180.0f;
    }

    /**
     * EXACTLY and AT_MOST both take the offered size; UNSPECIFIED falls back to 200.
     */
    private static int measureSize(int measureMode, int size) {
        switch (measureMode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                return size;
            case MeasureSpec.UNSPECIFIED:
            default:
                return 200;

        }
    }

    /**
     * Any value besides the first three, including ROTATION_270, maps to 270.
     */
    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            default:
                return 270;
        }
    }

    /**
     * COMPASS shows a fixed two-part needle and uses sensors only. DIRECTIONS adds location,
     * distance-scaled point needles and the distance scale. BEARING drops the rings, shadow and
     * hub, uses no sensors, and enlarges the cardinal letters.
     */
    public enum CompassMode {COMPASS, DIRECTIONS, BEARING}

    // Circular moving average of the heading over the last samples
    class HeadingSmoother {
        /**
         * Running sums of the sine and cosine of the windowed samples. atan2 of their means gives
         * the circular mean, so 350° and 10° average to 0° rather than 180°.
         */
        private float sinSum;
        private float cosSum;
        private final ArrayDeque<Float> samples = new ArrayDeque<>();

        /**
         * Counts the zeros added by the current decay run; the decay stops at
         * LOW_PASS_FILTER_SIZE.
         */
        private int sampleCount = 0;
        private final Handler handler = new Handler();
        private long stepDelay;

        public HeadingSmoother() {
            reset();
        }

        /**
         * Pushes a full window of zeros, which evicts every earlier sample and leaves the heading
         * at 0. It also keeps the deque non-empty, so getHeading never divides by a zero size.
         */
        private void reset() {
            handler.removeCallbacks(decayTask);
            for (int i = 0; i < LOW_PASS_FILTER_SIZE; ++i)
                addSample(0);
        }

        private final Runnable decayTask = new Runnable() {
            @Override
            public void run() {
                if (sampleCount < LOW_PASS_FILTER_SIZE) {
                    addSample(0);
                    sampleCount++;
                    handler.postDelayed(decayTask, stepDelay);
                }
            }
        };

        /**
         * Waits the given time, then adds one zero every milliseconds / 25 ms until the window is
         * all zeros, sliding the heading to 0. This is integer division, so a 15 ms delay gives a
         * 0 ms step.
         */
        public void startDecay(long milliseconds) {
            stepDelay = milliseconds / LOW_PASS_FILTER_SIZE;
            sampleCount = 0;
            handler.postDelayed(decayTask, milliseconds);
        }

        /**
         * Evicts the oldest sample once there are more than 25, so the sums always cover exactly
         * what the deque holds.
         */
        public void addSample(float v) {
            sinSum += (float) Math.sin(v);
            cosSum += (float) Math.cos(v);
            samples.add(v);
            if (samples.size() > LOW_PASS_FILTER_SIZE) {
                float removed = samples.poll();
                sinSum -= Math.sin(removed);
                cosSum -= Math.cos(removed);
            }
            redraw = true;
        }

        /**
         * Returns radians from -π to π.
         */
        public float getHeading() {
            int size = samples.size();
            float sin = sinSum / size;
            float cos = cosSum / size;
            return (float) Math.atan2(sin, cos);
        }
    }

    /**
     * Map point with a colour and a highlight flag; it is Parcelable so it can travel in bundles
     * and intents.
     */
    public static class CompassPoint implements Parcelable {
        public static final Creator<CompassPoint> CREATOR = new Creator<CompassPoint>() {
            @Override
            public CompassPoint createFromParcel(Parcel in) {
                return new CompassPoint(in);
            }

            @Override
            public CompassPoint[] newArray(int size) {
                return new CompassPoint[size];
            }
        };
        public LatLng position = null;
        public boolean highlighted = false;
        public int color = 0xff0000ff;

        public CompassPoint() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them, so the two must change
         * together.
         */
        protected CompassPoint(Parcel in) {
            position = in.readParcelable(LatLng.class.getClassLoader());
            highlighted = in.readByte() != 0;
            color = in.readInt();
        }

        /**
         * Builds a new Location from position on each call, or returns null without a position;
         * drawPoints skips such points.
         */
        Location toLocation() {
            if (position == null) {
                return null;
            }
            Location location = new Location("Point");
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);
            return location;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(position, flags);
            dest.writeByte((byte) (highlighted ? 1 : 0));
            dest.writeInt(color);
        }
    }
}
