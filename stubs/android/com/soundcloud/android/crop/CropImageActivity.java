// Stand-in for android-crop's CropImageActivity: crops the source to the centred aspect, scales to the max size and writes a JPEG to the output.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            // No crop screen is shown and no EXIF rotation is applied: the centred region is cut
            // at once. android-crop lets the user move and confirm the crop box.
            Bitmap cropped = crop(intent.getData(), intent.getIntExtra(Crop.ASPECT_X, 0), intent.getIntExtra(Crop.ASPECT_Y, 0),
                    intent.getIntExtra(Crop.MAX_X, 0), intent.getIntExtra(Crop.MAX_Y, 0));
            OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output, "wt");
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (IOException | RuntimeException e) {
            // Any failure ends as RESULT_CANCELED with no data here, whereas android-crop reports
            // errors with Crop.RESULT_ERROR and the exception as an extra.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap crop(Uri source, int aspectX, int aspectY, int maxX, int maxY) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        int target = Math.max(maxX, maxY);
        options.inSampleSize = 1;
        while (target > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            w = Math.min(w, bitmap.getHeight() * aspectX / aspectY);
            h = w * aspectY / aspectX;
        }
        Matrix matrix = new Matrix();
        if (maxX > 0 && maxY > 0 && (w > maxX || h > maxY)) {
            float scale = Math.min((float) maxX / w, (float) maxY / h);
            matrix.setScale(scale, scale);
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h, matrix, true);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
