/*
 * Maps station data to Android resources and orders station lists for display. Brand names are
 * matched as upper-cased substrings against a fixed chain of tokens. The match picks either a
 * plain logo drawable or a map-arrow drawable tinted by one of the three color constants. Both
 * chains test the same tokens in the same order, so a name resolves to the same brand in each.
 * Fuel codes from PrecioEntry map to an icon group or a name string, with 0 returned for codes
 * outside the switch. The sort reads the selected fuel from Preferencias and reorders the caller's
 * list in place.
 */
package com.solberex.gasolineras.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.solberex.gasolineras.R;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.pojo.Gasolinera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatosUtils {
    /**
     * Color codes accepted by getMarcaFlechaImagen. Only VERDE and NARANJA are tested explicitly,
     * so any other int, including ROJO or 0, yields the red arrow.
     */
    public static final int COLOR_VERDE = 1;
    public static final int COLOR_NARANJA = 2;
    public static final int COLOR_ROJO = 3;


    public static Bitmap getBitmapBase64(String imageBase64){
        // Base64.decode throws IllegalArgumentException when the text is not valid Base64, so
        // malformed input fails here rather than producing an empty image.
        byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null when the bytes are not an image format it can
        // decode, so callers must be ready for a null Bitmap.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }



    /**
     * Tests the upper-cased name against each token in order and returns at the first match, so
     * marca must not be null. Because matching is by containment, order decides overlaps: a name
     * holding tokens from two branches gets the earlier branch, and short tokens such as the
     * two-letter one match any name that includes those letters. One branch also requires that a
     * longer token embedding its own is absent, so such names continue down the chain. Unmatched
     * names fall back to the generic fuel icon.
     */
    public static int getMarcaImagen(String marca){
        if(marca.toUpperCase().contains("REPSOL") || marca.toUpperCase().contains("CAMPSA") || marca.toUpperCase().contains("PETRONOR")) return R.drawable.ic_gas_respol;
        else if(marca.toUpperCase().contains("CEPSA")) return R.drawable.ic_gas_cepsa;
        else if(marca.toUpperCase().contains("BP") || marca.toUpperCase().contains("B.P")) return  R.drawable.ic_gas_bp;
        else if(marca.toUpperCase().contains("GALP")) return  R.drawable.ic_gas_galp;
        else if(marca.toUpperCase().contains("DISA")) return  R.drawable.ic_gas_disa;
        else if(marca.toUpperCase().contains("SARAS")) return  R.drawable.ic_gas_saras;
        else if(marca.toUpperCase().contains("AGLA")) return R.drawable.ic_gas_agla;
        else if(marca.toUpperCase().contains("ALCAMPO")) return R.drawable.ic_gas_alcampo;
        else if(marca.toUpperCase().contains("ASC")) return R.drawable.ic_gas_asc;
        else if(marca.toUpperCase().contains("AVIA") && !marca.toUpperCase().contains("DAVIA")) return R.drawable.ic_gas_avia;
        else if(marca.toUpperCase().contains("BALLENOIL")) return R.drawable.ic_gas_ballenoil;
        else if(marca.toUpperCase().contains("BONAREA")) return R.drawable.ic_gas_bonarea;
        else if(marca.toUpperCase().contains("CARREFOUR")) return R.drawable.ic_gas_carrefour;
        else if(marca.toUpperCase().contains("EROSKI")) return R.drawable.ic_gas_eroski;
        else if(marca.toUpperCase().contains("ESCLATOIL")) return R.drawable.ic_gas_esclatoil;
        else if(marca.toUpperCase().contains("MEROIL")) return R.drawable.ic_gas_meroil;
        else if(marca.toUpperCase().contains("NATURGY")) return R.drawable.ic_gas_naturgy;
        else if(marca.toUpperCase().contains("PETROPRIX")) return R.drawable.ic_gas_petroprix;
        else if(marca.toUpperCase().contains("REPOSTAR")) return R.drawable.ic_gas_repostar;
        else if(marca.toUpperCase().contains("SHELL")) return R.drawable.ic_gas_shell;
        else if(marca.toUpperCase().contains("VALCARCE")) return R.drawable.ic_gas_valcarce;
        else return R.drawable.ic_combustible_diesel;
    }








    /**
     * Uses the same token chain and order as getMarcaImagen, so a given name selects the same
     * brand here. Within each branch, color picks the green, orange or red variant, and unmatched
     * names use the generic arrow set. A new brand has to be added at the same position in both
     * methods, or the logo and the map arrow for one station can differ.
     */
    public static int getMarcaFlechaImagen(String marca, int color){
        if(marca.toUpperCase().contains("REPSOL") || marca.toUpperCase().contains("CAMPSA") || marca.toUpperCase().contains("PETRONOR")){
            // Example: a name matching this branch with COLOR_NARANJA returns the orange arrow;
            // with COLOR_ROJO or any unknown int it returns the red one.
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_respol_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_respol_naranja;
            else return R.drawable.ic_mapa_flecha_gas_respol_rojo;
        }
        else if(marca.toUpperCase().contains("CEPSA")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_cepsa_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_cepsa_naranja;
            else return R.drawable.ic_mapa_flecha_gas_cepsa_rojo;
        }
        else if(marca.toUpperCase().contains("BP") || marca.toUpperCase().contains("B.P")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_bp_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_bp_naranja;
            else return R.drawable.ic_mapa_flecha_gas_bp_rojo;
        }
        else if(marca.toUpperCase().contains("GALP")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_galp_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_galp_naranja;
            else return R.drawable.ic_mapa_flecha_gas_galp_rojo;
        }
        else if(marca.toUpperCase().contains("DISA")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_disa_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_disa_naranja;
            else return R.drawable.ic_mapa_flecha_gas_disa_rojo;
        }
        else if(marca.toUpperCase().contains("SARAS")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_saras_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_saras_naranja;
            else return R.drawable.ic_mapa_flecha_gas_saras_rojo;
        }
        else if(marca.toUpperCase().contains("AGLA")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_agla_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_agla_naranja;
            else return R.drawable.ic_mapa_flecha_gas_agla_rojo;
        }
        else if(marca.toUpperCase().contains("ALCAMPO")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_alcampo_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_alcampo_naranja;
            else return R.drawable.ic_mapa_flecha_gas_alcampo_rojo;
        }
        else if(marca.toUpperCase().contains("ASC")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_asc_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_asc_naranja;
            else return R.drawable.ic_mapa_flecha_gas_asc_rojo;
        }
        else if(marca.toUpperCase().contains("AVIA") && !marca.toUpperCase().contains("DAVIA")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_avia_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_avia_naranja;
            else return R.drawable.ic_mapa_flecha_gas_avia_rojo;
        }
        else if(marca.toUpperCase().contains("BALLENOIL")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_ballenoil_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_ballenoil_naranja;
            else return R.drawable.ic_mapa_flecha_gas_ballenoil_rojo;
        }
        else if(marca.toUpperCase().contains("BONAREA")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_bonarea_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_bonarea_naranja;
            else return R.drawable.ic_mapa_flecha_gas_bonarea_rojo;
        }
        else if(marca.toUpperCase().contains("CARREFOUR")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_carrefour_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_carrefour_naranja;
            else return R.drawable.ic_mapa_flecha_gas_carrefour_rojo;
        }
        else if(marca.toUpperCase().contains("EROSKI")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_eroski_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_eroski_naranja;
            else return R.drawable.ic_mapa_flecha_gas_eroski_rojo;
        }
        else if(marca.toUpperCase().contains("ESCLATOIL")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_esclatoil_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_esclatoil_naranja;
            else return R.drawable.ic_mapa_flecha_gas_esclatoil_rojo;
        }
        else if(marca.toUpperCase().contains("MEROIL")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_meroil_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_meroil_naranja;
            else return R.drawable.ic_mapa_flecha_gas_meroil_rojo;
        }
        else if(marca.toUpperCase().contains("NATURGY")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_naturgy_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_naturgy_naranja;
            else return R.drawable.ic_mapa_flecha_gas_naturgy_rojo;
        }
        else if(marca.toUpperCase().contains("PETROPRIX")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_petroprix_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_petroprix_naranja;
            else return R.drawable.ic_mapa_flecha_gas_petroprix_rojo;
        }
        else if(marca.toUpperCase().contains("REPOSTAR")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_repostar_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_repostar_naranja;
            else return R.drawable.ic_mapa_flecha_gas_repostar_rojo;
        }
        else if(marca.toUpperCase().contains("SHELL")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_shell_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_shell_naranja;
            else return R.drawable.ic_mapa_flecha_gas_shell_rojo;
        }
        else if(marca.toUpperCase().contains("VALCARCE")){
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_valcarce_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_valcarce_naranja;
            else return R.drawable.ic_mapa_flecha_gas_valcarce_rojo;
        }
        else{
            // Generic set, reached only when no token matched; it is still tinted by color like
            // the brand sets.
            if(color == COLOR_VERDE) return R.drawable.ic_mapa_flecha_gas_gen_verde;
            else if(color == COLOR_NARANJA) return R.drawable.ic_mapa_flecha_gas_gen_naranja;
            else return R.drawable.ic_mapa_flecha_gas_gen_rojo;
        }
    }






    /**
     * Sorts gasolineras in place by criterioOrden, a menu item id. R.id.orden_distancia orders by
     * ascending distance, and R.id.orden_precio orders by ascending price of the fuel chosen in
     * Preferencias. Any other id makes every pair compare equal. Collections.sort is stable, so
     * equal elements keep their incoming order, and the list is left as it was for unknown
     * criteria.
     */
    public static void ordenarListaGasolineras(Context context, List<Gasolinera> gasolineras, final int criterioOrden){
        final int columnaF;
        // The fuel column is read from preferences once before sorting, not per comparison. For
        // non-price criteria, 0 is passed to getPrecio and the prices it returns are never
        // consulted.
        if(criterioOrden == R.id.orden_precio) columnaF = Preferencias.getTipoCombustible(context);
        else columnaF = 0;
        Collections.sort(gasolineras, new Comparator<Gasolinera>() {
            @Override
            public int compare(Gasolinera g1, Gasolinera g2) {
                double distancia1 = g1.getDistancia();
                double distancia2 = g2.getDistancia();
                double precio1 = g1.getPrecio(columnaF);
                double precio2 = g2.getPrecio(columnaF);

                switch(criterioOrden){
                    case R.id.orden_distancia:
                        // Returns -1, 0 or 1 from direct comparisons, since a double difference
                        // cannot be returned as the int result without losing gaps smaller than 1.
                        if(distancia1 == distancia2) return 0;
                        else if(distancia1 > distancia2) return 1;
                        else return -1;
                    case R.id.orden_precio:
                        // Las gasolineras sin precio van al final
                        if(precio1 == 0 || precio2 == 0){
                            // A price of 0 means the station has no price for that fuel. It sorts
                            // after any priced station and equal to another unpriced one. Example:
                            // prices 1.52, 0, 1.47 sort to 1.47, 1.52, 0.
                            if(precio1 == 0 && precio2 != 0) return 1;
                            else if(precio1 != 0 && precio2 == 0) return -1;
                            else return 0;
                        }
                        else if(precio1 == precio2) return 0;
                        else if(precio1 > precio2) return 1;
                        else return -1;
                    default: return 0;
                }
            }
        });
    }





    /**
     * Maps a fuel code to one of three icon drawables by fuel family. Codes not listed return 0,
     * including PrecioEntry.GASOLINA_95 and GASOLINA_98, which getCombustibleNombre does handle.
     * Android never issues 0 as a resource id, so callers must check for it before loading the
     * drawable.
     */
    public static int getCombustibleImagen(int codCombustible){
        switch(codCombustible){
            case PrecioEntry.GASOLINA_95_E5:
            case PrecioEntry.GASOLINA_95_E10:
            case PrecioEntry.GASOLINA_95_E5_PREMIUM:
            case PrecioEntry.GASOLINA_98_E5:
            case PrecioEntry.GASOLINA_98_E10:
                return R.drawable.ic_combustible_gasolina;

            case PrecioEntry.DIESEL:
            case PrecioEntry.DIESEL_PREMIUM:
            case PrecioEntry.GASOLEO_B:
            case PrecioEntry.BIODIESEL:
            // Bioethanol is grouped with the diesel family here, so it shares the diesel icon.
            case PrecioEntry.BIOETANOL:
                return R.drawable.ic_combustible_diesel;

            case PrecioEntry.GNL:
            case PrecioEntry.GNC:
            case PrecioEntry.GLP:
            case PrecioEntry.HIDROGENO:
                return R.drawable.ic_combustible_gas;

            default:
                return 0;
        }
    }







    /**
     * Maps each fuel code to its display string resource. Unknown codes return 0 rather than
     * throwing, so callers must check the result before passing it to getString, which throws for
     * an id of 0.
     */
    public static int getCombustibleNombre(int codCombustible){
        switch(codCombustible){
            case PrecioEntry.GASOLINA_95:
                return R.string.gasolina_95;
            case PrecioEntry.GASOLINA_95_E5:
                return R.string.gasolina_95_e5;
            case PrecioEntry.GASOLINA_95_E10:
                return R.string.gasolina_95_e10;
            case PrecioEntry.GASOLINA_95_E5_PREMIUM:
                return R.string.gasolina_95_e5_premium;
            case PrecioEntry.GASOLINA_98:
                return R.string.gasolina_98;
            case PrecioEntry.GASOLINA_98_E5:
                return R.string.gasolina_98_e5;
            case PrecioEntry.GASOLINA_98_E10:
                return R.string.gasolina_98_e10;
            case PrecioEntry.DIESEL:
                return R.string.diesel;
            case PrecioEntry.DIESEL_PREMIUM:
                return R.string.diesel_premium;
            case PrecioEntry.GASOLEO_B:
                return R.string.gasoleo_b;
            case PrecioEntry.BIODIESEL:
                return R.string.biodiesel;
            case PrecioEntry.BIOETANOL:
                return R.string.bioetanol;
            case PrecioEntry.GNL:
                return R.string.gnl;
            case PrecioEntry.GNC:
                return R.string.gnc;
            case PrecioEntry.GLP:
                return R.string.glp;
            case PrecioEntry.HIDROGENO:
                return R.string.hidrogeno;
            default:
                return 0;
        }
    }

}
