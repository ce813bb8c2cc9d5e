/*
 * Checks three follow-list behaviours on one screen, built from two other users' dogs. Pepper gets
 * two followers, Ziggy and the logged-in Bailey, and follows no dog. The follow screen is then
 * opened from Pepper's followers counter, and its two lists are inspected through helpers shared
 * with DogFollowListsTest.
 */
package com.selmetec.mookieapp.ui.followers;

import static com.selmetec.mookieapp.ui.followers.DogFollowListsTest.names;
import static com.selmetec.mookieapp.ui.followers.DogFollowListsTest.openFrom;
import static com.selmetec.mookieapp.ui.followers.DogFollowListsTest.row;
import static com.selmetec.mookieapp.ui.profile.DogProfileViewTest.otherDog;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;

import org.junit.Test;

/** The rules the follow lists rest on: my own row, an empty list, a row opens its dog. */
public class DogFollowRulesTest extends MookieTestBase {

    @Test
    public void myRowOffersNoFollowAnEmptyListSaysSoAndARowOpensItsDog() throws Exception {
        DogProfile pepper = otherDog("Pepper", "", 0);
        // Ziggy follows Pepper. otherDog logs each user out again, so Bailey's follow below adds
        // the second follower.
        otherDog("Ziggy", "", 0, pepper);
        loginWithDog("Bailey");
        MookieApp.api().followDog(pepper);

        DogFollowActivity a = openFrom(pepper, R.id.layoutDogProfileFollowersCount);
        names(a, R.id.listFollowers, 2);
        View mine = row(a, R.id.listFollowers, "Bailey");
        // On the viewer's own row both the follow and the following buttons are hidden, so no
        // follow action is offered for the viewer's own dog.
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.layoutDogProfileItemFollowBtn).getVisibility());
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.layoutDogProfileItemFollowingBtn).getVisibility());
        assertEquals(View.VISIBLE, row(a, R.id.listFollowers, "Ziggy").findViewById(R.id.layoutDogProfileItemFollowBtn).getVisibility());

        // Pepper follows no dog, so the following list has zero rows and shows its empty text.
        names(a, R.id.listFollowing, 0);
        View following = a.findViewById(R.id.listFollowing);
        assertEquals(View.VISIBLE, following.findViewById(R.id.txtDogListEmpty).getVisibility());

        // Item clicks go to the ListView inside the pull-to-refresh wrapper. The position comes
        // from getPositionForView, so any header rows are counted in it.
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.listFollowers)).getRefreshableView();
        View ziggy = row(a, R.id.listFollowers, "Ziggy");
        list.performItemClick(ziggy, list.getPositionForView(ziggy), 0);
        Intent open = nextStarted();
        assertEquals(DogProfileViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Ziggy", ((DogProfile) open.getSerializableExtra("dogProfile")).getName());
    }
}
