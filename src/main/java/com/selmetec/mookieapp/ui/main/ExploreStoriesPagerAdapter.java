/*
 * Feeds the explore screen's tabs to a ViewPager from two parallel arrays, one of titles and one
 * of layout ids. getItem maps the layout id at a position to the matching fragment singleton and
 * passes the start intent's extras as its arguments.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v13.app.FragmentPagerAdapter;

import com.selmetec.mookieapp.R;

import java.util.Locale;

public class ExploreStoriesPagerAdapter extends FragmentPagerAdapter {

    private final Intent startIntent;

    /**
     * Index-aligned with tabLayoutList; getCount uses this array's length, so both arrays must
     * stay the same size.
     */
    private final String[] tabTitleList = new String[] {"List"};
    private final int[] tabLayoutList = new int[]{R.layout.fragment_explore_stories_list};

    public ExploreStoriesPagerAdapter(FragmentManager fm, Intent _startIntent) {
        super(fm);
        startIntent = _startIntent;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        // Switches on the layout id rather than the position, so tabLayoutList sets the tab order;
        // an unmatched id returns null.
        switch (tabLayoutList[position]){
            case R.layout.fragment_explore_stories_list:
                fragment = ExploreStoriesListFragment.getInstance();
                fragment.setArguments(startIntent.getExtras());
                break;
            case R.layout.fragment_explore_stories_map:
                fragment = ExploreStoriesMapFragment.getInstance();
                fragment.setArguments(startIntent.getExtras());
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabTitleList.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        return tabTitleList[position].toUpperCase(l);
    }
}
