/*
 * Opens GasolineraActivity the way the lists do, with a gasolinera_fav_logo URI ending in a row
 * id, after the feed has been loaded from the local server. Each test waits in abrir until the
 * title and the price list have appeared. It then checks the shown data, the open or closed state
 * computed from a schedule written into the provider, the fetching and storing of a missing logo,
 * or the favourite heart. The heart's dialog, the favourites table and the extras set on Back are
 * read together to check what a caller receives.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberex.gasolineras.data.GasolineraContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

/** A station's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GasolineraActivityTest {
    /**
     * Each test gets its own server, so stopping it inside a test makes only that test's later
     * downloads fail.
     */
    @Rule
    public ConServidor servidor = new ConServidor();

    @Before
    public void cargar() {
        servidor.cargarDatos();
    }

    /** Opens the details of the station with that row id, as the lists do. */
    private static GasolineraActivity abrir(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GasolineraActivity.class)
                .setData(ContentUris.withAppendedId(GasolineraContract.GasolineraFavLogoEntry.CONTENT_URI, id));
        GasolineraActivity ga = Robolectric.buildActivity(GasolineraActivity.class, intent).setup().get();
        // A non-empty title and a visible price list together mark the screen as loaded.
        Esperar.hasta(() -> texto(ga, R.id.gasolinera_titulo).length() > 0 && ga.findViewById(R.id.gasolinera_lista_precios).getVisibility() == View.VISIBLE);
        return ga;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call runs a new query, so the waits below see rows the activity wrote after the
     * previous check.
     */
    private static Cursor favoritos() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(GasolineraContract.FavoritoEntry.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void muestraLosDatosYLosPrecios() {
        // Row 3 is the station the favourites tests store as number 1003.
        GasolineraActivity ga = abrir(3);
        assertEquals("BP", ga.getSupportActionBar().getTitle());
        assertEquals("CALLE DE TOLEDO, 50", texto(ga, R.id.gasolinera_direccion));
        assertEquals("Madrid", texto(ga, R.id.gasolinera_muncipio));
        assertEquals("MADRID", texto(ga, R.id.gasolinera_provincia));
        assertEquals("Margen derecho", texto(ga, R.id.gasolinera_margen));
        assertEquals("Abierto", texto(ga, R.id.gasolinera_horario_abierto));
        assertEquals(View.GONE, ga.findViewById(R.id.gasolinera_tipo_venta_layout).getVisibility());
        // The price date must start with a dd/MM/yyyy date; the rest of the text is not checked.
        assertTrue(texto(ga, R.id.gasolinera_fecha_precio).matches("\\d\\d/\\d\\d/\\d{4} .*"));
        RecyclerView precios = ga.findViewById(R.id.gasolinera_lista_precios);
        assertEquals(4, precios.getAdapter().getItemCount());
        assertEquals("Gasolina 95 E5", ((TextView) precios.getChildAt(0).findViewById(R.id.lista_precio_nombre)).getText().toString());
        assertEquals("0.899 €", ((TextView) precios.getChildAt(3).findViewById(R.id.lista_precio_precio)).getText().toString());

        GasolineraActivity socios = abrir(2);
        assertEquals("Margen izquierdo", texto(socios, R.id.gasolinera_margen));
        assertEquals(View.GONE, socios.findViewById(R.id.gasolinera_tipo_venta_layout).getVisibility());
        // Of rows 2, 3 and 11, only row 11 shows the sale-type layout.
        assertEquals(View.VISIBLE, abrir(11).findViewById(R.id.gasolinera_tipo_venta_layout).getVisibility());
    }

    /** Opens station 1 with the given schedule and returns the open/closed text, or null when it is hidden. */
    private static String abiertoCon(String horario) {
        ContentValues cv = new ContentValues();
        cv.put("horario", horario);
        // The schedule is written through the plain station URI while abrir reads through the
        // fav_logo URI, so the change must reach that view of the data too.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(GasolineraContract.GasolineraEntry.CONTENT_URI, 1), cv, null, null);
        GasolineraActivity ga = abrir(1);
        // A schedule that covers only tomorrow hides the whole layout, and that case is returned
        // as null rather than as a text.
        return ga.findViewById(R.id.gasolinera_horario_abierto_layout).getVisibility() == View.VISIBLE ? texto(ga, R.id.gasolinera_horario_abierto) : null;
    }

    @Test
    public void abiertoOCerradoSegunElHorarioDeHoy() {
        Calendar ahora = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7; adding 5 modulo 7 maps Monday 2
        // to 0 (L), Saturday 7 to 5 (S) and Sunday 1 to 6 (D), the indexes in LMXJVSD.
        int dia = (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        String hoy = "LMXJVSD".substring(dia, dia + 1);
        // The next day wraps around: for Saturday (5+1)%7 = 6 gives D, and for Sunday 7%7 = 0
        // gives L.
        String manana = "LMXJVSD".substring((dia + 1) % 7, (dia + 1) % 7 + 1);
        // This one-hour range cannot contain the current hour: it is 13:00-14:00 before noon and
        // 1:00-2:00 from noon on.
        String fuera = ahora.get(Calendar.HOUR_OF_DAY) < 12 ? "13:00-14:00" : "1:00-2:00";

        assertEquals("Abierto", abiertoCon("L-D: 24H"));
        assertEquals("Abierto", abiertoCon(hoy + ": 00:00-23:59"));
        assertEquals("Cerrado", abiertoCon(hoy + ": " + fuera));
        // Ranges joined by Y count as open when any one of them covers the current time.
        assertEquals("Abierto", abiertoCon(hoy + ": " + fuera + " Y 00:00-23:59"));
        // A range whose start equals its end is expected to read as open at any hour.
        assertEquals("Abierto", abiertoCon(hoy + ": 10:00-10:00"));
        // An end of 00:00 stands for midnight at the end of the day, so a range from the current
        // hour until then is open; at hour 9 the text is 09:00-00:00.
        assertEquals("Abierto", abiertoCon(String.format(Locale.ROOT, "%s: %02d:00-00:00", hoy, ahora.get(Calendar.HOUR_OF_DAY))));
        assertNull(abiertoCon(manana + ": 24H"));
    }

    @Test
    public void marcaSinLogoLoDescargaUnaVez() {
        // Row 4's brand has no stored logo, so its bitmap appears only after the screen has
        // fetched one from the server.
        GasolineraActivity ga = abrir(4);
        Esperar.hasta(() -> ((ImageView) ga.findViewById(R.id.gasolinera_logo)).getDrawable() instanceof BitmapDrawable);
        try (Cursor logos = ga.getContentResolver().query(GasolineraContract.LogoEntry.CONTENT_URI, null, null, null, null)) {
            // The fetch leaves exactly one row in the logo table.
            assertEquals(1, logos.getCount());
        }
        ga.onBackPressed();
        // Back hands the newly fetched logo to the caller as a string extra.
        assertTrue(shadowOf(ga).getResultIntent().getStringExtra(GasolineraActivity.RES_LOGO).startsWith("iVBOR"));

        // With the server stopped, the second visit can show the logo only from the provider.
        servidor.servidor.parar();
        GasolineraActivity otra = abrir(4);
        assertTrue(((ImageView) otra.findViewById(R.id.gasolinera_logo)).getDrawable() instanceof BitmapDrawable);
        otra.onBackPressed();
        // Nothing was fetched on this visit, so no logo goes back.
        assertNull(shadowOf(otra).getResultIntent().getStringExtra(GasolineraActivity.RES_LOGO));
    }

    private static Dialog pulsarCorazon(GasolineraActivity ga) {
        // The reset comes first, so a null from getLatestDialog means this click opened no dialog.
        ShadowDialog.reset();
        shadowOf(ga).clickMenuItem(R.id.action_favorito);
        // One idle round lets the work started by the click run.
        Esperar.hasta(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void corazonGuardaElAliasYLoBorraYAtrasDevuelveElResultado() {
        GasolineraActivity ga = abrir(3);
        Dialog alias = pulsarCorazon(ga);
        ((EditText) alias.findViewById(R.id.dialogo_input)).setText("Casa");
        // Confirming stores the favourite with alias Casa, which then replaces the brand in the
        // action bar title.
        alias.findViewById(R.id.dialogo_confirmar).performClick();
        Esperar.hasta(() -> "Casa".equals(String.valueOf(ga.getSupportActionBar().getTitle())));
        Esperar.hasta(() -> favoritos().getCount() == 1);
        try (Cursor c = favoritos()) {
            c.moveToFirst();
            assertEquals("1003", c.getString(c.getColumnIndex("numero")));
            assertEquals("Casa", c.getString(c.getColumnIndex("alias")));
        }
        ga.onBackPressed();
        Intent resultado = shadowOf(ga).getResultIntent();
        assertEquals("Casa", resultado.getStringExtra(GasolineraActivity.RES_ALIAS));
        assertTrue(resultado.getBooleanExtra(GasolineraActivity.RES_FAVORITO, false));

        GasolineraActivity otra = abrir(3);
        assertEquals("Casa", otra.getSupportActionBar().getTitle());
        // On a station that is already a favourite, the heart removes it without a dialog, and the
        // title goes back to the brand.
        assertNull(pulsarCorazon(otra));
        Esperar.hasta(() -> favoritos().getCount() == 0);
        assertEquals("BP", otra.getSupportActionBar().getTitle());

        // Added and removed again in one visit: Back returns no alias.
        Dialog tmp = pulsarCorazon(otra);
        ((EditText) tmp.findViewById(R.id.dialogo_input)).setText("Tmp");
        tmp.findViewById(R.id.dialogo_confirmar).performClick();
        Esperar.hasta(() -> favoritos().getCount() == 1);
        assertNull(pulsarCorazon(otra));
        Esperar.hasta(() -> favoritos().getCount() == 0);
        otra.onBackPressed();
        // FAVORITO is read with a default of true, so the assertion also fails when the extra is
        // missing, not only when it is true.
        assertFalse(shadowOf(otra).getResultIntent().getBooleanExtra(GasolineraActivity.RES_FAVORITO, true));
        assertEquals("", shadowOf(otra).getResultIntent().getStringExtra(GasolineraActivity.RES_ALIAS));
    }

    @Test
    public void omitirElAliasGuardaElFavoritoSinAlias() {
        GasolineraActivity ga = abrir(1);
        // Cancelling the alias dialog still saves the favourite, with an empty alias, and leaves
        // the brand as the title.
        pulsarCorazon(ga).findViewById(R.id.dialogo_cancelar).performClick();
        Esperar.hasta(() -> favoritos().getCount() == 1);
        try (Cursor c = favoritos()) {
            c.moveToFirst();
            assertEquals("", c.getString(c.getColumnIndex("alias")));
        }
        assertEquals("REPSOL", ga.getSupportActionBar().getTitle());
    }

    @Test
    public void navegarSinAppDeMapasAvisa() {
        GasolineraActivity ga = abrir(1);
        ShadowDialog.reset();
        shadowOf(ga).clickMenuItem(R.id.action_navegar);
        // Robolectric's package manager resolves no map app by default, so the menu item shows
        // this error dialog instead of starting one.
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertNotNull(aviso);
        assertEquals(ga.getString(R.string.error_navegacion), ((TextView) aviso.findViewById(R.id.dialogo_texto)).getText().toString());
    }
}
