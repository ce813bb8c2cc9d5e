/*
 * Builds ACTION_SEND intents for sharing articles, dog profiles and stories, either as plain link
 * shares for the system to route or as intents pinned to one social app. Every builder first reads
 * the item's share URL and returns null when it is empty, then adds text extras and sets the MIME
 * type; the app-specific builders also attach an optional image through addImageUriToIntent and
 * call resolveSharePackage, returning null when that app is not installed. Callers pass a non-null
 * result to startActivity, which turns launch failures into a toast.
 */
package com.selmetec.mookieapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;

import java.io.File;
import java.util.List;

public class ShareBox {

    /**
     * resolveSharePackage matches these as substrings, so any installed package whose name
     * contains one of these values counts as that service.
     */
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String PINTEREST_PACKAGE = "com.pinterest";

    // Articles - links only
    public static Intent getArticleLinkShareIntent(Article article) {
        // Callers must check for null before launching; otherwise the text is the title, a space
        // and the URL, and with no target package the system picks the handling app.
        String shareUrl = article.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, article.getTitle() + " " + shareUrl);
        sharingIntent.setType("text/plain");

        return sharingIntent;
    }

    // DogProfile
    public static Intent getDogProfileLinkShareIntent(DogProfile dogProfile) {
        // The dog's name appears in both the subject and the body, with the URL placed after a
        // blank line.
        String shareUrl = dogProfile.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + dogProfile.getName() + " at MookieApp");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out "+dogProfile.getName()+"'s timeline at MookieApp:\n\n" + shareUrl);
        sharingIntent.setType("text/plain");

        return sharingIntent;
    }

    // Stories - links only
    public static Intent getStoryLinkShareIntent(Story story) {
        // The name is read through story.getDogProfile(), so if that returns null the call throws
        // instead of returning null.
        String shareUrl = story.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + story.getDogProfile().getName() + "'s story at MookieApp");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out "+ story.getDogProfile().getName() +"'s story at MookieApp:\n\n" + shareUrl);
        sharingIntent.setType("text/plain");

        return sharingIntent;
    }

    public static Intent getStoryShareToTwitterIntent(Context context, Story story, Uri imagePath) {
        String shareUrl = story.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        if (story.hasTextContent()) {
            String textContent = story.getTextContent();
            if (story.getTextContent().length() > 200) {
                textContent += "...";
            }
            sharingIntent.putExtra(Intent.EXTRA_TEXT, textContent + "\n\n" + shareUrl);
        }

        // When attaching fails the intent keeps text/plain, so a missing image file still yields a
        // text-only share.
        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "*/*";
            }
        }

        sharingIntent.setType(intentType);
        boolean resolved = resolveSharePackage(context, TWITTER_PACKAGE, sharingIntent);

        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    public static Intent getStoryShareToFacebookIntent(Context context, Story story, Uri imagePath) {
        String shareUrl = story.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        if (story.hasTextContent()) {
            String textContent = story.getTextContent();
            if (story.getTextContent().length() > 200) {
                textContent += "...";
            }
            sharingIntent.putExtra(Intent.EXTRA_TEXT, textContent + "\n\n" + shareUrl);
        }
        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "image/*";
            }
        }

        sharingIntent.setType(intentType);
        boolean resolved = resolveSharePackage(context, FACEBOOK_PACKAGE, sharingIntent);

        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    /**
     * Unlike the other story builders, the story's own text is never included; a fixed phrase with
     * the URL goes into EXTRA_TITLE.
     */
    public static Intent getStoryShareToInstagramIntent(Context context, Story story, Uri imagePath) {
        String shareUrl = story.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        sharingIntent.putExtra(Intent.EXTRA_TITLE, "Check out the story on MookieApp: " + shareUrl);

        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "image/*";
            }
        }
        sharingIntent.setType(intentType);

        boolean resolved = resolveSharePackage(context, INSTAGRAM_PACKAGE, sharingIntent);
        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    /**
     * Story text and URL go under the Pinterest-specific extra key instead of EXTRA_TEXT, and only
     * when the story has text.
     */
    public static Intent getStoryShareToPinterestIntent(Context context, Story story, Uri imagePath) {
        String shareUrl = story.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        if (story.hasTextContent()) {
            String textContent = story.getTextContent();
            sharingIntent.putExtra("com.pinterest.EXTRA_DESCRIPTION", textContent + "\n\n" + shareUrl);
        }

        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "image/*";
            }
        }
        sharingIntent.setType(intentType);

        boolean resolved = resolveSharePackage(context, PINTEREST_PACKAGE, sharingIntent);
        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    // Dog Profile
    public static Intent getDogProfileShareToTwitterIntent(Context context, DogProfile dogProfile, Uri imagePath) {
        // Profile builders always add a fixed text with the name and URL, so unlike stories the
        // intent always carries text; the resolve and null rules match the story versions.
        String shareUrl = dogProfile.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        String textContent = "Check out " + dogProfile.getName() + "'s timeline";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, textContent + "\n" + shareUrl);

        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "*/*";
            }
        }

        sharingIntent.setType(intentType);
        boolean resolved = resolveSharePackage(context, TWITTER_PACKAGE, sharingIntent);

        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    public static Intent getDogProfileShareToFacebookIntent(Context context, DogProfile dogProfile, Uri imagePath) {
        String shareUrl = dogProfile.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        String textContent = "Check out " + dogProfile.getName() + "'s timeline";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, textContent + "\n" + shareUrl);
        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "image/*";
            }
        }

        sharingIntent.setType(intentType);
        boolean resolved = resolveSharePackage(context, FACEBOOK_PACKAGE, sharingIntent);

        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    public static Intent getDogProfileShareToInstagramIntent(Context context, DogProfile dogProfile, Uri imagePath) {
        String shareUrl = dogProfile.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        String textContent = "Check out " + dogProfile.getName() + "'s timeline";
        sharingIntent.putExtra(Intent.EXTRA_TITLE, textContent + "\n" + shareUrl);
        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "image/*";
            }
        }

        sharingIntent.setType(intentType);
        boolean resolved = resolveSharePackage(context, INSTAGRAM_PACKAGE, sharingIntent);
        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    public static Intent getDogProfileShareToPinterestIntent(Context context, DogProfile dogProfile, Uri imagePath) {
        String shareUrl = dogProfile.getShareUrl();

        if (TextUtils.isEmpty(shareUrl)) {
            return null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String intentType = "text/plain";

        String textContent = "Check out " + dogProfile.getName() + "'s timeline";
        sharingIntent.putExtra("com.pinterest.EXTRA_DESCRIPTION", textContent + "\n\n" + shareUrl);
        if (imagePath != null) {
            if (addImageUriToIntent(sharingIntent, imagePath) != null) {
                intentType = "image/*";
            }
        }

        sharingIntent.setType(intentType);
        boolean resolved = resolveSharePackage(context, PINTEREST_PACKAGE, sharingIntent);
        if (resolved) {
            return sharingIntent;
        } else {
            return null;
        }
    }

    /**
     * Asks the package manager for activities that can handle the intent as currently built, type
     * included, and takes the first whose package name contains desiredPackageName, pinning the
     * intent to it with setPackage. Mutates the intent passed in; returns false and leaves the
     * package unset when no entry matches or the list is empty.
     */
    private static boolean resolveSharePackage(Context context, String desiredPackageName,
                                                  Intent sharingIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lract = pm.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for (ResolveInfo ri : lract) {
            if (ri.activityInfo.packageName.contains(desiredPackageName)) {
                sharingIntent.setPackage(ri.activityInfo.packageName);
                resolved = true;
                break;
            }
        }

        return resolved;

    }

    /**
     * Returns the given intent when the image is attached and null when it is not; assigning null
     * only changes the local variable, so the caller's intent stays usable as text-only. From
     * Android N the file path becomes a content URI through FileProvider with the fixed authority,
     * which has to match a provider the app declares; earlier versions pass the URI unchanged and
     * add the read-grant flag.
     */
    private static Intent addImageUriToIntent(Intent sharingIntent, Uri imagePath) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getPath() keeps only the path part of the URI, so this branch works from a local
            // file path.
            File imageFile = new File(imagePath.getPath());

            if (!imageFile.exists()) {
                sharingIntent = null;
            } else {
                Uri imageUri = FileProvider.getUriForFile(MookieApp.get(),
                        "com.mookieapp.fileprovider", imageFile);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        } else {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return sharingIntent;
    }

    /**
     * Any exception from the launch, such as no app handling the intent, is printed and shown as a
     * short toast through the application context instead of reaching the caller.
     */
    public static void startActivity(Activity activity, Intent sharingIntent) {
        try {
            activity.startActivity(sharingIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(MookieApp.get(), "Unable to share at the moment.", Toast.LENGTH_SHORT).show();
        }
    }
}
