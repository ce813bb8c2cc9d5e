/*
 * Supplies a pager with four tabs, Explore, Friends, Me and Activity, each with a title, a layout
 * resource id and an icon drawable held at the same index in three parallel lists. getItem uses
 * the layout id as a key to pick the static instance of the screen fragment for that tab, adding
 * DogActivityListFragment for the activity layout. Titles are upper-cased in the default locale,
 * and every page is reported as changed so the pager rebuilds pages when notified.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.activity.DogActivityListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPagerAdapter2 extends FragmentPagerAdapter {
    private final List<String> tabTitleList = new ArrayList<>();
    private final List<Integer> tabLayoutList = new ArrayList<>();
    private final List<Integer> tabIconList = new ArrayList<>();

    public MainPagerAdapter2(FragmentManager fragmentManager) {
        super(fragmentManager);

        tabTitleList.add("Explore");
        tabLayoutList.add(R.layout.fragment_explore_list);
        tabIconList.add(R.drawable.icon_dog_house);

        tabTitleList.add("Friends");
        tabLayoutList.add(R.layout.fragment_my_following_list);
        tabIconList.add(R.drawable.icon_dog_heart);

        tabTitleList.add("Me");
        // The "Me" tab is keyed by the journal layout, so getItem returns MainJournalFragment for
        // it, not MainMeFragment.
        tabLayoutList.add(R.layout.fragment_journal_list);
        tabIconList.add(R.drawable.icon_dog_head);

        tabTitleList.add("Activity");
        tabLayoutList.add(R.layout.fragment_dog_activity_list);
        tabIconList.add(R.drawable.icon_dog_play);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Example: position 3 gives fragment_dog_activity_list and so
        // DogActivityListFragment.getInstance(); a position of 4 or more makes get throw
        // IndexOutOfBoundsException.
        int fragmentLayoutResourceId = tabLayoutList.get(position);
        switch (fragmentLayoutResourceId) {
            case R.layout.fragment_article_list:
                fragment = MainArticleFragment.getInstance();
                break;
            case R.layout.fragment_explore_list:
                fragment = MainExplore3Fragment.getInstance();
                break;
            case R.layout.fragment_journal_list:
                fragment = MainJournalFragment.getInstance();
                break;
            case R.layout.fragment_my_following_list:
                fragment = MainFollowingFragment.getInstance();
                break;
            case R.layout.fragment_shop_list:
                fragment = MainShopFragment.getInstance();
                break;
            case R.layout.fragment_dog_activity_list:
                fragment = DogActivityListFragment.getInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabTitleList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        // For example "Me" becomes "ME".
        return tabTitleList.get(position).toUpperCase(l);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-request each page on notifyDataSetChanged
        // instead of keeping it.
        return FragmentPagerAdapter.POSITION_NONE;
    }
}
