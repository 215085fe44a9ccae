/*
 * Shows the phone's serving and neighbouring radio cells as a scrollable list and as shapes on a
 * Google map, and finds each cell's position through background lookups. A scan every 2.5 s reads
 * cells from CellTracker, stores them in CellDatabase and queues unlocated ones in pendingCells. A
 * 200 ms poller turns queued cells into lookup threads, whose results come back through a
 * Messenger to ResultHandler on the UI thread. Scan and lookup results lead to refreshUi, which
 * rebuilds the list, the map shapes and the camera framing from the tracker's cells. The map, the
 * fused location client and runtime permissions arrive asynchronously, so map code checks
 * googleMap for null and saved state is applied only in onMapReady.
 */
package com.obrerio.cellmap;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.filebrowser.ExportListener;
import com.obrerio.filebrowser.ExportType;
import com.obrerio.compass.CompassFragment;
import com.obrerio.compass.CompassListener;
import com.obrerio.compass.ViewCompass;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance acts as the listener for its views, animations, preferences, dialogs, the location
 * client and the map, so every callback below runs against the same fields.
 */
public class ActivityCellInfo extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, View.OnLongClickListener,
        Animation.AnimationListener, ExportListener, CompassListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.InfoWindowAdapter,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnInfoWindowCloseListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback {

    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread, including the pollers and the delayed thread starts.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Cells waiting for a location lookup. New cells from queueCell go to the front, while retries
     * and bad stored positions go to the back; processLookupQueue pops from the front.
     */
    private final Deque<CellInfo2> pendingCells = new LinkedList<>();
    /**
     * Running or scheduled lookup threads keyed by cell id. An entry blocks a second lookup for
     * the same cell and is removed when ResultHandler gets that cell's result.
     */
    private final HashMap<Integer, Thread> lookupThreads = new HashMap<>();
    private AppSettings settings;
    private SharedPreferences settingsPrefs;
    private TelephonyManager telephony;
    private CellTracker cellScanner;
    private CellDatabase cellLookup;
    /**
     * Lookups left per cell id after a failure; a missing entry counts as 5 (see getRetryCount).
     * Saved with the instance state.
     */
    private HashMap<Integer, Integer> retryCounts = new HashMap<>();
    private Bundle savedState;
    private LinearLayout viewInfo, infoLayout;
    private ScrollView scrollList;
    private TextView operatorText, infoText, modeText;
    private LinearLayout cellList;
    private ViewGraph graphInfo;
    private ImageButton overlayButton;
    private ImageButton followButton;
    private ImageButton viewButton;
    private Toast toast;
    private Animation slideIn;
    private Animation slideOut;
    private AdView adView;
    private View mapView;
    private GoogleMap googleMap;
    /**
     * Index into mapTypes, stepped forward by a click and backward by a long click on
     * overlayButton.
     */
    private int mapType = 0;
    private final int[] mapTypes = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN};
    /**
     * Each map object is paired with the cell it draws so callbacks can find the cell;
     * clearMapOverlays empties these before refreshUi draws again.
     */
    private final Map<Marker, CellInfo2> markerCells = new HashMap<>();
    private final Map<Circle, CellInfo2> circleCells = new HashMap<>();
    private final Map<GroundOverlay, CellInfo2> overlayCells = new HashMap<>();
    /**
     * The two polylines of the path from the user's position to the active cell, outer then inner,
     * replaced on each drawAccuracyCircles call.
     */
    private final Polyline[] locationCircles = {null, null};
    private BitmapDescriptor emptyIcon;
    private BitmapDescriptor crosshairIcon;
    /**
     * Marker whose info window is open; refreshUi keeps it by finding the nearest cell to its old
     * position.
     */
    private Marker popupMarker = null;
    /**
     * 0 leaves the camera alone, 1 frames all located live cells, 2 frames only the active cell;
     * see zoomToCells.
     */
    private int followMode = 1;
    private Boolean infoVisible = false;
    /**
     * Compass inside the most recently built info window, so location updates and the close
     * callback reach it.
     */
    private ViewCompass compassView = null;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation = null;
    /**
     * Maps each list row to its cell so a click on the row can select that cell's marker.
     */
    private final Map<TextView, CellInfo2> viewCells = new HashMap<>();
    private String exportName = "cells";
    private String exportDir = null;
    /**
     * Lookup threads send their results here; ResultHandler is built with the activity on the main
     * thread, so results are handled there.
     */
    private final Messenger resultMessenger = new Messenger(new ResultHandler());
    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
    private final PermissionHelper permissionChecker = new PermissionHelper();
    /**
     * Rescans every 2.5 s; onResume removes it before posting so only one chain runs, and onPause
     * stops it.
     */
    private final Runnable scanRefresher = new Runnable() {
        @Override
        public void run() {
            scanCells();
            uiHandler.postDelayed(scanRefresher, 2500);
        }
    };
    /**
     * Works through the lookup queue every 200 ms while the activity is resumed.
     */
    private final Runnable lookupPoller = new Runnable() {
        @Override
        public void run() {
            processLookupQueue();
            uiHandler.postDelayed(lookupPoller, 200);
        }
    };
    /**
     * Posted by onConnectionFailed and removed in onPause, so a pending retry does not connect a
     * paused activity.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            apiClient.connect();
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setResult(RESULT_OK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        settings = new AppSettings(this);
        // Preferences file watched by onSharedPreferenceChanged between onResume and onPause.
        settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        // Only the slide-out animation reports its end, where the list is hidden; slide-in needs
        // no callback.
        slideOut.setAnimationListener(this);

        viewInfo = (LinearLayout) findViewById(R.id.viewInfo);
        viewInfo.setOnClickListener(this);
        infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
        infoLayout.setOnClickListener(this);

        scrollList = (ScrollView) findViewById(R.id.scrollList);
        // The list panel starts hidden, matching infoVisible's starting value of false.
        scrollList.setVisibility(View.GONE);
        scrollList.setOnClickListener(this);

        operatorText = (TextView) findViewById(R.id.operator);
        infoText = (TextView) findViewById(R.id.textInfo);
        modeText = (TextView) findViewById(R.id.textMode);
        modeText.setTextColor(Color.BLACK);
        cellList = (LinearLayout) findViewById(R.id.cellList);

        TextView strength = (TextView) findViewById(R.id.strength);
        strength.setText(Html.fromHtml("<b>" + getString(R.string.signal_strength) + "</b>"));

        graphInfo = (ViewGraph) findViewById(R.id.graphInfo);
        graphInfo.setUnknown(CellTracker.NO_DATA);

        mapView = findViewById(R.id.mapView);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);

        createLocationClient();

        overlayButton = (ImageButton) findViewById(R.id.overlay);
        // The three map buttons stay disabled until onMapReady, since their handlers call
        // googleMap directly.
        overlayButton.setEnabled(false);
        overlayButton.setOnClickListener(this);
        overlayButton.setOnLongClickListener(this);

        followButton = (ImageButton) findViewById(R.id.follow);
        followButton.setEnabled(false);
        followButton.setOnClickListener(this);
        followButton.setOnLongClickListener(this);

        viewButton = (ImageButton) findViewById(R.id.view);
        viewButton.setEnabled(false);
        viewButton.setOnClickListener(this);

        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The tracker reads cells through TelephonyManager; restoreSavedState may later replace it
        // with a parcelled one.
        cellScanner = new CellTracker(telephony);
        cellLookup = new CellDatabase(this);
        // Kept until the map is ready; see the map callback onMapReady(GoogleMap).
        savedState = savedInstanceState;

        // googleMap is still null here, so this first pass fills the list and text views while the
        // map-drawing steps return early.
        refreshUi();
        graphInfo.setData(cellScanner.getSignalHistory());

        // Help is shown on a first run, then the settings are saved.
        if (settings.firstRun) {
            showHelpDialog();
            settings.save();
        }
        // The public Documents directory exists from API 19 (KITKAT) on, which is why the method
        // carries @TargetApi; older systems export to Downloads by default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        }

        // One Toast is reused by showToast and showToastFor, so a new message replaces the visible
        // one instead of queueing behind it.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        adView = (AdView) findViewById(R.id.adView);
        if ("standard".equals("adfree")) {
            adView.setVisibility(View.GONE);
        } else {
            new ConsentAds(this, adView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem compass = menu.findItem(R.id.compass);
        MenuItem refresh = menu.findItem(R.id.refresh);
        MenuItem cache = menu.findItem(R.id.cache);
        MenuItem clear = menu.findItem(R.id.clear);
        MenuItem export = menu.findItem(R.id.export);
        MenuItem adfree = menu.findItem(R.id.adfree);
        MenuItem donate = menu.findItem(R.id.donate);

        // Retrying is offered only when no lookup is running and the database holds failed cells.
        refresh.setEnabled(lookupThreads.size() == 0 && cellLookup.countFailed() > 0);
        // Cache, clear and export need an open database with at least one cell and storage write
        // permission.
        boolean isEnabled = cellLookup != null && cellLookup.isOpen() && cellLookup.count() > 0 && permissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cache.setEnabled(isEnabled);
        clear.setEnabled(isEnabled);
        export.setEnabled(isEnabled);

        // The compass dialog needs fine location.
        compass.setEnabled(permissionChecker.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));

        if ("standard".equals("adfree")) {
            adfree.setVisible(false);
            adfree.setEnabled(false);
            donate.setVisible(false);
            donate.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent settings = new Intent(Settings.ACTION_SETTINGS);

        switch (item.getItemId()) {
            case R.id.settings_phone:
                startActivity(settings);
                return true;
            case R.id.settings:
                showSettingsDialog();
                return true;
            case R.id.compass:
                showCompassDialog();
                return true;
            case R.id.refresh:
                retryFailedCells();
                return true;
            case R.id.cache:
                showCacheDialog();
                return true;
            case R.id.clear:
                showClearDialog();
                return true;
            case R.id.export:
                showExportDialog();
                return true;
            case R.id.help:
                showHelpDialog();
                return true;
            case R.id.about:
                showAboutDialog();
                return true;
            case R.id.adfree:
                Intent adfree = new Intent(Intent.ACTION_VIEW);
                adfree.setData(Uri.parse("market://details?id=com.obrerio.cellmap.adfree"));
                startActivity(adfree);
                return true;
            case R.id.donate:
                Intent donate = new Intent(Intent.ACTION_VIEW, Uri.parse("http://obrerio.com/donate"));
                startActivity(donate);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnecting also cancels a connection still in progress; onResume connects again.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        // A pending reconnect is dropped so it cannot connect while paused.
        uiHandler.removeCallbacks(reconnectRunnable);
        if (toast != null) {
            toast.cancel();
        }
        // Stops the tracker's listening; onResume restarts it when fine location is granted.
        stopCellScan();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        settingsPrefs.unregisterOnSharedPreferenceChangeListener(this);
        uiHandler.removeCallbacks(scanRefresher);
        uiHandler.removeCallbacks(lookupPoller);
        // The database closes here and reopens first thing in onResume, before any scan uses it.
        if (cellLookup != null) {
            cellLookup.close();
        }
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened before the scan and the poller below read or write it.
        cellLookup.open();

        if (permissionChecker.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startCellScan();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        settingsPrefs.registerOnSharedPreferenceChangeListener(this);
        // Removing before posting keeps one self-reposting chain per runnable, even if a chain is
        // still queued.
        uiHandler.removeCallbacks(scanRefresher);
        uiHandler.post(scanRefresher);
        uiHandler.removeCallbacks(lookupPoller);
        uiHandler.post(lookupPoller);
        scanCells();
        // Connects the location client; onConnected then asks for updates if fine location is
        // granted.
        apiClient.connect();
        if (adView != null) {
            adView.resume();
        }
        // Re-applies the keep-screen-on flag, which may have changed while paused.
        applyScreenOnFlag();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tracker is stored as a Parcelable; restoreSavedState reattaches its
        // TelephonyManager.
        outState.putParcelable("cellScan", cellScanner);
        outState.putSerializable("retry", retryCounts);
        outState.putBoolean("info", infoVisible);
        outState.putInt("followMode", followMode);
        outState.putInt("mapType", mapType);
        // Only the popup's position is saved, since the marker object does not survive;
        // restoreSavedState selects the cell nearest to it.
        if (popupMarker != null) {
            outState.putParcelable("popup", popupMarker.getPosition());
        }
    }

    @Override
    protected void onDestroy() {
        // Drops thread starts still waiting in uiHandler, using each thread as the token it was
        // posted with; threads already started keep running.
        for (Thread thread : lookupThreads.values()) {
            uiHandler.removeCallbacksAndMessages(thread);
        }
        // Removes the map objects before the activity goes away.
        clearMapOverlays();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == overlayButton) {
            // Steps through normal, hybrid, satellite and terrain, wrapping from index 3 back to
            // 0.
            mapType = mapType + 1;
            if (mapType >= mapTypes.length) {
                mapType = 0;
            }
            googleMap.setMapType(mapTypes[mapType]);
        } else if (v == followButton) {
            // A click turns modes 1 and 2 off and turns mode 0 back to 1; mode 2 is reached only
            // by a long click.
            if (followMode == 1 || followMode == 2) {
                setFollowMode(0);
            } else {
                setFollowMode(1);
            }
        } else if (v == viewButton || v == viewInfo || v == infoLayout || v.getParent() == infoLayout) {
            infoVisible = !infoVisible;
            setButtonTint(viewButton, infoVisible);
            animateInfoPanel();
        } else if (v == scrollList) {
            // Tapping the list itself slides it away; onAnimationEnd then sets it GONE.
            scrollList.startAnimation(slideOut);
        } else if (viewCells.containsKey(v)) {
            CellInfo2 cell = viewCells.get(v);
            selectCell(cell);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == overlayButton) {
            // Steps backward through the map types, wrapping from index 0 to 3.
            mapType = mapType - 1;
            if (mapType < 0) {
                mapType = mapTypes.length - 1;
            }
            googleMap.setMapType(mapTypes[mapType]);
            return true;
        } else if (v == followButton) {
            // A long press selects mode 2, framing only the active cell.
            setFollowMode(2);
            return true;
        } else if (viewCells.containsKey(v)) {
            CellInfo2 cell = viewCells.get(v);
            selectCell(cell);
            // If the cell has a marker, auto-follow stops, the camera pans to the cell, and the
            // press is consumed.
            if (popupMarker != null) {
                setFollowMode(0);
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(cell.latitude, cell.longitude)));
                return true;
            }
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-frames the camera on focus changes; zoomToCells sizes its padding from mapView, which
        // has no width or height before layout.
        zoomToCells();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads every setting on any key change, since one AppSettings object holds them all.
        settings.load();

        // A change to firstRun alone brings no toast or refresh; other keys redraw the list and
        // map with the new settings.
        if (!key.equals("firstRun")) {
            showToast(getResources().getString(R.string.settings_updated));
            refreshUi();
        }
        if (key.equals("screenOn")) {
            applyScreenOnFlag();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The list is hidden only after slideOut finishes, so the animation can be seen.
        scrollList.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The map's my-location layer follows the fine permission now held, and scanning starts
        // once coarse location is granted.
        permissionChecker.resume();
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(permissionChecker.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
        }
        if (permissionChecker.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startCellScan();
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // markerCells gives the cell behind the marker, or null for a marker not created by
        // addCellMarker.
        CellInfo2 cell = markerCells.get(marker);
        // A new view is inflated on each call, and compassView is repointed at this window's
        // compass.
        final View cellInfo = getLayoutInflater().inflate(R.layout.info_window, null);
        TextView title = (TextView) cellInfo.findViewById(R.id.cellInfo);
        ViewGraph graph = (ViewGraph) cellInfo.findViewById(R.id.graphRssi);
        compassView = (ViewCompass) cellInfo.findViewById(R.id.compassBearing);
        compassView.setMode(ViewCompass.CompassMode.BEARING);

        // The compass runs only when the setting asks for it, and it is given the last known fix.
        if (settings.showCompass) {
            compassView.setVisibility(View.VISIBLE);
            compassView.start();
            compassView.setLocation(lastLocation);
        } else {
            compassView.setVisibility(View.GONE);
            compassView.stop();
        }

        graph.setUnknown(CellTracker.NO_DATA);

        title.setTextColor(Color.BLACK);
        // Title and snippet carry the HTML built in addCellMarker.
        title.setText(Html.fromHtml(marker.getTitle()));
        title.append(Html.fromHtml(marker.getSnippet()));

        if (cell != null) {
            if (settings.showCompass) {
                ViewCompass.CompassPoint point = new ViewCompass.CompassPoint();
                point.position = cell.toLatLng();
                point.color = Color.DKGRAY;
                compassView.setPoint(point);
            }

            // Cached cells show when they were last seen instead of a graph; live cells show their
            // strength history from the tracker.
            if (cell.marked) {
                title.append(Html.fromHtml("<br/><b>" + getString(R.string.seen_) + "</b> " + AppUtils.timeAgo(this, cell.timestamp)));
                graph.setVisibility(View.GONE);
            } else {
                graph.setData(cellScanner.getStrengths(cell.cellId));
            }
        }

        return cellInfo;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The map calls this only when getInfoWindow returns null, which it never does here.
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Stops auto-follow, then scrolls the list to the row showing the same cell id.
        setFollowMode(0);

        Integer cellId = markerCells.get(marker).cellId;
        View view = null;
        // The loop leaves view on the matching row, or null if no row shows that cell id.
        for (Map.Entry<TextView, CellInfo2> entry : viewCells.entrySet()) {
            view = entry.getKey();
            CellInfo2 cell = entry.getValue();
            if (cell.cellId == cellId) {
                break;
            }
            view = null;
        }

        if (view != null) {
            scrollList.smoothScrollTo(0, view.getBottom());
        }
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        // The compass keeps running while its window is open; closing the window stops it.
        if (compassView != null) {
            compassView.stop();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Icons are built before googleMap is set, since once googleMap is non-null addCellMarker
        // and addCellCircle use them.
        loadCrosshairIcons();
        this.googleMap = googleMap;
        this.googleMap.setInfoWindowAdapter(this);
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMapLongClickListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnInfoWindowClickListener(this);
        this.googleMap.setOnInfoWindowCloseListener(this);
        // The my-location layer needs fine location.
        this.googleMap.setMyLocationEnabled(permissionChecker.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
        UiSettings uiSettings = this.googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);

        // The map buttons become usable now that googleMap exists.
        overlayButton.setEnabled(true);
        followButton.setEnabled(true);
        viewButton.setEnabled(true);

        // The bundle kept in onCreate is applied only now, because restoring sets the map type and
        // redraws the map.
        if (savedState != null) {
            restoreSavedState();
            savedState = null;
        }

        // Three permission requests with their explanation strings are queued, then handed to
        // permissionChecker together with mapView.
        permissionChecker.addRequest(Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.location_coarse_permission));
        permissionChecker.addRequest(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_fine_permission));
        permissionChecker.addRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.write_permission));
        permissionChecker.resume(this, mapView);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap shows the nearest cell whose circle reaches the tap, or clears the selection when
        // none does, and turns auto-follow off.
        selectCell(findNearestCell(latLng));
        setFollowMode(0);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        CellInfo2 cell = findNearestCell(latLng);
        selectCell(cell);
        setFollowMode(0);
        // popupMarker is non-null only when a cell was found, so cell is set here.
        if (popupMarker != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(cell.latitude, cell.longitude)));
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures turn follow off; camera moves started by zoomToCells report another
        // reason and keep the mode.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            setFollowMode(0);
        }
    }

    @Override
    public void onCameraIdle() {
        // The ignored flags are refreshed for the new view area before the shapes are sized.
        updateCellVisibility();

        // Radii depend on zoom through signalRadiusMeters, so every circle is resized after each
        // camera move; unknown strength uses the -113 radius.
        for (Map.Entry<Circle, CellInfo2> entry : circleCells.entrySet()) {
            Circle circle = entry.getKey();
            CellInfo2 cell = entry.getValue();
            int strength = cell.strength;
            if (strength != CellTracker.NO_DATA) {
                circle.setRadius(signalRadiusMeters(strength));
            } else {
                circle.setRadius(signalRadiusMeters(-113));
            }
            // Live cells stay visible; cached cells show only while their ignored flag is set,
            // which updateCellVisibility sets inside the extended view.
            circle.setVisible(cell.ignored || !cell.marked);
        }

        for (Map.Entry<GroundOverlay, CellInfo2> entry : overlayCells.entrySet()) {
            GroundOverlay overlay = entry.getKey();
            CellInfo2 cell = entry.getValue();
            // Crosshairs are always the diameter of a -113 circle at the current zoom.
            overlay.setDimensions(signalRadiusMeters(-113) * 2F);
            overlay.setVisible(cell.ignored || !cell.marked);
            overlay.setPosition(overlay.getPosition());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (permissionChecker.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Only fills an empty lastLocation, so a newer fix from onLocationChanged is not
            // overwritten.
            if (lastLocation == null) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            // Fixes then arrive about every 2 s in onLocationChanged until the client disconnects
            // in onPause.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Retries after 5 s, so a lasting failure does not reconnect in a tight loop.
        uiHandler.postDelayed(reconnectRunnable, 5000);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Clearing the fix lets onConnected fetch a fresh one, and drawAccuracyCircles skips the
        // path meanwhile.
        lastLocation = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the newest fix for the path line and passes it to an open info window's compass.
        lastLocation = location;
        if (compassView != null) {
            compassView.setLocation(lastLocation);
        }
    }

    @Override
    public void onCompassUpdated() {
        updateCompassList();
    }

    @Override
    public void onFileSelected(File file, ExportType type, String extension) {
        switch (type) {
            case EXPORT:
                // The chosen name and folder are remembered so the next export dialog opens with
                // them.
                exportName = file.getName();
                exportDir = file.getParent();
                // The extension picks the format; any other extension writes nothing.
                if (".csv".equals(extension)) {
                    exportCsv(file);
                }
                if (".kml".equals(extension)) {
                    exportKml(file);
                }
                break;
            default:
                break;
        }
    }

    private void createLocationClient() {
        // The client is built here but connected in onResume and disconnected in onPause.
        apiClient = new GoogleApiClient.Builder(this).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(LocationServices.API).
                build();

        // High-accuracy fixes about every 2 s, never more often than once per second.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void loadCrosshairIcons() {
        // Draws the crosshair drawable onto a bitmap of its intrinsic size, since the descriptor
        // is made from a bitmap.
        Drawable crosshair = ContextCompat.getDrawable(this, R.drawable.crosshair);
        int width = crosshair.getIntrinsicWidth();
        int height = crosshair.getIntrinsicHeight();
        crosshair.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        crosshair.draw(canvas);
        crosshairIcon = BitmapDescriptorFactory.fromBitmap(bitmap);

        // A single transparent pixel lets cell markers carry info windows without drawing an icon.
        Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        empty.eraseColor(Color.TRANSPARENT);
        emptyIcon = BitmapDescriptorFactory.fromBitmap(empty);
    }

    private void startCellScan() {
        cellScanner.startListening();
    }

    private void stopCellScan() {
        cellScanner.stopListening();
    }

    private void scanCells() {
        // Without coarse location nothing is scanned and a toast says so.
        if (permissionChecker.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Holds the cellScanner lock, the monitor used around other reads and writes of its
            // cells, while refreshing and walking them.
            synchronized (cellScanner) {
                cellScanner.refresh();
                for (CellInfo2 cell : cellScanner.getCells()) {
                    // Each scanned cell's identity and strength are stored, then the cell is
                    // queued for a lookup if it still needs a position.
                    updateCellLookup(cell);
                    queueCell(cell);
                }
            }
            refreshUi();

            // An empty cell list is reported as waiting for the radio.
            if (cellScanner.getCells().size() == 0) {
                showToastFor(getString(R.string.waiting_for_radio_some_devices_are_slow_), Toast.LENGTH_LONG);
            }
        } else {
            showToastFor(getString(R.string.location_permission_denied), Toast.LENGTH_LONG);
        }
    }

    private void processLookupQueue() {
        // With an empty queue or no active network nothing happens; queued cells wait for the next
        // 200 ms pass.
        if (pendingCells.size() == 0) {
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return;
        }

        // At most five cells per pass. The bound compares i with the shrinking queue, so 3 pending
        // cells with no lookups running give two pops in this pass and leave one for a later pass.
        for (int i = 0; i < pendingCells.size() - lookupThreads.size() && i <= 4; i++) {
            CellInfo2 cell = pendingCells.pop();
            // LinkedList accepts null elements, so a popped null is skipped.
            if (cell == null) {
                continue;
            }

            // FALSE means not looked up yet, and a thread is scheduled unless one exists. TRUE
            // means the database has a position, which is copied into the tracker. Cells with any
            // other status are dropped from the queue.
            CellInfo2.TriState status = cellLookup.getStatus(cell.cellId);
            if (status == CellInfo2.TriState.FALSE) {
                if (!lookupThreads.containsKey(cell.cellId)) {
                    final Thread lookup = new Thread(new CellLookupThread(resultMessenger, cell));
                    final ThreadStarter starter = new ThreadStarter(lookup);
                    // Cells with all 5 retries left start at once and retried cells wait 5 s;
                    // counting 5, 4, 3, 2, 1, 0, a cell that keeps failing while its status stays
                    // FALSE gets six lookups before ResultHandler marks it FAILED.
                    final int tries = getRetryCount(cell.cellId);
                    lookupThreads.put(cell.cellId, lookup);
                    // Lowers the thread's priority; from the normal priority 5 this gives (5 - 1)
                    // / 2 = 2.
                    lookup.setPriority((lookup.getPriority() - 1) / 2);
                    if (tries == 5) {
                        // The thread itself is the token, which lets onDestroy cancel starts that
                        // have not run.
                        uiHandler.postAtTime(starter, lookup, SystemClock.uptimeMillis());
                    } else {
                        uiHandler.postAtTime(starter, lookup, SystemClock.uptimeMillis() + 5000);
                    }
                }
            } else if (status == CellInfo2.TriState.TRUE) {
                LatLng latLng = cellLookup.getLocation(cell.cellId);
                // A stored position with 0.0 latitude or longitude counts as none: the cell is
                // marked FAILED and put back at the end of the queue, where a later pass drops it.
                if (latLng != null && latLng.latitude != 0.0 && latLng.longitude != 0.0) {
                    synchronized (cellScanner) {
                        cellScanner.setLocation(cell.cellId, latLng.latitude, latLng.longitude);
                    }
                    refreshUi();
                } else {
                    cellLookup.setStatus(cell.cellId, CellInfo2.TriState.FAILED);
                    pendingCells.add(cell);
                }
            }
        }
    }

    private void queueCell(CellInfo2 cell) {
        // A cell already waiting is not queued twice; matching is by cell id.
        for (CellInfo2 pendingCell : pendingCells) {
            if (pendingCell != null && pendingCell.cellId == cell.cellId) {
                return;
            }
        }

        CellInfo2 cellCache = cellLookup.loadCell(cell.cellId);
        // A cell is queued when the database has no record of it, or its state is neither UNKNOWN
        // nor TRUE with both coordinates non-zero. UNKNOWN records and located TRUE records
        // instead copy their stored position into the tracker without a lookup.
        if (cellCache == null || cellCache.state != CellInfo2.TriState.UNKNOWN && (cellCache.state != CellInfo2.TriState.TRUE || cellCache.latitude == 0.0 || cellCache.longitude == 0.0)) {
            // New cells go to the front, ahead of retries.
            pendingCells.addFirst(cell);
        } else {
            cellScanner.setLocation(cell.cellId, cellCache.latitude, cellCache.longitude);
        }
    }

    private void updateCellLookup(CellInfo2 cell) {
        cellLookup.saveCell(cell.cellId, cell.radioType, cell.locationAreaCode, cell.mobileCountryCode, cell.mobileNetworkCode, cell.primaryScramblingCode);
        cellLookup.saveStrength(cell.cellId, cell.strength, cell.timestamp);
    }

    private void syncCellsFromLookup() {
        if (cellLookup != null) {
            synchronized (cellScanner) {
                // Every stored cell is merged into the tracker, so cells seen earlier can be
                // listed and drawn.
                cellScanner.addCells(cellLookup.loadAll());
            }
        }
    }

    private void updateCellVisibility() {
        synchronized (cellScanner) {
            for (CellInfo2 cell : cellScanner.getCells()) {
                // ignored is true for cells inside the view plus its border, and false for every
                // cell while the map is not ready or when a cell has no position.
                cell.ignored = isInVisibleBounds(cell.toLatLng());
            }
        }
    }

    private boolean isInVisibleBounds(LatLng latLng) {
        if (googleMap == null) {
            return false;
        }
        if (latLng == null) {
            return false;
        }

        final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // The center's latitude scales the longitude border below.
        final LatLng center = bounds.getCenter();
        final LatLng northEast = bounds.northeast;
        final LatLng southWest = bounds.southwest;
        // Extend the visible area by a border of about 2 km
        final double longitudeOffset = 0.017966223499820338 / Math.cos(Math.toRadians(center.latitude));
        final LatLng borderNorthEast = new LatLng(northEast.latitude + 0.018087434659142292, northEast.longitude + longitudeOffset);
        final LatLng borderSouthWest = new LatLng(southWest.latitude - 0.018087434659142292, southWest.longitude - longitudeOffset);

        // including() grows the bounds to take in each offset corner.
        final LatLngBounds viewPlusBorder = bounds.including(borderNorthEast).including(borderSouthWest);
        return viewPlusBorder.contains(latLng);
    }

    private int getRetryCount(int cellId) {
        Integer retries = retryCounts.get(cellId);
        // A cell with no recorded failure counts as having all 5 retries.
        return retries != null ? retries : 5;
    }

    private void requeueStaleCells() {
        // Run when the network comes back: cells that failed, and cells with the ignored flag set,
        // are reset to FALSE and queued again.
        for (CellInfo2 cell : cellScanner.getCells()) {
            if (cellLookup.getStatus(cell.cellId) == CellInfo2.TriState.FAILED || cell.ignored) {
                cell.state = CellInfo2.TriState.FALSE;
                cellLookup.setStatus(cell.cellId, CellInfo2.TriState.FALSE);
                queueCell(cell);
            }
        }
    }

    private void retryFailedCells() {
        // Backs the refresh menu item: only FAILED cells are reset to FALSE and queued.
        for (CellInfo2 cell : cellScanner.getCells()) {
            if (cellLookup.getStatus(cell.cellId) == CellInfo2.TriState.FAILED) {
                cell.state = CellInfo2.TriState.FALSE;
                cellLookup.setStatus(cell.cellId, CellInfo2.TriState.FALSE);
                queueCell(cell);
            }
        }
    }

    private void refreshUi() {
        String operatorName = telephony.getNetworkOperatorName();
        // A null or empty operator name is shown as unknown.
        if (operatorName == null || operatorName.length() == 0) {
            operatorName = getString(R.string.unknown);
        }
        operatorText.setText(Html.fromHtml("<b>" + getString(R.string.operator_) + "</b>" + operatorName));

        int networkType = telephony.getNetworkType();
        String networkTypeName = AppUtils.networkTypeName(networkType);
        modeText.setText(networkTypeName);

        // Order matters: stored cells are merged and sorted, then the ignored flags are set,
        // because the filter below reads them.
        syncCellsFromLookup();
        cellScanner.sortCells();
        updateCellVisibility();

        // The list, the row map and all map objects are rebuilt from scratch on each refresh.
        cellList.removeAllViews();
        viewCells.clear();
        clearMapOverlays();

        int numVisible = 0;
        int numCells = 0;
        synchronized (cellScanner) {
            for (CellInfo2 cell : cellScanner.getCells()) {
                // Skips cached cells outside the extended view, and every cached cell when
                // showCached is off; live cells are always listed.
                if (!cell.ignored && cell.marked || cell.marked && !settings.showCached) {
                    continue;
                }
                // Dividers go between rows, never before the first.
                if (numCells > 0) {
                    addDivider(cellList);
                }
                numCells++;
                addCellListItem(cell);

                // Only enabled cells get a marker and circles, and only they count toward the
                // visible number.
                if (cell.isEnabled()) {
                    numVisible++;
                    addCellMarker(cell);
                    addCellCircle(cell);
                }
            }
            // Drawn while the lock is still held, since it reads the tracker's cells.
            drawAccuracyCircles();
        }

        // The old popup marker was removed with the overlays, so the nearest cell to its position
        // is found and its new marker reopened.
        if (popupMarker != null) {
            CellInfo2 cellInfo = findNearestCell(popupMarker.getPosition());
            popupMarker = findCellMarker(cellInfo);
            selectCell(cellInfo);
        }

        graphInfo.setData(cellScanner.getSignalHistory());

        // Shows visible over active cells, such as 3/5, plus a searching line while lookups run.
        String text = Integer.toString(numVisible) + "/" +
                Integer.toString(cellScanner.countActive());

        if (lookupThreads.size() != 0) {
            text = text + "<br/>" + getString(R.string.searching);
        }
        infoText.setText(Html.fromHtml(text));

        // The camera, the compass dialog and the cache dialog follow the new set of cells.
        zoomToCells();
        updateCompassList();
        updateCacheFragment();
    }

    private void updateCompassList() {
        // One compass point per tracker cell, coloured like the cell and highlighted when active.
        final List<ViewCompass.CompassPoint> points = new ArrayList<>();
        for (CellInfo2 cell : cellScanner.getCells()) {
            ViewCompass.CompassPoint point = new ViewCompass.CompassPoint();
            point.position = cell.toLatLng();
            point.color = cell.markerColor();
            point.highlighted = cell.active;
            points.add(point);
        }

        // Sorts by ascending weight: the active cell last at 3, then the two colour values equal
        // to the live-cell fills of addRadiusCircles at 2 and 1, and everything else first at 0.
        Collections.sort(points, new Comparator<ViewCompass.CompassPoint>() {
            public int compare(ViewCompass.CompassPoint cp1, ViewCompass.CompassPoint cp2) {
                // Weights lie from 0 to 3, so the subtraction cannot overflow.
                return (getWeight(cp1) - getWeight(cp2));
            }

            private int getWeight(ViewCompass.CompassPoint point) {
                if (point.highlighted) {
                    return 3;
                }
                switch (point.color) {
                    case 0x300000FF:
                        return 2;
                    case 0x30FF0000:
                        return 1;
                    default:
                        return 0;
                }
            }
        });

        // The dialog is found by the tag set in showCompassDialog; nothing happens while it is
        // closed.
        Fragment fragCompass = getSupportFragmentManager().findFragmentByTag("compass");
        if (fragCompass != null) {
            ((CompassFragment) fragCompass).setPoints((ArrayList<ViewCompass.CompassPoint>) points);
        }
    }

    /**
     * Refreshes the table of an open cache dialog, found by its tag, from every stored cell and
     * the current settings.
     */
    void updateCacheFragment() {
        Fragment fragCache = getSupportFragmentManager().findFragmentByTag("cache");
        if (fragCache != null) {
            ((CacheDialog) fragCache).updateTable(cellLookup.loadAll(), settings);
        }
    }

    private void clearMapOverlays() {
        // Each tracked map object is removed and its map emptied; googleMap.clear() then removes
        // anything else still drawn, such as the path lines.
        for (Map.Entry<Marker, CellInfo2> entry : markerCells.entrySet()) {
            Marker marker = entry.getKey();
            if (marker != null) {
                marker.remove();
            }
        }
        markerCells.clear();
        for (Map.Entry<Circle, CellInfo2> entry : circleCells.entrySet()) {
            Circle circle = entry.getKey();
            if (circle != null) {
                circle.remove();
            }
        }
        circleCells.clear();
        for (Map.Entry<GroundOverlay, CellInfo2> entry : overlayCells.entrySet()) {
            GroundOverlay overlay = entry.getKey();
            if (overlay != null) {
                overlay.remove();
            }
        }
        overlayCells.clear();
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    private void addCellListItem(CellInfo2 cell) {
        TextView item = new TextView(this);

        // 5 dp of padding converted to pixels for this screen.
        int padding = (int) AppUtils.dipToPx(this, 5);

        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        item.setTextColor(Color.BLACK);
        item.setPadding(padding, padding, padding, padding);
        // The activity handles row clicks and long presses, finding the cell through viewCells.
        item.setOnClickListener(this);
        item.setOnLongClickListener(this);

        // Disabled cells are listed with a grey background but get no map shapes in refreshUi.
        if (!cell.isEnabled()) {
            item.setBackgroundColor(Color.LTGRAY);
        }

        final StringBuilder info = new StringBuilder();
        info.append("<b>").append(getString(R.string.cell_)).append(" </b>").append(formatCellId(cell));
        // Cached rows are labelled as such and show the last-seen time after the strength.
        if (cell.marked) {
            info.append(getString(R.string._cached_));
        }
        info.append("<br/>");
        info.append("&nbsp&nbsp").append("<b>").append(getString(R.string.type_)).append("</b>").append(cell.typeName()).append("<br/>");
        info.append("&nbsp&nbsp").append("<b>").append(getString(R.string.rssi_)).append("</b>");
        if (cell.marked) {
            info.append(AppUtils.formatSignal(this, cell.strength, true));
            info.append("<br/>");
            info.append("&nbsp&nbsp").append("<b>").append(getString(R.string.seen_)).append("</b>");
            info.append(" ").append(AppUtils.timeAgo(this, cell.timestamp));
        } else {
            info.append(AppUtils.formatSignal(this, cell.strength, true));
        }
        item.setText(Html.fromHtml(info.toString()));

        cellList.addView(item);
        viewCells.put(item, cell);
    }

    private void addDivider(ViewGroup group) {
        View separator = new View(this);
        separator.setBackgroundResource(R.drawable.divider);
        separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dipToPx(this, 1)));
        group.addView(separator);
    }

    @SuppressWarnings("deprecation")
    private void addCellMarker(CellInfo2 cell) {
        // Nothing is drawn before the map is ready; the next refreshUi after that draws it.
        if (googleMap == null) {
            return;
        }

        String cellId = formatCellId(cell);

        String markerTitle = "<h6>" + getString(R.string.cell_) + " " + cellId + "</h6>";

        StringBuilder markerInfo = new StringBuilder("<b>");
        markerInfo.append(getString(R.string.type_)).append("</b>").append(cell.typeName());
        markerInfo.append("<br/><b>").append(getString(R.string.rssi_)).append("</b>");
        markerInfo.append(AppUtils.formatSignal(this, cell.strength, true));

        LatLng cellPos = new LatLng(cell.latitude, cell.longitude);
        // The marker uses the transparent icon and starts hidden; selectCell shows it along with
        // its info window.
        MarkerOptions marker = new MarkerOptions()
                .position(cellPos)
                .title(markerTitle)
                .snippet(markerInfo.toString())
                .icon(emptyIcon);
        Marker mapMarker = googleMap.addMarker(marker);
        mapMarker.setVisible(false);

        markerCells.put(mapMarker, cell);
    }

    private Marker findCellMarker(CellInfo2 cell) {
        // Stays null for a null cell or a cell without a marker.
        Marker marker = null;
        if (cell != null) {
            for (Map.Entry<Marker, CellInfo2> entry : markerCells.entrySet()) {
                Marker key = entry.getKey();
                CellInfo2 value = entry.getValue();
                // Every marker gets setVisible(false) here, and selectCell then calls setVisible(true) only on the
                // match, so at most one marker is in that state.
                key.setVisible(false);
                // CellInfo2 keeps Object's equals, so this matches the same cell object; refreshUi
                // rebuilt the markers from the scanner's cells.
                if (value.equals(cell)) {
                    marker = key;
                }
            }
        }
        return marker;
    }

    private CellInfo2 findNearestCell(LatLng latLng) {
        if (latLng == null) {
            return null;
        }

        CellInfo2 nearestCell = null;
        // Starts above any real distance so the first qualifying cell is taken.
        float distance = Float.MAX_VALUE;
        for (CellInfo2 cell : cellScanner.getCells()) {
            float[] dist = new float[1];
            // Distance in metres from the tap to the cell.
            Location.distanceBetween(latLng.latitude, latLng.longitude, cell.latitude, cell.longitude, dist);
            int strength = cell.strength;
            // NO_DATA is the unknown-strength value. The weakest radius, from -113, is used instead
            // so such cells can still be picked.
            if (strength == CellTracker.NO_DATA) {
                strength = -113;
            }
            // A cell qualifies when the tap lies within 1/1.8 of its drawn radius: at zoom 14 a
            // -113 radius is about 247 m, so the tap must fall within about 137 m. The closest
            // qualifying cell is returned, or null.
            if (dist[0] * 1.8 < signalRadiusMeters(strength) && dist[0] < distance) {
                distance = dist[0];
                nearestCell = cell;
            }
        }
        return nearestCell;
    }

    private void drawAccuracyCircles() {
        if (googleMap == null) {
            return;
        }

        // Old lines are removed first, so turning plotPath off or losing the fix clears them.
        for (Polyline circle : locationCircles) {
            if (circle != null) {
                circle.remove();
            }
        }

        if (!settings.plotPath) {
            return;
        }

        if (lastLocation == null) {
            return;
        }

        CellInfo2 activeCell = null;
        // Uses the first active cell in tracker order.
        for (CellInfo2 cellInfo : cellScanner.getCells()) {
            if (cellInfo.active) {
                activeCell = cellInfo;
                break;
            }
        }

        if (activeCell == null) {
            return;
        }

        LatLng cell = activeCell.toLatLng();
        if (cell == null) {
            return;
        }

        LatLng location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        // A wide outer line under a narrower inner one; Integer.MAX_VALUE as an ARGB colour is
        // half-transparent white, 0xAF000000 mostly opaque black, and z-indexes 4 and 5 put both
        // above the circles.
        PolylineOptions outer = new PolylineOptions();
        outer.color(Integer.MAX_VALUE);
        outer.add(location);
        outer.add(cell);
        outer.width(AppUtils.dipToPx(this, 4));
        outer.zIndex(4F);

        PolylineOptions inner = new PolylineOptions();
        inner.color(0xAF000000);
        inner.add(location);
        inner.add(cell);
        inner.width(AppUtils.dipToPx(this, 2));
        inner.zIndex(5F);

        locationCircles[0] = googleMap.addPolyline(outer);
        locationCircles[1] = googleMap.addPolyline(inner);
    }

    private void addCellCircle(CellInfo2 cell) {
        if (googleMap == null) {
            return;
        }

        LatLng cellPos = new LatLng(cell.latitude, cell.longitude);

        // A crosshair image centred on the cell, as wide as a -113 circle's diameter; onCameraIdle
        // resizes it with the zoom.
        GroundOverlayOptions cellUnknownOverlay = new GroundOverlayOptions()
                .anchor(0.5F, 0.5F)
                .image(crosshairIcon)
                .position(cellPos, signalRadiusMeters(-113) * 2F);

        GroundOverlay mapOverlay = googleMap.addGroundOverlay(cellUnknownOverlay);
        overlayCells.put(mapOverlay, cell);

        addRadiusCircles(googleMap, cellPos, cell);
    }

    private void addRadiusCircles(GoogleMap googleMap, LatLng cellPos, CellInfo2 cell) {
        int width;
        int colourCircle;
        int colourArea;

        int strength = cell.strength;

        float radius = signalRadiusMeters(-113);
        // Cached cells get orange and width 1. Live cells get blue when strength is known and red
        // when it is NO_DATA. Unknown strength keeps the -113 radius.
        if (cell.marked) {
            colourCircle = 0x30FF9900;
            colourArea = 0x30FF9900;
            width = 1;
            if (strength != CellTracker.NO_DATA) {
                radius = signalRadiusMeters(strength);
            }
        } else {
            width = 2;
            if (strength != CellTracker.NO_DATA) {
                colourCircle = 0x300000FF;
                radius = signalRadiusMeters(strength);
                colourArea = 0x600000FF;
            } else {
                colourCircle = 0x30FF0000;
                colourArea = 0x60FF0000;
            }
        }

        // zIndex is the width, so live cells at 2 draw over cached ones at 1, and the active ring
        // sits at 3.
        CircleOptions areaRaw = new CircleOptions().
                center(cellPos).
                radius(radius).
                fillColor(colourCircle).
                strokeColor(Color.TRANSPARENT).
                strokeWidth(AppUtils.dipToPx(this, 5)).
                zIndex(width);
        Circle area = googleMap.addCircle(areaRaw);
        circleCells.put(area, cell);

        // The active cell gets a second shape from the same options with its own colour. Both are
        // stored in circleCells so onCameraIdle() resizes both with the zoom.
        if (cell.active) {
            areaRaw.fillColor(Color.TRANSPARENT);
            areaRaw.strokeColor(colourArea);
            areaRaw.zIndex(3.0F);
            Circle select = googleMap.addCircle(areaRaw);
            circleCells.put(select, cell);
        }
    }

    private static void setButtonTint(ImageButton button, boolean on) {
        if (button != null) {
            if (on) {
                // A white filter marks the button as on; null removes it.
                button.setColorFilter(Color.WHITE);
            } else {
                button.setColorFilter(null);
            }
        }
    }

    private void setFollowMode(int mode) {
        int oldMode = followMode;
        followMode = mode;
        switch (followMode) {
            case 0:
                followButton.setImageResource(R.drawable.ic_block);
                // Mode 0 toasts only when it changes, so repeated map gestures do not keep showing
                // it; modes 1 and 2 always toast and re-frame the camera.
                if (mode != oldMode) {
                    showToast(getString(R.string.auto_zoom_disabled));
                }
                break;
            case 1:
                followButton.setImageResource(R.drawable.ic_play);
                showToast(getString(R.string.auto_zoom_all));
                zoomToCells();
                break;
            case 2:
                followButton.setImageResource(R.drawable.ic_play_circle);
                showToast(getString(R.string.auto_zoom_primary));
                zoomToCells();
                break;
        }
    }

    private String formatCellId(CellInfo2 cell) {
        if (settings.hexDisplay) {
            // Hex or decimal according to the hexDisplay setting.
            return AppUtils.toPaddedHex(cell.cellId);
        } else {
            return Integer.toString(cell.cellId);
        }
    }

    private void zoomToCells() {
        if (googleMap == null) {
            return;
        }

        CameraUpdate zoom;
        boolean focused = false;
        // Padding is an eighth of the larger map side, such as 240 px for a 1080 by 1920 map.
        int padding = Math.max(mapView.getWidth(), mapView.getHeight()) / 8;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        switch (followMode) {
            case 1:
                for (CellInfo2 cell : cellScanner.getCells()) {
                    // Mode 1 frames live cells whose coordinates are both non-zero.
                    if (cell.latitude != 0 && cell.longitude != 0 && !cell.marked) {
                        builder.include(new LatLng(cell.latitude, cell.longitude));
                        focused = true;
                    }
                }
                break;
            case 2:
                for (CellInfo2 cell : cellScanner.getCells()) {
                    // Mode 2 frames the first active cell only.
                    if (cell.active) {
                        builder.include(new LatLng(cell.latitude, cell.longitude));
                        focused = true;
                        break;
                    }
                }
                break;
        }

        // With nothing to frame the camera stays put. Bounds that would zoom past 14 are shown
        // centred at 14 instead; a single point has zero span, so computeMapZoom returns 21 and
        // the camera centres at 14.
        if (focused) {
            if (computeMapZoom(builder.build()) > 14) {
                zoom = CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), 14.0F);
            } else {
                zoom = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            }
            try {
                // newLatLngBounds throws IllegalStateException when the map has not been laid out
                // yet; that attempt is skipped.
                googleMap.animateCamera(zoom, 1000, null);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    private int computeMapZoom(LatLngBounds bounds) {
        final double maxZoom = 21;

        // Span of the bounds as a fraction of the world: the Mercator difference over PI for
        // latitude, degrees over 360 for longitude, adding 360 when the bounds cross the
        // antimeridian.
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / Math.PI;
        final double lngDiff = bounds.northeast.longitude - bounds.southwest.longitude;
        final double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoomForScale(mapView.getHeight(), latFraction);
        double lngZoom = zoomForScale(mapView.getWidth(), lngFraction);
        // The smaller zoom fits both spans; it is capped at 21 and truncated to an int.
        double zoom = Math.min(latZoom, lngZoom);
        return (int) Math.min(zoom, maxZoom);
    }

    // Mercator projection of a latitude, clamped to +/- PI before halving
    private static double mercatorY(double latitude) {
        // ln((1 + sin) / (1 - sin)) / 2 gives the Mercator y of the latitude in radians.
        double sinLatitude = Math.sin(latitude * Math.PI / 180);
        double tmp = Math.log((1 + sinLatitude) / (1 - sinLatitude)) / 2;
        tmp = Math.max(Math.min(tmp, Math.PI), -Math.PI);
        return tmp / 2;
    }

    private static double zoomForScale(double screenSize, double gridSize) {
        final double WORLD_HEIGHT = 256;
        // Zoom z fits when 256 * 2^z * gridSize equals screenSize, so z = log2(screenSize / 256 /
        // gridSize); for example 1024 px and a fraction of 0.01 give log2(400), about 8.6.
        return Math.log((screenSize / WORLD_HEIGHT) / gridSize) / Math.log(2);
    }

    private void selectCell(CellInfo2 cell) {
        // A cell with a marker gets that marker shown with its info window; a null cell, or a cell
        // without a marker, leaves no popup.
        if (cell != null) {
            popupMarker = findCellMarker(cell);
            if (popupMarker != null) {
                popupMarker.setVisible(true);
                popupMarker.showInfoWindow();
            }
        } else {
            popupMarker = null;
        }
    }

    private void showToast(String message) {
        // Nothing is shown before onCreate has created the shared Toast.
        if (toast != null) {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void showToastFor(String message, int time) {
        if (toast != null) {
            toast.setText(message);
            toast.setDuration(time);
            toast.show();
        }
    }

    private void animateInfoPanel() {
        if (infoVisible) {
            // Shown at once and slid in; hiding waits for slideOut to end.
            scrollList.setVisibility(View.VISIBLE);
            scrollList.startAnimation(slideIn);
        } else {
            scrollList.startAnimation(slideOut);
        }
    }

    private void exportCsv(File file) {
        BufferedWriter output = null;

        // Timestamps in the default time zone with its numeric offset.
        final DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        showToast(getResources().getString(R.string.exporting));

        try {
            FileWriter fileWriter = new FileWriter(file);
            output = new BufferedWriter(fileWriter);
            output.write("Id, Type, Strength, Lat, Lon, Seen, LAC, MCC, MNC, PSC \r\n");

            // Exports every stored cell, not just those on screen.
            for (CellInfo2 cell : cellLookup.loadAll()) {
                Integer strength = cell.strength;
                Double lat = cell.latitude;
                Double lon = cell.longitude;
                // Unknown strength becomes null, which %d prints as null; a 0,0 position likewise
                // prints null coordinates.
                if (strength == CellTracker.NO_DATA) {
                    strength = null;
                }
                if (lat == 0.0 && lon == 0.0) {
                    lat = null;
                    lon = null;
                }
                // Timestamps are in seconds and are turned into milliseconds for Date.
                String seen = fmtDate.format(new Date(cell.timestamp * 1000L));
                // %H prints the upper-case hex of an Integer's hash code, which is its value, so
                // cell 255 becomes 0xFF; Locale.US keeps a dot as the decimal mark.
                String fmt = "0x%H, %s, %d, %f, %f, %s, 0x%H, 0x%H, 0x%H, 0x%H\r\n";
                if (!settings.hexDisplay) {
                    fmt = "%d, %s, %d, %f, %f, %s, %d, %d, %d, %d\r\n";
                }

                output.write(String.format(Locale.US, fmt, cell.cellId, cell.typeName(), strength, lat, lon, seen, cell.locationAreaCode,
                        cell.mobileCountryCode, cell.mobileNetworkCode, cell.primaryScramblingCode));
            }
        } catch (final IOException e) {
            // A write failure shows the exception message in a dialog; the stream is still closed
            // below.
            final AlertDialog.Builder dlgExport = new AlertDialog.Builder(this);
            dlgExport.setMessage(getString(R.string.error_export));
            dlgExport.setTitle(R.string.error_export).setMessage(e.getMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dlgExport.create().show();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ignored) {
            }
            // Passed to AppUtils.scanMediaFile whether or not writing succeeded.
            AppUtils.scanMediaFile(this, file);
        }
    }

    private void exportKml(File file) {
        BufferedWriter output = null;
        showToast(getResources().getString(R.string.exporting));

        try {
            FileWriter fileWriter = new FileWriter(file);
            output = new BufferedWriter(fileWriter);
            // Writes one KML Folder holding one Placemark per located cell.
            output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            output.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
            output.write("\t<Folder>\n");
            output.write("\t<name>Cell Map</name>\n");

            for (CellInfo2 cell : cellLookup.loadAll()) {
                Integer strength = cell.strength;
                Double lat = cell.latitude;
                Double lon = cell.longitude;
                if (strength == CellTracker.NO_DATA) {
                    strength = null;
                }
                // Cells with no position are left out.
                if (lat == 0.0 && lon == 0.0) {
                    continue;
                }

                output.write("\t\t<Placemark>\n");
                String desc = "";
                // The name always uses hex, whatever hexDisplay says; the seen time uses the
                // device's date and time format.
                desc += String.format("\t\t\t<name>Cell: %H</name>\n", cell.cellId);
                desc += "\t\t\t<description>";
                desc += String.format("\t\t\t\tType: %s\n", cell.typeName());
                desc += String.format("\t\t\t\tRSSI: %d dB\n", strength);
                desc += String.format("\t\t\t\tSeen: %s\n", DateUtils.formatDateTime(this, cell.timestamp * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                desc += "\t\t\t</description>\n";
                desc += "\t\t\t<Point>\n";
                // KML lists longitude before latitude.
                desc += String.format(Locale.US, "\t\t\t\t<coordinates>%f,%f</coordinates>\n", cell.longitude, cell.latitude);
                desc += "\t\t\t</Point>\n";

                output.write(desc);
                output.write("\t\t</Placemark>\n");
            }

            output.write("\t</Folder>\n");
            output.write("</kml>\n");
        } catch (final IOException e) {
            final AlertDialog.Builder dlgExport = new AlertDialog.Builder(this);
            dlgExport.setMessage(getString(R.string.error_export));
            dlgExport.setTitle(R.string.error_export).setMessage(e.getMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dlgExport.create().show();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Passed to AppUtils.scanMediaFile after the stream is closed, on success or failure.
        AppUtils.scanMediaFile(this, file);
    }

    private void showCompassDialog() {
        CompassFragment fragment = CompassFragment.newInstance(null, ViewCompass.CompassMode.DIRECTIONS);
        // The tag lets updateCompassList find this dialog.
        fragment.show(getSupportFragmentManager(), "compass");
    }

    private void showCacheDialog() {
        CacheDialog fragment = CacheDialog.newInstance();
        // The tag lets updateCacheFragment find this dialog.
        fragment.show(getSupportFragmentManager(), "cache");
    }

    private void showClearDialog() {
        // The dialog is given the current count of stored cells.
        ClearCacheDialog fragment = ClearCacheDialog.newInstance(cellLookup.count());
        fragment.show(getSupportFragmentManager(), "clear");
    }

    private void showSettingsDialog() {
        SettingsDialog fragment = SettingsDialog.newInstance();
        fragment.show(getSupportFragmentManager(), "settings");
    }

    private void showExportDialog() {
        // Opens with the last exported name and folder.
        ExportDialog fragment = ExportDialog.newInstance(exportName, exportDir);
        fragment.show(getSupportFragmentManager(), "export");
    }

    private void showAboutDialog() {
        AboutDialog fragment = AboutDialog.newInstance();
        fragment.show(getSupportFragmentManager(), "about");
    }

    private void showHelpDialog() {
        HelpDialog fragment = HelpDialog.newInstance();
        fragment.show(getSupportFragmentManager(), "help");
    }

    // Approximate coverage radius for a signal strength, scaled by the current map zoom
    private float signalRadiusMeters(int strength) {
        // Grows with strength and halves with each zoom level: -113 at zoom 14 gives 2.7 * 3E06 /
        // 16384, about 494, returned halved as about 247 m; -50 at zoom 14 gives about 824 m. Raw
        // values under 10 return 10.
        float radius = (140 + strength) / 10.0F * 3E06F / (float) Math.pow(2.0, googleMap.getCameraPosition().zoom);
        if (radius < 10.0F) {
            return 10.0F;
        }
        return radius / 2.0F;
    }

    @SuppressWarnings("unchecked")
    private void restoreSavedState() {
        // The parcelled tracker cannot carry the TelephonyManager, so it is reattached below; a
        // missing entry falls back to a fresh tracker. The current tracker stops listening before
        // it is replaced, and the restored one listens as onResume would have it.
        stopCellScan();
        cellScanner = savedState.getParcelable("cellScan");
        if (cellScanner == null) {
            cellScanner = new CellTracker(telephony);
        }
        cellScanner.setTelephonyManager(telephony);
        if (permissionChecker.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startCellScan();
        }
        // Retry counts, panel state, follow mode and map type come back; animateInfoPanel and
        // setFollowMode put them on screen.
        retryCounts = (HashMap<Integer, Integer>) savedState.getSerializable("retry");
        infoVisible = savedState.getBoolean("info");
        animateInfoPanel();
        setFollowMode(savedState.getInt("followMode"));
        mapType = savedState.getInt("mapType");
        if (googleMap != null) {
            googleMap.setMapType(mapTypes[mapType]);
        }
        // Redraws with the restored tracker before the popup is looked up, since selecting needs
        // the new markers.
        refreshUi();
        // The popup is reselected through the nearest cell to the saved position.
        LatLng popup = savedState.getParcelable("popup");
        if (popup != null) {
            selectCell(findNearestCell(popup));
        }
    }

    /**
     * Forgets every cell: tracker, database, retry counts and queue are emptied, follow mode
     * returns to framing all cells, and the screen is redrawn.
     */
    public void resetCells() {
        synchronized (cellScanner) {
            cellScanner.clearCells();
        }
        cellLookup.deleteAll();
        retryCounts.clear();
        pendingCells.clear();
        setFollowMode(1);
        refreshUi();
    }

    private void applyScreenOnFlag() {
        // Keeps the screen on while this window shows, per the screenOn setting.
        if (settings.screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Lets a lookup thread be started later through uiHandler.postAtTime, posted with the thread as
     * its token so that onDestroy can remove it.
     */
    private static class ThreadStarter implements Runnable {
        private final Thread thread;

        ThreadStarter(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            thread.start();
        }
    }

    /**
     * Requeues stale cells each time connectivity comes up; registered only while the activity is
     * resumed.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String action = intent.getAction();

            // Ignores a missing service and broadcasts that report no connected or connecting
            // network.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (connMgr == null) {
                    return;
                }

                final NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                    return;
                }

                requeueStaleCells();
            }
        }
    }

    /**
     * msg.what is the result type and arg1 the cell id; obj holds a LatLng when a location was
     * found.
     */
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            int cellId = msg.arg1;

            // The thread entry goes first, whatever the result, so the cell can be looked up again
            // and the searching line clears.
            lookupThreads.remove(cellId);

            switch (type) {
                // Location found
                case 0:
                    // Success forgets the retry count and stores the position in both the database
                    // and the tracker.
                    retryCounts.remove(cellId);
                    LatLng location = (LatLng) msg.obj;
                    cellLookup.setLocation(cellId, location);
                    cellScanner.setLocation(cellId, location.latitude, location.longitude);
                    refreshUi();
                    break;
                // Lookup failed, retry while attempts remain
                case 1:
                    // Counts down from 5: each failure stores one fewer and puts the cell back on
                    // the queue; a failure at 0 marks the cell FAILED in database and tracker
                    // instead.
                    int tries = getRetryCount(cellId);
                    if (tries > 0) {
                        retryCounts.put(cellId, tries - 1);
                        CellInfo2 cell = cellScanner.findCell(cellId);
                        if (cell != null) {
                            pendingCells.add(cell);
                        }
                    } else {
                        retryCounts.remove(cellId);
                        cellLookup.setStatus(cellId, CellInfo2.TriState.FAILED);
                        cellScanner.setStatus(cellId, CellInfo2.TriState.FAILED);
                    }
                    break;
                // No location known for the cell
                case 2:
                    // The lookup answered without a position, so the cell is stored as UNKNOWN;
                    // queueCell then stops queueing it.
                    retryCounts.remove(cellId);
                    cellLookup.setStatus(cellId, CellInfo2.TriState.UNKNOWN);
                    refreshUi();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
