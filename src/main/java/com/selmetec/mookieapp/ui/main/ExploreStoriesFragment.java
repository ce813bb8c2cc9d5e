/*
 * Fragment whose view is the explore-stories layout, inflated without attaching because the
 * container adds it.
 */
package com.selmetec.mookieapp.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetec.mookieapp.R;

public class ExploreStoriesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_explore_stories, container, false);
	}
}
