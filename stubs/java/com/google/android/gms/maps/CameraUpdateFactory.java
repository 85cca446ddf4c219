/*
 * STAND-IN (stubs/): part of a plain replacement for the Google Maps SDK, whose renderer lives in
 * Google Play services and cannot run here. Written from the callers in this app and in
 * android-maps-utils 0.6.2; it keeps the state that they set and read, and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom));
    }
}
