/*
 * Starts InitActivity against the local server and checks the daily download. The first start
 * loads stations and prices, stores the load time under pref_fecha_carga and opens MainActivity. A
 * later start on the same day skips the download, while a stored time from the day before triggers
 * a new one. A failed download shows an error dialog, and its confirm button still leads on to
 * MainActivity.
 */
package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.Preferencias;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Start and daily download. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    /**
     * These are the default preferences that InitActivity writes the load time to.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private long fechaCarga() {
        // The result is -1 when no load time has been stored.
        return prefs.getLong("pref_fecha_carga", -1);
    }

    /** Starts InitActivity and returns the activity it opens, after dismissing an error dialog if one shows. */
    private Intent arrancar(String errorEsperado) {
        ShadowDialog.reset();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Waits for whichever comes first, the next activity or an error dialog, so a failure is
        // seen even if no activity has started yet.
        Esperar.hasta(() -> shadowOf(init).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (errorEsperado == null) {
            // When no error is expected, any dialog fails the test.
            assertEquals(null, dialogo);
        } else {
            assertEquals(errorEsperado, ((TextView) dialogo.findViewById(R.id.dialogo_texto)).getText().toString());
            dialogo.findViewById(R.id.dialogo_confirmar).performClick();
            // After the error is confirmed, the activity must still start the next screen.
            Esperar.hasta(() -> shadowOf(init).peekNextStartedActivity() != null);
        }
        return shadowOf(init).getNextStartedActivity();
    }

    @Test
    public void primeraCargaDescargaGuardaFechaYAbreMain() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Calendar hoy = Calendar.getInstance();
        // The date is built as unpadded day/month/year, with one added to the zero-based
        // Calendar.MONTH.
        String fecha = hoy.get(Calendar.DAY_OF_MONTH) + "/" + (hoy.get(Calendar.MONTH) + 1) + "/" + hoy.get(Calendar.YEAR);
        assertTrue(((TextView) init.findViewById(R.id.init_mensaje)).getText().toString().contains(fecha));

        Esperar.hasta(() -> shadowOf(init).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        try (Cursor c = init.getContentResolver().query(GasolineraContract.PrecioEntry.CONTENT_URI, null, null, null, null)) {
            // The feed served by the local server yields 32 price rows.
            assertEquals(32, c.getCount());
        }
        // The stored load time must be the time of this download, within the last minute.
        assertTrue(System.currentTimeMillis() - fechaCarga() < 60000);
    }

    @Test
    public void mismoDiaNoDescargaYOtroDiaSi() {
        arrancar(null);
        long primera = fechaCarga();
        // Stopping the server shows that the second start downloads nothing: it opens MainActivity
        // without an error and leaves the stored time unchanged.
        servidor.servidor.parar();
        assertEquals(MainActivity.class.getName(), arrancar(null).getComponent().getClassName());
        assertEquals(primera, fechaCarga());

        // Moving the stored time back one day (86,400,000 ms) makes the next start download again;
        // with the server down it reports the price-download error and keeps the old time.
        prefs.edit().putLong("pref_fecha_carga", primera - 24 * 3600 * 1000L).apply();
        arrancar(RuntimeEnvironment.getApplication().getString(R.string.error_descarga_precios));
        assertEquals(primera - 24 * 3600 * 1000L, fechaCarga());
    }

    @Test
    public void otroDiaConServidorVuelveADescargar() {
        arrancar(null);
        long ayer = fechaCarga() - 24 * 3600 * 1000L;
        prefs.edit().putLong("pref_fecha_carga", ayer).apply();
        arrancar(null);
        // The new download replaces the time that was moved one day back.
        assertNotEquals(ayer, fechaCarga());
    }

    @Test
    public void primeraCargaFallidaAvisaYAbreMain() {
        servidor.servidor.parar();
        // A failed first load reports the station-download error instead of the price one.
        Intent siguiente = arrancar(RuntimeEnvironment.getApplication().getString(R.string.error_descarga_gasolineras));
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        // The stored time is 0 rather than the -1 default, so a value is written even when the
        // first load fails.
        assertEquals(0, fechaCarga());
    }

    @Test
    public void codigoAntiguoSeConvierteUnaVez() {
        // The stored fuel code 3 is converted to 8 on start, and the second start must leave 8 as
        // it is.
        Preferencias.setTipoCombustible(RuntimeEnvironment.getApplication(), 3);
        arrancar(null);
        assertEquals(8, Preferencias.getTipoCombustible(RuntimeEnvironment.getApplication()));
        arrancar(null);
        assertEquals(8, Preferencias.getTipoCombustible(RuntimeEnvironment.getApplication()));
    }
}
