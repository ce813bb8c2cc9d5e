/*
 * Posts new stories under Robolectric and checks what reaches the server and, in one test, the
 * main screen's journal. Each test logs in with its own dog and usually grants the storage and
 * location permissions and sets a device position through the shadow LocationManager. The stories
 * start from the main screen's button, from share intents, or from the camera. Pickers are played
 * through helpers: photo writes JPEG files, runForResult and receive run a started activity and
 * return its result, and post clicks the post menu and reads the newest story back from the API.
 * yes and shownMessage deal with the latest dialog.
 */
package com.selmetec.mookieapp.ui.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.widgets.FullscreenImageTest;
import com.soundcloud.android.crop.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a new story. */
public class NewStoryTest extends MookieTestBase {

    /** Writes a JPEG photo (to the file, or a new one in the app's cache), with a GPS position in its EXIF if given (degrees north, east). */
    public static File photo(File file, int w, int h, int... gps) throws Exception {
        // With no file given, a new temp file is made in the app's cache directory, so that
        // callers can hand it on as a file Uri.
        if (file == null) {
            file = File.createTempFile("photo", ".jpg", MookieApp.get().getCacheDir());
        }
        // A solid blue ARGB bitmap of the requested size, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only gps[0] and gps[1] are read. Latitude is written as degrees with 30 minutes, and
        // longitude as whole degrees. For example, 46 and 6 are read back as 46.5 N and 6.0 E.
        if (gps.length > 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gps[0] + "/1,30/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gps[1] + "/1,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            // saveAttributes writes the EXIF into the JPEG that was already saved, so it has to
            // come after the compress.
            exif.saveAttributes();
        }
        return file;
    }

    /** Runs the screen's next started activity for a result (the crop, the place picker) and hands the result back. */
    static void runForResult(Activity host, Class<? extends Activity> cls) {
        // Takes the next intent the host started for a result, and checks that it goes to the
        // expected activity class before running it.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. It must finish itself
        // during that, or receive()'s check fails.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        receive(host, a);
    }

    static void receive(Activity host, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished activity's own intent serves as the request intent, so the host matches the
        // result to the request it made.
        shadowOf(host).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs what the host posted while handling the result, such as showing the cropped image.
        idle();
    }

