package com.selmetec.mookieapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.server.MookieServer;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.main.MainExplore3Fragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the replacement server, which listens where the
 * "mookie.server" property (set by the build) points the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MookieTestBase {
    private static final AtomicInteger SEQ = new AtomicInteger();
    /** The server, as started by the first test class of this run. */
    protected static MookieServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        try {
            server = MookieServer.start(URI.create(System.getProperty("mookie.server")).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
    }

    @After
    public void logOutAfterTest() throws Exception {
        closeMainScreen();
        MookieApp.api().userLogout();
        MookieApp.model().clear();
        // FileProvider keeps its roots in a static, while each test has its own storage directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new unique email for this run. */
    public static String newEmail(String name) {
        return name + System.nanoTime() + "." + SEQ.incrementAndGet() + "@mookie.test";
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(MookieApp.get()).getNextStartedActivity();
    }

    /** The next activity the app started, checked to be of this class. */
    public static Intent nextStarted(Class<?> cls) {
        Intent next = nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Signs up and logs in a new user through the app's api, who has no dog yet. */
    public static User loginWithoutDog(String name) throws Exception {
        String email = newEmail(name.toLowerCase().replaceAll("[^a-z0-9]", "_"));
        MookieApp.api().userSignup(email, "secret123", name);
        User user = MookieApp.api().userLogin(email, "secret123");
        MookieApp.model().setUser(user);
        return user;
    }

    /** Signs up and logs in a user through the app's api, with a dog, as the profile screen saves it. */
    public static User loginWithDog(String dogName) throws Exception {
        User user = loginWithoutDog(dogName + "'s human");
        UserProfile profile = user.getUserProfile();
        DogProfile dog = new DogProfile();
        dog.setName(dogName);
        profile.getDogList().add(dog);
        MookieApp.api().userProfileSave(profile, false, null, false, null, null);
        user.setUserProfile(profile);
        MookieApp.model().setUser(user);
        MookieApp.model().getCache().saveUserProfile(profile);
        return user;
    }

    public static DogProfile myDog() {
        return MookieApp.model().getUser().getUserProfile().getDogList().get(0);
    }

    /** Posts a story as my dog through the app's api, with an 8x8 JPEG if asked; returns it as the server lists it. */
    public static Story postStory(String text, boolean withImage) throws Exception {
        File image = null;
        if (withImage) {
            image = File.createTempFile("story", ".jpg");
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        }
        Post post = new Post();
        post.setTextContent(text);
        return postStory(post, image == null ? null : image.getPath());
    }

    /** Posts the post (text, place, video) and image file as a story of my dog; returns it as the server lists it. */
    public static Story postStory(Post post, String imagePath) throws Exception {
        Story story = new Story();
        story.setPublishedAt(new Timestamp());
        story.setDogProfile(myDog());
        story.getPostList().add(post);
        MookieApp.api().storyAdd(MookieApp.model().getUser().getUserProfile(), story, imagePath, null);
        return MookieApp.api().storySearchDogPosts(null, myDog(), null, null, null, 1, false, false).get(0);
    }

    /** Opens the settings from the drawer of a new main screen; returns their list. */
    public static ListView openSettings() {
        Main2Activity main = started(Main2Activity.class, new Intent());
        main.findViewById(R.id.layoutMainMenuDrawerSettingsBtn).performClick();
        idle();
        return (ListView) main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
    }

    /** Taps the settings entry with this key. */
    public static void clickPreference(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** Posts a story of my dog with this text, published at this time (seconds). */
    public static void postStoryAt(String text, long publishedAt) throws Exception {
        Post post = new Post();
        post.setTextContent(text);
        Story story = new Story();
        story.setPublishedAt(new Timestamp(publishedAt));
        story.setDogProfile(myDog());
        story.getPostList().add(post);
        MookieApp.api().storyAdd(MookieApp.model().getUser().getUserProfile(), story, null, null);
    }

    /** Waits until the clock (the server's too) has turned to the next second. */
    public static void nextSecond() throws InterruptedException {
        long now = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == now) {
            Thread.sleep(10);
        }
    }

    /** Destroys the main screen left open, if any: its tabs are shared fragments that one screen at a time holds. */
    public static void closeMainScreen() {
        Activity open = MainExplore3Fragment.getInstance().getActivity();
        if (open != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(open);
        }
    }

    /** Opens a new main screen, the one open before being closed (as logging in again closes it). */
    public static Main2Activity mainScreen() {
        closeMainScreen();
        return started(Main2Activity.class, new Intent());
    }

    /** The list inside the pull-to-refresh view with this id. */
    public static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The rows of this type the list shows. */
    public static <T> List<T> rows(ListView list, Class<T> type) {
        List<T> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (type.isInstance(list.getItemAtPosition(i))) {
                rows.add(type.cast(list.getItemAtPosition(i)));
            }
        }
        return rows;
    }

    /** Scrolls the list to its end and lets go, as the user does to load the next page. */
    public static void scrollToBottom(ListView list) {
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight());
        }
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The stories' texts, each followed by '|'. */
    public static String texts(List<Story> stories) {
        StringBuilder s = new StringBuilder();
        for (Story story : stories) {
            s.append(story.getTextContent()).append('|');
        }
        return s.toString();
    }

    /** The text with each number from "from" down to "to", each followed by '|'. */
    public static String numbered(String text, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i >= to; i--) {
            s.append(text).append(i).append('|');
        }
        return s.toString();
    }

    /** Taps the list's row at this index (headers not counted). */
    public static void clickRow(ListView list, int row) {
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** The texts of a view and of its visible descendants, joined by '|'. */
    public static String shown(View v) {
        StringBuilder s = new StringBuilder(v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            s.append(child.getVisibility() == View.VISIBLE ? shown(child) : "");
        }
        return s.toString();
    }

    public static <T extends Activity> T started(Class<T> cls, Intent intent) {
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
    }
}
