/*
 * Holds a YouTube video id and title read from JSON, derives a thumbnail URL from the id, and
 * writes the id and title back out as a JSON string.
 */
package com.selmetec.mookieapp.model.data;

import android.text.TextUtils;

import com.selmetec.mookieapp.util.JsonBox;
import com.selmetec.mookieapp.util.YoutubeBox;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideo implements Serializable {
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String toJsonString() {
        String ret = null;
        // Returns null when the id is null or empty. The title is added only when it is non-empty,
        // and both values are escaped by JSONObject.quote; id abc with an empty title gives
        // {"videoId":"abc"}.
        if (!TextUtils.isEmpty(id)) {
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            builder.append("\"videoId\":").append(JSONObject.quote(id));
            if (!TextUtils.isEmpty(title)) {
                builder.append(", ");
                builder.append("\"title\":").append(JSONObject.quote(title));
            }
            builder.append('}');
            ret = builder.toString();
        }
        return ret;
    }

    public void initFromJSON(JSONObject obj) throws JSONException {
        setId(JsonBox.jsonGetString(obj, "videoId", null));
        setTitle(JsonBox.jsonGetString(obj, "title", null));
        // Must run after setId because the URL is derived from the id just read. thumbUrl has no
        // setter, so this is the only place it is set.
        thumbUrl = YoutubeBox.getThumbUrl(id);
    }

    private String id;
    private String title;
    private String thumbUrl;
}
