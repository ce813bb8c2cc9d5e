/*
 * Tests the dog search list and the hashtag story list against data made on the server just
 * before. Each run searches a name or tag built from System.nanoTime, so data from earlier runs is
 * unlikely to match. Each also posts known items, so page sizes and order can be asserted: twenty
 * dogs per page, ten stories per page, newest first.
 */
package com.selmetec.mookieapp.ui.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.profile.DogProfileListItem;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.NewStoryActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.ui.widgets.HashtagClickableSpan;

import org.junit.Test;

/** The dogs list and the stories list with its #hashtag search: what they find, their pages, refresh and taps. */
public class BrowseTest extends MookieTestBase {
    /**
     * Joins each dog row's name with a trailing '|', for example "Rex|Luna|", so a whole list
     * compares as one string.
     */
    static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (DogProfileListItem item : rows(list, DogProfileListItem.class)) {
            s.append(item.getDogProfile().getName()).append('|');
        }
        return s.toString();
    }

    /** The user scrolls the list back to its top, pulls it down and lets go. */
    static void pullToRefresh(ListView list, View view) {
        // Scrolling up by the list's height times its item count reaches the top from any
        // position, which the pull gesture needs.
        list.scrollListBy(-list.getHeight() * list.getCount());
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then moves to 60, 70 and 400 before lifting at 400, all at x 100 and with
        // one event time: a 390-pixel pull.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 70}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
    }

    @Test
    public void theDogsListShowsMatchingDogsPagesRefreshesAndOpensADog() throws Exception {
        String name = "Dg" + System.nanoTime() % 100000000;
        loginWithDog(name + " old");
        // Twenty-one dogs match. The old one is made a second before the rest, so it falls on the
        // second page.
        nextSecond();
        for (int i = 0; i < 20; i++) {
            loginWithDog(name + " " + i);
        }
        loginWithDog("Rex");
        ExploreDogProfilesListActivity a = started(ExploreDogProfilesListActivity.class,
                new Intent(MookieApp.get(), ExploreDogProfilesListActivity.class).putExtra("searchQuery", name.toLowerCase()));
        ListView list = list(a, R.id.listDogProfiles);
        waitFor(() -> rows(list, DogProfileListItem.class).size() == 20);
        // The first page holds the twenty newest, numbered 19 down to 0. The old dog arrives only
        // after scrolling.
        assertEquals(numbered(name + " ", 19, 0), names(list));
        scrollToBottom(list);
        waitFor(() -> rows(list, DogProfileListItem.class).size() == 21);
        assertEquals(numbered(name + " ", 19, 0) + name + " old|", names(list));

        loginWithDog(name + " new");
        pullToRefresh(list, a.findViewById(R.id.listDogProfiles));
        waitFor(() -> rows(list, DogProfileListItem.class).size() == 20);
        // After refresh the list holds only a fresh first page: the new dog, then 19 down to 1.
        // Dog 0 and the old dog drop out.
        assertEquals(name + " new|" + numbered(name + " ", 19, 1), names(list));
        clickRow(list, 0);
        assertEquals(name + " new", ((DogProfile) nextStarted(DogProfileViewActivity.class).getSerializableExtra("dogProfile")).getName());
    }

    @Test
    public void aHashtagShowsItsStoriesInPagesAndOffersANewStoryOnIt() throws Exception {
        String tag = "tag" + System.nanoTime() % 100000000;
        loginWithDog("Tagger");
        for (int i = 0; i < 11; i++) {
            // Eleven tagged stories, 60 seconds apart, with story 10 the newest. The untagged
            // story must not appear.
            postStoryAt("Fun #" + tag + " " + i, 1500000000L + i * 60);
        }
        postStory("Fun without it", false);
        loginWithDog("Rex");
        ExploreStoriesActivity a = started(ExploreStoriesActivity.class,
                new Intent(MookieApp.get(), ExploreStoriesActivity.class).putExtra("searchQuery", "#" + tag));
        assertEquals("#" + tag, a.getSupportActionBar().getTitle());
        ListView list = list(a, R.id.listStory);
        waitFor(() -> rows(list, Story.class).size() == 10);
        // The first page holds ten stories, 10 down to 1. Story 0 comes with the next page.
        assertEquals(numbered("Fun #" + tag + " ", 10, 1), texts(rows(list, Story.class)));
        scrollToBottom(list);
        waitFor(() -> rows(list, Story.class).size() == 11);
        assertEquals(numbered("Fun #" + tag + " ", 10, 0), texts(rows(list, Story.class)));

        clickRow(list, 0);
        assertEquals("Fun #" + tag + " 10", ((Story) nextStarted(StoryActivity.class).getSerializableExtra("story")).getTextContent());
        // A fresh row view is built for the first story after the header rows, to reach its
        // hashtag span without relying on what is on screen.
        TextView text = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.txtStoryItemStoryText);
        ((Spanned) text.getText()).getSpans(0, text.length(), HashtagClickableSpan.class)[0].onClick(text);
        assertEquals("#" + tag, nextStarted(ExploreStoriesActivity.class).getStringExtra("searchQuery"));

        assertEquals("NEW STORY ON #" + tag.toUpperCase() + "|", shown(a.findViewById(R.id.layoutStoryBtnbar)));
        a.findViewById(R.id.layoutStoryNewBtn).performClick();
        Intent newStory = nextStarted(NewStoryActivity.class);
        // The new story is started with a space and the tag as its opening text, written as the
        // logged-in dog.
        assertEquals(" #" + tag, newStory.getStringExtra("insertTextAtStart"));
        assertEquals("Rex", ((DogProfile) newStory.getSerializableExtra("dogProfile")).getName());
    }
}
