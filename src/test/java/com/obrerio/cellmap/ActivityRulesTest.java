package com.obrerio.cellmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lookupserver.CellLocationServer;

/** The rules and error paths under the jobs, run through ActivityCellInfo. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRulesTest {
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
        Host.launch();
        assertEquals("Location permission denied: cells cannot be read.", ShadowToast.getTextOfLatestToast());
        Host.grant();
        Host.cells(Arrays.asList("23415, Vodafone UK"));
        Host.pass(3);
        assertEquals("Waiting for radio, some devices are slow…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLookupsRetryThenFailUntilRefreshOrReconnect() throws Exception {
        // Nothing listens at the lookup address: every try fails.
        server = Host.server("stubs/towers.csv");
        server.stop();
        Host.cells(Arrays.asList("23415, Vodafone UK", "LTE, 7000001, 1201, 234, 15, 101, -95"));
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        Host.pass(20);
        CellDatabase db = new CellDatabase(activity);
        db.open();
        assertEquals(CellInfo2.TriState.FALSE, db.getStatus(7000001));
        Host.pass(12);
        assertEquals(1, db.countFailed());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isEnabled());

        // Regained connectivity looks the failed cell up again.
        server = Host.server("stubs/towers.csv");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pass(3);
        assertEquals(51.52, db.getLocation(7000001).latitude, 1e-6);
        assertEquals("1/1", JobsTest.text(activity, R.id.textInfo));

        // So does Refresh.
        db.setLocation(7000001, new LatLng(0, 0));
        db.setStatus(7000001, CellInfo2.TriState.FAILED);
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.pass(3);
        assertEquals(51.52, db.getLocation(7000001).latitude, 1e-6);
    }
}
