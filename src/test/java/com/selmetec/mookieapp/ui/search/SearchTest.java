/*
 * Runs the search screen from end to end against three dogs made for the test. The helper dog logs
 * in as a new user, sets a breed, saves the profile with or without a photo and posts one story.
 * The search then applies a word, a breed chosen in BreedSelectActivity and the photo-only box.
 * From that one form it opens the dog list and the story list.
 */
package com.selmetec.mookieapp.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.main.ExploreDogProfilesListActivity;
import com.selmetec.mookieapp.ui.main.ExploreStoriesActivity;
import com.selmetec.mookieapp.ui.profile.DogProfileListItem;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;

/** The search form, with its breed picker and "only dogs with a photo", opens the dogs or stories it finds. */
public class SearchTest extends MookieTestBase {

    /** A new user whose dog has this breed, and a photo if asked, posts a story with this text. */
    static void dog(String name, Breed breed, boolean photo, String story) throws Exception {
        // Each call logs in as a new user, so each dog belongs to its own account; the later
        // loginWithDog("Rex") switches to the searching user.
        loginWithDog(name);
        UserProfile profile = MookieApp.model().getUser().getUserProfile();
        myDog().setBreed(breed);
        File image = File.createTempFile("dog", ".jpg");
        // An 8 by 8 black JPEG is written every time, but its path is passed only when photo is
        // true, and null otherwise.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        MookieApp.api().userProfileSave(profile, photo, photo ? image.getPath() : null, false, null, null);
        postStory(story, false);
    }

    @Test
    public void theSearchFormFindsDogsByWordBreedAndPhotoAndTheirStories() throws Exception {
        // A word unlikely to be used before, built from System.nanoTime() modulo 100000000, keeps
        // dogs and stories from earlier runs out of the results.
        String word = "srch" + System.nanoTime() % 100000000;
        Breed beagle = MookieApp.get().getBreedMap().get(11);
        dog("Bea " + word, beagle, true, "Bea on " + word + " day");
        // Ben shares Bea's breed but has no photo, and Ace has a photo but another breed; only Bea
        // meets all three filters.
        dog("Ben " + word, beagle, false, "Ben on " + word + " day");
        dog("Ace " + word, MookieApp.get().getBreedMap().get(1), true, "Ace on " + word + " day");
        loginWithDog("Rex");
        // The query is typed with a leading space and in upper case, while the results and title
        // use the word as created.
        SearchActivity a = started(SearchActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.editSearchQuery)).setText(" " + word.toUpperCase());

        a.findViewById(R.id.txtSearchDogBreed).performClick();
        // The breed picker is started from the search screen and run as its own activity from that
        // intent.
        Intent pick = nextStarted(BreedSelectActivity.class);
        BreedSelectActivity breeds = started(BreedSelectActivity.class, pick);
        ((EditText) breeds.findViewById(R.id.editBreedListSearch)).setText("beag");
        ListView list = breeds.findViewById(R.id.listBreeds);
        // The breed list filters asynchronously, so the test waits for exactly one row before
        // clicking it.
        waitFor(() -> list.getCount() == 1);
        clickRow(list, 0);
        assertTrue(breeds.isFinishing());
        // The picker finishes on the click, and its result is handed back to the search screen by
        // hand.
        shadowOf(a).receiveResult(pick, shadowOf(breeds).getResultCode(), shadowOf(breeds).getResultIntent());
        assertEquals("Beagle|", shown(a.findViewById(R.id.txtSearchDogBreed)));
        ((CheckBox) a.findViewById(R.id.checkSearchDogImagesOnly)).setChecked(true);

        a.findViewById(R.id.layoutSearchDogBtn).performClick();
        ExploreDogProfilesListActivity dogs = started(ExploreDogProfilesListActivity.class, nextStarted(ExploreDogProfilesListActivity.class));
        // The dog list title joins the word and the breed with a comma.
        assertEquals(word + ", Beagle", dogs.getSupportActionBar().getTitle());
        ListView found = list(dogs, R.id.listDogProfiles);
        // The dog list fills asynchronously; after waiting for any row, exactly one row, Bea, must
        // be there.
        waitFor(() -> rows(found, DogProfileListItem.class).size() > 0);
        assertEquals(1, rows(found, DogProfileListItem.class).size());
        assertEquals("Bea " + word, rows(found, DogProfileListItem.class).get(0).getDogProfile().getName());

        a.findViewById(R.id.layoutSearchStoriesBtn).performClick();
        ExploreStoriesActivity stories = started(ExploreStoriesActivity.class, nextStarted(ExploreStoriesActivity.class));
        ListView told = list(stories, R.id.listStory);
        // The stories search returns Ben's and Bea's stories but not Ace's, so the photo box does
        // not hold stories back there while the breed does.
        waitFor(() -> rows(told, Story.class).size() == 2);
        // The stories come in reverse of the order they were posted: Ben's, posted later, first.
        assertEquals("Ben on " + word + " day", rows(told, Story.class).get(0).getTextContent());
        assertEquals("Bea on " + word + " day", rows(told, Story.class).get(1).getTextContent());
    }
}
