/*
 * STAND-IN (stubs/): part of a plain replacement for the Google Maps SDK, whose renderer lives in
 * Google Play services and cannot run here. Written from the callers in this app and in
 * android-maps-utils 0.6.2; it keeps the state that they set and read, and draws no map.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/** A marker on the map; remove() takes it off the map's list. */
public final class Marker {
    private final List<Marker> mapa;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private View infoWindow;

    public Marker(List<Marker> mapa, MarkerOptions options) {
        this.mapa = mapa;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void remove() { mapa.remove(this); }

    /** The view the info window shows, or null while it is hidden. */
    public View getInfoWindow() { return infoWindow; }
    public void showInfoWindow(View view) { infoWindow = view; }
    public void hideInfoWindow() { infoWindow = null; }
    public boolean isInfoWindowShown() { return infoWindow != null; }
}
