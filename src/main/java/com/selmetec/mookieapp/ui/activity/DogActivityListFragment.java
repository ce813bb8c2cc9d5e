/*
 * Shows a paged feed of dog activities in a pull-to-refresh list, with consecutive related
 * activities merged into one list item. The first start, or a manual pull, runs a full load that
 * replaces the list. An idle scroll to the bottom loads the next page after the oldest activity
 * shown. Each load runs in a GetDogActivityListTask whose callbacks fill the shared
 * itemsDogActivities list, which the adapter reads, and update the isLoading and reachedEndOfData
 * flags. Tapping an item opens a story or a dog profile, and responses returned from the story
 * screen are merged back into the matching activity.
 */
package com.selmetec.mookieapp.ui.activity;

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
import com.selmetec.mookieapp.model.data.DogActivity;
import com.selmetec.mookieapp.model.data.DogActivityTypeEnum;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A single retained instance is handed out through getInstance, so list contents, flags and the
 * running task are held on fields and outlive its views.
 */
public class DogActivityListFragment extends Fragment {
	
	/**
	 * Request code passed to startActivityForResult for the story screen; onActivityResult matches
	 * on it to merge the returned story.
	 */
	private final int STORY_DETAIL_REQUEST = 123;
	
	/**
	 * Created on the first getInstance call and returned by every later call, so all callers share
	 * one fragment.
	 */
	private static Fragment instance;
	private DogActivityListAdapter adapterDogActivities;
	/**
	 * Final because the adapter is built on this same list object; loads clear and refill it in
	 * place instead of replacing it.
	 */
	private final List<DogActivityGroupListItem> itemsDogActivities = new ArrayList<DogActivityGroupListItem>();	
	/**
	 * Null until a load succeeds while the view exists; onStart uses null to decide whether an
	 * initial load is needed.
	 */
	private Date lastRefreshTime;
	/**
	 * Set when a load returns an empty page, which stops scroll-triggered loads until a later load
	 * returns items again.
	 */
	private boolean reachedEndOfData  = false;
	private boolean isLoading = false;
	private GetDogActivityListTask getDogActivityListTask;
	
	public static Fragment getInstance(){
		if(instance==null){ 
			instance = new DogActivityListFragment();
		}
		return instance;
	}
	
