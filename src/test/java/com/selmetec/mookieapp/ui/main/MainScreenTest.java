/*
 * Tests the main screen's tabs and drawer, and what the Explore, Friends, Me and activity lists
 * show for the logged-in dog. Data is posted through the API under one or more users before the
 * screen is built. The lists load asynchronously, so most checks wait for a row count before
 * comparing the joined texts. Taps are checked through the next started activity and its extras,
 * while results are fed back with receiveResult. Paging tests rely on ten stories per page, newest
 * first.
 */
package com.selmetec.mookieapp.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.activity.DogActivityGroupListItem;
import com.selmetec.mookieapp.ui.article.ArticleDetailActivity;
import com.selmetec.mookieapp.ui.article.ArticleListActivity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.profile.ProfileActivity;
import com.selmetec.mookieapp.ui.settings.SettingsFragment;
import com.selmetec.mookieapp.ui.story.NewStoryActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The main screen, Explore, Friends, Me: what each shows for the logged-in dog and what a tap opens. */
public class MainScreenTest extends MookieTestBase {

    @Test
    public void theMainScreenHasFourTabsAndADrawer() throws Exception {
        loginWithDog("Rex");
        Main2Activity a = mainScreen();
        // The tab indicator's first child holds one view per tab, and shown joins their texts with
        // '|'.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals("EXPLORE|FRIENDS|ME|ACTIVITY|", shown(tabs));
        // Tapping the third tab moves the pager to item 2.
        tabs.getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        // With a dog, the drawer's header shows the dog's name.
        assertEquals("Rex|Profile|Get in touch|Settings|", shown(a.findViewById(R.id.navigation_drawer)));

        a.findViewById(R.id.layoutMainMenuDrawerProfileBtn).performClick();
        UserProfile profile = (UserProfile) nextStarted(ProfileActivity.class).getSerializableExtra("userProfile");
        // The profile screen gets the user profile, whose first dog is the logged-in dog.
        assertEquals(myDog().getObjectId(), profile.getDogList().get(0).getObjectId());
        a.findViewById(R.id.layoutMainMenuDrawerGetInTouchBtn).performClick();
        // Get in touch opens the store page for the app's own package.
        assertEquals("market://details?id=com.selmetec.mookieapp", nextStarted().getDataString());
        a.findViewById(R.id.layoutMainMenuDrawerSettingsBtn).performClick();
        // idle lets the settings fragment transaction complete, and the container holding it
        // becomes visible.
        idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.container).getVisibility());
        // Back pops the settings (Robolectric's onBackPressed would only finish the activity)
        a.getFragmentManager().popBackStackImmediate();
        // Popping the settings hides the container again.
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void withoutADogTheDrawerAsksToCreateAProfile() throws Exception {
        loginWithoutDog("Ann");
        Main2Activity a = mainScreen();
        // Without a dog the drawer shows no dog header. Its profile entry reads Create Profile and
        // still opens the profile screen.
        assertEquals("Create Profile|Get in touch|Settings|", shown(a.findViewById(R.id.navigation_drawer)));
        a.findViewById(R.id.layoutMainMenuDrawerProfileBtn).performClick();
        nextStarted(ProfileActivity.class);
    }

    @Test
    public void withoutADogNewStoryAsksToCreateAProfile() throws Exception {
        loginWithoutDog("Ann");
        mainScreen().findViewById(R.id.txtMainNewStoryBtn).performClick();
        // The toast is read at once with no wait, so the refusal is shown right away and nothing
        // is started.
        assertEquals("You have to create dog profile first", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void exploreShowsNewDogsStoriesAndNewsAndOpensThem() throws Exception {
        loginWithDog("Luna");
        Story story = postStory("Luna at the lake", false);
        loginWithDog("Milo");
        DogProfile milo = myDog();
        // Milo is made after Luna, and Rex, the viewer, is made last.
        loginWithDog("Rex");
        Main2Activity a = mainScreen();
        ViewGroup stories = a.findViewById(R.id.layoutExploreItemStoryHolder);
        // The explore sections fill asynchronously. Only the story section is awaited, and the
        // others are then read as they stand.
        waitFor(() -> shown(stories).contains("Luna at the lake"));
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tableExploreItemDogProfileHolder)).getChildAt(0);
        // Newest dog first. Rex, though the newest, is not in the row.
        assertEquals("Milo|Luna|", shown(firstRow));
        ViewGroup news = a.findViewById(R.id.layoutExploreItemNewsHolder);
        // The news section holds five rows.
        assertEquals(5, news.getChildCount());

        firstRow.getChildAt(0).performClick();
        assertEquals(milo.getObjectId(), ((DogProfile) nextStarted(DogProfileViewActivity.class).getSerializableExtra("dogProfile")).getObjectId());
        stories.getChildAt(0).performClick();
        assertEquals(story.getObjectId(), ((Story) nextStarted(StoryActivity.class).getSerializableExtra("story")).getObjectId());
        news.getChildAt(0).performClick();
        Article article = (Article) nextStarted(ArticleDetailActivity.class).getSerializableExtra("article");
        // The opened article is the one whose title the first news row shows.
        assertTrue(shown(news.getChildAt(0)).contains(article.getTitle()));

        a.findViewById(R.id.txtExploreItemDogProfileShowMore).performClick();
        // The dogs' show-more asks for dogs with a profile image only.
        assertTrue(nextStarted(ExploreDogProfilesListActivity.class).getBooleanExtra("onlyWithProfileImage", false));
        a.findViewById(R.id.txtExploreItemStoriesShowMore).performClick();
        nextStarted(ExploreStoriesActivity.class);
        a.findViewById(R.id.txtExploreItemNewsShowMore).performClick();
        nextStarted(ArticleListActivity.class);
    }

    @Test
    public void friendsShowsTheStoriesOfFollowedDogs() throws Exception {
        loginWithDog("Bella");
        DogProfile bella = myDog();
        postStory("Bella's bone", false);
        loginWithDog("Stranger");
        // Stranger is not followed, so its story must not reach Friends.
        postStory("Stranger's stick", false);
        loginWithDog("Rex");
        MookieApp.api().followDog(bella);
        Main2Activity a = mainScreen();
        ListView friends = list(a, R.id.listMyFollowing);
        // Waits for any row, then requires exactly Bella's story.
        waitFor(() -> rows(friends, Story.class).size() > 0);
        assertEquals("Bella's bone|", texts(rows(friends, Story.class)));
        clickRow(friends, 0);
        assertEquals("Bella's bone", ((Story) nextStarted(StoryActivity.class).getSerializableExtra("story")).getTextContent());
    }

    @Test
    public void meShowsMyStoriesAndANewStoryAfterPosting() throws Exception {
        loginWithDog("Rex");
        postStory("Rex's first walk", false);
        Main2Activity a = mainScreen();
        ListView journal = list(a, R.id.listJournal);
        waitFor(() -> rows(journal, Story.class).size() > 0);
        assertEquals("Rex's first walk|", texts(rows(journal, Story.class)));
        clickRow(journal, 0);
        nextStarted(StoryActivity.class);

        a.findViewById(R.id.txtMainNewStoryBtn).performClick();
        Intent newStory = nextStarted(NewStoryActivity.class);
        // The new-story screen is not run. The story is posted through the API instead, and its
        // result is delivered with the posted code, which makes Me reload.
        postStory("Rex's second walk", false);
        shadowOf(a).receiveResult(newStory, MookieApp.ACTIVITY_RESULT_STORY_POSTED, null);
        waitFor(() -> rows(journal, Story.class).size() == 2);
        // The reloaded journal puts the second walk first.
        assertEquals("Rex's second walk|Rex's first walk|", texts(rows(journal, Story.class)));
    }

    @Test
    public void leftWhileLoadingAndOpenedAgainTheTabsStillLoad() throws Exception {
        loginWithDog("Bella");
        DogProfile bella = myDog();
        postStory("Bella's bone", false);
        loginWithDog("Rex");
        MookieApp.api().followDog(bella);
        postStory("Rex's walk", false);
        // the user leaves the first screen before its loads get an answer
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        mainScreen();
        ShadowPausedAsyncTask.overrideExecutor(null);
        Main2Activity a = mainScreen();
        ListView friends = list(a, R.id.listMyFollowing);
        ListView journal = list(a, R.id.listJournal);
        ListView activity = list(a, R.id.listDogActivities);
        // Every tab of the second screen loads, including three activity groups.
        waitFor(() -> rows(friends, Story.class).size() == 1 && rows(journal, Story.class).size() == 1
                && rows(activity, DogActivityGroupListItem.class).size() == 3);
    }

    @Test
    public void friendsAndMePageOlderStoriesAndMeShowsItsPinnedStoryFirst() throws Exception {
        loginWithDog("Bella");
        for (int i = 0; i < 11; i++) {
            // Bella's eleven stories, 60 seconds apart, with Bella 10 the newest.
            postStoryAt("Bella " + i, 1500000000L + i * 60);
        }
        DogProfile bella = myDog();
        loginWithDog("Rex");
        MookieApp.api().followDog(bella);
        for (int i = 0; i < 12; i++) {
            postStoryAt("Rex " + i, 1500000000L + i * 60);
        }
        // Rex 0, his oldest story, is found by search and pinned.
        MookieApp.api().storyPin(MookieApp.api().storySearchDogPosts("Rex 0", myDog(), null, null, null, 1, false, false).get(0));
        Main2Activity a = mainScreen();
        ListView friends = list(a, R.id.listMyFollowing);
        ListView journal = list(a, R.id.listJournal);
        // Friends shows a page of ten. Me shows the pinned story plus ten more, eleven rows in
        // all.
        waitFor(() -> rows(friends, Story.class).size() == 10 && rows(journal, Story.class).size() == 11);
        assertEquals(numbered("Bella ", 10, 1), texts(rows(friends, Story.class)));
        // Pinned Rex 0 first, then 11 down to 2.
        assertEquals("Rex 0|" + numbered("Rex ", 11, 2), texts(rows(journal, Story.class)));
        scrollToBottom(friends);
        scrollToBottom(journal);
        // The next page adds one row to each list: Bella 0 to Friends and Rex 1 to Me. The pinned
        // Rex 0 is not listed again at the end.
        waitFor(() -> rows(friends, Story.class).size() == 11 && rows(journal, Story.class).size() == 12);
        assertEquals(numbered("Bella ", 10, 0), texts(rows(friends, Story.class)));
        assertEquals("Rex 0|" + numbered("Rex ", 11, 1), texts(rows(journal, Story.class)));
    }
}
