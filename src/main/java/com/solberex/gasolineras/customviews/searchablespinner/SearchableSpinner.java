package com.solberex.gasolineras.customviews.searchablespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner que, al pulsarlo, abre un SearchableListDialog con su título, su botón de cierre y el
 * listener del texto buscado. setSelection(-1) deja el spinner sin nada elegido: hasta una nueva
 * selección, getSelectedItemPosition() devuelve -1.
 */
public class SearchableSpinner extends Spinner {

    private String titulo;
    private String textoBoton;
    private SearchableListDialog.OnSearchTextChanged onSearchTextChanged;
    private SearchableListDialog dialogo;
    private boolean sinSeleccion;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        dialogo = new SearchableListDialog(this, titulo, textoBoton, onSearchTextChanged);
        dialogo.show();
        return true;
    }

    public void setTitle(String titulo) {
        this.titulo = titulo;
    }

    public void setPositiveButton(String textoBoton) {
        this.textoBoton = textoBoton;
    }

    public void setOnSearchTextChangedListener(SearchableListDialog.OnSearchTextChanged listener) {
        this.onSearchTextChanged = listener;
    }

    /**
     * Muestra en el diálogo abierto el contenido nuevo del adaptador. Sin diálogo lanza una
     * excepción, que quien llama recoge.
     */
    public void refrescarContenido() {
        dialogo.refrescar();
    }

    @Override
    public void setSelection(int position) {
        sinSeleccion = position < 0;
        if (!sinSeleccion) {
            super.setSelection(position);
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return sinSeleccion ? -1 : super.getSelectedItemPosition();
    }
}
