/*
 * Implements ImageBox with Glide, giving each image use a scaling mode, caching rules and an
 * optional placeholder. Every load builds its options through options(), then goes through load()
 * into a view, except the map icon load, which decodes a bitmap for a callback. init must run
 * first, since options() and the map icon load use the stored settings and context.
 */
package com.selmetec.mookieapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selmetec.mookieapp.R;

/**
 * ImageBox on Glide. Local file paths skip the caches, as crop results are rewritten under the
 * same name.
 */
public class ImageBoxGlide implements ImageBox {
    static {
        // The screens set their own tags on image views; Glide keeps its request under an id.
        ViewTarget.setTagId(R.id.glideRequest);
    }

    /**
     * Application context from init, used for cache clearing and for the map icon load.
     */
    private Context context;
    private boolean diskCache;

    @Override
    public void init(Context context, boolean diskCache) {
        // The application context outlives any activity, so holding it here does not keep a screen
        // alive.
        this.context = context.getApplicationContext();
        this.diskCache = diskCache;
    }

    @Override
    public void clearMemoryCache() {
        // Glide requires this on the main thread.
        Glide.get(context).clearMemory();
    }

    /**
     * A url starting with "/" is a local file and skips both caches; a remote url skips only the
     * disk cache when diskCache is false. A null url follows the remote branch.
     */
    private RequestOptions options(String url, int placeholder) {
        RequestOptions options = new RequestOptions();
        if (url != null && url.startsWith("/")) {
            options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        } else if (!diskCache) {
            options = options.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        // Zero means no placeholder; otherwise the same drawable shows while loading and on
        // failure.
        return placeholder == 0 ? options : options.placeholder(placeholder).error(placeholder);
    }

    private void load(String url, final ImageView view, RequestOptions options, final LoadCallback callback) {
        // Glide.with(view) ties the request to the lifecycle of whatever hosts the view.
        RequestBuilder<Drawable> request = Glide.with(view).load(url).apply(options);
        if (callback != null) {
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    callback.onError();
                    // Returning false lets Glide still put the error drawable into the view.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Glide puts the image into the view after this returns; the callers measure it there.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                    // Returning false lets Glide set the image itself; the posted callback then
                    // runs after that.
                    return false;
                }
            });
        }
        // Starting a load into a view cancels any earlier request on the same view, so recycled
        // views do not show stale images.
        request.into(view);
    }

    private void loadCropped(String url, ImageView view, int placeholder) {
        // Center crop fills the view and cuts off the overflow, with no success or error callback.
        load(url, view, options(url, placeholder).centerCrop(), null);
    }

    @Override
    public void loadArticleCoverImage(String url, ImageView view) {
        loadCropped(url, view, 0);
    }

    @Override
    public void loadArticleImage(String url, ImageView view) {
        loadCropped(url, view, 0);
    }

    @Override
    public void loadUserProfileImage(String url, ImageView view) {
        loadCropped(url, view, 0);
    }

    // circle views cannot show Glide's cross-fade drawable, so it is turned off
    @Override
    public void loadUserProfileImageCircleView(String url, ImageView view, LoadCallback callback) {
        // Same as the cropped loads but with a callback, and the image is set directly with no
        // fade.
        load(url, view, options(url, 0).centerCrop().dontAnimate(), callback);
    }

    @Override
    public void loadVendorImage(String url, ImageView view) {
        loadCropped(url, view, 0);
    }

    @Override
    public void loadVendorCoverImage(String url, ImageView view, int placeholder) {
        loadCropped(url, view, placeholder);
    }

    @Override
    public void loadProductCoverImage(String url, ImageView view) {
        loadCropped(url, view, 0);
    }

    @Override
    public void loadProductCoverImage(String url, ImageView view, int placeholder) {
        loadCropped(url, view, placeholder);
    }

    @Override
    public void loadDogProfileImage(String url, ImageView view, int placeholder) {
        loadCropped(url, view, placeholder);
    }

    @Override
    public void loadDogProfileImageThumb(String url, ImageView view, int placeholder) {
        loadCropped(url, view, placeholder);
    }

    @Override
    public void loadDogProfileImageCover(String url, ImageView view, int placeholder, LoadCallback callback) {
        load(url, view, options(url, placeholder).centerCrop(), callback);
    }

    @Override
    public void loadStoryImage(String url, ImageView view, int placeholder, LoadCallback callback) {
        // Fit center keeps the whole image visible inside the view, unlike the cropped loads.
        load(url, view, options(url, placeholder).fitCenter(), callback);
    }

    @Override
    public void loadStoryThumbImage(String url, ImageView view, int placeholder) {
        loadCropped(url, view, placeholder);
    }

    @Override
    public void loadYoutubeThumbImage(String url, ImageView view, int placeholder) {
        loadCropped(url, view, placeholder);
    }

    @Override
    public void loadImageFullscreen(String url, ImageView view, LoadCallback callback) {
        load(url, view, options(url, 0).fitCenter(), callback);
    }

    @Override
    public void loadImageMapIcon(String url, int placeholder, int width, int height, final LoadTargetCallback callback) {
        // Bound to the application context, so the load is not cancelled with any screen; the
        // bitmap is decoded to width by height.
        Glide.with(context).asBitmap().load(url).apply(options(url, placeholder).centerCrop()).into(new CustomTarget<Bitmap>(width, height) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                // Receives null when the load was asked with placeholder 0.
                callback.onPrepare(placeholder);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                callback.onSuccess(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                callback.onError(errorDrawable);
            }

            // No view holds the bitmap, so there is nothing to clear here.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }
}
