package com.selmetec.mookieapp.ui.story;

import android.app.Fragment;
import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * Hosts NewStoryMapFragment with the intent extras ("storyLocation") as its arguments; the
 * fragment returns the picked point as "selected_location".
 */
public class NewStoryMapActivity extends MookieBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_story_map);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = new NewStoryMapFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

        // Up and Select are handled by the fragment.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Location");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }
}
