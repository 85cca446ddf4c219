/*
 * Downloads every station with its fuel prices, stores them in place of the saved ones, and
 * separately fetches a single station's image. getGasolineras streams the response through a
 * JsonReader. It copies the top-level "Fecha" into each station and turns each recognized price
 * field into a Precio keyed by the app's fuel code. The two parse helpers read values so that a
 * missing or malformed field becomes "" or 0 instead of stopping the stream. Number parsing uses
 * the shared numberFormat, which both public methods set to the French locale before any parsing.
 */
package com.solberex.gasolineras.apigas;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.pojo.Precio;
import com.solberex.gasolineras.utils.BDUtils;
import com.solberex.gasolineras.utils.QueryUtils;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGasolinera {

    private static final String URLGasolineras = "https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres";

    /**
     * Path template. getImagen replaces "XXXXX" with the station number.
     */
    private static final String URLDetalleEESS = "https://geoportalgasolineras.es/rest/XXXXX/busquedaEstacion";

    /**
     * Collects stations during one getGasolineras call. A new list is made per call and cleared
     * after a successful save.
     */
    private static List<Gasolinera> gasolineraList;

    /**
     * getDoubleStringValue reads this field. If it were null, parse would throw inside that
     * helper's try, and every number would come out as 0.
     */
    private static NumberFormat numberFormat;

    /**
     * Returns true only when at least one station was parsed and the stored stations and prices
     * were replaced. Returns false for a null reader, an empty list or an IOException, and in
     * those cases the stored data is untouched.
     */
    public static boolean getGasolineras(Context ct){

        // With the French locale the comma is the decimal separator, so "1,459" parses to 1.459.
        numberFormat = NumberFormat.getInstance(Locale.FRANCE);

        URL urlGasolineras = QueryUtils.createUrl(URLGasolineras, null);

        try {
            gasolineraList =  new ArrayList<>();
            Map<String, String> parametros = new TreeMap<>();
            parametros.put("Content-Type", "application/json");
            parametros.put("Accept", "application/json");

            Reader readerGasolineras = QueryUtils.makeHttpGetRequestOKHTTP_Reader(urlGasolineras, parametros);

            // With no reader there is nothing to parse. The method returns before anything stored
            // is deleted.
            if(readerGasolineras == null) return false;

            Gasolinera gasolinera;
            int carb;
            // A station gets the date only if "Fecha" was read before "ListaEESSPrecio". Stations
            // read before that key keep "".
            String fecha = "";

            JsonReader jsonReader = new JsonReader(readerGasolineras);
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("Fecha")) {
                    fecha = jsonReader.nextString();
                } else if (name.equals("ListaEESSPrecio")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        gasolinera = new Gasolinera();
                        gasolinera.setFecha_precio(fecha);
                        while (jsonReader.hasNext()) {
                            // Trimming and collapsing runs of spaces lets a key such as "Precio
                            // Gasoleo A " match "Precio Gasoleo A".
                            String campo = jsonReader.nextName().trim().replaceAll(" +", " ");
                            if (campo.equals("IDEESS")) {
                                gasolinera.setNumero(getNextStringValue(jsonReader));
                            } else if (campo.equals("Rótulo")) {
                                gasolinera.setNombre(ajustarNombre(getNextStringValue(jsonReader)));
                            } else if (campo.equals("Dirección")) {
                                gasolinera.setDireccion(getNextStringValue(jsonReader));
                            }else if (campo.equals("Margen")) {
                                gasolinera.setMargen(getNextStringValue(jsonReader));
                            } else if (campo.equals("Municipio")) {
                                gasolinera.setMunicipio(getNextStringValue(jsonReader));
                            } else if (campo.equals("Provincia")) {
                                gasolinera.setProvincia(getNextStringValue(jsonReader));
                            } else if (campo.equals("Horario")) {
                                gasolinera.setHorario(getNextStringValue(jsonReader));
                            } else if (campo.equals("Longitud (WGS84)")) {
                                // Coordinates come as comma-decimal strings. For example,
                                // "-3,703790" becomes -3.70379, and an empty value becomes 0.
                                gasolinera.setLongitud(getDoubleStringValue(jsonReader));
                            } else if (campo.equals("Latitud")) {
                                gasolinera.setLatitud(getDoubleStringValue(jsonReader));
                            } else if (campo.equals("Tipo Venta")) {
                                gasolinera.setTipoVenta(getNextStringValue(jsonReader));
                            } else if (campo.equals("Precio Gasolina 95 E5")) {
                                // This is the app's fuel code. ApiCombustibles maps the
                                // same codes to server ids, so both must change together. Zero
                                // marks an empty or unparseable price, which is never stored.
                                carb = PrecioEntry.GASOLINA_95_E5;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Gasolina 95 E5 Premium")) {
                                carb = PrecioEntry.GASOLINA_95_E5_PREMIUM;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            }else if (campo.equals("Precio Gasolina 95 E10")) {
                                carb = PrecioEntry.GASOLINA_95_E10;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            }else if (campo.equals("Precio Gasolina 98 E5")) {
                                carb = PrecioEntry.GASOLINA_98_E5;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            }else if (campo.equals("Precio Gasolina 98 E10")) {
                                carb = PrecioEntry.GASOLINA_98_E10;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            }else if (campo.equals("Precio Gasoleo A")) {
                                carb = PrecioEntry.DIESEL;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Gasoleo Premium")) {
                                carb = PrecioEntry.DIESEL_PREMIUM;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Gasoleo B")) {
                                carb = PrecioEntry.GASOLEO_B;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Biodiesel")) {
                                carb = PrecioEntry.BIODIESEL;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Bioetanol")) {
                                carb = PrecioEntry.BIOETANOL;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Gas Natural Comprimido")) {
                                carb = PrecioEntry.GNC;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Gas Natural Licuado")) {
                                carb = PrecioEntry.GNL;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Gases licuados del petróleo")) {
                                carb = PrecioEntry.GLP;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else if (campo.equals("Precio Hidrógeno")) {
                                carb = PrecioEntry.HIDROGENO;
                                double precio = getDoubleStringValue(jsonReader);
                                if(precio != 0) gasolinera.addPrecios(new Precio(carb,precio));
                            } else {
                                // Any unrecognized field is skipped so the reader lands on the
                                // next name. This includes price columns not listed above.
                                jsonReader.skipValue();
                            }
                        }
                        // Added before endObject closes the station. A station with no prices, or
                        // with an empty IDEESS, is still kept.
                        gasolineraList.add(gasolinera);
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            jsonReader.close();

            // The delete-then-insert runs only after the whole stream parsed with at least one
            // station. Stations and prices are both removed before the new list is inserted.
            if(!gasolineraList.isEmpty()){
                BDUtils.borrarGasolineras(ct);
                BDUtils.borrarPrecios(ct);
                BDUtils.insertGasolinera(ct, gasolineraList);
                gasolineraList.clear();
                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * nextString fails on a value that is not a string, such as a JSON null, an object or an
     * array. In that case the value is skipped so the reader moves past it, and "" is returned.
     */
    private static String getNextStringValue(JsonReader jsonReader){
        String valor = "";
        try {
            valor = jsonReader.nextString();
        } catch (Exception e) {
            try {
                jsonReader.skipValue();
            } catch (Exception e2) {}
        }

        return valor;
    }

    /**
     * An empty or unreadable value yields 0, because NumberFormat.parse throws on "". The price
     * branches treat 0 as "no price". parse reads only the leading number, so "1,459 €" still
     * gives 1.459.
     */
    private static double getDoubleStringValue(JsonReader jsonReader){
        double valor = 0;
        try {
            valor = numberFormat.parse(getNextStringValue(jsonReader)).doubleValue();
        } catch (Exception e) {}
        return valor;
    }

    /**
     * Returns "-" for an empty name or one containing, in any case, "no tiene", "sin rótulo", "sin
     * rotulo", "sin asignar" or "sin determinar". Any other name is trimmed and loses its double
     * quotes: " \"Estación Norte\" " becomes "Estación Norte". The empty test runs before
     * trimming, so a name of only spaces becomes "" rather than "-".
     */
    private static String ajustarNombre(String nombre){
        if (nombre.isEmpty()) {
            return "-";
        }else if (nombre.toLowerCase().contains("no tiene")) {
            return "-";
        } else if (nombre.toLowerCase().contains("sin rótulo")) {
            return "-";
        } else if (nombre.toLowerCase().contains("sin asignar")) {
            return "-";
        } else if (nombre.toLowerCase().contains("sin determinar")) {
            return "-";
        } else if (nombre.toLowerCase().contains("sin rotulo")) {
            return "-";
        } else {
            return nombre.trim().replace("\"", "");
        }
    }

    /**
     * Returns the station's image string, or null when the field is empty or "null", or when the
     * request or parsing fails. A non-null image is also saved through BDUtils under the station's
     * "rotulo" value.
     */
    public static String getImagen(Context ct, String numero){
        numberFormat = NumberFormat.getInstance(Locale.FRANCE);

        // numero is placed into the path in place of the template marker.
        URL urlDetalleEESS = QueryUtils.createUrl(URLDetalleEESS.replace("XXXXX",numero), null);

        try {
            Map<String, String> parametros = new TreeMap<>();
            parametros.put("Content-Type", "application/json");
            parametros.put("Accept", "application/json");

            String JSONEESS = QueryUtils.makeHttpGetRequestOKHTTP_String(urlDetalleEESS, parametros);

            JSONObject jsonEESS = new JSONObject(JSONEESS);
            String nombre = jsonEESS.getString("rotulo");
            String imagen = jsonEESS.getString("imagenEESS");
            // The "null" comparison also covers a JSON null read back as text.
            if(imagen == null || imagen.isEmpty() || imagen.equals("null")) return null;
            else{
                BDUtils.insertImagen(ct, nombre, imagen);
                return imagen;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
