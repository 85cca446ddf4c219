/*
 * Robolectric tests of the advanced search screen, using data loaded through the ConServidor rule.
 * Each test opens the screen from the drawer and waits until the province spinner has options. It
 * then reads spinner contents through their adapters and picks options through the search dialog,
 * as a user would. Depending on the choices, the search button either shows a message dialog or
 * starts ListadoActivity, which the test then builds and checks.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solberex.gasolineras.customviews.searchablespinner.SearchableSpinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The advanced search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class BusquedaFragmentTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private MainActivity main;

    @Before
    public void abrir() {
        servidor.cargarDatos();
        main = Posicion.abrirDelCajon(R.id.menu_busq_avanzada);
        // Tests start only once the province spinner exists and has at least one option.
        Esperar.hasta(() -> main.findViewById(R.id.busqueda_provincia) != null
                && ((SearchableSpinner) main.findViewById(R.id.busqueda_provincia)).getAdapter().getCount() > 0);
    }

    private SearchableSpinner spinner(int id) {
        return main.findViewById(id);
    }

    private static List<String> opciones(SearchableSpinner s) {
        SpinnerAdapter a = s.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) r.add(String.valueOf(a.getItem(i)));
        return r;
    }

    /** Picks an option through the spinner's search dialog, as a user does. */
    private static void elegir(SearchableSpinner s, String opcion) {
        s.performClick();
        // The latest dialog is the search dialog that performClick has just opened.
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.busqueda_dialogo_lista);
        for (int i = 0; i < lista.getCount(); i++) {
            // The search field is empty here, so the list shows every option and a match on the
            // text finds the wanted entry.
            if (opcion.equals(lista.getItemAtPosition(i))) lista.performItemClick(null, i, i);
        }
        Esperar.hasta(() -> true);
    }

    private Intent buscar() {
        // Clearing the dialogs means that a dialog found after the search was shown by the search
        // itself, not left over from an earlier spinner.
        ShadowDialog.reset();
        Posicion.tocar(main.findViewById(R.id.busqueda_buscar));
        Esperar.hasta(() -> true);
        // Returns null when the search starts no activity, as the first check below expects.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listasQueSeEstrechanYBusqueda() {
        assertEquals(Arrays.asList("Todas", "GUADALAJARA", "MADRID", "MÁLAGA", "PALMAS (LAS)", "SANTA CRUZ DE TENERIFE", "TOLEDO", "ZARAGOZA"),
                opciones(spinner(R.id.busqueda_provincia)));
        assertEquals(Arrays.asList("Todos", "Gasolina 95", "Gasolina 98", "Diésel", "Diésel Premium", "Gasóleo B", "Biodiésel",
                "Gas natural comprimido", "Gases licuados del petróleo"), opciones(spinner(R.id.busqueda_combustible)));
        assertEquals("Todos", opciones(spinner(R.id.busqueda_municipio)).get(0));
        assertEquals("Todas", opciones(spinner(R.id.busqueda_empresa)).get(0));
        // Position 0 is the "Todas" entry, which sets no criterion.
        assertEquals(0, spinner(R.id.busqueda_provincia).getSelectedItemPosition());

        // With every spinner left on its first entry, searching starts nothing and shows the
        // seleccionar_criterio message instead.
        assertEquals(null, buscar());
        assertEquals(main.getString(R.string.seleccionar_criterio),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogo_texto)).getText().toString());

        elegir(spinner(R.id.busqueda_provincia), "MADRID");
        // Choosing MADRID narrows both the municipality and the company spinners to that province.
        assertEquals(Arrays.asList("Todos", "Alcalá de Henares", "Alcobendas", "Getafe", "Madrid"), opciones(spinner(R.id.busqueda_municipio)));
        assertEquals(Arrays.asList("Todas", "AVIA", "BP", "CEPSA", "GASOLINERA LA ESTRELLA", "REPSOL", "SHELL"), opciones(spinner(R.id.busqueda_empresa)));
        elegir(spinner(R.id.busqueda_municipio), "Madrid");
        // Choosing a municipality narrows the companies further, from six to three.
        assertEquals(Arrays.asList("Todas", "BP", "CEPSA", "REPSOL"), opciones(spinner(R.id.busqueda_empresa)));
        elegir(spinner(R.id.busqueda_combustible), "Diésel");

        Intent intent = buscar();
        assertEquals(ListadoActivity.class.getName(), intent.getComponent().getClassName());
        ListadoActivity listado = Robolectric.buildActivity(ListadoActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView lista = listado.findViewById(R.id.listado_lista);
        Esperar.hasta(() -> lista.getChildCount() == 3);
        // The cards are compared as sets because this test does not check their order.
        assertEquals(new java.util.HashSet<>(Arrays.asList("REPSOL", "CEPSA", "BP")),
                new java.util.HashSet<>(Posicion.tarjetas(lista, R.id.lista_gasolinera_nombre)));
    }
}
