/*
 * Tests the map of a dog's stories: clustering, marker taps, refreshing the visible area, and the
 * map opened from a single story. touch and tapMiddle send finger events to the map view,
 * tapMiddle returns the next started intent, and story reads the opened story's text from that
 * intent. Stories are placed with at, which posts a located post as the dog logged in at that
 * moment, so the login order decides which dog owns each place. Tap positions are given in dp
 * offsets from the map's centre.
 */
package com.selmetec.mookieapp.ui.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.GeoLocation;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A dog's stories on the map. */
public class StoryMapTest extends MookieTestBase {
    /** A finger on a view: a tap, or a drag by dx, dy; then the screen settles. */
    public static void touch(View view, float x, float y, float dx, float dy) {
        // Every event in the gesture shares this down time, as MotionEvent expects within one
        // gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A drag gets four move events that step evenly to the target, 20 ms apart: with dx=100
        // they land at x+25, x+50, x+75 and x+100. A tap, where dx=dy=0, sends none.
        for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idling the main looper for one second lets queued clicks, animations and camera changes
        // run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Posts an imageless story whose post carries this location, owned by the dog currently logged
     * in.
     */
    static Story at(String text, double lat, double lng) throws Exception {
        Post post = new Post();
        post.setTextContent(text);
        post.setLocation(new GeoLocation(lat, lng));
        return postStory(post, null);
    }

    /** Taps the marker drawn at the middle of the map; returns what it opens, or null. */
    static Intent tapMiddle(StoryMapActivity a) {
        View map = a.findViewById(R.id.mapStory);
        // The tap point is 24 dp above the centre, where the marker for a place at the centre is
        // drawn; density converts dp to pixels, so 24 dp is 48 px at a density of 2.
        touch(map, map.getWidth() / 2f, map.getHeight() / 2f - 24 * map.getResources().getDisplayMetrics().density, 0, 0);
        // nextStarted() returns null when the tap opened nothing.
        return nextStarted();
    }

    static String story(Intent opened) {
        return ((Story) opened.getSerializableExtra("story")).getTextContent();
    }

    @Test
    public void aDogsPlacesFromItsProfileClusterZoomInAndAMarkerOpensItsStory() throws Exception {
        loginWithDog("Atlas");
        // The two lake stories are only 0.05 degrees of longitude apart, while the hill story is a
        // full degree away from them.
        at("On the hill", 46.0, 7.0);
        at("Lake shore", 45.0, 8.0);
        at("Lake pier", 45.0, 8.05);
        DogProfileViewActivity p = started(DogProfileViewActivity.class, new Intent(MookieApp.get(), DogProfileViewActivity.class).putExtra("dogProfile", myDog()));
        p.findViewById(R.id.layoutDogProfileMyPlacesBtn).performClick();
        waitFor(() -> shadowOf(MookieApp.get()).peekNextStartedActivity() != null);
        StoryMapActivity a = started(StoryMapActivity.class, nextStarted(StoryMapActivity.class));
        assertEquals("Atlas's Map", a.getSupportActionBar().getTitle());
        idle();

        // The first tap at the middle opens nothing, since it lands on a cluster that zooms in
        // instead of opening a story.
        assertNull(tapMiddle(a));
        // After the zoom, the marker at the middle is Lake pier.
        assertEquals("Lake pier", story(tapMiddle(a)));
        View map = a.findViewById(R.id.mapStory);
        float dp = map.getResources().getDisplayMetrics().density;
        // At this zoom, Lake shore's marker sits 73 dp left of Lake pier's at the same height.
        touch(map, map.getWidth() / 2f - 73 * dp, map.getHeight() / 2f - 24 * dp, 0, 0);
        assertEquals("Lake shore", story(nextStarted()));
    }

    @Test
    public void refreshingAfterMovingTheMapLoadsOnlyTheDogsStoriesInView() throws Exception {
        loginWithDog("Scout");
        DogProfile scout = myDog();
        ArrayList<Story> places = new ArrayList<>();
        // The map opens with only Far beach passed in as storyList; Old town and Harbour are
        // posted afterwards, and the story in town belongs to a different dog.
        places.add(at("Far beach", 30.0, 30.5));
        StoryMapActivity a = started(StoryMapActivity.class, new Intent(MookieApp.get(), StoryMapActivity.class)
                .putExtra("dogProfile", scout).putExtra("storyList", places));
        idle();
        at("Old town", 30.0, 30.0);
        at("Harbour", 30.0, 30.4);
        loginWithDog("Stranger");
        at("Stranger in town", 30.0, 30.01);

        View map = a.findViewById(R.id.mapStory);
        // A 364 dp drag to the right moves the view westward, toward Old town, which lies 0.5
        // degrees west of Far beach.
        touch(map, 10, 200, 364 * map.getResources().getDisplayMetrics().density, 0);
        // Before a refresh, nothing is found at the new centre, because stories posted after the
        // map opened are not loaded yet.
        assertNull(tapMiddle(a));
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        Intent[] opened = new Intent[1];
        // The refresh loads asynchronously, so the test polls taps at the middle until one opens a
        // story; the one-element array lets the lambda hand the intent out.
        waitFor(() -> (opened[0] = tapMiddle(a)) != null);
        // Old town opens rather than the other dog's story 0.01 degrees away, in line with refresh
        // loading only this dog's stories.
        assertEquals("Old town", story(opened[0]));
    }

    @Test
    public void aStorysMapShowsItAndItsMarkerOpensTheStoryWithoutTheMapLink() throws Exception {
        loginWithDog("Solo");
        Story story = at("Picnic", 48.0, 2.0);
        StoryActivity s = started(StoryActivity.class, new Intent(MookieApp.get(), StoryActivity.class).putExtra("story", story));
        ViewGroup preview = s.findViewById(R.id.layoutStoryMapContainer);
        // Tapping the story screen's map preview starts the map activity.
        touch(preview.getChildAt(0), 50, 50, 0, 0);
        // The activity is built step by step rather than through started, so the loop below can
        // click refresh before the map is visible.
        ActivityController<StoryMapActivity> shown = Robolectric.buildActivity(StoryMapActivity.class, nextStarted(StoryMapActivity.class))
                .create().start().postCreate(null).resume();
        // refresh, tapped at each step while the map comes up, does nothing before it has loaded
        do {
            // Running one looper task per pass puts a refresh click between every queued task
            // until the looper is idle.
            shadowOf(shown.get()).clickMenuItem(R.id.menu_refresh);
            shadowOf(Looper.getMainLooper()).runOneTask();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        // visible() attaches the window, after which the map can lay out and draw its markers.
        shown.visible();
        idle();
        // turned, the new map shows the marker
        shown.recreate();
        idle();
        StoryMapActivity a = shown.get();
        Intent opened = tapMiddle(a);
        assertEquals("Picnic", story(opened));
        // A story opened from its map marker does not open the map again from its preview, so
        // nothing is started.
        s = started(StoryActivity.class, opened);
        preview = s.findViewById(R.id.layoutStoryMapContainer);
        touch(preview.getChildAt(0), 50, 50, 0, 0);
        assertNull(nextStarted());
    }
}
