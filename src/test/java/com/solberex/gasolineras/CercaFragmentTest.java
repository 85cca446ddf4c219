package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** J5: stations near me. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CercaFragmentTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private MainActivity main;

    @Before
    public void cargar() {
        servidor.cargarDatos();
    }

    private void abrirCerca() {
        main = Posicion.abrirDelCajon(R.id.menu_cerca);
        Esperar.hasta(() -> main.findViewById(R.id.cerca_lista) != null);
    }

    private String textoDialogo() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogo_texto)).getText().toString();
    }

    @Test
    public void listaLasDelRadioConPrecioYElDeslizadorRefiltra() {
        Posicion.fijar(40.4168, -3.7038);
        abrirCerca();
        RecyclerView lista = main.findViewById(R.id.cerca_lista);
        Esperar.hasta(() -> lista.getChildCount() == 5);
        assertEquals("Gasolineras a menos de 15.0 km", ((TextView) main.findViewById(R.id.cerca_info)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("REPSOL", "CEPSA", "BP", "GASOLINERA LA ESTRELLA", "SHELL")),
                new HashSet<>(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        ((SeekBar) main.findViewById(R.id.cerca_distancia)).setProgress(5);
        Esperar.hasta(() -> lista.getChildCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("REPSOL", "BP")), new HashSet<>(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        shadowOf(main).clickMenuItem(R.id.action_ordenar);
        Posicion.elegirOpcion(R.id.orden_precio);
        Esperar.hasta(() -> Arrays.asList("REPSOL", "BP").equals(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        shadowOf(main).clickMenuItem(R.id.action_mapa);
        GasolineraRuta ruta = (GasolineraRuta) shadowOf(main).getNextStartedActivity().getSerializableExtra("gasolineras");
        assertEquals(Arrays.asList("1001", "1003"), ruta.getGasolineras());
    }

    @Test
    public void nadaEnElRadioMuestraElTextoVacio() {
        Posicion.fijar(39.0, 2.0);
        abrirCerca();
        Esperar.hasta(() -> main.findViewById(R.id.cerca_info_lista).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.cerca_lista)).getAdapter().getItemCount());
    }

    @Test
    public void sinUltimaPosicionAvisa() {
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
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        abrirCerca();
        Dialog pregunta = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activar_ubicacion), textoDialogo());
        pregunta.findViewById(R.id.dialogo_confirmar).performClick();
        Esperar.hasta(() -> true);
        Intent ajustes = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
    }
}
