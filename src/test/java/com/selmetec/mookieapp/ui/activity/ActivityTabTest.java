/*
 * Tests the main screen's Activity tab against the test server. Several logins build follows,
 * stories, likes and comments, then the grouped rows are read back as each row's info text.
 * Helpers turn the list into that text and build single row views from the adapter, offset past
 * header views. Tests check grouping and newest-first order, clicks that start the story or dog
 * profile screen, that a new login drops the previous user's rows, and paging.
 */
package com.selmetec.mookieapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;

import org.junit.Test;

/** The Activity tab groups what my dog and the dogs it follows did, and what was done to my dog; a row opens its story or dog. */
public class ActivityTabTest extends MookieTestBase {
    /** The info line of each row, as shown. */
    static String infos(ListView list) {
        StringBuilder s = new StringBuilder();
        // Counts only DogActivityGroupListItem rows, skipping other entries; the expected strings
        // show each row's text ending in a bar.
        for (int i = 0; i < rows(list, DogActivityGroupListItem.class).size(); i++) {
            s.append(shown(row(list, i).findViewById(R.id.txtDogActivityItemInfo)));
        }
        return s.toString();
    }

    static View row(ListView list, int row) {
        // Adapter positions include header views, so row 0 is the first position after them; a
        // null convertView builds a fresh view on each call.
        int position = list.getHeaderViewsCount() + row;
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theActivityTabShowsGroupedRowsThatOpenTheirStoryOrDog() throws Exception {
        loginWithDog("Otto");
        DogProfile otto = myDog();
        Story first = postStory("Otto's first", true);
        Story second = postStory("Otto's second", true);
        User rex = loginWithDog("Rex");
        // Rex's dog now follows Otto, so Otto's stories belong in Rex's tab.
        MookieApp.api().followDog(otto);
        Story ball = postStory("Rex's ball", false);
        loginWithDog("Fan");
        MookieApp.api().followDog(rex.getUserProfile().getDogList().get(0));
        MookieApp.api().storyResponseAddLike(ball, myDog());
        MookieApp.api().storyResponseAddComment(ball, myDog(), "Nice ball");
        // Logging back in as Rex makes the tab show Rex's dog, the dog it follows and what Fan did
        // to Rex.
        MookieApp.model().setUser(MookieApp.api().userLogin(rex.getEmail(), "secret123"));

        Main2Activity a = mainScreen();
        ListView list = list(a, R.id.listDogActivities);
        waitFor(() -> rows(list, DogActivityGroupListItem.class).size() > 0);
        // Newest first: Fan's three actions on Rex, then Rex's own, then Otto's two stories merged
        // into one row.
        assertEquals("Fan commented Rex's story|Fan liked Rex's story|Fan started following Rex|Rex added a new story|"
                + "Rex started following Otto|Otto added 2 new stories|", infos(list));

        // Row 0 is Fan's comment on the ball story and opens it; row 2 is Fan's follow and opens
        // Rex's profile.
        clickRow(list, 0);
        assertEquals(ball.getObjectId(), ((Story) nextStarted(StoryActivity.class).getSerializableExtra("story")).getObjectId());
        clickRow(list, 2);
        assertEquals("Rex", ((DogProfile) nextStarted(DogProfileViewActivity.class).getSerializableExtra("dogProfile")).getName());
        ViewGroup thumbs = row(list, 5).findViewById(R.id.layoutDogActivityItemThumbFlexCollection);
        assertEquals(2, thumbs.getChildCount());
        // Row 5's thumbnails are newest first, so the first opens the second story and the next
        // one the first.
        for (int i = 0; i < 2; i++) {
            ImageView thumb = (ImageView) thumbs.getChildAt(i);
            assertNotNull(thumb.getDrawable());
            thumb.performClick();
            assertEquals((i == 0 ? second : first).getObjectId(), ((Story) nextStarted(StoryActivity.class).getSerializableExtra("story")).getObjectId());
        }
    }

    @Test
    public void followsGroupInPairsCommentsStandAloneAndLikesRunTogether() throws Exception {
        loginWithDog("Ace");
        Story s1 = postStory("Ace one", false);
        Story s2 = postStory("Ace two", false);
        DogProfile ace = myDog();
        loginWithDog("Bo");
        DogProfile bo = myDog();
        loginWithDog("Cy");
        DogProfile cy = myDog();
        loginWithDog("Fan");
        // Fan follows three dogs in a row; the expected text groups the last two as "Cy and Bo"
        // and leaves Ace alone.
        for (DogProfile d : new DogProfile[] {ace, bo, cy}) {
            MookieApp.api().followDog(d);
        }
        MookieApp.api().storyResponseAddLike(s1, myDog());
        MookieApp.api().storyResponseAddLike(s2, myDog());
        // Two comments on one story stay two rows, while the two likes above merge into "liked 2
        // stories".
        MookieApp.api().storyResponseAddComment(s1, myDog(), "one");
        MookieApp.api().storyResponseAddComment(s1, myDog(), "two");
        DogProfile fan = myDog();
        loginWithDog("Rex");
        // Rex follows Fan, so Rex's tab carries Fan's actions below Rex's own follow.
        MookieApp.api().followDog(fan);

        ListView list = list(mainScreen(), R.id.listDogActivities);
        waitFor(() -> rows(list, DogActivityGroupListItem.class).size() > 0);
        assertEquals("Rex started following Fan|Fan commented Ace's story|Fan commented Ace's story|Fan liked 2 stories|"
                + "Fan started following Cy and Bo|Fan started following Ace|", infos(list));
    }

    @Test
    public void aNewLoginShowsOnlyItsOwnActivity() throws Exception {
        loginWithDog("Ann");
        postStory("Ann's walk", false);
        ListView first = list(mainScreen(), R.id.listDogActivities);
        waitFor(() -> infos(first).equals("Ann added a new story|"));
        loginWithDog("Ben");
        postStory("Ben's walk", false);
        ListView second = list(mainScreen(), R.id.listDogActivities);
        // Each login opens a new main screen, and Ben's list must not keep Ann's row.
        waitFor(() -> infos(second).equals("Ben added a new story|"));
    }

    @Test
    public void theNextPageStartsBeforeTheOldestActivityShown() throws Exception {
        loginWithDog("Rex");
        postStory("oldest", false);
        // nextSecond gives the two oldest stories their own seconds, apart from the 99 that
        // follow.
        nextSecond();
        postStory("older", false);
        nextSecond();
        for (int i = 0; i < 99; i++) {
            postStory("new " + i, false);
        }
        ListView list = list(mainScreen(), R.id.listDogActivities);
        // The first page groups the 99 new stories and "older" into one row of 100.
        waitFor(() -> infos(list).equals("Rex added 100 new stories|"));
        scrollToBottom(list);
        waitFor(() -> rows(list, DogActivityGroupListItem.class).size() == 2);
        // The next page starts before "older", so only "oldest" is added; a page that included
        // "older" would show it again.
        assertEquals("Rex added 100 new stories|Rex added a new story|", infos(list));
    }
}
