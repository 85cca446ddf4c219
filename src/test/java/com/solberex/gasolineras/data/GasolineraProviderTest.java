/*
 * Tests the app's content provider through the application's ContentResolver under Robolectric.
 * Before each test, llenar inserts two stations, a favourite for station 1 and a logo named
 * REPSOL. The tests then check four things: row counts from query, update and delete; the join URI
 * that adds favourite and logo columns to every station; the list and item MIME type of each path;
 * and which calls throw. The item URIs returned by insert are kept and reused as targets.
 */
package com.solberex.gasolineras.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solberex.gasolineras.data.GasolineraContract.FavoritoEntry;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraEntry;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraFavLogoEntry;
import com.solberex.gasolineras.data.GasolineraContract.LogoEntry;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local data store through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class GasolineraProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Item URIs returned by insert. They are set again before every test, so deletes in one test
     * do not affect another.
     */
    private Uri repsol, cepsa;

    /**
     * Builds ContentValues from alternating key/value pairs, all stored as strings: ("numero",
     * "1", "nombre", "X") gives numero=1 and nombre=X. It needs an even count, since an odd one
     * reads past the array at i + 1.
     */
    private static ContentValues valores(String... claveValor) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < claveValor.length; i += 2) cv.put(claveValor[i], claveValor[i + 1]);
        return cv;
    }

    @Before
    public void llenar() {
        repsol = cr.insert(GasolineraEntry.CONTENT_URI, valores("numero", "1", "nombre", "REPSOL", "direccion", "CALLE A, 1"));
        // Has no direccion, yet the insert is accepted, while an insert with only numero is
        // expected to throw in errores.
        cepsa = cr.insert(GasolineraEntry.CONTENT_URI, valores("numero", "2", "nombre", "CEPSA"));
        // Only station numero 1 gets a favourite, so CEPSA's favourite columns stay empty in the
        // join.
        cr.insert(FavoritoEntry.CONTENT_URI, valores("numero", "1", "alias", "Casa"));
        // The logo is keyed by nombre REPSOL, matching the first station. The value is an opaque
        // string that the join test compares verbatim.
        cr.insert(LogoEntry.CONTENT_URI, valores("nombre", "REPSOL", "logo", "aVZCT1I="));
    }

    /**
     * When no selection arguments are passed, null is handed to the resolver rather than an empty
     * array. The cursor is closed by try-with-resources.
     */
    private int contar(Uri uri, String seleccion, String... args) {
        try (Cursor c = cr.query(uri, null, seleccion, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void consultaInsertaActualizaYBorra() {
        // The second inserted station gets row id 2, and the returned URI ends in that id under
        // the provider's authority and the path gasolinera.
        assertEquals("content://com.solberex.gasolineras.gasolinera/gasolinera/2", cepsa.toString());
        assertEquals(2, contar(GasolineraEntry.CONTENT_URI, null));
        // The test expects one row from repsol's item URI, even though the selection names numero
        // 2 and repsol's numero is 1.
        assertEquals(1, contar(repsol, "numero = ?", "2"));
        assertEquals(1, cr.update(cepsa, valores("direccion", "CALLE B, 2"), null, null));
        assertEquals(1, cr.update(GasolineraEntry.CONTENT_URI, valores("margen", "D"), "numero = ?", new String[]{"1"}));
        // An empty update returns 0 rather than throwing.
        assertEquals(0, cr.update(cepsa, new ContentValues(), null, null));

        Uri favorito = ContentUris.withAppendedId(FavoritoEntry.CONTENT_URI, 1);
        assertEquals(1, contar(favorito, null));
        assertEquals(1, contar(ContentUris.withAppendedId(LogoEntry.CONTENT_URI, 1), null));
        // No prices are ever inserted, so both the list and the item query over prices return no
        // rows.
        assertEquals(0, contar(PrecioEntry.CONTENT_URI, null));
        assertEquals(0, contar(ContentUris.withAppendedId(PrecioEntry.CONTENT_URI, 1), null));

        assertEquals(1, cr.delete(favorito, null, null));
        // Expects 0 only because the previous line removed the only favourite, so the order of
        // these two lines matters.
        assertEquals(0, cr.delete(FavoritoEntry.CONTENT_URI, null, null));
        // Deletes on the price paths return 0 here, while inserting a price is expected to throw
        // in errores.
        assertEquals(0, cr.delete(PrecioEntry.CONTENT_URI, null, null));
        assertEquals(0, cr.delete(ContentUris.withAppendedId(PrecioEntry.CONTENT_URI, 9), null, null));
        assertEquals(1, cr.delete(cepsa, null, null));
        // Only REPSOL is left after CEPSA's delete, so a delete over the whole list with no
        // selection counts 1.
        assertEquals(1, cr.delete(GasolineraEntry.CONTENT_URI, null, null));
    }

    @Test
    public void laUnionDejaANullLoQueFalta() {
        // Columns in this projection are named table_column, such as favorito_alias and logo_logo.
        String[] proyeccion = GasolineraFavLogoEntry.crearProjectionJoinGasolinera();
        // Sorting by gasolinera.numero puts REPSOL (1) first and CEPSA (2) second, which the
        // position checks below depend on.
        try (Cursor c = cr.query(GasolineraFavLogoEntry.CONTENT_URI, proyeccion, null, null, "gasolinera.numero")) {
            // Both stations appear, even though CEPSA has no favourite and no logo.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Casa", c.getString(c.getColumnIndex("favorito_alias")));
            assertEquals("aVZCT1I=", c.getString(c.getColumnIndex("logo_logo")));
            c.moveToNext();
            assertEquals("CEPSA", c.getString(c.getColumnIndex("gasolinera_nombre")));
            // CEPSA's missing favourite and logo read as null columns instead of dropping the row.
            assertNull(c.getString(c.getColumnIndex("favorito_numero")));
            assertNull(c.getString(c.getColumnIndex("logo_logo")));
        }
        // The join also accepts an item URI: CEPSA's id, 2, narrows it to one row.
        try (Cursor c = cr.query(ContentUris.withAppendedId(GasolineraFavLogoEntry.CONTENT_URI, ContentUris.parseId(cepsa)), proyeccion, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void tiposDeCadaUri() {
        String base = "vnd.android.cursor.dir/com.solberex.gasolineras.gasolinera/";
        String item = "vnd.android.cursor.item/com.solberex.gasolineras.gasolinera/";
        Uri[] listas = {GasolineraEntry.CONTENT_URI, FavoritoEntry.CONTENT_URI, LogoEntry.CONTENT_URI, PrecioEntry.CONTENT_URI, GasolineraFavLogoEntry.CONTENT_URI};
        String[] caminos = {"gasolinera", "favorito", "logo", "precio", "gasolinera_fav_logo"};
        for (int i = 0; i < listas.length; i++) {
            assertEquals(base + caminos[i], cr.getType(listas[i]));
            // Id 3 matches no inserted row, so the type depends only on the URI's shape.
            assertEquals(item + caminos[i], cr.getType(ContentUris.withAppendedId(listas[i], 3)));
        }
    }

    @Test
    public void errores() {
        Uri desconocida = Uri.parse("content://com.solberex.gasolineras.gasolinera/otra");
        ContentValues precio = valores("numero", "1", "tipo", "2", "precio", "1.5");
        assertThrows(IllegalArgumentException.class, () -> cr.insert(PrecioEntry.CONTENT_URI, precio));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(GasolineraFavLogoEntry.CONTENT_URI, precio));
        // Inserting into an item URI is expected to be rejected.
        assertThrows(IllegalArgumentException.class, () -> cr.insert(repsol, valores("nombre", "X")));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(GasolineraEntry.CONTENT_URI, valores("numero", "3")));
        assertThrows(IllegalArgumentException.class, () -> cr.update(cepsa, valores("nombre", null), null, null));
        // An update on the favourites list without a selection is expected to throw, while an
        // update of a station by item URI succeeds.
        assertThrows(IllegalArgumentException.class, () -> cr.update(FavoritoEntry.CONTENT_URI, valores("alias", "X"), null, null));
        // Deleting from the logo list is expected to throw, unlike the favourites and price lists,
        // which returned 0.
        assertThrows(IllegalArgumentException.class, () -> cr.delete(LogoEntry.CONTENT_URI, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.query(desconocida, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.delete(desconocida, null, null));
        // An unknown path throws IllegalStateException from getType but IllegalArgumentException
        // from query and delete.
        assertThrows(IllegalStateException.class, () -> cr.getType(desconocida));
    }
}
