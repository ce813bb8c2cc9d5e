/*
 * Shows a dog profile list filtered by search extras. The intent's extras go unchanged to an
 * ExploreDogProfilesListFragment, and the action bar title is built from the same query and breed.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.os.Bundle;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class ExploreDogProfilesListActivity extends MookieBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore_dog_profiles_list);

		// On recreation the fragment manager restores the existing fragment, so the fragment is
		// added only on first launch.
		if (savedInstanceState == null) {
			// create fragment
			Fragment fragment = new ExploreDogProfilesListFragment();
			fragment.setArguments(getIntent().getExtras());

			// execute transaction
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}

		// Set up action bar
		getSupportActionBar().setTitle("Meet New Friends");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// Set action bar title
		String title = "";
		// Query and breed name are joined with a comma: "lab" and Beagle give "lab, Beagle". With
		// neither, the title ends up empty and replaces "Meet New Friends".
		String searchQuery = getIntent().getStringExtra("searchQuery");
		if (searchQuery != null) {
			title += searchQuery;
		}
		Breed searchBreed = (Breed) getIntent().getSerializableExtra("searchBreed");
		if (searchBreed != null) {
			if (title.length() > 0) {
				title += ", ";
			}
			title += searchBreed.getName();
		}
		getSupportActionBar().setTitle(title);
	}
}
