/*
 * Checks the share dialog on the story screen and on a dog profile. pick clicks the dialog entry
 * with a given text, and nextStarted then yields the intent that was sent. The first test checks
 * the plain-text send for a story and for a dog. The second registers an installed share app with
 * the package manager so that its entry is offered, then checks copying the link to the clipboard
 * and sending the image through the app's file provider.
 */
package com.selmetec.mookieapp.ui.story;

import static com.selmetec.mookieapp.ui.story.StoryViewTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Share a story or a dog. */
public class StoryShareTest extends MookieTestBase {
    /** Picks the share dialog's entry with this text. */
    static void pick(String entry) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry whose text matches is clicked; if none matches nothing happens, and the
        // later assertions fail.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(entry)) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void shareAStoryAndADog() throws Exception {
        loginWithDog("Ruby");
        Story story = postStory("Share me", false);
        // The dog is read back through the API while Ruby is logged in, giving the profile that
        // the dog share uses, short code included.
        DogProfile ruby = MookieApp.api().dogGet(String.valueOf(myDog().getObjectId()), null);
        loginWithDog("Jack");
        // Jack opens Ruby's story, so the share text names the story's dog rather than the
        // viewer's.
        StoryActivity a = open(story);
        a.findViewById(R.id.layoutStoryShareBtn).performClick();
        pick("SHARE TO OTHER APP...");
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Check out Ruby's story at MookieApp:\n\n" + story.getShareUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Opening the profile with the fetched Ruby makes the dog share name Ruby.
        DogProfileViewActivity p = started(DogProfileViewActivity.class, new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", ruby));
        shadowOf(p).clickMenuItem(R.id.menu_dog_profile_view_share);
        pick("SHARE TO OTHER APP...");
        sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The dog's link ends with its profile short code.
        assertEquals("Check out Ruby's timeline at MookieApp:\n\nhttps://petshare.example/d/" + ruby.getShortCode(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkGoesToTheClipboardAndAnImageToAnInstalledAppThroughTheFileProvider() throws Exception {
        // An activity under that package is added with an ACTION_SEND filter for image and text
        // types, so the package manager reports it as installed and the share dialog offers it.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        shadowOf(MookieApp.get().getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(MookieApp.get().getPackageManager()).addIntentFilterForActivity(facebook, filter);
        loginWithDog("Sadie");
        Story story = postStory("With a picture", true);
        StoryActivity a = open(story);
        ImageView image = a.findViewById(R.id.imgStoryImage);
        // The test waits until the story image has a click listener before any share is tried.
        waitFor(image::hasOnClickListeners);

        a.findViewById(R.id.layoutStoryShareBtn).performClick();
        pick("COPY LINK TO CLIPBOARD");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must be the story's share URL.
        assertEquals(story.getShareUrl(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.layoutStoryShareBtn).performClick();
        pick("SHARE TO FACEBOOK");
        Intent sent = nextStarted();
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertEquals("With a picture\n\n" + story.getShareUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the first 46 characters are compared, which cover the provider authority and the
        // external root, since the rest names a generated file.
        assertEquals("content://com.mookieapp.fileprovider/external/", uri.toString().substring(0, 46));
    }
}
