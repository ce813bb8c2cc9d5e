/*
 * Reads a fixed set of EXIF tags from one image file and writes them out for debugging. Calls must
 * come in order: createInFile opens the file, readExifData fills the map from it, dump prints the
 * map.
 */
package com.selmetec.mookieapp.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the EXIF block of an image file.
 */
public class ExifHelper {

    /**
     * Capture time, camera make and model, orientation and the GPS position with its hemisphere
     * references.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
    };

    private ExifInterface inFile;
    /**
     * Linked so dump prints in TAGS order; a tag absent from the file is stored with a null value.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void createInFile(String filePath) throws IOException {
        inFile = new ExifInterface(filePath);
    }

    public void readExifData() {
        // Cleared first so reading a second file leaves no values from the first.
        values.clear();
        for (String tag : TAGS) {
            values.put(tag, inFile.getAttribute(tag));
        }
    }

    public void dump() {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            DebugBox.out("EXIF " + entry.getKey() + "=" + entry.getValue());
        }
    }

    public ExifInterface getInFile() {
        return inFile;
    }
}
