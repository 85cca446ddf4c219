/*
 * Opens ListadoActivity over the loaded feed, either with a bundle of search criteria or with a
 * GasolineraRuta of station numbers and route coordinates, and reads the card names in display
 * order. Tests check the filters, sorting by price and by distance, and the route handed on to
 * MapaActivity in the current card order. They also check the details URI of a tapped card and
 * that a logo fetched by GasolineraActivity stays on its card once the result comes back.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The result list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListadoActivityTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private ListadoActivity listado;
    private RecyclerView lista;

    @Before
    public void cargar() {
        servidor.cargarDatos();
    }

    /**
     * The adapter count can be reached before the cards are laid out, so both counts are awaited
     * before the names are read from the cards.
     */
    private List<String> abrir(Intent intent, int esperadas) {
        listado = Robolectric.buildActivity(ListadoActivity.class, intent).setup().get();
        lista = listado.findViewById(R.id.listado_lista);
        Esperar.hasta(() -> lista.getAdapter().getItemCount() == esperadas && lista.getChildCount() == esperadas);
        return Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre);
    }

    private static Intent criterios(String provincia, String municipio, String empresa, String combustible) {
        // Null values are put as they are; the tests use null for every criterion they do not
        // filter by.
        Bundle b = new Bundle();
        b.putString("provincia", provincia);
        b.putString("municipio", municipio);
        b.putString("empresa", empresa);
        b.putString("combustible", combustible);
        return new Intent(RuntimeEnvironment.getApplication(), ListadoActivity.class).putExtra("bundle", b);
    }

    @Test
    public void aplicaLosCriterios() {
        assertEquals(Collections.singletonList("CEPSA"), abrir(criterios("MADRID", null, "CEPSA", null), 1));
        // Fuel code 15 in the municipality of Madrid matches only BP, and the toolbar subtitle
        // names that fuel.
        assertEquals(Collections.singletonList("BP"), abrir(criterios(null, "Madrid", null, "15"), 1));
        assertEquals("Gases licuados del petróleo", ((Toolbar) listado.findViewById(R.id.listado_appbar)).getSubtitle().toString());
        // The brand "-" matches the station whose card shows -.
        assertEquals(Collections.singletonList("-"), abrir(criterios(null, null, "-", null), 1));
        // Fuel 5 in the province of MADRID matches three stations, and their order is not
        // asserted.
        assertEquals(new HashSet<>(Arrays.asList("REPSOL", "SHELL", "BP")), new HashSet<>(abrir(criterios("MADRID", null, null, "5"), 3)));

        // A fuel that is not a number, which the screen tolerates, filters nothing, and its map opens.
        assertEquals(Collections.singletonList("CEPSA"), abrir(criterios("MADRID", null, "CEPSA", "x"), 1));
        shadowOf(listado).clickMenuItem(R.id.action_mapa);
        // Building MapaActivity from the intent of this filtered list must not fail.
        Robolectric.buildActivity(MapaActivity.class, shadowOf(listado).getNextStartedActivity()).setup();
    }

    @Test
    public void ordenaYPasaEstacionesYRutaAlMapa() {
        Posicion.fijar(40.4168, -3.7038);
        GasolineraRuta ruta = new GasolineraRuta();
        ruta.setGasolineras(Arrays.asList("1003", "1007", "1008", "1001"));
        // The route points are given as "lon lat" strings; all four stations are expected on
        // screen.
        ruta.setCoordenadas(Arrays.asList("-3.5 40.5", "-0.913 41.656"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListadoActivity.class).putExtra("gasolineras", ruta);
        abrir(intent, 4);

        shadowOf(listado).clickMenuItem(R.id.action_ordenar);
        Posicion.elegirOpcion(R.id.orden_precio);
        // Price order puts PETROPRIX first and BP last, while distance from the position fixed
        // above brings BP to the front.
        Esperar.hasta(() -> Arrays.asList("PETROPRIX", "BALLENOIL", "REPSOL", "BP").equals(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));
        shadowOf(listado).clickMenuItem(R.id.action_ordenar);
        Posicion.elegirOpcion(R.id.orden_distancia);
        Esperar.hasta(() -> Arrays.asList("BP", "REPSOL", "PETROPRIX", "BALLENOIL").equals(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));

        shadowOf(listado).clickMenuItem(R.id.action_mapa);
        GasolineraRuta alMapa = (GasolineraRuta) shadowOf(listado).getNextStartedActivity().getSerializableExtra("gasolineras");
        // The map receives the numbers in the current distance order, BP 1003 and REPSOL 1001
        // first, rather than in the order given, while the coordinates pass through unchanged.
        assertEquals(Arrays.asList("1003", "1001", "1007", "1008"), alMapa.getGasolineras());
        assertEquals(ruta.getCoordenadas(), alMapa.getCoordenadas());

        Posicion.tocar(lista.getChildAt(0).findViewById(R.id.lista_gasolinera_ripple));
        Intent detalle = shadowOf(listado).getNextStartedActivityForResult().intent;
        // The first card in distance order is BP, row id 3.
        assertEquals("content://com.solberex.gasolineras.gasolinera/gasolinera_fav_logo/3", detalle.getData().toString());

        // A generic brand's logo, fetched on the first visit, stays on its card after a visit that changes nothing.
        // A drawable made from the fetched logo, and not from a resource, has no resource id (-1).
        abrir(criterios(null, "Getafe", null, null), 1);
        // On each visit the details activity is built by hand from the started intent, and its
        // result intent is passed back to the list through receiveResult, as a real return would
        // do.
        for (int visita = 0; visita < 2; visita++) {
            Posicion.tocar(lista.getChildAt(0).findViewById(R.id.lista_gasolinera_ripple));
            detalle = shadowOf(listado).getNextStartedActivityForResult().intent;
            GasolineraActivity ga = Robolectric.buildActivity(GasolineraActivity.class, detalle).setup().get();
            ImageView logo = ga.findViewById(R.id.gasolinera_logo);
            Esperar.hasta(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() == -1);
            ga.onBackPressed();
            shadowOf(listado).receiveResult(detalle, Activity.RESULT_OK, shadowOf(ga).getResultIntent());
            Esperar.hasta(() -> true);
            assertEquals(-1, shadowOf(((ImageView) lista.getChildAt(0).findViewById(R.id.lista_gasolinera_logo)).getDrawable()).getCreatedFromResId());
        }
    }
}
