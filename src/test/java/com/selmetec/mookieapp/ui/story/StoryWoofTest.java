/*
 * Tests writing and deleting woofs, which are a story's comments. woof opens the comment dialog,
 * fills in its text and sends it. The tests check that text is trimmed, that one's own woof is
 * deleted by tapping its row and confirming, that another dog's woof row opens nothing, that a
 * dismissed draft is kept, that blank text is not sent, and that a repeated text is refused with a
 * toast.
 */
package com.selmetec.mookieapp.ui.story;

import static com.selmetec.mookieapp.ui.story.StoryViewTest.onServer;
import static com.selmetec.mookieapp.ui.story.StoryViewTest.open;
import static com.selmetec.mookieapp.ui.story.StoryViewTest.text;
import static com.selmetec.mookieapp.ui.story.StoryViewTest.woofs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Woof on a story, delete my woof. */
public class StoryWoofTest extends MookieTestBase {
    /**
     * The latest dialog after the click is taken as the comment dialog.
     */
    static void woof(StoryActivity a, String text) {
        a.findViewById(R.id.layoutStoryWoofBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editStoryNewComment)).setText(text);
        d.findViewById(R.id.layoutStoryNewCommentBtn).performClick();
    }

    @Test
    public void woofAndDeleteMyWoof() throws Exception {
        loginWithDog("Lily");
        Story story = postStory("Woof at me", false);
        loginWithDog("Bruno");
        StoryActivity a = open(story);
        woof(a, " Good dog! ");
        waitFor(() -> text(a, R.id.txtStoryResponseWoofs).equals("1 WOOFS"));
        // The spaces around " Good dog! " are trimmed away.
        assertEquals("Bruno: Good dog!\n", woofs(a));
        assertEquals(1, onServer(story).getCommentCounter());

        ((ListView) a.findViewById(R.id.listStoryResponses)).performItemClick(null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the confirmed delete, and the count on screen drops right away while the row
        // list is waited for.
        idle();
        assertEquals("0 WOOFS", text(a, R.id.txtStoryResponseWoofs));
        waitFor(() -> woofs(a).isEmpty());
        assertEquals(0, onServer(story).getCommentCounter());
    }

    @Test
    public void othersWoofsStayTheDraftIsKeptAndARepeatIsRefused() throws Exception {
        loginWithDog("Rosie");
        Story story = postStory("Woof rules", false);
        MookieApp.api().storyResponseAddComment(story, myDog(), "Mine");
        loginWithDog("Teddy");
        StoryActivity a = open(story);
        waitFor(() -> woofs(a).equals("Rosie: Mine\n"));
        // Keeping the latest dialog before the tap lets assertSame show that tapping another dog's
        // woof opened no new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        ((ListView) a.findViewById(R.id.listStoryResponses)).performItemClick(null, 1, 0);
        assertSame(shown, ShadowDialog.getLatestDialog());

        a.findViewById(R.id.layoutStoryWoofBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editStoryNewComment)).setText("Half a woof");
        // Dismissing without sending keeps the typed text, and it is there again when the dialog
        // reopens.
        d.dismiss();
        idle();
        a.findViewById(R.id.layoutStoryWoofBtn).performClick();
        assertEquals("Half a woof", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editStoryNewComment)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Blank text is not sent: after "Twice" the count is 2, Rosie's woof plus this one.
        woof(a, "   ");
        woof(a, "Twice");
        waitFor(() -> text(a, R.id.txtStoryResponseWoofs).equals("2 WOOFS"));
        // Sending the same text again is refused with a toast, and the count stays at 2 on screen
        // and on the server.
        woof(a, "Twice");
        waitFor(() -> "Ooops, this comment is already sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2 WOOFS", text(a, R.id.txtStoryResponseWoofs));
        assertEquals(2, onServer(story).getCommentCounter());
    }
}
