/*
 * Static helpers that ask the Android system about the calling app and device: the device and
 * version names, permission and network checks, whether the app is in the foreground, and the
 * SHA-1 fingerprint of a package's signing certificate. None keeps state, and each call queries
 * the framework afresh through the Context it is given. Lookups that fail return null. The
 * reflective cache clearing and the digest steps log failures through DebugBox instead of
 * throwing.
 */
package com.selmetec.mookieapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.List;

public class SysBox {

    // "Manufacturer Model", or only the model when it already starts with the manufacturer
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison ignores case: manufacturer "abc" with model "ABC 5" gives "ABC 5", while
        // model "5" gives "abc 5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask only for the basic package info, which is enough to read versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Uri getUriFromFile(File file) {
        return Uri.fromFile(file);
    }

    public static boolean hasLocationPermission(Context context) {
        // Either the fine or the coarse location grant counts as permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // true unless one of this app's processes is in the foreground
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list is treated as background, so the method returns true.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes at foreground importance are checked, and such a process counts
                // if any package it hosts is this app's.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // drops the text lines the framework caches statically, which keep views of closed screens
    public static void clearTextLineCache() {
        try {
            // The field is private framework state, so it is reached by reflection. Any lookup,
            // access or cast failure lands in the catch, is logged, and leaves the cache as it
            // was.
            Field field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            field.setAccessible(true);
            Object[] cached = (Object[]) field.get(null);
            if (cached != null) {
                // Holds the array's monitor while every slot is set to null, so code synchronizing
                // on the same array sees it either before or after the clear.
                synchronized (cached) {
                    for (int i = 0; i < cached.length; i++) {
                        cached[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            DebugBox.out(e);
        }
    }

    // SHA-1 of the package's signing certificate as upper-case hex, or null
    public static String getSHA1(Context context, String packageName) {
        try {
            // GET_SIGNATURES is needed for the signatures array to be filled in. Only the first
            // certificate is hashed.
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // A SHA-1 digest is 20 bytes, so the result is 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X pads each byte to two digits: byte 10 becomes "0A", and a negative byte
                // such as -1 becomes "FF" rather than a signed value.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            DebugBox.out(e);
            return null;
        }
    }
}
