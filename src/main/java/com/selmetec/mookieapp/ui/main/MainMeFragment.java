/*
 * Shows the current dog's profile by creating a DogProfileViewFragment4 in onCreateView and
 * placing it in this fragment's container as a child fragment.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.profile.DogProfileViewFragment4;
import com.selmetec.mookieapp.util.DebugBox;

public class MainMeFragment extends Fragment {
    public MainMeFragment() {
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugBox.out("MainMeFragment.onCreateView");

        View fragmentView = inflater.inflate(R.layout.fragment_main_me, container, false);

        Fragment fragment = new DogProfileViewFragment4();

        Bundle bundle = new Bundle();
        // With no current dog the "dogProfile" argument is left out; "changeActionBar" is always
        // false.
        if (MookieApp.dog() != null) {
            bundle.putSerializable("dogProfile", MookieApp.dog());
        }
        bundle.putBoolean("changeActionBar", false);
        fragment.setArguments(bundle);

        // The child replaces any earlier one each time the view is created. It is held by
        // this fragment's child FragmentManager.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();

        return fragmentView;
    }
}
