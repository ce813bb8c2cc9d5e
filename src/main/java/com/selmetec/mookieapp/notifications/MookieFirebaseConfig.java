package com.selmetec.mookieapp.notifications;

/**
 * Action names and keys shared by the Firebase services and the local receivers that listen for
 * them.
 */
public class MookieFirebaseConfig {

 // broadcast receiver intent filters
 public static final String INTENT_FIREBASE_REGISTRATION_COMPLETE = "INTENT_FIREBASE_REGISTRATION_COMPLETE";
 public static final String INTENT_PUSH_NOTIFICATION = "INTENT_PUSH_NOTIFICATION";

 public static final String PREF_FIREBASE = "pref_firebase";
 // app installation/instance id token from firebase instance id api
 public static final String STR_FIREBASE_INSTANCE_TOKEN = "FIREBASE_INSTANCE_TOKEN";

 // id to handle the notification in the notification tray
 public static final int NOTIFICATION_ID = 100;
 /**
  * Separate from NOTIFICATION_ID so image and text notifications keep their own tray slots. Each
  * new notification replaces the last one of its kind.
  */
 public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

}
