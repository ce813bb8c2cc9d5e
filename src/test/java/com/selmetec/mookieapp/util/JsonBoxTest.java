/*
 * Pins down how JsonBox reads typed values from a JSONObject. Getters that take a default fall
 * back to it when the key is absent or its value is JSON null, and getters without a default throw
 * JSONException in those cases.
 */
package com.selmetec.mookieapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonBoxTest {
    @Test
    public void defaultsStandInForMissingOrNullValues() throws JSONException {
        JSONObject obj = new JSONObject("{\"name\":null,\"id\":\"12\",\"lat\":1.5}");
        assertNull(JsonBox.jsonGetString(obj, "name", null));
        assertEquals("x", JsonBox.jsonGetString(obj, "nothing", "x"));
        // The string "12" is coerced to the int 12.
        assertEquals(12, JsonBox.jsonGetInt(obj, "id", 0));
        // A JSON null gives the default, here 0.
        assertEquals(0, JsonBox.jsonGetInt(obj, "name", 0));
        assertEquals(7L, JsonBox.jsonGetLong(obj, "nothing", 7L));
        assertEquals(1.5, JsonBox.jsonGetDouble(obj, "lat", Double.NaN), 0);
        assertEquals(Double.NaN, JsonBox.jsonGetDouble(obj, "lon", Double.NaN), 0);
        assertFalse(JsonBox.jsonGetBoolean(obj, "nothing", false));
    }

    @Test
    public void getterWithoutDefaultThrowsForMissingOrNullValues() throws JSONException {
        JSONObject obj = new JSONObject("{\"id\":5,\"created_at\":1500000000,\"followed_at\":null}");
        assertEquals(Integer.valueOf(5), JsonBox.jsonGetInt(obj, "id"));
        assertEquals(Long.valueOf(1500000000L), JsonBox.jsonGetLong(obj, "created_at"));
        // followed_at holds null and updated_at is absent; both must throw, and fail(key) names
        // the key if either does not.
        for (String key : new String[]{"followed_at", "updated_at"}) {
            try {
                JsonBox.jsonGetLong(obj, key);
                fail(key);
            } catch (JSONException expected) {
            }
        }
    }
}
