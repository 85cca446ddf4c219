package com.solberex.gasolineras.dialogo;

import android.content.Context;
import android.view.View;

import com.solberex.gasolineras.R;

/**
 * Mensaje de carga que el usuario no puede cerrar; lo cierra cerrar().
 */
public class DialogoCarga extends DialogoBase {

    public DialogoCarga(Context context) {
        super(context);
        setCancelable(false);
        findViewById(R.id.dialogo_progreso).setVisibility(View.VISIBLE);
    }

    public void setDatos(String mensaje) {
        mostrar(tvTexto, mensaje);
    }

    /**
     * Se puede llamar en cualquier momento, también con el diálogo ya cerrado.
     */
    public void cerrar() {
        if (isShowing()) {
            dismiss();
        }
    }
}
