/*
 * STAND-IN (stubs/): part of a plain replacement for the Google Maps SDK, whose renderer lives in
 * Google Play services and cannot run here. Written from the callers in this app and in
 * android-maps-utils 0.6.2; it keeps the state that they set and read, and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * What the camera shows on a view of the given size in dp, in Web Mercator: at zoom z the world is
 * 256 * 2^z dp wide, and the camera target is the centre of the view.
 */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, float anchoDp, float altoDp) {
        double mundo = 256.0 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180.0) / 360.0 * mundo;
        double seno = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + seno) / (1 - seno)) / (4 * Math.PI)) * mundo;
        LatLng suroeste = new LatLng(latitud(y + altoDp / 2, mundo), longitud(x - anchoDp / 2, mundo));
        LatLng noreste = new LatLng(latitud(y - altoDp / 2, mundo), longitud(x + anchoDp / 2, mundo));
        visibleRegion = new VisibleRegion(new LatLngBounds(suroeste, noreste));
    }

    private static double longitud(double x, double mundo) {
        return Math.max(-180.0, Math.min(180.0, x / mundo * 360.0 - 180.0));
    }

    private static double latitud(double y, double mundo) {
        double n = Math.PI * (1 - 2 * Math.max(0, Math.min(mundo, y)) / mundo);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
