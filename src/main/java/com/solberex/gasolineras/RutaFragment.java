/*
 * Lets the user pick an origin and a destination from search-driven lists, set a detour radius and
 * a toll option, then fetches the fuel stations along that route and opens a listing screen with
 * them. Typing in either searchable spinner starts an AutoCompletarTask that waits a second, looks
 * up city nodes and then address nodes, and fills that spinner's adapter. Both spinners share one
 * task field, so a keystroke in either one cancels whichever search is still pending. The search
 * button runs BuscarTask, which reads the selections on the UI thread, queries in the background,
 * and then either shows a no-stations message or starts ListadoActivity.
 */
package com.solberex.gasolineras;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.solberex.gasolineras.apigas.ApiCombustibles;
import com.solberex.gasolineras.apigas.ApiRutas;
import com.solberex.gasolineras.customviews.searchablespinner.SearchableListDialog;
import com.solberex.gasolineras.customviews.searchablespinner.SearchableSpinner;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.dialogo.DialogoCarga;
import com.solberex.gasolineras.dialogo.DialogoMensaje;
import com.solberex.gasolineras.pojo.GasolineraRuta;

import java.util.List;

public class RutaFragment extends Fragment {

    /**
     * These two tags are passed as the second argument to AutoCompletarTask, and onPostExecute
     * compares against them to choose which adapter to fill.
     */
    private final String ORIGEN = "origen";
    private final String DESTINO = "destino";
    /**
     * calculaDesvio maps the seek bar linearly onto the range DIST_MIN to DIST_MAX.
     */
    private final int DIST_MAX = 5;
    private final int DIST_MIN = 1;

    private SearchableSpinner ssOrigen;
    private SearchableSpinner ssDestino;
    private TextView tvDesvio;
    private SeekBar sbDesvio;
    private CheckBox cbPeaje;
    private MaterialRippleLayout btnBuscar;

    private ArrayAdapter<String> adapterOrigen;
    private ArrayAdapter<String> adapterDestino;

    /**
     * Recomputed on every seek bar change and read by BuscarTask's background thread when it
     * builds the route queries.
     */
    private int desvio;

    /**
     * Holds the latest autocomplete search only; each keystroke replaces it after cancelling the
     * previous one.
     */
    private AutoCompletarTask autoCompletarTask;

