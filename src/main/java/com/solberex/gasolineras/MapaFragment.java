package com.solberex.gasolineras;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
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
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.mapa.CustomClusterRenderer;
import com.solberex.gasolineras.mapa.CustomInfoViewAdapter;
import com.solberex.gasolineras.mapa.GasolineraItem;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.pojo.GasolineraRuta;
import com.solberex.gasolineras.pojo.Precio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Fragment que muestra en un GoogleMaps todas las estaciones de combustible que se cargan en la app
 */
public class MapaFragment extends Fragment implements OnMapReadyCallback {

    //identificador de los permisos que se pide
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0x01;

    /**
     * Zoom 6 is used for the default centre, and 15 when centring on the device.
     */
    private static final float DEFAULT_ZOOM = 6.0f;
    private static final float DEFAULT_ZOOM_POS = 15.0f;
    private static final double DEFAULT_LAT = 40.410000;
    private static final double DEFAULT_LON = -3.690000;

    //límites de la península (1) y de las islas Canarias (2)
    private static final double LIMIT_LAT_INF_1 = 34.810916;
    private static final double LIMIT_LAT_INF_2 = 27.16793;
    private static final double LIMIT_LAT_SUP_1 = 43.902892;
    private static final double LIMIT_LAT_SUP_2 = 29.39834;
    private static final double LIMIT_LON_INF_1 = -9.816881;
    private static final double LIMIT_LON_INF_2 = -18.527425;
    private static final double LIMIT_LON_SUP_1 = 4.859998;
    private static final double LIMIT_LON_SUP_2 = -13.086832;

    //indica si se ha concedido el permiso para seguir la localización del dispositivo
    private boolean mLocationPermissionGranted;

    //última posición conocida del GPS
    private Location mLastKnownLocation;

    //proveedor de la localización
    private FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Both stay null until onMapReady; setCriterioFiltro checks mMap before using them.
     */
    private ClusterManager<GasolineraItem> mClusterManager;
    private GoogleMap mMap;

    private SupportMapFragment mapFragment;

    /**
     * gasolineras is keyed by the _id column, while preciosGasolineras is keyed by the station
     * numero; the two maps are linked through Gasolinera.getNumero.
     */
    private Map<Long,Gasolinera> gasolineras;
    private Map<String, List<Precio>> preciosGasolineras;
    //array que contiene todos los marcadores (para ser filtrados cuando cambien las preferencias del sistema)
    private ArrayList<GasolineraItem> markers;

    private Map<Double,Double> coord;

    private ProgressBar pbLoading;

    //criterio de filtro para mostrar en el mapa
    private int criterioFiltro;

    //gasolineras (y ruta) que muestra el mapa cuando lo abre MapaActivity; null muestra todas
    private GasolineraRuta ruta;

    /**
     * Combustible del mapa: el criterio "combustible" de los extras con que lo abre MapaActivity o,
     * sin él o si no es un número, el de las preferencias.
     */
    static int getTipoCombustible(Context ct, Bundle extras) {
        Bundle bParam = extras == null ? null : extras.getBundle("bundle");
        String combustible = bParam == null ? null : bParam.getString(ListadoActivity.PARAM_COMBUSTIBLE);
        try {
            return Integer.parseInt(combustible);
        } catch (NumberFormatException e) {
            return Preferencias.getTipoCombustible(ct);
        }
    }

