/*
 * Shows a pull-to-refresh list of journal stories for the user's first dog, backed by the shared
 * journal list held in MookieApp.model(). A pull calls refreshItems(false), which replaces the
 * list; stopping a scroll with the last row on screen calls refreshItems(true), which asks for
 * stories older than the last one shown and appends them. Each load runs a
 * GetDogJournalStoryListTask, and the isLoading and reachedEndOfData flags decide when a new load
 * may start. Tapping a story opens StoryActivity for a result, and onActivityResult copies its
 * responses and pin state back into the matching list item. getInstance hands out one static
 * instance, which setRetainInstance keeps across activity recreation.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Activity;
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
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.ui.story.StoryListAdapter;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Date;
import java.util.List;

public class MainJournalFragment extends Fragment {
    /**
     * Created on the first getInstance call and then returned each time, so the pager always shows
     * this same object.
     */
    private static Fragment instance = null;

    private StoryListAdapter adapterStory;
    private GetDogJournalStoryListTask getStoryListTask;
    private Date lastRefreshTime;
    /**
     * Set from the latest load: true when it returned no stories, which stops scroll-driven loads
     * until a later load returns stories again.
     */
    private boolean reachedEndOfData = false;
    /**
     * Guards refreshItems against starting a second request. It is cleared in onPostExecute, when
     * there is no dog to load for, and when onDestroyView cancels the load.
     */
    private boolean isLoading = false;
    /**
     * Request code that onActivityResult checks to recognise results coming back from
     * StoryActivity.
     */
    private final int STORY_DETAIL_REQUEST = 123;

    public static Fragment getInstance() {
        if (instance == null) {
            instance = new MainJournalFragment();
        }
        return instance;
    }

    public MainJournalFragment() {
        // Keeps fields such as reachedEndOfData and getStoryListTask across activity recreation;
        // the views and adapter are still rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugBox.out("MainJournalFragment.onCreateView");
        View fragmentView = inflater.inflate(R.layout.fragment_journal_list, container, false);

        // Populate List
        adapterStory = new StoryListAdapter(getActivity(), R.layout.fragment_journal_list,
                MookieApp.model().getJournalStoryList());

        final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) fragmentView.findViewById(R.id.listJournal);

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                UserProfile profile = MookieApp.model().getUser().getUserProfile();
                // refreshItems loads for the profile's first dog, so with no dog the pull
                // indicator is closed at once instead of spinning with no request behind it.
                if (profile != null && profile.getDogList().size() > 0) {
                    refreshItems(false);
                } else {
                    pullToRefreshView.onRefreshComplete();
                    Toast.makeText(MookieApp.get(), "You have to create dog profile first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ListView listJournal = pullToRefreshView.getRefreshableView();

        // Add loading footer view
        View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
        // The footer starts transparent; refreshItems fades it in only for scroll-driven loads.
        listLoadingFooterView.setAlpha(0.0f);
        listJournal.addFooterView(listLoadingFooterView);

        // Set empty view
        View layoutJournalListEmpty = inflater.inflate(R.layout.layout_empty_journal_list, null);
        TextView txtJournalListEmpty = (TextView) layoutJournalListEmpty.findViewById(R.id.txtJournalListEmpty);
        txtJournalListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtJournalListEmpty2 = (TextView) layoutJournalListEmpty.findViewById(R.id.txtJournalListEmpty2);
        txtJournalListEmpty2.setTypeface(MookieApp.fonts().getLightTypeface());

        ImageView imgJournalListEmpty = (ImageView) layoutJournalListEmpty.findViewById(R.id.imgJournalListEmpty);

        // A decoding failure is only logged, leaving the empty view without its image rather than
        // failing view creation.
        try {
            imgJournalListEmpty.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(),
                    R.drawable.dog6_640w));
        } catch (Exception e) {
            e.printStackTrace();
        }
        pullToRefreshView.setEmptyView(layoutJournalListEmpty);

        listJournal.setAdapter(adapterStory);

        listJournal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Rows that hold no Story, such as the loading footer, are ignored.
                if (item instanceof Story) {
                    Story story = (Story)item;

                    Intent intent = new Intent(getActivity(), StoryActivity.class);
                    intent.putExtra("story", story);
                    // The possibly edited story comes back in onActivityResult under the same
                    // "story" extra.
                    startActivityForResult(intent, STORY_DETAIL_REQUEST);
                }
            }
        });

        // Scroll listener
        listJournal.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // Example: first visible 5, 6 visible, total 11 gives 5 + 6 = 11, so the
                        // last row is on screen and an older page is requested.
                        int lastInScreen = firstVisibleItem + visibleItemCount;
                        // Once a load has come back empty, no more pages are requested;
                        // refreshItems also drops the call while another load runs.
                        if (!reachedEndOfData && lastInScreen == totalItemCount) {
                            refreshItems(true);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions are only stored here; the load check waits until scrolling stops in
                // onScrollStateChanged.
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });

        return fragmentView;
    }

    private class GetDogJournalStoryListTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {
        /**
         * Read from the bundle in onBackgroundTask: true for a scroll-driven page that appends,
         * false for a pull refresh that replaces the list.
         */
        private boolean automatic;

        @Override
        protected List<Story> onBackgroundTask(Bundle... value) throws Exception {
            Bundle bundle = value[0];
            automatic = bundle.getBoolean("automatic");
            // refreshItems never puts "loadCount", so each request asks for 10 stories.
            int loadCount = bundle.getInt("loadCount", 10);
            DogProfile dog = (DogProfile)bundle.getSerializable("dog");

            Timestamp earlierThan = null;
            // For an appended page the publish time of the last story in the list is passed as
            // earlierThan; a pull refresh, or an empty list, passes null.
            if (automatic && MookieApp.model().getJournalStoryList().size() > 0) {
                earlierThan = MookieApp.model().getJournalStoryList().get(
                        MookieApp.model().getJournalStoryList().size() - 1).getPublishedAt();
            }
            return MookieApp.api().storySearchDogPosts(null, dog, MookieApp.dog(), null, earlierThan, loadCount, false, false);
        }

        protected void onPostExecute(List<Story> result) {
            // Make sure that we still have something to update
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                setLoadingSpinnerVisible(false);
                final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listJournal);
                pullToRefreshView.onRefreshComplete();
            }
            super.onPostExecute(result);

            if (!automatic && getView() != null) {
                ListView listJournal = ((PullToRefreshListView)getView().findViewById(R.id.listJournal)).getRefreshableView();
                // After a pull refresh the list jumps back to the first story.
                listJournal.setSelection(0);
            }

            // Cleared last so the next refreshItems call can start a load, even when the view no
            // longer exists.
            isLoading = false;
        }

        protected void onSuccess(List<Story> result) {
            // Make sure that we still have something to update
            if (getView() == null) {
                return;
            }

            ListView listJournal = ((PullToRefreshListView)getView().findViewById(R.id.listJournal)).getRefreshableView();
            View listLoadingFooterView = listJournal.findViewById(R.id.listLoadingFooterView);

            if (result != null) {
                boolean changed = false;
                // A pull refresh clears the old stories first, so the result replaces them; an
                // empty result then leaves the list empty and the empty view shows.
                if (!automatic) {
                    MookieApp.model().getJournalStoryList().clear();
                    changed = true;
                }

                // An empty page marks the end: the footer shows "~" without its progress
                // indicator, and later scroll loads stop.
                reachedEndOfData = (result.size() == 0);

                if (reachedEndOfData) {
                    ((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                } else {
                    MookieApp.model().getJournalStoryList().addAll(result);
                    changed = true;
                    // The footer is set to GONE right after the fade starts; refreshItems makes it
                    // visible again and restores its alpha for the next scroll load.
                    listLoadingFooterView.animate().alpha(0.0f)
                            .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                    listLoadingFooterView.setVisibility(View.GONE);
                }

                // An empty scroll-driven page changes nothing, so the adapter is not notified.
                if (changed) {
                    adapterStory.notifyDataSetChanged();
                }
            }

            lastRefreshTime = new Date();
        }

        protected void onFail() {
            // Make sure that we still have something to update
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            }
            // Failed scroll-driven loads show no toast; reachedEndOfData is left as it was, so the
            // next stop at the bottom tries again.
            if (!automatic) {
                Toast.makeText(MookieApp.get(), "Unable to get journal stories. Please try again later.", Toast.LENGTH_SHORT).show();
            }
            ListView listJournal = ((PullToRefreshListView)getView().findViewById(R.id.listJournal)).getRefreshableView();
            View listLoadingFooterView = listJournal.findViewById(R.id.listLoadingFooterView);
            ((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
            listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results carrying the story request code are applied.
        if (resultCode == Activity.RESULT_OK && requestCode == STORY_DETAIL_REQUEST) {
            if (data.hasExtra("story")) {
                Story story = (Story)data.getSerializableExtra("story");
                Story item = null;
                for (Story _item: MookieApp.model().getJournalStoryList()) {
                    // The list item equal to the returned story is updated in place, so the
                    // adapter shows the change without a reload.
                    if (_item.equals(story)) {
                        item = _item;
                        break;
                    }
                }
                if (item != null) {
                    item.copyResponsesFrom(story);
                    if (story.isPinned() != item.isPinned()) {
                        item.setPinned(story.isPinned());
                        // Only one story stays pinned: pinning one unpins every other list item,
                        // compared by objectId.
                        if (story.isPinned()) {
                            for (Story _item: MookieApp.model().getJournalStoryList()) {
                                if (!_item.getObjectId().equals(item.getObjectId())) {
                                    _item.setPinned(false);
                                }
                            }
                        }
                    }
                    adapterStory.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void scrollUp() {
        View view = getView();
        // Does nothing before the view is created or after it is destroyed.
        if (view != null) {
            ListView listJournal = ((PullToRefreshListView)getView().findViewById(R.id.listJournal)).getRefreshableView();
            if (listJournal != null) {
                UiBox.listSmoothScroll(listJournal, 0, false);
            }
        }
    }

    public void refreshItems(boolean automatic) {
        DebugBox.out("MainJournalFragment.refreshItems(" + automatic + ")");
        // A scroll-to-bottom during a pull refresh, or a second pull, is dropped here.
        if (isLoading) return; // Prevent double loading
        isLoading = true;

        UserProfile profile = MookieApp.model().getUser().getUserProfile();

        // With no dog profile nothing is loaded; the flag is cleared again so a later call can
        // proceed, and the full-screen spinner is hidden.
        if (profile == null || profile.getDogList().size() <= 0) {
            isLoading = false;
            setLoadingSpinnerVisible(false);
            return;
        }

        if (getStoryListTask != null) {
            getStoryListTask.cancel(true);
        }

        // Only scroll-driven loads show the footer progress; pull refreshes rely on the
        // pull-to-refresh header.
        if (automatic && getView() != null) {
            ListView listJournal = ((PullToRefreshListView)getView().findViewById(R.id.listJournal)).getRefreshableView();
            final View listLoadingFooterView = listJournal.findViewById(R.id.listLoadingFooterView);

            listLoadingFooterView.setVisibility(View.VISIBLE);

            ((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("Loading... ");
            listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
            listLoadingFooterView.animate().alpha(1.0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        }

        getStoryListTask = new GetDogJournalStoryListTask();
        Bundle bundle = new Bundle();
        bundle.putBoolean("automatic", automatic);
        // Stories are requested for the first dog in the profile's list.
        bundle.putSerializable("dog", profile.getDogList().get(0));
        getStoryListTask.executeParallel(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The story list lives in the model, so a recreated view reuses stories already loaded and
        // only an empty list triggers a first load.
        if ((MookieApp.model().getJournalStoryList().size() == 0)) {
            DebugBox.out("MainJournalFragment.onStart-1a");
            refreshItems(true);
        } else {
            DebugBox.out("MainJournalFragment.onStart-2a");
            setLoadingSpinnerVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending task is cancelled so it does not update a destroyed view, and the flag is
        // cleared so the next onStart can load again.
        if (getStoryListTask != null && getStoryListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getStoryListTask.cancel(true);
            isLoading = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapterStory = null;
    }

    private void setLoadingSpinnerVisible(boolean visible) {
        // Called from the task and onStart, which may run when no view exists; it returns quietly
        // then.
        if (getView() == null) return;
        View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
        layoutLoadingProgress.setVisibility( visible ? View.VISIBLE : View.GONE);
    }
}
