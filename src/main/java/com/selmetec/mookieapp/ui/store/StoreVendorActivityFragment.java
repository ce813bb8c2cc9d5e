/*
 * Shows one store vendor: a list header with the vendor's cover image, name, address, about and
 * description, followed by that vendor's products, loaded from the API in pages. The vendor
 * arrives as the serializable "vendor" argument in onCreate. onStart starts the first load, and
 * stopping a scroll at the bottom of the list starts the next one, which passes the last product's
 * creation timestamp to the API. Loads run in GetShopArticleListTask, which shares productList,
 * isLoading, reachedEndOfData and lastRefreshTime with the fragment and updates the list and the
 * loading footer when it completes. Tapping a product opens StoreProductActivity with that product
 * as the "product" extra.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StoreVendorActivityFragment extends Fragment {

    /**
     * Set from every non-null result: true after an empty page, which blocks scroll-triggered
     * loads, and false again after a non-empty one.
     */
    private boolean reachedEndOfData = false;
    /**
     * Lets only one load run at a time. refreshItems sets it, and it is cleared in onPostExecute
     * or when onDestroyView cancels the task.
     */
    private boolean isLoading = false;
    /**
     * Null until a load has reached onSuccess; onStart uses it to avoid fetching again.
     */
    private Date lastRefreshTime;
    private StoreVendor vendor;
    private ListView listStoreProducts;
    private StoreProductAdapter adapterShopProducts;
    /**
     * Backing list shared with the adapter. It is created once in onCreate, so it survives the
     * view being rebuilt for this retained fragment, and only onSuccess changes it.
     */
    private List<StoreProduct> productList;
    /**
     * Footer under the products. It starts fully transparent and fades in while a scroll-triggered
     * load runs.
     */
    private View listLoadingFooterView;

    /**
     * Latest load, kept so that onDestroyView can cancel it.
     */
    private GetShopArticleListTask task;

    public StoreVendorActivityFragment() {
        // Retaining the instance keeps vendor, productList and lastRefreshTime across
        // configuration changes, so onStart does not fetch again after the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires a "vendor" argument; initListHeader reads vendor without a null check.
        vendor = (StoreVendor) getArguments().getSerializable("vendor");
        productList = new ArrayList<StoreProduct>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_vendor, container, false);
        initViews(inflater, rootView);
        return rootView;
    }


    private void initPages(LayoutInflater inflater, View rootView) {
        // Create the adapter that will return a fragment for each section.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Cache all pages
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
    }

    private void initViews(LayoutInflater inflater, View rootView) {
        listStoreProducts = (ListView) rootView.findViewById(R.id.listStoreVendorProducts);

        // Add list header with vendor info
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.item_store_vendor_list, listStoreProducts, false);
        // Passing false for isSelectable stops the header from taking clicks. It still takes list
        // position 0, which the click and scroll handlers have to allow for.
        listStoreProducts.addHeaderView(header, null, false);
        initListHeader(header);

        //Loading footer
        listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
        // The footer is invisible but still laid out, so the list height does not jump when it
        // fades in.
        listLoadingFooterView.setAlpha(0f);
        listStoreProducts.addFooterView(listLoadingFooterView);

        setupEmptyView();

        adapterShopProducts = new StoreProductAdapter(
                getActivity(), R.layout.fragment_store_vendor, productList, false);

        listStoreProducts.setAdapter(adapterShopProducts);

        listStoreProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header offset. The header and footer yield no
                // StoreProduct, so the instanceof check ignores taps on them.
                Object obj = parent.getItemAtPosition(position);
                if (obj instanceof StoreProduct) {
                    StoreProduct product = (StoreProduct) obj;

                    Intent intent = new Intent(getActivity(), StoreProductActivity.class);
                    intent.putExtra("product", product);
                    startActivity(intent);
                }
            }
        });

        listStoreProducts.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;


            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                DebugBox.out("MainShopArticleFragment.listShopArticles.setOnScrollListener.onScrollStateChanged(" + scrollState +")");

                // 0 is AbsListView.SCROLL_STATE_IDLE, so a load is considered only once scrolling
                // stops, not on every onScroll call.
                if (scrollState == 0) {
                    // The counts include the header and footer. For example, first 5 and visible 7
                    // give 12; if the total is also 12, the footer is on screen and the next page
                    // is requested.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if(!reachedEndOfData && (lastInScreen == totalItemCount)){
                        refreshItems(true);
                    }
                }
            }

            // Only stores the latest positions for onScrollStateChanged to use.
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });
    }

    private void initListHeader(ViewGroup rootView) {

        ImageView imgStoreVendorItemImage = (ImageView) rootView.findViewById(R.id.imgStoreVendorItemImageCover);
        // With a URL, the image loader is also given the default cover resource; without one, the
        // default cover is set directly.
        if (vendor.getImageCoverUrl() != null) {
            MookieApp.images().loadVendorCoverImage(vendor.getImageCoverUrl(), imgStoreVendorItemImage, R.drawable.store_vendor_image_cover_default);
        }
        else{
            imgStoreVendorItemImage.setImageDrawable(getResources().getDrawable(R.drawable.store_vendor_image_cover_default));
        }

        TextView txtStoreVendorItemName = (TextView) rootView.findViewById(R.id.txtStoreVendorItemName);
        txtStoreVendorItemName.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtStoreVendorItemLocation = (TextView) rootView.findViewById(R.id.txtStoreVendorItemLocation);
        txtStoreVendorItemLocation.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtStoreVendorItemAbout = (TextView) rootView.findViewById(R.id.txtStoreVendorItemAbout);
        txtStoreVendorItemAbout.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtStoreVendorItemDescription = (TextView) rootView.findViewById(R.id.txtStoreVendorItemDescription);
        txtStoreVendorItemDescription.setTypeface(MookieApp.fonts().getLightTypeface());

        txtStoreVendorItemName.setText(vendor.getName());

        View layoutStoreVendorItemLocation = rootView.findViewById(R.id.layoutStoreVendorItemLocation);
        // When there is no address, the whole location row is hidden, not just its text.
        if(vendor.getAddress() != null) {
            layoutStoreVendorItemLocation.setVisibility(View.VISIBLE);
            txtStoreVendorItemLocation.setText(vendor.getAddress());
        }
        else{
            layoutStoreVendorItemLocation.setVisibility(View.GONE);
        }

        if(vendor.getAbout() != null){
            txtStoreVendorItemAbout.setVisibility(View.VISIBLE);
            txtStoreVendorItemAbout.setText(vendor.getAbout());
        }
        else{
            txtStoreVendorItemAbout.setVisibility(View.GONE);
        }

        if(vendor.getDescription() != null){
            txtStoreVendorItemDescription.setVisibility(View.VISIBLE);
            txtStoreVendorItemDescription.setText(vendor.getDescription());
        }
        else{
            txtStoreVendorItemDescription.setVisibility(View.GONE);
        }
    }


    private void setupEmptyView() {

    }


    @Override
    public void onStart() {
        DebugBox.out("MainShopArticleFragment.onStart");
        super.onStart();


        // A load runs only when nothing has been fetched yet. Otherwise the retained data is shown
        // as is and the full-screen spinner is hidden.
        if(lastRefreshTime == null){
            // First load, refresh list.
            if(productList.size() == 0) {
                // First load
                refreshItems(false);
            }
            else{
                setLoadingSpinnerVisible(false);
            }
        }
        else{
            setLoadingSpinnerVisible(false);
        }
    }


    /**
     * automatic is true for scroll-triggered loads, which show the footer and append after the
     * last product. It is false for the initial load, which replaces the list and returns to the
     * top.
     */
    private void refreshItems(boolean automatic)
    {
        DebugBox.out("MainShopArticleFragment.refreshItems(" + automatic + ")");

        // A call made while a load is running is dropped, not queued.
        if(!isLoading) {
            isLoading = true;

            if (automatic) {
                ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter))
                        .setText("Loading... ");
                listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress)
                        .setVisibility(View.VISIBLE);

                // Fades the footer in over the platform's long animation duration; onSuccess fades
                // it out again when a non-empty page arrives.
                listLoadingFooterView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
            }

            task = new GetShopArticleListTask();
            // Only "automatic" is put in the bundle, so the task falls back to its page size of
            // 10.
            Bundle params = new Bundle();
            params.putBoolean("automatic", automatic);
            task.executeParallel(params);
        }
    }

    @Override public void onDestroyView() {
        DebugBox.out("MainShopArticleFragment.onDestroyView");
        super.onDestroyView();

        // Cancels the load so that its callbacks do not touch views that are being torn down. The
        // cancelled load never reaches onPostExecute, so isLoading is reset here.
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED){
            task.cancel(true);
            isLoading = false;
        }

    }

    private void setLoadingSpinnerVisible(boolean isVisible){

        // Does nothing once the view is gone, for example when a load finishes after
        // onDestroyView.
        if(getView() != null) {
            View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
            layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }



    private class GetShopArticleListTask extends ThreadedAsyncTask<Bundle, Void, List<StoreProduct>> {
        /**
         * Captured in onBackgroundTask and read later by the completion callbacks to choose
         * between replacing and appending.
         */
        private boolean automatic;

        @Override protected List<StoreProduct> onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];
            automatic = param.getBoolean("automatic");
            int loadCount = param.getInt("loadCount", 10);

            Timestamp laterThan = null;
            // Paging cursor. For example, with 10 products loaded, an automatic load passes the
            // createdAt of index 9; a manual load, or an empty list, passes null instead.
            if(automatic && productList.size() > 0){
                laterThan = productList.get(productList.size() - 1).getCreatedAt();
            }

            return MookieApp.api().storeGetProductList(vendor, null, false, laterThan, loadCount);
        }

        @Override protected void onPostExecute(List<StoreProduct> result) {

            // The spinner is touched only while the activity is alive and not finishing.
            if(getActivity() != null && !getActivity().isFinishing()){
                setLoadingSpinnerVisible(false);
            }

            super.onPostExecute(result);

            // A manual load scrolls back to the first row, which is the vendor header.
            if(!automatic){
                listStoreProducts.setSelection(0);
            }

            // Allows the next refreshItems call to start a load.
            isLoading = false;
        }

        @Override protected void onSuccess(List<StoreProduct> result) {
            // A null result leaves the list unchanged, but lastRefreshTime is still set below.
            if(result != null){
                // A manual load replaces the whole list.
                if(!automatic) {
                    productList.clear();
                }

                // An empty page marks the end: the footer stays showing "~" with its progress
                // indicator hidden, and scroll loads stop. For a manual load, this leaves the list
                // empty after the clear.
                reachedEndOfData = result.size() == 0;
                if(reachedEndOfData){
                    ((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter))
                            .setText("~");
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress)
                            .setVisibility(View.GONE);
                }
                else{
                    productList.addAll(result);
                    // A non-empty page is appended and the footer fades back out.
                    listLoadingFooterView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                }

                adapterShopProducts.notifyDataSetChanged();
            }

            // Set even for a null result, so onStart will not start another initial load.
            lastRefreshTime = new Date();
        }

        /**
         * reachedEndOfData is left unchanged, so scrolling to the bottom again retries the load;
         * the footer shows "~" as it does at the end of the data.
         */
        @Override protected void onFail() {
            if(getActivity() != null && !getActivity().isFinishing()) {
                if(getView() != null) {
                    Toast.makeText(MookieApp.get(), "Unable to get shop articles. Please try again later.", Toast.LENGTH_SHORT).show();

                    ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter))
                            .setText("~");
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress)
                            .setVisibility(View.GONE);
                }
            }
        }
    }



    // Tab control
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The titles also set the page count: two entries give two pages, matching the two cases
         * in getItem.
         */
        final String[] pageTitleIdList = {
                "About",
                "Inventory",
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return the correct fragment class based on section number.
            Fragment fragment = null;
            // Any position other than 0 or 1 returns null; getCount keeps the pager within that
            // range.
            switch (position) {
                case 0:
                    fragment = StoreVendorAboutFragment.newInstance();
                    break;
                case 1:
                    fragment = StoreVendorInventoryFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return pageTitleIdList.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale locale = Locale.getDefault();
            // Uppercased in the default locale, so "About" becomes "ABOUT".
            return pageTitleIdList[position].toUpperCase(locale);
        }
    }


    /**
     * A stateless page that only inflates its layout. newInstance attaches an empty arguments
     * bundle, and the instance is retained across configuration changes.
     */
    public static class StoreVendorAboutFragment extends Fragment {

        public static StoreVendorAboutFragment newInstance() {
            StoreVendorAboutFragment fragment = new StoreVendorAboutFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        public StoreVendorAboutFragment() {
            setRetainInstance(true);
        }

        @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_store_vendor_about, container, false);
            return rootView;
        }


    }


    /**
     * Same structure as the about page, but inflating the inventory layout.
     */
    public static class StoreVendorInventoryFragment extends Fragment {

        public static StoreVendorInventoryFragment newInstance() {
            StoreVendorInventoryFragment fragment = new StoreVendorInventoryFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        public StoreVendorInventoryFragment() {
            setRetainInstance(true);
        }

        @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_store_vendor_inventory, container, false);
            return rootView;
        }
    }

}
