package com.solberex.gasolineras;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solberex.gasolineras.utils.DatosUtils;

/**
 * Mapa de una lista de gasolineras (Favoritos, Cerca o Listado). Aloja un MapaFragment con los
 * extras del Intent como argumentos: "gasolineras" (GasolineraRuta con los números y, tras una
 * búsqueda de ruta, sus coordenadas) y, opcionalmente, "bundle" con el criterio "combustible".
 */
public class MapaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);

        Toolbar appbar = findViewById(R.id.mapa_appbar);
        setSupportActionBar(appbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appbar.setTitle(R.string.gasolineras);

        appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(MapaFragment.getTipoCombustible(this, getIntent().getExtras()))));

        if (savedInstanceState == null) {
            MapaFragment mapa = new MapaFragment();
            mapa.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.mapa_contenido, mapa).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
