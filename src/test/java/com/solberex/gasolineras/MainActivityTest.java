/*
 * Drives MainActivity under Robolectric through its navigation drawer. It checks what each screen
 * puts in the toolbar, which options-menu actions it shows, the first-run help overlay and the
 * fuel selector in the drawer header. Before each test the rule's data is loaded and the
 * fine-location permission is granted. The activity is then built and waited on until
 * FavoritosFragment fills the content frame, so every test starts on Favoritos. The helpers read
 * state back from the fragment in main_content_frame, the toolbar subtitle, the shadow options
 * menu and the NavigationView menu.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.Preferencias;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.toptas.fancyshowcase.FancyShowCaseView;

/** Drawer navigation and fuel choice. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private MainActivity main;

    @Before
    public void abrir() {
        servidor.cargarDatos();
        // The grant comes before the activity is built, so anything the activity checks while it
        // starts already sees location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test expects Favoritos as the first screen, and waiting here keeps a test from
        // reading the frame before that first fragment transaction ends.
        Esperar.hasta(() -> visible() instanceof FavoritosFragment);
    }

    private Fragment visible() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private NavigationView nav() {
        return main.findViewById(R.id.main_navview);
    }

    private void elegir(int id) {
        // performIdentifierAction reports whether the id was handled, so an item that is not in
        // the current menu, such as Cerca while the header shows the fuel list, fails here.
        assertTrue(nav().getMenu().performIdentifierAction(id, 0));
        // The condition already holds, so this call is used only for what Esperar.hasta does
        // before checking it.
        Esperar.hasta(() -> true);
    }

    private String subtitulo() {
        CharSequence s = ((Toolbar) main.findViewById(R.id.main_appbar)).getSubtitle();
        // A screen may leave the subtitle null, and null is turned into the empty string that the
        // Búsqueda avanzada check compares against.
        return s == null ? "" : s.toString();
    }

    private boolean accion(int id) {
        // Reads the item from the options menu Robolectric recorded for the activity, which
        // reflects what the current fragment made visible.
        return shadowOf(main).getOptionsMenu().findItem(id).isVisible();
    }

    @Test
    public void cadaPantallaDelCajonConSuTituloYAcciones() {
        assertEquals("Favoritos", main.getSupportActionBar().getTitle());
        assertEquals("Gasolina 95", subtitulo());
        // Favoritos and Cerca show sort and map but not the filter; the map screen shows the
        // reverse.
        assertTrue(accion(R.id.action_ordenar) && accion(R.id.action_mapa) && !accion(R.id.action_filtro));

        elegir(R.id.menu_cerca);
        assertTrue(visible() instanceof CercaFragment);
        assertEquals("Cerca de mí", main.getSupportActionBar().getTitle());
        assertTrue(accion(R.id.action_ordenar) && accion(R.id.action_mapa) && !accion(R.id.action_filtro));

        elegir(R.id.menu_mapa);
        assertTrue(visible() instanceof MapaFragment);
        // The map keeps the fuel name as subtitle, while Búsqueda avanzada clears it to the empty
        // string.
        assertEquals("Gasolina 95", subtitulo());
        assertTrue(!accion(R.id.action_ordenar) && !accion(R.id.action_mapa) && accion(R.id.action_filtro));

        elegir(R.id.menu_ruta);
        assertTrue(visible() instanceof RutaFragment);
        assertTrue(!accion(R.id.action_ordenar) && !accion(R.id.action_mapa) && !accion(R.id.action_filtro));

        elegir(R.id.menu_busq_avanzada);
        assertTrue(visible() instanceof BusquedaFragment);
        assertEquals("Búsqueda avanzada", main.getSupportActionBar().getTitle());
        assertEquals("", subtitulo());

        // Back while the drawer shows the fuel list still returns to Favoritos and keeps the fuel.
        main.findViewById(R.id.navheader_selector).performClick();
        main.onBackPressed();
        assertEquals("Gasolina 95", subtitulo());
        // The return to Favoritos follows the back press, so it is waited for rather than asserted
        // at once.
        Esperar.hasta(() -> visible() instanceof FavoritosFragment);
        assertEquals("Favoritos", main.getSupportActionBar().getTitle());
        // The drawer's checked item must follow the screen back to Favoritos, not stay on Búsqueda
        // avanzada.
        assertTrue(nav().getMenu().findItem(R.id.menu_favoritos).isChecked());

        elegir(R.id.menu_contacto);
        // Contacto starts a separate activity, so the test takes the started Intent and builds
        // ContactoActivity from it to check that screen.
        android.content.Intent contacto = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactoActivity.class.getName(), contacto.getComponent().getClassName());
        ContactoActivity pantalla = Robolectric.buildActivity(ContactoActivity.class, contacto).setup().get();
        assertEquals("Gasolineras, versión 1.3.1", ((TextView) pantalla.findViewById(R.id.contacto_version)).getText().toString());
        assertEquals("Contacto", ((Toolbar) pantalla.findViewById(R.id.contacto_appbar)).getTitle().toString());
    }

    /**
     * Only direct children of the window's decor view are searched for the FancyShowCaseView; null
     * means no help overlay is on screen.
     */
    private static FancyShowCaseView ayuda(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FancyShowCaseView) return (FancyShowCaseView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void ayudaInicialSoloLaPrimeraVez() {
        assertNotNull(ayuda(main));
        // A second activity built after the first one showed its help must show none.
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        Esperar.hasta(() -> true);
        assertNull(ayuda(otra));
    }

    @Test
    public void elSelectorCambiaElCombustibleYRecalculaLosPrecios() {
        ContentValues favorito = new ContentValues();
        favorito.put("numero", "1002");
        // Station 1002 becomes a favourite straight through the content provider, so Favoritos
        // will hold exactly one card.
        main.getContentResolver().insert(GasolineraContract.FavoritoEntry.CONTENT_URI, favorito);
        elegir(R.id.menu_cerca);
        // The favourite was inserted after Favoritos first loaded, so the test goes to Cerca and
        // back before reading the list.
        main.onBackPressed();
        Esperar.hasta(() -> main.findViewById(R.id.favoritos_lista) != null);
        RecyclerView lista = main.findViewById(R.id.favoritos_lista);
        Esperar.hasta(() -> lista.getChildCount() == 1);
        TextView precio = lista.getChildAt(0).findViewById(R.id.lista_gasolinera_precio);
        // The card shows the price for the default fuel, Gasolina 95, with a decimal comma.
        assertEquals("1,449", precio.getText().toString());

        View selector = main.findViewById(R.id.navheader_selector);
        selector.performClick();
        Menu menu = nav().getMenu();
        assertNotNull(menu.findItem(R.id.menu_diesel));
        // Clicking the header selector swaps the drawer menu for the fuel list, so fuel items
        // appear and navigation items such as Cerca disappear.
        assertNull(menu.findItem(R.id.menu_cerca));

        elegir(R.id.menu_diesel);
        // Picking Diésel stores code 8 in Preferencias, updates the header text and the subtitle,
        // and brings the navigation menu back.
        assertEquals(8, Preferencias.getTipoCombustible(main));
        assertEquals("Diésel", ((TextView) main.findViewById(R.id.navheader_selector_texto)).getText().toString());
        assertEquals("Diésel", subtitulo());
        assertNotNull(nav().getMenu().findItem(R.id.menu_cerca));
        // The favourite's card is rebound for the new fuel, so its price goes from 1,449 to 1,399
        // without leaving the screen.
        Esperar.hasta(() -> "1,399".equals(((TextView) lista.getChildAt(0).findViewById(R.id.lista_gasolinera_precio)).getText().toString()));

        int[] ids = {R.id.menu_g95, R.id.menu_g98, R.id.menu_diesel_premium, R.id.menu_gasoleo_b, R.id.menu_biodiesel,
                R.id.menu_bioetanol, R.id.menu_gnl, R.id.menu_gnc, R.id.menu_glp, R.id.menu_hidrogeno};
        // The two arrays pair by index, e.g. index 1 means menu_g98 must store code 5.
        int[] codigos = {1, 5, 9, 10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < ids.length; i++) {
            // The fuel list is opened before each pick, since choosing a fuel puts the navigation
            // menu back.
            selector.performClick();
            elegir(ids[i]);
            assertEquals(codigos[i], Preferencias.getTipoCombustible(main));
        }
        selector.performClick();
        // Two clicks open and then close the fuel list, so Favoritos must be in the menu again.
        selector.performClick();
        assertFalse(nav().getMenu().findItem(R.id.menu_favoritos) == null);
    }
}
