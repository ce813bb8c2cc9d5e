/*
 * Reacts to a refreshed Firebase instance token by sending it in a local broadcast for any
 * listening screen and then reporting it to the app's API. The report runs on a new thread, so
 * onTokenRefresh returns without waiting for the network call.
 */
package com.selmetec.mookieapp.notifications;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selmetec.mookieapp.MookieApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MookieFirebaseIDService extends FirebaseInstanceIdService {

 private static final String TAG = MookieFirebaseIDService.class.getSimpleName();

 @Override
 public void onTokenRefresh() {
  String refreshedToken = FirebaseInstanceId.getInstance().getToken();
  // Notify UI that registration has completed.
  Intent registrationComplete = new Intent(MookieFirebaseConfig.INTENT_FIREBASE_REGISTRATION_COMPLETE);
  registrationComplete.putExtra(MookieFirebaseConfig.STR_FIREBASE_INSTANCE_TOKEN, refreshedToken);
  LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
  // No user id is known at this point, so null is passed.
  sendRegistrationToServer(null, refreshedToken);
 }


 public static void sendRegistrationToServer(final Integer userId, final String token) {
  new Thread() {
   @Override
   public void run() {
    MookieApp.api().installationUpdate(userId, token);
   }
  }

   .start();
 }
}
