/*
 * Drives RutaFragment, opened from MainActivity's drawer, through its two searchable spinners, the
 * detour bar and the search button, and checks what a search produces. A search either starts
 * ListadoActivity with a GasolineraRuta extra or shows a message dialog, and buscar waits for
 * whichever comes first. buscarCon sets the fuel in Preferencias before each search, so one origin
 * and destination give a station list per fuel. The last steps recreate the screen while a search
 * runs.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solberex.gasolineras.customviews.searchablespinner.SearchableSpinner;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stations on a route. */
@RunWith(RobolectricTestRunner.class)
public class RutaFragmentTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private MainActivity main;

    @Before
    public void abrir() {
        servidor.cargarDatos();
    }

    private void abrirRuta() {
        main = Posicion.abrirDelCajon(R.id.menu_ruta);
        // The spinners are looked up right after opening, so the wait ensures the fragment's view
        // is in place.
        Esperar.hasta(() -> main.findViewById(R.id.ruta_origen) != null);
    }

    /** Types in the spinner's search dialog and returns what it lists once the suggestions arrive. */
    private static List<String> escribir(SearchableSpinner spinner, String texto, String primera) {
        spinner.performClick();
        // Clicking the spinner opens its search dialog, which is then the latest dialog
        // Robolectric recorded.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.busqueda_dialogo_texto)).setText(texto);
        ListView lista = dialogo.findViewById(R.id.busqueda_dialogo_lista);
        // Suggestions arrive after the text is set, so the wait needs the expected first item, not
        // just a non-empty list left over from earlier text.
        Esperar.hasta(() -> lista.getCount() > 0 && primera.equals(lista.getItemAtPosition(0)));
        String[] items = new String[lista.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = (String) lista.getItemAtPosition(i);
        return Arrays.asList(items);
    }

    private static void elegirPrimera() {
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.busqueda_dialogo_lista);
        // Clicks position 0, the first suggestion in the dialog's list.
        lista.performItemClick(null, 0, 0);
        Esperar.hasta(() -> true);
    }

    private Intent buscar() {
        // Clearing the recorded dialogs first means the wait below only sees a dialog opened by
        // this search.
        ShadowDialog.reset();
        Posicion.tocar(main.findViewById(R.id.ruta_buscar));
        // When the search ends in a message dialog, no activity was started and the Intent
        // returned is null.
        Esperar.hasta(() -> shadowOf(main).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogo_confirmar).isShown()));
        return shadowOf(main).getNextStartedActivity();
    }

    private String mensaje() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogo_texto)).getText().toString();
    }

    private List<String> buscarCon(int combustible) {
        Preferencias.setTipoCombustible(main, combustible);
        Intent listado = buscar();
        assertEquals(ListadoActivity.class.getName(), listado.getComponent().getClassName());
        GasolineraRuta ruta = (GasolineraRuta) listado.getSerializableExtra("gasolineras");
        // Each successful search here expects a route of 20 coordinates.
        assertEquals(20, ruta.getCoordenadas().size());
        return ruta.getGasolineras();
    }

    @Test
    public void buscaCiudadesODireccionesYUneLasConsultasDelGrupo() {
        abrirRuta();
        SearchableSpinner origen = main.findViewById(R.id.ruta_origen);
        SearchableSpinner destino = main.findViewById(R.id.ruta_destino);
        assertEquals(-1, origen.getSelectedItemPosition());
        assertEquals("Desvío máximo: 3 km", ((TextView) main.findViewById(R.id.ruta_info_desvio)).getText().toString());
        buscar();
        // With nothing chosen, the spinner position is -1 and a search shows the prompt to choose
        // origin and destination.
        assertEquals(main.getString(R.string.seleccionar_origen_destino), mensaje());

        // Addresses are offered as well as cities, and this one is listed without being chosen.
        assertEquals(Collections.singletonList("CALLE LARIOS, 1, Málaga"), escribir(destino, "larios", "CALLE LARIOS, 1, Málaga"));
        assertEquals(Collections.singletonList("MADRID, España"), escribir(origen, "madr", "MADRID, España"));
        elegirPrimera();
        assertEquals(Collections.singletonList("Alcobendas, MADRID, España"), escribir(destino, "alcob", "Alcobendas, MADRID, España"));
        elegirPrimera();
        assertEquals(0, destino.getSelectedItemPosition());
        ((SeekBar) main.findViewById(R.id.ruta_desvio)).setProgress(100);

        assertEquals(Arrays.asList("1001", "1002", "1003", "1005"), buscarCon(1));
        // Fuels 1 and 8 give the same four stations, while fuel 5 drops 1002 and returns the rest
        // in another order, so the list order comes from the search, not from the station numbers.
        assertEquals(Arrays.asList("1001", "1005", "1003"), buscarCon(5));
        assertEquals(Arrays.asList("1001", "1002", "1003", "1005"), buscarCon(8));
        // A search that opens the list leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Preferencias.setTipoCombustible(main, 16);
        buscar();
        assertEquals(main.getString(R.string.sin_gasolinera_en_ruta), mensaje());
        // buscar cleared the dialog record, so this one search showed at least two dialogs before
        // its no-station message.
        assertTrue(ShadowDialog.getShownDialogs().size() >= 2);

        // The screen is recreated while a search runs: the search ends without touching it.
        Posicion.tocar(main.findViewById(R.id.ruta_buscar));
        Dialog carga = ShadowDialog.getLatestDialog();
        main.recreate();
        assertTrue(carga.isShowing());
        // The dialog of the running search survives recreate and closes once that search finishes.
        Esperar.hasta(() -> !carga.isShowing());
    }
}
