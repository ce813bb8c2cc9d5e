/*
 * Checks liking on the story screen and on an explore-list row, reading server state back through
 * StoryViewTest.onServer. Each test posts and likes as one dog, then switches user, so the count
 * starts at 1 with a like that is not the viewer's. The like button's state is read from the
 * resource id its drawable was created from, via icon. The third test follows a like from a list
 * row into the story screen and back, handing the story screen's result to the list so that the
 * row can be rebound.
 */
package com.selmetec.mookieapp.ui.story;

import static com.selmetec.mookieapp.ui.story.StoryViewTest.onServer;
import static com.selmetec.mookieapp.ui.story.StoryViewTest.open;
import static com.selmetec.mookieapp.ui.story.StoryViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.main.ExploreStoriesActivity;

import org.junit.Test;

/** Like and unlike a story, on its screen and on a list row. */
public class StoryLikeTest extends MookieTestBase {
    /**
     * Robolectric's drawable shadow gives the resource id the drawable was created from, which
     * lets tests tell the active and inactive like icons apart.
     */
    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndUnlikeOnTheStoryScreen() throws Exception {
        loginWithDog("Daisy");
        Story story = postStory("Like me", false);
        // The poster's own dog likes the story, so the later viewer starts from one like that is
        // not theirs.
        MookieApp.api().storyResponseAddLike(story, myDog());
        loginWithDog("Rocky");
        StoryActivity a = open(story);
        View root = a.getWindow().getDecorView();
        waitFor(() -> text(a, R.id.txtStoryResponseLikes).equals("1 LIKES"));
        assertEquals(R.drawable.icon_like_inactive, icon(root, R.id.imgStoryLikeBtn));
        // The count, the icon and the holder are asserted right after the click without waiting,
        // so the screen must update before the server answers; the server check comes last through
        // waitFor.
        a.findViewById(R.id.layoutStoryLikeBtn).performClick();
        assertEquals("2 LIKES", text(a, R.id.txtStoryResponseLikes));
        assertEquals(R.drawable.icon_like_active, icon(root, R.id.imgStoryLikeBtn));
        // The like list holder gains a second child, one for each liking dog.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.layoutStoryLikeListHolder)).getChildCount());
        waitFor(() -> onServer(story).getLikeCounter() == 2 && onServer(story).isLikedByMe());

        // A second click undoes the like and returns the count, the icon and the holder to their
        // earlier state.
        a.findViewById(R.id.layoutStoryLikeBtn).performClick();
        assertEquals("1 LIKES", text(a, R.id.txtStoryResponseLikes));
        assertEquals(R.drawable.icon_like_inactive, icon(root, R.id.imgStoryLikeBtn));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layoutStoryLikeListHolder)).getChildCount());
        waitFor(() -> onServer(story).getLikeCounter() == 1);
    }

    @Test
    public void aUserWithoutADogSeesALikedStoryAsNotLikedByThem() throws Exception {
        loginWithDog("Daisy");
        Story story = postStory("Liked once", false);
        MookieApp.api().storyResponseAddLike(story, myDog());
        // loginWithoutDog gives a user with no dog, so the existing like cannot be counted as
        // theirs.
        loginWithoutDog("Ann");
        StoryActivity a = open(onServer(story));
        waitFor(() -> text(a, R.id.txtStoryResponseLikes).equals("1 LIKES"));
        assertEquals(R.drawable.icon_like_inactive, icon(a.getWindow().getDecorView(), R.id.imgStoryLikeBtn));
    }

    @Test
    public void aLikeOnAListRowShowsOnTheStoryAndAnUnlikeThereComesBackToTheRow() throws Exception {
        loginWithDog("Coco");
        // A hashtag built from nanoTime makes the search match only this story, even when stories
        // from other tests are still present.
        String tag = "#row" + System.nanoTime();
        Story story = postStory("Like this " + tag, false);
        loginWithDog("Duke");
        ExploreStoriesActivity a = started(ExploreStoriesActivity.class, new Intent(MookieApp.get(), ExploreStoriesActivity.class).putExtra("searchQuery", tag));
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.listStory)).getRefreshableView();
        // Header views come before the data rows, so the first story sits at the index equal to
        // the header count.
        int pos = list.getHeaderViewsCount();
        waitFor(() -> list.getAdapter().getItem(pos) instanceof Story);
        // The row is built once from the adapter and kept, so the later clicks and checks act on
        // the same view.
        View row = list.getAdapter().getView(pos, null, list);
        row.findViewById(R.id.layoutStoryItemDogLikeCount).performClick();
        assertEquals("1", text(row, R.id.txtStoryItemDogLikeCount));
        assertEquals(R.drawable.icon_like_active, icon(row, R.id.imgStoryItemDogLike));
        waitFor(() -> onServer(story).getLikeCounter() == 1);

        // A row click starts the story screen for a result; the test takes that intent from the
        // shadow and starts the activity itself.
        list.performItemClick(null, pos, 0);
        Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
        StoryActivity s = started(StoryActivity.class, opened);
        waitFor(() -> icon(s.getWindow().getDecorView(), R.id.imgStoryLikeBtn) == R.drawable.icon_like_active);
        s.findViewById(R.id.layoutStoryLikeBtn).performClick();
        waitFor(() -> onServer(story).getLikeCounter() == 0);
        s.finish();
        // Handing the story screen's result code and intent back to the list activity is what lets
        // the list learn of the unlike made there.
        shadowOf(a).receiveResult(opened, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Rebinding with the old row as convertView refreshes it from the adapter's current data.
        row = list.getAdapter().getView(pos, row, list);
        assertEquals("0", text(row, R.id.txtStoryItemDogLikeCount));
        assertEquals(R.drawable.icon_like_inactive, icon(row, R.id.imgStoryItemDogLike));
    }
}
