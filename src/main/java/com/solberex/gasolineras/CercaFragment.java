/*
 * Shows the fuel stations that lie within a radius the user picks on a slider around the device's
 * last known position. onCreateView asks for fine location permission. initVista wires the slider,
 * the list and its scroll shadow, then reads the location through the fused provider. The location
 * callback starts CargaBDTask, which loads stations within DIST_MAX km from the content provider
 * and attaches their prices. The loaded stations are then filtered directly or first sorted by
 * OrdenarTask, according to the stored order preference. All steps share the position, the full
 * loaded list, the filtered list shown in the adapter, the radius and the current sort criterion.
 */
package com.solberex.gasolineras;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solberex.gasolineras.adapters.GasolineraListAdapter;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.dialogo.DialogoMensaje;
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
 * Receives row clicks from GasolineraListAdapter through click(id, pos).
 */
public class CercaFragment extends Fragment implements GasolineraListAdapter.GasolineraListAdapterListener {

    private SeekBar sbDistancia;
    private TextView tvDistancia;
    private FrameLayout flShadowTop;
    private boolean shadowLow;
    private RecyclerView rvListado;
    private TextView tvInfoLista;
    private LinearLayout llLoading;
    private GasolineraListAdapter mAdapter;
    /**
     * Every station loaded within DIST_MAX km of the position at load time, with its prices;
     * OrdenarTask sorts it in place and each refilter reads from it.
     */
    private List<Gasolinera> listaGasolineras;
    /**
     * Subset of listaGasolineras actually shown, holding the same Gasolinera objects; posClick
     * indexes into it, and it stays null until the first filter runs.
     */
    private List<Gasolinera> listaGasolinerasAdapter;
    /**
     * Current radius in km, always a whole number between DIST_MIN and DIST_MAX because
     * calculaDistancia uses integer arithmetic.
     */
    private double distancia;
    private double latPos;
    private double lngPos;
    /**
     * Row position of the last click, used in onActivityResult to patch that entry with the data
     * returned by the detail screen.
     */
    private int posClick;
    static final int GASOLINERA_REQUEST = 1;    // ID para identificar activity
    /**
     * Holds a menu view id (R.id.orden_distancia or R.id.orden_precio), not a Preferencias
     * constant; it is 0 until setOrden or CargaBDTask sets it.
     */
    private int criterioOrden;

    /**
     * Also caps which stations CargaBDTask keeps, so no slider position can reach a station that
     * was never loaded.
     */
    private final int DIST_MAX = 60;
    private final int DIST_MIN = 1;
    /**
     * Starting slider progress; with the formula in calculaDistancia it gives a radius of 15 km.
     */
    private final int PORCENTAJE_INI = 25;

    /**
     * True only once the permission is known to be granted; getDeviceLocation does nothing while
     * it is false.
     */
    private boolean mLocationPermissionGranted;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private Location mLastKnownLocation;
    /**
     * Whether location services were on at the last check; onResume uses it to notice that the
     * user turned them on after enableLocation.
     */
    private boolean locationEnable;
    /**
     * Set just before CargaBDTask starts so that a second location callback does not launch
     * another load.
     */
    private boolean bdCargada;

    public CercaFragment() {
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The request is asynchronous, so when the permission is missing the load only starts
            // later, from onRequestPermissionsResult.
            getLocationPermission();
        } catch (Exception e) {
        }

        // Hay que indicar que se cargue la vista
        return inflater.inflate(R.layout.fragment_cerca, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initVista relies on getView(), which is only non-null after onCreateView has returned
        // the inflated layout.
        initVista();
    }

