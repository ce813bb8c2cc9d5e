/*
 * Supplies a pager with three main tabs, Explore, Journal and Friends. Each tab is identified by a
 * layout resource id stored at the same index as its title, so the two lists must stay in step.
 * getItem maps that id to the static instance of the matching screen fragment, and getPageTitle
 * upper-cases the title in the default locale.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.selmetec.mookieapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final List<String> tabTitleList = new ArrayList<>();
    private final List<Integer> tabLayoutList = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        tabTitleList.add("Explore");
        tabLayoutList.add(R.layout.fragment_explore_list);
        tabTitleList.add("Journal");
        tabLayoutList.add(R.layout.fragment_journal_list);
        tabTitleList.add("Friends");
        tabLayoutList.add(R.layout.fragment_my_following_list);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The layout id only serves as a key; an id with no matching case leaves fragment null.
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
        // For example "Journal" becomes "JOURNAL".
        return tabTitleList.get(position).toUpperCase(l);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as changed, so on notifyDataSetChanged the pager tears down its pages
        // and asks getItem again.
        return FragmentPagerAdapter.POSITION_NONE;
    }

}
