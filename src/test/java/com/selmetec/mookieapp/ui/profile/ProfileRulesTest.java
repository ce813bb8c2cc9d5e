/*
 * Tests the checks the profile form applies on save: both names required, a first dog for a user
 * without one, clearing fields, and storage permission before photos. Dialogs are read and
 * dismissed by dialogMessage, and a field's clear icon is hit by tapClear sending a touch near its
 * right edge. Saved results are read back through a fresh api login. It builds on openProfile,
 * jpeg and text from ProfileEditTest.
 */
package com.selmetec.mookieapp.ui.profile;

import static com.selmetec.mookieapp.ui.profile.ProfileEditTest.jpeg;
import static com.selmetec.mookieapp.ui.profile.ProfileEditTest.openProfile;
import static com.selmetec.mookieapp.ui.profile.ProfileEditTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.types.Timestamp;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the profile form rests on: required names, a first dog, clearing fields, storage permission. */
public class ProfileRulesTest extends MookieTestBase {

    /**
     * Returns the text of the latest dialog's message view and dismisses that dialog, so the form
     * is free for the next save attempt.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /**
     * Sets an EditText's content by id, used to fill or blank the name fields between save
     * attempts.
     */
    static void setText(ProfileActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the clear icon at the right end of a field. */
    static void tapClear(View view) {
        // Sends only an ACTION_UP, 2 pixels in from the right edge and at half the height; the
        // fields react to this lone touch by clearing.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() - 2, view.getHeight() / 2, 0));
    }

    @Test
    public void aFirstDogNeedsBothNamesAndIsAdded() throws Exception {
        // The user starts without a dog, so opening the form shows a start hint dialog before
        // anything else.
        String email = loginWithoutDog("Kim").getEmail();
        ProfileActivity a = openProfile();
        assertEquals("For start, enter a dog name and select a favorite picture.", dialogMessage());

        // Saving with no dog name is refused with a dialog; the dog name is checked before the
        // user name.
        shadowOf(a).clickMenuItem(R.id.action_profile_save);
        assertEquals("You need to enter dog name.", dialogMessage());
        setText(a, R.id.editProfileDogName, "Pip");
        // A user name of two spaces is refused like an empty one.
        setText(a, R.id.editProfileUserName, "  ");
        shadowOf(a).clickMenuItem(R.id.action_profile_save);
        assertEquals("You need to enter your name.", dialogMessage());
        // After the two refused saves the api still holds no dog for this user.
        assertTrue(MookieApp.api().userLogin(email, "secret123").getUserProfile().getDogList().isEmpty());

        setText(a, R.id.editProfileUserName, "Kim");
        shadowOf(a).clickMenuItem(R.id.action_profile_save);
        waitFor(a::isFinishing);
        // A successful first save finishes the screen with result code 3.
        assertEquals(3, shadowOf(a).getResultCode());
        DogProfile pip = MookieApp.api().userLogin(email, "secret123").getUserProfile().getDogList().get(0);
        assertEquals("Pip", pip.getName());
        // The new dog becomes the app's current dog, matched by object id.
        assertEquals(pip.getObjectId(), MookieApp.dog().getObjectId());
    }

    @Test
    public void clearingTheDateTheBreedAndThePhotoIsSaved() throws Exception {
        User user = loginWithDog("Ruby");
        DogProfile ruby = myDog();
        // Ruby gets a birth date, a breed and an uploaded 64 by 64 photo on the server, so the
        // form opens with all three filled and each can be cleared.
        ruby.setBirthDate(new Timestamp(1500033600L));
        ruby.setBreed(MookieApp.get().getBreedMap().get(18));
        File photo = jpeg(File.createTempFile("ruby", ".jpg", MookieApp.get().getCacheDir()), 64, 64);
        MookieApp.api().userProfileSave(user.getUserProfile(), true, photo.getPath(), false, null, null);
        ProfileActivity a = openProfile();
        // The form shows the breed by name and the date in short month-name form.
        assertEquals("Boxer", text(a, R.id.txtProfileDogBreed));
        assertEquals("Jul 14, 2017", text(a, R.id.txtProfileDogBirthdate));

        // Both text fields clear from their icons, leaving empty text.
        tapClear(a.findViewById(R.id.txtProfileDogBirthdate));
        tapClear(a.findViewById(R.id.txtProfileDogBreed));
        assertEquals("", text(a, R.id.txtProfileDogBirthdate));
        assertEquals("", text(a, R.id.txtProfileDogBreed));
        a.findViewById(R.id.btnProfileDogImage).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a photo present the menu has a third entry, "Remove image"; without one it has two,
        // as the permission test shows.
        assertEquals("Remove image", menu.getListView().getAdapter().getItem(2));
        shadowOf(menu.getListView()).performItemClick(2);

        shadowOf(a).clickMenuItem(R.id.action_profile_save);
        waitFor(a::isFinishing);
        DogProfile saved = MookieApp.api().userLogin(user.getEmail(), "secret123").getUserProfile().getDogList().get(0);
        // Cleared fields are saved as null, and the removed photo leaves no image URL.
        assertNull(saved.getBirthDate());
        assertNull(saved.getBreed());
        assertNull(saved.getImageProfileUrl());
    }

    @Test
    public void photosAskForStorageAccessFirst() throws Exception {
        loginWithDog("Lola");
        // Built with Robolectric directly rather than openProfile, so storage permission is not
        // granted and each photo button must ask for it.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, new Intent(MookieApp.get(), ProfileActivity.class)
                .putExtra("userProfile", MookieApp.model().getUser().getUserProfile())).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        a.findViewById(R.id.btnProfileUserImage).performClick();
        // Each photo button asks with its own request code, so the answer can be tied to the user
        // or the dog image.
        assertEquals(ProfileActivity.USER_IMAGE_REQUEST_PERMISSION_STORAGE, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denied answer shows a toast and opens no menu.
        a.onRequestPermissionsResult(ProfileActivity.USER_IMAGE_REQUEST_PERMISSION_STORAGE, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You need to enable storage access.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        a.findViewById(R.id.btnProfileDogImage).performClick();
        assertEquals(ProfileActivity.DOG_IMAGE_REQUEST_PERMISSION_STORAGE, shadowOf(a).getLastRequestedPermission().requestCode);
        // A granted answer opens the photo menu straight away; with no photo it has two entries.
        a.onRequestPermissionsResult(ProfileActivity.DOG_IMAGE_REQUEST_PERMISSION_STORAGE, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu.getListView()).performItemClick(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Skips any earlier started intents until the gallery pick is reached.
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
            pick = shadowOf(a).getNextStartedActivityForResult().intent;
        }
        // A cancelled pick leaves dogImageModified false, so nothing is marked as changed.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        ProfileFragment2 form = (ProfileFragment2) a.getFragmentManager().findFragmentById(R.id.container);
        assertFalse(form.dogImageModified);
    }
}
