package com.valtazo.pirates;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known position of the enabled providers. It asks for no updates, so it needs no
 * Looper and can be built on a plain thread; the caller must hold the location permission.
 */
public class LocationDetector {

    public boolean canGetLocation = false;
    private Location location;

    public LocationDetector(final Context context, final Activity activity) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        canGetLocation = location != null;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
