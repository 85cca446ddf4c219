package com.solberex.gasolineras.dialogo;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solberex.gasolineras.R;

/**
 * Opciones de un recurso de menú en una lista de elección única. getOption() devuelve el id del
 * elemento de menú elegido.
 */
public class DialogoLista extends DialogoBase {

    private final RadioGroup rgOpciones;

    public DialogoLista(Context context) {
        super(context);
        rgOpciones = findViewById(R.id.dialogo_opciones);
        rgOpciones.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String texto) {
        mostrar(tvTitulo, texto);
    }

    public void setConfirmText(String texto) {
        boton(btConfirmar, texto, 1);
    }

    public void setCancelText(String texto) {
        boton(btCancelar, texto, 0);
    }

    /**
     * Cada elemento del menú es una opción con su id; se marca la del id seleccionado (0: ninguna).
     */
    public void setOpciones(int menuRes, int seleccionado) {
        Menu menu = new PopupMenu(getContext(), rgOpciones).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        rgOpciones.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            RadioButton rb = new RadioButton(getContext());
            rb.setId(item.getItemId());
            rb.setText(item.getTitle());
            rgOpciones.addView(rb);
        }
        if (seleccionado != 0) {
            rgOpciones.check(seleccionado);
        }
    }

    public int getOption() {
        return rgOpciones.getCheckedRadioButtonId();
    }
}
