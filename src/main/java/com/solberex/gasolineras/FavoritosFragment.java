package com.solberex.gasolineras;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solberex.gasolineras.adapters.GasolineraListAdapter;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraFavLogoEntry;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.pojo.GasolineraRuta;
import com.solberex.gasolineras.pojo.Precio;
import com.solberex.gasolineras.utils.DatosUtils;
import com.solberex.gasolineras.utils.VariosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragmento con la lista de gasolineras favoritas.
 *
 * Se recuperan de la BBDD todas las gasolineras que estén marcadas como favoritas con su alias
 * (si lo ponen) y su logo (si lo ponen) y se muestran en una lista.
 */
public class FavoritosFragment extends Fragment implements GasolineraListAdapter.GasolineraListAdapterListener {
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * This shares the value 1 with the permission request code. There is no clash because results
     * arrive through different callbacks.
     */
    static final int GASOLINERA_REQUEST = 1;  // The request code

    private RecyclerView mRecyclerView;
    private List<Gasolinera> listaGasolineras;
    private ProgressBar mLoadingIndicator;
    private GasolineraListAdapter mAdapter;

    /**
     * This holds a menu id (R.id.orden_precio or R.id.orden_distancia) and is 0 until an order is
     * chosen or restored.
     */
    private int criterioOrden;

    /**
     * This is true once DistanciasTask has been started for the current location request. It
     * guards against duplicate launches.
     */
    private boolean distanciasCalculadas;
    private double latPos;
    private double lngPos;

    private Location mLastKnownLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private boolean mLocationPermissionGranted;

    /**
     * The clicked position is kept because the detail result arrives in a later callback.
     */
    private int posClick;

