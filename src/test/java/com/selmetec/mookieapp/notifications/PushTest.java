/*
 * Drives the push services the way the messaging host would. The token service registers a
 * refreshed token with the test server. The message service gets a RemoteMessage built from a
 * Bundle whose "push" entry holds the app's JSON. Helpers mark the process as background or
 * foreground, read posted notifications, fire their content intent and return the next started
 * activity. In the background a push with text becomes a tray notification whose tap opens the
 * story, dog or main screen; in the foreground the matching screen starts at once.
 */
package com.selmetec.mookieapp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.MookieTestBase;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The push token and push messages, handed to the app's services as the push host does. */
public class PushTest extends MookieTestBase {

    private static NotificationManager notifications() {
        return (NotificationManager) MookieApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void inBackground(boolean background) {
        // Fakes the process list with just this app, marked cached (background) or foreground, so
        // any importance check sees the requested state.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                MookieApp.get().getPackageName(), Process.myPid(), new String[] {MookieApp.get().getPackageName()});
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) MookieApp.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private static JSONObject push(String type, String message) throws Exception {
        // Type, title, message and a timestamp in seconds; tests add story_id or dog_id as needed.
        return new JSONObject().put("type", type).put("title", "Mookie").put("message", message).put("timestamp", System.currentTimeMillis() / 1000);
    }

    // the data message as the host delivers it: the app's "push" object as JSON text
    private static void receive(JSONObject push) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/internal");
        // A null push leaves out the "push" key, giving a data message with nothing for the app to
        // read.
        if (push != null) {
            data.putString("push", push.toString());
        }
        deliver(data);
    }

    private static void deliver(Bundle data) {
        // A fresh service is created for each message before onMessageReceived; idle() then runs
        // any work it posted to the main looper before the caller asserts.
        Robolectric.buildService(MookieFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        idle();
    }

    // the user taps the notification
    private static Intent tap(int id) throws Exception {
        // Sending the PendingIntent stands in for the tap; the started intent is returned for the
        // caller to check.
        Notification notification = shadowOf(notifications()).getNotification(id);
        assertNotNull(notification);
        notification.contentIntent.send();
        idle();
        return nextStarted();
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Waits for the startup registration first, then removes it so the second wait can only
        // pass through onTokenRefresh.
        waitFor(() -> server.installations.containsKey(token)); // sent at the app's start
        server.installations.remove(token);
        // Clearing the stored token lets the last assertion see the refresh set it again.
        MookieApp.get().setFirebaseInstanceToken(null);
        Robolectric.buildService(MookieFirebaseIDService.class).create().get().onTokenRefresh();
        waitFor(() -> server.installations.containsKey(token));
        Map<String, String> installation = server.installations.get(token);
        assertEquals("android", installation.get("clientType"));
        assertEquals("1.0", installation.get("clientVersion"));
        assertEquals(token, MookieApp.get().getFirebaseInstanceToken());
    }

    @Test
    public void aLikeInTheBackgroundPostsANotificationThatOpensTheStory() throws Exception {
        loginWithDog("Liked");
        Story story = postStory("Zoomies in the park", false);
        inBackground(true);
        // Background plus a NEW_LIKE with text posts a notification under the fixed
        // NOTIFICATION_ID, titled by the push's title.
        receive(push("NEW_LIKE", "Rex likes your story").put("story_id", story.getObjectId()));
        Notification shown = shadowOf(notifications()).getNotification(MookieFirebaseConfig.NOTIFICATION_ID);
        assertEquals("Mookie", shadowOf(shown).getContentTitle());
        assertEquals("Rex likes your story", shadowOf(shown).getContentText());

        Intent open = tap(MookieFirebaseConfig.NOTIFICATION_ID);
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        StoryActivity screen = started(StoryActivity.class, open);
        // The story screen shows its story in a fragment that may attach later, so the test waits
        // before reading the fragment's "story" argument.
        waitFor(() -> screen.getFragmentManager().findFragmentById(R.id.container) != null);
        assertEquals(story.getObjectId(), ((Story) screen.getFragmentManager().findFragmentById(R.id.container).getArguments()
                .getSerializable("story")).getObjectId());
    }

    @Test
    public void aFollowerOpensTheDogAndOtherNewsTheMainScreen() throws Exception {
        inBackground(true);
        // dog_id is sent as a number but arrives as the string extra "42", with loadDog set so the
        // profile screen loads the dog by id.
        receive(push("NEW_FOLLOWER", "Rex follows you").put("dog_id", 42));
        Intent dog = tap(MookieFirebaseConfig.NOTIFICATION_ID);
        assertEquals(DogProfileViewActivity.class.getName(), dog.getComponent().getClassName());
        assertTrue(dog.getBooleanExtra("loadDog", false));
        assertEquals("42", dog.getStringExtra("dogId"));

        // Every push reuses NOTIFICATION_ID, so this one replaces the follower notification and
        // the tap below reads the newest.
        receive(push("NEWS", "Something new"));
        assertEquals(Main2Activity.class.getName(), tap(MookieFirebaseConfig.NOTIFICATION_ID).getComponent().getClassName());

        // a push stamped 0 is shown at its receipt time
        receive(push("NEWS", "Old news").put("timestamp", 0));
        assertEquals("Old news", shadowOf(shadowOf(notifications()).getNotification(MookieFirebaseConfig.NOTIFICATION_ID)).getContentText());
    }

    @Test
    public void inTheForegroundThePushGoesToTheAppNotTheTray() throws Exception {
        loginWithDog("Awake");
        inBackground(false);
        receive(push("NEW_LIKE", "Rex likes your story").put("story_id", 23));
        // In the foreground the tray stays empty; the story screen starts at once with loadStory
        // and the id as a string.
        assertEquals(0, shadowOf(notifications()).size());
        Intent story = nextStarted();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertTrue(story.getBooleanExtra("loadStory", false));
        assertEquals("23", story.getStringExtra("storyId"));

        // a notification payload alone names no story: nothing opens
        Bundle notification = new Bundle();
        // Only a notification body and no "push" entry, so no type or story id reaches the app.
        notification.putString("gcm.notification.body", "Rex likes your story");
        deliver(notification);
        assertNull(nextStarted());

        // offline, the story could not load: nothing opens
        shadowOf((android.net.ConnectivityManager) MookieApp.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        receive(push("NEW_LIKE", "Rex likes your story").put("story_id", 1));
        assertNull(nextStarted());
    }

    @Test
    public void messagesWithoutTextOrPushDataPostNothing() throws Exception {
        inBackground(true);
        // Both arrive in the background, where a usable push would post; the empty text and the
        // missing "push" key each stop it.
        receive(push("NEW_LIKE", "").put("story_id", 1));
        receive(null);
        assertEquals(0, shadowOf(notifications()).size());
    }
}