    static void grant() {
        // Grants storage and fine location to the whole app at once, so neither button asks for
        // permission.
        shadowOf(MookieApp.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device reports its position. */
    static void deviceAt(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamps the fix with the current time, then reports it through the shadow LocationManager
        // for the GPS provider.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) MookieApp.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Story post(Activity a) throws Exception {
        // Posts through the menu and waits until the screen finishes. The API is then asked for at
        // most 1 of this dog's posts, and that one is taken to be the story just sent.
        shadowOf(a).clickMenuItem(R.id.action_new_story_post);
        waitFor(a::isFinishing);
        return MookieApp.api().storySearchDogPosts(null, myDog(), null, null, null, 1, false, false).get(0);
    }

    @Test
    public void fromTheMainScreensButtonATextPhotoAndPlaceStoryShowsInTheJournal() throws Exception {
        loginWithDog("Nova");
        grant();
        // The position the location button shows later, printed to four decimals.
        deviceAt(47.3769, 8.5417);
        Main2Activity main = started(Main2Activity.class, new Intent(MookieApp.get(), Main2Activity.class));
        main.findViewById(R.id.txtMainNewStoryBtn).performClick();
        // The main screen starts the new-story screen for a result, so the story's return is later
        // delivered back to main.
        NewStoryActivity a = started(NewStoryActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("Nova", text(a, R.id.txtNewStoryDogProfileName));
        ((EditText) a.findViewById(R.id.editNewStoryTextContent)).setText("Sand everywhere #beach");

        a.findViewById(R.id.layoutNewStoryAddGalleryImageBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the gallery's GET_CONTENT with a 1200 by 900 photo, and the screen then starts
        // the crop.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(null, 1200, 900))));
        runForResult(a, CropImageActivity.class);
        assertNotNull(((ImageView) a.findViewById(R.id.imgNewStoryImage)).getDrawable());

        a.findViewById(R.id.layoutNewStoryLocationBtn).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNewStoryMapHolder).getVisibility());
        // The place is the device's position, printed with four decimals.
        assertEquals("@ 47.3769, 8.5417", text(a, R.id.txtNewStoryLocation));
        Story story = post(a);
        // Hands the finished story screen's result to the main screen, which then shows the new
        // story.
        receive(main, a);

        ListView journal = ((PullToRefreshListView) main.findViewById(R.id.listJournal)).getRefreshableView();
        // The journal loads asynchronously. The first row after the header views must hold a
        // Story, and FullscreenImageTest.frame() must also return true.
        waitFor(() -> FullscreenImageTest.frame() && journal.getItemAtPosition(journal.getHeaderViewsCount()) instanceof Story);
        Story shown = (Story) journal.getItemAtPosition(journal.getHeaderViewsCount());
        assertEquals(story.getObjectId(), shown.getObjectId());
        assertEquals("Sand everywhere #beach", shown.getTextContent());
        assertEquals(47.3769, shown.getLocation().getLatitude(), 1e-6);
        // Reads the uploaded image over its URL. It comes back 768 by 768, although the source
        // photo was 1200 by 900.
        BufferedImage image = ImageIO.read(new URL(shown.getImageUrl()));
        assertEquals(768, image.getWidth());
        assertEquals(768, image.getHeight());
    }

    @Test
    public void asAShareTargetALinkAttachesItsVideoAndAPhotoBringsItsPlace() throws Exception {
        loginWithDog("Pixel");
        grant();
        // A plain-text share carrying a video link. The screen shows the link's video thumbnail
        // straight away, with no picker involved.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Watch https://youtu.be/dQw4w9WgXcQ");
        NewStoryActivity a = started(NewStoryActivity.class, share.setClass(MookieApp.get(), NewStoryActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNewStoryYoutubeThumbHolder).getVisibility());
        // The video id that the screen took from the link is the one stored on the story's first
        // post.
        assertEquals("dQw4w9WgXcQ", post(a).getPostList().get(0).getYoutubeVideo().getId());

        // A shared photo whose EXIF carries 46 N and 6 E. This test sets no device position, so
        // the place shown comes from the photo.
        share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo(null, 640, 480, 46, 6)));
        a = started(NewStoryActivity.class, share.setClass(MookieApp.get(), NewStoryActivity.class));
        runForResult(a, CropImageActivity.class);
        assertNotNull(((ImageView) a.findViewById(R.id.imgNewStoryImage)).getDrawable());
        // The 30 minutes that photo() writes make the latitude 46.5000.
        assertEquals("@ 46.5000, 6.0000", text(a, R.id.txtNewStoryLocation));
        Story story = post(a);
        assertEquals(46.5, story.getLocation().getLatitude(), 1e-6);
        assertEquals(6.0, story.getLocation().getLongitude(), 1e-6);
        assertNotNull(story.getImageUrl());
    }

