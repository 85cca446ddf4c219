/*
 * Lists the spinner adapter's current items that contain the typed text, ignoring case and
 * accents, and selects the chosen one in the spinner. refrescar rebuilds the visible list and
 * posiciones together, so entry i of the list always matches spinner position posiciones.get(i).
 * The list is built once when the dialog is created and again after every text change. Only after
 * that rebuild is the optional listener told the new text.
 */
package com.solberex.gasolineras.customviews.searchablespinner;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solberex.gasolineras.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Diálogo que abre un SearchableSpinner: lista los elementos actuales de su adaptador que
 * contienen el texto buscado (sin distinguir mayúsculas ni acentos). Elegir uno lo selecciona en
 * el spinner y cierra el diálogo.
 */
public class SearchableListDialog extends Dialog {

    public interface OnSearchTextChanged {
        void onSearchTextChanged(String strText);
    }

    private final SearchableSpinner spinner;
    private final EditText etBusqueda;
    private final ArrayAdapter<String> adapterLista;
    /**
     * Posición en el adaptador del spinner de cada elemento listado.
     */
    private final List<Integer> posiciones = new ArrayList<>();

    SearchableListDialog(SearchableSpinner spinner, String titulo, String textoBoton,
                         final OnSearchTextChanged onSearchTextChanged) {
        super(spinner.getContext());
        this.spinner = spinner;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogo_busqueda);

        ((TextView) findViewById(R.id.busqueda_dialogo_titulo)).setText(titulo);
        Button btCerrar = findViewById(R.id.busqueda_dialogo_cerrar);
        btCerrar.setText(textoBoton);
        btCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adapterLista = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView lvLista = findViewById(R.id.busqueda_dialogo_lista);
        lvLista.setAdapter(adapterLista);
        lvLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List indexes differ from spinner indexes once a filter applies, so the spinner
                // position comes from posiciones. For example, filter "mad" over [Todas,
                // GUADALAJARA, MADRID] lists only MADRID, at index 0, with posiciones [2], so the
                // spinner selects 2.
                SearchableListDialog.this.spinner.setSelection(posiciones.get(position));
                dismiss();
            }
        });

        etBusqueda = findViewById(R.id.busqueda_dialogo_texto);
        etBusqueda.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The list is rebuilt before the listener runs, so the listener sees the dialog
                // already filtered by the new text.
                refrescar();
                if (onSearchTextChanged != null) {
                    onSearchTextChanged.onSearchTextChanged(s.toString());
                }
            }
        });
        // The search field starts empty, and the empty string is contained in every text, so every
        // item is listed at first.
        refrescar();
    }

    /**
     * Vuelve a listar el contenido actual del adaptador del spinner con el filtro escrito.
     */
    void refrescar() {
        String filtro = normalizar(etBusqueda.getText().toString());
        adapterLista.clear();
        posiciones.clear();
        SpinnerAdapter adapter = spinner.getAdapter();
        // With no adapter the loop does not run and the list stays empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String texto = String.valueOf(adapter.getItem(i));
            if (normalizar(texto).contains(filtro)) {
                adapterLista.add(texto);
                posiciones.add(i);
            }
        }
    }

    private static String normalizar(String texto) {
        // NFD splits an accented letter into its base letter plus a combining mark, and \p{M}
        // removes the mark, so "MÁLAGA" becomes "malaga". Locale.ROOT makes the lowercasing
        // independent of the device language.
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
