/*
 * Tests Rater's rating prompt on an activity built by Robolectric, reading its state from default
 * SharedPreferences: pref_rater, a counter, and pref_rater_primera_ejec, a stored time in
 * milliseconds. The tests move that time back four days, count launches through lanzar, and press
 * dialog buttons through responder. ShadowDialog tells whether a launch showed the dialog. The
 * in-app calls are checked to count the same way and to start no activity here.
 */
package com.solberex.gasolineras.rater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.solberex.gasolineras.ContactoActivity;
import com.solberex.gasolineras.Esperar;
import com.solberex.gasolineras.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class RaterTest {
    /**
     * 4 * 24 * 3600 * 1000 = 345,600,000 milliseconds.
     */
    private static final long CUATRO_DIAS = 4 * 24 * 3600 * 1000L;

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void abrir() {
        activity = Robolectric.buildActivity(ContactoActivity.class).setup().get();
        // Tests read Rater's keys from these default preferences, so both sides must use the same
        // file.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** One launch; returns the rate dialog if it showed. */
    private Dialog lanzar() {
        // Resetting first means getLatestDialog returns null unless this launch showed a dialog;
        // otherwise a dialog from an earlier launch would be returned.
        ShadowDialog.reset();
        Rater.app_launched(activity);
        return ShadowDialog.getLatestDialog();
    }

    private void responder(Dialog dialogo, int boton) {
        dialogo.findViewById(boton).performClick();
        Esperar.hasta(() -> true);
    }

    @Test
    public void enLaAppCuentaYSinTiendaNoHayValoracion() {
        Rater.inicializarInAppRater(activity);
        long primera = prefs.getLong("pref_rater_primera_ejec", 0);
        // Moves the first-run time back four days; the assertion below shows the later calls keep
        // it.
        prefs.edit().putLong("pref_rater_primera_ejec", primera - CUATRO_DIAS).apply();
        Rater.inicializarInAppRater(activity);
        Rater.inicializarInAppRater(activity);
        // Three in-app calls leave the counter at 3.
        assertEquals(3, prefs.getLong("pref_rater", 0));
        assertEquals(primera - CUATRO_DIAS, prefs.getLong("pref_rater_primera_ejec", 0));
        Rater.app_launched_InAppRater(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, to see that each button's text fits
    public void dialogoTrasTresLanzamientosYTresDias() {
        assertNull(lanzar());
        assertNull(lanzar());
        assertNull(lanzar());
        // Three launches are counted, but the recent first-run time held the dialog back; after
        // moving the time back, the fourth launch shows it.
        prefs.edit().putLong("pref_rater_primera_ejec", System.currentTimeMillis() - CUATRO_DIAS).apply();
        Dialog dialogo = lanzar();
        assertEquals("Valora Gasolineras", ((TextView) dialogo.findViewById(R.id.dialogo_titulo)).getText().toString());
        assertEquals(activity.getString(R.string.rate_texto, "Gasolineras"), ((TextView) dialogo.findViewById(R.id.dialogo_texto)).getText().toString());
        // Showing the dialog sets the counter to 0. The default of -1 tells a missing key apart
        // from that zero.
        assertEquals(0, prefs.getLong("pref_rater", -1));
        Esperar.hasta(() -> true);
        for (int boton : new int[]{R.id.dialogo_otro, R.id.dialogo_cancelar, R.id.dialogo_confirmar}) {
            Button b = dialogo.findViewById(boton);
            assertEquals(b.getText().toString(), 1, b.getLayout().getLineCount());
            // Each button's width must hold its measured text plus padding, which needs the native
            // graphics mode to give real text widths.
            assertTrue(b.getText().toString(), b.getWidth() >= b.getTotalPaddingLeft() + b.getTotalPaddingRight() + b.getPaint().measureText(b.getText().toString()));
        }

        responder(dialogo, R.id.dialogo_otro);
        // After the "other" button the counter restarts from 0 and the old first-run time stays,
        // so the third launch that follows shows the dialog again.
        assertNull(lanzar());
        assertNull(lanzar());
        dialogo = lanzar();
        responder(dialogo, R.id.dialogo_confirmar);
        Intent tienda = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=com.solberex.gasolineras", tienda.getDataString());
        // After confirming, four more launches show nothing.
        for (int i = 0; i < 4; i++) assertNull(lanzar());
    }

    @Test
    public void noNoVuelveAPreguntar() {
        // A counter of 2 and a first-run time four days back make the very first launch show the
        // dialog.
        prefs.edit().putLong("pref_rater_primera_ejec", System.currentTimeMillis() - CUATRO_DIAS).putLong("pref_rater", 2).apply();
        responder(lanzar(), R.id.dialogo_cancelar);
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (int i = 0; i < 4; i++) assertNull(lanzar());
        // After "no" the counter is not positive.
        assertFalse(prefs.getLong("pref_rater", 0) > 0);
    }

    @Test
    public void valorarSinTiendaNoCierraLaAppYNoVuelveAPreguntar() {
        // With activity checking on, starting an activity that nothing resolves throws, as on a
        // device with no store app; the test expects the confirm button to survive this.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        prefs.edit().putLong("pref_rater_primera_ejec", System.currentTimeMillis() - CUATRO_DIAS).putLong("pref_rater", 2).apply();
        responder(lanzar(), R.id.dialogo_confirmar);
        for (int i = 0; i < 4; i++) assertNull(lanzar());
    }
}
