/*
 * Tests the screen that pages between a dog's followers and following, opened from the counters on
 * its profile. Static helpers, shared with other tests, wait for a list to finish loading and read
 * its dog names, find a shown row by name, and open the follow screen from a profile counter. The
 * test builds four dogs with known follows and checks which page each counter opens and the order
 * of names.
 */
package com.selmetec.mookieapp.ui.followers;

import static com.selmetec.mookieapp.ui.profile.DogProfileViewTest.otherDog;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.profile.DogProfileListItem;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A dog's followers and following lists. */
public class DogFollowListsTest extends MookieTestBase {

    /** The dog names a list shows, once it has loaded the given number. */
    public static List<String> names(Activity a, int id, int count) {
        PullToRefreshListView view = a.findViewById(id);
        ListView list = view.getRefreshableView();
        // The progress view is a sibling of the pull-to-refresh view, so it is looked up from the
        // parent.
        View loading = ((View) view.getParent()).findViewById(R.id.layoutLoadingProgress);
        // Waits for both the hidden progress and the exact count, so a list that is still filling
        // is not read early.
        waitFor(() -> loading.getVisibility() == View.GONE && rows(list).getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((DogProfileListItem) rows(list).getItem(i)).getDogProfile().getName());
        }
        return names;
    }

    static ListAdapter rows(ListView list) {
        // The list adds header views, so its adapter wraps the one holding DogProfileListItem
        // rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row a list shows for the dog of that name. */
    public static View row(Activity a, int id, String name) {
        ListView list = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
        // Only laid-out child views are searched, so a row scrolled out of view is reported
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView txt = list.getChildAt(i).findViewById(R.id.txtDogProfileItemName);
            if (txt != null && txt.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown among " + list.getChildCount());
    }

    public static DogFollowActivity openFrom(DogProfile dog, int counter) {
        DogProfileViewActivity page = started(DogProfileViewActivity.class,
                new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", dog));
        // Waits until the followers count has replaced its "..." placeholder before clicking.
        waitFor(() -> !((TextView) page.findViewById(R.id.txtDogProfileFollowersCount)).getText().toString().equals("..."));
        page.findViewById(counter).performClick();
        Intent next = nextStarted();
        // The profile page may have started other activities first, so intents are skipped until
        // the follow screen's.
        while (!DogFollowActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted();
        }
        return started(DogFollowActivity.class, next);
    }

    @Test
    public void theCountersOpenEachDogsFollowersAndFollowing() throws Exception {
        DogProfile kira = otherDog("Kira", "", 0);
        // The assertions below show each trailing dog as one followed: Luna follows Kira, Rocky
        // follows Luna, Milo follows both.
        DogProfile luna = otherDog("Luna", "", 0, kira);
        otherDog("Rocky", "", 0, luna);
        otherDog("Milo", "", 0, luna, kira);
        loginWithDog("Max");

        DogFollowActivity a = openFrom(luna, R.id.layoutDogProfileFollowersCount);
        assertEquals("Luna's Friends", a.getSupportActionBar().getTitle());
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        // Followers are newest first: Milo, created after Rocky, comes first.
        assertEquals(List.of("Milo", "Rocky"), names(a, R.id.listFollowers, 2));
        assertEquals(List.of("Kira"), names(a, R.id.listFollowing, 1));

        DogFollowActivity b = openFrom(kira, R.id.layoutDogProfileFollowingCount);
        // The following counter opens the same screen on its second page.
        assertEquals(1, ((ViewPager) b.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(List.of("Milo", "Luna"), names(b, R.id.listFollowers, 2));
        assertEquals(List.of(), names(b, R.id.listFollowing, 0));
    }
}
