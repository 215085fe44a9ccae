/*
 * Robolectric tests that run ActivityCellInfo end to end through the Host helper: stubbed cell
 * lines, permissions granted or still pending, a local lookup server, and a looper clock stepped
 * with Host.pass. setUp installs the shared cell set from JobsTest and marks ad consent as
 * personalised; only consentAnswers resets it to unknown to reach the consent dialog. Each test
 * launches the activity, advances time and then checks toasts, database rows, menu state, map
 * shapes, dialogs or exported files.
 */
package com.obrerio.cellmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obrerio.filebrowser.ExportType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import lookupserver.CellLocationServer;

/** The rules and error paths under the jobs, run through ActivityCellInfo. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRulesTest {
    /**
     * Set only by tests that start a lookup server; tearDown stops it even when an assertion fails
     * partway through.
     */
    private CellLocationServer server;

    @Before
    public void setUp() {
        Host.cells(JobsTest.CELLS);
        ConsentInformation.getInstance(Host.app()).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void scanNeedsPermissionAndCells() throws Exception {
        // Launch without granting any permission first: the activity reports the denial in a
        // toast.
        Host.launch();
        assertEquals("Location permission denied: cells cannot be read.", ShadowToast.getTextOfLatestToast());
        Host.grant();
        // An operator line with no cell lines; three Host.pass steps later, the activity still
        // shows the waiting toast.
        Host.cells(Arrays.asList("23415, Vodafone UK"));
        Host.pass(3);
        assertEquals("Waiting for radio, some devices are slow…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLookupsRetryThenFailUntilRefreshOrReconnect() throws Exception {
        // Nothing listens at the lookup address: every try fails.
        server = Host.server("stubs/towers.csv");
        // Stopped straight after it starts, so lookups during the first phase get no answer.
        server.stop();
        Host.cells(Arrays.asList("23415, Vodafone UK", "LTE, 7000001, 1201, 234, 15, 101, -95"));
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(20);
        CellDatabase db = new CellDatabase(activity);
        db.open();
        // Twenty steps are not enough to give up: the cell is still FALSE (not located). Only
        // after twelve more steps is it counted as failed.
        assertEquals(CellInfo2.TriState.FALSE, db.getStatus(7000001));
        Host.pass(12);
        assertEquals(1, db.countFailed());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called by hand so the toolbar menu reflects the failed count;
        // Refresh is enabled while a failed cell exists.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isEnabled());

        // Regained connectivity looks the failed cell up again.
        server = Host.server("stubs/towers.csv");
        // The connectivity broadcast alone is what triggers the new lookup; no menu action is
        // involved.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pass(3);
        assertEquals(51.52, db.getLocation(7000001).latitude, 1e-6);
        assertEquals("1/1", JobsTest.text(activity, R.id.textInfo));

        // So does Refresh.
        db.setLocation(7000001, new LatLng(0, 0));
        // With the location zeroed above and the status set to FAILED, Refresh has a failed cell
        // to look up again.
        db.setStatus(7000001, CellInfo2.TriState.FAILED);
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.pass(3);
        assertEquals(51.52, db.getLocation(7000001).latitude, 1e-6);
    }

    /** The system's answer to the pending request: the permission granted. */
    private static void grantRequested(ActivityCellInfo activity) {
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        shadowOf(Host.app()).grantPermissions(permission);
        // Clears the flag Activity keeps while a permission request is outstanding; otherwise the
        // activity's next requestPermissions call would be dropped.
        ReflectionHelpers.setField(android.app.Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // Request code 0, and result 0, which is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(0, new String[]{permission}, new int[]{0});
    }

    @Test
    public void permissionsAreAskedOneAtATimeWithARationale() throws Exception {
        ActivityCellInfo activity = Host.launch().get();
        // Launch requests only the first permission.
        assertEquals(Host.PERMISSIONS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // With a rationale due for the second permission, granting the first does not request it
        // right away. A snackbar explains first, and the last request stays the first permission
        // until the snackbar action is clicked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Host.PERMISSIONS[1], true);
        grantRequested(activity);
        Host.pass(1);
        assertEquals(Host.PERMISSIONS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        TextView rationale = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Fine location is needed for the map, the path and the compass.", rationale.getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Host.PERMISSIONS[1], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantRequested(activity);
        // Granting the second permission moves straight on to the third, and the map's my-location
        // layer is then enabled.
        assertEquals(Host.PERMISSIONS[2], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Host.map(activity).isMyLocationEnabled());
    }

    @Test
    public void mapShapesFollowZoomSelectionAndPath() throws Exception {
        server = Host.server("stubs/towers.csv");
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.locate(51.5, -0.1);
        Host.pass(3);
        // The first polyline runs from the device fix set by Host.locate to the active cell's
        // looked-up position.
        GoogleMap map = Host.map(activity);
        // Plot path joins the device and the active cell.
        assertEquals(2, map.getPolylines().size());
        assertEquals(Arrays.asList(new LatLng(51.5, -0.1), new LatLng(51.52, -0.09)), map.getPolylines().get(0).getPoints());

        // Circles shrink as the map zooms in.
        double radius = map.getCircles().get(0).getRadius();
        // One zoom level up must halve the radius, e.g. 400 m becomes 200 m; pass(0) lets the
        // camera-change work run before the radius is read.
        map.gesture(map.getCameraPosition().target, map.getCameraPosition().zoom + 1);
        Host.pass(0);
        assertEquals(radius / 2, map.getCircles().get(0).getRadius(), 1e-3);

        // A tap near a located cell opens its window; a long press also centres it.
        map.click(new LatLng(51.5075, -0.1277));
        assertEquals(new LatLng(51.5074, -0.1278), map.getInfoWindowMarker().getPosition());
        map.longClick(new LatLng(51.5201, -0.0901));
        assertEquals(new LatLng(51.52, -0.09), map.getCameraPosition().target);
        assertEquals(new LatLng(51.52, -0.09), map.getInfoWindowMarker().getPosition());

        // The long press turned auto zoom off; the follow button turns it on to fit every located
        // cell, then off again.
        ImageButton follow = (ImageButton) activity.findViewById(R.id.follow);
        // ic_block marks auto zoom as off after the long press; each click on the button toggles
        // the icon.
        assertEquals(R.drawable.ic_block, shadowOf(follow.getDrawable()).getCreatedFromResId());
        follow.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertEquals("Auto zoom: all cells", ShadowToast.getTextOfLatestToast());
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        // Fitting all located cells means both known cell positions lie inside the visible bounds.
        assertTrue(view.contains(new LatLng(51.52, -0.09)) && view.contains(new LatLng(51.5074, -0.1278)));
        follow.performClick();
        assertEquals(R.drawable.ic_block, shadowOf(follow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsCancelKeepsTheOldValues() throws Exception {
        ActivityCellInfo activity = Host.launch().get();
        AlertDialog dialog = (AlertDialog) Host.menu(activity, R.id.settings);
        ((Spinner) dialog.findViewById(R.id.units)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.plotPath)).setChecked(false);
        // Pending UI work runs before Cancel, so the dialog has already seen the changed spinner
        // and checkbox before discarding them.
        Host.pass(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pass(0);
        AppSettings settings = new AppSettings(activity);
        // Both values read back true, the values before the dialog, so Cancel stored neither
        // change.
        assertTrue(settings.metric && settings.plotPath);
    }

    @Test
    public void exportFormats() throws Exception {
        server = Host.server("stubs/towers.csv");
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(3);
        SharedPreferences.Editor settings = activity.getSharedPreferences("Settings", 0).edit();
        // Decimal display is selected before exporting, and pass(0) lets the change reach the
        // activity before the files are written.
        settings.putBoolean("hexDisplay", false).commit();
        Host.pass(0);
        File dir = new File(Host.app().getFilesDir(), "export");
        dir.mkdirs();
        // The browser dialog is bypassed and onFileSelected is called directly; the extension
        // argument alone chooses between CSV and KML output.
        activity.onFileSelected(new File(dir, "cells.csv"), ExportType.EXPORT, ".csv");
        List<String> csv = Files.readAllLines(new File(dir, "cells.csv").toPath());
        assertTrue(csv.get(1), csv.get(1).startsWith("10101, LTE, -71, 51.507400, -0.127800, "));
        assertTrue(csv.get(1), csv.get(1).endsWith(", 1200, 234, 15, 2147483647"));
        // A cell with no location is written with null for both coordinates.
        assertTrue(csv.get(2), csv.get(2).startsWith("10999, LTE, -101, null, null, "));

        activity.onFileSelected(new File(dir, "cells.kml"), ExportType.EXPORT, ".kml");
        String kml = new String(Files.readAllBytes(new File(dir, "cells.kml").toPath()));
        // Splitting on the tag gives one more piece than there are tags, so 3 pieces minus 1 means
        // two placemarks.
        assertEquals(2, kml.split("<Placemark>").length - 1);
        assertTrue(kml.contains("<name>Cell: 2775</name>") && kml.contains("<coordinates>-0.127800,51.507400</coordinates>"));
        assertFalse(kml.contains("2AF7"));
    }

    @Test
    public void consentAnswers() throws Exception {
        ActivityCellInfo activity = Host.launch().get();
        // With consent personalised, the ad request carries no AdMob network-extras bundle.
        assertNull(((AdView) activity.findViewById(R.id.adView)).getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        ConsentInformation.getInstance(Host.app()).setConsentStatus(ConsentStatus.UNKNOWN);
        activity = Host.launch().get();
        // Choosing item 2 of the consent list starts a market link and finishes the activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.pass(0);
        assertEquals("market://details?id=com.obrerio.cellmap.adfree", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        activity = Host.launch().get();
        // Cancelling the consent dialog does not finish the activity; it shows a refusal dialog,
        // and only that dialog's OK finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.pass(0);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Without consent this app will not run", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        assertTrue(activity.isFinishing());
    }
}
