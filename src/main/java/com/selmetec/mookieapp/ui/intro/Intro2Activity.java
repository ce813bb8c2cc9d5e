/*
 * Shows the intro layout, but when the API reports a logged-in user whose model already holds a
 * user profile, it restarts into Main2Activity straight away.
 */
package com.selmetec.mookieapp.ui.intro;

import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.util.DebugBox;

public class Intro2Activity extends MookieBaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro2);

        // All three conditions must hold; a logged-in user who has no profile yet stays on this
        // screen.
        if (MookieApp.api().userIsLogged() && MookieApp.model().getUser() != null && MookieApp.model().getUser().getUserProfile() != null) {
            DebugBox.out("Intro2Activity.onCreate() - restartActivity: Main2Activity");
            MookieApp.restartActivity(Intro2Activity.this, Main2Activity.class);
        }

    }

}
