package com.solberex.gasolineras.dialogo;

import android.content.Context;

/**
 * Mensaje con un único botón que cierra el diálogo.
 */
public class DialogoMensaje extends DialogoBase {

    public DialogoMensaje(Context context) {
        super(context);
    }

    public void setDatos(String mensaje, String textoBoton) {
        mostrar(tvTexto, mensaje);
        boton(btConfirmar, textoBoton, 1);
    }
}
