/*
 * Opens MapaActivity with an Intent that carries a GasolineraRuta and, when given, a bundle with a
 * fuel code, then reads the markers and polylines of its map. abrir waits for the fragment in
 * mapa_contenido, then for MapaFragmentTest.mapaDe to hand back the GoogleMap, then for exactly
 * two markers, the number of stations both tests pass. Marker colours are compared through the
 * pixel that MapaFragmentTest.fondo samples.
 */
package com.solberex.gasolineras;

import static com.solberex.gasolineras.MapaFragmentTest.FONDO_ROJO;
import static com.solberex.gasolineras.MapaFragmentTest.FONDO_VERDE;
import static com.solberex.gasolineras.MapaFragmentTest.fondo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The map of a list, as Favoritos, Cerca and Listado open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaActivityTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private MapaActivity activity;

    @Before
    public void cargar() {
        // Frame callbacks are held back by pausing the choreographer before any activity is built,
        // as MapaFragmentTest does.
        ShadowChoreographer.setPaused(true);
        servidor.cargarDatos();
    }

    private GoogleMap abrir(GasolineraRuta ruta, String combustible) {
        // The stations go under the extra gasolineras, while the fuel, when given, sits in a
        // nested Bundle under the key bundle rather than as a top-level extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapaActivity.class).putExtra("gasolineras", ruta);
        if (combustible != null) {
            Bundle b = new Bundle();
            b.putString("combustible", combustible);
            intent.putExtra("bundle", b);
        }
        activity = Robolectric.buildActivity(MapaActivity.class, intent).setup().get();
        Esperar.hasta(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mapa_contenido) != null);
        GoogleMap mapa = MapaFragmentTest.mapaDe(activity.getSupportFragmentManager().findFragmentById(R.id.mapa_contenido));
        // Two is the number of stations each test passes, so this wait is met only once both are
        // on the map.
        Esperar.hasta(() -> mapa.getMarkers().size() == 2);
        return mapa;
    }

    private static Map<String, Integer> fondos(GoogleMap mapa) {
        Map<String, Integer> r = new HashMap<>();
        // Titles have the form NAME_ADDRESS, as in BP_CALLE DE TOLEDO, 50, so the text before the
        // first underscore keys the result by brand, and two markers of one brand would share a
        // key.
        for (Marker m : mapa.getMarkers()) r.put(m.getTitle().split("_")[0], fondo(m));
        return r;
    }

    private static GasolineraRuta estaciones(String... numeros) {
        GasolineraRuta ruta = new GasolineraRuta();
        ruta.setGasolineras(Arrays.asList(numeros));
        return ruta;
    }

    @Test
    public void soloLasDadasConSusColores() {
        GoogleMap mapa = abrir(estaciones("1001", "1012"), null);
        assertEquals(FONDO_VERDE, (int) fondos(mapa).get("REPSOL"));
        assertEquals(FONDO_ROJO, (int) fondos(mapa).get("AVIA"));
        // The route has no coordinates, so no line is drawn.
        assertTrue(mapa.getPolylines().isEmpty());
    }

    @Test
    public void conElCriterioDeCombustibleYLaRuta() {
        GasolineraRuta ruta = estaciones("1001", "1012");
        ruta.setCoordenadas(Arrays.asList("-3.5 40.5", "-0.913 41.656"));
        // Fuel code 14 puts Gas natural comprimido in the subtitle and swaps the two colours seen
        // with the default fuel.
        GoogleMap mapa = abrir(ruta, "14");
        assertEquals("Gas natural comprimido", ((Toolbar) activity.findViewById(R.id.mapa_appbar)).getSubtitle().toString());
        assertEquals(FONDO_ROJO, (int) fondos(mapa).get("REPSOL"));
        assertEquals(FONDO_VERDE, (int) fondos(mapa).get("AVIA"));
        // Each coordinate string is longitude then latitude, so "-3.5 40.5" becomes LatLng(40.5,
        // -3.5), and the line keeps the given order.
        assertEquals(Arrays.asList(new LatLng(40.5, -3.5), new LatLng(41.656, -0.913)), mapa.getPolylines().get(0).getPoints());
    }
}
