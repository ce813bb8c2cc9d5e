/*
 * Exercises the screen that shows a dog's photo stories as a grid, reached from the dog's profile
 * or started directly by intent. The first test posts one text-only story and two photo stories,
 * opens the grid from the profile button, and checks that the two photo stories appear newest
 * first and that tapping a cell opens the fullscreen viewer for that story. The second test seeds
 * 61 stories through the API and checks paging: a first page of 60, one more item after asking for
 * older ones, and no change once nothing older remains.
 */
package com.selmetec.mookieapp.ui.story;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.widgets.FullscreenImageTest;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A dog's photo grid. */
public class StoryImageGridTest extends MookieTestBase {
    @Test
    public void aDogsPhotosFromItsProfileFillTheGridAndACellOpensItsPhoto() throws Exception {
        loginWithDog("Frame");
        // The text-only story is posted first, so it is the oldest; the later wait for exactly two
        // cells shows it never enters the grid.
        postStory("Only words", false);
        postStory("First photo", true);
        postStory("Second photo", true);
        DogProfileViewActivity p = started(DogProfileViewActivity.class, new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", myDog()));
        p.findViewById(R.id.layoutDogProfileMyImagesBtn).performClick();
        StoryImageGridActivity g = started(StoryImageGridActivity.class, nextStarted(StoryImageGridActivity.class));
        assertEquals("Frame", g.getSupportActionBar().getTitle());
        GridView grid = g.findViewById(R.id.gridStoryImages);
        // FullscreenImageTest.frame() idles the main looper for 20 ms and returns true, so each
        // poll lets layout and image loading advance before the child count is read.
        waitFor(() -> FullscreenImageTest.frame() && grid.getChildCount() == 2);
        // Position 0 holds the last story posted, so the grid orders stories newest first.
        assertEquals("Second photo", ((Story) grid.getItemAtPosition(0)).getTextContent());
        assertEquals("First photo", ((Story) grid.getItemAtPosition(1)).getTextContent());
        grid.getChildAt(1).performClick();
        StoryFullscreenImageViewerActivity photo = started(StoryFullscreenImageViewerActivity.class, nextStarted(StoryFullscreenImageViewerActivity.class));
        assertEquals("Frame", photo.getSupportActionBar().getTitle());
        assertEquals("First photo", ((TextView) photo.findViewById(R.id.txtFullscreenImageDescription)).getText().toString());
        ImageView image = photo.findViewById(R.id.imgFullscreenImage);
        waitFor(() -> FullscreenImageTest.frame() && image.getDrawable() != null);
    }

    @Test
    public void reachingTheEndLoadsTheNextOlderPageAndAnEmptyPageKeepsTheGrid() throws Exception {
        loginWithDog("Pages");
        File photo = NewStoryTest.photo(null, 16, 16);
        long now = System.currentTimeMillis();
        // Stories are published one minute apart going back in time: i=0 is now and i=60 is 60
        // minutes earlier, which makes "Photo 60" the oldest.
        for (int i = 0; i < 61; i++) {
            Story story = new Story();
            story.setPublishedAt(Timestamp.from(new Date(now - i * 60000L)));
            story.setDogProfile(myDog());
            Post post = new Post();
            post.setTextContent("Photo " + i);
            story.getPostList().add(post);
            MookieApp.api().storyAdd(MookieApp.model().getUser().getUserProfile(), story, photo.getPath(), null);
        }
        StoryImageGridActivity g = started(StoryImageGridActivity.class, new Intent(MookieApp.get(), StoryImageGridActivity.class).putExtra("dogProfile", myDog()));
        GridView grid = g.findViewById(R.id.gridStoryImages);
        // The first load is expected to stop at 60, leaving the 61st story for the next page.
        waitFor(() -> grid.getCount() == 60);
        StoryImageGridActivityFragment2 f = (StoryImageGridActivityFragment2) g.getFragmentManager().findFragmentById(R.id.container);
        // refreshItems(true) asks for the next older page, and the test waits until the latest
        // dialog stops showing before checking the result.
        f.refreshItems(true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(61, grid.getCount());
        // The single extra item lands at index 60 and is the oldest story.
        assertEquals("Photo 60", ((Story) grid.getItemAtPosition(60)).getTextContent());
        // A second request finds nothing older, and the count staying at 61 shows that an empty
        // page does not clear the grid.
        f.refreshItems(true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(61, grid.getCount());
    }
}
