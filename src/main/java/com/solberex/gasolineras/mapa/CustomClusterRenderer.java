package com.solberex.gasolineras.mapa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.utils.DatosUtils;

/**
 * Draws each station marker as its brand arrow image with the price written on top in the item's
 * own colour.
 */
public class CustomClusterRenderer extends DefaultClusterRenderer<GasolineraItem> {
    private final Context mContext;

    public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<GasolineraItem> clusterManager) {
        super(context, map, clusterManager);
        mContext = context;
    }

    /**
     * Método que se ejecuta antes de renderizar cada marcador, y así poder ajustar las opciones con
     * las que el renderizador creará el marcador.
     *
     * @param item Representa cada item que será renderizado por el marcador.
     * @param markerOptions Opciones para el marcador.
     */
    @Override
    protected void onBeforeClusterItemRendered(GasolineraItem item, MarkerOptions markerOptions) {
        // En el propio item se indica el color del marcador (roja, amarilla, verde, ...)
        int tipo;
        // Colours are compared as resolved ARGB ints, so the item colour must come from these same
        // resources. Green gives tipo 1, yellow 2, and red or any other colour 3.
        if (item.getColor() == ContextCompat.getColor(mContext, R.color.colorRojo)) {
            tipo = DatosUtils.COLOR_ROJO;
        } else if (item.getColor() == ContextCompat.getColor(mContext, R.color.colorVerde)) {
            tipo = DatosUtils.COLOR_VERDE;
        } else if (item.getColor() == ContextCompat.getColor(mContext, R.color.colorAmarillo)) {
            tipo = DatosUtils.COLOR_NARANJA;
        } else {
            tipo = DatosUtils.COLOR_ROJO;
        }
        int flecharesourceId = DatosUtils.getMarcaFlechaImagen(item.getNombre(), tipo);

        // Cargamos la imagen de la flecha con la marca de la gasolinera.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), flecharesourceId);

        // Hay que asegurarse si la imagen de la marca de la gasolinera está en el formato correcto
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Si es nulo, se usa la config ARGB_8888
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // decodeResource returns an immutable bitmap, and a Canvas on it throws
        // IllegalStateException, so drawing needs this mutable copy.
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);

        // Ponemos el texto sobre la flecha del importe, según el color y con un tamaño de letra
        // muy pequeño
        Paint paint = new Paint();
        paint.setColor(item.getColor());
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setStyle(Paint.Style.FILL);
        // Size and offsets are dp scaled by density. At density 2 the text is 20 px, and the price
        // is drawn at x=6 with its baseline at y=22.
        paint.setTextSize((int) (10 * mContext.getResources().getDisplayMetrics().density));

        // Si el precio está informado, lo pintamos. Si no está informado, marcamos ----
        if (item.getPrecio() != 0) {
            // String.format uses the default locale, so in Spanish 1.459 is drawn as "1,459€".
            canvas.drawText(String.format("%.3f", item.getPrecio()) + "\u20ac",
                    (int) (3 * mContext.getResources().getDisplayMetrics().density),
                    (int) (11 * mContext.getResources().getDisplayMetrics().density),
                    paint);
        } else {
            canvas.drawText("----",
                    (int) (10 * mContext.getResources().getDisplayMetrics().density),
                    (int) (11 * mContext.getResources().getDisplayMetrics().density),
                    paint);
        }

        // BitmapDescriptor es una API que permite personalizar el icono que será renderizado
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }
}
