/*
 * Shows a dog's followers in a pull-to-refresh list that loads more rows when scrolled to the
 * bottom. onStart triggers the first load. Pulling reloads from the start, and stopping at the
 * list end while more data may exist requests the next page. Each load runs in a
 * GetFollowersListTask, which pages from the last item's follow date and then replaces or appends
 * rows in itemsDogProfiles, the list that backs the adapter. isLoading lets one load run at a
 * time, and reachedEndOfData stops page requests after an empty page.
 */
package com.selmetec.mookieapp.ui.followers;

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

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Follow;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.profile.DogProfileListAdapter;
import com.selmetec.mookieapp.ui.profile.DogProfileListItem;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DogFollowersListFragment extends Fragment {

    /**
     * A new page for each screen, so each dog's screen lists its own followers.
     */
    public static Fragment getInstance() {
        return new DogFollowersListFragment();
    }


    /**
     * Rebuilt in every onCreateView, each time wrapping the same retained itemsDogProfiles list.
     */
    private DogProfileListAdapter adapterDogProfiles;
    /**
     * Shared by the adapter, the UI callbacks and the background step, which reads its last
     * element as the paging cursor; rows are only added or cleared in onSuccess.
     */
    private final List<DogProfileListItem> itemsDogProfiles = new ArrayList<DogProfileListItem>();

    /**
     * Recomputed on every successful non-null result, so a later non-empty page clears it again;
     * it only blocks scroll loads, not pull refreshes.
     */
    private boolean reachedEndOfData = false;

    private DogProfile dogProfile;


    private boolean isLoading = false;

    /**
     * Set after each successful callback that had a view; onStart treats non-null as "already
     * loaded" and skips the first load.
     */
    private Date lastRefreshTime;

    /**
     * Retained, so itemsDogProfiles outlives the view and must not be rebuilt in onCreateView.
     */
    public DogFollowersListFragment() {
        // Keep the instance (and its loaded items) across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from the pager adapter and must contain "dogProfile"; it is passed to
        // every load task.
        dogProfile = (DogProfile)getArguments().getSerializable("dogProfile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        DebugBox.out("DogFollowersListFragment.onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_followers_list, container, false);

        adapterDogProfiles = new DogProfileListAdapter(
                getActivity(), R.layout.fragment_followers_list, itemsDogProfiles);

        //
        // R.id.listFollowers -- PullToRefreshListView
        //
        PullToRefreshListView pullToRefreshView = (PullToRefreshListView)rootView.findViewById(R.id.listFollowers);

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull always does a full reload (automatic false), which clears the list and
                // replaces it with the first page.
                refreshItems(false);
            }
        });

        ListView listFollowers = pullToRefreshView.getRefreshableView();

        //
        // Footer (loading spinner and message)
        //
        View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
        // The footer starts fully transparent; refreshItems fades it in only for page loads.
        listLoadingFooterView.setAlpha(0);
        listFollowers.addFooterView(listLoadingFooterView);

        //
        // Empty List View
        //
        View layoutDogListEmpty = inflater.inflate(R.layout.layout_empty_dog_list, null);
        TextView txtDogListEmpty = (TextView)layoutDogListEmpty.findViewById(R.id.txtDogListEmpty);
        txtDogListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtDogListEmpty2 = (TextView)layoutDogListEmpty.findViewById(R.id.txtDogListEmpty2);
        txtDogListEmpty2.setTypeface(MookieApp.fonts().getLightTypeface());
        ImageView imgDogListEmpty = (ImageView)layoutDogListEmpty.findViewById(R.id.imgDogListEmpty);
        // A decode failure is printed and ignored, leaving the empty view without its image.
        try {
            imgDogListEmpty.setImageBitmap(
                BitmapFactory.decodeResource(
                    MookieApp.get().getResources(),
                        R.drawable.dog3and7and8_525h));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        pullToRefreshView.setEmptyView(layoutDogListEmpty);

        //
        // Activate the ListView
        //

        listFollowers.setAdapter(adapterDogProfiles);

        listFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The footer was added with no data object, so tapping it yields no
                // DogProfileListItem and the instanceof check ignores the tap.
                Object obj = adapterView.getItemAtPosition(position);

                if (obj instanceof DogProfileListItem) {
                    DogProfile dog = ((DogProfileListItem)obj).getDogProfile();

                    Intent intent = new Intent(getActivity(), DogProfileViewActivity.class);
                    intent.putExtra("dogProfile", dog);
                    startActivity(intent);
                }

            }
        });

        listFollowers.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Latest values from onScroll, cached so the idle callback can tell whether the end of
            // the list is on screen.
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // totalItemCount includes the footer, so the end is reached when the last
                    // visible index meets it, e.g. first 15 + visible 6 = 21 == total 21 requests
                    // the next page.
                    int last = firstVisibleItem + visibleItemCount;
                    if (!reachedEndOfData) {
                        if (last == totalItemCount) {
                            refreshItems(true);
                        }
                    }
                }
            }

            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount)
            {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });

        return rootView;
    }


    /**
     * The most recent task, kept so a new load or onDestroyView can cancel it.
     */
    private GetFollowersListTask getFollowersListTask;

    /**
     * Refresh the list of items.
     * @param automatic - if true, this is for adding the next "page" of items
     *                    (i.e., when the user scrolls to the bottom of the list)
     */
    private void refreshItems(boolean automatic)
    {
        DebugBox.out("DogFollowersListFragment.refreshItems(" + automatic + ")");

        // Pull refreshes and scroll loads are ignored while a load is running; isLoading is
        // cleared in onPostExecute, or in onDestroyView when the running task is cancelled.
        if (isLoading) {
            return;
        }

        isLoading = true;

        if (getFollowersListTask != null)
        {
            getFollowersListTask.cancel(true);
        }

        // The footer spinner is shown only for page loads, and only while a view exists.
        if (automatic && getView() != null) {
            //footer loading spinner
            ListView listFollowers = ((ListView)((PullToRefreshListView)getView().findViewById(R.id.listFollowers)).getRefreshableView());
            View listLoadingFooterView = listFollowers.findViewById(R.id.listLoadingFooterView);
            listLoadingFooterView.setVisibility(View.VISIBLE);
            TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
            txtListLoadingFooter.setText("Loading... ");
            View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
            txtListLoadingFooterProgress.setVisibility(View.VISIBLE);

            // Fades the footer from transparent to opaque over the platform's long animation time.
            listLoadingFooterView.animate()
                    .alpha(1)
                    .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        }

        // A task instance can run only once, so each load builds a new one. No "loadCount" is put
        // here, so the task falls back to 20 rows.
        getFollowersListTask = new GetFollowersListTask();
        Bundle params = new Bundle();
        params.putBoolean("automatic", automatic);
        params.putSerializable("dog", this.dogProfile);
        getFollowersListTask.execute(params);
    }


    // Refresh the list the first time the fragment starts.
    @Override
    public void onStart() {
        super.onStart();

        if (lastRefreshTime == null)
        {
            // Items already present in the retained instance are kept, and only the centre spinner
            // is hidden instead of reloading.
            if (itemsDogProfiles.size() == 0) {
                // First time
                refreshItems(false);
            }
            else {
                // Items already loaded in the retained fragment instance
                setLoadingSpinnerVisible(false);
            }
        }
        else {
            // After any successful refresh, coming back to the fragment, e.g. after the activity
            // is re-created, hides the spinner without reloading.
            setLoadingSpinnerVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // If task is running, cancel it
        if (getFollowersListTask != null &&
                getFollowersListTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // isLoading is cleared along with the cancel so a later refreshItems, e.g. from
            // onStart after the view is rebuilt, is not ignored.
            getFollowersListTask.cancel(true);
            isLoading = false;
        }
    }

    private void setLoadingSpinnerVisible(boolean isVisible) {
        // Does nothing before onCreateView or after the view is destroyed.
        if (getView() == null) {
            return;
        }
        View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
        layoutLoadingProgress.setVisibility(
                isVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Runs one follower-list request off the UI thread. Its UI callbacks read and change the
     * enclosing fragment's fields and views.
     */
    private class GetFollowersListTask extends ThreadedAsyncTask<Bundle, Void, List<Follow>> {
        /**
         * Set on the background step from the params and read later by the UI callbacks, so they
         * know whether this was a page append or a full reload.
         */
        private boolean automatic;

        @Override
        protected List<Follow> onBackgroundTask(Bundle... params) throws Exception {
            Bundle param = params[0];

            automatic = param.getBoolean("automatic");
            int loadCount = param.getInt("loadCount", 20);

            DogProfile dog = (DogProfile)param.getSerializable("dog");

            // When loading the next page, continue after the last loaded item's follow date
            Timestamp laterThan = null;
            // A full reload passes null to fetch from the start. A page load passes the last row's
            // follow date, e.g. with 20 rows loaded it uses row 19's getFollowCreatedAt.
            if (automatic && itemsDogProfiles.size() > 0)
            {
                laterThan = itemsDogProfiles.get(itemsDogProfiles.size() - 1).getFollowCreatedAt();
            }

            return MookieApp.api().getFollowersList(dog, laterThan, loadCount);
        }

        @Override
        protected void onPostExecute(List<Follow> result) {
            // The pull indicator is stopped and the centre spinner hidden only while attached to a
            // live activity with a view.
            if (
                (getActivity() != null)            && !getActivity().isFinishing() &&
                (getView() != null))
            {
                setLoadingSpinnerVisible(false);

                PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.listFollowers);

                pullToRefreshView.onRefreshComplete();
            }
            super.onPostExecute(result);

            // Scroll list back to top.
            if (!automatic && getView() != null) {
                ListView listFollowers = ((PullToRefreshListView)getView().findViewById(R.id.listFollowers)).getRefreshableView();
                listFollowers.setSelection(0);
            }

            // Cleared last, after the list is updated, so the next pull or scroll load can start.
            isLoading = false;
        }

        @Override
        protected void onSuccess(List<Follow> result) {
            if (getView() != null) {
                //footer loading spinner
                ListView listFollowers = ((ListView)((PullToRefreshListView)getView().findViewById(R.id.listFollowers)).getRefreshableView());
                View listLoadingFooterView = listFollowers.findViewById(R.id.listLoadingFooterView);

                // A null result leaves the rows unchanged, but lastRefreshTime is still recorded.
                if (result != null) {
                    boolean changed = false;

                    // Not automatic means this is a new initial refresh.
                    // So clear the old list.
                    if (!automatic) {
                        itemsDogProfiles.clear();
                        changed = true;
                    }

                    // An empty page marks the end and turns the footer into a "~" with no spinner.
                    // On a full reload the rows were already cleared, so the empty view shows.
                    reachedEndOfData = (result.size() == 0);
                    if (reachedEndOfData) {
                        TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
                        txtListLoadingFooter.setText("~");
                        View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
                        txtListLoadingFooterProgress.setVisibility(View.GONE);
                    }
                    else {
                        for (Follow f : result) {
                            DogProfileListItem item = new DogProfileListItem();
                            item.setDogProfile(f.getDogProfile());
                            item.setFollowType(f.getFollowType());
                            item.setFollowCreatedAt(f.getCreatedAt());
                            itemsDogProfiles.add(item);
                        }
                        changed = true;

                        listLoadingFooterView.animate()
                                .alpha(0)
                                .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                        listLoadingFooterView.setVisibility(View.GONE);
                    }

                    // Notify listeners of data change
                    if (changed) {
                        // The adapter wraps this same list, so notifying it is enough to redraw
                        // the new rows.
                        adapterDogProfiles.notifyDataSetChanged();
                    }
                }
                lastRefreshTime = new Date();
            }
        }

        @Override
        protected void onFail() {
            if (
                (getActivity() != null)            && !getActivity().isFinishing() &&
                (getView() != null))
            {
                // Footer loading spinner
                ListView listFollowers = ((ListView)((PullToRefreshListView)getView().findViewById(R.id.listFollowers)).getRefreshableView());
                View listLoadingFooterView = listFollowers.findViewById(R.id.listLoadingFooterView);
                TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
                txtListLoadingFooter.setText("~");
                View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
                txtListLoadingFooterProgress.setVisibility(View.GONE);
            }
        }
    }

}
