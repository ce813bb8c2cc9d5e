/*
 * Shows a paged list of store products filtered by the vendor and category from its arguments,
 * loading each page on a background task. The first start loads the opening page. Scrolling until
 * the last slot, the loading footer, is visible loads the next page, using the creation time of
 * the last loaded product as the cursor. Results replace or extend one shared product list that
 * the adapter displays, and the isLoading flag stops a second request from starting while one is
 * pending. The instance is retained across configuration changes, so the list and refresh time
 * survive while the views are rebuilt.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.store.StoreCategory;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment showing a paged list of store products for a vendor or category.
 */
public class StoreProductSearchActivityFragment extends Fragment {
    private ListView listStoreProducts;
    private StoreProductAdapter adapterShopProducts;
    /**
     * Most recent task, kept so onDestroyView can cancel it if it is still unfinished.
     */
    private GetShopArticleListTask task;
    /**
     * Set on each successful response; while it is null, onStart treats the data as never fetched.
     */
    private Date lastRefreshTime;
    private View listLoadingFooterView;

    private List<StoreProduct> productList;
    /**
     * Recomputed on every non-null response; once true, scrolling to the end starts no more loads.
     */
    private boolean reachedEndOfData = false;
    private boolean isLoading = false;

    private StoreVendor vendor;
    private StoreCategory category;

