package galrolor.renlalor.renlalor.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Position of the device for the live reporter: the last known location of the GPS or network
 * provider, refreshed once by the first fix that arrives after creation.
 */
public class FLGPSTracker implements LocationListener {

    // minimum time (ms) and distance (m) between updates
    private static final long kMinTime = 60 * 1000;
    /**
     * Both limits must be met before another update is sent: at least 60 000 ms and 10 m since the
     * last one.
     */
    private static final float kMinDistance = 10;

    private LocationManager locationManager;
    private Location location = null;
    private boolean canGetLocation = false;

    public FLGPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without fine location permission the tracker stays empty: canGetLocation false and a
        // null location, with no updates requested.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when a provider is on, even if neither has a last known location yet, so
        // getLocation can still return null.
        canGetLocation = gpsEnabled || networkEnabled;

        // network first, so a GPS location (more precise) wins when both exist
        if (networkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, kMinTime, kMinDistance, this);
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (gpsEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, kMinTime, kMinDistance, this);
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                location = gpsLocation;
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * May be null when no provider has a location yet.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Whichever provider answers first replaces the last known location. Both providers were
        // registered with this same listener, so removing it stops both.
        this.location = location;
        // one fresh fix is enough for a report: stop listening
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
