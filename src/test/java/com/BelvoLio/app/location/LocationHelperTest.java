package com.BelvoLio.app.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final LocationHelper.OnLocationUpdateListener listener = new LocationHelper.OnLocationUpdateListener() {
        @Override
        public void onLocationUpdate(Location location) {
            heard.add(location.getLatitude() + "," + location.getLongitude());
        }

        @Override
        public void onLocationError(String error) {
            heard.add(error);
        }
    };
    private ShadowLocationManager gps;
    private LocationHelper helper;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        helper = new LocationHelper(app);
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // a second apart, as the update interval asks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void singleRequestHandsOnOneFix() {
        assertEquals("0,0", helper.getLastKnownLocationString());
        helper.requestSingleLocation(listener);
        fix(-6.2, 106.8);
        fix(-7.0, 110.0);
        assertEquals(List.of("-6.2,106.8"), heard);
        assertEquals("-6.2,106.8", helper.getLastKnownLocationString());
    }

    @Test
    public void firstCallGivesTheDevicesCachedFix() {
        Location cached = new Location(LocationManager.GPS_PROVIDER);
        cached.setLatitude(-8.65);
        cached.setLongitude(115.2);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        assertEquals("-8.65,115.2", helper.getLastKnownLocationString());
    }

    @Test
    public void continuousUpdatesGoOnUntilStopped() {
        helper.startLocationUpdates(1000, listener);
        fix(1, 2);
        fix(3, 4);
        fix(5, 6);
        helper.stopLocationUpdates();
        fix(7, 8);
        assertEquals(List.of("1.0,2.0", "3.0,4.0", "5.0,6.0"), heard);
        assertEquals("5.0,6.0", helper.getLastKnownLocationString());
    }

    @Test
    public void missingPermissionOrGpsOffIsAnError() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        helper.requestSingleLocation(listener);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        helper.requestSingleLocation(listener);
        assertEquals(List.of("GPS dalam keadaan mati", "Izin lokasi tidak diberikan"), heard);
    }
}
