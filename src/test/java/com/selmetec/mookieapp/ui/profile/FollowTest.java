/*
 * Tests following another dog and stopping, from two places: that dog's profile page and a row in
 * a followers list. Each test checks the screen first and then the api's following list for my
 * dog. On the profile page the counters and buttons change at once after a tap. A row works
 * through the follow manager, so its test polls that manager before checking the api. The static
 * helpers are reused where a dialog needs confirming or the unfollow menu item needs checking.
 */
package com.selmetec.mookieapp.ui.profile;

import static com.selmetec.mookieapp.ui.followers.DogFollowListsTest.names;
import static com.selmetec.mookieapp.ui.followers.DogFollowListsTest.openFrom;
import static com.selmetec.mookieapp.ui.followers.DogFollowListsTest.row;
import static com.selmetec.mookieapp.ui.profile.DogProfileViewTest.counters;
import static com.selmetec.mookieapp.ui.profile.DogProfileViewTest.otherDog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;

import com.selmetec.mookieapp.ui.followers.DogFollowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Following and unfollowing a dog from its profile page. */
public class FollowTest extends MookieTestBase {

    /**
     * Presses the positive button of the latest AlertDialog, which is how an unfollow is confirmed
     * in both tests; it must run after the tap that opened the dialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the visibility of the unfollow item from the activity's shadow options menu, so it
     * reflects the menu as last built.
     */
    static boolean unfollowShown(DogProfileViewActivity a) {
        return shadowOf(a).getOptionsMenu().findItem(R.id.menu_dog_profile_view_unfollow).isVisible();
    }

    @Test
    public void theFollowButtonAndTheUnfollowItemChangeTheCounters() throws Exception {
        // Coco is a fresh dog with no follow links, so all three counters start at zero and the
        // unfollow item is hidden.
        DogProfile coco = otherDog("Coco", "", 0);
        loginWithDog("Zeus");
        DogProfileViewActivity a = started(DogProfileViewActivity.class,
                new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", coco));
        // Before any tap the three counters read 0, 0, 0.
        counters(a, 0, 0, 0);
        assertFalse(unfollowShown(a));

        // Following makes the second counter rise from 0 to 1, hides the follow button and shows
        // the unfollow item, all without waiting.
        a.findViewById(R.id.layoutDogProfileFollowBtn).performClick();
        counters(a, 0, 1, 0);
        assertEquals(View.GONE, a.findViewById(R.id.layoutDogProfileFollowBtn).getVisibility());
        assertTrue(unfollowShown(a));
        // The follow is checked on the api side too, not only on the screen.
        assertEquals(1, MookieApp.api().getFollowingIdList(myDog(), 10).size());

        // Unfollowing goes through the menu and a confirm dialog; the counter and follow button
        // only revert after confirm().
        shadowOf(a).clickMenuItem(R.id.menu_dog_profile_view_unfollow);
        confirm();
        counters(a, 0, 0, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDogProfileFollowBtn).getVisibility());
        assertEquals(0, MookieApp.api().getFollowingIdList(myDog(), 10).size());
    }

    @Test
    public void aListRowFollowsAndUnfollows() throws Exception {
        // Simba is created with Nala as the fourth argument, and Simba then appears as the single
        // row in Nala's followers list.
        DogProfile nala = otherDog("Nala", "", 0);
        otherDog("Simba", "", 0, nala);
        loginWithDog("Timon");
        // The list is opened by tapping Nala's followers count, so the row belongs to another dog
        // and not to the logged-in Timon.
        DogFollowActivity list = openFrom(nala, R.id.layoutDogProfileFollowersCount);
        names(list, R.id.listFollowers, 1);
        View row = row(list, R.id.listFollowers, "Simba");

        row.findViewById(R.id.layoutDogProfileItemFollowBtn).performClick();
        // The row's follow is checked by polling the follow manager, since the api count is
        // asserted only after the manager holds one entry.
        waitFor(() -> MookieApp.model().getFollowManager().getFollowing(myDog()).size() == 1);
        assertEquals(1, MookieApp.api().getFollowingIdList(myDog(), 10).size());
        // After following, the row swaps to its following button, which is the one that later
        // starts the unfollow.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutDogProfileItemFollowingBtn).getVisibility());

        // Tapping the following button opens a confirm dialog; the follow manager is emptied only
        // after confirm() runs.
        row.findViewById(R.id.layoutDogProfileItemFollowingBtn).performClick();
        confirm();
        waitFor(() -> MookieApp.model().getFollowManager().getFollowing(myDog()).isEmpty());
        assertEquals(0, MookieApp.api().getFollowingIdList(myDog(), 10).size());
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutDogProfileItemFollowBtn).getVisibility());
    }
}
