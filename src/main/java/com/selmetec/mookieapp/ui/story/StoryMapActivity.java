/*
 * Shows the story map screen by hosting a StoryMapFragment that receives this activity's intent
 * extras as arguments. The action bar title and up navigation are set from the same extras.
 */
package com.selmetec.mookieapp.ui.story;

import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class StoryMapActivity extends MookieBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story_map);
		
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			StoryMapFragment fragment = new StoryMapFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
		
		if (getSupportActionBar() != null) {
			// The extras must exist here; with a "dogProfile" entry named Rex the title becomes
			// "Rex's Map", and without one the default title stays.
			DogProfile dogProfile = (DogProfile) getIntent().getExtras().getSerializable("dogProfile");
			if (dogProfile != null) {
				getSupportActionBar().setTitle(dogProfile.getName() + "'s Map");			
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

}
