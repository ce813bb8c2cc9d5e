/*
 * Tests the dog profile page when it is opened by a share link and by a follower push. otherDog
 * prepares each other dog under its own user and logs that user out, so the test then logs in its
 * viewing dog. counters and story read the page once its asynchronous loads have filled the header
 * and list.
 */
package com.selmetec.mookieapp.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;

import org.junit.Test;

/** A dog's profile page, opened by a link or a push. */
public class DogProfileViewTest extends MookieTestBase {

    /** Signs up another user whose dog posts the stories and follows the given dogs, then logs out; returns the dog. */
    public static DogProfile otherDog(String name, String about, int stories, DogProfile... follows) throws Exception {
        loginWithDog(name);
        DogProfile dog = myDog();
        // The about text is set on the dog and saved with the user profile that holds it.
        dog.setAbout(about);
        MookieApp.api().userProfileSave(MookieApp.model().getUser().getUserProfile(), false, null, false, null, null);
        for (int i = 1; i <= stories; i++) {
            // Story texts follow the pattern name's story i, with story 1 posted first.
            postStory(name + "'s story " + i, false);
        }
        for (DogProfile other : follows) {
            MookieApp.api().followDog(other);
        }
        // The dog is reloaded, so the returned object carries the server's data, such as its share
        // URL.
        dog = MookieApp.api().dogGet(String.valueOf(dog.getObjectId()), null);
        MookieApp.api().userLogout();
        // Logging out and clearing the model let the next loginWithDog start its own session.
        MookieApp.model().clear();
        return dog;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the page to show its counters: stories, followers, following. */
    public static void counters(Activity a, int stories, int followers, int following) {
        // The view is checked for null first, because the header may not be built yet.
        waitFor(() -> a.findViewById(R.id.txtDogProfileStoriesCount) != null
                && text(a, R.id.txtDogProfileStoriesCount).equals(String.valueOf(stories))
                && text(a, R.id.txtDogProfileFollowersCount).equals(String.valueOf(followers))
                && text(a, R.id.txtDogProfileFollowingCount).equals(String.valueOf(following)));
    }

    static String story(Activity a, int row) {
        // Position 0 is the header, so the first story sits at row 1.
        return ((Story) ((ListView) a.findViewById(R.id.listDogProfileStories)).getItemAtPosition(row)).getTextContent();
    }

    @Test
    public void aLinkOpensTheDogsHeaderCountersAndStories() throws Exception {
        DogProfile luna = otherDog("Luna", "Loves snow", 2);
        // Rocky follows Luna, which gives Luna one follower and no following.
        otherDog("Rocky", "", 0, luna);
        loginWithDog("Max");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(luna.getShareUrl()));
        // The package manager resolves the link to this page, so the manifest routes such links
        // here.
        assertEquals(DogProfileViewActivity.class.getName(),
                MookieApp.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        DogProfileViewActivity a = started(DogProfileViewActivity.class, link);
        counters(a, 2, 1, 0);
        assertEquals("Luna", text(a, R.id.txtDogProfileViewDogName));
        assertEquals("Loves snow", text(a, R.id.txtDogProfileViewDogAbout));
        assertEquals("Follow Luna", text(a, R.id.txtDogProfileFollowBtn));
        // Four rows: the header, Luna's two stories, and one more row after them.
        waitFor(() -> ((ListView) a.findViewById(R.id.listDogProfileStories)).getCount() == 4);
        assertEquals("Luna's story 2", story(a, 1));
        // Newest first.
        assertEquals("Luna's story 1", story(a, 2));
    }

    @Test
    public void aFollowerPushOpensTheDogById() throws Exception {
        DogProfile bella = otherDog("Bella", "", 1);
        loginWithDog("Oscar");
        Intent push = new Intent(MookieApp.get(), DogProfileViewActivity.class)
                .putExtra("loadDog", true).putExtra("dogId", String.valueOf(bella.getObjectId()));
        DogProfileViewActivity a = started(DogProfileViewActivity.class, push);
        counters(a, 1, 0, 0);
        assertEquals("Bella", text(a, R.id.txtDogProfileViewDogName));
        // Three rows: the header, Bella's one story, and one more row after it.
        waitFor(() -> ((ListView) a.findViewById(R.id.listDogProfileStories)).getCount() == 3);
        assertEquals("Bella's story 1", story(a, 1));
        assertTrue(!a.isFinishing());
    }
}
