package com.solberex.gasolineras.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.GasolineraDbHelper;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.pojo.Precio;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for writing stations, prices and logos.
 */
public class BDUtils {
    // Define la cantidad de inserts a realizar por transacción a la base de datos
    public static final int limiteTransaccion = 200;

    private BDUtils() {
    }

    /**
     * Se eliminan todas las gasolineras de la base de datos.
     *
     * @param ct Es el Context necesario para acceder al ContentResolver.
     */
    public static void borrarGasolineras(Context ct) {
        // A null selection deletes every row of the table.
        Uri uri = GasolineraContract.GasolineraEntry.CONTENT_URI;
        ct.getContentResolver().delete(uri, null, null);
    }

    /**
     * Se eliminan todos los precios de la base de datos.
     *
     * @param ct Es el Context necesario para acceder al ContentResolver.
     */
    public static void borrarPrecios(Context ct) {
        Uri uri = GasolineraContract.PrecioEntry.CONTENT_URI;
        ct.getContentResolver().delete(uri, null, null);
    }

    /**
     * Se insertan los datos de una gasolinera en la base de datos. De la gasolinera se deriva la
     * inserción de los precios por tipo.
     *
     * @param ct          Es el Context necesario para abrir la base de datos.
     * @param gasolineras Es la lista de las gasolineras a insertar en la BD.
     */
    public static void insertGasolinera(Context ct, List<Gasolinera> gasolineras) {
        // Writes go straight to SQLiteDatabase rather than through the ContentResolver. A new
        // helper is opened on every call and its database closed at the end.
        SQLiteDatabase db = new GasolineraDbHelper(ct).getWritableDatabase();
        List<ContentValues> values = new ArrayList<>();
        List<ContentValues> valuesPrecio = new ArrayList<>();

        for (Gasolinera g : gasolineras) {
            ContentValues value = new ContentValues();
            value.put("numero", g.getNumero());
            value.put("nombre", g.getNombre());
            value.put("direccion", g.getDireccion());
            value.put("margen", g.getMargen());
            value.put("municipio", g.getMunicipio());
            value.put("provincia", g.getProvincia());
            value.put("horario", g.getHorario());
            value.put("coord_lon", g.getLongitud());
            value.put("coord_lat", g.getLatitud());
            value.put("tipo_venta", g.getTipoVenta());
            value.put("fecha_precio", g.getFecha_precio());
            values.add(value);

            // También hay que añadir los precios a la BD -> utilizando el numero de la gasolinera.

            for (Precio p : g.getPrecios()) {
                ContentValues precioDato = new ContentValues();
                // Price rows are linked to their station by numero, not by row id.
                precioDato.put("numero", g.getNumero());
                precioDato.put("tipo", p.getTipo());
                precioDato.put("precio", p.getPrecio());
                valuesPrecio.add(precioDato);
            }

            // Porcionamos las inserciones en base al limiteTransaccion.
            if (values.size() == limiteTransaccion) {
                // Una transacción en las inserciones en la tabla de gasolineras.
                bulkInsert(db, "gasolinera", values);
                values.clear();
                // Una transacción en las inserciones en la tabla de precio.
                bulkInsert(db, "precio", valuesPrecio);
                valuesPrecio.clear();
            }
        }

        // Se inserta excedente, si lo hubiese.
        if (values.size() != 0) {
            // Una transacción en las inserciones en la tabla de gasolineras.
            bulkInsert(db, "gasolinera", values);
            values.clear();
            // Una transacción en las inserciones en la tabla de precio.
            bulkInsert(db, "precio", valuesPrecio);
            valuesPrecio.clear();
        }
        db.close();
    }

    /**
     * Realiza una insercción en bloque (bulk insert) en una tabla concreta de una base de datos,
     * realizando dicha inserción transacionalmente.
     *
     * @param db     Es la base de datos donde se harán las inserciones en la tabla.
     * @param table  Es el nombre de la tabla donde se harán las inserciones.
     * @param values Es la lista de items a insertar en la tabla.
     */
    private static void bulkInsert(final SQLiteDatabase db, String table, List<ContentValues> values) {
        // One commit per batch instead of one per row. endTransaction rolls back unless
        // setTransactionSuccessful was reached.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // insert returns -1 on a constraint error instead of throwing, so a rejected row
                // does not roll back the batch.
                db.insert(table, null, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserta los datos de una imagen en la base de datos a través del ContentResolver, usando la
     * tabla correspondiente al logo.
     *
     * @param ct     Es el Context necesario para el ContentResolver.
     * @param nombre Es el nombre de la imagen.
     * @param imagen Es el logo a guardar.
     */
    public static void insertImagen(Context ct, String nombre, String imagen) {
        // Se inserta la imagen
        ContentValues value = new ContentValues();
        value.put("nombre", nombre);
        value.put("logo", imagen);

        // Unlike insertGasolinera, this insert goes through the ContentResolver.
        ct.getContentResolver().insert(GasolineraContract.LogoEntry.CONTENT_URI, value);
    }
}
