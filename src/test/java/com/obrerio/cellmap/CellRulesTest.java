/*
 * Unit tests for the rules beneath the activity. They cover CellTracker turning telephony readings
 * into CellInfo2 rows, CellLookupThread replying through a Messenger, CellDatabase upserts,
 * statuses, trimming and schema upgrades, SignalHistory's fixed window of strengths, and AppUtils
 * text formatting. Telephony data comes from Host.cells or straight from Robolectric's
 * ShadowTelephonyManager, and NeighboursShadow answers neighbouring-cell queries from the shared
 * NEIGHBOURS list. The cell helper asserts one row's identity and strength and returns it so
 * callers can check active; last reads the newest strength.
 */
package com.obrerio.cellmap;

import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lookupserver.CellLocationServer;

@RunWith(RobolectricTestRunner.class)
public class CellRulesTest {
    /**
     * Static and shared by every test in the JVM, so the test that fills it clears it first.
     */
    static final List<NeighboringCellInfo> NEIGHBOURS = new ArrayList<>();

    @Implements(TelephonyManager.class)
    public static class NeighboursShadow extends ShadowTelephonyManager {
        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            return NEIGHBOURS;
        }
    }

    private static TelephonyManager phone() {
        return (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static CellInfo2 cell(List<CellInfo2> cells, int index, int id, int lac, int mcc, int mnc, int psc, int dbm) {
        CellInfo2 c = cells.get(index);
        assertEquals(id, c.cellId);
        assertEquals(lac, c.locationAreaCode);
        assertEquals(mcc, c.mobileCountryCode);
        assertEquals(mnc, c.mobileNetworkCode);
        assertEquals(psc, c.primaryScramblingCode);
        assertEquals(dbm, c.strength);
        return c;
    }

    /**
     * The newest reading is at the end of the array, as signalHistoryOrderWrapAndTrackerParcel
     * shows.
     */
    private static int last(int[] history) {
        return history[history.length - 1];
    }

    @Test
    public void refreshReadsEachCellTypeSkipsInvalidIdsAndActivatesFirstCell() {
        Host.grant();
        // An operator line and seven cells. The GSM cell with id 0 and the LTE cell with id
        // Integer.MAX_VALUE are skipped, leaving five rows in input order.
        Host.cells(Arrays.asList("31026, T-Mobile",
                "GSM, 0, 1200, 234, 15, 0, -60",
                "GSM, 10101, 1200, 234, 15, 0, -71",
                "CDMA, 4242, 17, 0, 0, 99, -90",
                "WCDMA, 10102, 1200, 234, 15, 300, -85",
                "LTE, 2147483647, 1201, 234, 15, 101, -95",
                "LTE, 7000001, 1201, 234, 15, 101, -95",
                "GSM, 10999, 1200, 234, 15, 0, -101"));
        // A GSM reading given as a positive number still ends up as -|dBm|.
        List<CellInfo> infos = phone().getAllCellInfo();
        // Edits the last cell, 10999, in place and reinstalls the list; the final assertions
        // expect -101 from this positive value.
        ReflectionHelpers.setField(((CellInfoGsm) infos.get(infos.size() - 1)).getCellSignalStrength(), "mRssi", 101);
        shadowOf(phone()).setAllCellInfo(infos);

        CellTracker tracker = new CellTracker(phone());
        tracker.refresh();
        List<CellInfo2> cells = tracker.getCells();
        assertEquals(5, cells.size());
        int gsmPsc = cells.get(0).primaryScramblingCode; // CellIdentityGsm has no PSC
        assertTrue(cell(cells, 0, 10101, 1200, 234, 15, gsmPsc, -71).active);
        assertFalse(cell(cells, 1, 4242, 17, 310, 26, 99, -90).active); // MCC/MNC from "31026"
        assertFalse(cell(cells, 2, 10102, 1200, 234, 15, 300, -85).active);
        assertFalse(cell(cells, 3, 7000001, 1201, 234, 15, 101, -95).active);
        assertFalse(cell(cells, 4, 10999, 1200, 234, 15, gsmPsc, -101).active);
        // cells.get(2) is the WCDMA reading, and its radioType comes out as NETWORK_TYPE_EDGE.
        assertEquals(NETWORK_TYPE_EDGE, cells.get(2).radioType);
        assertEquals(-71, last(tracker.getStrengths(10101)));
        assertEquals(-101, last(tracker.getSignalHistory())); // the last cell read
    }

    @Test
    @Config(shadows = NeighboursShadow.class)
    public void refreshFallsBackToNeighboursThenServingCell() {
        Host.grant();
        TelephonyManager phone = phone();
        shadowOf(phone).setNetworkOperator("23415");
        // An empty cell-info list forces refresh to fall back to the neighbour list; the operator
        // string supplies MCC 234 and MNC 15 for every neighbour.
        shadowOf(phone).setNetworkType(NETWORK_TYPE_EDGE);
        shadowOf(phone).setAllCellInfo(Collections.<CellInfo>emptyList());
        NEIGHBOURS.clear();
        NEIGHBOURS.add(new NeighboringCellInfo(20, "04B0277D", NETWORK_TYPE_GPRS)); // lac 1200, cid 10109
        NEIGHBOURS.add(new NeighboringCellInfo(99, "04B0277E", NETWORK_TYPE_EDGE)); // asu 99: unknown
        NEIGHBOURS.add(new NeighboringCellInfo(31, "FFFFFFFF", NETWORK_TYPE_GPRS)); // unknown cid
        NEIGHBOURS.add(new NeighboringCellInfo(31, "04B00000", NETWORK_TYPE_GPRS)); // cid 0

        CellTracker tracker = new CellTracker(phone);
        tracker.refresh();
        List<CellInfo2> cells = tracker.getCells();
        // Two of the four neighbours survive: the unknown id and id 0 are dropped, while the
        // unknown asu 99 still keeps its cell.
        assertEquals(2, cells.size());
        // Strength from asu: 2 * 20 - 113 = -73 dBm. The first neighbour is the active one.
        assertTrue(cell(cells, 0, 10109, 1200, 234, 15, cells.get(0).primaryScramblingCode, 2 * 20 - 113).active);
        // An unknown asu of 99 becomes 9999 rather than 2 * 99 - 113.
        assertFalse(cell(cells, 1, 10110, 1200, 234, 15, cells.get(1).primaryScramblingCode, 9999).active);

        // No cells and no neighbours: the serving cell from the cell location listener.
        NEIGHBOURS.clear();
        // Listening starts before the location and strength are set, so the listener records them
        // before the next refresh.
        tracker.startListening();
        // On an LTE-only network the GSM reading is unknown (99), so the LTE RSRP field serves.
        shadowOf(phone).setSignalStrength(new SignalStrength() {
            final int mLteRsrp = -95;
        });
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(1300, 20202);
        shadowOf(phone).setCellLocation(gsm);
        tracker.refresh();
        cells = tracker.getCells();
        assertEquals(1, cells.size());
        assertTrue(cell(cells, 0, 20202, 1300, 234, 15, cells.get(0).primaryScramblingCode, -95).active);

        // An invalid cell id (-1) keeps the last serving cell.
        shadowOf(phone).setCellLocation(new GsmCellLocation());
        tracker.refresh();
        assertEquals(20202, tracker.getCells().get(0).cellId);

        // setCellLocationData takes base station id 4242, coordinates 0 and 0, system id 99 and
        // network id 17. The row maps these to cell id 4242, LAC 17 and PSC 99, keeps MCC/MNC from
        // the operator and carries over the -95 reading.
        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(4242, 0, 0, 99, 17);
        shadowOf(phone).setCellLocation(cdma);
        tracker.refresh();
        cell(tracker.getCells(), 0, 4242, 17, 234, 15, 99, -95);
    }

    @Test
    public void lookupThreadRepliesFoundNotFoundAndError() throws Exception {
        // The lookup URL property is saved here and restored in the finally block, so later tests
        // see it unchanged.
        String saved = System.getProperty("cellmap.lookup.url");
        final List<Object[]> replies = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(new Object[]{msg.what, msg.arg1, msg.obj});
            }
        });
        CellLocationServer server = Host.server("stubs/towers.csv");
        try {
            // run() is called directly, so each lookup happens on the test thread; replies queue
            // on the main looper until idle() delivers them.
            new CellLookupThread(messenger, new CellInfo2(10101, 1200, 234, 15, 0, NETWORK_TYPE_EDGE, -71, 0)).run();
            new CellLookupThread(messenger, new CellInfo2(10999, 1200, 234, 15, 0, NETWORK_TYPE_EDGE, -71, 0)).run();
            server.stop();
            // With the server stopped, this third lookup cannot reach it and replies with the
            // error code.
            new CellLookupThread(messenger, new CellInfo2(10102, 1200, 234, 15, 0, NETWORK_TYPE_EDGE, -71, 0)).run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
            if (saved == null) {
                System.clearProperty("cellmap.lookup.url");
            } else {
                System.setProperty("cellmap.lookup.url", saved);
            }
        }
        // Reply codes: 0 means found, with the LatLng in obj; 2 means not found; 1 means error.
        // arg1 carries the cell id in every case.
        assertEquals(3, replies.size());
        assertEquals(0, replies.get(0)[0]);
        assertEquals(10101, replies.get(0)[1]);
        LatLng found = (LatLng) replies.get(0)[2];
        assertEquals(51.5074, found.latitude, 1e-9);
        assertEquals(-0.1278, found.longitude, 1e-9);
        assertArrayEquals(new Object[]{2, 10999, null}, replies.get(1));
        assertArrayEquals(new Object[]{1, 10102, null}, replies.get(2));
    }

    @Test
    public void databaseUpsertsStatusTrimAndDelete() {
        // A failed open leaves the empty results.
        File path = Host.app().getDatabasePath("Cells");
        // A directory at the database file's path makes open fail; every query then gives an empty
        // result: UNKNOWN status and zero counts.
        path.mkdirs();
        CellDatabase db = new CellDatabase(Host.app());
        db.open();
        assertFalse(db.isOpen());
        assertEquals(CellInfo2.TriState.UNKNOWN, db.getStatus(10101));
        assertEquals(0, db.countFailed());
        path.delete();
        db.open();
        // saveCell returns true when it inserts and false when it updates an existing row. The
        // second call overwrites LAC, type and PSC, and saveStrength likewise updates in place.
        assertTrue(db.saveCell(10101, NETWORK_TYPE_EDGE, 1200, 234, 15, 7));
        assertFalse(db.saveCell(10101, NETWORK_TYPE_GPRS, 1300, 234, 15, 8));
        assertFalse(db.saveStrength(10101, -71, 1000L));
        CellInfo2 c = db.loadCell(10101);
        assertEquals(1, db.count());
        assertEquals(1300, c.locationAreaCode);
        assertEquals(NETWORK_TYPE_GPRS, c.radioType);
        assertEquals(8, c.primaryScramblingCode);
        assertEquals(234, c.mobileCountryCode);
        assertEquals(15, c.mobileNetworkCode);
        assertEquals(-71, c.strength);
        assertEquals(1000L, c.timestamp);
        assertEquals(CellInfo2.TriState.FALSE, c.state);
        assertTrue(c.marked);
        // A saved cell without a location is FALSE and marked; setLocation then moves it to TRUE.
        assertEquals(CellInfo2.TriState.FALSE, db.getStatus(10101));

        assertFalse(db.setLocation(10101, new LatLng(51.5, -0.1)));
        assertEquals(CellInfo2.TriState.TRUE, db.getStatus(10101));
        c = db.loadCell(10101);
        assertEquals(51.5, c.latitude, 1e-9);
        assertEquals(-0.1, c.longitude, 1e-9);
        assertEquals(CellInfo2.TriState.TRUE, c.state);
        assertEquals(1300, c.locationAreaCode); // location save keeps the other columns

        assertTrue(db.setStatus(10102, CellInfo2.TriState.FAILED));
        assertEquals(1, db.countFailed());
        assertEquals(CellInfo2.TriState.FAILED, db.getStatus(10102));
        // An id never saved reads as FALSE once the database is open, unlike the UNKNOWN given by
        // the failed open above.
        assertEquals(CellInfo2.TriState.FALSE, db.getStatus(424242));
        assertNull(db.loadCell(424242));

        // Fifty-one new rows plus 10101 and 10102 make 53. The new rows have no time, so they are
        // the first ones trimmed on the next open.
        for (int id = 1; id <= 51; id++) {
            db.saveCell(id, NETWORK_TYPE_EDGE, 1, 2, 3, 4);
        }
        assertEquals(53, db.count());
        db.close();
        db = new CellDatabase(Host.app());
        db.open();
        // 53 rows: the 3 least recently seen are trimmed: 1, 2 and 3, first of the rows with no time.
        assertEquals(50, db.count());
        assertNull(db.loadCell(3));
        // Row 4, the first one past the trim, keeps its saved data.
        assertEquals(4, db.loadCell(4).primaryScramblingCode);
        assertEquals(CellInfo2.TriState.TRUE, db.getStatus(10101));
        assertTrue(db.deleteAll());
        assertEquals(0, db.count());
        // deleteAll reports false when there was nothing to delete.
        assertFalse(db.deleteAll());
        db.saveCell(-1, NETWORK_TYPE_EDGE, 1, 2, 3, 4);
        db.saveCell(5, NETWORK_TYPE_EDGE, 1, 2, 3, 4);
        db.close();
        db.open(); // rows with id -1 are dropped on open
        assertEquals(1, db.count());
        assertNull(db.loadCell(-1));
        db.close();
    }

    /**
     * Rebuilds the Cells database file by hand with an older table and version, then opens it
     * through CellDatabase so its upgrade runs on that file.
     */
    private static CellDatabase legacy(int version, String create, String insert) {
        Context context = Host.app();
        context.deleteDatabase("Cells");
        File file = context.getDatabasePath("Cells");
        file.getParentFile().mkdirs();
        // Created without CellDatabase, so only the version set below decides which upgrade path
        // runs.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(create);
        old.execSQL(insert);
        old.setVersion(version);
        old.close();
        CellDatabase db = new CellDatabase(context);
        db.open();
        return db;
    }

    /**
     * Checks the single upgraded row: kept coordinates, type, strength and time, LAC 0 and status
     * TRUE. It closes the database so the next legacy call can delete the file.
     */
    private static void located(CellDatabase db, int id, double lat, double lon, int type, int strength, long time) {
        assertEquals(1, db.count());
        CellInfo2 c = db.loadCell(id);
        assertEquals(lat, c.latitude, 1e-9);
        assertEquals(lon, c.longitude, 1e-9);
        assertEquals(type, c.radioType);
        assertEquals(strength, c.strength);
        assertEquals(time, c.timestamp);
        assertEquals(0, c.locationAreaCode);
        assertEquals(CellInfo2.TriState.TRUE, db.getStatus(id));
        db.close();
    }

    @Test
    public void helperUpgradesEveryOldVersionKeepingRows() {
        String v1 = "CREATE TABLE cells (_id integer primary key, lat float, lon float)";
        // Version 1 stores coordinates as integers in millionths of a degree: 51507400 reads back
        // as 51.5074. Missing columns take type 3, strength 9999 and time 0.
        located(legacy(1, v1, "INSERT INTO cells VALUES (10101, 51507400, -127800)"), 10101, 51.5074, -0.1278, 3, 9999, 0);
        // Version 2 has the same table but already holds degrees, so the values pass through
        // without scaling.
        located(legacy(2, v1, "INSERT INTO cells VALUES (10102, 51.512, -0.104)"), 10102, 51.512, -0.104, 3, 9999, 0);
        String v3 = "CREATE TABLE cells (_id integer primary key, lat float, lon float, "
                + "type INTEGER DEFAULT 3, lastTime INTEGER DEFAULT 0, lastStrength INTEGER DEFAULT 9999)";
        located(legacy(3, v3, "INSERT INTO cells VALUES (10103, 51.498, -0.15, 13, 1000, -80)"), 10103, 51.498, -0.15, 13, -80, 1000);
        // A negative version is the only one below 4 the switch does not name: the rows go.
        CellDatabase db = legacy(-1, v3, "INSERT INTO cells VALUES (10103, 51.498, -0.15, 13, 1000, -80)");
        assertEquals(0, db.count());
        db.saveCell(1, NETWORK_TYPE_EDGE, 2, 3, 4, 5); // the current schema
        assertEquals(2, db.loadCell(1).locationAreaCode);
        db.close();
    }

    @Test
    public void signalHistoryOrderWrapAndTrackerParcel() {
        // The window holds 20 values, filled with 9999 apart from the seed -50. addStrength pushes
        // entries one place towards index 0, so after -60 the array ends -50, -60.
        SignalHistory history = new SignalHistory(7, -50);
        history.addStrength(-60);
        int[] s = history.getStrengths();
        assertEquals(9999, s[0]);
        assertEquals(-50, s[18]);
        assertEquals(-60, s[19]);
        // Twenty-five more values overflow the 20 slots, and the oldest drop out. Of -50, -60 and
        // -1 to -25, only -6 to -25 remain, oldest first.
        for (int i = 1; i <= 25; i++) {
            history.addStrength(-i);
        }
        int[] expected = new int[20];
        for (int i = 0; i < 20; i++) {
            expected[i] = -(6 + i);
        }
        assertArrayEquals(expected, history.getStrengths());

        Host.grant();
        Host.cells(Arrays.asList("23415, Vodafone UK",
                "LTE, 7000001, 1201, 234, 15, 101, -95",
                "GSM, 10101, 1200, 234, 15, 0, -71"));
        CellTracker tracker = new CellTracker(phone());
        // Two refreshes, so each cell's history holds two real readings at indexes 18 and 19.
        tracker.refresh();
        tracker.refresh();
        Parcel parcel = Parcel.obtain();
        tracker.writeToParcel(parcel, 0);
        // Rewind to the start before reading back what writeToParcel wrote.
        parcel.setDataPosition(0);
        CellTracker copy = CellTracker.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.refresh(); // no telephony manager after unparcelling: nothing changes
        assertEquals(2, copy.getCells().size());
        // Order and the active flag survive parcelling: cell 7000001, read first, is still the
        // active one.
        cell(copy.getCells(), 0, 7000001, 1201, 234, 15, 101, -95);
        assertTrue(copy.getCells().get(0).active);
        cell(copy.getCells(), 1, 10101, 1200, 234, 15, tracker.getCells().get(1).primaryScramblingCode, -71);
        assertArrayEquals(tracker.getStrengths(7000001), copy.getStrengths(7000001));
        assertArrayEquals(tracker.getStrengths(10101), copy.getStrengths(10101));
        // Index 18 holds the first refresh's reading, so the copy kept both readings, not only the
        // latest.
        assertEquals(-71, copy.getStrengths(10101)[18]);
        assertArrayEquals(tracker.getSignalHistory(), copy.getSignalHistory());
        assertEquals(-71, copy.getSignalHistory()[18]);
    }

    @Test
    public void appUtilsFormats() {
        Context c = Host.app();
        // Uppercase hex, padded to at least four digits; longer values keep all their digits, and
        // -2 prints as its 32-bit two's complement.
        assertEquals("001A", AppUtils.toPaddedHex(26));
        assertEquals("12345", AppUtils.toPaddedHex(0x12345));
        assertEquals("FFFFFFFE", AppUtils.toPaddedHex(-2));

        // timeAgo takes Unix seconds. The extra two seconds in the cases below keep each value
        // clear of a unit boundary while the test runs.
        long now = System.currentTimeMillis() / 1000L;
        assertEquals("none", AppUtils.timeAgo(c, 0));
        assertEquals("30 secs ago", AppUtils.timeAgo(c, now - 30));
        assertEquals("5 mins ago", AppUtils.timeAgo(c, now - 5 * 60 - 2));
        assertEquals("3 hours ago", AppUtils.timeAgo(c, now - 3 * 3600 - 2));
        // One day and about an hour ago reads as yesterday rather than a number of days.
        assertEquals("yesterday", AppUtils.timeAgo(c, now - 86400 - 3661));
        assertEquals("3 days ago", AppUtils.timeAgo(c, now - 3 * 86400 - 2));

        // 9999 formats as "none"; the boolean decides whether " dBm" is appended.
        assertEquals("none", AppUtils.formatSignal(c, 9999, true));
        assertEquals("-71 dBm", AppUtils.formatSignal(c, -71, true));
        assertEquals("-71", AppUtils.formatSignal(c, -71, false));
        // Only the largest unit is reported: 1 h 5 min is not "5 mins ago".
        String hour = AppUtils.timeAgo(c, now - 65 * 60 - 2);
        assertEquals("1 hours ago", hour);
    }
}
