package com.solberex.gasolineras.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.utils.DatosUtils;

/**
 * Shows rows from a cursor whose columns carry the names built by addAliasPrefix, so the query
 * must expose them under those names. The adapter owns the cursor it holds: swapCursor closes the
 * previous one.
 */
public class GasolineraCursorAdapter extends RecyclerView.Adapter<GasolineraCursorAdapter.GasolineraViewHolder> {


    // creamos el contexto
    private Context mContext;

    // almacenamos el cursor
    private Cursor mCursor;

    // referencia al listener
    private GasolineraCursorAdapterListener mListener;


    /*
     * Constructor
     */
    public GasolineraCursorAdapter(Context context, GasolineraCursorAdapterListener mListener) {
        this.mContext = context;
        this.mListener = mListener;
    }


    /*
     *  Configuramos la vista
     */
    @Override
    public GasolineraCursorAdapter.GasolineraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // creamos view y viewholder
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_tarjeta_gasolinera, parent, false);
        return new GasolineraCursorAdapter.GasolineraViewHolder(view);

    }


    /*
     *  Rellenamos view
     */
    @Override
    public void onBindViewHolder(GasolineraCursorAdapter.GasolineraViewHolder holder, final int position) {

        // si no conseguimos mover a la posicion no hay nada que mostrar
        if (!mCursor.moveToPosition(position)) return;

        // cogemos los datos necesarios del cursor
        String nombre = mCursor.getString(mCursor.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera",
                "nombre")));
        // Each value is looked up by its prefixed column name. The same prefix is used for name,
        // address and id, while logo and alias use their own prefixes.
        String direccion = mCursor.getString(mCursor.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera",
                "direccion")));

        String logo = mCursor.getString(mCursor.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("logo",
                "logo")));

        String alias = mCursor.getString(mCursor.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("favorito",
                "alias")));

        // The id is read as a long because it is stored as the row tag, and onClick casts that tag
        // back to long.
        long id = mCursor.getLong(mCursor.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera",
                "_id")));


        // para fijar los datos en los campos, el alias tiene preferencia sobre el nombre
        if (alias != null && !alias.isEmpty()) {
            // A non-empty alias replaces the station name. A null or empty alias falls back to the
            // name.
            holder.tvNombre.setText(alias);
        } else {
            holder.tvNombre.setText(nombre);
        }
        holder.tvDireccion.setText(direccion);

        // por defecto ponemos el icono de diesel
        int imgId = DatosUtils.getMarcaImagen(nombre);
        // The diesel icon is the "no brand matched" result of getMarcaImagen. A brand icon always
        // wins over the stored logo, and the logo is tried only when no brand matches.
        if (imgId!=R.drawable.ic_combustible_diesel) {
            // se ha encontrado icono de la marca
            holder.ivLogo.setImageResource(imgId);
        } else {
            // miramos el logo
            if (logo!=null && !logo.isEmpty()) {
                // nos traemos la imagen y la convertimos
                try {
                    // Every branch sets an image, so a decode failure, a null bitmap or an empty
                    // logo shows the diesel icon instead of the image left by a recycled row.
                    Bitmap bm = DatosUtils.getBitmapBase64(logo);
                    if (bm!=null) {
                        holder.ivLogo.setImageBitmap(bm);
                    } else {
                        holder.ivLogo.setImageResource(imgId);
                    }
                } catch (Exception ex) {
                    holder.ivLogo.setImageResource(imgId);
                }
            } else {
                holder.ivLogo.setImageResource(imgId);
            }
        }


        // hay un tag para el id de la gasolinera para poder detectar que elemento se ha seleccionado
        holder.itemView.setTag(id);

        // guardamos la posicion
        holder.pos=position;
    }


    /*
     * Devuelve el recuento de elementos
     */
    @Override
    public int getItemCount() {
        // A null cursor means no rows, so onBindViewHolder is only reached once a cursor has been
        // set.
        if (mCursor == null) return 0; else return mCursor.getCount();
    }


    /*
     * Intercambia cursor
     */
    public void swapCursor(Cursor c) {
        // no hace nada si ya es el mismo
        if (mCursor == c) { return; }

        // cerramos el anterior (si no está vacio)
        if (mCursor != null) { mCursor.close(); }

        // asignamos el nuevo cursor
        mCursor = c;

        // The whole list is refreshed, because the new cursor may differ in both size and order,
        // or be null, which leaves no rows.
        notifyDataSetChanged();
    }

    /*
     * Creamos un viewholder y le asignamos la vista
     */
    class GasolineraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvNombre;
        TextView tvDireccion;
        TextView tAncho;
        ImageView ivLogo;
        TextView tvInfo;

        // posicion y id de la fila
        int pos;
        long id;

        // mostradores visuales
        MaterialRippleLayout rippleLayout;

        public GasolineraViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.lista_gasolinera_logo);
            tvNombre = itemView.findViewById(R.id.lista_gasolinera_nombre);
            tvDireccion = itemView.findViewById(R.id.lista_gasolinera_direccion);
            tvInfo = itemView.findViewById(R.id.lista_gasolinera_info);

            // click sobre el item
            rippleLayout = itemView.findViewById(R.id.lista_gasolinera_ripple);
            // Clicks are taken on the ripple layout, not on itemView.
            rippleLayout.setOnClickListener(this);
        }

        /*
         *  click sobre un evento de la lista, habría que preguntar al proveedor de datos
         *  por los demás campos
         */
        @Override
        public void onClick(View v) {
            // mandamos el id de la gasolinera realmente marcada
            long idx = (long) itemView.getTag();
            // The listener may be null. It receives the tagged station id and the position saved
            // at bind time.
            if (mListener != null) {
                mListener.click(idx, pos);
            }
        }
    }

    /*
     *  Interfaz para notificar que han pulsado una fila
     */
    public interface GasolineraCursorAdapterListener {
        void click(long id, int pos);
    }

}