    private int getTipoCombustible() {
        return getTipoCombustible(getContext(), getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Requested before inflating. If permission is not held yet, the answer arrives later
            // in onRequestPermissionsResult.
            getLocationPermission();
        } catch (Exception e) {
            //en este caso no hacemos nada, ya que siempre y cuando no tengamos coordenadas del GPS se muestran las coordenadas por defecto
        }
        return inflater.inflate(R.layout.fragment_mapa, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initVista();
    }

    /**
     * Inicializa los parámetros del fragmento
     *
     * Además carga de la BD todas las gasolineras disponibles para poder tratarlas desde aquí
     */
    private void initVista() {
        // MapaActivity passes its intent extras as arguments; in the drawer there are none.
        ruta = getArguments() == null ? null : (GasolineraRuta) getArguments().getSerializable(ListadoActivity.PARAM_LISTA_GASOLINERAS);
        // getView is non-null here because this runs from onViewCreated.
        pbLoading = getView().findViewById(R.id.mapa_fr_loading);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapa_fr_mapa);

        // Values other than 1 and 2 leave criterioFiltro at 0, which falls to the default branch
        // of filtrar and shows every station.
        int tipoFiltro = Preferencias.getTipoFiltro(getContext());
        switch (tipoFiltro) {
            case Preferencias.FILTRO_TODAS:
                criterioFiltro = R.id.action_mapa_filtro_todas;
                break;
            case Preferencias.FILTRO_COMBUSTIBLE:
                criterioFiltro = R.id.action_mapa_filtro_combustible;
                break;
        }

        //creamos el cliente proveedor de ubicación
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

        //obtenemos todos los datos de la base de datos referentes a las gasolineras y su información
        gasolineras = new HashMap<>();
        // The collections must exist before the task starts, because the task fills them and
        // onMapReady reads them.
        markers = new ArrayList<>();
        coord = new HashMap<>();
        preciosGasolineras = new HashMap<>();
        CargaBDTask cargaBDTask = new CargaBDTask();
        // The map is requested only when this task finishes, so onMapReady always runs after
        // loading.
        cargaBDTask.execute();
    }

