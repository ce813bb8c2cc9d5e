/*
 * Models a pack with its name, description, language, flags, location and cover image; fromJSON
 * builds it from server JSON, and the copy constructor builds it from another pack. Parsing maps
 * integer flags to booleans, builds a GeoLocation only when both coordinates are present, and
 * resolves the cover URL through MookieApp.getUrl. It returns null on JSONException.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.util.JsonBox;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Pack extends BaseObject implements Serializable {

    private String name;
    private String description;
    private String language;
    /**
     * True only until fromJSON runs, which sets it from is_visible and makes it false when that
     * key is missing.
     */
    private boolean visible = true;
    private boolean postAllowed;
    /**
     * Free-text place name from the location key, kept apart from the coordinate-based location
     * field.
     */
    private String locationText;
    private GeoLocation location;
    private String imageCoverUrl;

    public Pack() {
    }

    /**
     * Field-by-field copy through the getters; the GeoLocation object is shared, not duplicated.
     */
    public Pack(Pack other) {
        super(other);
        this.setName(other.getName());
        this.setDescription(other.getDescription());
        this.setLanguage(other.getLanguage());
        this.setVisible(other.isVisible());
        this.setPostAllowed(other.isPostAllowed());
        this.setLocationText(other.getLocationText());
        this.setLocation(other.getLocation());
        this.setImageCoverUrl(other.getImageCoverUrl());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPostAllowed() {
        return postAllowed;
    }

    public void setPostAllowed(boolean postAllowed) {
        this.postAllowed = postAllowed;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    public String getImageCoverUrl() {
        return imageCoverUrl;
    }

    public void setImageCoverUrl(String imageCoverUrl) {
        this.imageCoverUrl = imageCoverUrl;
    }

    /**
     * Callers must handle a null result, since any JSON error discards the pack.
     */
    public static Pack fromJSON(JSONObject json) {
        Pack pack = new Pack();

        try {
            pack.initFromJSON(json);

            pack.setName(JsonBox.jsonGetString(json, "name", null));
            pack.setDescription(JsonBox.jsonGetString(json, "description", null));
            pack.setLanguage(JsonBox.jsonGetString(json, "language", null));
            // Both flags are true only for the integer 1; a missing key or any other value yields
            // false.
            pack.setVisible(JsonBox.jsonGetInt(json, "is_visible", 0) == 1);
            pack.setPostAllowed(JsonBox.jsonGetInt(json, "is_post_allowed", 0) == 1);
            pack.setLocationText(JsonBox.jsonGetString(json, "location", null));

            // NaN marks a missing coordinate, so a pack with a latitude but no longitude, or with
            // neither, keeps a null location.
            final double latitude = JsonBox.jsonGetDouble(json, "latitude", Double.NaN);
            final double longitude = JsonBox.jsonGetDouble(json, "longitude", Double.NaN);
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                final GeoLocation location = new GeoLocation(latitude, longitude);
                pack.setLocation(location);
            }

            pack.setImageCoverUrl(MookieApp.getUrl(JsonBox.jsonGetString(json, "image_cover_url", null)));

        } catch (JSONException e) {
            // The partly built pack is dropped so that callers never receive a half-filled object.
            ThrowableExtension.printStackTrace(e);
            pack = null;
        }

        return pack;
    }
}
