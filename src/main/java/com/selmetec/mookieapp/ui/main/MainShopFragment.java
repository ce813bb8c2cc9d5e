/*
 * Shows a pull-to-refresh list of store products that is backed by the shared product list from
 * MookieApp.model(), and loads pages of products from MookieApp.api() in a background task. A
 * manual pull clears the list and reloads it. An automatic load appends the products created after
 * the last one shown; it runs on the first start with an empty list, or when scrolling comes to
 * rest at the bottom. isLoading stops refreshItems from starting a second load while one is
 * pending, and reachedEndOfData stops scroll-triggered loads once a page comes back empty. Tapping
 * a product opens StoreProductActivity with that product as an extra.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.store.StoreProductActivity;
import com.selmetec.mookieapp.ui.store.StoreProductAdapter;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Date;
import java.util.List;

public class MainShopFragment extends Fragment {

    /**
     * Holds the fragment that getInstance creates on its first call and then returns on every
     * later call.
     */
    private static Fragment instance;
    private GetShopArticleListTask getShopArticleListTask;
    private StoreProductAdapter adapterShopArticles;

    /**
     * Set after each successful result while the view exists; onStart starts an initial load only
     * while this is still null.
     */
    private Date lastRefreshTime;
    /**
     * True after a load returns an empty page; it blocks scroll-triggered loads but not manual
     * pulls, and the next non-empty page sets it back to false.
     */
    private boolean reachedEndOfData = false;
    /**
     * True from refreshItems until onPostExecute, or until onDestroyView cancels an unfinished
     * task; any refreshItems call made in between is ignored.
     */
    private boolean isLoading = false;


    public static Fragment getInstance() {
        if (instance == null) {
            instance = new MainShopFragment();
        }
        return instance;
    }

    /**
     * Retaining the instance keeps the fields alive across activity recreation, so lastRefreshTime
     * and the flags survive while onCreateView builds a new view.
     */
    public MainShopFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DebugBox.out("MainShopFragment.onCreateView");

        final View v = inflater.inflate(R.layout.fragment_shop_list, container, false);

        // The adapter is given the model's shared list, which onSuccess clears or appends to
        // before it calls notifyDataSetChanged.
        adapterShopArticles = new StoreProductAdapter(getActivity(), R.layout.fragment_shop_list, MookieApp.model().getShopArticleList(), true);

        PullToRefreshListView pullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.listShopArticles);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull gesture runs a non-automatic refresh, which replaces the whole list and
                // scrolls back to the top.
                refreshItems(false);
            }
        });

        ListView listShopArticles = pullToRefreshView.getRefreshableView();

        // The footer starts fully transparent; refreshItems fades it in only for automatic loads.
        View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
        listLoadingFooterView.setAlpha(0);
        listShopArticles.addFooterView(listLoadingFooterView);

        View layoutShopArticleListEmpty = inflater.inflate(R.layout.layout_empty_shop_article_list, null);
        TextView txtShopArticleListEmpty = (TextView) layoutShopArticleListEmpty.findViewById(R.id.txtShopArticleListEmpty);
        txtShopArticleListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
        pullToRefreshView.setEmptyView(layoutShopArticleListEmpty);

        listShopArticles.setAdapter(adapterShopArticles);

        listShopArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can fall on the footer row, so only StoreProduct items open the
                // detail screen.
                final Object obj = parent.getItemAtPosition(position);
                if (obj instanceof StoreProduct) {
                    final StoreProduct product = (StoreProduct)obj;
                    Intent i = new Intent(getActivity(), StoreProductActivity.class);
                    i.putExtra("product", product);
                    startActivity(i);
                }
            }
        });

        listShopArticles.setOnScrollListener(new AbsListView.OnScrollListener() {
            // onScroll caches the latest positions because onScrollStateChanged receives none and
            // needs them for the end-of-list test.
            private int firstVisibleItem, visibleItemCount, totalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load more items once scrolling stops at the end of the list
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (!reachedEndOfData) {
                        // Example: first visible 8, 4 visible and 12 total gives 8 + 4 == 12, so
                        // the last row is on screen and the next page loads.
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            refreshItems(true);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });

        return v;
    }

    public void scrollUp() {
        final View fragmentView = getView();
        if (fragmentView != null) {
            // The ListView sits inside the PullToRefreshListView wrapper, so getRefreshableView
            // fetches the inner list before it scrolls smoothly to position 0.
            final ListView listShopArticles = ((PullToRefreshListView) getView().findViewById(R.id.listShopArticles)).getRefreshableView();
            if (listShopArticles != null) {
                UiBox.listSmoothScroll(listShopArticles, 0, false);
            }
        }
    }

    /**
     * automatic true appends the next page after the last product shown; false reloads the list
     * from scratch and fully replaces it.
     */
    private void refreshItems(boolean automatic) {
        DebugBox.out("MainShopArticleFragment.refreshItems(" + automatic + ")");

        if (!isLoading) {
            isLoading = true;

            // Any earlier task is cancelled before the field is pointed at the new one.
            if (getShopArticleListTask != null) {
                getShopArticleListTask.cancel(true);
            }

            // The loading footer is shown only for automatic loads, because manual pulls already
            // show the pull-to-refresh header.
            if (automatic && getView() != null) {
                ListView listShopArticles = ((PullToRefreshListView) getView().findViewById(R.id.listShopArticles)).getRefreshableView();
                View listLoadingFooterView = ((ListView)listShopArticles).findViewById(R.id.listLoadingFooterView);
                listLoadingFooterView.setVisibility(View.VISIBLE);
                ((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("Loading... ");
                listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
                int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
                listLoadingFooterView.animate().alpha(1f).setDuration(duration);
            }

            getShopArticleListTask = new GetShopArticleListTask();
            Bundle bParams = new Bundle();
            // The task reads this flag back into its own automatic field. loadCount is never put
            // here, so the task falls back to 10.
            bParams.putBoolean("automatic", automatic);
            getShopArticleListTask.executeParallel(bParams);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load starts only if nothing has been refreshed yet and the shared list is empty; in
        // every other case the list already has data, so the full-screen spinner is hidden.
        if (lastRefreshTime == null) {
            if (MookieApp.model().getShopArticleList().size() == 0) {
                refreshItems(true);
            } else {
                setLoadingSpinnerVisible(false);
            }
        } else {
            setLoadingSpinnerVisible(false);
        }
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // An unfinished task is cancelled when the view goes away, and isLoading is cleared so
        // that a recreated view can start a new load.
        if (getShopArticleListTask != null && getShopArticleListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getShopArticleListTask.cancel(true);
            isLoading = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter; onCreateView builds a new one.
        adapterShopArticles = null;
    }

    private void setLoadingSpinnerVisible(boolean isVisible) {
        if (getView() != null) {
            View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
            layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private class GetShopArticleListTask extends ThreadedAsyncTask<Bundle, Void, List<StoreProduct>> {

        /**
         * Set from the bundle in the background method and later read by the result callbacks.
         */
        private boolean automatic = false;

        @Override
        protected List<StoreProduct> onBackgroundTask(Bundle... params) throws Exception {
            final Bundle bParams = params[0];
            automatic = bParams.getBoolean("automatic");
            final int loadCount = bParams.getInt("loadCount", 10);

            // Automatic loads fetch the page following the last product already shown
            Timestamp laterThan = null;
            // laterThan stays null for manual loads and for an empty list. Example: with 10
            // products shown, it is the createdAt of the product at index 9.
            if (automatic) {
                if (MookieApp.model().getShopArticleList().size() > 0) {
                    laterThan = MookieApp.model().getShopArticleList().get(MookieApp.model().getShopArticleList().size()-1).getCreatedAt();
                }
            }
            return MookieApp.api().storeGetProductList(null, null, true, laterThan, loadCount);
        }

        @Override
        protected void onPostExecute(List<StoreProduct> result) {

            // Views are touched only while the activity is alive and the fragment still has a
            // view.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getView() != null) {
                    setLoadingSpinnerVisible(false);

                    PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listShopArticles);
                    pullToRefreshView.onRefreshComplete();
                }
            }

            super.onPostExecute(result);

            // A manual refresh jumps back to the first row after the list has been replaced.
            if (!automatic) {
                if (getView() != null) {
                    ListView listShopArticles = ((PullToRefreshListView) getView().findViewById(R.id.listShopArticles)).getRefreshableView();
                    listShopArticles.setSelection(0);
                }
            }

            // Cleared at the end of every completed task, whatever its result, so the next
            // refreshItems call can start.
            isLoading = false;
        }

        @Override
        protected void onSuccess(List<StoreProduct> result) {

            if (getView() != null) {
                ListView listShopArticles = ((PullToRefreshListView) getView().findViewById(R.id.listShopArticles)).getRefreshableView();
                View listLoadingFooterView = ((ListView)listShopArticles).findViewById(R.id.listLoadingFooterView);

                // A null result leaves the list unchanged, but lastRefreshTime is still set.
                if (result != null) {
                    boolean changed = false;

                    // A manual load clears the list first, so the new page replaces the old
                    // content rather than being added to it.
                    if (!automatic) {
                        MookieApp.model().getShopArticleList().clear();
                        changed = true;
                    }

                    // An empty page means no more data: the footer stays visible with "~" and
                    // without its progress indicator. After a manual load this also leaves the
                    // list empty, so the empty view appears.
                    reachedEndOfData = result.size() == 0;
                    if (reachedEndOfData) {
                        ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
                        listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                    } else {
                        // Automatic and manual loads both append here; for a manual load the list
                        // was already cleared above.
                        MookieApp.model().getShopArticleList().addAll(result);
                        changed = true;

                        int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
                        listLoadingFooterView.animate().alpha(0f).setDuration(duration);
                        listLoadingFooterView.setVisibility(View.GONE);
                    }

                    if (changed) {
                        adapterShopArticles.notifyDataSetChanged();
                    }
                }

                lastRefreshTime = new Date();
            }
        }

        @Override
        protected void onFail() {

            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getView() != null) {

                    // Only manual pulls show a toast; automatic failures just show the "~" footer.
                    // reachedEndOfData is left unchanged, so the next scroll to the bottom tries
                    // again.
                    if (!automatic) {
                        Toast.makeText(MookieApp.get(), "Unable to get shop articles. Please try again later.", Toast.LENGTH_SHORT).show();
                    }

                    ListView listShopArticles = ((PullToRefreshListView) getView().findViewById(R.id.listShopArticles)).getRefreshableView();
                    View listLoadingFooterView = ((ListView) listShopArticles).findViewById(R.id.listLoadingFooterView);
                    ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                }
            }
        }
    }
}
