/*
 * Shows a dog's followers and the dogs it follows as two swipeable pages under a sliding tab
 * strip. The intent extras go to the pager adapter, which hands them to each page fragment as
 * arguments. The start page comes from the "startPage" extra, and the action bar title comes from
 * the "dogProfile" extra, which must be present. The home button finishes the activity.
 */
package com.selmetec.mookieapp.ui.followers;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.widgets.SlidingTabLayout;

public class DogFollowActivity extends MookieBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dog_follow);

        // The whole extras bundle becomes each page fragment's arguments, and the page fragments
        // read "dogProfile" from it.
        DogFollowPagerAdapter pagerAdapter = new DogFollowPagerAdapter(getFragmentManager(),getIntent().getExtras());
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The off-screen limit equals the page count (two), so both pages stay alive and switching
        // tabs does not reload either list.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        SlidingTabLayout titleIndicator = (SlidingTabLayout) findViewById(R.id.indicator);
        titleIndicator.setCustomTabView(R.layout.layout_main_tabview, R.id.txtView);
        titleIndicator.setDistributeEvenly(true);

        // Every tab gets the same indicator color, whatever its position.
        titleIndicator.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.primary_light);
            }
        });

        titleIndicator.setViewPager(pager);

        // Which page should be selected first? "followers" or "following"?
        DogProfile dogProfile = (DogProfile)getIntent().getExtras().getSerializable("dogProfile");
        // Page indexes match the adapter's order (0 followers, 1 following). The comparison
        // ignores case, so "FOLLOWING" selects page 1, while a missing value or something like
        // "likes" selects page 0.
        String startPage = getIntent().getExtras().getString("startPage", "followers");
        if (startPage.equalsIgnoreCase("followers"))
        {
            pager.setCurrentItem(0);
        }
        else if (startPage.equalsIgnoreCase("following")) {
            pager.setCurrentItem(1);
        }
        else {
            pager.setCurrentItem(0);
        }


        // ActionBar
        getSupportActionBar().setTitle(dogProfile.getName() + "'s Friends");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow simply finishes the activity, returning to whatever screen launched it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
