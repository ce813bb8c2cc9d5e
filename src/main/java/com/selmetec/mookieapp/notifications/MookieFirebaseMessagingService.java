/*
 * Receives Firebase messages and turns them into in-app broadcasts or tray notifications. A
 * notification payload only produces a local broadcast of its body text while the app is in the
 * foreground. A data payload is parsed into a PushNotification, which is broadcast in the
 * foreground and otherwise shown through NotificationUtils with a tap intent chosen by its type.
 * Errors on either path are logged and the message is dropped.
 */
package com.selmetec.mookieapp.notifications;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.types.PushNotification;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.util.JsonBox;
import com.selmetec.mookieapp.util.SysBox;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MookieFirebaseMessagingService extends FirebaseMessagingService {

 private static final String TAG = MookieFirebaseMessagingService.class.getSimpleName();

 @Override
 public void onMessageReceived(RemoteMessage remoteMessage) {

  if (remoteMessage == null) {
   Log.d(TAG, "remoteMessage == null");
   return;
  }

  Log.d(TAG, "From: " + remoteMessage.getFrom());

  // The token is only read to log whether one exists.
  String firebaseInstanceToken = FirebaseInstanceId.getInstance().getToken();
  Log.d(TAG, "Instance token present: " + (firebaseInstanceToken != null));

  // Check if message contains a notification payload.
  if (remoteMessage.getNotification() != null) {
   Log.d(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
   handleNotification(remoteMessage.getNotification().getBody());
  }

  // Check if message contains a data payload.
  if (remoteMessage.getData().size() > 0) {
   Log.d(TAG, "Data Payload: " + remoteMessage.getData().toString());
   try {
    // The data map's string form is parsed as JSON; if that fails, the error is logged and the
    // payload is dropped.
    JSONObject json = new JSONObject(remoteMessage.getData().toString());
    handleDataMessage(json);
   } catch (Exception e) {
    Log.e(TAG, "onMessageReceived: " + e.getMessage());
   }
  }
 }


 private void handleNotification(String message) {
  // When the app is in the background, this method shows nothing for a notification payload.
  if (!SysBox.isAppIsInBackground(this.getApplicationContext())) {
   // app is in foreground, broadcast the push message
   Intent pushNotification = new Intent(MookieFirebaseConfig.INTENT_PUSH_NOTIFICATION);
   pushNotification.putExtra("message", message);
   LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
  }
 }

 private void handleDataMessage(JSONObject json) {

  try {

   // The fields must sit inside a nested push object; if it is missing, getJSONObject throws and
   // the outer catch logs it, so nothing is broadcast or shown.
   JSONObject pushObj = json.getJSONObject("push");

   String type = JsonBox.jsonGetString(pushObj, "type", null);
   String title = JsonBox.jsonGetString(pushObj, "title", null);
   String message = JsonBox.jsonGetString(pushObj, "message", null);
   Boolean isBackground = JsonBox.jsonGetBoolean(pushObj, "is_background", false);
   String iconUrl = JsonBox.jsonGetString(pushObj, "icon_url", null);
   // Both URLs pass through MookieApp.getUrl whether or not they were present in the payload.
   iconUrl = MookieApp.getUrl(iconUrl);
   String imageUrl = JsonBox.jsonGetString(pushObj, "image_url", null);
   imageUrl = MookieApp.getUrl(imageUrl);
   // Missing ids default to 0, so later code sees 0 rather than null.
   Integer storyId = JsonBox.jsonGetInt(pushObj, "story_id", 0);
   Integer postId = JsonBox.jsonGetInt(pushObj, "post_id", 0);
   Integer responseId = JsonBox.jsonGetInt(pushObj, "response_id", 0);
   Integer dogId = JsonBox.jsonGetInt(pushObj, "dog_id", 0);

   Timestamp timestamp;
   try {
    // If reading the field throws, or it is missing or 0 so that Timestamp.from returns null,
    // the receipt time is used instead.
    Long utcTimestamp = JsonBox.jsonGetLong(pushObj, "timestamp");
    timestamp = Timestamp.from(utcTimestamp);
    if (timestamp == null) {
     timestamp = new Timestamp();
    }
   } catch (Exception e) {
    timestamp = new Timestamp();
   }

   PushNotification push = new PushNotification();
   push.setType(type);
   push.setTitle(title);
   push.setMessage(message);
   push.setBackground(isBackground);
   push.setIconUrl(iconUrl);
   push.setImageUrl(imageUrl);
   push.setStoryId(storyId);
   push.setPostId(postId);
   push.setResponseId(responseId);
   push.setDogId(dogId);
   push.setTimestamp(timestamp);

   Log.d(TAG, "type: " + type);
   Log.d(TAG, "title: " + title);
   Log.d(TAG, "message: " + message);
   Log.d(TAG, "isBackground: " + isBackground);
   Log.d(TAG, "iconUrl: " + iconUrl);
   Log.d(TAG, "imageUrl: " + imageUrl);
   Log.d(TAG, "storyId: " + storyId);
   Log.d(TAG, "postId: " + postId);
   Log.d(TAG, "responseId: " + responseId);
   Log.d(TAG, "dogId: " + dogId);
   Log.d(TAG, "timestamp: " + timestamp);

   // In the foreground the whole PushNotification travels as a Serializable extra under the key
   // pushNotification.
   if (!SysBox.isAppIsInBackground(this.getApplicationContext())) {

    // app is in foreground, broadcast the push message
    Intent pushNotification = new Intent(MookieFirebaseConfig.INTENT_PUSH_NOTIFICATION);
    pushNotification.putExtra("pushNotification", push);
    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

   } else {

    // app is in background, show the notification in notification tray
    Intent resultIntent = null;

    // Types are matched case-insensitively, and NotificationUtils repeats the same tests to build
    // the back stack, so both places must change together. A null type throws here and the outer
    // catch logs it.
    if (type.equalsIgnoreCase("NEW_LIKE") || type.equalsIgnoreCase("NEW_COMMENT")) {
     resultIntent = new Intent(getApplicationContext(), StoryActivity.class);
     resultIntent.putExtra("notification", push);
     resultIntent.putExtra("loadStory", true);
     // Ids go into the intent as strings, for example storyId 42 becomes "42".
     resultIntent.putExtra("storyId", String.valueOf(storyId));
    } else if (type.equalsIgnoreCase("NEW_FOLLOWER")) {
     resultIntent = new Intent(getApplicationContext(), DogProfileViewActivity.class);
     resultIntent.putExtra("notification", push);
     resultIntent.putExtra("loadDog", true);
     resultIntent.putExtra("dogId", String.valueOf(dogId));
    } else {
     // Any other type opens Main2Activity with no extras.
     resultIntent = new Intent(getApplicationContext(), Main2Activity.class);
    }

    // Creating NotificationUtils also subscribes to the internal topic.
    NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
    notificationUtils.showNotificationMessage(push, resultIntent);
   }

  } catch (Exception e) {
   Log.e(TAG, "handleDataMessage: " + e.getMessage());
  }
 }
}
