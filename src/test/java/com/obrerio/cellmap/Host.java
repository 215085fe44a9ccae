/*
 * Prepares the Robolectric world that the tests drive ActivityCellInfo through. cells() parses
 * text lines into CellInfo objects and installs them, with the operator and a network type, on the
 * shadow TelephonyManager. server() and grant() belong before launch(), so the activity starts
 * with the lookup address and permissions already in place. locate() feeds a GPS position to the
 * shadow LocationManager. map(), menu() and pass() each idle the main looper, so callbacks the
 * activity posted have run before the caller reads their effects. pass() also sleeps in real time
 * so lookup threads get to answer.
 */
package com.obrerio.cellmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import lookupserver.CellLocationServer;

/**
 * The Android host's part for the start and the tests: the phone's cells on Robolectric's
 * telephony, the user's permissions, the location server stand-in, and time passing.
 */
final class Host {
    /**
     * grant() grants all three at once; without it the activity has to request them itself, as the
     * start test shows.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the location server stand-in on 127.0.0.1 and points the lookups at it. */
    static CellLocationServer server(String towersFile) throws Exception {
        CellLocationServer server = new CellLocationServer(towersFile, 0);
        // A JVM-wide property, so it outlives the test; each call replaces the previous server's
        // address.
        System.setProperty("cellmap.lookup.url", server.url());
        return server;
    }

    /**
     * Gives the phone the cells of the lines: first "operator code, name" (23415, Vodafone), then
     * one a cell: type (GSM, CDMA, WCDMA, LTE), cell id, LAC or TAC, MCC, MNC, PSC or PCI, dBm.
     */
    static void cells(List<String> lines) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Splits on commas with any spaces around them: "23415, Vodafone UK" gives code 23415 and
        // the name that follows; a line with no comma leaves the name empty.
        String[] operator = lines.get(0).split("\\s*,\\s*");
        shadowOf(telephony).setNetworkOperator(operator[0]);
        shadowOf(telephony).setNetworkOperatorName(operator.length > 1 ? operator[1] : "");
        List<CellInfo> cells = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // Blank lines and comment lines are skipped; the '#' must be the very first character,
            // since only the blank check trims.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                cells.add(cell(line));
            }
        }
        // An operator line alone installs an empty list, which is how a test takes the cells away.
        shadowOf(telephony).setAllCellInfo(cells);
        // The phone's network type is that of its first cell.
        if (lines.size() > 1) {
            shadowOf(telephony).setNetworkType(networkType(lines.get(1).split("\\s*,\\s*")[0]));
        }
    }

    /**
     * GSM counts as EDGE; any name not listed, LTE included, maps to NETWORK_TYPE_LTE.
     */
    static int networkType(String radio) {
        switch (radio) {
            case "GSM":
                return TelephonyManager.NETWORK_TYPE_EDGE;
            case "CDMA":
                return TelephonyManager.NETWORK_TYPE_CDMA;
            case "WCDMA":
                return TelephonyManager.NETWORK_TYPE_UMTS;
            default:
                return TelephonyManager.NETWORK_TYPE_LTE;
        }
    }

    static void grant() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    static CellInfo cell(String line) {
        // Fields are type, id, LAC or TAC, MCC, MNC, PSC or PCI, dBm; fewer than seven, or a
        // non-integer numeric field, throws before the switch. "LTE, 7000001, 1201, 234, 15, 101,
        // -95" gives CI 7000001, TAC 1201, PCI 101 and RSRP -95, with MCC and MNC kept as strings.
        String[] f = line.trim().split("\\s*,\\s*");
        int cid = Integer.parseInt(f[1]);
        int lac = Integer.parseInt(f[2]);
        int psc = Integer.parseInt(f[5]);
        int dbm = Integer.parseInt(f[6]);
        switch (f[0]) {
            case "GSM":
                // Every built cell is marked registered. GSM ignores the PSC field and takes the
                // dBm as RSSI, as WCDMA does; LTE takes it as RSRP.
                return CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(lac).setMcc(f[3]).setMnc(f[4]).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build()).build();
            case "WCDMA":
                return CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(cid).setLac(lac).setPsc(psc).setMcc(f[3]).setMnc(f[4]).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(dbm).build()).build();
            case "LTE":
                return CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(cid).setTac(lac).setPci(psc).setMcc(f[3]).setMnc(f[4]).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build()).build();
            case "CDMA":
                // Robolectric has no CDMA builder; the framework's own constructors serve. The MCC and
                // MNC of a CDMA cell come from the operator code.
                CellInfoCdma cdma = new CellInfoCdma();
                // The LAC field becomes the network id, PSC the system id and the cell id the base
                // station id; Integer.MAX_VALUE marks both coordinates unavailable.
                cdma.setCellIdentity(new CellIdentityCdma(lac, psc, cid, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null));
                // The same dBm serves as both CDMA and EVDO strength, with fixed Ec/Io and SNR
                // values.
                cdma.setCellSignalStrength(new CellSignalStrengthCdma(dbm, -10, dbm, -10, 5));
                return cdma;
            default:
                // A misspelt type fails the test during setup instead of yielding no cell.
                throw new IllegalArgumentException("unknown radio type " + f[0]);
        }
    }

    static ActivityController<ActivityCellInfo> launch() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and first-run work exist on return.
        return Robolectric.buildActivity(ActivityCellInfo.class).setup();
    }

    /** Gives the location manager a GPS fix, as the device's location. */
    static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time so the position reads as fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The map stand-in of the activity's map fragment. */
    static GoogleMap map(ActivityCellInfo activity) {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final; it stays null if the callback has not run.
        final GoogleMap[] map = {null};
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // Runs the posted getMapAsync callback before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Taps a menu item and returns the dialog it opens. */
    static Dialog menu(ActivityCellInfo activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // This is the newest dialog anywhere, so an item that opens none yields an older one; the
        // help test resets ShadowDialog before calling this.
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the main looper's clock and real time pass, so lookup threads can answer. */
    static void pass(double seconds) throws InterruptedException {
        // Each step sleeps 50 ms of real time and advances the looper 250 ms, four steps a second:
        // pass(3) takes 12 steps, 0.6 s real and 3 s of looper time; pass(0) takes none and only
        // idles.
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Runs whatever became due at the final clock position.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
