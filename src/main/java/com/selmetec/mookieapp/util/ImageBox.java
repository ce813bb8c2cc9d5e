/*
 * Loads images into views for each kind of picture the app shows, so screens ask for a use rather
 * than for scaling or caching settings. init must run before any load call.
 */
package com.selmetec.mookieapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Image loading for the app's screens; a url may also be a local file path.
 */
public interface ImageBox {

    /**
     * Reports whether a load into a view succeeded, without handing over the image.
     */
    interface LoadCallback {
        void onSuccess();

        void onError();
    }

    /**
     * For loads with no view: onPrepare gets the placeholder when loading starts, then onSuccess
     * gets the decoded bitmap or onError the error drawable.
     */
    interface LoadTargetCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Drawable errorDrawable);

        void onPrepare(Drawable placeHolderDrawable);
    }

    /**
     * diskCache decides whether remote images are kept on disk between loads.
     */
    void init(Context context, boolean diskCache);

    void clearMemoryCache();

    void loadArticleCoverImage(String url, ImageView view);

    void loadArticleImage(String url, ImageView view);

    void loadUserProfileImage(String url, ImageView view);

    void loadUserProfileImageCircleView(String url, ImageView view, LoadCallback callback);

    void loadVendorImage(String url, ImageView view);

    void loadVendorCoverImage(String url, ImageView view, int placeholder);

    void loadProductCoverImage(String url, ImageView view);

    void loadProductCoverImage(String url, ImageView view, int placeholder);

    void loadDogProfileImage(String url, ImageView view, int placeholder);

    void loadDogProfileImageThumb(String url, ImageView view, int placeholder);

    void loadDogProfileImageCover(String url, ImageView view, int placeholder, LoadCallback callback);

    /**
     * placeholder is a drawable resource id; ImageBoxGlide takes 0 as no placeholder.
     */
    void loadStoryImage(String url, ImageView view, int placeholder, LoadCallback callback);

    void loadStoryThumbImage(String url, ImageView view, int placeholder);

    void loadYoutubeThumbImage(String url, ImageView view, int placeholder);

    void loadImageFullscreen(String url, ImageView view, LoadCallback callback);

    /**
     * Decodes to width by height pixels and returns the bitmap through the callback instead of
     * placing it in a view.
     */
    void loadImageMapIcon(String url, int placeholder, int width, int height, LoadTargetCallback callback);
}
