// Stand-in for android-crop's Crop: picks an image and starts CropImageActivity with the source, output and crop settings.
package com.soundcloud.android.crop;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {
    static final String ASPECT_X = "aspect_x";
    static final String ASPECT_Y = "aspect_y";
    static final String MAX_X = "max_x";
    static final String MAX_Y = "max_y";

    private final Intent cropIntent = new Intent();

    private Crop(Uri source, Uri destination) {
        cropIntent.setData(source);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop asSquare() {
        cropIntent.putExtra(ASPECT_X, 1);
        cropIntent.putExtra(ASPECT_Y, 1);
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        cropIntent.putExtra(MAX_X, width);
        cropIntent.putExtra(MAX_Y, height);
        return this;
    }

    public void start(Context context, Fragment fragment, int requestCode) {
        cropIntent.setClass(context, CropImageActivity.class);
        fragment.startActivityForResult(cropIntent, requestCode);
    }

    public static void pickImage(Context context, Fragment fragment, int requestCode) {
        // Context goes unused here, so when no app handles ACTION_GET_CONTENT the
        // ActivityNotFoundException reaches the caller; android-crop catches it and shows a toast
        // instead.
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
    }
}
