/*
 * Shows one vendor passed in the launching intent under the "vendor" extra. onCreate adds
 * StoreVendorActivityFragment with the same extras only on first creation, then sets up the action
 * bar with an up button. initViews fills the cover image, name, location and about text and builds
 * a two-page pager of About and Inventory fragments linked to a sliding tab strip. Each page
 * fragment is given the intent extras as arguments and reads the vendor from its "vendor" key in
 * onCreate.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.widgets.SlidingTabLayout;

import java.util.Locale;

public class StoreVendorActivity extends MookieBaseActivity {

    private StoreVendor vendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_vendor);

        // The activity must be started with extras holding a StoreVendor under "vendor"; without
        // extras, getExtras() returns null and this call throws.
        vendor = (StoreVendor) getIntent().getExtras().getSerializable("vendor");

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new StoreVendorActivityFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }


        // The action bar can be absent, depending on the theme, so each call is guarded.
        if (this.getSupportActionBar() != null){
            this.getSupportActionBar().setTitle("Vendor");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayUseLogoEnabled(false);
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_store_vendor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as true so the home case reports handled; any other item takes super's answer.
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    private void initViews() {
        ImageView imgStoreVendorItemImage = (ImageView) findViewById(R.id.imgStoreVendorItemImageCover);

        // With a cover URL the loader gets the default drawable as its fallback image; without
        // one, the default is set directly.
        if (vendor.getImageCoverUrl() != null) {

            MookieApp.images().loadVendorCoverImage(vendor.getImageCoverUrl(),
                    imgStoreVendorItemImage, R.drawable.store_vendor_image_cover_default);

        } else {
            imgStoreVendorItemImage.setImageDrawable(getResources().getDrawable(R.drawable.store_vendor_image_cover_default));
        }

        TextView txtStoreVendorItemName = (TextView) findViewById(R.id.txtStoreVendorItemName);
        txtStoreVendorItemName.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtStoreVendorItemLocation = (TextView) findViewById(R.id.txtStoreVendorItemLocation);
        txtStoreVendorItemLocation.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtStoreVendorItemAbout = (TextView) findViewById(R.id.txtStoreVendorItemAbout);
        txtStoreVendorItemAbout.setTypeface(MookieApp.fonts().getLightTypeface());

        txtStoreVendorItemName.setText(vendor.getName());
        txtStoreVendorItemLocation.setText(vendor.getAddress());
        // A null about text hides the view instead of leaving an empty gap.
        if (vendor.getAbout() != null) {
            txtStoreVendorItemAbout.setVisibility(View.VISIBLE);
            txtStoreVendorItemAbout.setText(vendor.getAbout());
        } else {
            txtStoreVendorItemAbout.setVisibility(View.GONE);
        }

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager pagerStoreVendorDetails = (ViewPager)findViewById(R.id.pagerStoreVendorDetails);
        pagerStoreVendorDetails.setAdapter(mSectionsPagerAdapter);
        // The limit equals the page count, 2, so both pages stay alive while the other is shown.
        pagerStoreVendorDetails.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        pagerStoreVendorDetails.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Asks the parent not to intercept this touch sequence, so horizontal swipes reach
                // the pager; returning false lets the pager still handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The tab strip takes its labels from the adapter's getPageTitle.
        SlidingTabLayout titleIndicator = (SlidingTabLayout) findViewById(R.id.indicator);

        // Attach the view pager to the tab strip
        titleIndicator.setViewPager(pagerStoreVendorDetails);

    }

    /**
     * Uses the android.app FragmentManager, matching the android.app.Fragment pages it returns.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * getCount is this array's length, so each title needs a matching case in getItem.
         */
        final String[] pageTitleIdList = new String[]{"About","Inventory"};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null.
            Fragment fragment = null;
            switch (position){
                case 0:
                    fragment = StoreVendorAboutFragment.newInstance();
                    // Replaces the empty Bundle from newInstance with the intent extras, which is
                    // where the page's "vendor" argument comes from.
                    fragment.setArguments(getIntent().getExtras());
                    break;

                case 1:
                    fragment = StoreVendorInventoryFragment.newInstance();
                    fragment.setArguments(getIntent().getExtras());
                    break;

                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageTitleIdList.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Titles are upper-cased with the default locale, so "About" shows as "ABOUT".
            return pageTitleIdList[position].toUpperCase(l);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page's view belongs to a fragment when it is that fragment's root view.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * About page; shows the vendor's description text.
     */
    public static class StoreVendorAboutFragment extends Fragment {

        private StoreVendor vendor;

        public static StoreVendorAboutFragment newInstance(){
            StoreVendorAboutFragment fragment = new StoreVendorAboutFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        public StoreVendorAboutFragment() {
            // Retained across configuration changes, so the vendor field survives while
            // onCreateView builds the view again.
            setRetainInstance(true);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires arguments with a "vendor" entry set before onCreate, as getItem does.
            vendor = (StoreVendor) getArguments().getSerializable("vendor");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_store_vendor_about, container, false);

            initViews(rootView);

            return rootView;
        }

        private void initViews(View rootView) {

            TextView txtStoreVendorItemDescription = (TextView) rootView.findViewById(R.id.txtStoreVendorItemDescription);
            txtStoreVendorItemDescription.setTypeface(MookieApp.fonts().getLightTypeface());
            // A null description hides the view.
            if (vendor.getDescription() != null) {
                txtStoreVendorItemDescription.setVisibility(View.VISIBLE);
                txtStoreVendorItemDescription.setText(vendor.getDescription());
            }else{
                txtStoreVendorItemDescription.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Inventory page; reads the vendor from its "vendor" argument in the same way and inflates
     * fragment_store_vendor_inventory.
     */
    public static class StoreVendorInventoryFragment extends Fragment {

        private StoreVendor vendor;

        public static StoreVendorInventoryFragment newInstance(){
            StoreVendorInventoryFragment fragment = new StoreVendorInventoryFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        public StoreVendorInventoryFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Depends on the same "vendor" argument that getItem supplies from the intent extras.
            vendor = (StoreVendor) getArguments().getSerializable("vendor");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_store_vendor_inventory, container, false);

            initViews(rootView);

            return rootView;
        }

        private void initViews(View rootView) {

        }
    }

}
