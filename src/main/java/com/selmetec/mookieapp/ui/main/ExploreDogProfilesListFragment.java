/*
 * Shows a pull-to-refresh list of dog profiles fetched page by page from the app API, filtered by
 * an optional text query, breed and profile-image flag taken from the fragment arguments. Both a
 * pull gesture and scrolling to the bottom go through refreshItems, which starts a
 * GetDogProfileListTask. A pull replaces the list, while a scroll-triggered load appends the next
 * page after the last loaded profile. The task fills the shared itemsDogProfiles list and clears
 * the isLoading flag; it also sets reachedEndOfData, which stops further paging once an empty page
 * comes back. Tapping a row opens that profile, and a full-screen filter dialog can start a new
 * search screen with a chosen query and breed.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.Breed;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.profile.DogProfileListAdapter2;
import com.selmetec.mookieapp.ui.profile.DogProfileListItem;
import com.selmetec.mookieapp.ui.profile.DogProfileViewActivity;
import com.selmetec.mookieapp.ui.search.BreedSelectActivity;
import com.selmetec.mookieapp.ui.search.SearchActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExploreDogProfilesListFragment extends Fragment {

	/**
	 * The load in flight, kept so a new load or the view's destruction can cancel it.
	 */
	private GetDogProfileListTask getDogProfileListTask;
	/**
	 * Null until the first successful load; onStart uses it to decide whether an initial load is
	 * still needed.
	 */
	private Date lastRefreshTime;
	private DogProfileListAdapter2 adapterDogProfiles;
	/**
	 * The two request codes let onActivityResult tell a breed pick apart from a return from a
	 * profile screen.
	 */
	private final int REQUEST_SELECT_BREED = 23;	
	private final int DOG_PROFILE_REQUEST = 456;	
	/**
	 * Backing list of the adapter; it lives on the fragment rather than the view, so with the
	 * retained instance the loaded rows survive view re-creation.
	 */
	private final List<DogProfileListItem> itemsDogProfiles = new ArrayList<DogProfileListItem>();
	/**
	 * Set once a page comes back empty; the scroll listener then stops asking for more, and only a
	 * non-empty result clears it.
	 */
	private boolean reachedEndOfData = false;
	/**
	 * Guards refreshItems so that at most one load runs; onPostExecute resets it.
	 */
	private boolean isLoading = false;
	private String searchQuery = null;
	private Breed searchBreed = null;
	private boolean onlyWithProfileImage = false;
	private Dialog dialog;

	public ExploreDogProfilesListFragment() {
		super();
		
		// A retained instance keeps the loaded items and filters when the activity is re-created,
		// so onStart does not reload them.
		this.setRetainInstance(true);
		// Without this the options menu callbacks below are never called for this fragment.
		this.setHasOptionsMenu(true);
		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments leave the filters at null and false, which requests an unfiltered
		// list.
		if(getArguments() != null) {
			this.searchQuery = getArguments().getString("searchQuery");
			this.searchBreed = (Breed) getArguments().getSerializable("searchBreed");
			// getBoolean gives false when the key is absent.
			this.onlyWithProfileImage = getArguments().getBoolean("onlyWithProfileImage");
		}
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.explore_dog_profiles_list, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		case android.R.id.home:
			// The up button simply closes the hosting activity.
			getActivity().finish();
			return true;
		case R.id.action_main_search: {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);			
			return true;
		}
		}
        return super.onOptionsItemSelected(item);		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugBox.out("ExploreDogProfilesListFragment.onCreateView");
		final View fragmentView = inflater.inflate(R.layout.fragment_explore_dog_profiles_list, container, false);
		// The adapter wraps the retained item list, so rows loaded before a view re-creation show
		// again at once.
		adapterDogProfiles = new DogProfileListAdapter2(getActivity(), R.layout.fragment_explore_dog_profiles_list, itemsDogProfiles);
		
		final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) fragmentView.findViewById(R.id.listDogProfiles); 
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull only reloads when the user already has at least one dog profile;
				// otherwise the pull indicator must be ended by hand or it keeps spinning.
				final UserProfile up = MookieApp.model().getUser().getUserProfile();
				// false marks a manual refresh, which replaces the list instead of appending.
				if(up != null && up.getDogList().size() > 0) refreshItems(false);
				else { 
					pullToRefreshView.onRefreshComplete();
					Toast.makeText(MookieApp.get(), "You have to create dog profile first", Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		
		final ListView listDogProfiles = pullToRefreshView.getRefreshableView();
		
		// The loading footer starts fully transparent and only fades in when a page is requested
		// by scrolling.
		View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
		listLoadingFooterView.setAlpha(0);
		listDogProfiles.addFooterView(listLoadingFooterView);
		
		
		View layoutDogListEmpty = inflater.inflate(R.layout.layout_empty_dog_list, null);
		
		TextView txtDogListEmpty = (TextView) layoutDogListEmpty.findViewById(R.id.txtDogListEmpty);
		txtDogListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
		TextView txtDogListEmpty2 = (TextView) layoutDogListEmpty.findViewById(R.id.txtDogListEmpty2);
		txtDogListEmpty2.setTypeface(MookieApp.fonts().getLightTypeface());
		
		ImageView imgDogListEmpty = (ImageView) layoutDogListEmpty.findViewById(R.id.imgDogListEmpty);
		// A failure to decode the empty-list picture is only logged, so the empty view still
		// appears without its image.
		try {
			imgDogListEmpty.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.dog3and7and8_525h));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list widget shows this layout whenever the adapter has no rows.
		pullToRefreshView.setEmptyView(layoutDogListEmpty);	
		
		
		
		
		listDogProfiles.setAdapter(adapterDogProfiles);
		
		listDogProfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition is used so that the footer row, which is not a
				// DogProfileListItem, is ignored by the instanceof check.
				Object obj = parent.getItemAtPosition(position);
				if(obj instanceof DogProfileListItem) {
					final DogProfile dog = ((DogProfileListItem) obj).getDogProfile();
											
					Intent intent = new Intent(ExploreDogProfilesListFragment.this.getActivity(), DogProfileViewActivity.class);
					intent.putExtra("dogProfile", dog);
					// Started for a result so onActivityResult can redraw the rows when the
					// profile screen returns.
					startActivityForResult(intent, DOG_PROFILE_REQUEST);		
					
				}
				
			}
		});		
		
		
		
		// Loads the next page once scrolling stops at the end of the list
		listDogProfiles.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// The last values from onScroll, stored so the idle check below can use them.
			private int visibleItemCount;
			private int totalItemCount;
			private int firstVisibleItem;			
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is the idle state, so the check runs only when scrolling stops, not on
				// every frame.
				if (scrollState == 0) {
					// Total count includes the footer, so e.g. first visible 10 plus 5 visible
					// equals a total of 15 only when the footer row is on screen.
					final int lastInScreen = this.firstVisibleItem + this.visibleItemCount;
					if(!reachedEndOfData && (lastInScreen == this.totalItemCount)) {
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
	 * Starts a load unless one is already running; automatic true means a next-page load from
	 * scrolling, false a full reload.
	 */
	private void refreshItems(boolean automatic) {
		DebugBox.out("ExploreDogProfilesListFragment.refreshItems("+automatic+")");
		if(!isLoading) {
			isLoading = true;
			if(getDogProfileListTask != null) getDogProfileListTask.cancel(true);
			
			
			// Only the scroll-triggered path shows the footer, with its text and progress shown
			// again because an earlier empty page may have replaced them.
			if(automatic && getView() != null) {
				final ListView listDogProfiles = ((PullToRefreshListView) getView().findViewById(R.id.listDogProfiles)).getRefreshableView();
				final View listLoadingFooterView = listDogProfiles.findViewById(R.id.listLoadingFooterView);
				listLoadingFooterView.setVisibility(View.VISIBLE);				
				((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("Loading... ");
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
			    // Fades the footer from its transparent start state over the platform's long
			    // animation time.
			    listLoadingFooterView.animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
			}
			
			getDogProfileListTask = new GetDogProfileListTask();
			Bundle params = new Bundle();
			// The task reads these values back from the bundle; loadCount is not put here, so the
			// task's default of 20 profiles per page applies.
			params.putBoolean("automatic", automatic);
			params.putString("searchQuery", searchQuery);
			params.putSerializable("searchBreed", searchBreed);
			params.putBoolean("onlyWithProfileImage", onlyWithProfileImage);
			getDogProfileListTask.execute(params);		
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A first start with no rows loads the list; a retained instance with rows, or one that
		// already loaded, only hides the spinner.
		if(this.lastRefreshTime == null) {
			if(itemsDogProfiles.size() == 0) {
				refreshItems(false);
			}
			else {
				setLoadingSpinnerVisible(false);
			}
		}
		else {
			setLoadingSpinnerVisible(false);
		}		
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a running load so it does not work against a view that has been torn down.
		if(getDogProfileListTask != null && getDogProfileListTask.getStatus() != AsyncTask.Status.FINISHED) getDogProfileListTask.cancel(true);
		isLoading = false;
	}
	
	private void setLoadingSpinnerVisible(boolean isVisible) {
		// Does nothing when the view is gone, so it is harmless to call from a late task callback.
		if(getView() != null) {
			final View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
			layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	
	
	/**
	 * Builds and shows a full-screen dialog for editing the text query and breed, prefilled with
	 * the current filters.
	 */
	private void showFilterSetup() {
		
		dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_explore_dog_profiles_filter);
		
		 TextView txtDogFilterTitle = (TextView) dialog.findViewById(R.id.txtDogFilterTitle);
		 txtDogFilterTitle.setTypeface(MookieApp.fonts().getLightTypeface());
		 
		 TextView txtDogFilterSubtitle = (TextView) dialog.findViewById(R.id.txtDogFilterSubtitle);
		 txtDogFilterSubtitle.setTypeface(MookieApp.fonts().getLightTypeface());
		 
		 TextView txtDogFilterSearchBtn = (TextView) dialog.findViewById(R.id.txtDogFilterSearchBtn);
		 txtDogFilterSearchBtn.setTypeface(MookieApp.fonts().getLightTypeface());		 
		 
		 final EditText editDogFilterSearchQuery = (EditText) dialog.findViewById(R.id.editDogFilterSearchQuery);
		 editDogFilterSearchQuery.setTypeface(MookieApp.fonts().getLightTypeface());
		 // A tap on the right compound drawable clears the field
		 editDogFilterSearchQuery.setOnTouchListener(new View.OnTouchListener() {
			 @Override
			public boolean onTouch(View v, MotionEvent event) {
				 // Only the finger lift counts; other actions return false so normal editing still
				 // works.
				 if(event.getAction() == MotionEvent.ACTION_UP) {
					 final TextView txtView = (TextView) v;
					 final Drawable[] compoundDrawables = txtView.getCompoundDrawables();
				      if(compoundDrawables.length > 0) {
				          // Index 2 of getCompoundDrawables is the right-hand drawable, which acts
				          // as the clear button.
				          if( compoundDrawables[2] != null) {
				        	  final int x = (int) event.getX();
				        	  final int y = (int) event.getY();
				              // The hit box spans the right padding, e.g. width 400 with total
				              // right padding 60 gives x from 340 to 400, and runs from the top
				              // padding to the bottom edge.
				              final int left = txtView.getWidth() - txtView.getTotalPaddingRight();
				              final int right = txtView.getWidth();
				              final int top = txtView.getTotalPaddingTop();
				              final int bottom = txtView.getHeight();

				              if (x >= left && x <= right && y >= top && y <= bottom) {
				            	  editDogFilterSearchQuery.setText(""); 
				            	  
				            	  // Returning true consumes the lift, so the tap on the clear icon
				            	  // does nothing else.
				            	  return true;
				                                             
				              }
				          }
				      }
			      return false;					 
				 } 
				 else {
					 return false;
				 }
			}
		 });
		 
		 final TextView txtDogFilterBreed = (TextView) dialog.findViewById(R.id.txtDogFilterBreed);
		 txtDogFilterBreed.setTypeface(MookieApp.fonts().getLightTypeface());
		 // A tap on the right compound drawable clears the selected breed
		 txtDogFilterBreed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_UP) {
					 final TextView txtView = (TextView) v;
					 final Drawable[] compoundDrawables = txtView.getCompoundDrawables();
				      if(compoundDrawables.length > 0) {
				          if( compoundDrawables[2] != null) {
				        	  final int x = (int) event.getX();
				        	  final int y = (int) event.getY();
				              final int left = txtView.getWidth() - txtView.getTotalPaddingRight();
				              final int right = txtView.getWidth();
				              final int top = txtView.getTotalPaddingTop();
				              final int bottom = txtView.getHeight();

				              if (x >= left && x <= right && y >= top && y <= bottom) {
				            	  // Clears the stored filter as well as the text, so a later
				            	  // search runs without a breed.
				            	  ExploreDogProfilesListFragment.this.searchBreed = null;
				            	  txtDogFilterBreed.setText(""); 
				            	  
				            	  // Consuming the lift here also keeps the view's click listener
				            	  // from firing, so clearing does not open the breed picker.
				            	  return true;
				                                             
				              }
				          }
				      }
			      return false;					 
				 } 
				 else {
					 return false;
				 }
			}
		});
		 txtDogFilterBreed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(ExploreDogProfilesListFragment.this.getActivity(), BreedSelectActivity.class);
				// Passes the current breed's code so the picker can show it as selected.
				if(ExploreDogProfilesListFragment.this.searchBreed != null) intent.putExtra("selected_breed_code", ExploreDogProfilesListFragment.this.searchBreed.getCode());
				startActivityForResult(intent, REQUEST_SELECT_BREED);				
			}
		});
		 
		 final View layoutDogFilterSearchBtn = dialog.findViewById(R.id.layoutDogFilterSearchBtn);
		 layoutDogFilterSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExploreDogProfilesListFragment.this.dialog.dismiss();
				// The query is stored lowercased and trimmed, so input of only spaces counts as
				// empty.
				ExploreDogProfilesListFragment.this.searchQuery = editDogFilterSearchQuery.getText().toString().toLowerCase().trim();
				// A new list screen opens only when there is a query or a breed; otherwise the
				// dialog just closes. The profile-image flag is not passed on.
				if(!TextUtils.isEmpty(ExploreDogProfilesListFragment.this.searchQuery) 
						|| ExploreDogProfilesListFragment.this.searchBreed != null) {
					final Intent intent = new Intent(getActivity(), ExploreDogProfilesListActivity.class);
					intent.putExtra("searchQuery", ExploreDogProfilesListFragment.this.searchQuery);
					intent.putExtra("searchBreed", ExploreDogProfilesListFragment.this.searchBreed);
					startActivity(intent);					
				}
			}
		});
		 
		 // Prefill happens after the listeners are attached; the breed field shows the name, while
		 // the code is what the picker receives.
		 if(searchQuery != null) editDogFilterSearchQuery.setText(searchQuery);
		 if(searchBreed != null) txtDogFilterBreed.setText(searchBreed.getName());

		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copies the dialog window's current attributes so only width and height change.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		dialog.show();
		// The size is applied after show so it takes effect on the displayed window.
		dialog.getWindow().setAttributes(lp);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode) {
		case REQUEST_SELECT_BREED:
			// A breed result is applied only if the dialog exists, since its field must be
			// updated.
			if(resultCode != Activity.RESULT_CANCELED && data != null && data.getExtras() != null && dialog != null) {
				final Serializable item = data.getExtras().getSerializable("selected_breed");
				if(item instanceof Breed ) {
					// Only a Breed object is taken; a result of any other type leaves the filter
					// unchanged.
					this.searchBreed = (Breed) item;
					
					TextView txtDogFilterBreed = (TextView) dialog.findViewById(R.id.txtDogFilterBreed);
					txtDogFilterBreed.setText(searchBreed.getName());
					// Leaves the switch only on a valid pick; every other breed outcome continues
					// into the redraw below.
					break;
				}
			}
			// no breed selected: falls through and refreshes the list
		case DOG_PROFILE_REQUEST:
			// Redraws the rows from the current items without loading new data.
			adapterDogProfiles.notifyDataSetChanged();
			break;
		}
	}
	
	
	/**
	 * Background load of one page of profiles; its callbacks run against the fragment's view and
	 * shared state.
	 */
	private class GetDogProfileListTask extends ThreadedAsyncTask<Bundle, Void, List<DogProfile>> {
		private boolean automatic;

		@Override
		protected List<DogProfile> onBackgroundTask(Bundle... params) throws Exception {
			
			final Bundle param = params[0];
			// Stored on the task so the later callbacks know whether to append or replace.
			this.automatic = param.getBoolean("automatic");
			final int loadCount = param.getInt("loadCount", 20);
			final String searchQuery = param.getString("searchQuery");
			final Breed searchBreed = (Breed) param.getSerializable("searchBreed");
			final boolean onlyWithProfileImage = param.getBoolean("onlyWithProfileImage", false); 
			
			// Paging continues after the creation time of the last loaded profile
			Timestamp laterThan = null;
			// A manual refresh passes no cursor and gets the first page; a scroll load with no
			// rows yet does the same.
			if(this.automatic) {
				if(itemsDogProfiles.size() > 0) {
					// The last row's creation time is the paging cursor, so each next-page load
					// continues from the current end of the list.
					laterThan = itemsDogProfiles.get(itemsDogProfiles.size()-1).getDogProfile().getCreatedAt();
				}
			}
			return MookieApp.api().dogSearchList(searchQuery, searchBreed, onlyWithProfileImage, laterThan, loadCount);
		}

		@Override
		protected void onPostExecute(List<DogProfile> result) {
			
			// The spinner and pull indicator are reset only while the activity and view are still
			// alive.
			if(getActivity() != null && !getActivity().isFinishing() && getView() != null) {
				setLoadingSpinnerVisible(false);	
				final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listDogProfiles);
				pullToRefreshView.onRefreshComplete(); 
			}
			
			super.onPostExecute(result);
			
			// After a manual refresh the list jumps back to its first row; appended pages keep the
			// scroll position.
			if(!this.automatic && getView() != null) {
				final ListView listDogProfiles = ((PullToRefreshListView) getView().findViewById(R.id.listDogProfiles)).getRefreshableView();
				listDogProfiles.setSelection(0);
			}
			
			// Cleared last, after the UI reset, so the next refreshItems call can start a new
			// load.
			isLoading = false;
		}
		
		@Override
		protected void onSuccess(List<DogProfile> result) {
			// With no view there is nothing to show, and lastRefreshTime stays unset.
			if(getView() != null) {
				
				final ListView listDogProfiles = ((PullToRefreshListView) getView().findViewById(R.id.listDogProfiles)).getRefreshableView();
				final View listLoadingFooterView = listDogProfiles.findViewById(R.id.listLoadingFooterView);
				
				// A null result changes no rows but still counts as a completed refresh.
				if(result != null) {
					boolean changed = false;
					
					if(!this.automatic) {
						// A manual refresh drops the old rows before the new page is added.
						itemsDogProfiles.clear();
						changed = true;
					}
					
					// An empty page ends paging; e.g. a manual refresh that returns nothing leaves
					// the list empty and the footer showing the end marker.
					reachedEndOfData = result.size() == 0;
					if(reachedEndOfData) {
						((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
						listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
					}
					else {
						for(DogProfile item : result) {
							final DogProfileListItem i = new DogProfileListItem();
							i.setDogProfile(item);
							itemsDogProfiles.add(i);
						}
						changed = true;
						
				        // Fading the footer out and hiding it right after means it is gone at
				        // once, while its alpha returns to 0 for the next fade in.
				        listLoadingFooterView.animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
				        listLoadingFooterView.setVisibility(View.GONE);
						
					}
					// The adapter is notified only when rows were cleared or added.
					if(changed) adapterDogProfiles.notifyDataSetChanged();
				}
				lastRefreshTime = new Date();
			}
		}

		@Override
		protected void onFail() {
			// A failed load keeps the current rows and does not set reachedEndOfData, so scrolling
			// to the end again retries it.
			if(getActivity() != null && !getActivity().isFinishing() && getView() != null) {
				
				Toast.makeText(MookieApp.get(), "Unable to get dog list. Please try again later.", Toast.LENGTH_SHORT).show();				
				
				final ListView listDogProfiles = ((PullToRefreshListView) getView().findViewById(R.id.listDogProfiles)).getRefreshableView();
				final View listLoadingFooterView = listDogProfiles.findViewById(R.id.listLoadingFooterView);
				((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
			}
		}
		
	}
	
}
