package com.selmetec.mookieapp.model.data.store;

import com.selmetec.mookieapp.model.data.BaseObject;
import com.selmetec.mookieapp.util.JsonBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product category; products are searched by its id.
 */
public class StoreCategory extends BaseObject {
    private String name;

    public String getName() {
        return name;
    }

    // null when a required field is missing
    public static StoreCategory fromJSON(JSONObject obj) {
        StoreCategory category = new StoreCategory();
        try {
            category.initFromJSON(obj);
            category.name = JsonBox.jsonGetString(obj, "name", null);
        } catch (JSONException e) {
            e.printStackTrace();
            category = null;
        }
        return category;
    }
}
