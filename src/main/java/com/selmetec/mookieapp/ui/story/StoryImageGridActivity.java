/*
 * Hosts StoryImageGridActivityFragment2 in R.id.container with the intent extras as its arguments,
 * and titles the action bar with the dog's name.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Fragment;
import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class StoryImageGridActivity extends MookieBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_image_grid);

        // Adds the fragment only on a fresh start, since after recreation the fragment manager
        // restores it and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new StoryImageGridActivityFragment2();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
        // Set the dog profile name in the action bar
        if ( getSupportActionBar() != null ) {
            // getExtras() is dereferenced here, so the activity must be started with extras.
            DogProfile dogProfile = (DogProfile) this.getIntent().getExtras().getSerializable("dogProfile");
            if ( dogProfile != null ) {
                getSupportActionBar().setTitle(dogProfile.getName());
            }
            // The fragment handles the up arrow's home item by finishing this activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayUseLogoEnabled( false );
            getSupportActionBar().setDisplayShowTitleEnabled( true );
        }
    }

}
