/*
 * Shows stories in swipeable pages under a sliding tab strip. The pager adapter receives the
 * launching intent, and the action bar title is the searchQuery extra when present, otherwise
 * Stories.
 */
package com.selmetec.mookieapp.ui.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.widgets.SlidingTabLayout;

public class ExploreStoriesActivity extends MookieBaseActivity {
    private ExploreStoriesPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_stories);

        pagerAdapter = new ExploreStoriesPagerAdapter(getFragmentManager(), getIntent());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page stays created while the user
        // swipes.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        SlidingTabLayout titleIndicator = (SlidingTabLayout) findViewById(R.id.indicator);
        titleIndicator.setViewPager(pager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        String searchQuery = getIntent().getStringExtra("searchQuery");
        getSupportActionBar().setTitle(searchQuery != null ? searchQuery : "Stories");
    }
}
