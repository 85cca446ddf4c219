/*
 * Asks for a station alias in a text field. Confirm stores action 1 and cancel stores 0 before
 * closing, and getInput returns whatever was typed.
 */
package com.solberex.gasolineras.dialogo;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.solberex.gasolineras.R;

/**
 * Pide el alias de una gasolinera: confirmar (acción 1) u omitir.
 */
public class DialogoInputAlias extends DialogoBase {

    private final EditText etInput;

    public DialogoInputAlias(Context context) {
        super(context);
        etInput = findViewById(R.id.dialogo_input);
        // Only this dialog uses the input field of the shared layout, so it shows the field here.
        etInput.setVisibility(View.VISIBLE);
    }

    public void setConfirmText(String texto) {
        boton(btConfirmar, texto, 1);
    }

    public void setCancelText(String texto) {
        boton(btCancelar, texto, 0);
    }

    public String getInput() {
        return etInput.getText().toString();
    }
}
