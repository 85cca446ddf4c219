/*
 * Location helpers. One computes the great-circle distance in kilometres between two coordinates.
 * Another checks whether either the GPS or network provider is switched on. The third shows a
 * confirmation dialog that opens the system location settings only when accepted.
 */
package com.solberex.gasolineras.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.solberex.gasolineras.R;
import com.solberex.gasolineras.dialogo.DialogoPregunta;

public class VariosUtils {

    // Calcula la distancia entre dos puntos
    public static double distanciaCoord(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula on a spherical earth of radius 6371 km, so the result is in km.
        // Example: (0,0) to (1,0) gives dLat 0.017453 rad, a about 7.615e-5, c about 0.017453, and
        // a distance of about 111.19 km.
        double earthRadius = 6371.0; // In KMs

        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);

        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLng / 2), 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return earthRadius * c;
    }





    // Comprueba si hay algún proveedor de localización activo
    public static boolean isLocationServiceEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = false, networkProvider = false;
        // Each provider is queried in its own try, so an exception from one provider, or a null
        // LocationManager, only counts that provider as off. The method then returns false instead
        // of throwing.
        try {
            gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        try {
            networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}
        return gpsProvider || networkProvider;
    }






    // Pregunta y navega a la pantalla de activar localización
    public static void enableLocation(final Context context){
        final DialogoPregunta dialogoPregunta = new DialogoPregunta(context);
        dialogoPregunta.setText(context.getString(R.string.activar_ubicacion));
        dialogoPregunta.setConfirmText(context.getString(R.string.aceptar));
        dialogoPregunta.setCancelText(context.getString(R.string.cancelar));
        // The dismiss listener fires however the dialog closes, so the recorded action decides
        // whether the settings screen opens.
        dialogoPregunta.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 1: el usuario ha confirmado
                if(dialogoPregunta.getAccion() == 1){
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
            }
        });
        dialogoPregunta.show();
    }

}
