/*
 * Builds and posts tray notifications for a PushNotification, choosing the tap action and the
 * layout from its fields. showNotificationMessage picks a PendingIntent by type, downloads the
 * icon and image with getBitmapFromURL, then calls showBigNotification when an image loads and
 * showSmallNotification otherwise. Both builders create the channel on Android O and later and
 * post under a fixed id per layout, so a new notification replaces the previous one of the same
 * layout. Downloads run on the calling thread.
 */
package com.selmetec.mookieapp.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.types.PushNotification;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationUtils {

 private static String TAG = NotificationUtils.class.getSimpleName();

 /**
  * Used for the channel, package name, resources and pending intents; the messaging service passes
  * the application context.
  */
 private final Context context;

 public NotificationUtils(Context appContext) {
  this.context = appContext;

  // Every construction subscribes this installation to the internal topic again.
  FirebaseMessaging.getInstance().subscribeToTopic("internal");
 }

 public void showNotificationMessage(PushNotification push, Intent intent) {
  // An empty or null message shows nothing, even when a title or image is present.
  if (TextUtils.isEmpty(push.getMessage())) return;

  // notification icon
  final int icon = R.mipmap.icon_notification;

  PendingIntent resultPendingIntent;

  if (push.getType().equalsIgnoreCase("NEW_LIKE") ||
   push.getType().equalsIgnoreCase("NEW_COMMENT")) {

   // addParentStack adds the parents declared for StoryActivity, so back after the tap leads to
   // them rather than out of the app. With request code 0 and FLAG_UPDATE_CURRENT, a later
   // PendingIntent for the same activity reuses the earlier one and overwrites its extras, so only
   // the newest target is opened.
   TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
   // add parent activity stack links
   taskStackBuilder.addParentStack(StoryActivity.class);
   // add the intent
   taskStackBuilder.addNextIntent(intent);
   // get the PendingIntent
   resultPendingIntent = taskStackBuilder.getPendingIntent(
    0,
    PendingIntent.FLAG_UPDATE_CURRENT
   );
  } else if (push.getType().equalsIgnoreCase("NEW_FOLLOWER")) {

   TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
   // add parent activity stack links
   taskStackBuilder.addParentStack(DogProfileViewActivity.class);
   // add the intent
   taskStackBuilder.addNextIntent(intent);
   // get the PendingIntent
   resultPendingIntent = taskStackBuilder.getPendingIntent(
    0,
    PendingIntent.FLAG_UPDATE_CURRENT
   );
  } else {
   // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before creating a new one.
   resultPendingIntent =
    PendingIntent.getActivity(
     context,
     0,
     intent,
     PendingIntent.FLAG_CANCEL_CURRENT
    );
  }

  // Points at the raw resource named notification in this app's package.
  Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/notification");
  Bitmap bitmapIcon = null;

  if (!TextUtils.isEmpty(push.getIconUrl())) {
   // The download blocks until it ends; a failure leaves bitmapIcon null and the notification gets
   // no large icon.
   bitmapIcon = getBitmapFromURL(push.getIconUrl());
  }

  if (!TextUtils.isEmpty(push.getImageUrl())) {
   // The image is fetched only for text longer than four characters that matches Patterns.WEB_URL;
   // an invalid URL or a failed download falls back to the small layout.
   if (push.getImageUrl().length() > 4 && Patterns.WEB_URL.matcher(push.getImageUrl()).matches()) {
    Bitmap bitmap = getBitmapFromURL(push.getImageUrl());
    if (bitmap != null) {
     showBigNotification(bitmap, icon, bitmapIcon, push, resultPendingIntent, alarmSound);
    } else {
     showSmallNotification(icon, bitmapIcon, push, resultPendingIntent, alarmSound);
    }
   } else {
    showSmallNotification(icon, bitmapIcon, push, resultPendingIntent, alarmSound);
   }
  } else {
   showSmallNotification(icon, bitmapIcon, push, resultPendingIntent, alarmSound);
  }
 }

 private void showSmallNotification(
  int icon,
  Bitmap smallIcon,
  PushNotification push,
  PendingIntent resultPendingIntent,
  Uri alarmSound
 ) {
  String channelId = "app_notifications";
  NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
  NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  // Channels exist only from Android O; creating one again with an existing id does not change its
  // importance.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
   CharSequence name = "name: " + channelId;
   String description = "description: " + channelId;
   int importance = NotificationManager.IMPORTANCE_DEFAULT;
   NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
   mChannel.setDescription(description);
   mManager.createNotificationChannel(mChannel);
   mBuilder.setChannelId(channelId);
  }
  NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
  // The message is both the single inbox line and the content text.
  inboxStyle.addLine(push.getMessage());
  Notification notification = mBuilder
   .setAutoCancel(true)
   .setSmallIcon(icon)
   .setTicker(push.getTitle())
   .setContentTitle(push.getTitle())
   .setContentIntent(resultPendingIntent)
   .setStyle(inboxStyle)
   .setSound(alarmSound)
   .setColor(context.getResources().getColor(R.color.primary))
   .setWhen(push.getTimestamp().getMillis())
   .setSmallIcon(icon)
   .setLargeIcon(smallIcon)
   .setContentText(push.getMessage())
   .build();
  // The fixed id makes each new small notification replace the previous small one.
  mManager.notify(MookieFirebaseConfig.NOTIFICATION_ID, notification);
 }

 // Showing notification with text and image
 private void showBigNotification(
  Bitmap bitmap,
  int icon,
  Bitmap smallIcon,
  PushNotification push,
  PendingIntent resultPendingIntent,
  Uri alarmSound
 ) {
  String channelId = "app_notifications";
  NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
  NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
   CharSequence name = "name: " + channelId;
   String description = "description: " + channelId;
   int importance = NotificationManager.IMPORTANCE_DEFAULT;
   NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
   mChannel.setDescription(description);
   mManager.createNotificationChannel(mChannel);
   mBuilder.setChannelId(channelId);
  }
  NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
  inboxStyle.addLine(push.getMessage());

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
   CharSequence name = "name: " + channelId;
   String description = "description: " + channelId;
   int importance = NotificationManager.IMPORTANCE_DEFAULT;
   NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
   mChannel.setDescription(description);
   mManager.createNotificationChannel(mChannel);
   mBuilder.setChannelId(channelId);
  }
  NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
  bigPictureStyle.setBigContentTitle(push.getTitle());
  // Html.fromHtml turns any markup in the message into plain text for the summary line.
  bigPictureStyle.setSummaryText(Html.fromHtml(push.getMessage()).toString());
  bigPictureStyle.bigPicture(bitmap);
  Notification notification = mBuilder
   .setAutoCancel(true)
   .setSmallIcon(icon)
   .setTicker(push.getTitle())
   .setContentTitle(push.getTitle())
   .setContentIntent(resultPendingIntent)
   .setStyle(bigPictureStyle)
   .setSound(alarmSound)
   .setWhen(push.getTimestamp().getMillis())
   .setSmallIcon(icon)
   .setLargeIcon(smallIcon)
   .setContentText(push.getMessage())
   .build();
  // A separate id lets a big-picture notification sit beside a small one, while each new big one
  // replaces the last.
  mManager.notify(MookieFirebaseConfig.NOTIFICATION_ID_BIG_IMAGE, notification);
 }

 /**
  * Returns null when the URL is malformed, the connection or read fails with an IOException, or
  * the data cannot be decoded; either way the stream is closed and the connection dropped in
  * finally.
  */
 public Bitmap getBitmapFromURL(String strURL) {
  Bitmap bitmap = null;
  HttpURLConnection connection = null;
  InputStream input = null;
  try {
   URL url = new URL(strURL);
   connection = (HttpURLConnection) url.openConnection();
   connection.setDoInput(true);
   connection.connect();
   input = connection.getInputStream();
   bitmap = BitmapFactory.decodeStream(input);
  } catch (IOException e) {
   e.printStackTrace();
  } finally {
   if (input != null) {
    try {
     input.close();
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
   if (connection != null) {
    connection.disconnect();
   }
  }
  return bitmap;
 }

 // Clears notification tray messages
 public static void clearNotifications(Context context) {
  // Cancels every notification this app has posted, both ids included.
  NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  notificationManager.cancelAll();
 }


}
