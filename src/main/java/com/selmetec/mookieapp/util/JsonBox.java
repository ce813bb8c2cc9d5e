/*
 * Reads typed values from an org.json object. The getters with a default never throw; the getters
 * without one throw JSONException when the key is missing or cannot be converted.
 */
package com.selmetec.mookieapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON getters: the ones with a default return it for a missing, null or unconvertible value; the
 * ones without throw JSONException instead.
 */
public class JsonBox {

    public static String jsonGetString(JSONObject obj, String key, String defaultValue) {
        // isNull is true for a missing key and for JSON null; without it optString would turn a
        // JSON null into the text "null".
        return obj.isNull(key) ? defaultValue : obj.optString(key, defaultValue);
    }

    public static int jsonGetInt(JSONObject obj, String key, int defaultValue) {
        // A numeric string converts too: "42" gives 42, and 3.9 is truncated to 3.
        return obj.optInt(key, defaultValue);
    }

    public static Integer jsonGetInt(JSONObject obj, String key) throws JSONException {
        // Throws when the key is missing or the value is not numeric; the int is boxed on return.
        return obj.getInt(key);
    }

    public static long jsonGetLong(JSONObject obj, String key, long defaultValue) {
        return obj.optLong(key, defaultValue);
    }

    public static Long jsonGetLong(JSONObject obj, String key) throws JSONException {
        return obj.getLong(key);
    }

    public static double jsonGetDouble(JSONObject obj, String key, double defaultValue) {
        return obj.optDouble(key, defaultValue);
    }

    public static boolean jsonGetBoolean(JSONObject obj, String key, boolean defaultValue) {
        // Also accepts the strings "true" and "false" in any letter case.
        return obj.optBoolean(key, defaultValue);
    }
}
