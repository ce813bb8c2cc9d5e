/*
 * Builds YouTube thumbnail URLs, opens a video through a chain of fallbacks, and looks up a video
 * title through the YouTube Data API. The thumbnail helpers are pure string builders whose
 * one-argument forms default to https; the player launcher tries an in-app activity, then the
 * YouTube app, then a web URL; the title lookup makes a blocking network request and returns null
 * on I/O failure or when the first search result is not the requested video.
 */
package com.selmetec.mookieapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;

import java.io.IOException;

public class YoutubeBox {

    public YoutubeBox() {}

    public static String getThumbUrl(String videoId) {
        return getThumbUrl(videoId, true);
    }

    public static String getThumbUrl(String videoId, boolean useSsl) {
        String youtubeImageUrl;

        if (useSsl) {
            youtubeImageUrl = "https://";
        } else {
            youtubeImageUrl = "http://";
        }

        youtubeImageUrl += "img.youtube.com/vi/"+videoId+"/mqdefault.jpg";

        return youtubeImageUrl;
    }

    public static String getMaxResThumbUrl(String videoId) {
        return getMaxResThumbUrl(videoId, true);
    }

    public static String getMaxResThumbUrl(String videoId, boolean useSsl) {
        String youtubeImageUrl;

        if (useSsl) {
            youtubeImageUrl = "https://";
        } else {
            youtubeImageUrl = "http://";
        }

        youtubeImageUrl += "img.youtube.com/vi/"+videoId+"/maxresdefault.jpg";

        return youtubeImageUrl;
    }

    public static String getThumb4x3Url(String videoId) {
        return getThumb4x3Url(videoId, true);
    }

    public static String getThumb4x3Url(String videoId, boolean useSsl) {
        String youtubeImageUrl;

        if (useSsl) {
            youtubeImageUrl = "https://";
        } else {
            youtubeImageUrl = "http://";
        }

        youtubeImageUrl += "img.youtube.com/vi/"+videoId+"/hqdefault.jpg";

        return youtubeImageUrl;
    }

    /**
     * Each attempt returns as soon as startActivity succeeds; the first two swallow any exception
     * and move on, but the final web attempt is not caught, so its failure reaches the caller. The
     * in-app activity gets the id under the extra "videoId", the YouTube app under "VIDEO_ID".
     */
    public static void startYoutubePlayerActivity(final Activity activity, final String videoId, Class youtubePlayerActivityClass) {
        // Try app activity
        try {
            Intent intent = new Intent(activity, youtubePlayerActivityClass);
            intent.putExtra("videoId", videoId);
            activity.startActivity(intent);
            return;
        } catch (Exception ex) {
            // Fall through to the Youtube app
        }

        // Try Youtube
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            intent.putExtra("VIDEO_ID", videoId);
            activity.startActivity(intent);
            return;
        } catch (Exception ex) {
            // Fall through to the web
        }

        String url = "https://youtube.com/watch?v=" + videoId;

        // Try Web
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Do a lookup for the Youtube video title
     */
    public static String getYoutubeVideoTitle(final Context context, final String apiKey, final String videoId) {
        // This object is used to make YouTube Data API requests.
        HttpTransport httpTransport = new NetHttpTransport();
        // Each call builds a new transport and client; the initializer adds the app's package name
        // and the value SysBox.getSHA1 returns for it as headers on every request, which lets the
        // API check a key restricted to Android apps.
        JsonFactory jsonFactory = new GsonFactory();

        YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                String packageName = context.getPackageName();
                request.getHeaders().set("X-Android-Package", packageName);
                String SHA1 = SysBox.getSHA1(context, packageName);
                request.getHeaders().set("X-Android-Cert", SHA1);
            }
        }).setApplicationName("youtube-cmdline-search-sample").build();

        try {
            // Define the API request for retrieving search results.
            YouTube.Search.List search = youtube.search().list("id,snippet");

            // Set API query parameters
            search.setKey(apiKey);
            // Searches using the video id as free text and considers only the first result. That
            // result is used only when its id matches videoId.
            search.setQ(videoId);

            // Call the API.
            SearchListResponse searchResponse = search.execute();

            // Every level is null-checked, so a missing field anywhere in the response leads to
            // the null return rather than an exception.
            if (searchResponse != null
                    && (searchResponse.getItems() != null)
                    && (searchResponse.getItems().size() > 0)) {
                SearchResult searchResult = searchResponse.getItems().get(0);

                if (searchResult != null) {
                    ResourceId rId = searchResult.getId();
                    if (rId != null) {
                        if (rId.getKind() != null) {
                            // Confirm video
                            if (rId.getKind().equals("youtube#video")
                                    && rId.getVideoId() != null && rId.getVideoId().equals(videoId)) {
                                SearchResultSnippet snippet = searchResult.getSnippet();
                                if (snippet != null) {
                                    return searchResult.getSnippet().getTitle();
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Network or API I/O errors are printed and fall through to the null return.
            e.printStackTrace();
        }

        return null;
    }
}