    public RutaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ruta, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initVista looks up widgets through getView(), which returns the inflated layout only
        // once onCreateView has returned.
        initVista();
    }

    private void initVista(){
        ssOrigen = getView().findViewById(R.id.ruta_origen);
        ssDestino = getView().findViewById(R.id.ruta_destino);
        tvDesvio = getView().findViewById(R.id.ruta_info_desvio);
        sbDesvio = getView().findViewById(R.id.ruta_desvio);
        cbPeaje = getView().findViewById(R.id.ruta_peaje);
        btnBuscar = getView().findViewById(R.id.ruta_buscar);

        // Progress 50 gives a detour of 50*4/100+1 = 3. calculaDesvio is called directly because
        // the change listener is only attached further down, so this setProgress does not trigger
        // it.
        sbDesvio.setProgress(50);
        calculaDesvio();

        ssOrigen.setTitle(getString(R.string.origen));
        ssOrigen.setPositiveButton(getString(R.string.cancelar));
        ssDestino.setTitle(getString(R.string.destino));
        ssDestino.setPositiveButton(getString(R.string.cancelar));

        // Both adapters start empty and are filled only by AutoCompletarTask results.
        adapterOrigen = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line);
        adapterDestino = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line);

        ssOrigen.setAdapter(adapterOrigen);
        ssDestino.setAdapter(adapterDestino);

        ssOrigen.setOnSearchTextChangedListener(new SearchableListDialog.OnSearchTextChanged() {
            @Override
            public void onSearchTextChanged(String strText) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded
                // search cannot overwrite the list with stale results.
                if(autoCompletarTask != null){
                    autoCompletarTask.cancel(true);
                }
                autoCompletarTask = new AutoCompletarTask();
                // doInBackground needs exactly these two strings: the search text and the tag
                // naming the target spinner.
                autoCompletarTask.execute(strText, ORIGEN);
            }
        });
        ssDestino.setOnSearchTextChangedListener(new SearchableListDialog.OnSearchTextChanged() {
            @Override
            public void onSearchTextChanged(String strText) {
                if(autoCompletarTask != null){
                    autoCompletarTask.cancel(true);
                }
                autoCompletarTask = new AutoCompletarTask();
                autoCompletarTask.execute(strText, DESTINO);
            }
        });

        sbDesvio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                calculaDesvio();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative position means nothing was picked in that spinner. The search does
                // not start until both have a selection.
                if (ssOrigen.getSelectedItemPosition() < 0 || ssDestino.getSelectedItemPosition() < 0) {
                    DialogoMensaje dialogoMensaje = new DialogoMensaje(getContext());
                    dialogoMensaje.setDatos(getString(R.string.seleccionar_origen_destino), getString(R.string.aceptar));
                    dialogoMensaje.show();
                    return;
                }
                new BuscarTask().execute();
            }
        });
    }

    private void calculaDesvio(){
        // Integer arithmetic with progress from 0 to 100: 0 gives 1, 100 gives 5, 37 gives
        // 37*4/100 = 1, plus 1 = 2. Multiplying before dividing keeps the step from collapsing to
        // zero.
        desvio = sbDesvio.getProgress() * (DIST_MAX - DIST_MIN) / 100 + DIST_MIN;
        tvDesvio.setText(getString(R.string.desvio_radio, "" + desvio));
    }

    /**
     * Runs the route query off the UI thread behind a loading dialog and hands the stations found
     * to ListadoActivity.
     */
    private class BuscarTask extends AsyncTask<Void, Integer, GasolineraRuta>{
        int posOrigen;
        int posDestino;
        boolean peaje;
        DialogoCarga dialogoCarga;

        @Override
        protected void onPreExecute() {
            // Selections and the toll flag are captured here on the UI thread, so the background
            // work uses the values from the moment of the click.
            posOrigen = ssOrigen.getSelectedItemPosition();
            posDestino = ssDestino.getSelectedItemPosition();
            peaje = cbPeaje.isChecked();
            dialogoCarga = new DialogoCarga(getContext());
            dialogoCarga.setDatos(getString(R.string.cargando_datos));
            dialogoCarga.show();
        }

        @Override
        protected GasolineraRuta doInBackground(Void... voids) {
            try {
                // For the 95 preference, three fuel variants are queried separately. The first
                // result is the base, and stations from the other two are appended only if the
                // list lacks them. If E5 returns A,B and E10 returns B,C, the merged list is
                // A,B,C.
                if(Preferencias.getTipoCombustible(getContext()) == PrecioEntry.GASOLINA_95){
                    GasolineraRuta gasolinerasEnRuta = ApiRutas.getGasolinerasEnRuta(getContext(),
                            adapterOrigen.getItem(posOrigen),
                            adapterDestino.getItem(posDestino),
                            ApiCombustibles.getCombustibleId(PrecioEntry.GASOLINA_95_E5),
                            peaje, desvio);

                    for (String gasolinera : ApiRutas.getGasolinerasEnRuta(getContext(),
                            adapterOrigen.getItem(posOrigen),
                            adapterDestino.getItem(posDestino),
                            ApiCombustibles.getCombustibleId(PrecioEntry.GASOLINA_95_E10),
                            peaje, desvio).getGasolineras()) {
                        if(!gasolinerasEnRuta.getGasolineras().contains(gasolinera)){
                            gasolinerasEnRuta.getGasolineras().add(gasolinera);
                        }
                    }

                    for (String gasolinera : ApiRutas.getGasolinerasEnRuta(getContext(),
                            adapterOrigen.getItem(posOrigen),
                            adapterDestino.getItem(posDestino),
                            ApiCombustibles.getCombustibleId(PrecioEntry.GASOLINA_95_E5_PREMIUM),
                            peaje, desvio).getGasolineras()) {
                        if(!gasolinerasEnRuta.getGasolineras().contains(gasolinera)){
                            gasolinerasEnRuta.getGasolineras().add(gasolinera);
                        }
                    }

                    return gasolinerasEnRuta;
                }else if(Preferencias.getTipoCombustible(getContext()) == PrecioEntry.GASOLINA_98) {
                    GasolineraRuta gasolinerasEnRuta = ApiRutas.getGasolinerasEnRuta(getContext(),
                            adapterOrigen.getItem(posOrigen),
                            adapterDestino.getItem(posDestino),
                            ApiCombustibles.getCombustibleId(PrecioEntry.GASOLINA_98_E5),
                            peaje, desvio);

                    for (String gasolinera : ApiRutas.getGasolinerasEnRuta(getContext(),
                            adapterOrigen.getItem(posOrigen),
                            adapterDestino.getItem(posDestino),
                            ApiCombustibles.getCombustibleId(PrecioEntry.GASOLINA_98_E10),
                            peaje, desvio).getGasolineras()) {
                        if(!gasolinerasEnRuta.getGasolineras().contains(gasolinera)){
                            gasolinerasEnRuta.getGasolineras().add(gasolinera);
                        }
                    }

                    return gasolinerasEnRuta;
                }else{
                    // Any other preference is mapped to its fuel id and queried once, with no
                    // merging.
                    return ApiRutas.getGasolinerasEnRuta(getContext(),
                            adapterOrigen.getItem(posOrigen),
                            adapterDestino.getItem(posDestino),
                            ApiCombustibles.getCombustibleId(Preferencias.getTipoCombustible(getContext())),
                            peaje, desvio);
                }
            }catch(Exception e){
                // Any failure in any of the queries discards the partial results; onPostExecute
                // treats null as no stations found.
                return null;
            }
        }

        @Override
        protected void onPostExecute(GasolineraRuta gasolineraRuta) {
            // The loading dialog is closed first on every path, including the empty ones. A
            // fragment no longer attached (the screen was left or recreated) shows nothing more.
            dialogoCarga.cerrar();
            if(!isAdded()) return;
            // A null result, a null station list and an empty list all show the same no-stations
            // message.
            if(gasolineraRuta == null){
                DialogoMensaje dialogoMensaje = new DialogoMensaje(getContext());
                dialogoMensaje.setDatos(getString(R.string.sin_gasolinera_en_ruta),
                        getString(R.string.aceptar));
                dialogoMensaje.show();
                return;
            }

            if(gasolineraRuta.getGasolineras() == null){
                DialogoMensaje dialogoMensaje = new DialogoMensaje(getContext());
                dialogoMensaje.setDatos(getString(R.string.sin_gasolinera_en_ruta),
                        getString(R.string.aceptar));
                dialogoMensaje.show();
                return;
            }

            if(gasolineraRuta.getGasolineras().isEmpty()){
                DialogoMensaje dialogoMensaje = new DialogoMensaje(getContext());
                dialogoMensaje.setDatos(getString(R.string.sin_gasolinera_en_ruta),
                        getString(R.string.aceptar));
                dialogoMensaje.show();
                return;
            }
            try {
                // Exceptions from starting the listing are swallowed, so the user stays on this
                // screen with no message.
                Intent i = new Intent(getContext(), ListadoActivity.class);
                i.putExtra("gasolineras", gasolineraRuta);
                startActivity(i);
            }catch (Exception e){

            }
        }
    }

    /**
     * Looks up place names matching the search text and puts them into the origin or destination
     * adapter, as the tag says.
     */
    private class AutoCompletarTask extends AsyncTask<String, Integer, List<String>>{
        /**
         * Set in doInBackground and read in onPostExecute to pick the target adapter.
         */
        private String nodo;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<String> doInBackground(String... strings) {
            // Returns null unless exactly two arguments are given.
            if(strings.length != 2){
                return null;
            }

            // Wait before querying so fast typing cancels earlier searches
            try {
                Thread.sleep(1000);
            }catch (Exception e){

            }

            nodo = strings[1];

            // City nodes are tried first; the address lookup runs only when that gives null or an
            // empty list.
            List<String> nodos = ApiRutas.getNodosCiudad(getContext(), strings[0]);

            if(nodos == null || nodos.isEmpty()){
                nodos = ApiRutas.getNodosDireccion(getContext(), strings[0]);
            }

            return nodos;
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            if(nodo.equals(ORIGEN)) {
                // The adapter is cleared before adding, so it shows only the latest results. A
                // null result leaves it empty.
                adapterOrigen.clear();
                if(strings != null) {
                    adapterOrigen.addAll(strings);
                    adapterOrigen.notifyDataSetChanged();
                    try {
                        // refrescarContenido updates the spinner's open search list with the new
                        // adapter contents. Any exception it throws is ignored.
                        ssOrigen.refrescarContenido();
                    }catch (Exception e){

                    }
                }
            }else if(nodo.equals(DESTINO)) {
                adapterDestino.clear();
                if(strings != null) {
                    adapterDestino.addAll(strings);
                    adapterDestino.notifyDataSetChanged();
                    try {
                        ssDestino.refrescarContenido();
                    }catch (Exception e){

                    }
                }
            }
        }
    }
}
