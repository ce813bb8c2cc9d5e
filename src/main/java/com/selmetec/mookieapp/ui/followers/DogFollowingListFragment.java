/*
 * Shows, for one dog, the profiles it follows, loaded page by page from the API into a list that
 * outlives the views because the fragment instance is retained. refreshItems is the single entry
 * for loads. A pull on the list asks for a manual reload from the start, reaching the bottom while
 * idle asks for the next page, and onStart asks for the first load. Each request runs in a
 * GetFollowingListTask, which merges the results into itemsDogProfiles and updates the loading
 * footer. The isLoading flag makes refreshItems ignore calls while a request is pending.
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

public class DogFollowingListFragment extends Fragment {
	
    /**
     * Dog whose followings are listed; it is read from the arguments in onCreate and sent with
     * every request.
     */
    private DogProfile dogProfile;
	/**
	 * Backing list shared by the adapter and the task. It survives view recreation because the
	 * instance is retained, and each change is followed by notifyDataSetChanged. The last item's
	 * follow time is the paging cursor.
	 */
	private final List<DogProfileListItem> itemsDogProfiles = new ArrayList<DogProfileListItem>();
	/**
	 * Set when a response comes back empty, which stops the scroll listener from asking for more
	 * pages until a non-empty response resets it.
	 */
	private boolean reachedEndOfData = false;
	/**
	 * True from refreshItems until the task's onPostExecute or onDestroyView clears it; calls in
	 * between are dropped.
	 */
	private boolean isLoading = false;
	/**
	 * Stays null until a response is handled while a view exists; onStart uses it to decide
	 * whether to load.
	 */
	private Date lastRefreshTime;
    private DogProfileListAdapter adapterDogProfiles;
    /**
     * Most recently started task, kept so it can be cancelled.
     */
    private GetFollowingListTask getFollowingListTask;

    public static Fragment getInstance() {
        return new DogFollowingListFragment();
    }

    public DogFollowingListFragment() {
        // Retaining the instance keeps the items, flags and task reference when the activity is
        // recreated; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle must be set and must hold a serializable DogProfile under
        // "dogProfile", since it is dereferenced without a check.
        dogProfile = (DogProfile) bundle.getSerializable("dogProfile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugBox.out("DogFollowingListFragment.onCreateView");
    	
        // The layout is inflated anew on each view creation. The adapter built next wraps the
        // retained itemsDogProfiles, so items loaded before a recreation show again without a new
        // request.
        View rootView = inflater.inflate(R.layout.fragment_following_list, container, false);

        // Adapter
        adapterDogProfiles = new DogProfileListAdapter(getActivity(), R.layout.fragment_following_list, itemsDogProfiles);

        // PullToRefreshListView with pull-to-refresh listener
        PullToRefreshListView pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.listFollowing);
        // A pull always starts a manual refresh, which on success replaces the list with the
        // newest follows.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshItems(false);
            }
        });

        // Adding footer to list
        ListView listFollowing = pullToRefreshView.getRefreshableView();
        // The footer stays in the list but starts at alpha 0. refreshItems fades it in for page
        // loads, and onSuccess and onFail change its text and progress.
        View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null,false);
        listLoadingFooterView.setAlpha(0);
        listFollowing.addFooterView(listLoadingFooterView);

        // Handling empty list view
        View layoutDogListEmpty = inflater.inflate(R.layout.layout_empty_dog_list, null);
        TextView txtDogListEmpty = (TextView)layoutDogListEmpty.findViewById(R.id.txtDogListEmpty);
        txtDogListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtDogListEmpty2 = (TextView)layoutDogListEmpty.findViewById(R.id.txtDogListEmpty2);
        txtDogListEmpty2.setTypeface(MookieApp.fonts().getLightTypeface());
        ImageView imgDogListEmpty = (ImageView)layoutDogListEmpty.findViewById(R.id.imgDogListEmpty);
        try {
            // A decoding failure only prints the stack trace; the empty view still shows its
            // texts.
            imgDogListEmpty.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.dog2_640w));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The pull-to-refresh view shows this layout whenever the adapter has no items, for
        // example after a refresh that returned nothing.
        pullToRefreshView.setEmptyView(layoutDogListEmpty);

        // Adding adapter to list
        listFollowing.setAdapter(adapterDogProfiles);

        // Passes dog profile to open view-profile 
        listFollowing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Positions can include rows that are not items, such as the footer, so the item
        		// is taken from the parent and anything that is not a DogProfileListItem is
        		// ignored.
        		Object item = parent.getItemAtPosition(position);
        		if(!(item instanceof DogProfileListItem)) {
            		return;
            	}
            	DogProfileListItem dogItem = (DogProfileListItem)item;
            	DogProfile dog = dogItem.getDogProfile();
            	Intent i = new Intent(getActivity(), DogProfileViewActivity.class);
            	// Uses the same "dogProfile" key that this fragment reads from its own arguments.
            	i.putExtra("dogProfile", dog);
                startActivity(i);
            }
        });

        // Detecting end of list view
        listFollowing.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Latest values from onScroll, kept so the end-of-list check runs once scrolling stops
			// rather than on every scroll frame.
			private int visibleItemCount;
			private int firstVisibleItem;
			private int totalItemCount;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// The check passes when the last visible row is the last row, footer included.
					// With firstVisibleItem 15, visibleItemCount 6 and totalItemCount 21,
					// lastInScreen is 21 and a page load starts. After an empty page has set
					// reachedEndOfData, idle scrolls at the bottom do nothing.
					if (!reachedEndOfData && lastInScreen == totalItemCount) {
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

        return rootView;
    }

    private class GetFollowingListTask extends ThreadedAsyncTask<Bundle, Void, List<Follow>> {

        private boolean automatic;

        @Override
        protected List<Follow> onBackgroundTask(Bundle... params) throws Exception {
            // refreshItems puts only "automatic" and "dog", so loadCount falls back to 20.
            Bundle param = params[0];
            automatic = param.getBoolean("automatic");
            int loadCount = param.getInt("loadCount", 20);
            DogProfile dog = (DogProfile) param.getSerializable("dog");

            Timestamp laterThan = null;
            // A page load continues after the last item by passing that item's follow time; with
            // 20 items, the 20th item's createdAt becomes laterThan. A manual refresh, or a page
            // load on an empty list, sends null to fetch from the start.
            if (automatic && itemsDogProfiles.size() > 0) {
                laterThan = itemsDogProfiles.get(itemsDogProfiles.size() - 1).getFollowCreatedAt();
            }

            return MookieApp.api().getFollowingList(dog, laterThan, loadCount);
        }

        @Override
        protected void onPostExecute(List<Follow> result) {
            // The spinner and the pull-to-refresh animation are reset after every completion,
            // success or failure, but only while the activity is alive and a view exists.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getView() != null) {
                    setLoadingSpinnerVisible(false);

                    PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listFollowing);
                    pullToRefreshView.onRefreshComplete();
                }
            }

            // The base class's onPostExecute runs after the view reset and before isLoading is
            // cleared.
            super.onPostExecute(result);
            // After a manual refresh the list jumps back to its first row.
            if (!automatic) {
                if (getView() != null) {
                    ListView listFollowing = ((PullToRefreshListView) getView().findViewById(R.id.listFollowing)).getRefreshableView();
                    listFollowing.setSelection(0);
                }
            }
            // Cleared last, so a refreshItems call can start a new task only after this one has
            // completed.
            isLoading = false;
        }

        @Override
        protected void onSuccess(List<Follow> result) {
            if (getView() != null) {
                ListView listFollowing = ((PullToRefreshListView) getView().findViewById(R.id.listFollowing)).getRefreshableView();
                View listLoadingFooterView = listFollowing.findViewById(R.id.listLoadingFooterView);
                // A null result leaves the items, flags and footer as they were; only
                // lastRefreshTime is updated.
                if (result != null) {
                    boolean changed = false;
                    // A manual refresh replaces the list, so it is cleared even when the response
                    // is empty, which brings up the empty view.
                    if (!automatic) {
                        itemsDogProfiles.clear();
                        changed = true;
                    }
                    // This is recomputed on every response, so a non-empty manual refresh turns
                    // paging back on after the end was reached.
                    reachedEndOfData = (result.size() == 0);
                    if (reachedEndOfData) {
                        TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
                        // The footer keeps "~" with its progress hidden to mark the end of data.
                        txtListLoadingFooter.setText("~");
                        listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                    } else {
                        // Each Follow becomes one item carrying the dog, the follow type and the
                        // follow time; that time is the cursor for the next page.
                        for (Follow follow : result) {
                            DogProfileListItem item = new DogProfileListItem();
                            item.setDogProfile(follow.getDogProfile());
                            item.setFollowType(follow.getFollowType());
                            item.setFollowCreatedAt(follow.getCreatedAt());
                            itemsDogProfiles.add(item);
                        }
                        changed = true;
                        // The fade is started, and the footer is then set to GONE straight away.
                        listLoadingFooterView.animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                        listLoadingFooterView.setVisibility(View.GONE);
                    }
                    if (changed) {
                        adapterDogProfiles.notifyDataSetChanged();
                    }
                }
                // This is set whether or not the result was null, as long as a view exists, and it
                // is what stops onStart from loading again.
                lastRefreshTime = new Date();
            }
        }

        @Override
        protected void onFail() {
            // A failure leaves the items and reachedEndOfData unchanged, so a later idle scroll at
            // the bottom retries the same page; meanwhile the footer shows "~" without progress.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getView() != null) {
                    ListView listFollowing = ((PullToRefreshListView) getView().findViewById(R.id.listFollowing)).getRefreshableView();
                    View listLoadingFooterView = listFollowing.findViewById(R.id.listLoadingFooterView);
                    TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
                    txtListLoadingFooter.setText("~");
                    listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
                }
            }
        }
    }

    private void refreshItems(boolean automatic) {
    	DebugBox.out("DogFollowingListFragment.refreshItems(" + String.valueOf(automatic) + ")");
    	// A call while a load is pending is dropped, not queued. A pull during a page load starts
    	// nothing, and its pull animation ends when the running task completes.
    	if (isLoading) {
    		return;
    	}
    	isLoading = true;

        // Once isLoading is reset, an earlier task has finished or was already cancelled, so this
        // cancel has no further effect on it.
        if (getFollowingListTask != null) {
            getFollowingListTask.cancel(true);
        }

    	// Only page loads show the footer; a manual refresh relies on the pull-to-refresh
    	// indicator.
    	if (automatic && getView() != null) {
        	View listLoadingFooterView = ((ListView)((PullToRefreshListView) getView().findViewById(R.id.listFollowing)).getRefreshableView()).findViewById(R.id.listLoadingFooterView);
        	listLoadingFooterView.setVisibility(View.VISIBLE);
        	TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
            txtListLoadingFooter.setText("Loading... ");
            listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
        	listLoadingFooterView.animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        }
        
        // A new task object is needed each time, because an AsyncTask can be executed only once.
        getFollowingListTask = new GetFollowingListTask();
        Bundle params = new Bundle();
        params.putBoolean("automatic", automatic);
        params.putSerializable("dog", dogProfile);
        getFollowingListTask.execute(params);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Load only once; later starts reuse the retained items
    	if (lastRefreshTime == null) {
        	// If lastRefreshTime is still null, retained items only hide the spinner, and an empty
        	// list starts the first manual load. A load that failed, or finished without a view,
        	// leaves lastRefreshTime null, so the next start tries again if the list is still
        	// empty.
        	if (itemsDogProfiles.size() == 0) {
        		refreshItems(false);
        	} else {
            	setLoadingSpinnerVisible(false);
        	}
    	} else {
        	setLoadingSpinnerVisible(false);
    	}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is going away; a cancelled task never clears isLoading, so it is cleared here
        // and later refreshes can run.
        if (getFollowingListTask != null && getFollowingListTask.getStatus() != AsyncTask.Status.FINISHED) {
            getFollowingListTask.cancel(true);
            isLoading = false;
        }
    }

    private void setLoadingSpinnerVisible(boolean isVisible) {
    	// Does nothing before the view exists or after it is destroyed; every call in this
    	// fragment passes false.
    	if (getView() != null) {
    		View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
			layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    	}
    }
}
