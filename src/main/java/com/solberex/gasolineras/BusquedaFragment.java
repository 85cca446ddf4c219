/*
 * Builds a search form of four searchable spinners (province, municipality, company, fuel) from
 * the station and price data in the content provider, and opens ListadoActivity with the chosen
 * filters. initVista wires the views and listeners, shows the loading panel and starts
 * CargaBDTask. That task reads both cursors off the main thread to fill the fragment's lists and
 * lookup maps, then fills the adapters and calls ajustarListas. Each later province or
 * municipality change calls ajustarListas again, which rebuilds the municipality and company lists
 * to match. In every list, position 0 holds the "all" label, so a position of 0 means no filter.
 */
package com.solberex.gasolineras;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.solberex.gasolineras.customviews.searchablespinner.SearchableSpinner;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.dialogo.DialogoMensaje;
import com.solberex.gasolineras.utils.DatosUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each list below shares its indexes with the spinner showing it, so a spinner position can be
 * looked up directly in the matching list.
 */
public class BusquedaFragment extends Fragment {

    private LinearLayout llLoading, lldatos;
    private SearchableSpinner ssProvincia, ssMunicipio, ssEmpresa, ssCombustible;
    private MaterialRippleLayout btBuscar;
    /**
     * Raw ArrayAdapters start empty and are filled later by CargaBDTask and ajustarListas.
     */
    private ArrayAdapter adapterProvincias, adapterMunicipios, adapterEmpresas,
            adapterCombustibles;

    /**
     * Each list starts with the "all" label at index 0 once loaded; combustiblesNombre holds the
     * labels shown and runs parallel to combustibles.
     */
    private List<String> provincias, municipios, empresas, combustiblesNombre;
    /**
     * Fuel type codes in the same order as combustiblesNombre, with -1 at index 0 for "all"; the
     * search uses the code, not the label.
     */
    private List<Integer> combustibles;
    /**
     * Province name to its sorted set of municipality names.
     */
    private Map<String, Set<String>> municipiosPorProvincia;
    /**
     * Holds company sets keyed by municipality names and also by province names in the same map,
     * which is why ajustarListas can look up a province here.
     */
    private Map<String, Set<String>> empresasPorMunicipio;
    /**
     * Last positions handled by the province and municipality listeners, kept so a callback that
     * repeats the current position is ignored.
     */
    private int provSel, munSel;

