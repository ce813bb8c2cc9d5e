package com.selmetec.mookieapp.ui.profile;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.util.DebugBox;

/**
 * An activity representing a single Profile screen.
 */
public class ProfileActivity extends MookieBaseActivity {
    /**
     * Request codes for storage permission prompts; the result arrives in
     * onRequestPermissionsResult and is matched by code, so each value must stay distinct from the
     * others.
     */
    public final static int DOG_IMAGE_REQUEST_PERMISSION_STORAGE = 43;
    public final static int USER_IMAGE_REQUEST_PERMISSION_STORAGE = 44;

    /**
     * Edit variants use their own codes so a result can be told apart from the plain image
     * request.
     */
    public final static int DOG_IMAGE_EDIT_REQUEST_PERMISSION_STORAGE = 54;
    public final static int USER_IMAGE_EDIT_REQUEST_PERMISSION_STORAGE = 55;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        DebugBox.out(getIntent());
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            DebugBox.out("ProfileActivity.onCreate()-savedInstanceState == null");
            // The intent extras are handed to the fragment unchanged as its arguments, so any key
            // the caller sets reaches the fragment.
            Fragment fragment = new ProfileFragment2();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

        // Set up the action bar.
        getSupportActionBar().setTitle("Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugBox.out("ProfileActivity.onSaveInstanceState: " + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugBox.out("ProfileActivity.onRestoreInstanceState: " + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The activity forwards permission results to the fragment in the container, since the
        // request is made through the activity.
        Fragment frg = getFragmentManager().findFragmentById(R.id.container);
        // Forwarded only when the container holds a ProfileFragment2; otherwise the result is
        // dropped.
        if (frg instanceof ProfileFragment2) {
            // propagate event to fragment as necessary
            frg.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
