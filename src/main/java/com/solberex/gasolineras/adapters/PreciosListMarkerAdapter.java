/*
 * Fills the compact price rows of the view_tarjeta_precio_marker layout from an array of Precio,
 * one row per element, using DatosUtils to turn each fuel type code into an icon and a name. The
 * array given to setData is the only state: getItemCount returns its length, or zero while it is
 * null, and onBindViewHolder reads the element at the bound position.
 */
package com.solberex.gasolineras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberex.gasolineras.R;
import com.solberex.gasolineras.pojo.Precio;
import com.solberex.gasolineras.utils.DatosUtils;

public class PreciosListMarkerAdapter extends RecyclerView.Adapter<PreciosListMarkerAdapter.PrecioViewHolder> {

    // creamos el contexto
    private Context mContext;

    // almacenamos los datos
    private Precio[] precios;


    /*
     *  Constructor
     */
    public PreciosListMarkerAdapter(Context context) {
        this.mContext = context;
    }


    /*
     *  Configuramos la vista
     */
    @Override
    public PrecioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_tarjeta_precio_marker, parent, false);
        return new PrecioViewHolder(view);
    }


    /*
     *  Rellenamos view
     */
    @Override
    public void onBindViewHolder(PrecioViewHolder holder, int position) {

        // With no array, getItemCount is zero, so no bind should arrive here.
        if (precios == null) return;

        // Out-of-range positions are skipped, leaving the holder's previous content.
        if ((position < 0) || (position >= precios.length)) return;

        // The price is joined to the euro sign as is, with no rounding or fixed decimals.
        holder.tvPrecio.setText((precios[position].getPrecio()) + " €");
        holder.ivLogo.setImageResource(DatosUtils.getCombustibleImagen(precios[position].getTipo()));
        holder.tvNombre.setText(DatosUtils.getCombustibleNombre(precios[position].getTipo()));
    }


    /*
     * Devuelve el recuento de elementos
     */
    @Override
    public int getItemCount() {
        if (precios==null) return 0;
        return precios.length;
    }


    /*
     * Creamos un viewholder y le asignamos la vista
     */
    class PrecioViewHolder extends RecyclerView.ViewHolder {

        TextView tvNombre;
        ImageView ivLogo;
        TextView tvPrecio;


        public PrecioViewHolder(View itemView) {
            super(itemView);

            // These ids belong to the marker layout, not the plain price card layout.
            ivLogo = itemView.findViewById(R.id.lista_precio_marker_logo);
            tvNombre = itemView.findViewById(R.id.lista_precio_marker_nombre);
            tvPrecio = itemView.findViewById(R.id.lista_precio_marker_precio);
        }
    }

    /*
     *  Cambiamos los datos y notificamos a recarga
     */
    public void setData(Precio[] precios) {
        // The caller's array is stored directly, so later changes to it appear on the next bind.
        this.precios = precios;
        // Every row is redrawn since size and order may both have changed.
        notifyDataSetChanged();
    }

}
