/*
 * Queues runtime permission requests and handles them one at a time. Each resume call takes the
 * head of the queue: a permission already granted is skipped and the next one tried at once,
 * otherwise it shows a Snackbar rationale with an OK action, or asks straight away. The next
 * queued request is handled only when resume is called again, such as after the permission result
 * comes back.
 */
package com.obrerio.cellmap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class PermissionHelper {
    /**
     * Pairs a permission with the text shown in the Snackbar when a rationale is needed.
     */
    static class PendingRequest {
        final String permission;
        final String rationale;

        PendingRequest(String permission, String rationale) {
            this.permission = permission;
            this.rationale = rationale;
        }
    }

    private final List<PendingRequest> pendingRequests = new ArrayList<>();
    /**
     * Remembered so the no-argument resume can reuse the last activity and view.
     */
    private FragmentActivity activity;
    private View view;

    void addRequest(String permission, String rationale) {
        pendingRequests.add(new PendingRequest(permission, rationale));
    }

    void resume(final FragmentActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
        if (pendingRequests.size() > 0) {
            final PendingRequest pending = pendingRequests.get(0);
            final String permission = pending.permission;
            final String rationale = pending.rationale;
            // The request leaves the queue before it is asked, so the next resume moves on
            // whatever the user answers.
            pendingRequests.remove(0);
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    showRationale(activity, view, permission, rationale);
                } else {
                    requestPermission(activity, permission);
                }
            } else {
                // Already granted, move on to the next request
                resume(activity, view);
            }
        }
    }

    /**
     * Uses the activity and view from the last two-argument call; before any such call both are
     * null.
     */
    void resume() {
        resume(activity, view);
    }

    boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showRationale(final Activity activity, final View view, final String permission, final String rationale) {
        // An indefinite Snackbar stays until dismissed, and the system request is sent only when
        // the user taps OK.
        final Snackbar sb = Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE);
        sb.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(activity, permission);
            }
        });
        sb.show();
    }

    private void requestPermission(Activity activity, String permission) {
        // Every request uses request code 0, so results cannot be told apart by code.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
    }
}
