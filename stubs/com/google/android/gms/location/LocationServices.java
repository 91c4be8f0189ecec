/*
 * Stand-in for Google Play services, which needs the Play services app on a phone and is not
 * on this machine. Only the members that LocationHelper calls, working over the platform
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
