/*
 * Shows the intro3 layout, but when a logged-in user with a loaded profile already exists it
 * restarts straight into Main2Activity. The intent's action and data strings are read at that
 * point. Results from started activities are simply handed on to the base class.
 */
package com.selmetec.mookieapp.ui.intro;

import android.content.Intent;
import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.util.DebugBox;

public class Intro3Activity extends MookieBaseActivity
{
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro3);

        // If user is logged, keep direct to Main activity.
        if (MookieApp.api().userIsLogged() && MookieApp.model().getUser() != null && MookieApp.model().getUser().getUserProfile() != null) {

	        Intent intent = getIntent();
	        String action = intent.getAction();
	        String data = intent.getDataString();
	        
	        Bundle bmain = null;
	        
            DebugBox.out("Intro3Activity.onCreate() - restartActivity: Main2Activity");
	        // bmain stays null, so the three-argument restartActivity is given no extras.
	        MookieApp.restartActivity(this, Main2Activity.class, bmain);

        }
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