    @Test
    public void aCameraPhotoAndMyPlaceFollowingTheDeviceUntilOneIsPickedOnTheMap() throws Exception {
        loginWithDog("Shutter");
        grant();
        deviceAt(40.0, 10.0);
        // The controller is kept so that the lifecycle can be stepped by hand around the map
        // picker.
        ActivityController<NewStoryActivity> c = Robolectric.buildActivity(NewStoryActivity.class, new Intent(MookieApp.get(), NewStoryActivity.class)).setup();
        NewStoryActivity a = c.get();
        a.findViewById(R.id.layoutNewStoryAddCameraImageBtn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output Uri. The test writes the photo to the matching file
        // under external storage, using the path after "/external/".
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length())), 800, 1000);
        // The camera result carries no data, because the photo is read from the output file.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        runForResult(a, CropImageActivity.class);
        assertNotNull(((ImageView) a.findViewById(R.id.imgNewStoryImage)).getDrawable());

        a.findViewById(R.id.layoutNewStoryLocationBtn).performClick();
        idle();
        // The position moves after the place was turned on, and the pick intent below carries the
        // new latitude, which shows the place follows the device.
        deviceAt(40.2, 10.2);
        ViewGroup maps = a.findViewById(R.id.mapContainer);
        StoryMapTest.touch(maps.getChildAt(0), 100, 60, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(40.2, ((GeoLocation) pick.getSerializableExtra("storyLocation")).getLatitude(), 1e-9);
        // Stopping the host as the picker covers it means that restart() and resume() below run
        // the screen's own resume path.
        c.pause().stop();
        NewStoryMapActivity picker = Robolectric.buildActivity(NewStoryMapActivity.class, pick).setup().get();
        StoryMapTest.touch(picker.findViewById(R.id.mapNewStoryMap), 150, 150, 0, 200);
        shadowOf(picker).clickMenuItem(R.id.action_new_story_map_select);
        receive(a, picker);
        c.restart().resume();
        idle();
        // After the resume there is still exactly one map view in the container, so resuming does
        // not add a second.
        assertEquals(1, maps.getChildCount());
        String picked = text(a, R.id.txtNewStoryLocation);
        // After the drag in the picker, the latitude differs from 40.2000 but still starts with
        // 40.20. The longitude stays 10.2000.
        assertTrue(picked, picked.startsWith("@ 40.20") && picked.endsWith(", 10.2000") && !picked.startsWith("@ 40.2000"));
        // A device move after a place has been picked no longer changes the story's place, as the
        // posted location shows.
        deviceAt(41.0, 11.0);
        Story story = post(a);
        assertEquals(10.2, story.getLocation().getLongitude(), 1e-6);
        assertTrue(story.getLocation().getLatitude() > 40.2 && story.getLocation().getLatitude() < 40.21);
    }

    @Test
    public void anEmptyStoryIsRefusedAPastedVideoAndThePlaceCanBeRemovedAndBackAsksFirst() throws Exception {
        loginWithDog("Blank");
        grant();
        deviceAt(45.0, 7.0);
        NewStoryActivity a = started(NewStoryActivity.class, new Intent(MookieApp.get(), NewStoryActivity.class));
        // Posting with no text, image or video is refused with a dialog, and the screen stays
        // open.
        shadowOf(a).clickMenuItem(R.id.action_new_story_post);
        assertEquals("You need to enter text, post an image or share Youtube video.", shownMessage());
        assertTrue(!a.isFinishing());

        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        EditText edit = a.findViewById(R.id.editNewStoryTextContent);
        // Pasting a video link leaves the text field empty and shows the video's thumbnail, so the
        // paste is taken as a video.
        edit.onTextContextMenuItem(android.R.id.paste);
        assertEquals("", edit.getText().toString());
        View thumb = a.findViewById(R.id.layoutNewStoryYoutubeThumbHolder);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // Tapping the thumbnail asks whether to remove the video. yes() confirms, and the
        // thumbnail is hidden.
        a.findViewById(R.id.imgNewStoryYoutubeThumb).performClick();
        yes();
        assertEquals(View.GONE, thumb.getVisibility());

        a.findViewById(R.id.layoutNewStoryLocationBtn).performClick();
        idle();
        // A second tap on the location button turns the place off again, and the map is hidden.
        a.findViewById(R.id.layoutNewStoryLocationBtn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutNewStoryMapHolder).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_new_story_post);
        // With the video and the place removed, the story is empty again, and nothing has reached
        // the server.
        assertEquals("You need to enter text, post an image or share Youtube video.", shownMessage());
        assertEquals(0, MookieApp.api().storySearchDogPosts(null, myDog(), null, null, null, 1, false, false).size());

        // Leaving an unsent story asks first, and the positive answer finishes the screen.
        a.onBackPressed();
        assertTrue(shownMessage().startsWith("Your story has not been sent yet."));
        yes();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutPermissionsTheButtonsAskAndAGrantCarriesOnWhileADenialSaysWhy() throws Exception {
        loginWithDog("Asker");
        // No permissions are granted here, so each button asks for one first.
        ActivityController<NewStoryActivity> c = Robolectric.buildActivity(NewStoryActivity.class, new Intent(MookieApp.get(), NewStoryActivity.class)).setup();
        NewStoryActivity a = c.get();
        a.findViewById(R.id.layoutNewStoryAddGalleryImageBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(MookieApp.get()).grantPermissions(asked.requestedPermissions);
        // The grant is made both in the app's shadow and in the callback, after which the gallery
        // picker goes ahead.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        a.findViewById(R.id.layoutNewStoryLocationBtn).performClick();
        asked = shadowOf(a).getLastRequestedPermission();
        // Location asks for two permissions, so the denial gives one result for each.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals("You need to enable location.", ShadowToast.getTextOfLatestToast());

        // The button asks again after a denial. The device position is set before the grant, so
        // the place can be found at once.
        a.findViewById(R.id.layoutNewStoryLocationBtn).performClick();
        deviceAt(44.0, 9.0);
        shadowOf(MookieApp.get()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Pause and resume and a second of the main looper let the screen's location work run
        // after the grant.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("@ 44.0000, 9.0000", text(a, R.id.txtNewStoryLocation));
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String shownMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing. A dialog that was already dismissed would fail
        // here rather than return an old message.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
