/*
 * STAND-IN (stubs/): part of a plain replacement for the Google Maps SDK, whose renderer lives in
 * Google Play services and cannot run here. Written from the callers in this app and in
 * android-maps-utils 0.6.2; it keeps the state that they set and read, and draws no map.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** A fragment whose view is a plain panel, with the map that lies on it. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pendientes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout panel = new FrameLayout(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : pendientes) {
            callback.onMapReady(map);
        }
        pendientes.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** Answers on the main thread while the view exists; otherwise once a view is created again. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            pendientes.add(callback);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (map != null) {
                        callback.onMapReady(map);
                    } else {
                        pendientes.add(callback);
                    }
                }
            });
        }
    }
}
