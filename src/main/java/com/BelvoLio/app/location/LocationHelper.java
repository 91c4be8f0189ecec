/*
 * Wraps the fused location provider to give either one fix or a continuous stream of fixes, plus a
 * cached last location. The constructor builds one shared callback. requestSingleLocation and
 * startLocationUpdates both register that callback and store the listener and the singleUpdate
 * flag it reads, so a newer request replaces the earlier listener and mode. Every delivered fix is
 * also saved as lastKnownLocation, which getLastKnownLocation and getLastKnownLocationString read
 * first. Call cleanup or stopLocationUpdates when done so the callback is unregistered.
 */
package com.BelvoLio.app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class LocationHelper {
    
    private static final String TAG = "LocationHelper";
    
    private Context context;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Written by the update callback, by the last-location success listener and by the
     * GPS-provider fallback; nothing clears it, so cleanup leaves it in place.
     */
    private Location lastKnownLocation;
    /**
     * Receives both fixes and error strings; only one is kept, so a later request takes over from
     * an earlier caller.
     */
    private OnLocationUpdateListener locationUpdateListener;
    /**
     * Read by the shared callback on every batch; true makes it unregister after the first fix.
     */
    private boolean singleUpdate;
    
    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);
        void onLocationError(String error);
    }
    
    public LocationHelper(Context context) {
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        
        // Callback untuk update lokasi
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is reported as an error rather than ignored, so the caller learns
                // that no fix came.
                if (locationResult == null) {
                    if (locationUpdateListener != null) {
                        locationUpdateListener.onLocationError("Lokasi tidak ditemukan");
                    }
                    return;
                }
                // A batch can hold several fixes; in continuous mode each one is passed on in
                // order, and the last one ends up cached.
                for (Location location : locationResult.getLocations()) {
                    lastKnownLocation = location;
                    if (locationUpdateListener != null) {
                        locationUpdateListener.onLocationUpdate(location);
                    }
                    // Permintaan tunggal berhenti setelah dapat lokasi pertama
                    if (singleUpdate) {
                        stopLocationUpdates();
                        // The break also skips any further fixes in the same batch, so in single
                        // mode the listener sees only the first one.
                        break;
                    }
                }
            }
        };
    }
    
    /**
     * Dapatkan lokasi terakhir yang diketahui
     */
    public Location getLastKnownLocation() {
        // A cached fix wins outright, however old it is; once any fix has been stored, no new
        // lookup is made.
        if (lastKnownLocation != null) {
            return lastKnownLocation;
        }
        
        // Returns null without any lookup when either permission is missing.
        if (!checkLocationPermission()) {
            Log.e(TAG, "Tidak ada permission lokasi");
            return null;
        }
        
        try {
            // The success listener runs later, so its fix only reaches the caller of a following
            // call, and it may replace a value taken from the GPS provider below.
            fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        lastKnownLocation = location;
                    }
                });
            // Hasil di atas datang belakangan; sementara itu pakai lokasi yang disimpan perangkat
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Fills the cache only while it is still empty; the GPS provider's stored fix may also
            // be null, and then null is returned.
            if (lastKnownLocation == null && lm != null) {
                lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            // Thrown if permission is revoked between the check and these calls; the method then
            // falls through and returns whatever is cached.
            Log.e(TAG, "Security exception: " + e.getMessage());
        }
        
        return lastKnownLocation;
    }
    
    /**
     * Dapatkan lokasi terakhir dalam format string
     */
    public String getLastKnownLocationString() {
        Location location = getLastKnownLocation();
        if (location != null) {
            // Example: latitude -6.2 and longitude 106.8 give "-6.2,106.8"; the doubles use Java's
            // default text form, not a fixed number of decimals.
            return location.getLatitude() + "," + location.getLongitude();
        }
        return "0,0";
    }
    
    /**
     * Request single location update
     */
    public void requestSingleLocation(OnLocationUpdateListener listener) {
        // Listener and mode are stored before the checks, so even a request that fails here
        // replaces the previous listener, and a running continuous stream switches to single mode
        // for its next fix.
        this.locationUpdateListener = listener;
        this.singleUpdate = true;
        
        if (!checkLocationPermission()) {
            if (listener != null) {
                listener.onLocationError("Izin lokasi tidak diberikan");
            }
            return;
        }
        
        // Unlike startLocationUpdates, a single request is refused when the GPS provider is off,
        // even if other providers could give a fix.
        if (!isGpsEnabled()) {
            if (listener != null) {
                listener.onLocationError("GPS dalam keadaan mati");
            }
            return;
        }
        
        // High accuracy, asking for a fix every 1000 ms and accepting one every 500 ms. Batching
        // is capped at 2000 ms, and the first fix waits until an accurate one is available.
        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                1000)
            .setWaitForAccurateLocation(true)
            .setMinUpdateIntervalMillis(500)
            .setMaxUpdateDelayMillis(2000)
            .build();
        
        try {
            // Callbacks are delivered on the main thread, so listeners may update UI directly.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper());
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onLocationError("Error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Start continuous location updates
     */
    public void startLocationUpdates(long interval, OnLocationUpdateListener listener) {
        this.locationUpdateListener = listener;
        this.singleUpdate = false;
        
        if (!checkLocationPermission()) {
            if (listener != null) {
                listener.onLocationError("Izin lokasi tidak diberikan");
            }
            return;
        }
        
        // The fastest accepted rate is half the interval; for example, 10000 asks for a fix every
        // 10 s and accepts one every 5 s.
        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                interval)
            .setMinUpdateIntervalMillis(interval / 2)
            .build();
        
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper());
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onLocationError("Error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Stop location updates
     */
    public void stopLocationUpdates() {
        // Unregisters the shared callback, which ends whichever mode is active.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
    
    /**
     * Cek apakah GPS enabled
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * Cek permission lokasi
     */
    private boolean checkLocationPermission() {
        int fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse must be granted; holding only coarse counts as no permission.
        return fineLocation == PackageManager.PERMISSION_GRANTED && 
               coarseLocation == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Untuk cleanup
     */
    public void cleanup() {
        // Drops the listener so that later callbacks notify nobody; the cached fix is kept.
        stopLocationUpdates();
        locationUpdateListener = null;
    }
}
