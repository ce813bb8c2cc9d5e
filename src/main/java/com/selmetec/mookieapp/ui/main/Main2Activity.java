package com.selmetec.mookieapp.ui.main;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.activity.DogActivityListAdapter;
import com.selmetec.mookieapp.ui.activity.DogActivityListFragment;
import com.selmetec.mookieapp.ui.profile.ProfileActivity;
import com.selmetec.mookieapp.ui.settings.SettingsFragment;
import com.selmetec.mookieapp.ui.story.NewStoryActivity;
import com.selmetec.mookieapp.ui.widgets.SlidingTabLayout;

/**
 * The main screen: the MainPagerAdapter2 tabs under a sliding tab strip, and the MainDrawerFragment
 * drawer whose Profile, Get in touch and Settings entries are handled here. Settings are shown
 * over the tabs until Back.
 */
public class Main2Activity extends MookieBaseActivity implements MainDrawerFragment.NavigationDrawerListener {
    /**
     * ProfileActivity answers MookieApp.ACTIVITY_RESULT_PROFILE_UPDATED after a save.
     */
    private static final int PROFILE_REQUEST = 10;
    private static final int NEW_STORY_REQUEST = 11;

    private MainPagerAdapter2 pagerAdapter;
    private MainDrawerFragment drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        pagerAdapter = new MainPagerAdapter2(getFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        SlidingTabLayout titleIndicator = (SlidingTabLayout) findViewById(R.id.indicator);
        titleIndicator.setCustomTabView(R.layout.layout_main_tabview, R.id.txtView);
        titleIndicator.setDistributeEvenly(true);
        titleIndicator.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.primary_light);
            }
        });
        titleIndicator.setViewPager(pager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerFragment = (MainDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        drawerFragment.setNavigationDrawerListener(this);

        // A posted story (NewStoryFragment2 answers ACTIVITY_RESULT_STORY_POSTED) reloads the journal.
        // A story is told by the user's first dog, so a user without one is asked to create it.
        findViewById(R.id.txtMainNewStoryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MookieApp.dog() != null) {
                    startActivityForResult(new Intent(Main2Activity.this, NewStoryActivity.class), NEW_STORY_REQUEST);
                } else {
                    Toast.makeText(MookieApp.get(), "You have to create dog profile first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The settings container is shown only while settings are on the back stack.
        FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                findViewById(R.id.container).setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
        backStackListener.onBackStackChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerFragment.isDrawerOpen()) {
                drawerFragment.closeDrawer();
            } else {
                drawerFragment.openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.layoutMainMenuDrawerProfileBtn: {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("userProfile", MookieApp.model().getUser().getUserProfile());
                startActivityForResult(intent, PROFILE_REQUEST);
                break;
            }
            case R.id.layoutMainMenuDrawerGetInTouchBtn:
                // Feedback goes through the app's store page: the store app, else its web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e1) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(MookieApp.get(), getString(R.string.main_feedback_market_na), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.layoutMainMenuDrawerSettingsBtn:
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, new SettingsFragment())
                            .addToBackStack(null)
                            .commit();
                }
                break;
        }
        drawerFragment.closeDrawer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DogActivityListAdapter.STORY_DETAIL_REQUEST || requestCode == DogActivityListAdapter.DOG_PROFILE_REQUEST) {
            // DogActivityListAdapter starts these through the activity; its list fragment handles them.
            DogActivityListFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == PROFILE_REQUEST && resultCode == MookieApp.ACTIVITY_RESULT_PROFILE_UPDATED) {
            // A saved profile may add the first dog or change its name and picture.
            drawerFragment.initDrawerViews(drawerFragment.getView());
            pagerAdapter.notifyDataSetChanged();
        } else if (requestCode == NEW_STORY_REQUEST && resultCode == MookieApp.ACTIVITY_RESULT_STORY_POSTED) {
            ((MainJournalFragment) MainJournalFragment.getInstance()).refreshItems(false);
        }
    }
}