    /**
     * Obtenemos los permisos necesarios para aceder a la ubicación del teléfono usando el GPS de alta precisión
     */
    private void getLocationPermission() {
        /*
         * Solicitamos el permiso para acceder al sistema que contiene el GPS
         */
        if(ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //se ha dado permiso para para aceder a GPS de alta precisión
            mLocationPermissionGranted = true;

        } else {
            //no se ha concedido el permiso
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Activa o desactiva la capa de ubicación del mapa según los permisos que se tienen concedidos
     */
    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        // A permission result can arrive before onMapReady has set mMap; the layer is then applied
        // when onMapReady calls this method.
        if(mMap == null) {
            return;
        }
        try {
            if(mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Clearing the last location keeps a stale position from being used once
                // permission is lost.
                mLastKnownLocation = null;
            }
        } catch(SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtenemos la última posición que figura en el sistema acerca de la ubicación del dispositivo
     */
    @SuppressLint("MissingPermission")
    private void getDeviceLocation() {
        try {
            if(mLocationPermissionGranted) {
                // A successful task can carry a null location. The exception it then causes is
                // caught below, and the camera keeps the default position set in onMapReady.
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // Tying the listener to the activity means it is removed when the activity stops,
                // so a late result does not run against a stopped screen.
                locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            //se ha podido obtener la localizacón, la asignamos al dato miembro
                            mLastKnownLocation = task.getResult();

                            try {
                                //obtenemos la ubicación
                                if(isLocationInLimits(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()))) {
                                    //la ubicación está dentro de los límites, centramos la cámara en ella

                                   mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                                            CameraPosition.builder()
                                                    .target(
                                                            new LatLng(mLastKnownLocation.getLatitude(),
                                                                    mLastKnownLocation.getLongitude()))
                                                    .zoom(DEFAULT_ZOOM_POS)
                                                    .build()));
                                } else {
                                    //en caso contrario nos vamos a las coordenadas por defecto
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DEFAULT_LAT, DEFAULT_LON), DEFAULT_ZOOM));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            //no se pudo obtener la posición, entonces deshabilitamos el botón de ubicación
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Se comprueba que la ubicación que el celular detecta se puede representar en el mapa
     *
     * España peninsular, Portugal e islas Canarias
     * @param target    ubicación que estamos observando
     */
     private boolean isLocationInLimits(LatLng target) {
         // Two separate rectangles are checked; LatLngBounds takes the southwest corner first and
         // the northeast second.
         LatLng northeastMainland = new LatLng(LIMIT_LAT_SUP_1, LIMIT_LON_SUP_1);
         LatLng southwestMainland = new LatLng(LIMIT_LAT_INF_1, LIMIT_LON_INF_1);
         LatLngBounds mainland = new LatLngBounds(southwestMainland, northeastMainland);

         // Every longitude of this box is negative, from -18.527425 to -13.086832, so it does not
         // overlap the mainland box, which starts at -9.816881.
         LatLng northeastCanary = new LatLng(LIMIT_LAT_SUP_2, LIMIT_LON_SUP_2);
         LatLng southwestCanary = new LatLng(LIMIT_LAT_INF_2, LIMIT_LON_INF_2);
         LatLngBounds canary = new LatLngBounds(southwestCanary, northeastCanary);
         return mainland.contains(target) ||    //ubicación en Portugal y España continental
                 canary.contains(target);       //ubicación en las islas Canarias
     }

     /**
      * Se cambia el tipo de combustible representado en el mapa
      *
      * Se recorre todo el array de marcadores, se les asigna el nuevo precio y color y luego se vuelven a representar
      * los marcadores visibles en el mapa
      */
    public void cambiarCombustible() {

         //calculamos de nuevo los limites de precios del combustible
        calcularLimitePrecios();

        // Iterates every item, including those the filter hides, so a later filter change shows
        // them with current prices and colours.
        for(GasolineraItem item : markers) {
            // Items are built only from entries of gasolineras, so their id is always a key there.
            Gasolinera gasolinera = gasolineras.get(item.getId());
            List<Precio> precios = preciosGasolineras.get(gasolinera.getNumero());

            int tipoCombustible = getTipoCombustible();
            double precio = 0.0d;
            if(precios != null) {
                //nos quedamos con el precio más bajo de los combustibles que correspondan
                for (Precio p : precios) {
                    // Fuel type 1 takes the lowest price among types 1, 2, 3 and 4, where type 1
                    // itself is matched by the final else. Type 5 takes the lowest among 5, 6 and
                    // 7. Any other type matches only itself. This grouping must stay identical in
                    // cambiarCombustible, calcularLimitePrecios and onMapReady, or colours will
                    // not match the limits.
                    if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                            p.getTipo() == PrecioEntry.GASOLINA_95_E5) {

                        // 0 doubles as "no price found yet", so the first matching price is always
                        // taken and later ones only replace it if they are lower.
                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                            p.getTipo() == PrecioEntry.GASOLINA_95_E10) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                            p.getTipo() == PrecioEntry.GASOLINA_95_E5_PREMIUM) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_98 &&
                            p.getTipo() == PrecioEntry.GASOLINA_98_E5) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_98 &&
                            p.getTipo() == PrecioEntry.GASOLINA_98_E10) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else {
                        if(p.getTipo() == tipoCombustible) {
                            if(precio == 0.0d || precio > p.getPrecio()) {
                                precio = p.getPrecio();
                            }
                        }
                    }
                }
            }

            // The stored price is also what filtrar checks, so a station left without the selected
            // fuel is hidden by the fuel filter.
            item.setPrecio(precio);

            //calculamos el color de acuerdo a los resultados
            int color = ContextCompat.getColor(getContext(), R.color.colorRojo);
            if(precio <= limiteVerde) {
                color = ContextCompat.getColor(getContext(), R.color.colorVerde);
            } else if(precio <= limiteAmarillo) {
                color = ContextCompat.getColor(getContext(), R.color.colorAmarillo);
            }
            // A price of 0 means no matching fuel was found. Since 0 is always at most
            // limiteVerde, the green branch would otherwise paint it, so this override must come
            // after the threshold checks.
            if(precio == 0.0d) {
                //no hay combustible, ponemos en rojo directamente
                color = ContextCompat.getColor(getContext(), R.color.colorRojo);
            }

