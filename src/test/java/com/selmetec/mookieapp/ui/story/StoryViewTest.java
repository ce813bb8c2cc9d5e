/*
 * Tests how the story screen shows a story and its woofs, and supplies helpers that the other
 * story tests import. text reads a TextView by id, open starts the screen with a story extra,
 * onServer fetches the story again, and woofs renders the comment rows as "dog: text" lines. The
 * tests cover a story passed in, one loaded from a share link, one loaded by id from push extras,
 * an unknown link, and recreation of the screen.
 */
package com.selmetec.mookieapp.ui.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.main.Main2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A story's post and woofs, opened from a list, a push (by id) or a link (by short code). */
public class StoryViewTest extends MookieTestBase {
    /**
     * toString yields plain text, so any spans are dropped before comparing.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view also finds views that live inside fragments.
     */
    static String text(StoryActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static StoryActivity open(Story story) {
        return started(StoryActivity.class, new Intent(MookieApp.get(), StoryActivity.class).putExtra("story", story));
    }

    /** The story as the server has it now, null once deleted. */
    static Story onServer(Story story) {
        try {
            // Checked exceptions are turned into AssertionError so that lambdas passed to waitFor
            // can call this method.
            return MookieApp.api().storyGet(String.valueOf(story.getObjectId()), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The woof rows as the list shows them. */
    static String woofs(StoryActivity a) {
        ListView list = a.findViewById(R.id.listStoryResponses);
        StringBuilder s = new StringBuilder();
        // Rows start after the header views and each one is built fresh with a null convertView;
        // one woof gives "Bella: Lovely day\n", and no woofs give an empty string.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(text(row, R.id.txtStoryCommentDogName)).append(": ").append(text(row, R.id.txtStoryCommentStoryText)).append('\n');
        }
        return s.toString();
    }

    @Test
    public void aStoryFromAListShowsItsPostAndWoofs() throws Exception {
        loginWithDog("Bella");
        Story story = postStory("Walk in the #park", false);
        MookieApp.api().storyResponseAddComment(story, myDog(), "Lovely day");
        MookieApp.api().storyResponseAddLike(story, myDog());
        loginWithDog("Max");
        StoryActivity a = open(story);
        // The counts fill in after the screen opens, so the test waits for them before checking
        // anything.
        waitFor(() -> text(a, R.id.txtStoryResponseWoofs).equals("1 WOOFS"));
        assertEquals("1 LIKES", text(a, R.id.txtStoryResponseLikes));
        assertEquals("Bella", text(a, R.id.txtStoryDogName));
        assertEquals("Walk in the #park", text(a, R.id.txtStoryText));
        assertEquals("Bella: Lovely day\n", woofs(a));
        TextView shown = a.findViewById(R.id.txtStoryText);
        ((Spanned) shown.getText()).getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(shown);
        // Clicking the first clickable span, the hashtag, starts a search with that tag as
        // searchQuery.
        assertEquals("#park", nextStarted().getStringExtra("searchQuery"));
    }

    @Test
    public void aLinkOrAPushLoadsTheStoryAndAnUnknownOneClosesTheScreen() throws Exception {
        loginWithDog("Luna");
        Story story = postStory("Link me", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(story.getShareUrl()));
        // The share URL resolves through the manifest's intent filters to StoryActivity.
        assertEquals(StoryActivity.class.getName(), link.resolveActivity(MookieApp.get().getPackageManager()).getClassName());
        StoryActivity a = started(StoryActivity.class, link);
        waitFor(() -> a.findViewById(R.id.txtStoryText) != null);
        assertEquals("Link me", text(a, R.id.txtStoryText));
        shadowOf(a).clickMenuItem(android.R.id.home);
        // Up from a screen opened by link starts the main activity.
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());

        // turned, the screen keeps the one story it loaded
        ActivityController<StoryActivity> turned = Robolectric.buildActivity(StoryActivity.class, link).setup();
        // setup() runs the activity through create, start, resume and visible in a single call.
        waitFor(() -> turned.get().findViewById(R.id.txtStoryText) != null);
        turned.recreate();
        // The real one-second sleep gives background loading time to finish before the looper is
        // idled.
        Thread.sleep(1000);
        idle();
        assertEquals("Link me", text(turned.get(), R.id.txtStoryText));
        // A single child in the container shows that recreation did not stack a second fragment.
        assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.container)).getChildCount());

        // Push extras carry loadStory with the story id as a string, and the screen loads the
        // story by that id.
        StoryActivity pushed = started(StoryActivity.class, new Intent(MookieApp.get(), StoryActivity.class)
                .putExtra("loadStory", true).putExtra("storyId", String.valueOf(story.getObjectId())));
        waitFor(() -> pushed.findViewById(R.id.txtStoryText) != null);
        assertEquals("Luna", text(pushed, R.id.txtStoryDogName));
        shadowOf(pushed).clickMenuItem(android.R.id.home);
        // Up from a pushed story only finishes the screen and starts nothing.
        assertTrue(pushed.isFinishing());
        assertNull(nextStarted());

        StoryActivity unknown = started(StoryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/s/nosuchcode")));
        // A short code the server does not know makes the screen finish.
        waitFor(unknown::isFinishing);
    }
}
