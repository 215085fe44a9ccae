// Stand-in for Google Maps' SupportMapFragment (Play services cannot run here): an empty FrameLayout
// that owns one GoogleMap and hands it out asynchronously on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This gives back an empty FrameLayout that draws nothing, while Google Maps' fragment
        // returns a view that renders the map.
        return new FrameLayout(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map != null) {
            map.view = view;
        }
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    // Posts every waiting callback once the view exists; never calls one synchronously.
    private void deliver() {
        View view = getView();
        if (view == null || pending.isEmpty()) {
            return;
        }
        if (map == null) {
            map = new GoogleMap(view);
        }
        final GoogleMap ready = map;
        for (final OnMapReadyCallback callback : pending) {
            handler.post(() -> callback.onMapReady(ready));
        }
        pending.clear();
    }
}
