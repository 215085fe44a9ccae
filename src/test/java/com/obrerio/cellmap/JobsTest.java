package com.obrerio.cellmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import lookupserver.CellLocationServer;

/** One test for each job of the app, run from ActivityCellInfo as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final List<String> CELLS = Arrays.asList("23415, Vodafone UK",
            "LTE, 7000001, 1201, 234, 15, 101, -95",
            "GSM, 10101, 1200, 234, 15, 0, -71",
            "GSM, 10999, 1200, 234, 15, 0, -101");
    private CellLocationServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server("stubs/towers.csv");
        Host.cells(CELLS);
        ConsentInformation.getInstance(Host.app()).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String rows(android.app.Activity activity) {
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.cellList);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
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
        assertEquals("Cell Map", toolbar.getTitle().toString());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Operator: Vodafone UK", text(activity, R.id.operator));
        assertEquals("LTE", text(activity, R.id.textMode));
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help");
        assertTrue(help.getDialog().isShowing());
        // The map is ready: the permissions are asked for one at a time, coarse location first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The help dialog shows on the first run only.
        ActivityCellInfo second = Host.launch().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("help"));
    }
}
