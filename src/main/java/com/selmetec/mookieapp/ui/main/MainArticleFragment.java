package com.selmetec.mookieapp.ui.main;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.article.ArticleDetailActivity;
import com.selmetec.mookieapp.ui.article.ArticleListAdapter;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Date;
import java.util.List;

public class MainArticleFragment extends Fragment {

    /**
     * Held statically so getInstance() hands back the same object every time; the fragment
     * outlives any one activity, so it must not keep views or an activity between calls.
     */
    private static Fragment instance = null;

    private Date lastRefreshTime;
    /**
     * Set from the last successful result: true once a load returns zero articles, which stops
     * further scroll-to-bottom loads until a later load returns some.
     */
    private boolean reachedEndOfData = false;
    /**
     * Guards against overlapping loads; set in refreshItems and cleared in onPostExecute, or in
     * onDestroyView when a running task is cancelled there.
     */
    private boolean isLoading = false;

    private GetArticleListTask getArticleListTask;
    private ArticleListAdapter adapterArticles;
    private View loadingFooterView;

    /**
     * Create or retrieve existing instance of this fragment.
     * @return Retrieved fragment.
     */
    public static Fragment getInstance() {
        if(instance == null) {
            instance = new MainArticleFragment();
        }
        return instance;
    }

    /**
     * Constructor.
     */
    public MainArticleFragment() {
        // Retained so lastRefreshTime, reachedEndOfData and the running task survive activity
        // re-creation; onStart relies on lastRefreshTime to skip a reload.
        setRetainInstance(true);
    }

    /**
     * This fragment's onCreateView.
     * @param inflater {@link LayoutInflater}
     * @param container {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     * @return Root view for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        DebugBox.out("MainArticleFragment.onCreateView");

        //Inflate root view
        View fragmentView = inflater.inflate(R.layout.fragment_article_list, container, false);

        //Setup ArticleListAdapter and ListView
        adapterArticles = new ArticleListAdapter(MookieApp.get(), R.layout.fragment_article_list, MookieApp.model().getArticleList());
        PullToRefreshListView pullToRefreshView = (PullToRefreshListView)fragmentView.findViewById(R.id.listArticles);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull is a non-automatic refresh: it replaces the list from the newest articles
                // and then scrolls to the top.
                refreshItems(false);
            }
        });
        ListView listArticles = pullToRefreshView.getRefreshableView();

        //LOADING FOOTER: Create and inflate a footer (initially transparent) on this ListView (works like an item)
        View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
        // The footer stays in the list as a row from the start and is only faded in while a scroll
        // load runs; at alpha 0 it still takes up space.
        listLoadingFooterView.setAlpha(0);
        listArticles.addFooterView(listLoadingFooterView);
        loadingFooterView = listLoadingFooterView;

        //EMPTY LIST: Create and inflate empty article list view
        View layoutArticleListEmpty = inflater.inflate(R.layout.layout_empty_article_list, null);
        TextView txtArticleListEmpty = (TextView)layoutArticleListEmpty.findViewById(R.id.txtArticleListEmpty);
        txtArticleListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
        final ImageView imgArticleListEmpty = (ImageView)layoutArticleListEmpty.findViewById(R.id.imgArticleListEmpty);
        // Decoding a large drawable can fail; the empty view is then shown without its image
        // instead of the view not being created.
        try {
            imgArticleListEmpty.setImageBitmap((BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.dog1and5_525h)));
        }catch(Exception e){
            e.printStackTrace();
        }
        pullToRefreshView.setEmptyView(layoutArticleListEmpty);

        //Setup ListView
        listArticles.setAdapter(adapterArticles);
        listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getItemAtPosition(position);
                // Header and footer rows also come through here, so only Article rows open the
                // detail screen, and only when they have text content.
                if(obj instanceof Article){
                    Article item = ((Article) obj);
                    if(item.getTextContent() != null){
                        Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                        intent.putExtra("article", item);
                        MainArticleFragment.this.startActivity(intent);
                    }
                }
            }
        });
        listArticles.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is the idle scroll state; loading waits until scrolling stops, using the
                // counts last recorded by onScroll.
                if (scrollState == 0) {
                    // Load more items on scroll
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && !reachedEndOfData) {
                        refreshItems(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });

        return fragmentView;
    }

    /**
     * Scroll to the top.
     */
    public void scrollUp() {
        View fragmentView = getView();
        if (fragmentView != null){
            // getView() is called again here; it is the same view already checked for null above.
            ListView listArticles = ((PullToRefreshListView) getView().findViewById(R.id.listArticles)).getRefreshableView();
            if (listArticles != null){
                UiBox.listSmoothScroll(listArticles, 0, false);
            }
        }
    }

