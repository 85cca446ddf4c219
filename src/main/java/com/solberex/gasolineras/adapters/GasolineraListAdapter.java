package com.solberex.gasolineras.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.utils.DatosUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows stations with their price for the current fuel type, the distance when known, and whether
 * the station is open right now.
 */
public class GasolineraListAdapter extends RecyclerView.Adapter<GasolineraListAdapter.GasolineraViewHolder> {

    // creamos el contexto
    private Context mContext;

    // almacenamos los datos
    private List<Gasolinera> datos;

    // tipo fijo
    private int tipoCombustibleFijo = -1;

    // tipo de combustible seleccionado
    private int tipoCombustible;

    // referencia al listener
    private GasolineraListAdapterListener mListener;


    /*
     * Constructor
     */
    public GasolineraListAdapter(Context context, GasolineraListAdapterListener mListener) {
        this.mContext = context;
        this.mListener = mListener;
    }


    /*
     *  Configuramos la vista
     */
    @Override
    public GasolineraListAdapter.GasolineraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // creamos view y viewholder
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_tarjeta_gasolinera, parent, false);
        return new GasolineraListAdapter.GasolineraViewHolder(view);

    }


    /*
     *  Rellenamos view
     */
    @Override
    public void onBindViewHolder(GasolineraListAdapter.GasolineraViewHolder holder, final int position) {

        // si no hay datos no hay filas, esto no debería pasar nunca
        if (datos == null) return;

        // la posicion tiene que estar dentro de la lista
        if ((position < 0) || (position >= datos.size())) return;

        // le pido la gasolinera correspondiente a la posición
        Gasolinera gasolinera = datos.get(position);

        // cogemos los datos de nombre, alias y direccion
        String nombre = gasolinera.getNombre();
        String alias = gasolinera.getAlias();
        String direccion = gasolinera.getDireccion();
        String logo = gasolinera.getLogo();
        long id = gasolinera.getId();

        // para fijar los datos en los campos
        if (alias != null && !alias.isEmpty()) {
            holder.tvNombre.setText(alias);
        } else {
            holder.tvNombre.setText(nombre);
        }
        holder.tvDireccion.setText(direccion);

        // por defecto ponemos el icono de diesel
        int imgId = DatosUtils.getMarcaImagen(nombre);
        if (imgId!=R.drawable.ic_combustible_diesel) {
            // se ha encontrado icono de la marca
            holder.ivLogo.setImageResource(imgId);
        } else {
            // miramos el logo
            if (logo!=null && !logo.isEmpty()) {
                // nos traemos la imagen y la convertimos
                try {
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


        // ponemos informacion si esta cercana
        if (gasolinera.getDistancia()!=0) {
            // A distance of exactly 0 counts as unknown and hides the line. It is set to GONE
            // explicitly so a recycled row does not keep an old distance.
            holder.tvInfo.setVisibility(View.VISIBLE);
            // Locale.FRANCE gives a comma decimal separator, for example 1.234 km shows as "1,23".
            holder.tvInfo.setText(mContext.getString(R.string.distancia, String.format(Locale.FRANCE,"%.2f", gasolinera.getDistancia())));
        } else {
            // en otro metodo contrario
            holder.tvInfo.setVisibility(View.GONE);
        }

        // fijamos el precio
        double precio = gasolinera.getPrecio(tipoCombustible);
        // A price of 0 or less means there is no price for this fuel and is shown as "---".
        // Otherwise it is shown with three decimals, for example 1.459 shows as "1,459".
        if (precio>0) {
            holder.tvPrecio.setText(String.format(Locale.FRANCE,"%.3f", precio));
        } else {
            holder.tvPrecio.setText("---");
        }

        // horario y si esta abierto o cerrado
        holder.tvHorario.setText(mContext.getString(R.string.horario_dato, gasolinera.getHorario()));
        // para los días de la semana necesitamos el día de hoy
        // dia de la semana. Domingo es el día 1 para el calendario, y para mí es 7
        Calendar c = Calendar.getInstance();
        // The day is passed in Calendar numbering (Sunday = 1). verificarHorario converts it
        // itself.
        Boolean abierto = verificarHorario(gasolinera.getHorario(), c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // A null result means the schedule has no entry for today, so no open or closed label is
        // shown.
        if (abierto == null) {
            holder.tvHorarioAbierto.setVisibility(View.GONE);
        } else if (abierto) {
            holder.tvHorarioAbierto.setVisibility(View.VISIBLE);
            holder.tvHorarioAbierto.setText(R.string.abierto);
            holder.tvHorarioAbierto.setTextColor(mContext.getResources().getColor(R.color.colorVerde));
        } else if (!abierto){
            holder.tvHorarioAbierto.setVisibility(View.VISIBLE);
            holder.tvHorarioAbierto.setText(R.string.cerrado);
            holder.tvHorarioAbierto.setTextColor(mContext.getResources().getColor(R.color.colorRojo));
        }


        // hay un tag para el id de la gasolinera para poder detectar que elemento se ha seleccionado
        holder.itemView.setTag(id);

        // guardamos la posicion
        holder.pos=position;
    }


    /*
     *  Devolvemos boolean indicando si está abierto o cerrado
     *  null si no hay datos con los que calcularlo
     */
    private Boolean verificarHorario(String horario, int dia, int hora, int min) {
        // los días de la semana empiezan en 1 en Calendar, pero quiero uniformar que sea de uno a 7
        int diaReal;
        // There is one slot per weekday, but only today's slot is ever filled.
        String datos[] = new String[7];

        // Converts Calendar numbering to Monday = 1 through Sunday = 7. For example, Monday 2
        // becomes 1 and Sunday 1 becomes 0, which maps to 7.
        if (--dia==0) diaReal = 7; else diaReal = dia;
        // partimos en días
        String horarioDias[] = horario.toUpperCase().split(";");

        // tratamos cada día
        for (String horarioDia:horarioDias) {
            // separamos dia y horario
            String res[] = horarioDia.trim().split(":", 2);
            // The split is limited to 2 so the colons inside the hours stay in the time part. For
            // example, "L-V: 07:00-22:00" gives "L-V" and "07:00-22:00". Entries without a colon
            // are ignored.
            if (res.length == 2) {
                // es el resultado correcto

                // partimos los días para saber en qué días aplicará
                // L-L: 24H;D: 06:00-23:00

                // cambiamos letras por equivalentes numéricos
                String resto = res[0].replace("L","1").replace("M","2").replace("X","3").replace("J","4").replace("V","5").replace("S","6").replace("D","7").trim();

                // parto con el guion
                String restos[] = resto.split("-");
                // A single day must match today exactly. When several entries match, the later one
                // overwrites the earlier.
                if (restos.length == 1) {
                    if (restos[0].equals("" + diaReal)) datos[diaReal - 1] = res[1].trim();
                }
                // The range bounds are compared as strings, which works only because every day is
                // a single digit from 1 to 7.
                if (restos.length == 2) {
                    if (restos[0].compareTo("" + diaReal) <= 0 && restos[1].compareTo("" + diaReal) >= 0)
                        datos[diaReal - 1] = res[1].trim();
                }
            }
        }
        // If no entry covers today, the result is null rather than closed.
        if (datos[diaReal-1]==null) return null;
        else if (datos[diaReal-1].equals("24H")) return true;
        else {
            // miramos las horas
            String miHora = String.format("%02d", hora)+ ":" + String.format("%02d", min);
            // A day can have several ranges joined by "Y", for example "07:00-14:00 Y
            // 16:00-21:00".
            String horas[] = datos[diaReal-1].split("Y");
            for ( String h:horas) {
                String rangos[] = h.trim().split("-");
                if (rangos.length == 2) {
                    // Times are padded to HH:MM (for example "7:00" becomes "07:00") so that
                    // string comparison matches time order.
                    String horaD = rangos[0].trim();
                    String horaH = rangos[1].trim();
                    // añadimos un cero delante
                    if (horaD.length()==4) horaD = "0"+horaD;
                    if (horaH.length()==4) horaH = "0"+horaH;
                    // An end of "00:00" means midnight at the close of the day. For example,
                    // 06:00-00:00 then includes 23:30.
                    if (horaH.equals("00:00")) horaH = "24:00";
                    // comprobaciones mirando una por una
                    if (horaD.equals(horaH)) return true;
                    // Both ends are inclusive. The check just above treats equal start and end
                    // times as open all day. If no range matches, the station is closed.
                    if (horaD.compareTo(miHora)<=0 && horaH.compareTo(miHora)>=0 ) return true;
                }
            }
        }
        // por defecto pondré que esta cerrado
        return false;
    }


    /*
     * Devuelve el recuento de elementos
     */
    @Override
    public int getItemCount() {
        // A null list means zero rows, which keeps onBindViewHolder from being called.
        if (datos == null) return 0; else return datos.size();
    }


    /*
     * Creamos un viewholder y le asignamos la vista
     */
    class GasolineraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvNombre;
        TextView tvDireccion;
        TextView tAncho;
        ImageView ivLogo;
        TextView tvPrecio;

        TextView tvHorario;
        TextView tvHorarioAbierto;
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
            tvPrecio = itemView.findViewById(R.id.lista_gasolinera_precio);
            tvDireccion = itemView.findViewById(R.id.lista_gasolinera_direccion);
            tvHorario = itemView.findViewById(R.id.lista_gasolinera_horario);
            tvHorarioAbierto = itemView.findViewById(R.id.lista_gasolinera_horario_abierto);
            tvInfo = itemView.findViewById(R.id.lista_gasolinera_info);

            // click sobre el item
            rippleLayout = itemView.findViewById(R.id.lista_gasolinera_ripple);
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
            if (mListener != null) {
                // The listener may be null. It receives the tagged station id and the position
                // saved at bind time.
                mListener.click(idx, pos);
            }
        }
    }

    /*
     * Interfaz para notificar que han pulsado una fila
     */
    public interface GasolineraListAdapterListener {
        void click(long id, int pos);
    }


    /*
     *  Metodo para cambiar los datos
     */
    public void changeData(List<Gasolinera> datos) {
        this.datos = datos;
        // The fuel type is recomputed before notifying, so the rebound rows use the current type.
        // The notification is skipped here because the next line already notifies.
        recalcularCombustible(false);
        notifyDataSetChanged();
    }


    /*
     * Recalcular el tipo de combustible
     */
    public void recalcularCombustible (boolean hacerNotificacion) {
        // A fixed fuel type of 0 or more takes precedence. The initial -1 means the type comes
        // from the preferences.
        if (tipoCombustibleFijo>=0) {
            tipoCombustible = tipoCombustibleFijo;
        } else {
            tipoCombustible = Preferencias.getTipoCombustible(mContext);
        }
        if (hacerNotificacion) notifyDataSetChanged();
    }


    /*
     * Fijar un valor de combustible, es para poder ordenar por un combustible en concreto
     */
    public void fijarCombustible (int cod) {
        // This only records the value. It takes effect on the next recalcularCombustible or
        // changeData call.
        tipoCombustibleFijo = cod;
    }
}
