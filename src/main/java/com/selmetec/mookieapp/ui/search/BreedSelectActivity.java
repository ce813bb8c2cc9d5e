package com.selmetec.mookieapp.ui.search;

import android.app.Fragment;
import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * Hosts BreedSelectActivityFragment with the intent extras ("selected_breed_code") as its
 * arguments; the fragment returns the picked breed as "selected_breed".
 */
public class BreedSelectActivity extends MookieBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breed_select);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = new BreedSelectActivityFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

        // Up is handled by the fragment.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Breed");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }
}