	public DogActivityListFragment() {		
		// A retained fragment is not destroyed and recreated on configuration changes, so its
		// fields keep their data across them.
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created again for a new main screen (e.g. after another login): nothing loaded yet.
		itemsDogActivities.clear();
		lastRefreshTime = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugBox.out("DogActivityListFragment.onCreateView");		
		View rootView = inflater.inflate(R.layout.fragment_dog_activity_list, container, false);
		// The adapter wraps itemsDogActivities itself, so notifyDataSetChanged is enough after the
		// task edits that list.
		adapterDogActivities = new DogActivityListAdapter(getActivity(), R.layout.fragment_dog_activity_list, itemsDogActivities);

		// Set up pull to refresh behavior
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.listDogActivities);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshItems(false);
			}
		});
		
		// Set up loading footer view
		ListView listDogActivities = pullToRefreshView.getRefreshableView();
		// The footer starts fully transparent; refreshItems fades it in only for scroll-triggered
		// loads.
		View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
		listLoadingFooterView.setAlpha(0f);
		listDogActivities.addFooterView(listLoadingFooterView);

		// Set up empty list view
		View layoutDogListEmpty = inflater.inflate(R.layout.layout_empty_dog_list, null);
		TextView txtDogListEmpty = (TextView) layoutDogListEmpty.findViewById(R.id.txtDogListEmpty);
		txtDogListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
		TextView txtDogListEmpty2 = (TextView) layoutDogListEmpty.findViewById(R.id.txtDogListEmpty2);
		txtDogListEmpty2.setTypeface(MookieApp.fonts().getLightTypeface());
		
		ImageView imgDogListEmpty = (ImageView) layoutDogListEmpty.findViewById(R.id.imgDogListEmpty);
		try {
			imgDogListEmpty.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.dog3and7and8_525h));
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // The pull-to-refresh view shows this layout instead of the list while the adapter has no
	    // items.
	    pullToRefreshView.setEmptyView(layoutDogListEmpty);
	    
		listDogActivities.setAdapter(adapterDogActivities);
		listDogActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// The loading footer row and any header rows are not DogActivityGroupListItem, so
				// taps on them fall through and do nothing.
				if(item instanceof DogActivityGroupListItem) {
					// Remember that ALL items in a group have the exact same 
					// Activity Type.
					DogActivity dogActivity = ((DogActivityGroupListItem) item).getActivityList().get(0);
					if(dogActivity.getActivityType()==DogActivityTypeEnum.LIKE ||
							dogActivity.getActivityType()==DogActivityTypeEnum.NEW_POST ||
							dogActivity.getActivityType()==DogActivityTypeEnum.ADD_COMMENT) {
						// Show story 
						Integer storyId = dogActivity.getActStoryId();
						// Without a story id a toast is shown instead of opening a story screen
						// that would have nothing to display.
						if(storyId != null) {
							Intent intent = new Intent(getActivity(), StoryActivity.class);
							intent.putExtra("story", dogActivity.getActStory());
							startActivityForResult(intent, STORY_DETAIL_REQUEST);							
						} else {
							Toast.makeText(MookieApp.get(), "Unable to show story at this time. Please try again later.", Toast.LENGTH_SHORT).show();
						}
					} else if(dogActivity.getActivityType()==DogActivityTypeEnum.FOLLOW) {
						// Show followed Dog 
						DogProfile dog = dogActivity.getActDogProfile();
						Intent intent = new Intent(getActivity(), DogProfileViewActivity.class);
						intent.putExtra("dogProfile", dog);
						startActivity(intent);
					}
				}
			}
		});
		
		// onScroll only records the latest positions; the load decision waits until scrolling
		// stops, so a fling fires at most one load.
		listDogActivities.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int firstVisibleItem;
			private int visibleItemCount;
			private int totalItemCount;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
		            // Counts include the footer, so with 0 first, 8 visible and 8 total the sum 8
		            // equals the total and the next page is requested.
		            final int lastInScreen = firstVisibleItem + visibleItemCount;
		            if(!reachedEndOfData && lastInScreen == totalItemCount) {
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
	
	private void refreshItems(boolean automatic) {
		DebugBox.out("DogActivityListFragment.refreshItems(" + automatic + ")");
		// Only one load runs at a time. The flag is cleared in onPostExecute, or in onDestroyView
		// when the load is cancelled.
		if(isLoading)
			return;
		isLoading = true;
		// Because of the isLoading guard, the previous task has normally finished by now, and
		// cancelling a finished AsyncTask has no effect.
		if(getDogActivityListTask!=null) {
			getDogActivityListTask.cancel(true);
		}
		// Only scroll-triggered loads show the footer; a manual pull already shows the refresh
		// header.
		if(automatic && getView()!=null) {
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listDogActivities);
			ListView listDogActivities = pullToRefreshView.getRefreshableView();
			View listLoadingFooterView = listDogActivities.findViewById(R.id.listLoadingFooterView);
			listLoadingFooterView.setVisibility(View.VISIBLE);
			TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
			txtListLoadingFooter.setText("Loading... ");
			View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
			txtListLoadingFooterProgress.setVisibility(View.VISIBLE);
			listLoadingFooterView.animate().alpha(1f)
				.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		}
		
		// An AsyncTask can execute only once, so every load builds a new task.
		getDogActivityListTask = new GetDogActivityListTask();
    	Bundle params = new Bundle();
    	params.putBoolean("automatic", automatic);
    	getDogActivityListTask.execute(params);
	}
	
	/**
	 * onCreate clears the list and lastRefreshTime, so the first start after creation loads data;
	 * later starts only hide the central spinner.
	 */
	public void onStart() {
		super.onStart();
		if(lastRefreshTime==null) {
			if(itemsDogActivities.size()==0) {
				refreshItems(false);
			} else {
				setLoadingSpinnerVisible(false);
			}
		} else {
			setLoadingSpinnerVisible(false);	
		}
	}

	/**
	 * A cancelled AsyncTask does not reach onPostExecute, so isLoading is reset here; otherwise
	 * refreshItems would return early forever.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		if(getDogActivityListTask!=null) {
			if(getDogActivityListTask.getStatus() != AsyncTask.Status.FINISHED) {
				getDogActivityListTask.cancel(true);
				isLoading = false;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreateView builds a new adapter, so nothing here relies on this one again.
		adapterDogActivities = null;
	}
	
	/**
	 * Does nothing when no view exists, such as after onDestroyView.
	 */
	private void setLoadingSpinnerVisible(boolean isVisible) {
		if(getView()!=null) {
			View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
			layoutLoadingProgress.setVisibility(isVisible?View.VISIBLE:View.GONE);
		}
	}
	
	/**
	 * Fetches one page of activities, then updates the list, footer and flags through its result
	 * callbacks.
	 */
	private class GetDogActivityListTask extends ThreadedAsyncTask<Bundle, Void, List<DogActivity>> {
		/**
		 * Written when the background step starts and read by later callbacks to tell a scroll
		 * load from a full refresh.
		 */
		private boolean automatic;
		@Override
		protected List<DogActivity> onBackgroundTask(Bundle ...params) throws Exception {
			Bundle param = params[0];
			automatic = param.getBoolean("automatic");
			// refreshItems only puts "automatic", so loadCount falls back to 100 and "dog" reads
			// as null.
			int loadCount = param.getInt("loadCount", 100);
			@SuppressWarnings("unused")
			DogProfile dog = (DogProfile) param.getSerializable("dog");
			Timestamp laterThan = null;
			// A scroll-triggered load pages from the createdAt of the last (oldest) activity shown.
			// A manual refresh passes null, and its result replaces the whole list in onSuccess.
			if(automatic && itemsDogActivities.size()>0) {
				List<DogActivity> last = itemsDogActivities.get(itemsDogActivities.size()-1).getActivityList();
				laterThan = last.get(last.size()-1).getCreatedAt();
			}
			return MookieApp.api().getDogActivityList(laterThan, loadCount);
		}
		@Override
		protected void onPostExecute(List<DogActivity> result) {
			// Views are touched only while the activity is alive and the view still exists.
			if(getActivity()!=null && !getActivity().isFinishing() && getView()!=null) {
				setLoadingSpinnerVisible(false);
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listDogActivities);
				pullToRefreshView.onRefreshComplete();
			}
			super.onPostExecute(result);
			if(!automatic && getView()!=null) {
				// If this was triggered by a manual "pull to refresh", jump to top
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listDogActivities);
				ListView listDogActivities = pullToRefreshView.getRefreshableView();
				listDogActivities.setSelection(0);
			}
			// Cleared last, after all view updates, so the next pull or scroll can start a load.
			isLoading = false;
		}
		@Override
		protected void onSuccess(List<DogActivity> result) {
			// Returning here also skips setting lastRefreshTime, so an empty list triggers a new
			// load on the next onStart.
			if(getView()==null) return;
			
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listDogActivities);
			ListView listDogActivities = pullToRefreshView.getRefreshableView();
			View listLoadingFooterView = listDogActivities.findViewById(R.id.listLoadingFooterView);

			// A null result leaves the list unchanged but still records the refresh time below.
			if(result!=null) {
				boolean changed = false;			
				if(!automatic) {
					// If this was triggered by a manual "pull to refresh", then
					// replace the entire list with a complete fresh set of results
					itemsDogActivities.clear();
					changed = true;			
				}
				// For a manual refresh with an empty page, the list has already been cleared, so
				// the empty view appears and the footer shows "~".
				reachedEndOfData = result.size()==0;
				if(reachedEndOfData) {
					TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
					txtListLoadingFooter.setText("~");
					View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
					txtListLoadingFooterProgress.setVisibility(View.GONE);
				} else {
					addDogActivitiesGrouped(result);
					changed = true;
					// Starts a fade-out, but the GONE on the next line hides the footer at once.
					listLoadingFooterView.animate().alpha(0f)
						.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
					listLoadingFooterView.setVisibility(View.GONE);
				}
				if(changed) {
					adapterDogActivities.notifyDataSetChanged();	
				}	
			}
			lastRefreshTime = new Date();
		}
		@Override
		protected void onFail() {
			if(getActivity()!=null && !getActivity().isFinishing() && getView()!=null) {
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listDogActivities);
				ListView listDogActivities = pullToRefreshView.getRefreshableView();
				View listLoadingFooterView = listDogActivities.findViewById(R.id.listLoadingFooterView);
				TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
				txtListLoadingFooter.setText("~");
				View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
				txtListLoadingFooterProgress.setVisibility(View.GONE);
			}
		}
		private void addDogActivitiesIndividual(List<DogActivity> result) {
			for(DogActivity activity : result) {
				DogActivityGroupListItem item = new DogActivityGroupListItem();
				item.getActivityList().add(activity);
				itemsDogActivities.add(item);
			}
		}
		/**
		 * Splits the page into runs i..j of adjacent activities with the same dog and type.
		 * Comments are always split one per item, follows are grouped in pairs, and other types
		 * are grouped for the whole run. For three LIKEs by dog A followed by a FOLLOW by dog B,
		 * the items are [0..2] and [3].
		 */
		private void addDogActivitiesGrouped(List<DogActivity> result) {
			if(result.size()>0) {
				int i = 0;
				int j = 0;
				while(i<result.size()) {
					boolean finishGroup = false;
					// The last element always closes the open run, so the loop ends with i past
					// the end.
					if((j+1)>=result.size()) {
						// We reached the end of the list. Finish the group.
						finishGroup = true;
					} else {
						DogActivity activity1 = result.get(j);
						DogActivity activity2 = result.get(j+1);
						// Assumes each activity has a dog profile with a non-null object id; a
						// null here throws.
						boolean sameDog = activity1.getDogProfile().getObjectId().equals(activity2.getDogProfile().getObjectId());
						boolean sameType = activity1.getActivityType()==activity2.getActivityType() ? true : false;
						if(sameDog && sameType) {						
							if(activity1.getActivityType()==DogActivityTypeEnum.ADD_COMMENT){
								// For COMMENT group each comment separately
								finishGroup = true;
							} else if(activity1.getActivityType()==DogActivityTypeEnum.FOLLOW){
								// With three FOLLOWs by one dog, j-i is 0 at j=0, so the run
								// grows; at j=1 it is 1, so [0..1] closes, and [2] closes at the
								// end.
								finishGroup = (j-i) > 0;
							}
						} else {
							finishGroup = true;
						}
					}
					if(finishGroup) {
						// Let's get the list between indices i and j inclusively
						List<DogActivity> dogActivities = new ArrayList<DogActivity>();
						for(int k=i; k<=j; k++) {
							DogActivity activity = result.get(k);
							// Invalid activities are dropped, and a run made only of invalid ones
							// adds no item at all.
							if(activity.isValid()) {
								dogActivities.add(activity);
							}
						}
						if(dogActivities.size()>0) {
							DogActivityGroupListItem item = new DogActivityGroupListItem();
							item.getActivityList().addAll(dogActivities);
							itemsDogActivities.add(item);							
						}								
						// Both indices move to the first activity after the closed run, which
						// starts the next run.
						i = j+1;
						j++;
					} else {
						j++;
						continue;
					}						
				}
			}			
		}
	}

	/**
	 * Request 456 only redraws the list. For a story request returning RESULT_OK, the returned
	 * responses are copied into the first activity story that equals it by equals.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    switch(requestCode) {
	        case 456: 
	        	adapterDogActivities.notifyDataSetChanged();
	            break;
	    }
		if(resultCode==Activity.RESULT_OK && requestCode == STORY_DETAIL_REQUEST) {
	        // Update the existing story with the responses from the activity result
			if(data.hasExtra("story")) {
				Story story = (Story) data.getSerializableExtra("story");
				boolean found = false;
				for(DogActivityGroupListItem item : itemsDogActivities) {
					for(DogActivity dogActivity : item.getActivityList()) {
						if(dogActivity.getActStory() != null && dogActivity.getActStory().equals(story)) {
							// Only this first match is updated; the found flag breaks both loops,
							// so any later activity with an equal story keeps its old responses.
							dogActivity.getActStory().copyResponsesFrom(story);
							
							// Now mark as found, then make sure to break out of both loops
							found = true;
							break;
						}
					}
					if(found) {
						break;
					}
				}
				if(found) {
					adapterDogActivities.notifyDataSetChanged();
				}
			}
        }
	}
	
}
