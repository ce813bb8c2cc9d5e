/*
 * Supplies the two pages of the follow screen. Titles and layout ids sit in two parallel lists
 * indexed by page position. getItem maps the layout id at a position to a new list fragment and
 * gives it the shared arguments bundle. The page count is the number of titles.
 */
package com.selmetec.mookieapp.ui.followers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.selmetec.mookieapp.R;

import java.util.ArrayList;
import java.util.List;

public class DogFollowPagerAdapter extends FragmentPagerAdapter {

    /**
     * Parallel to tabLayoutList; index i of both lists describes page i, and both are filled in
     * the same order in the constructor.
     */
    private final List<String> tabTitleList = new ArrayList<String>();

    private final Bundle arguments;

    private final List<Integer> tabLayoutList = new ArrayList<Integer>();

    public DogFollowPagerAdapter(FragmentManager fm, Bundle arguments) {
        super(fm);
        tabTitleList.add("Followers");
        tabLayoutList.add(R.layout.fragment_followers_list);
        tabTitleList.add("Following");
        tabLayoutList.add(R.layout.fragment_following_list);
        this.arguments = arguments;
    }


    @Override
    public Fragment getItem(int position) {

        Fragment pageFragment = null;
        // The layout id only chooses which fragment class to create. A position outside 0..1
        // throws from List.get before the switch is reached.
        Integer tabLayoutId = tabLayoutList.get(position);
        switch (tabLayoutId) {
            case R.layout.fragment_followers_list:
                pageFragment = DogFollowersListFragment.getInstance();
                break;
            case R.layout.fragment_following_list:
                pageFragment = DogFollowingListFragment.getInstance();
                break;
            default:
                break;
        }

        // Arguments
        if (pageFragment != null) {
            // The same Bundle instance is set on both page fragments.
            pageFragment.setArguments(arguments);
        }

        return pageFragment;
    }

    @Override
    public int getCount() {
        return tabTitleList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The stored title is upper-cased for the tab label, e.g. "Followers" is shown as
        // "FOLLOWERS".
        return tabTitleList.get(position).toUpperCase();
    }
}
