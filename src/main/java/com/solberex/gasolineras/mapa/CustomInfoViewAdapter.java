package com.solberex.gasolineras.mapa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.adapters.PreciosListMarkerAdapter;
import com.solberex.gasolineras.pojo.Precio;
import com.solberex.gasolineras.utils.DatosUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the info window content from the marker's title and snippet strings only.
 */
public class CustomInfoViewAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater mInflater;
    private final Context mCt;


    public CustomInfoViewAdapter(LayoutInflater li, Context ct) {
        mInflater = li;
        mCt = ct;
    }

    /**
     * Indica si se quiere usar una ventana de info propia para mostrar la info del marker.
     * Al devolver null se usa la ventana por defecto con el contenido de getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Crea el contenido a mostrar cuando el usuario pulsa el marcador.
     *
     * @param marker Es el marcador que se usará para el título y el contenido
     * @return Devuelve la vista con el contenido del marcador
     */
    @Override
    public View getInfoContents(Marker marker) {

        // The whole title, underscores included, is what is passed for the brand image lookup.
        int idRcsMarca = DatosUtils.getMarcaImagen(marker.getTitle());

        // Vamos a devolver el InfoWindow que hemos creado para este marcador
        View v = mInflater.inflate(R.layout.marker_layout, null);

        // El título con el que fue creado el marker:
        String[] titulo = marker.getTitle().split("_");
        // The title is the name and the address joined by "_". It must hold at least one "_",
        // otherwise titulo[1] throws ArrayIndexOutOfBoundsException. An "_" inside the name
        // shifts the address.
        String nombre = titulo[0];
        String direccion = titulo[1];

        // Los precios a mostrar, formados por tipo del precio y su importe
        // indicados en el snippet con el formato: 1_12.234_2_13.234
        String[] preciosTxt = marker.getSnippet().split("_");
        List<Precio> preciosInfo = new ArrayList<>();
        for (int indice = 0; indice < preciosTxt.length; indice = indice + 2) {
            // An odd trailing tipo with no price is dropped. An empty snippet splits to one empty
            // piece, which gives an empty list.
            if ((indice + 1) < preciosTxt.length) {
                preciosInfo.add(new Precio(Integer.parseInt(preciosTxt[indice]),
                        Double.parseDouble(preciosTxt[indice + 1])));
            } else {
                break;
            }
        }

        // Asignar la imagen de la marca al layout
        ImageView tipo = v.findViewById(R.id.marker_tipo);
        tipo.setImageResource(idRcsMarca);

        // Indicar el nombre
        TextView infoNombre = v.findViewById(R.id.marker_nombre);
        infoNombre.setText(nombre);
        // Indicar la dirección
        TextView infoDir = v.findViewById(R.id.marker_datos);
        infoDir.setText(direccion);

        RecyclerView listaPrecios = v.findViewById(R.id.marker_lista_precios);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mCt, RecyclerView.VERTICAL, false);
        listaPrecios.setLayoutManager(layoutManager);

        // Los items tienen tamaño establecido -> mayor optimización del RecyclerView.
        listaPrecios.setHasFixedSize(true);
        PreciosListMarkerAdapter mAdapter = new PreciosListMarkerAdapter(mCt);
        listaPrecios.setAdapter(mAdapter);
        mAdapter.setData(preciosInfo.toArray(new Precio[0]));

        return v;
    }

}
