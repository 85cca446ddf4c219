/*
 * STAND-IN (stubs/): replaces the fused location provider of Google Play services, which no
 * machine here has. The client answers with the platform LocationManager's last known position.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