    /**
     * Get a list of articles.
     * @param automatic If true, this is an automatic refresh. Don't scroll to the top.
     */
    private void refreshItems(boolean automatic) {
        DebugBox.out("MainArticleFragment.refreshItems(" + automatic + ")");

        //Prevent repeated requests
        if (!isLoading) {
            isLoading = true;

            // Reached only when no load is marked running; the earlier task is cancelled so its
            // results cannot land after the new one's.
            if (getArticleListTask != null) {
                getArticleListTask.cancel(true);
            }


            //When we begin loading a set of articles, make the list footer appear
            //only when calling from refresh items triggered by a scroll action.
            if ( (automatic) && (getView() != null) ) {

                // The footer added to the list in onCreateView, as onPostExecute uses it.
                View listLoadingFooterView = loadingFooterView;
                listLoadingFooterView.setVisibility(View.VISIBLE);//Set footer loading to visible
                ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("Loading... ");//Set footer text label to "Loading"
                listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);//Set footer txtLabelProgress to visible

                //Make footer fade in
                listLoadingFooterView.animate()
                        .alpha(1f)
                        .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
            }

            //Begin async task to load the next set of articles.
            getArticleListTask = new GetArticleListTask();
            Bundle params = new Bundle();
            params.putBoolean("automatic", automatic);
            // Overrides the default of 10 that the task falls back to when loadCount is absent.
            params.putInt("loadCount", 5);
            getArticleListTask.executeParallel(params);
        }
    }

    /**
     * Get the article list when this fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A retained instance that has refreshed once never reloads on start; the first start
        // loads only when the shared article list is empty.
        if(lastRefreshTime == null){
            if(MookieApp.model().getArticleList().size() == 0){
                refreshItems(true);
            } else {
                setLoadingSpinnerVisible(false);
            }
        } else {
            setLoadingSpinnerVisible(false);
        }
    }

    /**
     * Cancel async task when this fragment's view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a running load once its views are gone; its callbacks also check getView() for
        // that case.
        if ( (getArticleListTask != null) && (getArticleListTask.getStatus() != AsyncTask.Status.FINISHED)) {
                getArticleListTask.cancel(true);
                isLoading = false;
        }
        loadingFooterView = null;
    }

    /**
     * Get the article list asynchronously.
     */
    private class GetArticleListTask extends ThreadedAsyncTask<Bundle, Void, List<Article>> {

        /**
         * Written on the background thread and read in the UI callbacks that follow, so each task
         * keeps its own mode.
         */
        private boolean automatic;

        @Override
        protected List<Article> onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];
            automatic = param.getBoolean("automatic");
            int loadCount = param.getInt("loadCount", 10);

            // A null bound asks for the newest articles (pull to refresh); an automatic load with
            // an empty list also starts from the newest.
            Timestamp laterThan = null;
            if ( (automatic ) && (MookieApp.model().getArticleList().size() > 0) ) {
                // Paging uses the publish time of the last article in the list, so the list must
                // stay in the order the API returns it.
                laterThan = MookieApp.model().getArticleList().get(MookieApp.model().getArticleList().size() - 1).getPublishedAt();
            }
            return MookieApp.api().articleLoadList(laterThan, loadCount);
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                if (getView() != null) {
                    //Fade out loading spin progress
                    setLoadingSpinnerVisible(false);

                    //Set refresh complete
                    PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listArticles);
                    pullToRefreshView.onRefreshComplete();
                }
            }

            // The base class is called after the UI reset, so onSuccess or onFail may run after
            // the spinner is already hidden.
            super.onPostExecute(result);

            //If this is not an automatic refresh, this must be a pull to refresh; position the list to the top
            if (!automatic){
                if (getView() != null) {
                    ListView listArticles = ((PullToRefreshListView) getView().findViewById(R.id.listArticles)).getRefreshableView();
                    listArticles.setSelection(0);
                }
            }

            // Cleared at the very end so a scroll event fired during the steps above cannot start
            // a second load.
            isLoading = false;
        }

        @Override
        protected void onSuccess(List<Article> result) {
            //We have articles data returned from the server
            if (getView() != null) {

                //Find the bottom list loading footer.
                View listLoadingFooterView = loadingFooterView;
                if (result != null) {

                    boolean changed = false;

                    //If it is not an auto refresh, clear the list and add all at once.
                    if (!automatic){
                        // A pull replaces the whole list; it is cleared even if the result is
                        // empty, which leaves the empty view showing.
                        MookieApp.model().getArticleList().clear();
                        changed = true;
                    }

                    //Determine whether the end of data has been reached.
                    reachedEndOfData = (result.size() == 0);
                    if(reachedEndOfData) {
                        //Set list loading footer label to final message
                        ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");

                        //Hide progress
                        listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);

                    } else {

                        //Add new articles to current list
                        MookieApp.model().getArticleList().addAll(result);
                        changed = true;

                        //Make list loading listLoadingFooterView fade out and disappear.
                        listLoadingFooterView.animate()
                                .alpha(0f)
                                .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                        // Set at once, so the list row disappears straight away and the fade is
                        // not seen.
                        listLoadingFooterView.setVisibility(View.GONE);
                    }

                    // Notified only when the list was cleared or added to; an empty automatic page
                    // changes nothing.
                    if (changed){
                        adapterArticles.notifyDataSetChanged();
                    }
                }

                // Recorded only when the view still exists, so a result that arrives after the
                // view is gone does not block the next onStart load.
                lastRefreshTime = new Date();
            }
        }

        @Override
        protected void onFail() {
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                if (getView() != null){
                    //Not an auto refresh, -> this must have been a pull to refresh; toast a fail to retrieve message.
                    if (!automatic) {
                        // Only a pull gets a message; a failed scroll load only shows the final
                        // footer label, and a later scroll can try again.
                        Toast.makeText(MookieApp.get(), "Unable to get articles. Please try again later.", Toast.LENGTH_SHORT).show();
                    }

                    //If this failure causes the list loading footer label to say Loading, change it to the tilde
                    View listLoadingFooterView = loadingFooterView;
                    ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");

                    //Hide progress
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Set the loading spinner visible state.
     * @param isVisible When true, the Layout is visible.
     */
    private void setLoadingSpinnerVisible(boolean isVisible) {
        if (getView() != null) {
            View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
            layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
}