    public StoreProductSearchActivityFragment() {
        // keep this fragment instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained, onCreate runs once, so the list created here outlives view
        // rebuilds; either argument may be null and is passed to the API as is.
        this.vendor = (StoreVendor)getArguments().getSerializable("vendor");
        this.category = (StoreCategory)getArguments().getSerializable("category");
        this.productList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_product_search, container, false);
        initViews(inflater, rootView);
        return rootView;
    }

    private void initViews(LayoutInflater inflater, View v) {
        listStoreProducts = (ListView)v.findViewById(R.id.listStoreProducts);

        // initialize list footer
        listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
        // The footer starts transparent yet still takes a list slot, so the scroll listener's
        // totalItemCount counts it as one extra item.
        listLoadingFooterView.setAlpha(0);
        listStoreProducts.addFooterView(listLoadingFooterView);

        setupEmptyView();

        adapterShopProducts = new StoreProductAdapter(getActivity(), R.layout.fragment_store_product_search, productList, true);
        listStoreProducts.setAdapter(adapterShopProducts);

        // Listener for list view item
        listStoreProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the footer yields its null data object, which the instanceof check
                // skips, so only product rows open the product screen.
                Object object = (Object)parent.getItemAtPosition(position);
                if (object instanceof StoreProduct) {
                    StoreProduct product = (StoreProduct)object;

                    Intent intentToStoreProduct = new Intent(getActivity(), StoreProductActivity.class);
                    intentToStoreProduct.putExtra("product", product);
                    startActivity(intentToStoreProduct);
                }
            }
        });

        // Listener for list scroll
        listStoreProducts.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last values reported by onScroll, read when scrolling stops.
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                DebugBox.out("MainShopArticleFragment.listShopArticles.setOnScrollListener.onScrollStateChanged(" + scrollState + ")");
                if (scrollState == SCROLL_STATE_IDLE) {

                    // Example: 10 products plus the footer give totalItemCount 11; with
                    // firstVisibleItem 5 and 6 rows visible, lastPosition is 11, so the footer is
                    // on screen and the next page loads.
                    int lastPosition = firstVisibleItem + visibleItemCount;

                    // user reached end of list view
                    if (!reachedEndOfData && lastPosition == totalItemCount)
                        refreshItems(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });
    }

    private void initListHeader(ViewGroup v) {
    }

    @Override
    public void onStart() {
        DebugBox.out("MainShopArticleFragment.onStart");
        super.onStart();

        // query the server if we have not retrieved the data before
        if (lastRefreshTime == null)
        {
            // After a failed first load lastRefreshTime stays null and the list stays empty, so
            // the next start tries again.
            if (productList.size() == 0)
                refreshItems(false);
            else
                setLoadingSpinnerVisible(false);
        }
        else
            setLoadingSpinnerVisible(false);
    }

    private void refreshItems(boolean automatic) {
        DebugBox.out("MainShopArticleFragment.refreshItems(" + automatic + ")");
        // The isLoading flag prevents overlapping requests. It is reset in onPostExecute or when
        // the task is cancelled, so it must be cleared on every path.
        if (!isLoading) {
            isLoading = true;

            // when loading more items, show the loading footer
            if (automatic) {
                ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("Loading... ");
                listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
                // Fades the footer in over the platform's long animation duration.
                listLoadingFooterView.animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
            }

            // run the task
            task = new GetShopArticleListTask();
            Bundle params = new Bundle();
            // Only the automatic flag is passed, so the task uses its default count of 10
            // products.
            params.putBoolean("automatic", automatic);
            task.executeParallel(params);
        }
    }

    @Override
    public void onDestroyView() {
        DebugBox.out("MainShopArticleFragment.onDestroyView");
        super.onDestroyView();

        // Cancelling an unfinished task and clearing isLoading lets the next view, built on the
        // same retained instance, start a fresh request.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            isLoading = false;
        }
    }

    private void setLoadingSpinnerVisible(boolean visible) {
        // getView() is null once the view is destroyed, and then nothing is changed.
        if (getView() != null) {
            View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
            layoutLoadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setupEmptyView() {
    }

    /*********************************************************************************************/
    /*                                          TASK                                             */
    /*********************************************************************************************/
    /**
     * Task for getting store products for the current vendor and category.
     */
    private class GetShopArticleListTask extends ThreadedAsyncTask<Bundle, Void, List<StoreProduct>> {
        /**
         * Set in the background step and read later on the main thread, to decide whether to clear
         * the list and whether to jump to the top.
         */
        private boolean automatic;

        @Override
        protected List<StoreProduct> onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];
            automatic = param.getBoolean("automatic");
            int loadCount = param.getInt("loadCount", 10);
            Timestamp timestamp = null;
            // Paging cursor: for a scroll load it is the creation time of the last product shown;
            // for the first load or an empty list, no timestamp is sent.
            if (automatic && productList.size() > 0)
                timestamp = productList.get(productList.size() - 1).getCreatedAt();

            return MookieApp.api().storeGetProductList(vendor, category, false, timestamp, loadCount);
        }

        @Override
        protected void onPostExecute(List<StoreProduct> result) {
            // The spinner is hidden only while the activity is present and not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                setLoadingSpinnerVisible(false);
            }

            super.onPostExecute(result);

            // select top most item
            if (!automatic)
                listStoreProducts.setSelection(0);

            // Cleared last, after the superclass handling, so a new request can start only once
            // this one is fully processed.
            isLoading = false;
        }

        @Override
        protected void onSuccess(List<StoreProduct> result) {
            // A null result leaves the list untouched but still sets lastRefreshTime below.
            if (result != null) {
                if (!automatic)
                    productList.clear();

                // an empty result means we reached end of data
                reachedEndOfData = result.size() == 0;
                // For example, a scroll load that returns 0 products leaves the list as it is and
                // turns the footer into the end marker with no progress indicator.
                if (reachedEndOfData) {
                    ((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                }
                else {
                    // For a non-scroll load the list was cleared first, so this page replaces it
                    // instead of extending it; the footer then fades back out.
                    productList.addAll(result);
                    listLoadingFooterView.animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                }
                adapterShopProducts.notifyDataSetChanged();
            }

            lastRefreshTime = new Date();
        }

        @Override
        protected void onFail() {
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                // A failure shows the end marker but leaves reachedEndOfData unchanged, so
                // scrolling to the end again retries the load.
                Toast.makeText(MookieApp.get(), "Unable to get shop articles. Please try again later.", Toast.LENGTH_SHORT).show();
                ((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
                listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
            }
        }
    }
}
