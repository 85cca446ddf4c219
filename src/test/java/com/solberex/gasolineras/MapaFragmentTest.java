/*
 * Opens the price map from MainActivity's drawer at a set device position and checks the camera,
 * each marker's arrow fill, the price text drawn on it, its info window, the detail it opens and
 * the fuel filter. mirar moves the camera to one station at zoom 15 and waits until a single
 * titled marker near that latitude is shown, so that station is not merged into a group. Colours
 * are tested by sampling pixels of the marker bitmaps against the FONDO constants and the app's
 * colour resources. The static helpers mapaDe, mirar and fondo are shared with MapaActivityTest.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.solberex.gasolineras.data.Preferencias;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/** The price map on the map stand-in, with the real android-maps-utils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaFragmentTest {
    /** Fill of the arrow placeholders per state, and the state colours of the price drawn on them. */
    static final int FONDO_VERDE = 0xFFF1F8E9, FONDO_NARANJA = 0xFFFFFDE7, FONDO_ROJO = 0xFFFFEBEE;

    @Rule
    public ConServidor servidor = new ConServidor();

    private MainActivity main;

    @Before
    public void cargar() {
        ShadowChoreographer.setPaused(true);
        servidor.cargarDatos();
    }

    private GoogleMap abrirMapa() {
        // Posicion.abrirDelCajon picks the drawer item, and the wait then covers the transaction
        // that puts MapaFragment in the content frame.
        main = Posicion.abrirDelCajon(R.id.menu_mapa);
        Esperar.hasta(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof MapaFragment);
        return mapaDe(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame));
    }

    /** The map of a MapaFragment, once it has its markers. */
    static GoogleMap mapaDe(Fragment mapaFragment) {
        // The child SupportMapFragment can only be looked up once the MapaFragment has a view, so
        // this wait must come first.
        Esperar.hasta(() -> mapaFragment.getView() != null);
        SupportMapFragment smf = (SupportMapFragment) mapaFragment.getChildFragmentManager().findFragmentById(R.id.mapa_fr_mapa);
        GoogleMap[] mapa = new GoogleMap[1];
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda, which cannot assign a captured local.
        smf.getMapAsync(m -> mapa[0] = m);
        // Callers read markers, so the wait needs at least one marker as well as the map.
        Esperar.hasta(() -> mapa[0] != null && !mapa[0].getMarkers().isEmpty());
        return mapa[0];
    }

    /** Moves the camera close to a point, as a user panning there, and returns the markers then shown. */
    static List<Marker> mirar(GoogleMap mapa, double lat, double lon) {
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
        // The wait needs one titled marker within 0.01 degrees of latitude of the target, so
        // markers from the previous view do not satisfy it.
        Esperar.hasta(() -> mapa.getMarkers().size() == 1 && mapa.getMarkers().get(0).getTitle() != null
                && Math.abs(mapa.getMarkers().get(0).getPosition().latitude - lat) < 0.01);
        // These five calls have a condition that already holds and are used only for what
        // Esperar.hasta does before checking, after the marker itself has appeared.
        for (int i = 0; i < 5; i++) Esperar.hasta(() -> true);
        return mapa.getMarkers();
    }

    static int fondo(Marker m) {
        // Reads the single pixel at (45, 20) of the icon bitmap, the value the FONDO constants are
        // compared against.
        return m.getIcon().getBitmap().getPixel(45, 20);
    }

    /** Whether the price was drawn on the arrow in that colour. */
    static boolean conTexto(Marker m, int color) {
        Bitmap b = m.getIcon().getBitmap();
        // Scans x from 3 to 39 and y from 2 to 11 for an exact pixel match, and one matching pixel
        // is enough.
        for (int x = 3; x < 40; x++) for (int y = 2; y < 12; y++) if (b.getPixel(x, y) == color) return true;
        return false;
    }

    @Test
    public void coloresPorUmbralesInfoYCambioDeCombustible() {
        Posicion.fijar(40.4080, -3.7110);
        GoogleMap mapa = abrirMapa();
        assertEquals(15, mapa.getCameraPosition().zoom, 0);
        // With the device in Madrid the map opens on the device position at zoom 15.
        assertEquals(40.4080, mapa.getCameraPosition().target.latitude, 1e-9);

        Marker bp = mirar(mapa, 40.4080, -3.7110).get(0);
        assertEquals("BP_CALLE DE TOLEDO, 50", bp.getTitle());
        assertEquals(FONDO_ROJO, fondo(bp));
        assertTrue(conTexto(bp, main.getColor(R.color.colorRojo)));
        // A station on the middle threshold gets the orange fill and yellow price text.
        assertEquals(FONDO_NARANJA, fondo(mirar(mapa, 40.6330, -3.1670).get(0)));
        assertTrue(conTexto(mapa.getMarkers().get(0), main.getColor(R.color.colorAmarillo)));
        assertEquals(FONDO_VERDE, fondo(mirar(mapa, 28.1230, -15.4300).get(0)));
        assertEquals(FONDO_ROJO, fondo(mirar(mapa, 36.7200, -4.4210).get(0)));

        // BP is brought into view again so its marker is the one shown before it is clicked.
        bp = mirar(mapa, 40.4080, -3.7110).get(0);
        mapa.clickMarker(bp);
        View ventana = bp.getInfoWindow();
        assertEquals("BP", ((TextView) ventana.findViewById(R.id.marker_nombre)).getText().toString());
        assertEquals("CALLE DE TOLEDO, 50", ((TextView) ventana.findViewById(R.id.marker_datos)).getText().toString());
        // The info window's price list holds four entries for this station.
        assertEquals(4, ((RecyclerView) ventana.findViewById(R.id.marker_lista_precios)).getAdapter().getItemCount());
        mapa.clickInfoWindow(bp);
        Intent detalle = shadowOf(main).getNextStartedActivity();
        // Tapping the info window starts the detail with a gasolinera_fav_logo content URI ending
        // in row id 3.
        assertEquals("content://com.solberex.gasolineras.gasolinera/gasolinera_fav_logo/3", detalle.getData().toString());

        assertEquals(FONDO_NARANJA, fondo(mirar(mapa, 39.8620, -4.0230).get(0)));
        NavigationView nav = main.findViewById(R.id.main_navview);
        main.findViewById(R.id.navheader_selector).performClick();
        nav.getMenu().performIdentifierAction(R.id.menu_diesel, 0);
        // Changing the fuel from the drawer redraws the markers, and the station that was orange
        // for the default fuel turns red for Diésel.
        Esperar.hasta(() -> mapa.getMarkers().size() == 1 && fondo(mapa.getMarkers().get(0)) == FONDO_ROJO);
    }

    @Test
    public void filtroOcultaLasQueNoTienenElCombustible() {
        Posicion.fijar(36.7200, -4.4210);
        GoogleMap mapa = abrirMapa();
        assertEquals(1, mirar(mapa, 36.7200, -4.4210).size());
        shadowOf(main).clickMenuItem(R.id.action_filtro);
        Posicion.elegirOpcion(R.id.action_mapa_filtro_combustible);
        // With the fuel filter chosen, the Málaga marker is removed, and the wait checks that the
        // map has no markers at all.
        Esperar.hasta(() -> mapa.getMarkers().isEmpty());
        assertEquals(Preferencias.FILTRO_COMBUSTIBLE, Preferencias.getTipoFiltro(main));
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_filtro).getIcon());
    }

    @Test
    public void fueraDeEspanaSeQuedaEnElCentroYUnGrupoAcercaUnNivel() {
        Posicion.fijar(48.8566, 2.3522);
        GoogleMap mapa = abrirMapa();
        // Paris lies outside Spain, so the map ignores the device position and opens at zoom 6 on
        // latitude 40.41.
        assertEquals(6, mapa.getCameraPosition().zoom, 0);
        assertEquals(40.41, mapa.getCameraPosition().target.latitude, 1e-9);
        Marker grupo = null;
        // Group markers have no title; the last one found is the one clicked.
        for (Marker m : mapa.getMarkers()) if (m.getTitle() == null) grupo = m;
        mapa.clickMarker(grupo);
        // A click on a group zooms in one level, from 6 to 7, centred on the group.
        assertEquals(7, mapa.getCameraPosition().zoom, 0);
        assertEquals(grupo.getPosition(), mapa.getCameraPosition().target);
    }
}
