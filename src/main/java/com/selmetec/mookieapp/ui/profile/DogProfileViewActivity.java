/*
 * Shows a dog profile by placing a DogProfileViewFragment4 in R.id.container. The dog comes from
 * one of three sources: the last path segment of a VIEW intent's URI, a dogId in the extras, or a
 * serialized profile already in the extras. The first two run loadDog on a new thread; it fetches
 * the profile through MookieApp.api(), swaps in the fragment, and sets the title on the UI thread.
 * A null result or any exception closes the activity. getDogProfile exposes the profile once it
 * has been set.
 */
package com.selmetec.mookieapp.ui.profile;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class DogProfileViewActivity extends MookieBaseActivity {

    private DogProfile dogProfile;
    public DogProfile getDogProfile() { return dogProfile; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature has to be requested before super.onCreate and setContentView,
        // because window features cannot be added once content is set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dog_profile_view);

        if(getSupportActionBar() != null) {
            // A transparent background lets the overlaid action bar sit on top of the profile
            // content.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            getSupportActionBar().setShowHideAnimationEnabled(true);
        }

        Intent intent = getIntent();
        Uri data = null;
        // For a deep link, the URI's last path segment goes to loadDog as the second argument with
        // dogId null; a missing URI or an empty segment finishes the activity.
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            data = intent.getData();

            if(data != null) {
                String path = data.getLastPathSegment();
                if(!TextUtils.isEmpty(path)){
                    loadDog(null, path, true);
                }
                else
                    finish();
            }
            else
                finish();
        }
        else {
            Bundle extras = intent.getExtras();
            // Loading by id needs both "loadDog" true and a non-empty dogId; the return also skips
            // the action bar display options at the end of onCreate.
            if (extras != null && extras.getBoolean("loadDog", false)) {
                String dogId = extras.getString("dogId");
                if(!TextUtils.isEmpty(dogId)) {
                    loadDog(dogId, null, false);
                    return;
                }
            }
            // Only on first creation: after a recreate the fragment manager restores the existing
            // fragment, and adding it again would stack a second one.
            if (savedInstanceState == null) {
                Fragment fragment = new DogProfileViewFragment4();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            }
            // This read runs even after a restore, so the launching intent must carry a
            // "dogProfile" serializable in this branch.
            dogProfile = (DogProfile) getIntent().getExtras().getSerializable("dogProfile");
            getSupportActionBar().setTitle(dogProfile.getName());
        }

        // Reached by the deep-link and ready-profile paths; the title set earlier is hidden from
        // display here.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * The callers pass exactly one of dogId or xCode as non-null, and dogGet receives both. The
     * work runs on a separate thread so the API call stays off the UI thread.
     */
    private void loadDog(final String dogId, final String xCode, final boolean isDeepLink) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is written from this worker thread and also read through
                    // getDogProfile.
                    dogProfile = MookieApp.api().dogGet(dogId, xCode);
                    if(dogProfile == null)
                        finish();
                    else {
                        Bundle extras = new Bundle();
                        extras.putSerializable("dogProfile", dogProfile);
                        extras.putBoolean("deepLink", isDeepLink);
                        Fragment fragment = new DogProfileViewFragment4();
                        // Tells the fragment not to change the action bar, together with the
                        // deepLink flag; replace swaps out anything already in the container.
                        extras.putBoolean("changeActionBar", false);
                        fragment.setArguments(extras);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, fragment)
                                .commit();
                        // Action bar updates have to happen on the UI thread, so the title is
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getSupportActionBar() != null)
                                    getSupportActionBar().setTitle(dogProfile.getName());
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, including one from dogGet, is printed and the activity is
                    // closed.
                    e.printStackTrace();
                    finish();
                }
            }
        });
        t.start();
    }

}
