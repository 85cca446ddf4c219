/*
 * Resolves one of the app's fuel codes into the id that the remote fuel catalog uses for the same
 * product. getCombustibleId downloads the catalog as a JSON array and scans it for the entry whose
 * "nombre" is the short name paired with the requested code, then takes that entry's "id". When
 * the download, the parsing or the scan finds nothing, a fixed table of ids is used instead. As a
 * result, any known code still gets an id when the network is down.
 */
package com.solberex.gasolineras.apigas;

import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.utils.QueryUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class ApiCombustibles {

    /**
     * Catalog endpoint. createUrl is given null, so no query parameters are added.
     */
    private static final String URLCombustibles = "http://geoportalgasolineras.es/rest/productosTerrestres";

    /**
     * Makes a network request on every call. Returns "" only for a code that neither the catalog
     * scan nor the fallback chain below recognizes.
     */
    public static String getCombustibleId(int idCombustible){

        String combustible = "";
        URL urlCombustible = QueryUtils.createUrl(URLCombustibles, null);
        try {
            String JSONCombustible = QueryUtils.makeHttpGetRequestOKHTTP_String(urlCombustible, null);
            JSONArray jsonArrayCombustibles = new JSONArray(JSONCombustible);

            String nombreComb;
            String idCombObtenido;
            // Every element must carry string fields "nombre" and "id". A missing field throws
            // JSONException, which ends the whole scan and sends control to the fallback table,
            // even if a matching entry comes later.
            for(int i=0; i<jsonArrayCombustibles.length();i++){
                nombreComb = jsonArrayCombustibles.getJSONObject(i).getString("nombre");
                idCombObtenido = jsonArrayCombustibles.getJSONObject(i).getString("id");
                // Each test pairs one app code with one catalog short name, so only the pair for
                // idCombustible can ever match, and break keeps the first matching entry. Example:
                // for DIESEL the loop stops at the first element whose nombre is "GOA" and returns
                // that element's id.
                if(idCombustible == PrecioEntry.GASOLINA_95_E5 && nombreComb.equals("G95E5")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GASOLINA_95_E10 && nombreComb.equals("G95E10")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GASOLINA_95_E5_PREMIUM && nombreComb.equals("G95E5+")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GASOLINA_98_E5 && nombreComb.equals("G98E5")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GASOLINA_98_E10 && nombreComb.equals("G98E10")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.DIESEL && nombreComb.equals("GOA")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.DIESEL_PREMIUM && nombreComb.equals("GOA+")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GASOLEO_B && nombreComb.equals("GOB")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.BIODIESEL && nombreComb.equals("BIO")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.BIOETANOL && nombreComb.equals("BIE")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GNC && nombreComb.equals("GNC")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GNL && nombreComb.equals("GNL")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.GLP && nombreComb.equals("GLP")) {
                    combustible = idCombObtenido;
                    break;
                }
                if(idCombustible == PrecioEntry.HIDROGENO && nombreComb.equals("H2")) {
                    combustible = idCombObtenido;
                    break;
                }
            }

        } catch (IOException e) {
            // Failures are only logged. Execution falls through to the fallback table, so no
            // exception reaches the caller.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The fallback ids are returned without any check against the catalog. A code missing from
        // this chain leaves the result as "".
        if(combustible.isEmpty()){
            if(idCombustible == PrecioEntry.GASOLINA_95_E5) combustible = "1";
            else if(idCombustible == PrecioEntry.GASOLINA_95_E10) combustible = "23";
            else if(idCombustible == PrecioEntry.GASOLINA_95_E5_PREMIUM) combustible = "20";
            else if(idCombustible == PrecioEntry.GASOLINA_98_E5) combustible = "3";
            else if(idCombustible == PrecioEntry.GASOLINA_98_E10) combustible = "21";
            else if(idCombustible == PrecioEntry.DIESEL) combustible = "4";
            else if(idCombustible == PrecioEntry.DIESEL_PREMIUM) combustible = "5";
            else if(idCombustible == PrecioEntry.GASOLEO_B) combustible = "6";
            else if(idCombustible == PrecioEntry.BIODIESEL) combustible = "8";
            else if(idCombustible == PrecioEntry.BIOETANOL) combustible = "16";
            else if(idCombustible == PrecioEntry.GNC) combustible = "18";
            else if(idCombustible == PrecioEntry.GNL) combustible = "19";
            else if(idCombustible == PrecioEntry.GLP) combustible = "17";
            else if(idCombustible == PrecioEntry.HIDROGENO) combustible = "22";
        }
        return combustible;
    }
}