    private void initVista(){
        sbDistancia=getView().findViewById(R.id.cerca_distancia);
        tvDistancia=getView().findViewById(R.id.cerca_info);
        flShadowTop=getView().findViewById(R.id.cerca_shadow_top);
        rvListado=getView().findViewById(R.id.cerca_lista);
        tvInfoLista=getView().findViewById(R.id.cerca_info_lista);
        llLoading=getView().findViewById(R.id.cerca_loading);

        // The progress is set before the change listener is attached, so this does not trigger a
        // filter against the adapter, which is still null here.
        sbDistancia.setProgress(PORCENTAJE_INI);
        calculaDistancia();
        // Starting with an empty list means slider moves before the load finishes filter nothing
        // instead of hitting null.
        listaGasolineras=new ArrayList<>();

        // Each slider move recomputes the radius and refilters the already loaded list; the
        // database is not queried again.
        sbDistancia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calcula la distancia y muestra el texto
                calculaDistancia();
                // Obtiene las gasolineras que pertenecen al radio indicado
                listaGasolinerasAdapter=getGasolinerasRadio(listaGasolineras,distancia, latPos, lngPos);
                // Cambia los datos en el adapter
                mAdapter.changeData(listaGasolinerasAdapter);
                // Organiza la vista
                showData();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Creamos el layoutManager
        final LinearLayoutManager layoutManager= new LinearLayoutManager(getView().getContext(),RecyclerView.VERTICAL, false);
        rvListado.setLayoutManager(layoutManager);

        // Si sabemos que nuestro RecyclerView tendrá todos sus elementos del mismo tamaño fijo true mejora el rendimiento
        rvListado.setHasFixedSize(true);

        // Creamos el adaptador
        mAdapter = new GasolineraListAdapter(getView().getContext(), this);
        rvListado.setAdapter(mAdapter);

        // Tracks whether the shadow drawable is in its start state, so a transition runs only when
        // the state changes and not on every scroll event.
        shadowLow=true;
        rvListado.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Returns 0 only when the first row is fully visible, meaning the list is at the
                // top; -1 (no fully visible row) and any other position raise the shadow.
                int posicion = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (posicion == 0) {
                    if (!shadowLow){
                        // The cast requires the foreground of cerca_shadow_top to be a
                        // TransitionDrawable.
                        TransitionDrawable tdShadow= (TransitionDrawable) flShadowTop.getForeground();
                        tdShadow.reverseTransition(200);
                        shadowLow=true;
                    }
                } else {
                    if (shadowLow){
                        TransitionDrawable tdShadow= (TransitionDrawable) flShadowTop.getForeground();
                        tdShadow.startTransition(200);
                        shadowLow=false;
                    }
                }
            }
        });

        // The loading view stays up until showData runs from a filter, a failed location or a
        // refused permission.
        bdCargada=false;
        showLoading();

        // Obtenemos la posición actual y cargamos la BD gasolineras
        locationEnable=VariosUtils.isLocationServiceEnabled(getContext());
        // When services are off, only the enable prompt is shown; locationEnable stays false so
        // onResume can start the load once the user returns with services on.
        if (!locationEnable){
            VariosUtils.enableLocation(getContext());
        } else {
            // Construye el cliente
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

            // Obtiene la posición y carga la lista de gasolineras
            try {
                getDeviceLocation();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first branch restarts the whole load after services were switched on. The second
        // branch hides the spinner so the empty-list message appears, because
        // listaGasolinerasAdapter is still null.
        if (!locationEnable && VariosUtils.isLocationServiceEnabled(getContext())){
            // Obtenemos la posición actual y cargamos la BD gasolineras
            locationEnable=true;
            try {
                showLoading();
                bdCargada=false;

                // Construye el cliente
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

                // Obtiene la posición y carga la lista de gasolineras
                getDeviceLocation();
            } catch (Exception e) {
            }
        } else if (!locationEnable && !VariosUtils.isLocationServiceEnabled(getContext())){
            showData();
        }
    }

    // Actualiza la distancia en función de la posición del slider
    private void calculaDistancia(){
        // Integer division truncates before DIST_MIN is added; for example, progress 25 gives
        // 25*59/100 = 14, plus 1 = 15 km, progress 0 gives 1 km and progress 100 gives 60 km.
        double valor=(sbDistancia.getProgress()*(DIST_MAX-DIST_MIN)/100)+DIST_MIN;
        distancia=valor;
        // The value is a double, so the label shows it with a decimal, for example "15.0".
        tvDistancia.setText(getString(R.string.gasolinera_radio,""+valor));
    }

    private void showLoading(){
        rvListado.setVisibility(View.INVISIBLE);
        tvInfoLista.setVisibility(View.INVISIBLE);
        llLoading.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty filtered list shows the info text instead of the list, which covers both
     * "nothing loaded" and "nothing in radius".
     */
    private void showData(){
        llLoading.setVisibility(View.INVISIBLE);
        if (listaGasolinerasAdapter==null || listaGasolinerasAdapter.isEmpty()){
            rvListado.setVisibility(View.INVISIBLE);
            tvInfoLista.setVisibility(View.VISIBLE);
        } else {
            rvListado.setVisibility(View.VISIBLE);
            tvInfoLista.setVisibility(View.INVISIBLE);
        }
    }

    // ******************* LOCATION
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            // The flag stays false here; the user's answer arrives in onRequestPermissionsResult
            // with this request code.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private void getDeviceLocation() {
        try {
              // Without permission nothing is requested and the loading view remains until the
              // permission result arrives.
              if (mLocationPermissionGranted) {
                // The last location can be null when the provider has none; getLatitude then
                // throws, and the catch below shows the location error dialog.
                final Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // Registering with the activity ties the listener to its lifecycle, so the
                // callback is dropped once that activity stops.
                locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            try {
                                mLastKnownLocation = task.getResult();
                                // The position is stored in fields because every later filter
                                // measures distances from it, not from a fresh fix.
                                latPos=mLastKnownLocation.getLatitude();
                                lngPos=mLastKnownLocation.getLongitude();
                                // Si la base de datos no está cargada la procesa
                                if (!bdCargada){
                                    bdCargada=true;
                                    new CargaBDTask().execute();
                                }
                            } catch (Exception e){
                                // getContext() is null once the fragment is detached; in that case
                                // neither the dialog nor showData runs.
                                Context context=getContext();
                                if (context!=null){
                                    DialogoMensaje dialogo = new DialogoMensaje(context);
                                    dialogo.setDatos(getString(R.string.error_ubicacion),
                                            getString(R.string.aceptar));
                                    dialogo.show();
                                    showData();
                                }
                            }
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            // Thrown if the permission was revoked between the check and the call; only logged, so
            // the loading view stays.
            e.printStackTrace();
        }
     }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reset first, so any answer other than a granted first result leaves location disabled.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // grantResults is empty when the request was interrupted, which counts as a
                // refusal here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted=true;
                    // Actualizamos la posición actual y cargamos las gasolineras cercanas
                    try {
                        getDeviceLocation();
                    } catch (Exception e) {
                    }
                } else {
                    showData();
                }
            }
        }
    }

    @Override
    public void click(long id, int pos) {
        // Obtiene la pos y el id
        posClick=pos;

        try {
            // Activity detalle
            Intent intent=new Intent(getContext(),GasolineraActivity.class);
            // The detail screen receives the station through this URI: the favourite/logo entry
            // base URI with the station id appended.
            intent.setData(ContentUris.withAppendedId(GasolineraContract.GasolineraFavLogoEntry.CONTENT_URI, id));
            // The result comes back to onActivityResult with GASOLINERA_REQUEST.
            startActivityForResult(intent,GASOLINERA_REQUEST);
        } catch (Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GASOLINERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try{
                    // Recoge los datos de vuelta
                    String logo=data.getStringExtra("LOGO");
                    String alias=data.getStringExtra("ALIAS");
                    if (logo!=null) listaGasolinerasAdapter.get(posClick).setLogo(logo);
                    if (alias!=null) listaGasolinerasAdapter.get(posClick).setAlias(alias);
                    // Notificación para recargar
                    mAdapter.changeData(listaGasolinerasAdapter);
                } catch (Exception e){}
            }
        }
    }

    /**
     * Keeps stations within distancia km of (latPos, lngPos) that have a nonzero price for the
     * fuel type from preferences, preserving the order of lista so a prior sort carries through.
     * For example, with a 15 km radius a station at 14.2 km priced 1.5 is kept, while one at 16 km
     * or one priced 0 is dropped. An exception part way through returns the stations collected so
     * far.
     */
    private List<Gasolinera> getGasolinerasRadio(List<Gasolinera> lista, double distancia, double latPos, double lngPos){
        List<Gasolinera> listaRadio=new ArrayList<Gasolinera>();
        if (lista==null){
            return listaRadio;
        }
        try{
            int combustible=Preferencias.getTipoCombustible(getContext());
            for (Gasolinera gasolinera: lista) {
                double km=VariosUtils.distanciaCoord(latPos,lngPos,gasolinera.getLatitud(),gasolinera.getLongitud());
                boolean enDistancia=km<=distancia;
                boolean hayPrecio=gasolinera.getPrecio(combustible)!=0;
                if (enDistancia && hayPrecio){
                    listaRadio.add(gasolinera);
                }
            }
        } catch (Exception e){}

        return listaRadio;
    }

    /**
     * Acts only when the criterion changes; the menu id is translated to the stored preference
     * constant, and the list is sorted again on a background task.
     */
    public void setOrden(int criterio){
        if (criterio!=criterioOrden){
            criterioOrden=criterio;
            switch(criterioOrden) {
                case R.id.orden_distancia:
                    Preferencias.setTipoOrden(getContext(),Preferencias.ORDEN_DISTANCIA);
                    break;
                case R.id.orden_precio:
                    Preferencias.setTipoOrden(getContext(),Preferencias.ORDEN_PRECIO);
                    break;
            }

            new OrdenarTask().execute();
        }
    }

    /**
     * Returns the menu view id, not the Preferencias constant.
     */
    public int getOrden(){
        return criterioOrden;
    }

    // Reordena si el orden es por precio; si no, solo vuelve a filtrar la lista
    public void cambiarCombustible(){
        // Only the price order depends on the fuel type, so the distance order and the unsorted
        // list just need a refilter with the new type's prices.
        if (criterioOrden==R.id.orden_precio){
            new OrdenarTask().execute();
        } else {
            listaGasolinerasAdapter=getGasolinerasRadio(listaGasolineras,distancia, latPos, lngPos);
            mAdapter.changeData(listaGasolinerasAdapter);
            showData();
        }
    }

    /**
     * Sorts listaGasolineras in the background, then refilters and shows the result on the UI
     * thread.
     */
    private class OrdenarTask extends AsyncTask<Void,Integer,Boolean> {
        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected  Boolean doInBackground(Void... params) {
            // When detached the sort is skipped, but onPostExecute still refilters the list in its
            // current order.
            if (getContext()!=null){
                DatosUtils.ordenarListaGasolineras(getContext(),listaGasolineras,criterioOrden);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Una vez ordenada actualiza la lista de gasolineras en el adapter
            listaGasolinerasAdapter=getGasolinerasRadio(listaGasolineras,distancia, latPos, lngPos);
            // Cambia los datos en el adapter
            mAdapter.changeData(listaGasolinerasAdapter);
            // Llevamos el control a la cima
            rvListado.scrollToPosition(0);
            // Organiza la vista
            showData();
        }
    }

    /**
     * Builds listaGasolineras from the stations joined with their favourite alias and logo, keeps
     * those within DIST_MAX km, then attaches every price row to its station by number.
     */
    private class CargaBDTask extends AsyncTask<Void,Integer,Boolean> {
        private Cursor cursorGasolinera;
        private Cursor cursorPrecio;
        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected  Boolean doInBackground(Void... params) {
            try{
                // Filtra para obtener solo las gasolineras que están en un rango de 60km
                cursorGasolinera = getContext().getContentResolver().query(
                        GasolineraContract.GasolineraFavLogoEntry.CONTENT_URI,
                        GasolineraContract.GasolineraFavLogoEntry.crearProjectionJoinGasolinera(),
                        null,
                        null,
                        null
                );

                // Obtiene los campos de cada gasolinera y crea su objeto
                Map<String,Gasolinera> misGasolineras=new HashMap<String,Gasolinera>();
                while (cursorGasolinera.moveToNext()) {
                    // Column names carry the table alias prefix from the join; if a column is
                    // missing, getColumnIndex returns -1, the read throws, and the task returns
                    // false.
                    long id=cursorGasolinera.getLong(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "_id")));
                    String numero=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "numero")));
                    String nombre=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "nombre")));
                    String direccion=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "direccion")));
                    String margen=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "margen")));
                    String municipio=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "municipio")));
                    String provincia=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "provincia")));
                    String horario=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "horario")));
                    double latitud=cursorGasolinera.getDouble(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "coord_lat")));
                    double longitud=cursorGasolinera.getDouble(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "coord_lon")));
                    String alias=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("favorito", "alias")));
                    String logo=cursorGasolinera.getString(cursorGasolinera.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("logo", "logo")));


                    // Calcula la distancia entre su posición y la del usuario
                    double distancia=VariosUtils.distanciaCoord(latPos,lngPos,latitud,longitud);
                    // Rellena los datos de la gasolinera si está a menos de la distancia máxima
                    if (distancia<=DIST_MAX){
                        Gasolinera auxGas=new Gasolinera();
                        auxGas.setId(id);
                        auxGas.setNumero(numero);
                        auxGas.setNombre(nombre);
                        auxGas.setDireccion(direccion);
                        auxGas.setMargen(margen);
                        auxGas.setMunicipio(municipio);
                        auxGas.setProvincia(provincia);
                        auxGas.setHorario(horario);
                        auxGas.setLatitud(latitud);
                        auxGas.setLongitud(longitud);
                        auxGas.setDistancia(distancia);
                        auxGas.setAlias(alias);
                        auxGas.setLogo(logo);
                        // Mete la gasolinera en el map
                        misGasolineras.put(numero,auxGas);
                    }
                }

                // Cierra el cursor
                cursorGasolinera.close();

                // Obtiene los precios
                cursorPrecio = getContext().getContentResolver().query(
                        GasolineraContract.PrecioEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        null
                );
                // Price rows whose number is not in the map (stations beyond DIST_MAX) are
                // skipped; each matching row adds one Precio.
                while (cursorPrecio.moveToNext()) {
                    String numero=cursorPrecio.getString(cursorPrecio.getColumnIndex("numero") );
                    int tipo=cursorPrecio.getInt(cursorPrecio.getColumnIndex("tipo"));
                    double contenido=cursorPrecio.getDouble(cursorPrecio.getColumnIndex("precio"));
                    // Añade el precio a la gasolinera correspondiente
                    if (misGasolineras.containsKey(numero)){
                        misGasolineras.get(numero).addPrecios(new Precio(tipo,contenido));
                    }
                }
                // Cierra el cursor
                cursorPrecio.close();

                // Pasa las gasolineras del Map a la listaGasolineras
                for (Map.Entry<String, Gasolinera> entry : misGasolineras.entrySet()) listaGasolineras.add(entry.getValue());


            } catch(Exception e){
                // The finally block still runs, and onPostExecute ignores this flag and filters
                // whatever list exists.
                return false;
            }finally{
                // Cerramos los cursores aunque haya excepción.
                if (cursorGasolinera!=null && !cursorGasolinera.isClosed()){
                    cursorGasolinera.close();
                }

                if (cursorPrecio!=null && !cursorPrecio.isClosed()){
                    cursorPrecio.close();
                }
            }
            // Todo bien
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hacemos las gestiones necesarias en función del tipo de orden
            try{
                // With no stored order the list is filtered and shown at once; otherwise the
                // stored constant is turned into the matching menu id and OrdenarTask sorts before
                // showing.
                if (Preferencias.getTipoOrden(getContext())==Preferencias.SIN_ORDEN){
                    // Obtiene las gasolineras que pertenecen al radio indicado
                    listaGasolinerasAdapter=getGasolinerasRadio(listaGasolineras,distancia, latPos, lngPos);
                    // Cambia los datos en el adapter
                    mAdapter.changeData(listaGasolinerasAdapter);
                    // Organiza la vista
                    showData();
                } else {
                    // Obtiene el orden de la gasolinera
                    int criterio=Preferencias.getTipoOrden(getContext());
                    // An unrecognised stored value leaves criterioOrden as it was, but the sort
                    // still runs.
                    switch(criterio) {
                        case Preferencias.ORDEN_PRECIO:
                            criterioOrden=R.id.orden_precio;
                            break;
                        case Preferencias.ORDEN_DISTANCIA:
                            criterioOrden=R.id.orden_distancia;
                            break;
                    }
                    // Ordena la lista
                    new OrdenarTask().execute();
                }
            } catch (Exception ex){}
        }

        /**
         * Closes any cursor left open if the task is cancelled before doInBackground finishes.
         */
        @Override
        protected void onCancelled() {
            // Cerramos los cursores si está cancelada.
            if (cursorGasolinera!=null && !cursorGasolinera.isClosed()){
                cursorGasolinera.close();
            }

            if (cursorPrecio!=null && !cursorPrecio.isClosed()){
                cursorPrecio.close();
            }
            super.onCancelled();
        }
    }


    // Abre un mapa que muestra todas las gasolineras que se están mostrando en la lista
    public void mostrarMapa(){
        // With nothing loaded or nothing in range no map is opened.
        if (listaGasolinerasAdapter==null){
            return;
        }
        if (listaGasolinerasAdapter.isEmpty()){
            return;
        }

        // Obtenemos los números de las gasolineras:
        ArrayList<String> numeros=new ArrayList<>();
        for (Gasolinera gasolinera: listaGasolinerasAdapter) {
            numeros.add(gasolinera.getNumero());
        }

        try{
            // Activity mapa
            Intent intent=new Intent(getContext(),MapaActivity.class);
            // Añade la gasolineraRuta
            GasolineraRuta gasolinerasRuta=new GasolineraRuta();
            gasolinerasRuta.setGasolineras(numeros);
            // Mete la gasolinera en el intent
            intent.putExtra("gasolineras",gasolinerasRuta);
            // Abre la actividad
            startActivity(intent);
        } catch (Exception e){}
    }
}
