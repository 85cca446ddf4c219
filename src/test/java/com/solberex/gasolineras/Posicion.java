package com.solberex.gasolineras;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** The device's position and the small screen actions the job tests share. */
public final class Posicion {
    private Posicion() {
    }

    /** Grants the location permission, turns GPS on and sets its last known position. */
    public static void fijar(double latitud, double longitud) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        l.setTime(System.currentTimeMillis());
        lm.simulateLocation(l);
    }

    /** Starts MainActivity, as InitActivity does, and opens an item of its drawer. */
    public static MainActivity abrirDelCajon(int item) {
        return abrirDelCajon(org.robolectric.Robolectric.buildActivity(MainActivity.class), item);
    }

    /** The same, through a controller the test keeps to pause and resume the activity. */
    public static MainActivity abrirDelCajon(org.robolectric.android.controller.ActivityController<MainActivity> controlador, int item) {
        MainActivity main = controlador.setup().get();
        Esperar.hasta(() -> true);
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.main_navview)).getMenu().performIdentifierAction(item, 0);
        Esperar.hasta(() -> true);
        return main;
    }

    /** Chooses an option in the open DialogoLista and confirms it. */
    public static void elegirOpcion(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(R.id.dialogo_opciones)).check(id);
        d.findViewById(R.id.dialogo_confirmar).performClick();
        Esperar.hasta(() -> true);
    }

    /** A tap on a MaterialRippleLayout, which hands its click listener to its one child. */
    public static void tocar(android.view.View ripple) {
        ((android.view.ViewGroup) ripple).getChildAt(0).performClick();
    }

    /** The text of one view of each station card shown, in list order. */
    public static List<String> tarjetas(RecyclerView lista, int vista) {
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos.add(((android.widget.TextView) lista.getChildAt(i).findViewById(vista)).getText().toString());
        }
        return textos;
    }
}
