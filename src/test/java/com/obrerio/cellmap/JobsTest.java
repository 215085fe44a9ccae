/*
 * Checks each job of the cell map app end to end, launching ActivityCellInfo through Host and
 * reading results from its views, dialogs, map, cache database and started intents. setUp gives
 * every test a fresh lookup server on the towers file, the three CELLS and personalised ad
 * consent, and tearDown stops that server. Tests that need lookups grant permissions before
 * launch, then call Host.pass so the lookup threads answer and the posted updates run before
 * anything is asserted. The static helpers read view text, list rows, table cells, folder entries,
 * rendered bitmaps and the count of GPS location requests.
 */
package com.obrerio.cellmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.obrerio.compass.CompassFragment;
import com.obrerio.compass.ViewCompass;

import lookupserver.CellLocationServer;

/** One test for each job of the app, run from ActivityCellInfo as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Operator line, then an LTE cell that sets the network type, then two GSM cells; in hex the
     * ids are 0x6ACFC1 for 7000001 and 0x2775 for 10101. The tests expect the LTE cell and the
     * first GSM cell to be located, and 10999 not.
     */
    static final List<String> CELLS = Arrays.asList("23415, Vodafone UK",
            "LTE, 7000001, 1201, 234, 15, 101, -95",
            "GSM, 10101, 1200, 234, 15, 0, -71",
            "GSM, 10999, 1200, 234, 15, 0, -101");
    /**
     * Started anew in each setUp and stopped in tearDown.
     */
    private CellLocationServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server("stubs/towers.csv");
        Host.cells(CELLS);
        // adsAndConsent switches this to UNKNOWN to test the consent form.
        ConsentInformation.getInstance(Host.app()).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String text(android.app.Activity activity, int id) {
        // Casts to TextView, so the id must name one.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String rows(android.app.Activity activity) {
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.cellList);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only TextView children count; any other view in the list is skipped. Each row ends
            // in a newline, and an empty list gives "".
            if (list.getChildAt(i) instanceof TextView) {
                rows.append(((TextView) list.getChildAt(i)).getText()).append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void start() {
        ActivityCellInfo activity = Host.launch().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The operator name comes from the first line of CELLS and the mode from its first cell,
        // LTE.
        assertEquals("Cell Map", toolbar.getTitle().toString());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Operator: Vodafone UK", text(activity, R.id.operator));
        assertEquals("LTE", text(activity, R.id.textMode));
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help");
        // No permissions were granted in this test, so besides showing help the activity asks for
        // them.
        assertTrue(help.getDialog().isShowing());
        // The map is ready: the permissions are asked for one at a time, coarse location first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The help dialog shows on the first run only.
        ActivityCellInfo second = Host.launch().get();
        // Same test, so the first run's record persists and the second launch skips help.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("help"));
    }

    @Test
    public void scanCells() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        // Three seconds of looper time lets the lookups answer before rows are read.
        Host.pass(3);
        String rows = rows(activity);
        // Ids show in hex by default: 7000001 appears as 6ACFC1.
        assertTrue(rows, rows.contains("Cell: 6ACFC1"));
        assertTrue(rows, rows.contains("Type: LTE"));
        // The -71 given for GSM cell 10101 in CELLS shows as RSSI.
        assertTrue(rows, rows.contains("RSSI: -71 dBm"));
        // Each cell's row text spans three lines, so nine lines mean three cells.
        assertEquals(3, rows.split("\n").length / 3);
        CellDatabase db = new CellDatabase(activity);
        db.open();
        // All three cells go into the cache database, located or not.
        assertEquals(3, db.count());
    }

    @Test
    public void lookUpCellPositions() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(3);
        CellDatabase db = new CellDatabase(activity);
        db.open();
        // Coordinates of the LTE cell as the lookup server answered them.
        assertEquals(51.52, db.getLocation(7000001).latitude, 1e-6);
        assertEquals(-0.09, db.getLocation(7000001).longitude, 1e-6);
        // 10101 is found; 10999 stays UNKNOWN.
        assertEquals(CellInfo2.TriState.TRUE, db.getStatus(10101));
        assertEquals(CellInfo2.TriState.UNKNOWN, db.getStatus(10999));
        // Two located cells against three current ones; cacheAcrossRuns reads 2/0 when the phone
        // reports no cells.
        assertEquals("2/3", text(activity, R.id.textInfo));
        // One marker for each located cell.
        assertEquals(2, Host.map(activity).getMarkers().size());
    }

    @Test
    public void map() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(3);
        GoogleMap map = Host.map(activity);
        assertEquals(2, map.getMarkers().size());
        assertEquals(2, map.getGroundOverlays().size());
        assertEquals(3, map.getCircles().size());
        // The camera fits both located cells.
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        // 51.5074, -0.1278 is where GSM cell 10101 sits, as the cache and export tests also show.
        assertTrue(view.contains(new LatLng(51.52, -0.09)) && view.contains(new LatLng(51.5074, -0.1278)));

        activity.findViewById(R.id.overlay).performClick();
        // One click gives hybrid; two long clicks from there land on terrain.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.overlay).performLongClick();
        activity.findViewById(R.id.overlay).performLongClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        activity.findViewById(R.id.follow).performLongClick();
        // A long click on follow centres on the active LTE cell.
        assertEquals("Auto zoom: active cell", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(51.52, -0.09), map.getCameraPosition().target);
        // A gesture on the map ends auto zoom.
        map.gesture(new LatLng(40, -74), 10);
        assertEquals("Auto zoom off", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.view).performClick();
        // The view button shows the cell list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollList).getVisibility());
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.cellList);
        // The first row is GSM cell 10101 (hex 2775): a click opens its info window, a long click
        // centres the camera on it.
        list.getChildAt(0).performClick();
        assertEquals(new LatLng(51.5074, -0.1278), map.getInfoWindowMarker().getPosition());
        String window = ((TextView) map.getInfoWindowView().findViewById(R.id.cellInfo)).getText().toString();
        assertTrue(window, window.startsWith("Cell: 2775") && window.contains("RSSI: -71 dBm"));
        list.getChildAt(0).performLongClick();
        assertEquals(new LatLng(51.5074, -0.1278), map.getCameraPosition().target);
    }

    @Test
    public void settings() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(3);
        // The format spinner's first entry turns hex display off, as the last two assertions show.
        AlertDialog dialog = (AlertDialog) Host.menu(activity, R.id.settings);
        ((Spinner) dialog.findViewById(R.id.format)).setSelection(0);
        ((CheckBox) dialog.findViewById(R.id.screenOn)).setChecked(true);
        // Lets the spinner and checkbox listeners run before OK is pressed.
        Host.pass(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        assertEquals("settings updated", ShadowToast.getTextOfLatestToast());
        // Decimal ids now: 7000001 rather than 6ACFC1.
        assertTrue(rows(activity), rows(activity).contains("Cell: 7000001"));
        // The screen-on setting sets the keep-screen-on window flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(new AppSettings(activity).hexDisplay);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compass() throws Exception {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // Added before launch, so the activity and compass find both sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        // The device position the compass takes as its own location.
        Host.locate(51.5, -0.1);
        Host.pass(3);
        shadowOf(activity).clickMenuItem(R.id.compass);
        Host.pass(0);
        CompassFragment fragment = (CompassFragment) activity.getSupportFragmentManager().findFragmentByTag("compass");
        // The points reach the fragment through its arguments.
        List<ViewCompass.CompassPoint> points = fragment.getArguments().getParcelableArrayList("points");
        assertEquals(3, points.size());
        // Sorted as the activity sorts them: the active LTE cell, highlighted, last.
        assertEquals(new LatLng(51.52, -0.09), points.get(2).position);
        assertTrue(points.get(2).highlighted);
        ViewCompass compass = (ViewCompass) fragment.getDialog().findViewById(R.id.compass);
        assertEquals(51.5, compass.getLocation().getLatitude(), 1e-6);
        // A mode set after layout renders the dial again, as a compass laid out in that mode has it.
        ViewCompass laidOut = new ViewCompass(activity, null);
        laidOut.setMode(ViewCompass.CompassMode.COMPASS);
        laidOut.layout(0, 0, compass.getWidth(), compass.getHeight());
        compass.setMode(ViewCompass.CompassMode.COMPASS);
        // Comparing pixels relies on NATIVE graphics mode, which renders real pixels.
        assertTrue(draw(laidOut).sameAs(draw(compass)));

        Bitmap before = draw(compass);
        // Repeated gravity and magnetic readings give the compass a heading, so its drawing
        // changes.
        for (int i = 0; i < 25; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build());
        }
        assertFalse(before.sameAs(draw(compass)));

        // Stopped while its location client still connects, a compass asks for no updates.
        int listening = gpsRequests(activity);
        ViewCompass directions = new ViewCompass(activity, null);
        directions.setMode(ViewCompass.CompassMode.DIRECTIONS);
        directions.start();
        directions.stop();
        Host.pass(0);
        assertEquals(listening, gpsRequests(activity));
    }

    static int gpsRequests(Context context) {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Counts the GPS provider's active requests on the shadow LocationManager; tests compare
        // counts before and after an action.
        return shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    static Bitmap draw(View view) {
        // The view must be laid out: zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void cache() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        // A device position first, so the cache dialog has a point to measure distances from.
        Host.locate(51.5074, -0.1278);
        Host.pass(3);
        int listening = gpsRequests(activity);
        shadowOf(activity).clickMenuItem(R.id.cache);
        Host.pass(3);
        // Opening the cache dialog adds one GPS request.
        assertEquals(listening + 1, gpsRequests(activity));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cache")).getDialog();
        TableLayout table = (TableLayout) dialog.findViewById(R.id.tableCache);
        assertEquals("Distance (km)", ((TextView) dialog.findViewById(R.id.distance)).getText().toString());
        // A header row and one row for each of the three cached cells.
        assertEquals(4, table.getChildCount());
        // The first three columns of the 10101 row, each followed by a space.
        assertEquals("2775 LTE -71 ", cells((TableRow) table.getChildAt(1), 4));
        // The next row's fifth column is empty, unlike those of the located rows.
        assertEquals("", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(4)).getText().toString());
        TableRow lte = (TableRow) table.getChildAt(3);
        assertEquals("6ACFC1 LTE -95 ", cells(lte, 4));
        // The LTE row's fifth and sixth columns hold 3 and 61.9.
        assertEquals("3", ((TextView) lte.getChildAt(4)).getText().toString());
        assertEquals("61.9", ((TextView) lte.getChildAt(5)).getText().toString());
        // Dismissed, the dialog's location client stops its updates.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        assertEquals(listening, gpsRequests(activity));
    }

    static String cells(TableRow row, int count) {
        // Joins the first count-1 columns, each with a trailing space; count 4 gives three
        // columns.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count - 1; i++) {
            text.append(((TextView) row.getChildAt(i)).getText()).append(' ');
        }
        return text.toString();
    }

    @Test
    public void clearCache() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(3);
        AlertDialog dialog = (AlertDialog) Host.menu(activity, R.id.clear);
        // The message counts the cached locations: all three cells.
        assertEquals("Clear 3 locations from the cache?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        CellDatabase db = new CellDatabase(activity);
        db.open();
        assertEquals(0, db.count());
        // The list is empty after clearing.
        assertEquals("", rows(activity));
    }

    @Test
    public void export() throws Exception {
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(3);
        ((AlertDialog) Host.menu(activity, R.id.export)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        AlertDialog browser = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filebrowser")).getDialog();
        TextView name = (TextView) browser.findViewById(R.id.fileName);
        // Default file name.
        assertEquals("cells", name.getText().toString());
        // Into a folder and back up, then a name that already has its extension.
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Created before browsing, so the folder appears in the list.
        new File(documents, "maps").mkdirs();
        ListView folders = (ListView) browser.findViewById(R.id.folders);
        // Item 0 leads from the starting folder to one whose first entry is ".."; from there
        // Documents and then maps are picked by name.
        folders.performItemClick(null, 0, 0);
        assertEquals("..", items(folders).get(0));
        folders.performItemClick(null, items(folders).indexOf("Documents"), 0);
        folders.performItemClick(null, items(folders).indexOf("maps"), 0);
        assertEquals(new File(documents, "maps").getAbsolutePath(), ((TextView) browser.findViewById(R.id.folder)).getText().toString());
        // A name already ending in .csv is kept as is, giving mine.csv.
        name.setText("mine.csv");
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        File file = new File(documents, "maps/mine.csv");
        List<String> lines = Files.readAllLines(file.toPath());
        // The header ends in a space.
        assertEquals("Id, Type, Strength, Lat, Lon, Seen, LAC, MCC, MNC, PSC ", lines.get(0));
        // Header plus one line per cell.
        assertEquals(4, lines.size());
        // 10101 in hex, then the position with six decimals.
        assertTrue(lines.get(1), lines.get(1).startsWith("0x2775, LTE, -71, 51.507400, -0.127800, "));
        // LAC 1200, MCC 234 and MNC 15 in hex; the PSC shows as 0x7FFFFFFF, Integer.MAX_VALUE,
        // because Host.cell sets no PSC on a GSM cell.
        assertTrue(lines.get(1), lines.get(1).endsWith(", 0x4B0, 0xEA, 0xF, 0x7FFFFFFF"));
    }

    static List<Object> items(ListView list) {
        // Collects every adapter entry so tests can find folders by name.
        List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void help() throws Exception {
        ActivityCellInfo activity = Host.launch().get();
        // Clears the first-run help dialog so Host.menu returns the one the menu opens.
        ShadowDialog.reset();
        TextView text = (TextView) Host.menu(activity, R.id.help).findViewById(R.id.helpText);
        assertTrue(text.getText().toString().startsWith("Cell map"));
        // Exactly one link span, made tappable by LinkMovementMethod.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void about() throws Exception {
        ActivityCellInfo activity = Host.launch().get();
        Dialog dialog = Host.menu(activity, R.id.about);
        assertEquals("Cell Map\nv1.7.2", text(dialog, R.id.name));
        assertTrue(text(dialog, R.id.eula).startsWith("End user licence agreement"));
    }

    static String text(Dialog dialog, int id) {
        // Dialog counterpart of text(Activity, int).
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneSettingsAdFreeDonate() {
        ActivityCellInfo activity = Host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.settings_phone);
        // Each menu item starts an activity; getNextStartedActivity hands them back in order.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.adfree);
        assertEquals("market://details?id=com.obrerio.cellmap.adfree", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.donate);
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("http://obrerio.com/donate", donate.getDataString());
    }

    @Test
    public void adsAndConsent() throws Exception {
        // Unknown consent: no ad request until the user answers the form.
        ConsentInformation.getInstance(Host.app()).setConsentStatus(ConsentStatus.UNKNOWN);
        ActivityCellInfo activity = Host.launch().get();
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        assertNull(adView.getLoadedRequest());
        android.app.AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Non-personalised ads", form.getListView().getAdapter().getItem(1));
        // Item 1 is non-personalised; the choice is stored, and the ad request then carries npa
        // set to "1".
        shadowOf(form).clickOnItem(1);
        Host.pass(0);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(Host.app()).getConsentStatus());
        assertEquals("1", adView.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void cacheAcrossRuns() throws Exception {
        Host.grant();
        ActivityController<ActivityCellInfo> first = Host.launch();
        Host.pass(3);
        // The cache database outlives the destroyed activity.
        first.pause().stop().destroy();
        // The phone now reports no cells, only the operator.
        Host.cells(Arrays.asList("23415, Vodafone UK"));
        ActivityCellInfo activity = Host.launch().get();
        // Moves the map near the cached positions before the cached rows are checked.
        Host.map(activity).gesture(new LatLng(51.51, -0.11), 11);
        Host.pass(3);
        String rows = rows(activity);
        assertTrue(rows, rows.contains("Cell: 6ACFC1 (cached)") && rows.contains("Cell: 2775 (cached)"));
        // Two located cells, none current.
        assertEquals("2/0", text(activity, R.id.textInfo));
    }

    @Test
    public void rotation() throws Exception {
        Host.grant();
        ActivityController<ActivityCellInfo> controller = Host.launch();
        Host.pass(3);
        ActivityCellInfo activity = controller.get();
        // State that recreation must keep: hybrid map, follow toggled, list shown, info window on
        // the first row.
        activity.findViewById(R.id.overlay).performClick();
        activity.findViewById(R.id.follow).performClick();
        activity.findViewById(R.id.view).performClick();
        ((LinearLayout) activity.findViewById(R.id.cellList)).getChildAt(0).performClick();
        String rows = rows(activity);

        // recreate() destroys and rebuilds the activity from its saved state.
        controller.recreate();
        Host.pass(0);
        activity = controller.get();
        GoogleMap map = Host.map(activity);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // One click left the follow button on the ic_block icon.
        assertEquals(R.drawable.ic_block, shadowOf(((ImageButton) activity.findViewById(R.id.follow)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollList).getVisibility());
        assertEquals(new LatLng(51.5074, -0.1278), map.getInfoWindowMarker().getPosition());
        // The same rows as before recreation.
        assertEquals(rows, rows(activity));

        // The restored tracker listens: with no cells from getAllCellInfo, the list falls back to
        // the serving cell that the phone reports after recreation.
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Empty cell info plus a GSM serving cell with LAC 1200 and id 0xD05 (3333), which the
        // list shows zero-padded as 0D05.
        shadowOf(telephony).setAllCellInfo(Collections.emptyList());
        GsmCellLocation serving = new GsmCellLocation();
        serving.setLacAndCid(1200, 0xD05);
        shadowOf(telephony).setCellLocation(serving);
        Host.pass(3);
        assertTrue(rows(activity), rows(activity).contains("Cell: 0D05"));
        // Paused, no tracker is left listening: the one that onResume started was stopped when
        // the restored one took its place.
        controller.pause();
        // getListenersForFlags is called on the shadow through reflection; an empty result means
        // no cell-location listener remains.
        assertFalse(ReflectionHelpers.<Iterable<?>>callInstanceMethod(shadowOf(telephony), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CELL_LOCATION)).iterator().hasNext());
    }
}
