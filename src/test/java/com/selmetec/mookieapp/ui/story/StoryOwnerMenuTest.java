/*
 * Checks the owner-only options on the story screen. menu builds the options menu through the
 * panel callbacks and encodes whether pin, unpin and delete are visible as three characters, and
 * confirm clicks an item and accepts its confirmation dialog. The first test pins, unpins and
 * deletes, checking the server after each step, and the second shows that another dog's viewer
 * gets none of the three options.
 */
package com.selmetec.mookieapp.ui.story;

import static com.selmetec.mookieapp.ui.story.StoryViewTest.onServer;
import static com.selmetec.mookieapp.ui.story.StoryViewTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.Window;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Pin, unpin and delete my story from the story screen's menu. */
public class StoryOwnerMenuTest extends MookieTestBase {
    /** Pin, Unpin, Delete as the menu shows them: "+" shown, "-" hidden. */
    static String menu(StoryActivity a) {
        // onCreatePanelMenu and then onPreparePanel run in the platform's own order, so visibility
        // set while preparing is captured too.
        Menu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        String s = "";
        // For example "+-+" means pin and delete are shown and unpin is hidden.
        for (int id : new int[] {R.id.action_story_pin, R.id.action_story_unpin, R.id.action_story_delete}) {
            s += m.findItem(id).isVisible() ? "+" : "-";
        }
        return s;
    }

    static void confirm(StoryActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the request and the menu update run.
        idle();
    }

    @Test
    public void pinUnpinAndDeleteMyStory() throws Exception {
        loginWithDog("Zoe");
        Story story = postStory("Pin me", false);
        // A later story would normally come first, so the search returning "Pin me" at index 0
        // shows that pinning moves it to the top.
        postStory("A later one", false);
        StoryActivity a = open(story);
        assertEquals("+-+", menu(a));
        confirm(a, R.id.action_story_pin);
        waitFor(() -> menu(a).equals("-++"));
        assertTrue(onServer(story).isPinned());
        // The dog's posts are fetched with a limit of 5, and the pinned story is expected at index
        // 0.
        assertEquals(story.getObjectId(), MookieApp.api().storySearchDogPosts(null, myDog(), null, null, null, 5, false, false).get(0).getObjectId());

        confirm(a, R.id.action_story_unpin);
        waitFor(() -> menu(a).equals("+-+"));
        assertFalse(onServer(story).isPinned());

        confirm(a, R.id.action_story_delete);
        // Delete finishes the screen at once, and the test then polls until storyGet no longer
        // finds the story.
        assertTrue(a.isFinishing());
        waitFor(() -> onServer(story) == null);
    }

    @Test
    public void anotherDogsStoryHasNoOwnerMenu() throws Exception {
        loginWithDog("Milo");
        Story story = postStory("Not yours", false);
        loginWithDog("Oscar");
        assertEquals("---", menu(open(story)));
    }
}
