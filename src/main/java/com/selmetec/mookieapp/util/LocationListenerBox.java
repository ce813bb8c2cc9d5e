/*
 * Tracks the device position with the GPS and network providers and remembers the newest fix.
 * startTracking seeds the fix from the providers' last known locations and subscribes this object;
 * each update replaces the fix and goes on to the position listener until stopTracking
 * unsubscribes.
 */
package com.selmetec.mookieapp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the latest device position from the GPS and network providers while tracking, and passes
 * each new fix to the position listener.
 */
public class LocationListenerBox implements LocationListener {

    public interface PositionListener {
        void updateLocation(Location location);
    }

    /**
     * An update needs at least 5 seconds and 10 metres since the last one.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Null until a last known fix or an update arrives.
     */
    private Location location;
    private PositionListener positionListener;

    public LocationListenerBox(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Throws when there is no fix yet, so callers check hasLocation first; the same holds for
     * getLongitude.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public boolean hasLocation() {
        return location != null;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    // does nothing without a location permission; starts from the last known fix
    public void startTracking() {
        // Returns quietly without the location permission, so nothing is tracked and hasLocation
        // stays false unless a fix was held before.
        if (!SysBox.hasLocationPermission(context)) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Skips a provider the device does not have, as requesting updates from it would
            // throw.
            if (locationManager.getAllProviders().contains(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the newer of the two last fixes: a GPS fix with time 1000 and a network
                // fix with time 2000 leaves the network one.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // Updates arrive on the looper of the calling thread, so this must be called from
                // a thread that has one, such as the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        }
    }

    public void stopTracking() {
        // Unsubscribes from both providers at once, as one listener serves them.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces the fix, whichever provider sent it and however accurate it is.
        this.location = location;
        if (positionListener != null) {
            positionListener.updateLocation(location);
        }
    }

    /**
     * Provider status and enable or disable changes are not tracked; updates simply stop or
     * resume.
     */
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
