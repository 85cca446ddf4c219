/*
 * Robolectric tests of the nearby-stations screen, opened from the MainActivity drawer with
 * ConServidor data. They cover the list within the radius and its slider, fuel changes that empty
 * or refill the list, sorting by price, and the map and details launches. They also cover an empty
 * radius, a missing last location, and location turned off, where confirming the question opens
 * the system location settings. abrirCerca keeps the ActivityController so that a test can pause
 * and resume the activity later.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** Stations near me. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CercaFragmentTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private ActivityController<MainActivity> controlador;
    private MainActivity main;

    @Before
    public void cargar() {
        servidor.cargarDatos();
    }

    private void abrirCerca() {
        controlador = Robolectric.buildActivity(MainActivity.class);
        main = Posicion.abrirDelCajon(controlador, R.id.menu_cerca);
        Esperar.hasta(() -> main.findViewById(R.id.cerca_lista) != null);
    }

    private String textoDialogo() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogo_texto)).getText().toString();
    }

    @Test
    public void listaLasDelRadioConPrecioYElDeslizadorRefiltra() {
        // Marking station 1001 as a favourite with alias "Oficina" makes its card show the alias
        // instead of a name, as the assertions below expect.
        ContentValues favorito = new ContentValues();
        favorito.put("numero", "1001");
        favorito.put("alias", "Oficina");
        RuntimeEnvironment.getApplication().getContentResolver().insert(GasolineraContract.FavoritoEntry.CONTENT_URI, favorito);
        Posicion.fijar(40.4168, -3.7038);
        abrirCerca();
        RecyclerView lista = main.findViewById(R.id.cerca_lista);
        Esperar.hasta(() -> lista.getChildCount() == 5);
        // The default radius is 15.0 km, and five stations fall inside it.
        assertEquals("Gasolineras a menos de 15.0 km", ((TextView) main.findViewById(R.id.cerca_info)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Oficina", "CEPSA", "BP", "GASOLINERA LA ESTRELLA", "SHELL")),
                new HashSet<>(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        ((SeekBar) main.findViewById(R.id.cerca_distancia)).setProgress(5);
        // Moving the slider to 5 narrows the list to two stations.
        Esperar.hasta(() -> lista.getChildCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Oficina", "BP")), new HashSet<>(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        // A fuel no station in range has shows the empty message; a fuel they have shows the list again.
        View mensaje = main.findViewById(R.id.cerca_info_lista);
        for (int combustible : new int[]{R.id.menu_gnc, R.id.menu_g95}) {
            // Opens the fuel selector in the navigation header; the fuel is then picked from the
            // drawer menu.
            main.findViewById(R.id.navheader_selector).performClick();
            ((NavigationView) main.findViewById(R.id.main_navview)).getMenu().performIdentifierAction(combustible, 0);
            Esperar.hasta(() -> true);
            // GNC is sold by no station in range, so the list shows 0 items and is hidden, with
            // the empty message visible. G95 brings back both stations.
            boolean hay = combustible == R.id.menu_g95;
            assertEquals(hay ? 2 : 0, lista.getAdapter().getItemCount());
            assertEquals(hay ? View.VISIBLE : View.INVISIBLE, lista.getVisibility());
            assertEquals(hay ? View.INVISIBLE : View.VISIBLE, mensaje.getVisibility());
        }

        shadowOf(main).clickMenuItem(R.id.action_ordenar);
        Posicion.elegirOpcion(R.id.orden_precio);
        // After sorting by price, the expected order is Oficina, then BP.
        Esperar.hasta(() -> Arrays.asList("Oficina", "BP").equals(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        shadowOf(main).clickMenuItem(R.id.action_mapa);
        GasolineraRuta ruta = (GasolineraRuta) shadowOf(main).getNextStartedActivity().getSerializableExtra("gasolineras");
        // The map receives the station numbers in list order: 1001 (Oficina), then 1003.
        assertEquals(Arrays.asList("1001", "1003"), ruta.getGasolineras());

        // Back from the details with nothing changed keeps the card's alias.
        Posicion.tocar(lista.getChildAt(0).findViewById(R.id.lista_gasolinera_ripple));
        // The details screen is started for a result, so the list can react to what it returns.
        Intent detalle = shadowOf(main).getNextStartedActivityForResult().intent;
        GasolineraActivity ga = Robolectric.buildActivity(GasolineraActivity.class, detalle).setup().get();
        Esperar.hasta(() -> "Oficina".equals(String.valueOf(ga.getSupportActionBar().getTitle())));
        ga.onBackPressed();
        // The result of the details activity is handed back to MainActivity by hand through
        // receiveResult.
        shadowOf(main).receiveResult(detalle, Activity.RESULT_OK, shadowOf(ga).getResultIntent());
        Esperar.hasta(() -> true);
        // An unchanged result leaves both the alias and the order of the cards as they were.
        assertEquals(Arrays.asList("Oficina", "BP"), Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre));
    }

    @Test
    public void nadaEnElRadioMuestraElTextoVacio() {
        // No station lies within the radius of this position, so only the empty-list message
        // shows.
        Posicion.fijar(39.0, 2.0);
        abrirCerca();
        Esperar.hasta(() -> main.findViewById(R.id.cerca_info_lista).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.cerca_lista)).getAdapter().getItemCount());
    }

    @Test
    public void sinUltimaPosicionAvisa() {
        // Permission is granted and GPS is enabled, but no position is set, so there is no last
        // location and the error_ubicacion message appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        abrirCerca();
        Esperar.hasta(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_ubicacion), textoDialogo());
    }

    @Test
    public void ubicacionApagadaPreguntaYAbreLosAjustes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, the screen asks the user to turn location
        // on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        abrirCerca();
        Dialog pregunta = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activar_ubicacion), textoDialogo());
        // Confirming the question starts the system location settings screen.
        pregunta.findViewById(R.id.dialogo_confirmar).performClick();
        Esperar.hasta(() -> true);
        Intent ajustes = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());

        // Back from the settings with location on loads the list once; a later return keeps it.
        Posicion.fijar(40.4168, -3.7038);
        RecyclerView lista = main.findViewById(R.id.cerca_lista);
        // Each pause and resume stands for a return from the settings. The count is still 5 on the
        // second pass, so a later return neither drops entries nor adds duplicates.
        for (int vez = 0; vez < 2; vez++) {
            controlador.pause().resume();
            Esperar.hasta(() -> main.findViewById(R.id.cerca_loading).getVisibility() != View.VISIBLE);
            assertEquals(5, lista.getAdapter().getItemCount());
        }
    }
}
