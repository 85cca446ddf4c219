/*
 * Shows a list of fuel stations read from the app's content provider, filtered by the intent
 * extras and optionally sorted. onCreate reads the filters and starts CargaBDTask, which joins
 * station rows with their prices off the UI thread and fills listaGasolineras. Its onPostExecute
 * either hands the list to the adapter or runs OrdenarTask according to the stored sort
 * preference, then asks for a location fix if permission is already held. A fix starts
 * DistanciasTask, which sets each station's distance and sorts again. listaGasolineras is shared
 * by all three tasks, the adapter, the map action and the result handler.
 */
package com.solberex.gasolineras;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solberex.gasolineras.adapters.GasolineraListAdapter;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraFavLogoEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.dialogo.DialogoLista;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.pojo.GasolineraRuta;
import com.solberex.gasolineras.pojo.Precio;
import com.solberex.gasolineras.utils.DatosUtils;
import com.solberex.gasolineras.utils.VariosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListadoActivity extends AppCompatActivity implements
        GasolineraListAdapter.GasolineraListAdapterListener {

    /**
     * Request code for opening a station; onActivityResult acts only on results carrying it. It
     * shares the value 1 with the permission code, but the two arrive through different callbacks.
     */
    static final int GASOLINERA_REQUEST = 1;

    /**
     * Keys read from the "bundle" extra in onCreate and reused when starting MapaActivity, so both
     * screens agree on them.
     */
    public final static String PARAM_PROVINCIA = "provincia";
    public final static String PARAM_MUNICIPIO = "municipio";
    public final static String PARAM_EMPRESA = "empresa";
    public final static String PARAM_COMBUSTIBLE = "combustible";
    /**
     * Top-level serializable extra key, not inside the bundle; it carries a GasolineraRuta both
     * into this screen and out to the map.
     */
    public final static String PARAM_LISTA_GASOLINERAS = "gasolineras";
    /**
     * Null or empty disables this filter; CargaBDTask compares it exactly against each station's
     * municipality.
     */
    private String provinciaCond;
    private String municipioCond;
    private String empresaCond;
    /**
     * Raw fuel text from the bundle; onCreate parses it into tipoCombustible and it is forwarded
     * unchanged to the map.
     */
    private String combustibleCond;
    /**
     * -1 means no fuel filter. A value of 0 or more fixes the adapter's fuel and drops stations
     * without a positive price for that fuel.
     */
    private int tipoCombustible;
    /**
     * Station numbers to keep; null or an empty list leaves every station eligible.
     */
    private List<String> gasolinerasCond;
    /**
     * Passed through untouched to the map; this screen never reads the coordinates.
     */
    private List<String> coordenadas;

    // Vistas
    private Toolbar appbar;

    private RecyclerView rvLista;
    private GasolineraListAdapter mAdapter;

    private TextView tvInfo;
    private LinearLayout llLoading;

    // Datos
    private int criterioOrden = 0;
    /**
     * Filled by CargaBDTask, reordered in place by OrdenarTask and given distances by
     * DistanciasTask; the adapter only receives it through changeData.
     */
    private List<Gasolinera> listaGasolineras;

    // Ubicaciones
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Set true only after a check or grant succeeds; getDeviceLocation does nothing while it is
     * false.
     */
    private boolean mLocationPermissionGranted;

    private Location mLastKnownLocation;
    /**
     * latPos and lngPos stay 0.0 until a fix arrives, and ordenar treats both being 0 as having no
     * position yet.
     */
    private double latPos;
    private double lngPos;

    /**
     * Adapter position of the last tapped row; onActivityResult writes the returned logo and alias
     * into the list entry at this index.
     */
    private int posClick;

    /**
     * Makes a location fix start DistanciasTask only once; ordenar clears it when a new fix is
     * needed for distance sorting.
     */
    private boolean distanciasCalculadas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parametro
        Bundle bParam = this.getIntent().getBundleExtra("bundle");
        // Without the bundle all four text filters stay null, so no municipality, province,
        // company or fuel filtering is applied.
        if (bParam != null) {
            this.provinciaCond = bParam.getString(PARAM_PROVINCIA);
            this.municipioCond = bParam.getString(PARAM_MUNICIPIO);
            this.empresaCond = bParam.getString(PARAM_EMPRESA);
            this.combustibleCond = bParam.getString(PARAM_COMBUSTIBLE);
        }
        // An absent route extra leaves gasolinerasCond and coordenadas null, which disables the
        // station-number filter.
        GasolineraRuta gasolineras = (GasolineraRuta) this.getIntent().getSerializableExtra(PARAM_LISTA_GASOLINERAS);
        if (gasolineras != null) {
            this.gasolinerasCond = gasolineras.getGasolineras();
            this.coordenadas = gasolineras.getCoordenadas();
        }

        // The layout must be set before the views below can be found.
        this.setContentView(R.layout.activity_listado);

        // Capturar vistas
        this.appbar = findViewById(R.id.listado_appbar);
        this.rvLista = findViewById(R.id.listado_lista);
        this.tvInfo = findViewById(R.id.listado_info_lista);
        this.llLoading = findViewById(R.id.listado_loading);

        // Cargar appbar
        this.setSupportActionBar(this.appbar);
        // Safe to dereference because setSupportActionBar was just called with a toolbar.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.appbar.setTitle(R.string.gasolineras);
        // Default of no fuel filter; it only changes if the fuel text parses below.
        this.tipoCombustible = -1;
        if (this.combustibleCond != null) {
            try {
                // For example "3" gives tipoCombustible 3 and its name as subtitle. Text like
                // "abc" throws, so the subtitle falls back to the preferred fuel and, if the parse
                // failed, filtering stays off.
                this.tipoCombustible = Integer.parseInt(this.combustibleCond);
                this.appbar.setSubtitle(
                        this.getString(
                                DatosUtils.getCombustibleNombre(this.tipoCombustible)));
            } catch (Exception e) {
                this.appbar.setSubtitle(
                        this.getString(
                                DatosUtils.getCombustibleNombre(
                                        Preferencias.getTipoCombustible(this))));
            }
        } else {
            // No fuel in the intent: the subtitle shows the preferred fuel, but no fuel filter is
            // applied.
            this.appbar.setSubtitle(
                    this.getString(DatosUtils.getCombustibleNombre(
                            Preferencias.getTipoCombustible(this))));
        }

        // Cargar Lista
        this.listaGasolineras = new ArrayList<>();

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.rvLista.setLayoutManager(layoutManager);
        this.rvLista.setHasFixedSize(true);

        this.mAdapter = new GasolineraListAdapter(this, this);
        // Only an explicit fuel from the intent is pushed to the adapter; otherwise the adapter
        // keeps its own choice.
        if (this.tipoCombustible >= 0) {
            this.mAdapter.fijarCombustible(this.tipoCombustible);
        }
        this.rvLista.setAdapter(this.mAdapter);

        // Ubicacion
        this.mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Cargar datos
        this.showLoading();
        // Loading happens entirely in the task; the list stays hidden behind the loading view
        // until a task calls showData.
        new CargaBDTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both icons are wrapped before tinting so the white tint does not alter the shared
        // drawables.
        this.getMenuInflater().inflate(R.menu.menu_listado_appbar, menu);
        Drawable iconoOrden = DrawableCompat.wrap(
                AppCompatResources.getDrawable(this, R.drawable.ic_menu_sort));
        DrawableCompat.setTint(iconoOrden, Color.WHITE);
        menu.findItem(R.id.action_ordenar).setIcon(iconoOrden);
        Drawable iconoMapa = DrawableCompat.wrap(
                AppCompatResources.getDrawable(this, R.drawable.ic_menu_mapa_ver));
        DrawableCompat.setTint(iconoMapa, Color.WHITE);
        menu.findItem(R.id.action_mapa).setIcon(iconoMapa);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves the same as the back button.
                this.onBackPressed();
                return true;
            case R.id.action_mapa:
                // Enviar datos de la lista al mapa
                ArrayList<String> gasIds = new ArrayList<>();
                // Collects station numbers in the list's current order, so the map receives
                // exactly what is shown, including all filters.
                for (Gasolinera gas : this.listaGasolineras) {
                    gasIds.add(gas.getNumero());
                }
                try {
                    Intent intentMapa = new Intent(this, MapaActivity.class);
                    GasolineraRuta gasRuta = new GasolineraRuta();
                    gasRuta.setGasolineras(gasIds);
                    // Coordinates may be null when this screen was opened without a route extra.
                    gasRuta.setCoordenadas(this.coordenadas);
                    intentMapa.putExtra(PARAM_LISTA_GASOLINERAS, gasRuta);
                    // The fuel bundle is added only when a fuel was given, so the map gets the
                    // same fuel as this list.
                    if (this.combustibleCond != null) {
                        Bundle bParam = new Bundle();
                        bParam.putString(PARAM_COMBUSTIBLE, this.combustibleCond);
                        intentMapa.putExtra("bundle", bParam);
                    }
                    this.startActivity(intentMapa);
                } catch (Exception e) { }
                return true;
            // Mostrar opciones de ordenación
            case R.id.action_ordenar:
                // With no stations there is nothing to sort, so the menu item does nothing.
                if (!this.listaGasolineras.isEmpty()) {
                    DialogoLista dialogoLista = new DialogoLista(this);
                    dialogoLista.setTitleText(this.getString(R.string.orden_titulo));
                    dialogoLista.setConfirmText(this.getString(R.string.aceptar));
                    dialogoLista.setCancelText(this.getString(R.string.cancelar));
                    // The current criterioOrden, a menu item id or 0, is passed as the option to
                    // preselect.
                    dialogoLista.setOpciones(R.menu.menu_orden_popup, criterioOrden);
                    dialogoLista.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Ordenar solo si se ha aceptado el dialogo
                                    if (dialogoLista.getAccion() == 1) {
                                        // The chosen option is a menu item id from
                                        // menu_orden_popup, which ordenar compares against
                                        // R.id.orden_*.
                                        int opcion = dialogoLista.getOption();
                                        ordenar(opcion);
                                    }
                                }
                            });
                    dialogoLista.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Operaciones sobre la lista
     */

    // Click sobre una elemento
    @Override
    public void click(long id,int pos) {
        // Guardar posicion para actualización
        this.posClick = pos;
        // Abrir Gasolinera
        try {
            // The station is identified by its row id appended to the content URI of the joined
            // station view.
            Intent intent = new Intent(this, GasolineraActivity.class);
            intent.setData(ContentUris.withAppendedId(
                    GasolineraContract.GasolineraFavLogoEntry.CONTENT_URI, id));
            // Started for result so changes made in the station screen can be copied back into
            // this list without reloading.
            this.startActivityForResult(intent, GASOLINERA_REQUEST);
        } catch (Exception e) { }
    }

    // Recoger los datos de una gasolinera tras cerrarla y actualizar su elemento en la lista
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or unrelated results are ignored and the row keeps its current data.
        if (requestCode == GASOLINERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // A null data intent throws here; the catch leaves the list unchanged.
                String logo = data.getStringExtra("LOGO");
                String alias = data.getStringExtra("ALIAS");

                // Actualizar logo,favorito
                if (logo != null) this.listaGasolineras.get(this.posClick).setLogo(logo);
                // Only values actually returned are written, so a missing alias or logo keeps the
                // old one.
                if (alias != null) this.listaGasolineras.get(this.posClick).setAlias(alias);
                // The whole list is handed back so the adapter redraws the changed row.
                this.mAdapter.changeData(this.listaGasolineras);
            } catch (Exception e) { }
        }
    }

    /**
     * Hides both the list and the empty-list message while a task runs.
     */
    private void showLoading() {
        rvLista.setVisibility(View.INVISIBLE);
        tvInfo.setVisibility(View.INVISIBLE);
        llLoading.setVisibility(View.VISIBLE);
    }

    /**
     * An empty list shows the info text instead of the RecyclerView.
     */
    private void showData() {
        llLoading.setVisibility(View.INVISIBLE);
        if (!this.listaGasolineras.isEmpty()) {
            rvLista.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.INVISIBLE);
        } else {
            rvLista.setVisibility(View.INVISIBLE);
            tvInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds listaGasolineras from two queries: station rows joined with favourite alias and logo,
     * then all prices, matched by station number.
     */
    private class CargaBDTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Kept as fields so both the finally block and onCancelled can close whichever cursor is
         * still open.
         */
        private Cursor cursorGasolinera;
        private Cursor cursorPrecio;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try { // Separar Gasolineras y Precios
                // Gasolineras
                this.cursorGasolinera = getContentResolver()
                        .query(GasolineraFavLogoEntry.CONTENT_URI,
                                GasolineraFavLogoEntry.crearProjectionJoinGasolinera(),
                                null, null, null);
                // Keyed by station number so prices can be attached in one pass; a repeated number
                // replaces the earlier station. With no sort preference, the list order is this
                // map's iteration order.
                Map<String, Gasolinera> gasMap = new HashMap<>();
                // A null cursor from the provider throws here and the catch turns it into a false
                // result.
                while (this.cursorGasolinera.moveToNext()) {
                    // Columns of the join carry a table alias prefix, so every lookup goes through
                    // addAliasPrefix with the source table.
                    long id = this.cursorGasolinera.getLong(this.cursorGasolinera.getColumnIndex(
                            GasolineraFavLogoEntry.addAliasPrefix(
                                    "gasolinera", "_id")));
                    // ID gasolinera
                    String gasID = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "numero")));
                    // Nombre
                    String gasNombre = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "nombre")));
                    // Direccion
                    String gasDireccion = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "direccion")));
                    // Margen
                    String gasMargen = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "margen")));
                    // Municipio
                    String gasMunicipio = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "municipio")));
                    // Provincia
                    String gasProvincia = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "provincia")));
                    // Horario
                    String gasHorario = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "horario")));
                    // Latitud
                    double gasLat = this.cursorGasolinera.getDouble(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "coord_lat")));
                    // Longitud
                    double gasLon = this.cursorGasolinera.getDouble(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "gasolinera", "coord_lon")));
                    // Alias
                    String gasAlias = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "favorito", "alias")));
                    // Logo
                    String gasLogo = this.cursorGasolinera.getString(
                            this.cursorGasolinera.getColumnIndex(
                                    GasolineraFavLogoEntry.addAliasPrefix(
                                            "logo", "logo")));

                    // Mostrar o no la gasolinera
                    boolean mostrar = true;
                    // Filters are applied in turn and each runs only while mostrar is still true,
                    // so a station must pass every non-empty filter.
                    if (municipioCond != null && !municipioCond.isEmpty()) {
                        mostrar = municipioCond.equals(gasMunicipio);
                    }
                    if (mostrar && provinciaCond != null && !provinciaCond.isEmpty()) {
                        mostrar = provinciaCond.equals(gasProvincia);
                    }
                    if (mostrar && gasolinerasCond != null && !gasolinerasCond.isEmpty()) {
                        // Station numbers are compared as text exactly as they come from the route
                        // extra.
                        mostrar = gasolinerasCond.contains(gasID);
                    }
                    if (mostrar && empresaCond != null && !empresaCond.isEmpty()) {
                        // Removes dots and hyphens and turns uppercase accented vowels into plain
                        // ones, so "ÁREA S.L." becomes "AREA SL" and matches the filter "AREA".
                        // The match is case-sensitive. A null name throws, which ends the task
                        // with false.
                        String gasNombreNormalizado = gasNombre.replace(".", "").replace("-", "")
                                .replace("\u00c1", "A").replace("\u00c9", "E")
                                .replace("\u00cd", "I").replace("\u00d3", "O")
                                .replace("\u00da", "U");
                        mostrar = gasNombreNormalizado.contains(empresaCond);
                        // Si el filtro es sin nombre, mostrar todas las que no tienen nombre
                        if (gasNombreNormalizado.isEmpty()) {
                            // A name that normalizes to nothing, such as "-", is shown only when
                            // the filter is exactly "-".
                            mostrar = empresaCond.equals("-");
                        }
                    }

                    if (mostrar) {
                        Gasolinera gasolinera = new Gasolinera();
                        gasolinera.setId(id);
                        gasolinera.setNumero(gasID);
                        gasolinera.setNombre(gasNombre);
                        gasolinera.setDireccion(gasDireccion);
                        gasolinera.setMargen(gasMargen);
                        gasolinera.setMunicipio(gasMunicipio);
                        gasolinera.setProvincia(gasProvincia);
                        gasolinera.setHorario(gasHorario);
                        gasolinera.setLatitud(gasLat);
                        gasolinera.setLongitud(gasLon);
                        gasolinera.setAlias(gasAlias);
                        gasolinera.setLogo(gasLogo);
                        // Stations that fail a filter never enter the map, so their prices are
                        // skipped later.
                        gasMap.put(gasID, gasolinera);
                    }
                }
                // Closed as soon as it is read; the finally block checks isClosed so it is not
                // closed twice.
                this.cursorGasolinera.close();

                // Precios
                this.cursorPrecio = getContentResolver()
                        .query(GasolineraContract.PrecioEntry.CONTENT_URI,
                                null, null, null, null);
                // Para cada precio introducirlo en la lista de precios de su gasolinera
                while (this.cursorPrecio.moveToNext()) {
                    // The price table is read by plain column names, since this query is not a
                    // join.
                    String gasID = this.cursorPrecio.getString(
                            this.cursorPrecio.getColumnIndex("numero"));
                    int precioTipo = this.cursorPrecio.getInt(
                            this.cursorPrecio.getColumnIndex("tipo"));
                    double precioPrecio = this.cursorPrecio.getDouble(
                            this.cursorPrecio.getColumnIndex("precio"));
                    // Recoger gasolinera y añadir precio
                    if (gasMap.containsKey(gasID)) {
                        // Each price row adds one Precio to its station; prices for filtered-out
                        // stations are dropped.
                        Precio precio = new Precio(precioTipo, precioPrecio);
                        gasMap.get(gasID).addPrecios(precio);
                    }
                }
                this.cursorPrecio.close();

                // Añadir las gasolineras a la lista
                Iterator<Map.Entry<String, Gasolinera>> it = gasMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Gasolinera> gasolinera = it.next();
                    boolean mostrar = true;
                    // Si se determina un tipo de combustible mostrar solo las gasolineras con precio en ese tipo
                    if (tipoCombustible >= 0) {
                        // For example with tipoCombustible 2, a station with no positive price for
                        // fuel 2 is left out of the list.
                        mostrar = gasolinera.getValue().getPrecio(
                                tipoCombustible) > 0.0;
                    }
                    if (mostrar) {
                        listaGasolineras.add(gasolinera.getValue());
                    }
                }
            } catch (Exception e) {
                // Any failure during loading returns false; onPostExecute does not check the
                // result and shows whatever was collected.
                return false;
            } finally {
                // Runs on success and failure alike, so neither cursor is left open.
                if (this.cursorGasolinera != null && !this.cursorGasolinera.isClosed()) {
                    this.cursorGasolinera.close();
                }
                if (this.cursorPrecio != null && !this.cursorPrecio.isClosed()) {
                    this.cursorPrecio.close();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // 0: sin orden, 1: precio, 2: distancia
                if (Preferencias.getTipoOrden(getApplicationContext()) == Preferencias.SIN_ORDEN) {
                    mAdapter.changeData(listaGasolineras);
                    showData();
                } else {
                    // Turns the stored preference into the menu item id used by ordenar and the
                    // dialog; an unknown preference leaves criterioOrden at its current value.
                    switch (Preferencias.getTipoOrden(getApplicationContext())) {
                        case Preferencias.ORDEN_PRECIO:
                            criterioOrden = R.id.orden_precio;
                            break;
                        case Preferencias.ORDEN_DISTANCIA:
                            criterioOrden = R.id.orden_distancia;
                            break;
                    }
                    // For distance order this first sort runs before any distance has been set
                    // here; the sort started by DistanciasTask gives the final order.
                    new OrdenarTask().execute();
                }
                // Obtener ubicacion si se tiene permiso
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Only an already granted permission is used; loading never prompts for it.
                    mLocationPermissionGranted = true;
                    // Passing true lets the fix start DistanciasTask, which sorts the list again.
                    getDeviceLocation(true);
                }
            } catch (Exception e) { }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as the finally block, for cursors still open when the task is
            // cancelled.
            if (this.cursorGasolinera != null && !this.cursorGasolinera.isClosed()) {
                this.cursorGasolinera.close();
            }
            if (this.cursorPrecio != null && !this.cursorPrecio.isClosed()) {
                this.cursorPrecio.close();
            }
            super.onCancelled();
        }
    }

    /**
     * Sorts listaGasolineras in place off the UI thread using criterioOrden, then shows it
     * scrolled to the top.
     */
    private class OrdenarTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs even when criterioOrden is 0; DatosUtils decides what that value means.
            if (getApplicationContext() != null) {
                DatosUtils.ordenarListaGasolineras(
                        getApplicationContext(), listaGasolineras, criterioOrden);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mAdapter.changeData(listaGasolineras);
            // A new order would otherwise leave the view at an arbitrary row.
            rvLista.scrollToPosition(0);
            showData();
        }
    }

    // Ordenar la lista segun la opcion elegida
    private void ordenar(int opcion) {
        // Distance order with location services off only asks the user to enable them;
        // criterioOrden and the stored preference stay unchanged, so the user must choose again.
        if (opcion == R.id.orden_distancia &&
                !VariosUtils.isLocationServiceEnabled(this)) {
            // Habilitar ubicacion
            VariosUtils.enableLocation(this);
        } else {
            this.criterioOrden = opcion;
            // Guardar preferencia
            switch (opcion) {
                // Stores the choice so the next load sorts the same way.
                case R.id.orden_distancia:
                    Preferencias.setTipoOrden(this, Preferencias.ORDEN_DISTANCIA);
                    break;
                case R.id.orden_precio:
                    Preferencias.setTipoOrden(this, Preferencias.ORDEN_PRECIO);
                    break;
            }
            // Cargar ubicacion y calcular distancia
            if (this.criterioOrden == R.id.orden_distancia) {
                // Obtener ubicación para ordernar por distancia si no hay
                if (latPos == 0.0 && lngPos == 0) {
                    try {
                        // Clearing the flag lets the coming fix start DistanciasTask even if
                        // distances were computed before.
                        this.distanciasCalculadas = false;
                        this.mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                        // Without permission this shows the prompt and the getDeviceLocation call
                        // below does nothing; the sort then starts from
                        // onRequestPermissionsResult.
                        getLocationPermission();
                        getDeviceLocation(true);
                    } catch (Exception e) { }
                } else {
                    // A position is already known, so distances were computed when it arrived and
                    // only sorting is needed.
                    new OrdenarTask().execute();
                }
            } else {
                // Ordenar
                new OrdenarTask().execute();
            }
        }
    }

    private void getLocationPermission() {
        // A denial is never recorded here; the flag only becomes false in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Does nothing without the permission. With actualizarDatos true, the first usable fix after a
     * reset triggers DistanciasTask.
     */
    private void getDeviceLocation(final boolean actualizarDatos) {
        try {
            if (mLocationPermissionGranted) {
                // The last known location may be null, for example when no fix was ever made;
                // getLatitude then throws and no distances are computed.
                Task<Location> locationResult = this.mFusedLocationProviderClient.getLastLocation();
                // Binding the listener to the activity ties the callback to its lifecycle, so it
                // is not delivered after the activity stops.
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            mLastKnownLocation = task.getResult();
                            try {
                                latPos = mLastKnownLocation.getLatitude();
                                lngPos = mLastKnownLocation.getLongitude();
                                // Calcular distancias si aun no se han calculado
                                if (actualizarDatos && !distanciasCalculadas) {
                                    // The flag is set before the task starts so a second callback
                                    // cannot start another distance pass.
                                    distanciasCalculadas = true;
                                    new DistanciasTask().execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Reset first so a denied or unmatched request leaves location use off.
        this.mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty result array means the request was interrupted and is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.mLocationPermissionGranted = true;
                    try {
                        // A grant immediately requests a fix, which continues the distance sort
                        // begun in ordenar.
                        getDeviceLocation(true);
                    } catch (Exception e) { }
                }
            }
        }
    }

    private class DistanciasTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Calcular la distancia a cada gasolinera
            for (Gasolinera gas : listaGasolineras) {
                // Every station gets a distance from the last fix, in the units VariosUtils
                // returns; a fix of 0,0 is never used because this task only starts after a fix.
                gas.setDistancia(
                        VariosUtils.distanciaCoord(latPos, lngPos,
                                gas.getLatitud(), gas.getLongitud()));
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Re-sorts with the current criterioOrden, so a price order is simply rebuilt and a
            // distance order now uses the new values.
            new OrdenarTask().execute();
        }
    }

}