    public BusquedaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_busqueda, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initVista();
    }

    /**
     * Must run after the view exists, since every lookup goes through getView().
     */
    private void initVista() {
        llLoading = getView().findViewById(R.id.busqueda_loading);
        lldatos = getView().findViewById(R.id.busqueda_datos);
        ssProvincia = getView().findViewById(R.id.busqueda_provincia);
        ssMunicipio = getView().findViewById(R.id.busqueda_municipio);
        ssEmpresa = getView().findViewById(R.id.busqueda_empresa);
        ssCombustible = getView().findViewById(R.id.busqueda_combustible);
        btBuscar = getView().findViewById(R.id.busqueda_buscar);


        // All collections are created before CargaBDTask starts, because the task adds to them in
        // the background.
        provincias = new ArrayList<>();
        municipios = new ArrayList<>();
        empresas = new ArrayList<>();
        combustibles = new ArrayList<>();
        combustiblesNombre = new ArrayList<>();
        municipiosPorProvincia = new HashMap<>();
        empresasPorMunicipio = new HashMap<>();

        //INICIALIZANDO LA PROVINCIA
        ssProvincia.setTitle(getString(R.string.provincia));
        ssProvincia.setPositiveButton(getString(R.string.cancelar));
        // Each adapter stays empty until onPostExecute or ajustarListas fills it.
        adapterProvincias = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1);
        ssProvincia.setAdapter(adapterProvincias);

        //INICIALIZANDO LOS MUNICIPIO
        ssMunicipio.setTitle(getString(R.string.muncipio));
        ssMunicipio.setPositiveButton(getString(R.string.cancelar));
        adapterMunicipios = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1);
        ssMunicipio.setAdapter(adapterMunicipios);

        //INICIALIZANDO LAS EMPRESAS
        ssEmpresa.setTitle(getString(R.string.empresa));
        ssEmpresa.setPositiveButton(getString(R.string.cancelar));
        adapterEmpresas = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1);
        ssEmpresa.setAdapter(adapterEmpresas);

        //INICIALIZANDO LOS COMBUSTIBLES
        ssCombustible.setTitle(getString(R.string.combustible));
        ssCombustible.setPositiveButton(getString(R.string.cancelar));
        adapterCombustibles = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1);
        ssCombustible.setAdapter(adapterCombustibles);

        provSel = 0;
        ssProvincia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips callbacks for an unchanged position; a province change resets the
                // municipality to "all" via ajustarListas(true).
                if (provSel != position) {
                    provSel = position;
                    ajustarListas(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        munSel = 0;
        // A municipality change keeps the municipality just chosen and only narrows the company
        // list.
        ssMunicipio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (munSel != position) {
                    munSel = position;
                    ajustarListas(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires at least one spinner past position 0; otherwise only the message dialog
                // is shown.
                if (ssProvincia.getSelectedItemPosition() >= 1 || ssMunicipio.getSelectedItemPosition() >= 1 || ssEmpresa.getSelectedItemPosition() >= 1 || ssCombustible.getSelectedItemPosition() >= 1) {
                    try {
                        Intent i = new Intent(getContext(), ListadoActivity.class);
                        Bundle b = new Bundle();

                        // Any filter left at "all" is sent as null, so ListadoActivity gets a null
                        // value for each unset criterion.
                        String provinciaN = ssProvincia.getSelectedItemPosition() > 0 ? provincias.get(ssProvincia.getSelectedItemPosition()) : null;
                        b.putString("provincia", provinciaN);

                        String municipioN = ssMunicipio.getSelectedItemPosition() > 0 ? municipios.get(ssMunicipio.getSelectedItemPosition()) : null;
                        b.putString("municipio", municipioN);

                        String empresaN = ssEmpresa.getSelectedItemPosition() > 0 ? empresas.get(ssEmpresa.getSelectedItemPosition()) : null;
                        b.putString("empresa", empresaN);

                        // The fuel is sent as its type code turned into a string, e.g. code 4
                        // becomes "4", not as its label.
                        String combusN = ssCombustible.getSelectedItemPosition() > 0 ? combustibles.get(ssCombustible.getSelectedItemPosition()) + "" : null;
                        b.putString("combustible", combusN);

                        // The criteria travel as one nested Bundle under the "bundle" key.
                        i.putExtra("bundle", b);
                        startActivity(i);
                    } catch (Exception e) {
                    }

                } else {
                    DialogoMensaje dm = new DialogoMensaje(getContext());
                    dm.setDatos(getString(R.string.seleccionar_criterio), getString(R.string.aceptar));
                    dm.show();
                }
            }
        });

        // Hides the form until CargaBDTask has filled the lists.
        showLoading();
        new CargaBDTask().execute();
    }

    /**
     * Loading panel and data panel are shown one at a time; showData reverses this.
     */
    private void showLoading() {
        llLoading.setVisibility(View.VISIBLE);
        lldatos.setVisibility(View.GONE);
    }

    private void showData() {
        llLoading.setVisibility(View.GONE);
        lldatos.setVisibility(View.VISIBLE);
    }

    private void ajustarListas(boolean reiniciarMunicipio) {
        boolean ajMun, ajEmp;
        // Saves the old municipality name before the list is cleared; "" stands for "all".
        String sMunicipio = ssMunicipio.getSelectedItemPosition() > 0 ? municipios.get(ssMunicipio.getSelectedItemPosition()) : "";
        municipios.clear();
        municipios.add(getString(R.string.todos));
        if (ssProvincia.getSelectedItemPosition() >= 1) {
            String provincia = provincias.get(ssProvincia.getSelectedItemPosition());
            Set<String> m = municipiosPorProvincia.get(provincia);
            municipios.addAll(m);
            // The old municipality is restored only if it belongs to the newly chosen province.
            ajMun = m.contains(sMunicipio);
        } else {
            // With no province filter, the list is the sorted union of every province's
            // municipalities.
            ajMun = true;
            Set<String> m = new TreeSet<>();
            for (Map.Entry<String, Set<String>> e : municipiosPorProvincia.entrySet()) {
                m.addAll(e.getValue());
            }
            municipios.addAll(m);
        }
        adapterMunicipios.clear();
        adapterMunicipios.addAll(municipios);
        // When the province changed, the municipality goes back to "all" before any restore.
        if (reiniciarMunicipio) {
            ssMunicipio.setSelection(0);
        }
        if (ajMun)
            ssMunicipio.setSelection(municipios.indexOf(sMunicipio));
        //EMPRESA

        String sEmpresa = ssEmpresa.getSelectedItemPosition() > 0 ? empresas.get(ssEmpresa.getSelectedItemPosition()) : "";
        empresas.clear();
        empresas.add(getString(R.string.todas));
        // Reads the municipality position set just above, so the company list follows the updated
        // municipality.
        if (ssProvincia.getSelectedItemPosition() >= 1 || ssMunicipio.getSelectedItemPosition() >= 1) {
            Set<String> emps;
            // A municipality filter is narrower than a province filter, so it takes priority.
            if (ssMunicipio.getSelectedItemPosition() > 0) {
                String municipio = municipios.get(ssMunicipio.getSelectedItemPosition());
                emps = empresasPorMunicipio.get(municipio);
            } else {
                String provincia = provincias.get(ssProvincia.getSelectedItemPosition());
                emps = empresasPorMunicipio.get(provincia);
            }
            // No company set exists for a key when none of its stations had a usable name; then
            // only "Todas" is listed.
            if (emps != null) {
                empresas.addAll(emps);
                ajEmp = emps.contains(sEmpresa);
            } else {
                ajEmp = false;
            }
        } else {
            // With neither filter set, the company list is the sorted union of every set in the
            // map.
            ajEmp = true;
            Set<String> m = new TreeSet<>();
            for (Map.Entry<String, Set<String>> e : empresasPorMunicipio.entrySet()) {
                m.addAll(e.getValue());
            }
            empresas.addAll(m);
        }
        adapterEmpresas.clear();
        adapterEmpresas.addAll(empresas);
        // The company always resets to "all" first; the old choice comes back only if ajEmp allows
        // it.
        ssEmpresa.setSelection(0);
        if (ajEmp)
            ssEmpresa.setSelection(empresas.indexOf(sEmpresa));
    }

    /**
     * Loads distinct provinces, municipalities, companies and fuel types in doInBackground, then
     * fills the adapters on the main thread in onPostExecute.
     */
    private class CargaBDTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Kept as fields so both the finally block and onCancelled can close any cursor still
         * open.
         */
        private Cursor cursorGasolinera, cursorPrecio;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        /**
         * Returns false if any step throws, e.g. a null cursor or a null company name;
         * onPostExecute ignores this result.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            String provinceName, municipioName, empresaName;
            try {
                cursorGasolinera = getContext().getContentResolver().query(GasolineraContract.GasolineraEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
                // A TreeSet removes duplicate province names, since there is one row per station.
                Set<String> provincias = new TreeSet<>();
                while (cursorGasolinera.moveToNext()) {
                    provinceName = cursorGasolinera.getString(cursorGasolinera.getColumnIndex("provincia"));
                    municipioName = cursorGasolinera.getString(cursorGasolinera.getColumnIndex("municipio"));
                    empresaName = cursorGasolinera.getString(cursorGasolinera.getColumnIndex("nombre"));
                    // Normalised so the same brand written in different ways counts as a single
                    // company.
                    empresaName = ajustarNombre(empresaName);


                    provincias.add(provinceName);

                    if (municipiosPorProvincia.containsKey(provinceName)) {
                        municipiosPorProvincia.get(provinceName).add(municipioName);
                    } else {
                        Set<String> m = new TreeSet<>();
                        m.add(municipioName);
                        municipiosPorProvincia.put(provinceName, m);
                    }
                    // Rows whose company name normalises to empty are left out of the company sets
                    // but still add their province and municipality.
                    if (!empresaName.isEmpty()) {
                        // Each company is stored under its province key here and under its
                        // municipality key below.
                        if (empresasPorMunicipio.containsKey(provinceName)) {
                            empresasPorMunicipio.get(provinceName).add(empresaName);
                        } else {
                            Set<String> m = new TreeSet<>();
                            m.add(empresaName);
                            empresasPorMunicipio.put(provinceName, m);
                        }
                        if (empresasPorMunicipio.containsKey(municipioName)) {
                            empresasPorMunicipio.get(municipioName).add(empresaName);
                        } else {
                            Set<String> m = new TreeSet<>();
                            m.add(empresaName);
                            empresasPorMunicipio.put(municipioName, m);
                        }
                    }
                }
                // Closed here once the rows are read; the finally block only closes cursors that
                // are still open.
                cursorGasolinera.close();
                BusquedaFragment.this.provincias.addAll(provincias);
                // Sorted again with a Collator so names with accents are placed by locale rules
                // rather than by char code.
                BusquedaFragment.this.provincias = organizedAlphabeticList(BusquedaFragment.this.provincias);
                // "All" goes in last, at index 0, so the sort does not move it.
                BusquedaFragment.this.provincias.add(0, getString(R.string.todas));

                // A TreeSet yields each fuel code once, in ascending order.
                Set<Integer> combustibles = new TreeSet<>();

                cursorPrecio = getContext().getContentResolver().query(GasolineraContract.PrecioEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
                while (cursorPrecio.moveToNext()) {
                    combustibles.add(cursorPrecio.getInt(cursorPrecio.getColumnIndex("tipo")));
                }
                cursorPrecio.close();

                //Todos
                BusquedaFragment.this.combustibles.add(-1);
                // Pairs the "all" label with code -1 at index 0 of both parallel lists.
                combustiblesNombre.add(getString(R.string.todos));

                // Every label added here has its code added at the same index, keeping both lists
                // aligned.
                for (Integer i : combustibles) {
                    switch (i) {
                        // All 95 variants merge into one GASOLINA_95 entry; the contains check
                        // adds it only the first time.
                        case PrecioEntry.GASOLINA_95_E5:
                        case PrecioEntry.GASOLINA_95_E10:
                        case PrecioEntry.GASOLINA_95_E5_PREMIUM:
                            if (!combustiblesNombre.contains(getString(DatosUtils.getCombustibleNombre(PrecioEntry.GASOLINA_95)))) {
                                BusquedaFragment.this.combustibles.add(PrecioEntry.GASOLINA_95);
                                combustiblesNombre.add(getString(DatosUtils.getCombustibleNombre(PrecioEntry.GASOLINA_95)));
                            }
                            break;
                        // The 98 variants merge into one GASOLINA_98 entry the same way.
                        case PrecioEntry.GASOLINA_98_E5:
                        case PrecioEntry.GASOLINA_98_E10:
                            if (!combustiblesNombre.contains(getString(DatosUtils.getCombustibleNombre(PrecioEntry.GASOLINA_98)))) {
                                BusquedaFragment.this.combustibles.add(PrecioEntry.GASOLINA_98);
                                combustiblesNombre.add(getString(DatosUtils.getCombustibleNombre(PrecioEntry.GASOLINA_98)));
                            }
                            break;

                        // Any other code is listed on its own, with the label from DatosUtils.
                        default:
                            BusquedaFragment.this.combustibles.add(i);
                            combustiblesNombre.add(getString(DatosUtils.getCombustibleNombre(i)));
                    }
                }

            } catch (Exception ex) {
                // The finally block still closes any open cursor before false is returned.
                return false;
            } finally {
                if (cursorGasolinera != null && !cursorGasolinera.isClosed()) {
                    cursorGasolinera.close();
                }
                if (cursorPrecio != null && !cursorPrecio.isClosed()) {
                    cursorPrecio.close();
                }
            }

            return true;
        }

        /**
         * Runs on the main thread, so the adapters are filled here rather than in doInBackground;
         * any exception leaves the loading panel showing.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {

                // Reads the provincias field, which doInBackground replaced with the sorted list
                // that starts with "all".
                adapterProvincias.addAll(provincias);
                adapterCombustibles.addAll(combustiblesNombre);
                // Builds the first municipality and company lists from the loaded maps, with
                // nothing selected.
                ajustarListas(true);


                showData();
            } catch (Exception e) {
            }
        }

        /**
         * Closes cursors if the task is cancelled before the finally block runs.
         */
        @Override
        protected void onCancelled() {
            if (cursorGasolinera != null && !cursorGasolinera.isClosed()) {
                cursorGasolinera.close();
            }
            if (cursorPrecio != null && !cursorPrecio.isClosed()) {
                cursorPrecio.close();
            }
            super.onCancelled();
        }

        /**
         * Sorts the given list in place and returns that same list.
         */
        private List<String> organizedAlphabeticList(List<String> locationList) {
            Collections.sort(locationList, new Comparator<String>() {
                Collator collator = Collator.getInstance();

                @Override
                public int compare(String lhs, String rhs) {
                    return collator.compare(lhs, rhs);
                }
            });
            return locationList;
        }

        /**
         * Strips dots and hyphens and uppercase accents, then maps any name containing a known
         * brand to that brand. The checks run in order and the first match wins: "E.S.
         * Repsol-Norte" becomes "ES RepsolNorte", which contains REPSOL, so the result is
         * "REPSOL".
         */
        private String ajustarNombre(String n) {
            n = n.replace(".", "").replace("-", "").replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U");
            // A short key such as "BP" matches any name with those letters in a row, so an earlier
            // brand in this chain wins over a later one.
            if (n.toUpperCase().contains("REPSOL")) {
                return "REPSOL";
            } else if (n.toUpperCase().contains("CAMPSA")) {
                return "CAMPSA";
            } else if (n.toUpperCase().contains("PETRONOR")) {
                return "PETRONOR";
            } else if (n.toUpperCase().contains("CEPSA")) {
                return "CEPSA";
            } else if (n.toUpperCase().contains("BP")) {
                return "BP";
            } else if (n.toUpperCase().contains("SHELL")) {
                return "SHELL";
            } else if (n.toUpperCase().contains("GALP")) {
                return "GALP";
            } else if (n.toUpperCase().contains("AGLA")) {
                return "AGLA";
            } else if (n.toUpperCase().contains("ALCAMPO")) {
                return "ALCAMPO";
            } else if (n.toUpperCase().contains("AN ENERGETICOS")) {
                return "AN ENERGETICOS";
            } else if (n.toUpperCase().contains("ANDAMUR")) {
                return "ANDAMUR";
            } else if (n.toUpperCase().contains("AVIA")) {
                return "AVIA";
            } else if (n.toUpperCase().contains("DISA")) {
                return "DISA";
            } else if (n.toUpperCase().contains("ELECLERC")) {
                return "ELECLERC";
            } else if (n.toUpperCase().contains("GACOSUR")) {
                return "GACOSUR";
            } else if (n.toUpperCase().contains("IBERDOEX")) {
                return "IBERDOEX";
            } else if (n.toUpperCase().contains("MEROIL")) {
                return "MEROIL";
            }
            // Names with no brand match are returned trimmed; a name of only spaces becomes empty
            // and is skipped by the caller.
            return n.trim();

        }
    }
}
