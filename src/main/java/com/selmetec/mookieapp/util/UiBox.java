/*
 * Static helpers for screens: an alert that hands focus back to a view, saving a shown image or
 * rotating an image file, hiding the soft keyboard, choosing a fragment manager, relative dates,
 * scrolling and a screen-size check. Each works only on the objects it is passed, plus system
 * services from the given Context, and keeps no state. The image helpers write files, either a
 * temp file from FileBox for sharing or the source path itself when rotating. They log IO failures
 * through DebugBox instead of throwing.
 */
package com.selmetec.mookieapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UiBox {

    // shows the message and moves the focus to the view it is about when dismissed
    public static void alertOnView(Context context, String title, int icon, final View view, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null title or a zero icon leaves that part of the dialog unset.
        if (title != null) {
            builder.setTitle(title);
        }
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.setMessage(message);
        // Only the OK button moves the focus. Closing the dialog any other way leaves the focus
        // where it was.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                view.requestFocus();
            }
        });
        builder.show();
    }

    // writes the shown bitmap to a temp file for sharing; null when there is none
    public static Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // Only a bitmap-backed drawable can be saved. Any other drawable, or none at all, gives
        // null.
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        File file = FileBox.getTempFile(imageView.getContext(), true);
        if (file == null) {
            return null;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (IOException e) {
            DebugBox.out(e);
            return null;
        }
        return Uri.fromFile(file);
    }

    // map fragments declared in a fragment's layout are its children from API 17 on
    public static FragmentManager getMapFragmentManager(Fragment fragment) {
        // Before API 17 fragments have no child fragment manager, so the fragment's own manager is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return fragment.getChildFragmentManager();
        }
        return fragment.getFragmentManager();
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            hideSoftKeyboard(activity, view);
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token only identifies the window. The view passed in does not need to hold focus
        // itself.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * "just now", "5 min ago", "3 h ago", "yesterday", up to "6 days ago", then the date; withTime
     * adds the time of day to the date.
     */
    public static String humanFriendlyDate(long millis, boolean withTime) {
        // A time in the future gives a negative difference, which falls under "just now".
        long diff = System.currentTimeMillis() - millis;
        long minutes = diff / 60000L;
        if (minutes < 1) {
            return "just now";
        } else if (minutes < 60) {
            return minutes + " min ago";
        } else if (minutes < 24 * 60) {
            // Whole hours, rounded down: 150 minutes gives "2 h ago".
            return (minutes / 60) + " h ago";
        } else if (minutes < 2 * 24 * 60) {
            // This covers anything from 24 up to 48 hours before now, whatever the calendar day.
            return "yesterday";
        } else if (minutes < 7 * 24 * 60) {
            // Whole days, rounded down: 4,000 minutes gives "2 days ago" and 10,000 minutes gives
            // "6 days ago".
            return (minutes / (24 * 60)) + " days ago";
        }
        String pattern = withTime ? "MMM d, yyyy HH:mm" : "MMM d, yyyy";
        // From seven days on, the date is shown, with month names in the device's default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    // scrolls to the top once the layout is done
    public static void initialScrollTop(final ScrollView scrollView) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    public static boolean isXLargeTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, so its other flags cannot affect the
        // comparison.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static void listSmoothScroll(ListView list, int position, boolean smooth) {
        // With smooth, the list animates to the row. Otherwise setSelection jumps there at once.
        if (smooth) {
            list.smoothScrollToPosition(position);
        } else {
            list.setSelection(position);
        }
    }

    // rotates the image file in place, decoding it at no more than about width x height
    public static void rotateImage(String path, int width, int height, int degrees) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles while halving again would still leave both sides at or above the
        // target. For example, a 4000x3000 image with a 1000x1000 target stops at 2 and decodes at
        // 2000x1500.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded gives null and is left untouched.
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels, and for 90 or 270 degrees the width and height
        // swap.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            FileOutputStream out = new FileOutputStream(path);
            // The image is always written back as JPEG at quality 90 over the original path,
            // whatever format it had.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            DebugBox.out(e);
        }
    }
}
