/*
 * Reverse-geocodes a longitude and latitude into a Direccion by querying a geocoding service and
 * reading the street, house number and city from its "address" object. The Direccion is always
 * returned. After a request or parse failure, only the fields set before the failure hold data.
 */
package com.solberex.gasolineras.apigas;

import android.content.Context;

import com.solberex.gasolineras.pojo.Direccion;
import com.solberex.gasolineras.utils.QueryUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiLocation {

    private static String URL_direcc = "https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer/reverseGeocode";


    /**
     * Longitude comes before latitude in the arguments, matching the x, y order used in the
     * request.
     */
    public static Direccion getDireccion(Context ct, float longitud, float latitud) {

        Direccion direccion = new Direccion();

        HashMap<String, String> parametros = new HashMap<>();
        // The given position is sent as x = longitude, y = latitude in spatial reference 4326, and
        // the answer is requested in 102100.
        parametros.put("outSR", "{\"wkid\":102100}");
        parametros.put("location", "{\"x\":\"" + longitud + "\",\"y\":\"" + latitud + "\",\"spatialReference\":{\"wkid\":4326}}");
        parametros.put("distance", "100");
        parametros.put("f", "json");
        URL url_direccion = QueryUtils.createUrl(URL_direcc, parametros);

        try {
            String JSONDireccion = QueryUtils.makeHttpGetRequestOKHTTP_String(url_direccion, null);
            JSONObject jsonDireccion = new JSONObject(JSONDireccion);
            // The fields are set in order. A missing "AddNum", for example, leaves the street set
            // but the number and city unset.
            JSONObject jsonAddress = jsonDireccion.getJSONObject("address");
            direccion.setCalle(jsonAddress.getString("Address"));
            direccion.setNumero(jsonAddress.getString("AddNum"));
            direccion.setMunicipio(jsonAddress.getString("City"));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return direccion;
    }

}
