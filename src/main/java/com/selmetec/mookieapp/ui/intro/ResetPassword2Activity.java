/*
 * Activity that only inflates activity_reset_password2 on creation; any further behaviour comes
 * from that layout and MookieBaseActivity.
 */
package com.selmetec.mookieapp.ui.intro;

import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class ResetPassword2Activity extends MookieBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password2);
    }


}
