/*
 * Posts a story that carries a YouTube video, opens it in StoryActivity and checks that the inline
 * player fragment cued the video without playing it. It then clicks the full-screen thumbnail and
 * checks that YouTubePlayerActivity's fragment plays the same video. Player state is read by
 * reflection, so these tests depend on each fragment's private player field and on the fields
 * inside that field's type.
 */
package com.selmetec.mookieapp.ui.youtube;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.Intent;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.YoutubeVideo;
import com.selmetec.mookieapp.ui.story.StoryActivity;

import java.lang.reflect.Field;

import org.junit.Test;

/** A story's YouTube video, cued on the story and played full screen. */
public class YouTubePlayerTest extends MookieTestBase {
    /** What the player stand-in holds: "videoId" or "playing". */
    static Object player(Fragment fragment, String what) throws Exception {
        // getDeclaredField looks only at the fragment's own class, not its superclasses, so
        // renaming or moving player, videoId or playing breaks this helper with
        // NoSuchFieldException.
        Field player = fragment.getClass().getDeclaredField("player");
        player.setAccessible(true);
        Field field = player.getType().getDeclaredField(what);
        field.setAccessible(true);
        return field.get(player.get(fragment));
    }

    @Test
    public void theStoryCuesItsVideoAndTheFullscreenButtonPlaysIt() throws Exception {
        loginWithDog("Rocket");
        Post post = new Post();
        YoutubeVideo video = new YoutubeVideo();
        video.setId("dQw4w9WgXcQ");
        post.setYoutubeVideo(video);
        Story story = postStory(post, null);
        StoryActivity s = started(StoryActivity.class, new Intent(MookieApp.get(), StoryActivity.class).putExtra("story", story));
        // The inline fragment is found by the tag that the story screen gives it.
        Fragment inline = s.getFragmentManager().findFragmentByTag("YOUTUBE_FRAGMENT");
        assertEquals("dQw4w9WgXcQ", player(inline, "videoId"));
        // Cued, not played: the inline player holds the id while playing stays false.
        assertEquals(false, player(inline, "playing"));

        s.findViewById(R.id.txtStoryYoutubeThumbFullscreen).performClick();
        // The click must have started YouTubePlayerActivity, and the test starts that activity
        // from the same intent.
        YouTubePlayerActivity p = started(YouTubePlayerActivity.class, nextStarted(YouTubePlayerActivity.class));
        Fragment full = p.getFragmentManager().findFragmentById(R.id.container);
        assertEquals("dQw4w9WgXcQ", player(full, "videoId"));
        assertEquals(true, player(full, "playing"));
    }
}
