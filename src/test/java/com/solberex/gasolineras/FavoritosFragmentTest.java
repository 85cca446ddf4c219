/*
 * Drives MainActivity's favourites list against the local feed server. Before each test the feed
 * is loaded, a position is set with Posicion.fijar and three favourites are inserted through the
 * content provider. MainActivity is then started, and the test waits until all three cards are
 * laid out. Tests change the order through the menu with ordenar, which waits out the list's
 * reload before card texts are read with Posicion.tarjetas. They also check the stored sort
 * preference, the map intent and how results returned by the details screen change the cards.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

/** The favourites list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavoritosFragmentTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private MainActivity main;
    private RecyclerView lista;

    @Before
    public void abrir() {
        servidor.cargarDatos();
        Posicion.fijar(40.4168, -3.7038);
        // Only 1001 gets an alias, so its card reads Trabajo while the others keep their own
        // names; the insert order differs from every sorted order checked below.
        for (String numero : new String[]{"1011", "1003", "1001"}) {
            ContentValues cv = new ContentValues();
            cv.put("numero", numero);
            cv.put("alias", numero.equals("1001") ? "Trabajo" : "");
            RuntimeEnvironment.getApplication().getContentResolver().insert(GasolineraContract.FavoritoEntry.CONTENT_URI, cv);
        }
        abrirMain();
    }

    private void abrirMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list view may exist only after the looper has run; the second wait then needs the
        // cards themselves, since getChildCount counts only laid-out views.
        Esperar.hasta(() -> main.findViewById(R.id.favoritos_lista) != null);
        lista = main.findViewById(R.id.favoritos_lista);
        Esperar.hasta(() -> lista.getChildCount() == 3);
    }

    private void ordenar(int criterio) {
        shadowOf(main).clickMenuItem(R.id.action_ordenar);
        Posicion.elegirOpcion(criterio);
        // The list is checked for VISIBLE as well as for the count, so a list hidden during the
        // reload does not satisfy the wait with its old cards.
        Esperar.hasta(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() == 3);
    }

    @Test
    public void soloFavoritosConAliasPrecioYDistancia() {
        // No sort has been chosen yet, so the order is not asserted and the names are compared as
        // sets.
        assertEquals(new HashSet<>(Arrays.asList("Trabajo", "BP", "-")), new HashSet<>(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));
        ordenar(R.id.orden_precio);
        assertEquals(Arrays.asList("Trabajo", "BP", "-"), Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre));
        // The station without a price shows --- and sorts after both priced cards, since 1,459 <
        // 1,499.
        assertEquals(Arrays.asList("1,459", "1,499", "---"), Posicion.tarjetas(lista, R.id.lista_gasolinera_precio));
        // The first card in price order is Trabajo, 2,65 km from the position fixed in abrir.
        assertEquals("A 2,65 km", Posicion.tarjetas(lista, R.id.lista_gasolinera_info).get(0));
        assertEquals(Preferencias.ORDEN_PRECIO, Preferencias.getTipoOrden(main));

        ordenar(R.id.orden_distancia);
        assertEquals(Arrays.asList("BP", "Trabajo", "-"), Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre));
        assertEquals(Preferencias.ORDEN_DISTANCIA, Preferencias.getTipoOrden(main));
    }

    @Test
    public void laDistanciaSinPermisoOSinPosicionSePuedeVolverAElegir() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second MainActivity is opened after the denial; main and lista now point at it.
        abrirMain();
        // Price is chosen first, so choosing distance next is a change of criterion.
        ordenar(R.id.orden_precio);

        // Distance is chosen with the permission denied, then with no position, then with one.
        ordenar(R.id.orden_distancia);
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        // The denial is delivered by hand, with the request code and permissions the activity
        // asked for.
        main.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // One idle round lets the activity react to the denial before the next choice.
        Esperar.hasta(() -> true);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but no last known GPS fix, distance is chosen again, and
        // ordenar still expects three visible cards.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ordenar(R.id.orden_distancia);

        Posicion.fijar(40.4168, -3.7038);
        ordenar(R.id.orden_distancia);
        // Only once a position exists do the cards end in distance order, which can take more than
        // one idle round.
        Esperar.hasta(() -> Arrays.asList("BP", "Trabajo", "-").equals(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));
    }

    @Test
    public void mapaConSusNumeros() {
        shadowOf(main).clickMenuItem(R.id.action_mapa);
        Intent mapa = shadowOf(main).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), mapa.getComponent().getClassName());
        GasolineraRuta ruta = (GasolineraRuta) mapa.getSerializableExtra("gasolineras");
        // The route carries the numbers of all three favourites; their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("1001", "1003", "1011")), new HashSet<>(ruta.getGasolineras()));
    }

    @Test
    public void tocarAbreElDetalleYLaVueltaActualizaLaTarjeta() {
        ordenar(R.id.orden_precio);
        // After sorting by price, card 1 is BP, station 1003, whose row id 3 ends the details URI.
        Posicion.tocar(lista.getChildAt(1).findViewById(R.id.lista_gasolinera_ripple));
        Intent detalle = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GasolineraActivity.class.getName(), detalle.getComponent().getClassName());
        assertEquals("content://com.solberex.gasolineras.gasolinera/gasolinera_fav_logo/3", detalle.getData().toString());

        // The returned alias renames the card to Casa, and the card stays because FAVORITO is
        // true.
        shadowOf(main).receiveResult(detalle, Activity.RESULT_OK, new Intent().putExtra("ALIAS", "Casa").putExtra("FAVORITO", true));
        Esperar.hasta(() -> "Casa".equals(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre).get(1)));

        Posicion.tocar(lista.getChildAt(0).findViewById(R.id.lista_gasolinera_ripple));
        detalle = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returning FAVORITO false for card 0, Trabajo, removes it, leaving Casa followed by the
        // unpriced card.
        shadowOf(main).receiveResult(detalle, Activity.RESULT_OK, new Intent().putExtra("FAVORITO", false));
        Esperar.hasta(() -> lista.getChildCount() == 2);
        assertEquals(Arrays.asList("Casa", "-"), Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre));
    }
}
