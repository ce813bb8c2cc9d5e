/*
 * Tests edge cases of the dog profile page: links that name no dog, a viewer on their own dog's
 * page, how the up button leaves depending on how the page was opened, and loading stories a page
 * at a time. open builds the activity through started. scrollToEnd scrolls a list to its last row
 * and reports the scroll as finished.
 */
package com.selmetec.mookieapp.ui.profile;

import static com.selmetec.mookieapp.ui.profile.DogProfileViewTest.counters;
import static com.selmetec.mookieapp.ui.profile.DogProfileViewTest.story;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.main.Main2Activity;

import org.junit.Test;

/** The rules the dog page rests on: bad links, my own page, the way back, paging the stories. */
public class DogProfileViewRulesTest extends MookieTestBase {

    static DogProfileViewActivity open(Intent intent) {
        return started(DogProfileViewActivity.class, intent);
    }

    @Test
    public void aLinkToNoDogClosesThePage() throws Exception {
        loginWithDog("Finn");
        // A link to an unknown dog closes the page once the lookup fails, hence the wait.
        DogProfileViewActivity unknown = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://petshare.example/d/nosuchdog")));
        waitFor(unknown::isFinishing);
        // A link that names no dog finishes the page at once, with no wait.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://petshare.example/"))).isFinishing());
    }

    @Test
    public void myOwnPageOffersNoFollowAndBackFromALinkRestartsTheMainScreen() throws Exception {
        loginWithDog("Daisy");
        // The dog is reloaded through dogGet, and its share URL is used for the link below.
        DogProfile daisy = MookieApp.api().dogGet(String.valueOf(myDog().getObjectId()), null);
        DogProfileViewActivity fromList = open(new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", daisy));
        counters(fromList, 0, 0, 0);
        // On the viewer's own page the follow button is gone.
        assertEquals(View.GONE, fromList.findViewById(R.id.layoutDogProfileFollowBtn).getVisibility());
        shadowOf(fromList).clickMenuItem(android.R.id.home);
        assertTrue(fromList.isFinishing());
        // When the page is opened from inside the app, up only finishes it and starts nothing.
        assertNull(nextStarted());

        DogProfileViewActivity fromLink = open(new Intent(Intent.ACTION_VIEW, Uri.parse(daisy.getShareUrl())));
        counters(fromLink, 0, 0, 0);
        shadowOf(fromLink).clickMenuItem(android.R.id.home);
        Intent main = nextStarted();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        // When the page is opened from a link, up starts the main screen with
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfStories() throws Exception {
        loginWithDog("Toby");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 11; i++) {
            Story story = new Story();
            // Timestamps are in seconds, 60 apart: Walk 1 at now minus 600 and Walk 11 at now.
            story.setPublishedAt(new Timestamp(now - (11 - i) * 60));
            story.setDogProfile(myDog());
            Post post = new Post();
            post.setTextContent("Walk " + i);
            story.getPostList().add(post);
            MookieApp.api().storyAdd(MookieApp.model().getUser().getUserProfile(), story, null, null);
        }
        DogProfile toby = MookieApp.api().dogGet(String.valueOf(myDog().getObjectId()), null);
        MookieApp.api().userLogout();
        MookieApp.model().clear();
        // The owner logs out and Jack logs in, so another dog views the page.
        loginWithDog("Jack");

        DogProfileViewActivity a = open(new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", toby));
        ListView list = a.findViewById(R.id.listDogProfileStories);
        // Twelve rows: a header at 0, the ten newest stories at 1 to 10, and one more row at 11.
        waitFor(() -> list.getCount() == 12);
        assertEquals("Walk 11", story(a, 1));
        assertEquals("Walk 2", story(a, 10));

        scrollToEnd(list);
        waitFor(() -> list.getCount() == 13);
        // The second page brings only Walk 1, at row 11, for thirteen rows.
        assertEquals("Walk 1", story(a, 11));
        scrollToEnd(list);
        // A further scroll loads nothing more. The loading footer shows "~" and the count stays at
        // 13.
        waitFor(() -> DogProfileViewTest.text(a, R.id.txtListLoadingFooter).equals("~"));
        assertEquals(13, list.getCount());
    }

    static void scrollToEnd(ListView list) {
        // Scrolls one list height at a time until the last row is visible.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight());
        }
        // The idle state is reported straight to the list's scroll listener, as when a user's
        // scroll stops.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
