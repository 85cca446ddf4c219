package com.solberex.gasolineras.mapa;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Cluster item for one station. Position, title, snippet, name and id are fixed, while price,
 * colour and visibility can change after creation.
 */
public class GasolineraItem implements ClusterItem {
    // LatLng que contiene los valores de la latitud y la longitud
    private final LatLng mPosition;
    // Texto que irá en el título del cluster
    private final String mTitle;
    // Texto que irá en el snippet del cluster
    private final String mSnippet;
    // Nombre de la gasolinera
    private final String mNombre;
    // Precio
    private double mPrecio;
    // Color del marcador
    private int mColor;

    private final long mId;
    private boolean mVisible;


    /**
     * precio 0 means no price, and the renderer shows "----". color must be a resolved colour int,
     * because the renderer matches it against resource colours.
     */
    public GasolineraItem(double latitud, double longitud, String title, String snippet, String nombre, double precio, int color, long id) {
        mPosition = new LatLng(latitud, longitud);
        mTitle = title;
        mSnippet = snippet;
        mNombre = nombre;
        mPrecio = precio;
        mColor = color;
        mId = id;
        // Every item starts visible.
        mVisible = true;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public String getNombre() {
        return mNombre;
    }

    public double getPrecio() {
        return mPrecio;
    }
    public void setPrecio(double precio) {
        this.mPrecio = precio;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public long getId() {
        return mId;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

}
