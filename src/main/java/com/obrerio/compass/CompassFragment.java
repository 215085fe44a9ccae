/*
 * Shows a ViewCompass inside an AlertDialog, fed from the fragment's argument bundle. newInstance
 * fills that bundle, and onCreateDialog inflates the layout and hands the mode and points to the
 * view. The compass runs only between onStart and onStop. onCreateDialog must therefore run before
 * either of them, because it is the only place the view is assigned. setPoints writes the new
 * points into the same bundle and forwards them to the view once it exists, so both a live dialog
 * and a re-created one show the latest list.
 */
package com.obrerio.compass;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows a ViewCompass in a dialog. The mode and points travel in the arguments, so they survive
 * re-creation; the compass runs only while the dialog is shown.
 */
public class CompassFragment extends DialogFragment {
    /**
     * Assigned only in onCreateDialog and null before it; setPoints checks for null, while onStart
     * and onStop rely on the dialog having been created first.
     */
    private ViewCompass compass;

    public static CompassFragment newInstance(ArrayList<ViewCompass.CompassPoint> points, ViewCompass.CompassMode mode) {
        CompassFragment fragment = new CompassFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("points", points);
        args.putSerializable("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View theView = getActivity().getLayoutInflater().inflate(R.layout.compass, null);
        compass = (ViewCompass) theView.findViewById(R.id.compass);
        compass.setMode((ViewCompass.CompassMode) getArguments().getSerializable("mode"));
        compass.setPoints(getArguments().<ViewCompass.CompassPoint>getParcelableArrayList("points"));

        return new AlertDialog.Builder(getActivity())
                .setView(theView)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start the compass before asking the activity for points, so the update reaches a view
        // that is already running.
        compass.start();
        // The activity answers with the current points through setPoints.
        if (getActivity() instanceof CompassListener) {
            ((CompassListener) getActivity()).onCompassUpdated();
        }
    }

    @Override
    public void onStop() {
        compass.stop();
        super.onStop();
    }

    public void setPoints(ArrayList<ViewCompass.CompassPoint> points) {
        // The bundle is updated even when no view exists yet, so a later onCreateDialog still
        // picks up these points rather than the ones from newInstance.
        getArguments().putParcelableArrayList("points", points);
        if (compass != null) {
            compass.setPoints(points);
        }
    }
}
