/*
 * Tests the full-screen viewer that opens from a story image. scale reads the horizontal scale
 * from the image matrix, frame idles the looper briefly and returns true so it can be chained
 * inside waitFor conditions, and downloadOffered builds the options menu to check whether download
 * is visible. The first test checks the fitted scale, zoom on double tap, and a tap toggling the
 * action bar. The second checks that download is offered only to the owner and that rows with
 * nothing to show are hidden.
 */
package com.selmetec.mookieapp.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.story.NewStoryTest;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.ui.story.StoryMapTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** A story's image full screen, zoomed and tapped. */
public class FullscreenImageTest extends MookieTestBase {
    /**
     * MSCALE_X is read from the 3x3 matrix values; a 400 px wide image fitted to an 800 px wide
     * view gives 2.
     */
    static float scale(ImageView image) {
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Lets the screen draw a frame, which image loads wait for. */
    public static boolean frame() {
        // The idle advances 20 ms of looper time, and returning true lets the call lead an && so
        // that every poll moves the clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    static boolean downloadOffered(FullscreenImageActivity a) {
        Menu menu = new RoboMenu(a);
        // Only onCreateOptionsMenu is called here, so this check reads the visibility that method
        // sets.
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_image_download).isVisible();
    }

    @Test
    public void theStoryImageOpensFullScreenZoomsOnDoubleTapAndATapHidesTheCaption() throws Exception {
        loginWithDog("Lens");
        Post post = new Post();
        post.setTextContent("Sunset at the lake");
        // The story gets a generated 400 by 300 photo and a caption.
        Story story = postStory(post, NewStoryTest.photo(null, 400, 300).getPath());
        StoryActivity s = started(StoryActivity.class, new Intent(MookieApp.get(), StoryActivity.class).putExtra("story", story));
        ImageView storyImage = s.findViewById(R.id.imgStoryImage);
        waitFor(() -> frame() && storyImage.hasOnClickListeners());
        storyImage.performClick();
        FullscreenImageActivity a = started(FullscreenImageActivity.class, nextStarted(FullscreenImageActivity.class));
        assertEquals("Lens", a.getSupportActionBar().getTitle());
        assertTrue(downloadOffered(a));
        assertEquals("Sunset at the lake", ((android.widget.TextView) a.findViewById(R.id.txtFullscreenImageDescription)).getText().toString());
        ImageView image = a.findViewById(R.id.imgFullscreenImage);
        waitFor(() -> frame() && image.getDrawable() != null);
        // The fitted scale is the baseline for the zoom check below.
        float fit = scale(image);

        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two down-up pairs at the centre, 100 ms apart, form a double tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        // The double tap zooms to three times the fitted scale, within 0.001.
        assertEquals(3 * fit, scale(image), 1e-3);

        assertTrue(a.getSupportActionBar().isShowing());
        // A single tap, given time to settle by touch, hides the action bar, and a second tap
        // shows it again.
        StoryMapTest.touch(image, x, y, 0, 0);
        assertFalse(a.getSupportActionBar().isShowing());
        StoryMapTest.touch(image, x, y, 0, 0);
        assertTrue(a.getSupportActionBar().isShowing());
    }

    @Test
    public void downloadIsOfferedOnlyOnMyOwnStoryAndMissingCaptionRowsHide() throws Exception {
        loginWithDog("Owner");
        // An empty Post gives a story with no caption.
        Story story = postStory(new Post(), NewStoryTest.photo(null, 64, 64).getPath());
        loginWithDog("Visitor");
        StoryActivity s = started(StoryActivity.class, new Intent(MookieApp.get(), StoryActivity.class).putExtra("story", story));
        ImageView storyImage = s.findViewById(R.id.imgStoryImage);
        waitFor(() -> frame() && storyImage.hasOnClickListeners());
        storyImage.performClick();
        FullscreenImageActivity a = started(FullscreenImageActivity.class, nextStarted(FullscreenImageActivity.class));
        // The visitor does not own the story, so download is not offered.
        assertFalse(downloadOffered(a));
        // The published-time row shows, while the empty caption row is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtFullscreenImagePublishedAt).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txtFullscreenImageDescription).getVisibility());

        // Opened with only a url extra and no story, the viewer hides the published-time row as
        // well.
        a = started(FullscreenImageActivity.class, new Intent(MookieApp.get(), FullscreenImageActivity.class).putExtra("url", story.getImageUrl()));
        assertEquals(View.GONE, a.findViewById(R.id.txtFullscreenImagePublishedAt).getVisibility());
    }
}
