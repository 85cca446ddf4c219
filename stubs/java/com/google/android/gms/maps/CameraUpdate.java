/*
 * STAND-IN (stubs/): part of a plain replacement for the Google Maps SDK, whose renderer lives in
 * Google Play services and cannot run here. Written from the callers in this app and in
 * android-maps-utils 0.6.2; it keeps the state that they set and read, and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: the position the camera goes to. */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
