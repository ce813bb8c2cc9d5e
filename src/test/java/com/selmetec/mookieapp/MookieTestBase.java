package com.selmetec.mookieapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.server.MookieServer;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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

    @BeforeClass
    public static void startServer() throws IOException {
        try {
            MookieServer.start(URI.create(System.getProperty("mookie.server")).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
    }

    @After
    public void logOutAfterTest() {
        MookieApp.api().userLogout();
        MookieApp.model().clear();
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

    /** Signs up and logs in a user through the app's api, with a dog, as the profile screen saves it. */
    public static User loginWithDog(String dogName) throws Exception {
        String email = newEmail(dogName.toLowerCase().replace(' ', '_'));
        MookieApp.api().userSignup(email, "secret123", dogName + "'s human");
        User user = MookieApp.api().userLogin(email, "secret123");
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

    public static <T extends Activity> T started(Class<T> cls, Intent intent) {
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
    }
}
