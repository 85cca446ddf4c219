package com.solberex.gasolineras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.solberex.gasolineras.utils.QueryUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @After
    public void limpiar() {
        System.clearProperty(QueryUtils.PROPIEDAD_SERVIDOR);
    }

    @Test
    public void sinServidorMuestraErrorYAbreFavoritos() throws Exception {
        int puerto;
        try (ServerSocket s = new ServerSocket(0)) {
            puerto = s.getLocalPort();
        }
        System.setProperty(QueryUtils.PROPIEDAD_SERVIDOR, "http://127.0.0.1:" + puerto);

        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        Esperar.hasta(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.findViewById(R.id.dialogo_confirmar).performClick();
        Esperar.hasta(() -> shadowOf(init.get()).peekNextStartedActivity() != null);
        Intent siguiente = shadowOf(init.get()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        Esperar.hasta(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) != null);
        Fragment visible = main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(visible instanceof FavoritosFragment);
    }
}
