/*
 * Stand-in for Google Play services, which needs the Play services app on a phone and is not
 * on this machine. Only the members that LocationHelper calls, working over the platform
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
