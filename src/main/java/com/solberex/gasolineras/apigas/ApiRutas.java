/*
 * Wraps three POST calls to a route and place service: street suggestions, municipality
 * suggestions, and the stations along a route between two points. Each method builds a parameter
 * map, posts it, parses the JSON and returns what it gathered. On IOException or JSONException the
 * error is logged, and whatever was collected so far is returned. The result is an empty or partly
 * filled value, never null.
 */
package com.solberex.gasolineras.apigas;

import android.content.Context;

import com.solberex.gasolineras.pojo.GasolineraRuta;
import com.solberex.gasolineras.utils.QueryUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRutas {

    private static String URLAutocompletar_direcc = "https://geoportalgasolineras.es/geoportal-geography/rest/autocompletarDireccionByString";

    private static String URLAutocompletar_ciudad = "https://geoportalgasolineras.es/geoportal-geography/rest/autocompletar";

    private static String URLBuscar_gasolinera_ruta = "https://geoportalgasolineras.es/geoportal-geography/rest/calcularEESSenRutaBis";

    /**
     * The typed text is sent under the key "municipio". One suggestion is returned for each
     * element's "descripcion".
     */
    public static List<String> getNodosDireccion(Context ct, String street){

        List<String> direcciones = new ArrayList<>();
        URL url_direcc = QueryUtils.createUrl(URLAutocompletar_direcc, null);

        try {
            Map<String, String> parametros = new TreeMap<>();
            parametros.put("municipio", street);
            String JSONDirecc = QueryUtils.makeHttpPostRequestOKHTTP(url_direcc, parametros);

            JSONArray jsonDirecc = new JSONArray(JSONDirecc);

            for(int i=0; i< jsonDirecc.length(); i++){
                direcciones.add(jsonDirecc.getJSONObject(i).getString("descripcion"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return direcciones;
    }

    /**
     * Each entry of "listMunicipios" is an array read by position: 0 is the municipality, 3 the
     * province and 4 the country. When municipality and province match ignoring case, they are
     * collapsed, so ["Madrid", …, "Madrid", "España"] gives "Madrid, España". ["Getafe", …,
     * "Madrid", "España"] gives "Getafe, Madrid, España".
     */
    public static List<String> getNodosCiudad(Context ct, String ciudad) {

        List<String> ciudades = new ArrayList<>();
        URL url_muni = QueryUtils.createUrl(URLAutocompletar_ciudad, null);

        try {
            Map<String, String> parametros = new TreeMap<>();
            parametros.put("municipio", ciudad);
            String JSONMuni = QueryUtils.makeHttpPostRequestOKHTTP(url_muni, parametros);

            JSONObject jsonRespuesta = new JSONObject(JSONMuni);
            JSONArray jsonMuni = jsonRespuesta.getJSONArray("listMunicipios");

            for(int i = 0; i< jsonMuni.length(); i++){
                JSONArray datos = jsonMuni.getJSONArray(i);
                String municipio = datos.getString(0);
                String provincia = datos.getString(3);
                String pais = datos.getString(4);
                if(municipio.toLowerCase().equals(provincia.toLowerCase())){
                    ciudades.add(provincia+", "+pais);
                }else{
                    ciudades.add(municipio+", "+provincia+", "+pais);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ciudades;
    }

    /**
     * tipoGasolina is sent as idCombustible, the kind of id getCombustibleId returns. origen and
     * destino are sent unchanged as the coordinate fields. desvio is sent as text under
     * maximoDesvioKM.
     */
    public static GasolineraRuta getGasolinerasEnRuta(
            Context ct, String origen, String destino, String tipoGasolina, boolean peajes, int desvio) {

        List<String> posRuta = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        URL url_cal = QueryUtils.createUrl(URLBuscar_gasolinera_ruta, null);

        try {
            Map<String, String> parametros = new TreeMap<>();
            parametros.put("evitarPeaje", peajes ? "true" : "false");
            parametros.put("idCombustible", tipoGasolina);
            parametros.put("incluirMunicipio", "true");
            parametros.put("latLogDestino", destino);
            parametros.put("latLogOrigen", origen);
            parametros.put("maximoDesvioKM", ""+desvio);
            parametros.put("tipoRuta", "RECOMENDADA");
            parametros.put("udDistancia", "metric");
            String JSONRutas = QueryUtils.makeHttpPostRequestOKHTTP(url_cal, parametros);
            JSONObject jsonRutas = new JSONObject(JSONRutas);
            JSONArray arrayRutas = jsonRutas.getJSONArray("rutas");

            String[] polilinea;
            // Uses the first route whose "polilinea" leaves at least one element after filtering,
            // and ignores later routes. The text is split on commas, and every element equal to
            // the first is dropped, so "a,b,c" adds b and c.
            for(int i = 0; i< arrayRutas.length(); i++){
                polilinea = arrayRutas.getJSONObject(i).getString("polilinea").split(",");
                for(String p : polilinea){
                    if(!p.equals(polilinea[0]))posRuta.add(p);
                }
                if(posRuta.size() != 0) break;
            }

            // Collects the "eess_id" of each station on the route. If "rutas" is missing, the
            // JSONException skips this step and the id list stays empty.
            JSONArray arrayEESS = jsonRutas.getJSONArray("listEstacioesServicioEnRuta");
            for(int i = 0; i< arrayEESS.length();i++){
                ids.add(arrayEESS.getJSONObject(i).getString("eess_id"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built on every path, including after a failure. Either list may then be empty.
        GasolineraRuta gasolineraRuta = new GasolineraRuta();
        gasolineraRuta.setCoordenadas(posRuta);
        gasolineraRuta.setGasolineras(ids);

        return gasolineraRuta;
    }
}
