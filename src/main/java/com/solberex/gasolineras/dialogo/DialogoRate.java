package com.solberex.gasolineras.dialogo;

import android.content.Context;

/**
 * Pide valorar la app: valorar (acción 1), no (acción 2) o después (acción 3).
 */
public class DialogoRate extends DialogoBase {

    public DialogoRate(Context context) {
        super(context);
    }

    public void setText(String titulo, String texto) {
        mostrar(tvTitulo, titulo);
        mostrar(tvTexto, texto);
    }

    public void setOptionsText(String si, String no, String despues) {
        boton(btConfirmar, si, 1);
        boton(btCancelar, no, 2);
        boton(btOtro, despues, 3);
    }
}
