/*
 * Shows the activity_signup2 layout on top of the shared base activity setup and adds no behaviour
 * of its own.
 */
package com.selmetec.mookieapp.ui.intro;

import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class Signup2Activity extends MookieBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup2);
	}
}
