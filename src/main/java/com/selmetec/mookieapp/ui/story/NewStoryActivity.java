package com.selmetec.mookieapp.ui.story;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * Hosts NewStoryFragment2 with the intent extras ("dogProfile", "insertTextAtStart", or a share's
 * EXTRA_TEXT / EXTRA_STREAM) as its arguments. Back asks the fragment to confirm before closing.
 */
public class NewStoryActivity extends MookieBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_story);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = new NewStoryFragment2();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

        // Up and Post are handled by the fragment.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("New Story");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        ((NewStoryFragment2) getFragmentManager().findFragmentById(R.id.container)).confirmActivityFinish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The fragment asks for permissions through this activity, so the answer is passed on.
        Fragment frg = getFragmentManager().findFragmentById(R.id.container);
        if (frg != null) {
            frg.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
