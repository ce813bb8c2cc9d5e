/*
 * Turns coordinates into a short place name through Android's Geocoder, and reads a photo's
 * position and capture time from its EXIF data. Each method returns null rather than throwing when
 * data or a service is missing.
 */
package com.selmetec.mookieapp.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.model.types.Timestamp;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoBox {

    // "Locality, Country" of the first address found, or null
    public static String getReverseGeocodeLocation(Context context, GeoLocation location) {
        // Returns null without a lookup when the location has no coordinates or the device has no
        // geocoder backend.
        if (!location.hasCoordinates() || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // Asks for at most one address; the call blocks until it answers, so the caller's
            // thread waits.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            List<String> parts = new ArrayList<>();
            // The sub-admin area stands in when there is no locality.
            String place = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
            if (!TextUtils.isEmpty(place)) {
                parts.add(place);
            }
            if (!TextUtils.isEmpty(address.getCountryName())) {
                parts.add(address.getCountryName());
            }
            // Empty parts are left out: locality null, sub-admin area "Town" and country "Land"
            // give "Town, Land"; only a country gives "Land"; nothing gives null.
            return parts.isEmpty() ? null : TextUtils.join(", ", parts);
        } catch (IOException e) {
            DebugBox.out(e);
            return null;
        }
    }

    /**
     * getLatLong fills the array as latitude then longitude and returns false when the GPS tags
     * are missing, which yields null.
     */
    public static GeoLocation exifReadLongLat(ExifInterface exif) {
        float[] latLong = new float[2];
        return exif.getLatLong(latLong) ? new GeoLocation(latLong[0], latLong[1]) : null;
    }

    // capture time, read in the default time zone as EXIF has none; null when missing or invalid
    public static Timestamp exifReadTimestamp(ExifInterface exif) {
        // Prefers the original capture time and falls back to the file's date and time tag.
        String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (dateTime == null) {
            dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (dateTime == null) {
            return null;
        }
        try {
            // EXIF writes the date part with colons; Locale.US keeps the parse independent of the
            // device language, and a malformed value returns null.
            return Timestamp.from(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTime));
        } catch (ParseException e) {
            return null;
        }
    }
}