    public FavoritosFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favoritos, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initVista();
    }

    /**
     * Iniciar la vista
     */
    private void initVista() {
        // getView is non-null here because this is only called from onViewCreated.
        mRecyclerView       = getView().findViewById(R.id.favoritos_lista);
        mLoadingIndicator   = getView().findViewById(R.id.favoritos_pb_loading_indicator);

        listaGasolineras = new ArrayList<>();

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getView().getContext(), LinearLayoutManager.VERTICAL,false);

        mRecyclerView.setLayoutManager(layoutManager);
        // Item changes do not alter the RecyclerView's own size, so it can skip relayout on data
        // changes.
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new GasolineraListAdapter(getView().getContext(), this);
        mRecyclerView.setAdapter(mAdapter);

        // The client is created here so that getDeviceLocation can be called from the load task's
        // completion.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

        // Mostramos el loading mientras se carga la lista
        showLoading();

        new CargaBDTask().execute();
    }


    /**
     * Mostrar el loading y ocultar el RecyclerView
     */
    private void showLoading() {
        mRecyclerView.setVisibility(View.INVISIBLE);
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }


    /**
     * Mostrar el RecyclerView y ocultar el loading
     */
    private void showData() {
        mLoadingIndicator.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Establece el tipo de ordenación para la lista
     *
     * @param criterio ordenación del listado
     */
    public void setOrden(int criterio){
        // Choosing the current criterion again does nothing, which avoids a redundant sort.
        if(criterio != criterioOrden){
            // Si es por distancias y no está activada la localización, pedir que se active
            if(criterio == R.id.orden_distancia && !VariosUtils.isLocationServiceEnabled(getContext())){
                VariosUtils.enableLocation(getContext());
                // This returns before criterioOrden is stored, so calling again with the same
                // criterion after enabling location is not ignored by the inequality check above.
                return;
            }
            criterioOrden = criterio;
            // Guardar la selección
            switch(criterio){
                // Only these two criteria are persisted, as 1 and 2. CargaBDTask maps them back to
                // the menu ids, and a stored 0 means the list is left unsorted.
                case R.id.orden_precio:         Preferencias.setTipoOrden(getContext(), Preferencias.ORDEN_PRECIO);   break;
                case R.id.orden_distancia:      Preferencias.setTipoOrden(getContext(), Preferencias.ORDEN_DISTANCIA);   break;
            }

            if(criterioOrden == R.id.orden_distancia){
                // Si aún no tenemos la posición no podemos calcular la distancia hasta las gasolineras
                if(latPos == 0 && lngPos == 0){
                    try{
                        // This flag is reset so that the location callback starts DistanciasTask
                        // again. Left true, the guard in getDeviceLocation would skip recomputing
                        // distances and the list would not be re-sorted.
                        distanciasCalculadas = false;
                        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
                        // The permission request may be answered asynchronously. getDeviceLocation
                        // does nothing until the permission is granted, and
                        // onRequestPermissionsResult then calls it again.
                        getLocationPermission();
                        getDeviceLocation(true);
                    }catch(Exception e){
                        // Do nothing
                    }
                }else{
                    new OrdenarTask().execute();
                }
            }else{
                // Any criterion other than distance is sorted directly, since no location is
                // needed.
                new OrdenarTask().execute();
            }
        }
    }


    /**
     * Devuelve el criterio de orden actual
     * @return criterio de orden
     */
    public int getOrden(){
        return criterioOrden;
    }


    /**
     * Cuando se cambia el combustible hay que recalcular los precios
     */
    public void cambiarCombustible() {
        // Sorting by price depends on the selected fuel, so only that order needs a full re-sort.
        // Other orders just refresh the prices shown.
        if(criterioOrden == R.id.orden_precio){
            // Si el orden es por precio hay que volver a ordenar
            new OrdenarTask().execute();
        }else{
            // Si no solo hay que actualizar los precios
            mAdapter.recalcularCombustible(true);
        }
    }


    /**
     * Mostrar en el mapa las gasolineras de la lista
    */
    public void mostrarMapa() {
        // With an empty or null list, nothing is opened.
        if(listaGasolineras != null && !listaGasolineras.isEmpty()){
            // Recuperar los números de las gasolineras
            ArrayList<String> gasolineras = new ArrayList<>();
            for(Gasolinera gasolinera : listaGasolineras){
                // Only station numbers are sent to the map screen, not the full objects.
                gasolineras.add(gasolinera.getNumero());
            }
            try{
                Intent intentMapa   = new Intent(getContext(), MapaActivity.class);
                //Preparamos el objeto a enviar con el Intent
                GasolineraRuta gasolineraRuta = new GasolineraRuta();
                gasolineraRuta.setGasolineras(gasolineras);
                // Ponemos el objeto como extra
                intentMapa.putExtra("gasolineras", gasolineraRuta);
                // Llamamos a la activity
                startActivity(intentMapa);
            }catch(Exception e){

            }
        }
    }


    /**
     * Recuperar la localización del usuario
     */
    private void getLocationPermission() {

        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Recuperamos la localización del usuario
     *
     * @param actualizarDatos {boolean} si se deben actualizar los datos o no
     */
    private void getDeviceLocation(final boolean actualizarDatos) {
        /*
        * Get the best and most recent location of the device, which may be null in rare
        * cases when a location is not available.
        */
        try {
            if (mLocationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // The listener is scoped to the activity, so it is not called after that activity
                // stops.
                locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            mLastKnownLocation = task.getResult();
                            try{
                                // getResult can be null when no location is available. The
                                // resulting exception is caught below, and latPos and lngPos keep
                                // their previous values.
                                latPos = mLastKnownLocation.getLatitude();
                                lngPos = mLastKnownLocation.getLongitude();

                                if(actualizarDatos){
                                    // Calcular las distancias de las gasolineras a la posición actual
                                    if(!distanciasCalculadas){
                                        // The flag is set before the task starts, so repeated
                                        // callbacks with the same setting do not launch
                                        // DistanciasTask more than once.
                                        distanciasCalculadas = true;
                                        new DistanciasTask().execute();
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                // Without a position nothing is sorted by distance. Forgetting
                                // that criterion lets choosing it again try once more.
                                if(criterioOrden == R.id.orden_distancia) criterioOrden = 0;
                            }
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            e.printStackTrace();
        }
    }


    /**
     * Selección del resultado del permiso de localización
     * @param requestCode código de la petición
     * @param permissions permisos solicitados
     * @param grantResults resultado de la solicitud
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The flag is cleared first, so a cancelled request, a denial or an unknown request code
        // all leave the permission marked as not granted.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    try{
                        getDeviceLocation(true);
                    }catch(Exception e){
                        // Do nothing
                    }
                }else if(criterioOrden == R.id.orden_distancia){
                    // Denied: as with no position, the distance order is forgotten.
                    criterioOrden = 0;
                }
            }
        }
    }


    /**
     * Click en la gasolinera
     *
     * @param id identificador de la gasolinera
     * @param pos posición de la gasolinera en la lista
     */
    @Override
    public void click(long id, int pos) {
        // Guardamos la posición del elemento para que se pueda actualizar en vuelta del detalle
        posClick = pos;

        try{
            Intent intentDetalles   = new Intent(getContext(), GasolineraActivity.class);
            //Preparamos el objeto a enviar con el Intent
            intentDetalles.setData(ContentUris.withAppendedId(GasolineraFavLogoEntry.CONTENT_URI, id));
            // Llamamos a la activity con el resultado activado
            startActivityForResult(intentDetalles, GASOLINERA_REQUEST);
        }catch(Exception e){
            // DO NOTHING
        }
    }


    /**
     * Código para recuperar la información actualizada de la gasolinera
     *
     * @param requestCode código de la petición
     * @param resultCode código del resultado
     * @param data datos llegados de la otra interfaz
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Check which request we're responding to
        if (requestCode == GASOLINERA_REQUEST) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                try{
                    // Recuperar los datos del alias
                    String logo     = data.getStringExtra("LOGO");
                    String alias    = data.getStringExtra("ALIAS");
                    // The default is true, so a result without this extra keeps the station in the
                    // list.
                    boolean favorito= data.getBooleanExtra("FAVORITO", true);
                    // Actualizar la información de la gasolinera
                    boolean actualizar = false;
                    // An empty logo is ignored, but an empty alias is still applied because only
                    // null is checked.
                    if(logo != null && !logo.isEmpty()){
                        actualizar = true;
                        // posClick is the index at click time. The result is applied to whatever
                        // item occupies that index when it returns.
                        listaGasolineras.get(posClick).setLogo(logo);
                    }
                    if(alias != null){
                        actualizar = true;
                        listaGasolineras.get(posClick).setAlias(alias);
                    }
                    // The removal goes last so that the logo and alias updates above touch the
                    // clicked station and not the one that shifts into its position.
                    if(!favorito){
                        actualizar = true;
                        listaGasolineras.remove(posClick);
                    }
                    if(actualizar)
                        mAdapter.changeData(listaGasolineras);
                }catch(Exception e){
                    // Do nothing
                }
            }
        }
    }


    /**
     * Clase para ordenar las gasolineras
     */
    private class OrdenarTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // getContext is null once the fragment is detached. In that case the list is left
            // unsorted, but onPostExecute still redisplays it.
            if(getContext() != null){
                DatosUtils.ordenarListaGasolineras(getContext(), listaGasolineras, criterioOrden);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            mAdapter.changeData(listaGasolineras);
            // The list order changes after sorting, so the view returns to the top instead of
            // keeping an offset into the old order.
            mRecyclerView.scrollToPosition(0);
            showData();
        }
    }


    /**
     * Clase para recuperar las distancias
     */
    private class DistanciasTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(Void... voids) {
            // This requires latPos and lngPos to be set, which getDeviceLocation does before
            // starting this task.
            for(Gasolinera gasolinera : listaGasolineras){
                // Distances are written into each Gasolinera so that a later distance sort can use
                // them.
                gasolinera.setDistancia(VariosUtils.distanciaCoord(latPos, lngPos, gasolinera.getLatitud(), gasolinera.getLongitud()));
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            // Se tienen que ordenar por la distancia otra vez
            new OrdenarTask().execute();
        }
    }


    /**
     * Tarea que se encarga de recuperar la información de la BBDD.
     */
    private class CargaBDTask extends AsyncTask<Void, Integer, Boolean> {
        private Cursor cursorGasolinera;
        private Cursor cursorPrecio;

        @Override
        protected void onPreExecute() {
            showLoading();
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            try{
                // Recuperamos las gasolineras marcadas como favoritas
                String seleccionFavoritos = GasolineraFavLogoEntry.addPrefix("favorito", "numero") + " != ?";
                String[] argumentosFavoritos   = {""};
                cursorGasolinera = getContext().getContentResolver().query(GasolineraFavLogoEntry.CONTENT_URI,  //URI
                        GasolineraFavLogoEntry.crearProjectionJoinGasolinera(),    //projection
                        seleccionFavoritos,                                    //selection
                        argumentosFavoritos,                                   //selection args
                        null);

                String numeroG;
                HashMap<String, Gasolinera> mapaGasolineras = new HashMap<>();

                while (cursorGasolinera.moveToNext()) {
                    long id         = cursorGasolinera.getLong(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "_id")));
                    numeroG    = cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "numero")));
                    String nombre   = cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "nombre")));
                    String direccion= cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "direccion")));
                    String margen   = cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "margen")));
                    String municipio= cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "municipio")));
                    String provincia= cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "provincia")));
                    String horario  = cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "horario")));
                    double latitud  = cursorGasolinera.getDouble(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "coord_lat")));
                    double longitud = cursorGasolinera.getDouble(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("gasolinera",   "coord_lon")));
                    String alias    = cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("favorito",    "alias")));
                    String logo     = cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraFavLogoEntry.addAliasPrefix("logo",         "logo")));

                    Gasolinera gasolinera = new Gasolinera();
                    gasolinera.setId(id);
                    gasolinera.setNumero(numeroG);
                    gasolinera.setNombre(nombre);
                    gasolinera.setDireccion(direccion);
                    gasolinera.setMargen(margen);
                    gasolinera.setMunicipio(municipio);
                    gasolinera.setProvincia(provincia);
                    gasolinera.setHorario(horario);
                    gasolinera.setLatitud(latitud);
                    gasolinera.setLongitud(longitud);
                    gasolinera.setAlias(alias);
                    gasolinera.setLogo(logo);

                    // The map is keyed by station number, so a repeated number keeps only the last
                    // row read. Each station therefore appears once, and prices can be matched by
                    // number.
                    mapaGasolineras.put(numeroG, gasolinera);
                }
                // Closing early frees the cursor before the price queries. The finally block skips
                // it because isClosed is then true.
                cursorGasolinera.close();

                // Con pocas gasolineras se consultan sus precios una a una; si no, todos a la vez
                if(mapaGasolineras.size() <= 10){
                    // With at most 10 favourites, one query per station is run. For example, 10
                    // favourites give 10 queries, while 11 give a single query that reads every
                    // price and keeps only those whose number is in the map.
                    for(Map.Entry<String, Gasolinera> entry : mapaGasolineras.entrySet()){
                        String[] numeroGArgs = {entry.getKey()};
                        cursorPrecio = getContext().getContentResolver().query(PrecioEntry.CONTENT_URI, //URI
                                null,                                             //projection
                                "numero = ?",                                     //selection
                                numeroGArgs,     //selection args
                                null);

                        while (cursorPrecio.moveToNext()) {
                            numeroG    = cursorPrecio.getString(cursorPrecio.getColumnIndex("numero"));
                            int tipo        = cursorPrecio.getInt(cursorPrecio.getColumnIndex("tipo"));
                            double precio   = cursorPrecio.getDouble(cursorPrecio.getColumnIndex("precio"));
                            // Price rows for stations outside the favourites are dropped.
                            if(mapaGasolineras.containsKey(numeroG)){
                                mapaGasolineras.get(numeroG).addPrecios(new Precio(tipo, precio));
                            }
                        }
                        cursorPrecio.close();
                    }
                }else{

                    cursorPrecio = getContext().getContentResolver().query(PrecioEntry.CONTENT_URI, //URI
                            null,                                             //projection
                            null,                                   //selection
                            null,     //selection args
                            null);

                    while (cursorPrecio.moveToNext()) {
                        numeroG    = cursorPrecio.getString(cursorPrecio.getColumnIndex("numero"));
                        int tipo        = cursorPrecio.getInt(cursorPrecio.getColumnIndex("tipo"));
                        double precio   = cursorPrecio.getDouble(cursorPrecio.getColumnIndex("precio"));
                        if(mapaGasolineras.containsKey(numeroG)){
                            mapaGasolineras.get(numeroG).addPrecios(new Precio(tipo, precio));
                        }
                    }
                    cursorPrecio.close();
                }

                // HashMap iteration order is unspecified, so with no saved ordering the list is
                // shown in arbitrary order.
                for(Map.Entry<String, Gasolinera> entry : mapaGasolineras.entrySet()){
                    listaGasolineras.add(entry.getValue());
                }
            }catch(Exception e){
                // onPostExecute ignores this result and always shows whatever the list holds.
                return false;
            }finally{
                // This closes whichever cursor an exception left open. In the loop, cursorPrecio
                // only references the last query, because earlier ones were already closed in
                // their iteration.
                if (cursorGasolinera != null && !cursorGasolinera.isClosed()){
                    cursorGasolinera.close();
                }
                if (cursorPrecio != null && !cursorPrecio.isClosed()){
                    cursorPrecio.close();
                }
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean resultado) {
            try{
                // Seleccionar el orden tal como lo tenía el usuario
                if(Preferencias.getTipoOrden(getContext()) == Preferencias.SIN_ORDEN){
                    // Sin ordenar
                    mAdapter.changeData(listaGasolineras);

                    showData();
                }else{
                    // Se tiene que ordenar automáticamente
                    switch(Preferencias.getTipoOrden(getContext())){
                        case Preferencias.ORDEN_PRECIO: criterioOrden = R.id.orden_precio;      break;
                        case Preferencias.ORDEN_DISTANCIA: criterioOrden = R.id.orden_distancia;   break;
                    }
                    new OrdenarTask().execute();
                }

                // Asegurarnos que tenemos los permisos para recuperar la posición actual
                if (ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;

                    // distanciasCalculadas starts false, so the first location fix computes
                    // distances. DistanciasTask always ends by running OrdenarTask, so the list is
                    // re-sorted by the current criterion even when it is ordered by price.
                    getDeviceLocation(true);
                }
            }catch(Exception e){
                // No se ha podido hacer ordenación
            }
        }


        /**
         * La tarea se ha cancelado. Cerramos los cursores.
         */
        @Override
        protected void onCancelled() {
            if (cursorGasolinera != null && !cursorGasolinera.isClosed()){
                cursorGasolinera.close();
            }
            if (cursorPrecio != null && !cursorPrecio.isClosed()){
                cursorPrecio.close();
            }
            super.onCancelled();
        }
    }
}
