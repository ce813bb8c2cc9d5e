/*
 * Holds one post's content (text, full and thumbnail image URLs, a location with its text label,
 * publish time, an optional YouTube video, comments and a visibility flag). Text is only ever
 * assigned through setTextContent, which rebuilds urlList from it, so urlList must exist before
 * the first text is set. fromJSON builds a Post from a server object and returns null when a
 * JSONException escapes its outer steps.
 */
package com.selmetec.mookieapp.model.data;

import android.text.TextUtils;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.JsonBox;
import com.selmetec.mookieapp.util.StringBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Post extends BaseObject implements Serializable {

    private String textContent;
    private String imageContentUrl;
    private String imageContentThumbUrl;
    private GeoLocation location;
    private String locationText;
    private Timestamp publishedAt;
    private YoutubeVideo youtubeVideo;
    private boolean visible;
    private List<Comment> commentList;

    private List<String> urlList;

    /**
     * New posts are visible and start with empty comment and URL lists; textContent stays null, so
     * no URL extraction runs here.
     */
    public Post() {
        visible = true;
        commentList = new ArrayList<>();
        urlList = new ArrayList<>();
    }

    /**
     * The comment list is copied into a new list, while the location, timestamp and video objects
     * are shared by reference with the source post.
     */
    public Post(Post post) {
        super(post);
        // Must exist before setTextContent() updates it
        urlList = new ArrayList<>();
        setTextContent(post.getTextContent());
        setImageContentUrl(post.getImageContentUrl());
        setImageContentThumbUrl(post.getImageContentThumbUrl());
        setLocation(post.getLocation());
        setLocationText(post.getLocationText());
        setVisible(post.isVisible());
        setPublishedAt(post.getPublishedAt());
        setYoutubeVideo(post.getYoutubeVideo());
        setCommentList(post.getCommentList());
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
        updateUrls();
    }

    /**
     * Empty or null text clears the current list in place, so a list earlier returned by
     * getUrlList empties as well; other text replaces the field with the list
     * StringBox.extractUrls returns, leaving any earlier returned list unchanged.
     */
    private void updateUrls() {
        if (TextUtils.isEmpty(textContent)) {
            urlList.clear();
        } else {
            urlList = StringBox.extractUrls(textContent);
        }
    }

    public String getImageContentUrl() {
        return imageContentUrl;
    }

    public void setImageContentUrl(String imageContentUrl) {
        this.imageContentUrl = imageContentUrl;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Timestamp getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Timestamp publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setYoutubeVideo(YoutubeVideo youtubeVideo) {
        this.youtubeVideo = youtubeVideo;
    }

    public YoutubeVideo getYoutubeVideo() {
        return youtubeVideo;
    }

    public List<Comment> getCommentList() {
        return commentList;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this post; a null argument
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setCommentList(List<Comment> commentList) {
        this.commentList = new ArrayList<>(commentList);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("[POST]\n");
        if (hasLocation()) {
            buffer.append(" . location [lat,long] = ").append(getLocation().getLatitude()).append(",")
                    .append(getLocation().getLongitude());
            buffer.append('\n');
        }
        if (getImageContentUrl() != null && !getImageContentUrl().isEmpty()) {
            buffer.append(" . image [url] = ").append(getImageContentUrl());
            buffer.append('\n');
        }
        if (getTextContent() != null && !getTextContent().isEmpty()) {
            buffer.append(" . text = ").append(getTextContent());
            buffer.append('\n');
        }
        return buffer.toString();
    }

    public boolean hasLocation() {
        // A non-null location must also report coordinates, otherwise the post counts as having no
        // location.
        return (getLocation() != null && getLocation().hasCoordinates());
    }

    public static Post fromJSON(JSONObject obj) {
        Post post = new Post();
        try {
            post.initFromJSON(obj);
            // Only an is_visible of exactly 1 makes the post visible; 0, which is the passed
            // default, or any other value such as 2 hides it.
            post.setVisible(JsonBox.jsonGetInt(obj, "is_visible", 0) == 1);
            post.setPublishedAt(Timestamp.from(JsonBox.jsonGetLong(obj, "published_at", 0)));
            post.setTextContent(JsonBox.jsonGetString(obj, "text_content", null));
            post.setImageContentUrl(MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_content_url", null)));
            post.setImageContentThumbUrl(MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_content_thumb_url", null)));
            post.setLocationText(JsonBox.jsonGetString(obj, "location", null));

            // NaN is passed as the default; location is set only when neither coordinate is NaN,
            // so a valid latitude with a NaN longitude leaves location null and hasLocation false.
            double latitude = JsonBox.jsonGetDouble(obj, "latitude", Double.NaN);
            double longitude = JsonBox.jsonGetDouble(obj, "longitude", Double.NaN);
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                GeoLocation location = new GeoLocation(latitude, longitude);
                post.setLocation(location);
            }

            // The video arrives as a JSON string nested in the post; a parse failure there is only
            // logged and skips the video, keeping the rest of the post.
            String strYoutubeVideo = JsonBox.jsonGetString(obj, "youtube_video", null);
            if (!TextUtils.isEmpty(strYoutubeVideo)) {
                try {
                    JSONObject jsonYoutubeVideo = new JSONObject(strYoutubeVideo);
                    YoutubeVideo video = new YoutubeVideo();
                    video.initFromJSON(jsonYoutubeVideo);
                    post.setYoutubeVideo(video);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from the outer steps discards the partly built post; Story.fromJSON
            // drops such null posts.
            post = null;
        }
        return post;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public String getImageContentThumbUrl() {
        return imageContentThumbUrl;
    }

    public void setImageContentThumbUrl(String imageContentThumbUrl) {
        this.imageContentThumbUrl = imageContentThumbUrl;
    }
}
