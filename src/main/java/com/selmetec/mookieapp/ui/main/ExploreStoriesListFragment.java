/*
 * Shows a pull-to-refresh list of stories from the app API, optionally filtered by a search query
 * and breed taken from the fragment arguments. Every load goes through refreshItems, which starts
 * a GetStoryListTask. A manual refresh replaces the list. An automatic one, fired by scrolling to
 * the end, appends the next page, using the publish time of the last post of the last story as the
 * cursor. The isLoading flag blocks overlapping loads until onPostExecute clears it. Results from
 * the story detail screen update the matching list item in place, and a query starting with "#"
 * shows a button for writing a new story.
 */
package com.selmetec.mookieapp.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.search.SearchActivity;
import com.selmetec.mookieapp.ui.story.NewStoryActivity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.ui.story.StoryListAdapter;
import com.selmetec.mookieapp.util.DebugBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExploreStoriesListFragment extends Fragment implements View.OnClickListener {

	/**
	 * No arguments are set on the returned instance, so both filters stay null and the list is
	 * unfiltered.
	 */
	public static Fragment getInstance() {
		return new ExploreStoriesListFragment();
	}

	private String searchQuery;
	private Breed searchBreed;
	
	/**
	 * Retaining the instance keeps storyList, lastRefreshTime and the task reference across
	 * activity recreation, so only the view is rebuilt and onStart does not reload an already
	 * filled list.
	 */
	public ExploreStoriesListFragment() {
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them both filters stay null and go to the API search as
		// null.
		Bundle args = getArguments();
		if (args != null) {
			searchQuery = getArguments().getString("searchQuery");
			searchBreed = (Breed)getArguments().getSerializable("searchBreed");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_explore_stories, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_main_search:
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
				break;
			case android.R.id.home:
				getActivity().finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private Date lastRefreshTime;

	/**
	 * This list is handed by reference to every adapter built in onCreateView, so changes to it
	 * appear after notifyDataSetChanged; final keeps that shared reference stable.
	 */
	private final List<Story> storyList = new ArrayList<Story>();
	private StoryListAdapter adapterStory;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugBox.out("ExploreStoriesListFragment.onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_explore_stories_list, container, false);
		
		// A fresh adapter is built each time the view is created, but it wraps the same retained
		// storyList, so a recreated view shows already loaded stories at once.
		adapterStory = new StoryListAdapter(getActivity(), R.layout.fragment_explore_stories_list, storyList);
		
		// List + pull to refresh		
		final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.listStory);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				// A pull gesture is a manual refresh: results replace the list and the list
				// scrolls back to the top.
				refreshItems(false);
			}
		});
		
		ListView listStory = pullToRefreshView.getRefreshableView();

		// List footer
		View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
		// The footer starts transparent; refreshItems fades it in while paging and onSuccess fades
		// it out again.
		listLoadingFooterView.setAlpha(0f);
		listStory.addFooterView(listLoadingFooterView);

		// Empty view
		View layoutJournalListEmpty = inflater.inflate(R.layout.layout_empty_journal_list, null);
		TextView txtJournalListEmpty = (TextView) layoutJournalListEmpty.findViewById(R.id.txtJournalListEmpty);
		txtJournalListEmpty.setText("No stories...yet");
		txtJournalListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
		TextView txtJournalListEmpty2 = (TextView) layoutJournalListEmpty.findViewById(R.id.txtJournalListEmpty2);
		txtJournalListEmpty2.setVisibility(View.GONE);
		ImageView imgJournalListEmpty = (ImageView) layoutJournalListEmpty.findViewById(R.id.imgJournalListEmpty);
		// If decoding fails, the empty view still shows its text, just without the image.
		try {
			Bitmap bit = BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.dog6_640w);		
			imgJournalListEmpty.setImageBitmap(bit);
		} catch (Exception e) {
			e.printStackTrace();
		}

		pullToRefreshView.setEmptyView(layoutJournalListEmpty);
		listStory.setAdapter(adapterStory);
		listStory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Rows that do not resolve to a Story, such as the loading footer, are ignored.
				Object temp = adapterView.getItemAtPosition(position);
				if (temp instanceof Story) {
					Story story = (Story) temp;
					Intent intent = new Intent(getActivity(), StoryActivity.class);
					intent.putExtra("story", story);
					startActivityForResult(intent, STORY_DETAIL_REQUEST);
				}
			}
		});
		
		listStory.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int firstVisibleItem;
			private int visibleItemCount;
			private int totalItemCount;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load again when user scrolls to last item
				if (scrollState == SCROLL_STATE_IDLE) {
					// Example: first visible 8 and 5 visible gives 13; with a total of 13 the last
					// row is on screen, so the next page loads. The check runs only when scrolling
					// stops, and refreshItems drops the call while a load is running.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (!reachedEndOfData && lastInScreen == totalItemCount) {
						refreshItems(true);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScrollStateChanged receives no positions, so the latest ones are cached here.
				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
		});

		// Only a hashtag query shows the bar; for example "#beach" gives "NEW STORY ON #BEACH",
		// and onClick handles the tap.
		if (!TextUtils.isEmpty(searchQuery) && searchQuery.startsWith("#")) {
			rootView.findViewById(R.id.layoutStoryBtnbar).setVisibility(View.VISIBLE);
			TextView txtStoryNewBtn = (TextView)rootView.findViewById(R.id.txtStoryNewBtn);
			txtStoryNewBtn.setTypeface(MookieApp.fonts().getCondensedTypeface());
			txtStoryNewBtn.setText("NEW STORY ON "+searchQuery.toUpperCase());
			rootView.findViewById(R.id.layoutStoryNewBtn).setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.layoutStoryBtnbar).setVisibility(View.GONE);
		}

		return rootView;
	}

	private final int STORY_DETAIL_REQUEST = 123;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned story is matched with Story.equals, and only the first match is updated
		// before the loop stops.
		if (resultCode == Activity.RESULT_OK && requestCode == STORY_DETAIL_REQUEST) {
			if (data.hasExtra("story")) {
				Story story = (Story) data.getSerializableExtra("story");
				for (Story s : storyList) {
					if (s.equals(story)) {
						s.copyResponsesFrom(story);
						if (story.isPinned() != s.isPinned()) {
							s.setPinned(story.isPinned());
							// Pinning one story unpins every other story with a different
							// objectId, so at most one stays pinned; unpinning changes only the
							// matched story.
							if (story.isPinned()) { // Set all other stories to not pinned
								for (Story s2 : storyList) {
									if (!s2.getObjectId().equals(s.getObjectId())) {
										s2.setPinned(false);
									}
								}
							}
						}
						adapterStory.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private GetStoryListTask getStoryListTask;
	private boolean reachedEndOfData = false;	
	private boolean isLoading = false;

	/**
	 * With automatic true this appends the page after the last loaded story; with false it reloads
	 * the first page. A call made while a load is running is dropped, not queued.
	 */
	public void refreshItems(boolean automatic) {
		DebugBox.out("ExploreStoriesListFragment.refreshItems("+automatic+")");
		
		if (!isLoading) {
			isLoading = true;
			
			// Any earlier task is cancelled before its reference is replaced by the new one.
			if (getStoryListTask != null) {
				getStoryListTask.cancel(true);
			}
	
			// The footer spinner and "Loading... " text appear only when paging, fading in over
			// the system's long animation time; a manual refresh relies on the pull-to-refresh
			// indicator instead.
			if (automatic && getView() != null) {
				ListView listStory = (ListView) ((PullToRefreshListView) getView().findViewById(R.id.listStory)).getRefreshableView();
				View listLoadingFooterView = listStory.findViewById(R.id.listLoadingFooterView);
				listLoadingFooterView.setVisibility(View.VISIBLE);
				TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
				txtListLoadingFooter.setText("Loading... ");
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
				listLoadingFooterView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
			}
	
	
			DebugBox.out("ExploreStoriesListFragment.refreshItems.searchQuery: " + searchQuery);
			
			// Load stories
			getStoryListTask = new GetStoryListTask();
			// The current filters are copied into the Bundle so the task uses the values from this
			// call. No "loadCount" is put in, so the task falls back to 10.
			Bundle args = new Bundle();
			args.putBoolean("automatic", automatic);	
			args.putString("searchQuery", searchQuery);	
			args.putSerializable("searchBreed", searchBreed);	
			
			getStoryListTask.executeParallel(args);
		}

	}
		
	@Override
	public void onStart() {
		super.onStart();
		// Stories load only on the first start with an empty list. A retained fragment that
		// already refreshed, or already holds stories, just hides the loading layout.
		if (lastRefreshTime == null) {
			if (storyList.size() == 0) {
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
		// A load that has not finished is cancelled when the view is torn down, even though the
		// fragment itself is retained.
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

	private static Fragment instance;

	private void setLoadingSpinnerVisible(boolean isVisible) {
		// This does nothing when there is no view, so callbacks that arrive after the view is
		// destroyed do not fail.
		if (getView() != null) {
			View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
			layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Full-screen filter dialog. Its search button lowercases and trims the text into searchQuery,
	 * overwriting the field even when the text is empty, and opens a new ExploreStoriesActivity
	 * only when the query is non-empty; this list itself is not reloaded.
	 */
	private void showFilterSetup() {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_explore_stories_filter);
		
		TextView txtStoryFilterTitle = (TextView)dialog.findViewById(R.id.txtStoryFilterTitle);
		txtStoryFilterTitle.setTypeface(MookieApp.fonts().getLightTypeface());

		TextView txtDogFilterSubtitle = (TextView)dialog.findViewById(R.id.txtDogFilterSubtitle);
		txtDogFilterSubtitle.setTypeface(MookieApp.fonts().getLightTypeface());

		TextView txtStoryFilterSearchBtn = (TextView)dialog.findViewById(R.id.txtStoryFilterSearchBtn);
		txtStoryFilterSearchBtn.setTypeface(MookieApp.fonts().getLightTypeface());

		final EditText editStoryFilterSearchQuery = (EditText)dialog.findViewById(R.id.editStoryFilterSearchQuery);
		editStoryFilterSearchQuery.setTypeface(MookieApp.fonts().getLightTypeface());
		editStoryFilterSearchQuery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getCompoundDrawables returns left, top, right, bottom, so index 2 is the right
				// drawable.
				final int DRAWABLE_RIGHT = 2;
				if(event.getAction() == MotionEvent.ACTION_UP) {
					TextView view = (TextView)v;
					Drawable[] drawables = view.getCompoundDrawables();
					if (drawables.length > 0) {
						if (drawables[DRAWABLE_RIGHT] != null) {
							// Example: width 400 with total right padding 60 accepts x from 340 to
							// 400. A tap there clears the text and consumes the event; any other
							// tap returns false so normal editing continues.
							if((int) event.getX() >= (view.getWidth() - view.getTotalPaddingRight()) 
									&& (int) event.getX() <= (view.getWidth()) 
									&& (int) event.getY() >= view.getTotalPaddingTop() 
									&& (int) event.getY() <= view.getHeight()) {

								// Clear text
								editStoryFilterSearchQuery.setText("");

								return true;
							}
						}
					}
				}

				return false;
			}
		});

		View layoutStoryFilterSearchBtn = dialog.findViewById(R.id.layoutStoryFilterSearchBtn);
		layoutStoryFilterSearchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				searchQuery = editStoryFilterSearchQuery.getText().toString().toLowerCase().trim();
				if (!TextUtils.isEmpty(searchQuery)) {
					Intent intent = new Intent(getActivity(), ExploreStoriesActivity.class);
					intent.putExtra("searchQuery", searchQuery);
					startActivity(intent);
				}				
			}
		});

		// Setup current values
		if (searchQuery != null) {
			editStoryFilterSearchQuery.setText(searchQuery);
		}

		// Size
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes means only the width and height change.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		dialog.show(); // MUST be before setting the attributes
		dialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * Fetches one page of stories in the background. The automatic flag is kept in a field so the
	 * UI callbacks know whether to replace or append.
	 */
	private class GetStoryListTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {

		private boolean automatic;

		@Override
		protected List<Story> onBackgroundTask(Bundle... args) throws Exception {
			Bundle bundle = args[0];
			automatic = bundle.getBoolean("automatic");
			int loadCount = bundle.getInt("loadCount", 10);
			String searchQuery = bundle.getString("searchQuery");
			Breed searchBreed = (Breed)bundle.getSerializable("searchBreed");
			
			// The cursor is the publish time of the last post of the last story. It stays null for
			// a manual refresh, an empty list or a story with no posts, which requests the first
			// page.
			Timestamp laterThan = null;
			if (automatic) {
				if (storyList.size() > 0) {
					Story story = storyList.get(storyList.size()-1);
					if (story.getPostList().size() > 0) {
						Post post = story.getPostList().get(story.getPostList().size()-1);
						laterThan = post.getPublishedAt();
					}
				}
			}
			
			List<Story> response = MookieApp.api().storySearchDogPosts(searchQuery, null, MookieApp.dog(), searchBreed, laterThan, loadCount, false, false); 
			return response;
		}

		@Override
		protected void onPostExecute(List<Story> result) {
			// Views are touched only while the activity is alive and the view exists;
			// onRefreshComplete ends the pull indicator.
			if (ExploreStoriesListFragment.this.getActivity() != null && !ExploreStoriesListFragment.this.getActivity().isFinishing() &&	ExploreStoriesListFragment.this.getView() != null) {
				setLoadingSpinnerVisible(false);
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listStory);
				pullToRefreshView.onRefreshComplete();
			}
			
			super.onPostExecute(result);
			
			// Only a manual refresh jumps back to the first row; paging keeps the scroll position.
			if (!automatic && getView() != null) {
				ListView listStory = ((PullToRefreshListView) getView().findViewById(R.id.listStory)).getRefreshableView();
				listStory.setSelection(0);
			}
   
			// Clearing the flag here is what lets refreshItems start the next load.
			isLoading = false;
		}
		
		@Override
		protected void onSuccess(List<Story> result) {
			if (ExploreStoriesListFragment.this.getView() != null) {
				ListView listStory = (ListView) ((PullToRefreshListView) getView().findViewById(R.id.listStory)).getRefreshableView();
				View listLoadingFooterView = listStory.findViewById(R.id.listLoadingFooterView);
   
				// A null result leaves the list unchanged, but lastRefreshTime is still recorded.
				if (result != null) {
					boolean select0 = false;
	   
					// A manual refresh clears the list first. If it then returns nothing, the list
					// stays empty and the empty view shows.
					if (!automatic) {
						storyList.clear();
						select0 = true;
					}
	   
					// Add new items
					reachedEndOfData = result.size() == 0;
					if (reachedEndOfData) {
						TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
						txtListLoadingFooter.setText("~");
						listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
					} else {
						// Example: an automatic load with 10 stories shown and 10 returned leaves
						// 20 in the list.
						storyList.addAll(result);
						select0 = true;
						listLoadingFooterView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
						listLoadingFooterView.setVisibility(View.GONE);
					}
	   
					if (select0) {
						adapterStory.notifyDataSetChanged();
					}
				}				
				// The refresh time is recorded only when a view exists; onStart reads it to skip
				// the initial load.
				lastRefreshTime = new Date();
			}
		}
		
		@Override
		protected void onFail() {
			// A failure shows a toast and sets the footer to "~" but leaves reachedEndOfData
			// unchanged, so scrolling to the end again retries.
			if (ExploreStoriesListFragment.this.getActivity() != null && !ExploreStoriesListFragment.this.getActivity().isFinishing() && ExploreStoriesListFragment.this.getView() != null) {
				Toast.makeText(MookieApp.get(), "Unable to get stories. Please try again later.", Toast.LENGTH_SHORT).show();
				ListView listStory = (ListView) ((PullToRefreshListView) getView().findViewById(R.id.listStory)).getRefreshableView();
				View footer = listStory.findViewById(R.id.listLoadingFooterView);
				TextView txtListLoadingFooter = (TextView) footer.findViewById(R.id.txtListLoadingFooter);
				txtListLoadingFooter.setText("~");
				footer.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
			}
		}		
	}

	@Override
	public void onClick(View v) {
		// The new-story button is only wired up when the query starts with "#".
		if (v.getId() == R.id.layoutStoryNewBtn) {
			UserProfile profile = MookieApp.model().getUser().getUserProfile();
			// The user's first dog profile is used; with no profile or no dogs the tap does
			// nothing.
			if (profile != null && profile.getDogList().size() > 0) {
				DogProfile dogProfile = profile.getDogList().get(0);
				Intent intent = new Intent(getActivity(), NewStoryActivity.class);
				intent.putExtra("dogProfile", dogProfile);	
				// The search query is passed with a leading space, for example " #beach".
				intent.putExtra("insertTextAtStart", " "+searchQuery);	
				startActivity(intent);
			}
		}
	}
}
