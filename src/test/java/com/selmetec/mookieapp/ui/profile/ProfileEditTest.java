/*
 * Fills in every field of the profile form for my dog and me, then saves and reads the result back
 * through a fresh login. The dog's birth date comes from the date picker dialog and the breed from
 * BreedSelectActivity. Both photos go through the form's option menu, photoOption, a faked gallery
 * or camera result, and crop. The later checks compare the saved texts and the sizes of the
 * uploaded images. jpeg, text and openProfile are also used by the rules tests.
 */
package com.selmetec.mookieapp.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.search.BreedSelectActivity;
import com.soundcloud.android.crop.CropImageActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Editing my profile and my dog. */
public class ProfileEditTest extends MookieTestBase {

    /**
     * Writes a solid red w by h JPEG at quality 90 into the given file and returns that same file,
     * so it can wrap File.createTempFile in one expression.
     */
    static File jpeg(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Reads the current text of any TextView or EditText by id as a String.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Grants storage permission before starting the screen, so the photo buttons open their option
     * menu directly instead of asking for permission first.
     */
    static ProfileActivity openProfile() {
        shadowOf(MookieApp.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The form is opened with the logged-in user's own profile under the "userProfile" extra.
        return started(ProfileActivity.class, new Intent(MookieApp.get(), ProfileActivity.class)
                .putExtra("userProfile", MookieApp.model().getUser().getUserProfile()));
    }

    /** Taps a photo button and picks an option of its menu. */
    static ShadowActivity.IntentForResult photoOption(Activity a, int button, int option) {
        // The button opens the option menu as the latest dialog; option is the list position, and
        // the tests use 0 for the camera and 1 for the gallery.
        a.findViewById(button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(option);
        // idle() lets the item's handler run, so the activity it starts for a result has been
        // recorded before it is read.
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Runs the crop the screen started and hands its result back. */
    static void crop(Activity a) {
        // Takes the crop intent the screen started after a photo result, runs CropImageActivity on
        // it, and feeds its result code and data back as the crop's result.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        shadowOf(a).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    public void namesDateBreedAndBothPhotosAreSaved() throws Exception {
        User user = loginWithDog("Bruno");
        ProfileActivity a = openProfile();
        assertEquals("Bruno", text(a, R.id.editProfileDogName));
        ((EditText) a.findViewById(R.id.editProfileDogName)).setText("Bruno Second");
        ((EditText) a.findViewById(R.id.editProfileDogLocation)).setText("Ljubljana");
        ((EditText) a.findViewById(R.id.editProfileDogAbout)).setText("Chases bikes");
        ((EditText) a.findViewById(R.id.editProfileUserName)).setText("Ana");
        ((EditText) a.findViewById(R.id.editProfileUserAbout)).setText("Walks a lot");

        // Tapping the birth date shows the picker as a fragment tagged "datePicker"; idle() is
        // needed before it can be found.
        a.findViewById(R.id.txtProfileDogBirthdate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("datePicker");
        // Picking a day and pressing the dialog's OK writes the date into the field in the short
        // month-name form asserted next.
        picker.onDayOfMonthSelected(2019, Calendar.MAY, 17);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("May 17, 2019", text(a, R.id.txtProfileDogBirthdate));

        a.findViewById(R.id.txtProfileDogBreed).performClick();
        Intent pickBreed = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BreedSelectActivity.class.getName(), pickBreed.getComponent().getClassName());
        // The breed picker is run as a real activity from the intent the form started, and its
        // result is handed back by receiveResult.
        BreedSelectActivity breeds = Robolectric.buildActivity(BreedSelectActivity.class, pickBreed).setup().get();
        ((EditText) breeds.findViewById(R.id.editBreedListSearch)).setText("Beagle");
        // The search text narrows the list, so the first row is taken as the wanted breed.
        shadowOf((ListView) breeds.findViewById(R.id.listBreeds)).performItemClick(0);
        shadowOf(a).receiveResult(pickBreed, shadowOf(breeds).getResultCode(), shadowOf(breeds).getResultIntent());
        assertEquals("Beagle", text(a, R.id.txtProfileDogBreed));

        // The gallery option starts an ACTION_GET_CONTENT intent; its result carries a file Uri to
        // a 1000 by 800 image.
        ShadowActivity.IntentForResult gallery = photoOption(a, R.id.btnProfileDogImage, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = jpeg(File.createTempFile("dog", ".jpg", MookieApp.get().getCacheDir()), 1000, 800);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(a);

        // The camera option starts ACTION_IMAGE_CAPTURE and names an output Uri in EXTRA_OUTPUT
        // instead of returning the image.
        ShadowActivity.IntentForResult camera = photoOption(a, R.id.btnProfileUserImage, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the 300 by 600 photo where the camera would: the Uri path loses its "/external/"
        // prefix and the rest is placed under the external storage directory.
        jpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length())), 300, 600);
        // The camera result has no data Intent, because the image is read from the output file
        // named earlier.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(a);

        shadowOf(a).clickMenuItem(R.id.action_profile_save);
        // Saving runs in the background and finishes the activity when done, so the test waits for
        // isFinishing before reading the server.
        waitFor(a::isFinishing);

        // Logging in again fetches the saved profile from the api, so each check reads stored data
        // and not the form's copy.
        UserProfile saved = MookieApp.api().userLogin(user.getEmail(), "secret123").getUserProfile();
        assertEquals("Ana", saved.getDisplayName());
        assertEquals("Walks a lot", saved.getAbout());
        DogProfile dog = saved.getDogList().get(0);
        assertEquals("Bruno Second", dog.getName());
        assertEquals("Ljubljana", dog.getLocation());
        assertEquals("Chases bikes", dog.getAbout());
        assertEquals("May 17, 2019", dog.getBirthdayInfo());
        assertEquals("Beagle", dog.getBreed().getName());
        BufferedImage dogImage = ImageIO.read(new URL(dog.getImageProfileUrl()));
        // The 1000 by 800 gallery image is stored as 768 by 768 after crop and upload.
        assertEquals(768, dogImage.getWidth());
        assertEquals(768, dogImage.getHeight());
        // The 300 by 600 camera photo is stored with a height of 300.
        assertEquals(300, ImageIO.read(new URL(saved.getImageProfileUrl())).getHeight());
        assertTrue(ImageIO.read(new URL(dog.getImageProfileThumbUrl())).getWidth() <= 320);
        // The app's local user model also carries the new dog name after saving.
        assertEquals("Bruno Second", MookieApp.model().getUser().getUserProfile().getDogList().get(0).getName());
    }
}
