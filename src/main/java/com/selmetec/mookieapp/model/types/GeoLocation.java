package com.selmetec.mookieapp.model.types;

import java.io.Serializable;

/**
 * Latitude and longitude in degrees; NaN marks a missing coordinate.
 */
public class GeoLocation implements Serializable {
    private double latitude;
    private double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasCoordinates() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }
}
