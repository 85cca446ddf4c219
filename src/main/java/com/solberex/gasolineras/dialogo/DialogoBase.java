package com.solberex.gasolineras.dialogo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solberex.gasolineras.R;

/**
 * Base de los diálogos de la app, sobre el layout dialogo: cada diálogo muestra solo las vistas
 * que usa. Un botón guarda su acción antes de cerrar, así el OnDismissListener de quien lo abre
 * puede leerla con getAccion(); atrás o una pulsación fuera dejan la acción en 0.
 */
abstract class DialogoBase extends Dialog {

    private int accion;

    protected final TextView tvTitulo;
    protected final TextView tvTexto;
    protected final Button btConfirmar;
    protected final Button btCancelar;
    protected final Button btOtro;

    DialogoBase(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogo);
        tvTitulo = findViewById(R.id.dialogo_titulo);
        tvTexto = findViewById(R.id.dialogo_texto);
        btConfirmar = findViewById(R.id.dialogo_confirmar);
        btCancelar = findViewById(R.id.dialogo_cancelar);
        btOtro = findViewById(R.id.dialogo_otro);
    }

    public int getAccion() {
        return accion;
    }

    /**
     * Muestra el texto en la vista, que está oculta mientras no tenga uno.
     */
    protected void mostrar(TextView vista, String texto) {
        vista.setText(texto);
        vista.setVisibility(View.VISIBLE);
    }

    /**
     * Muestra el botón con su texto; pulsarlo fija la acción y cierra el diálogo.
     */
    protected void boton(Button boton, String texto, final int accionBoton) {
        mostrar(boton, texto);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accion = accionBoton;
                dismiss();
            }
        });
    }
}
