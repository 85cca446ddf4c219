/*
 * Asks a question whose buttons are set separately. Confirm leaves action 1, and cancel leaves 0,
 * the same value that back or a touch outside leaves.
 */
package com.solberex.gasolineras.dialogo;

import android.content.Context;

/**
 * Pregunta con confirmar (acción 1) y cancelar.
 */
public class DialogoPregunta extends DialogoBase {

    public DialogoPregunta(Context context) {
        super(context);
    }

    public void setText(String texto) {
        mostrar(tvTexto, texto);
    }

    public void setConfirmText(String texto) {
        boton(btConfirmar, texto, 1);
    }

    public void setCancelText(String texto) {
        boton(btCancelar, texto, 0);
    }
}
