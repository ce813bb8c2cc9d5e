/*
 * Shows the stories of followed accounts in a pull-to-refresh list that wraps the app model's
 * shared following-story list. A pull, a first start or a scroll to the bottom calls refreshItems,
 * which starts a background task for the user's first dog. A pull replaces the list, while a
 * scroll-triggered load appends stories found after the last item's publish time. The listeners
 * and the task callbacks share the isLoading and reachedEndOfData flags and the single
 * getStoryListTask field. Opening a story starts StoryActivity, and its returned copy is merged
 * back into the model.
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

public class MainFollowingFragment extends Fragment {

	/**
	 * Cached fragment handed out by getInstance, so repeated calls return the same object.
	 */
	private static Fragment instance;
	private StoryListAdapter adapterStory;
	private Date lastRefreshTime;
	/**
	 * Set when a load returns an empty list, which stops scroll-triggered loads until a later load
	 * returns stories.
	 */
	private boolean reachedEndOfData = false;
	/**
	 * Guards refreshItems against overlapping loads; it is cleared in onPostExecute, in the no-dog
	 * branch of refreshItems, and in onDestroyView when a running task is cancelled.
	 */
	private boolean isLoading = false;
	private final int STORY_DETAIL_REQUEST = 123;

	public MainFollowingFragment() {
		// Retaining the instance keeps fields such as lastRefreshTime across activity recreation,
		// which lets onStart skip a reload.
		setRetainInstance(true);
	}

	public static Fragment getInstance() {
		if (instance == null) {
			instance = new MainFollowingFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		DebugBox.out("MainFollowingFragment.onCreateView");
		final View fragmentView = inflater.inflate(R.layout.fragment_my_following_list, container, false);

		// The adapter is built on the model's list itself, so any code that changes that list
		// calls notifyDataSetChanged afterwards.
		adapterStory = new StoryListAdapter(getActivity(), R.layout.fragment_my_following_list,  MookieApp.model().getFollowingStoryList());
		final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) fragmentView.findViewById(R.id.listMyFollowing);

		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				UserProfile userProfile = MookieApp.model().getUser().getUserProfile();
				// A pull with no dog profile stops the refresh indicator at once, since no task
				// will run to call onRefreshComplete.
				if(userProfile != null && userProfile.getDogList().size() > 0) {
					refreshItems(false);
				}else{
					pullToRefreshView.onRefreshComplete();
					Toast.makeText(MookieApp.get(), "You have to create dog profile first", Toast.LENGTH_SHORT).show();
				}

			}
		});
		final ListView listStory = pullToRefreshView.getRefreshableView();

		final View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
		// The footer starts transparent; refreshItems fades it in for scroll-triggered loads and
		// onSuccess fades it out once stories arrive.
		listLoadingFooterView.setAlpha(0f);
		listStory.addFooterView(listLoadingFooterView);

        View layoutDogListEmpty = inflater.inflate(R.layout.layout_empty_dog_list, null);

        TextView txtDogListEmpty = (TextView) layoutDogListEmpty.findViewById(R.id.txtDogListEmpty);
        txtDogListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());

        TextView txtDogListEmpty2 = (TextView) layoutDogListEmpty.findViewById(R.id.txtDogListEmpty2);
        txtDogListEmpty2.setTypeface(MookieApp.fonts().getLightTypeface());

        ImageView imgDogListEmpty = (ImageView) layoutDogListEmpty.findViewById(R.id.imgDogListEmpty);

        try{
            imgDogListEmpty.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(),
                    R.drawable.dog3and7and8_525h));
        }catch(Exception e){
            e.printStackTrace();
        }
        pullToRefreshView.setEmptyView(layoutDogListEmpty);
		listStory.setAdapter(adapterStory);

		listStory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Object item = parent.getItemAtPosition(position);
				// A position may point at the loading footer or another non-story row, so only
				// Story items open the detail screen.
				if (!(item instanceof Story)) return;
				Story story = (Story) item;
				final Intent intent = new Intent(getActivity(), StoryActivity.class);
				intent.putExtra("story", story);
				startActivityForResult(intent, STORY_DETAIL_REQUEST);
			}
		});

		listStory.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int totalItemCount, visibleItemCount, firstVisibleItem;

			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				// Loads more only once scrolling stops with the last row in view: with
				// firstVisibleItem 3 and visibleItemCount 7, a totalItemCount of 10 triggers a
				// load. The count includes the footer row.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
				final int lastVisible = (firstVisibleItem + visibleItemCount);
				if (reachedEndOfData || lastVisible != totalItemCount) return;
				MainFollowingFragment.this.refreshItems(true);
			}

			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
		});
		return fragmentView;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The returned story is matched by equals and its responses are copied in. If its pin
		// state changed to pinned, every other story with a different objectId is unpinned.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == STORY_DETAIL_REQUEST) && data.hasExtra("story")) {
			final Story story = (Story) data.getSerializableExtra("story");
			for (final Story item : MookieApp.model().getFollowingStoryList()) {
				if (!item.equals(story)) continue;
				item.copyResponsesFrom(story);
				if (story.isPinned() != item.isPinned()) {
					item.setPinned(story.isPinned());
					if (story.isPinned()) {
						for (final Story other : MookieApp.model().getFollowingStoryList()) {
							if (other.getObjectId().equals(item.getObjectId())) continue;
							other.setPinned(false);
						}
					}
				}
				// The adapter is null after onDestroyView, so the model is still updated but no
				// refresh is made.
				if (adapterStory != null) adapterStory.notifyDataSetChanged();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void scrollUp() {
		final View fragmentView = getView();
		if (fragmentView == null) return;
		final ListView listStory = ((PullToRefreshListView) getView().findViewById(R.id.listMyFollowing)).getRefreshableView();
		if (listStory == null) return;
		UiBox.listSmoothScroll(listStory, 0, false);
	}

	private void refreshItems(final boolean automatic) {
		DebugBox.out("MainFollowingFragment.refreshItems(" + automatic + ")");
		// A second request while a load runs returns here, so a scroll and a pull never start two
		// tasks.
		if (isLoading) return;
		isLoading = true;

		UserProfile userProfile = MookieApp.model().getUser().getUserProfile();
		if(userProfile != null && userProfile.getDogList().size() > 0) {

			// Cancels any earlier task before the field is replaced, so its callbacks do not
			// compete with the new one.
			if (getStoryListTask != null) getStoryListTask.cancel(true);
			// The footer is shown only for scroll-triggered loads; a pull uses the pull-to-refresh
			// indicator instead.
			if (automatic && (getView() != null)) {
				//show loading footer
				final ListView stories = ((PullToRefreshListView) getView().findViewById(R.id.listMyFollowing)).getRefreshableView();
				final View listLoadingFooterView = stories.findViewById(R.id.listLoadingFooterView);
				listLoadingFooterView.setVisibility(View.VISIBLE);
				((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("Loading... ");
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
				listLoadingFooterView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
			}
			getStoryListTask = new GetFollowingStoryListTask();
			final Bundle params = new Bundle();
			params.putBoolean("automatic", automatic);
			// Only the first dog in the profile's list is sent, so the feed is fetched for that
			// dog.
			params.putSerializable("dog", userProfile.getDogList().get(0));
			getStoryListTask.executeParallel(params);
		}else{
			// With no dog, no task will run to clear the flag, so it is reset here along with the
			// spinner.
			isLoading = false;
			setLoadingSpinnerVisible(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loads on start when this instance has never finished a load, or when the model list is
		// empty; otherwise it only hides the spinner.
		if ((lastRefreshTime == null) || (MookieApp.model().getFollowingStoryList().size() == 0)) {
			DebugBox.out("MainFollowingFragment.onStart-1a");
			refreshItems(true);
		} else {
			DebugBox.out("MainFollowingFragment.onStart-2a");
			setLoadingSpinnerVisible(false);
		}
	}

	private GetFollowingStoryListTask getStoryListTask;

	private class GetFollowingStoryListTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {
		private boolean automatic;

		@Override
		protected List<Story> onBackgroundTask(final Bundle... params) throws Exception {
			final Bundle param = params[0];
			automatic = param.getBoolean("automatic");
			// refreshItems never sets loadCount, so each request asks for 10 stories.
			final int loadCount = param.getInt("loadCount", 10);
			DogProfile dog = (DogProfile) param.getSerializable("dog");

			Timestamp laterThan = null;
			// A scroll-triggered load pages on the publish time of the last stored story, while a
			// pull passes null to fetch the first batch.
			if (automatic && (MookieApp.model().getFollowingStoryList().size() > 0)) {
				final Story lastItem = MookieApp.model().getFollowingStoryList().get(MookieApp.model().getFollowingStoryList().size() - 1);
				laterThan = lastItem.getPublishedAt();
			}
			return MookieApp.api().getFollowingStoryList(dog, laterThan, loadCount);
		}

		@Override
		protected void onPostExecute(List<Story> result) {
			// The spinner and pull indicator are touched only while the activity is alive and the
			// view exists.
			if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
				MainFollowingFragment.this.setLoadingSpinnerVisible(false);

				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listMyFollowing);
				pullToRefreshView.onRefreshComplete();
			}

			super.onPostExecute(result);

			// After a pull the list jumps back to the first row to show the fresh batch.
			if (!automatic && (getView() != null)) {
				ListView listStory = ((PullToRefreshListView) getView().findViewById(R.id.listMyFollowing)).getRefreshableView();
				listStory.setSelection(0); //scroll to top
			}
			// The flag is cleared on success and failure alike, which allows the next refresh.
			isLoading = false;
		}



		@Override
		protected void onSuccess(final List<Story> result) {
			if (getView() == null) return;
			final ListView stories = ((PullToRefreshListView) getView().findViewById(R.id.listMyFollowing)).getRefreshableView();
			final View listLoadingFooterView = stories.findViewById(R.id.listLoadingFooterView);
			if (result != null) {
				boolean changed = false;
				// A pull clears the model list first, so its result replaces the old stories
				// instead of being appended.
				if (!automatic) {//first batch
					MookieApp.model().getFollowingStoryList().clear();
					changed = true;
				}

				// An empty batch marks the end: the footer shows "~" and its progress indicator is
				// hidden, and no stories are added.
				reachedEndOfData = (result.size() == 0);
				if (reachedEndOfData) {
					((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
					listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
				} else {
					MookieApp.model().getFollowingStoryList().addAll(result);
					changed = true;
					listLoadingFooterView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
					listLoadingFooterView.setVisibility(View.GONE);
				}
				if (changed) {
					adapterStory.notifyDataSetChanged();
				}
			}
			// Set even when the result is null, so onStart will not reload on that basis alone
			// while the list has items.
			lastRefreshTime = new Date();
		}

		@Override
		protected void onFail() {
			if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
				// A failed scroll-triggered load only marks the footer; the toast appears just for
				// a pull.
				if (!automatic) Toast.makeText(MookieApp.get(), "Unable to get my friends stories. Please try again later.", Toast.LENGTH_SHORT).show();
				final ListView stories = ((PullToRefreshListView) getView().findViewById(R.id.listMyFollowing)).getRefreshableView();
				final View listLoadingFooterView = stories.findViewById(R.id.listLoadingFooterView);
				((TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped so that onActivityResult skips notifying an adapter whose list view no longer
		// exists.
		adapterStory = null;
		// Stops a pending load when the view is torn down, so the next view may load again.
		if ((getStoryListTask != null) && (getStoryListTask.getStatus() != AsyncTask.Status.FINISHED)) {
			getStoryListTask.cancel(true);
			isLoading = false;
		}
	}

	private void setLoadingSpinnerVisible(final boolean isVisible) {
		// Runs safely before the view exists or after it is destroyed by returning early.
		if (getView() == null) return;
		View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
		layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

}