            //establecemos el color en el item
            item.setColor(color);
        }

        //movemos la camara a otra parte
        LatLng target = mMap.getCameraPosition().target;
        float zoom = mMap.getCameraPosition().zoom;
        // Both moves are instant, and the camera ends at the target and zoom saved above. The
        // bounds read below are therefore those of the view the user had.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0,0), 10));

        //borramos todos los items del ClusterManager
        mClusterManager.clearItems();
        // Telling the renderer that there are no clusters makes it drop the old markers before the
        // recoloured items are added again. It renders only a set that differs from the last one,
        // and a cluster() here could be cancelled by the clustering that follows.
        mClusterManager.getRenderer().onClustersChanged(new HashSet<Cluster<GasolineraItem>>());

        //devolvemos la cámara hacia donde estaba
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));

        //cargamos los nuevos item, añadimos los items dinámicamente
        DynamicallyAddMarkerTask dynamicallyAddMarkerTask = new DynamicallyAddMarkerTask();
        // Only items inside the current visible bounds are put back into the cluster manager.
        dynamicallyAddMarkerTask.execute(mMap.getProjection().getVisibleRegion().latLngBounds);
     }

     private void calcularLimitePrecios() {
         //comprobamos el tipo de combustible que se está mostrando en la pantalla
         int tipoCombustible = getTipoCombustible();

         //calculamos los límites de precios antes de poner el color
         //para ello obtendremos todos los precios de todas las gasolineras del mapa
         //se supone que las gasolineras son todos los marcadores
         TreeSet<Double> arrayPrecios = new TreeSet<>();
         // With either map missing, the method returns before touching the limits, and the
         // previous limiteVerde and limiteAmarillo stay in effect.
         if(gasolineras == null) {
             return;
         }
         if(preciosGasolineras == null) {
             return;
         }
         Iterator<Map.Entry<Long, Gasolinera>> it = gasolineras.entrySet().iterator();
         while (it.hasNext()) {
             Map.Entry<Long, Gasolinera> pairs = it.next();
             Gasolinera gasolinera = pairs.getValue();

             //obtenemos los precios de la gasolinera
             List<Precio> precios = preciosGasolineras.get(gasolinera.getNumero());
             // Stations with no price rows add nothing to the range.
             if(precios == null) {
                 continue;
             }

             //añadimos los precios que tengamos en cuenta
             for(Precio p : precios) {
                 // Same fuel grouping as the marker price selection, so the limits are computed
                 // over the same prices that the markers show.
                 if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                         p.getTipo() == PrecioEntry.GASOLINA_95_E5) {

                     double tmp = p.getPrecio();
                     //si el precio existe (puede no existir) entonces lo guardamos
                     if(tmp != 0.0d) {
                         arrayPrecios.add(tmp);
                     }
                 } else if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                         p.getTipo() == PrecioEntry.GASOLINA_95_E10) {

                     double tmp = p.getPrecio();
                     if(tmp != 0.0d) {
                         arrayPrecios.add(tmp);
                     }
                 } else if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                         p.getTipo() == PrecioEntry.GASOLINA_95_E5_PREMIUM) {

                     double tmp = p.getPrecio();
                     if(tmp != 0.0d) {
                         arrayPrecios.add(tmp);
                     }
                 } else if(tipoCombustible == PrecioEntry.GASOLINA_98 &&
                         p.getTipo() == PrecioEntry.GASOLINA_98_E5) {

                     double tmp = p.getPrecio();
                     if(tmp != 0.0d) {
                         arrayPrecios.add(tmp);
                     }
                 } else if(tipoCombustible == PrecioEntry.GASOLINA_98 &&
                         p.getTipo() == PrecioEntry.GASOLINA_98_E10) {

                     double tmp = p.getPrecio();
                     if(tmp != 0.0d) {
                         arrayPrecios.add(tmp);
                     }
                 } else {

                     if(p.getTipo() == tipoCombustible) {
                         double tmp = p.getPrecio();
                         //si el precio existe (puede no existir) entonces lo guardamos
                         if(tmp != 0.0d) {
                             arrayPrecios.add(tmp);
                         }
                     }
                 }
             }
         }


         //convertimos el conjunto ordenado en una lista
         List<Double> arrayPreciosList = new ArrayList<>(arrayPrecios);

         //calculamos los límites a partir del precio mínimo y máximo
         if(arrayPreciosList.isEmpty()) {
             //si no hay precios establecemos valor de control
             limiteVerde = limiteAmarillo = 0;
         } else {
            //necesitamos los límites principales
            double diferenciaPrecios = arrayPreciosList.get(arrayPreciosList.size() - 1) - arrayPreciosList.get(0);
            // Green covers the cheaper half of the price range and yellow reaches five sevenths of
            // it; for example, min 1.40 and max 1.54 give a difference of 0.14, so green is up to
            // 1.47, yellow up to 1.50 and red above that.
            limiteVerde = arrayPreciosList.get(0) + diferenciaPrecios / 2.0d;
            // Because 5/7 is greater than 1/2, limiteAmarillo is never below limiteVerde. The
            // yellow branch can only catch prices between the two limits.
            limiteAmarillo = arrayPreciosList.get(0) + diferenciaPrecios * 5.0d / 7.0d;
         }
     }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reset first so that a denial, an empty result or any other request code leaves the flag
        // false.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                //verificamos si se han concedido los permisos
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //el permiso solicitado ha sido concedido
                    mLocationPermissionGranted = true;
                }
            }
        }
        // Runs for every request code so the location layer always follows the current flag.
        updateLocationUI();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        //inicializamos el administrador de clusters
        mClusterManager = new ClusterManager<GasolineraItem>(getContext(), mMap);
        CustomClusterRenderer renderer = new CustomClusterRenderer(getContext(), mMap, mClusterManager);
        mClusterManager.setRenderer(renderer);

        //establecemos el adaptador de los datos para los marcadores
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomInfoViewAdapter(LayoutInflater.from(getContext()), getContext()));

        // Routing info windows through the marker manager lets the adapter set on the marker
        // collection draw them.
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);

        //añadimos escuchador para cuando la camara se ha estabilizado
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                //esto se ejecuta cuando la cámara ha parado totalmente de moverse

                //añadimos los items dinámicamente
                DynamicallyAddMarkerTask dynamicallyAddMarkerTask = new DynamicallyAddMarkerTask();
               // Each time the camera stops, the cluster manager is rebuilt from scratch for the
               // bounds in view.
               dynamicallyAddMarkerTask.execute(mMap.getProjection().getVisibleRegion().latLngBounds);

            }
        });

        //calculamos los límites de precios antes de poner el color
        //para ello obtendremos todos los precios de todas las gasolineras del mapa
        //se supone que las gasolineras son todos los marcadores
        calcularLimitePrecios();

        //obtenemos la preferencia del tipo de combustible que tenemos que mostrar
        int tipoCombustible = getTipoCombustible();

        //borramos el array de marcadores
        markers.clear();

        // Only markers that pass the filter go into the cluster manager, but all of them are kept
        // in markers.
        Iterator<Map.Entry<Long, Gasolinera>> it = gasolineras.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Gasolinera> pairs = it.next();
            Gasolinera gasolinera = pairs.getValue();

            //solo si los campos están puestos ponemos el marcador
            if(gasolinera.getLongitud() == 0.0d &&
                    gasolinera.getLatitud() == 0.0d) {
                continue;
            }

            //si tenemos gasolinera y coordenadas colocamos el marcador
            //primero los datos
            String texto = gasolinera.getNombre() + "_" + gasolinera.getDireccion();

            List<Precio> precios = preciosGasolineras.get(gasolinera.getNumero());
            double precio = 0.0d;
            String preciosTexto = "";
            if(precios != null) {
                for(Precio p : precios) {
                    if(preciosTexto.isEmpty()) {
                        // The text alternates type and price, for example "2_1.459_3_1.499". Its
                        // order follows the price list, which is loaded sorted by tipo ascending.
                        preciosTexto = p.getTipo() + "_" + p.getPrecio();
                    } else {
                        preciosTexto += "_" + p.getTipo() + "_" + p.getPrecio();
                    }
                    //nos quedamos con el precio más bajo de los combustibles que correspondan
                    if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                            p.getTipo() == PrecioEntry.GASOLINA_95_E5) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                            p.getTipo() == PrecioEntry.GASOLINA_95_E10) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_95 &&
                            p.getTipo() == PrecioEntry.GASOLINA_95_E5_PREMIUM) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_98 &&
                            p.getTipo() == PrecioEntry.GASOLINA_98_E5) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else if(tipoCombustible == PrecioEntry.GASOLINA_98 &&
                            p.getTipo() == PrecioEntry.GASOLINA_98_E10) {

                        if(precio == 0.0d || precio > p.getPrecio()) {
                            precio = p.getPrecio();
                        }
                    } else {
                        if(p.getTipo() == tipoCombustible) {
                            if(precio == 0.0d || precio > p.getPrecio()) {
                                precio = p.getPrecio();
                            }
                        }
                    }
                }
            }

            //en base a esto cambiaremos el color del item
            int color = ContextCompat.getColor(getContext(), R.color.colorRojo);
            if(precio <= limiteVerde) {
                color = ContextCompat.getColor(getContext(), R.color.colorVerde);
            } else if(precio <= limiteAmarillo) {
                color = ContextCompat.getColor(getContext(), R.color.colorAmarillo);
            }
            // Must stay after the threshold checks: 0 passes the limiteVerde test, so without this
            // override a station with no matching fuel would turn green.
            if(precio == 0.0d) {
                //no hay combustible, ponemos en rojo directamente
                color = ContextCompat.getColor(getContext(), R.color.colorRojo);
            }

            GasolineraItem marker = new GasolineraItem(
                    gasolinera.getLatitud(),
                    gasolinera.getLongitud(),
                    texto, preciosTexto,
                    gasolinera.getNombre(), precio, color, gasolinera.getId());

            //vamos a filtrarlo
            if(filtrar(marker)) {
                mClusterManager.addItem(marker);
            }

            //añadimos a el array al item
            markers.add(marker);
        }

        //configuramos al cluster manager
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<GasolineraItem>() {
            @Override
            public boolean onClusterClick(Cluster<GasolineraItem> cluster) {
                //mandamos al usuario a una zona más cercana
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        CameraPosition.builder()
                                .target(cluster.getPosition())
                                .zoom(mMap.getCameraPosition().zoom + 1)
                                .build()));
                return true;
            }
        });

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<GasolineraItem>() {
            @Override
            public boolean onClusterItemClick(GasolineraItem clusterItem) {
                return false;   //al devolver false se ejecuta el comportamiento por defecto (InfoWindow)
            }
        });

        mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<GasolineraItem>() {
            @Override
            public void onClusterItemInfoWindowClick(GasolineraItem clusterItem) {
                try {
                    //se oculta la ventana del marcador pulsado
                    renderer.getMarker(clusterItem).hideInfoWindow();

                    Intent intent = new Intent(getContext(), GasolineraActivity.class);
                    // The item id is the _id column read from the station table.
                    intent.setData(ContentUris.withAppendedId(GasolineraContract.GasolineraFavLogoEntry.CONTENT_URI,
                            clusterItem.getId()));
                    startActivity(intent);
                } catch (Exception e) {
                    //si falla no hacemos nada
                }
            }
        });

        mMap.setOnInfoWindowClickListener(mClusterManager);

        //agrupamos
        mClusterManager.cluster();

        try {
            //actualizamos la capa de ubicación del mapa según los permisos
            updateLocationUI();
        } catch (Exception e) {
            //si no hay permisos no hacemos nada
        }

        //movemos la camara y colocamos un zoom inicial en coordenadas por defecto
        CameraUpdate posicion = CameraUpdateFactory.newLatLngZoom(new LatLng(DEFAULT_LAT, DEFAULT_LON), DEFAULT_ZOOM);
        // The default view is set before the asynchronous location request, so the map shows
        // something even if no location arrives.
        mMap.moveCamera(posicion);

        //desde MapaActivity, tras una búsqueda de ruta, dibujamos la ruta ("longitud latitud" por punto)
        if(ruta != null && ruta.getCoordenadas() != null && !ruta.getCoordenadas().isEmpty()) {
            PolylineOptions linea = new PolylineOptions();
            for(String punto : ruta.getCoordenadas()) {
                String[] lonLat = punto.trim().split(" ");
                linea.add(new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
            }
            mMap.addPolyline(linea);
        }

        try {
            //obtenemos la posición del dispositivo en caso de que se tenga permiso
            getDeviceLocation();
        } catch (Exception e) {
            //en este caso no hacemos nada, ya que siempre y cuando no tengamos coordenadas del GPS se muestran las coordenadas por defecto
        }
    }

    //Task asíncrono que añadirá los markers dinámicamente en base a la zona donde estamos
    private class DynamicallyAddMarkerTask extends AsyncTask<LatLngBounds, Void, Void> {
        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(LatLngBounds... latLngBounds) {
            // Only the first bounds argument is used.
            LatLngBounds bounds = latLngBounds[0];

            // All items are removed first, and only those inside the bounds that pass the filter
            // are added back. Off-screen stations are therefore never clustered.
            mClusterManager.clearItems();

            //hacemos un reclustering solamente de los que puedan estar visibles
            for(GasolineraItem m : markers) {
                if(bounds.contains(m.getPosition())) {
                    m.setVisible(true);
                    //vamos a filtrarlo
                    if(filtrar(m)) {
                        mClusterManager.addItem(m);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showData();
            // Clustering after the items change makes the renderer redraw the markers.
            mClusterManager.cluster();
        }
    }

    //establecemos el criterio de filtrado y refrescamos el mapa
    public int getCriterioFiltro() {
        return criterioFiltro;
    }
    /**
     * Before the map is ready only the value is stored; onMapReady applies it when it builds the
     * markers.
     */
    public void setCriterioFiltro(int criterioFiltro) {
        this.criterioFiltro = criterioFiltro;
        if(mMap != null) {
            DynamicallyAddMarkerTask dynamicallyAddMarkerTask = new DynamicallyAddMarkerTask();
            dynamicallyAddMarkerTask.execute(mMap.getProjection().getVisibleRegion().latLngBounds);
        }
    }

    /**
     * Filtra el item en base al criterio de filtro establecido
     * @param gi    item a filtrar
     * @return  true si lo tiene que mostrar, false si no
     */
    private boolean filtrar(GasolineraItem gi) {
        // The fuel filter hides items whose price is 0, meaning no price for the selected fuel
        // group.
        switch(criterioFiltro) {
            case R.id.action_mapa_filtro_combustible:
                //solo se mostrarán las gasolineras que tengan uno de ese tipo de combustible (precio no es nulo)
                if(gi.getPrecio() == 0.0d) {
                    return false;
                }
                return true;
            //opción por defecto
            case R.id.action_mapa_filtro_todas:
            default:
                break;
        }
        return true;
    }

    //valores para el cálculo de los colores de los items
    private double limiteVerde = 0.0d;
    private double limiteAmarillo = 0.0d;

    /**
     * Loads all stations and prices from the content provider, then requests the map.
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
            try {
                cursorGasolinera = getContext().getContentResolver().query(
                        GasolineraContract.GasolineraEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);

                //vamos recorriendo todos los registros almacenados en la BD para guardarlos en memoria
                while(cursorGasolinera.moveToNext()) {
                    // The column names must match the provider's tables; getColumnIndex returns -1
                    // for a name that does not exist.
                    long id = cursorGasolinera.getLong(cursorGasolinera.getColumnIndex("_id"));
                    String numero = cursorGasolinera.getString(cursorGasolinera.getColumnIndex("numero"));
                    String nombre = cursorGasolinera.getString(cursorGasolinera.getColumnIndex("nombre"));
                    String direccion = cursorGasolinera.getString(cursorGasolinera.getColumnIndex("direccion"));
                    double latitud = cursorGasolinera.getDouble(cursorGasolinera.getColumnIndex("coord_lat"));
                    double longitud = cursorGasolinera.getDouble(cursorGasolinera.getColumnIndex("coord_lon"));

                    Gasolinera gasolinera = new Gasolinera();
                    gasolinera.setId(id);
                    gasolinera.setNumero(numero);
                    gasolinera.setNombre(nombre);
                    gasolinera.setDireccion(direccion);
                    gasolinera.setLatitud(latitud);
                    gasolinera.setLongitud(longitud);

                    // A repeated _id replaces the earlier station.
                    if(ruta == null || ruta.getGasolineras() == null || ruta.getGasolineras().contains(numero)) {
                        gasolineras.put(gasolinera.getId(), gasolinera);
                    }
                }
                cursorGasolinera.close();

                //una vez almacenados todas las gasolineras almacenamos los precios de cada una
                Cursor cursor = getContext().getContentResolver().query(
                        GasolineraContract.PrecioEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        "tipo ASC");
                // Because of "tipo ASC", each station's list ends up ordered by fuel type.
                while(cursor.moveToNext()) {
                    String numero = cursor.getString(cursor.getColumnIndex("numero"));
                    int tipo = cursor.getInt(cursor.getColumnIndex("tipo"));
                    double precio = cursor.getDouble(cursor.getColumnIndex("precio"));

                    // Prices are grouped by numero. Groups whose numero matches no loaded station
                    // are stored but never read.
                    if(preciosGasolineras.containsKey(numero)) {
                        //tenemos que obtener los precios de la variable
                        List<Precio> infoPrecio = preciosGasolineras.get(numero);
                        //modificamos la información
                        infoPrecio.add(new Precio(tipo, precio));
                        //reasigno el valor a la variable
                        preciosGasolineras.put(numero, infoPrecio);
                    } else {
                        //no tenemos valor alguno en el mapa, entonces creamos una nueva información y lo añadimos al mapa
                        List<Precio> infoPrecio = new ArrayList<>();
                        infoPrecio.add(new Precio(tipo, precio));
                        //añadirmos el precio al mapa
                        preciosGasolineras.put(numero, infoPrecio);
                    }

                }
                cursor.close(); //cierre del query
                return true;
            } catch (Exception e) {
                // The result flag is not checked in onPostExecute, so after a failure the map
                // still loads with whatever data was read before the error.
                return false;
            } finally {
                if(cursorGasolinera != null && !cursorGasolinera.isClosed()) {
                    cursorGasolinera.close();
                }
                if(cursorPrecio != null && !cursorPrecio.isClosed()) {
                    cursorPrecio.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showData();

            //una vez cargado los datos tenemos que cargar el mapa
            mapFragment.getMapAsync(MapaFragment.this);
        }

        @Override
        protected void onCancelled() {
            //cerramos el cursor si se cancela de manera inoportuno
            if(cursorGasolinera != null && !cursorGasolinera.isClosed()) {
                cursorGasolinera.close();
            }
            if(cursorPrecio != null && !cursorPrecio.isClosed()) {
                cursorPrecio.close();
            }
            super.onCancelled();
        }
    }

    /**
     * Establecemos que estamos en modo de búsqueda de datos
     */
    private void showLoading() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Establecemos que se han cargado los datos
     */
    private void showData() {
        pbLoading.setVisibility(View.GONE);
    }
}
