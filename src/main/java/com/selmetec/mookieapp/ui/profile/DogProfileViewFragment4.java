/*
 * Shows one dog's profile page as a single ListView. A header holds the dog's name, photo, about
 * text, birthday cake, owner and action buttons; below it comes a paged list of the dog's stories,
 * and a loading footer sits at the end. onCreate reads the dog from the fragment arguments,
 * onCreateView builds and fills the views, and onStart starts the first story page and the counter
 * request only the first time. Background tasks fetch stories, counters, places and follow
 * changes, then write into the shared storyList, the footer and the counter text views. Each task
 * first checks that the activity and the view still exist. Scrolling loads the next page and fades
 * the action bar in, while menu items and header buttons follow, unfollow, share or open other
 * screens.
 */
package com.selmetec.mookieapp.ui.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.selmetec.mookieapp.api.tasks.FollowDogTask;
import com.selmetec.mookieapp.api.tasks.UnfollowDogTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.followers.DogFollowActivity;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.ui.story.StoryActivity;
import com.selmetec.mookieapp.ui.story.StoryImageGridActivity;
import com.selmetec.mookieapp.ui.story.StoryListAdapter;
import com.selmetec.mookieapp.ui.story.StoryMapActivity;
import com.selmetec.mookieapp.ui.widgets.FullscreenImageActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.ImageBox;
import com.selmetec.mookieapp.util.ShareBox;
import com.selmetec.mookieapp.util.UiBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

// Dog profile view page - mixing stories with dog's personal info
public class DogProfileViewFragment4 extends Fragment implements View.OnClickListener {

	/**
	 * The dog being shown, taken from the "dogProfile" argument in onCreate; nearly every init
	 * method, task and handler reads it through getDogProfile, so it must be set before
	 * onCreateView runs.
	 */
	private DogProfile dogProfile;
	/**
	 * Set in the story task's onSuccess after a load finishes; while it stays null, onStart treats
	 * the next start as a first start and loads again, so a failed first load is retried on the
	 * next start.
	 */
	private Date lastRefreshTime;
	/**
	 * Kept as a field because the scroll listener and the story task use it after initStoryList
	 * returns, to read scroll positions and to jump back to the top.
	 */
	private ListView listDogProfileStories;
	/**
	 * Footer view that the story task fades in while a page loads, fades out after new stories
	 * arrive, and marks with "~" once no more data comes back.
	 */
	private View listLoadingFooterView;
	private StoryListAdapter adapterStory;
    /**
     * Request code for the story detail screen; onActivityResult only merges a returned story when
     * the result carries this code.
     */
    private final int STORY_DETAIL_REQUEST = 123;
    /**
     * Read from the "changeActionBar" argument and defaulting to true; when false, the scroll
     * listener leaves the action bar background and title alone.
     */
    private boolean changeActionBar = true; // whether to fade in/out actiobar on scroll

	/**
	 * Becomes true when a page comes back empty; the scroll listener then stops asking for more
	 * pages until a later non-empty result clears it.
	 */
	private boolean reachedEndOfData;
	/**
	 * Guards refreshItems against overlapping loads; it is cleared only in the story task's
	 * onPostExecute, and only when the fragment still has its activity and view.
	 */
	private boolean isLoading;
	/**
	 * The one list that the adapter displays and the story tasks fill; onActivityResult edits its
	 * items in place, so it is never replaced, only cleared and refilled.
	 */
	private final List<Story> storyList = new ArrayList<Story>();

	public DogProfileViewFragment4()
	{
		// Retaining the instance keeps storyList, lastRefreshTime and the other fields across
		// configuration changes, which lets onStart skip reloading. setHasOptionsMenu is what
		// makes the framework call onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		super();
		reachedEndOfData = false;
		this.isLoading = false;
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
	}

	public DogProfile getDogProfile() {
		return dogProfile;
	}

	/**
	 * Scrolls the story list back to its first row; it does nothing when the fragment has no view
	 * yet or the list cannot be found.
	 */
	public void scrollUp() {
		View rootView = this.getView();
		if (rootView != null) {
			ListView list = (ListView) this.getView().findViewById(R.id.listDogProfileStories);
			if (list != null) {
				UiBox.listSmoothScroll( list, 0, false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugBox.out("DogProfileViewFragment4.onCreate");
		super.onCreate(savedInstanceState);

		// The fragment needs arguments holding a serialized DogProfile under "dogProfile"; without
		// them this line or later uses of dogProfile throw.
		dogProfile = (DogProfile) this.getArguments().getSerializable("dogProfile");
        changeActionBar = this.getArguments().getBoolean("changeActionBar", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		DebugBox.out("DogProfileViewFragment4.onCreateView-1");
		// Inflates without attaching to the container (false), as a fragment must, because the
		// framework adds the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_dog_profile_view4, container,false); // returned view must be != null, according to the API
		DebugBox.out("DogProfileViewFragment4.onCreateView-2");

		initViews(rootView);

		DebugBox.out("DogProfileViewFragment4.onCreateView-3");
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Logging calls toString on the dog, so this also relies on dogProfile having been set in
		// onCreate.
		DebugBox.out("DogProfileViewFragment4.onDestroyView(dog=" + this.getDogProfile().toString() + ")");

		super.onDestroyView();
	}

	private void initViews(View rootView) {

        // initStoryList runs first so the list, its header and footer, and the adapter exist
        // before the other steps fill in details and before onStart can start a load that uses the
        // footer.
        initStoryList(rootView);
		initDogName(rootView);
		initCounters(rootView);
		initProfileCoverImage2(rootView);
		initDogAbout(rootView);
		initBirthdayCake(rootView);
		initAdditionalInfo(rootView);
		initOwnerInfo(rootView);
		initMyImagesBtn(rootView);
		initMyPlacesBtn(rootView);
		initFollowBtn(rootView);
		initMyFollowDogsBtn(rootView);
	}

	private void initDogName(View rootView)
	{
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileViewDogName);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
		txt.setText(this.getDogProfile().getName());

		// The short additional info line is hidden completely when getAdditionalInfo(false)
		// returns null or an empty string, so it takes no layout space.
		txt = (TextView) rootView.findViewById(R.id.txtDogProfileViewDogAdditionalInfo2);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
		String info = this.getDogProfile().getAdditionalInfo(false);
		if (TextUtils.isEmpty(info))
			txt.setVisibility(View.GONE);
		else
		{
			txt.setVisibility(View.VISIBLE);
			txt.setText(info);
		}
	}

	private void initCounters(View rootView) {
		// The three counters start as "..." and keep that text until GetDogCountersTask, or a
		// follow/unfollow result, writes the real numbers.
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileStoriesCount);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
		txt.setText("...");

		txt = (TextView) rootView.findViewById(R.id.txtDogProfileStoriesLabel);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());

		txt = (TextView) rootView.findViewById(R.id.txtDogProfileFollowersCount);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
		txt.setText("...");

		txt = (TextView) rootView.findViewById(R.id.txtDogProfileFollowersLabel);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());

		txt = (TextView) rootView.findViewById(R.id.txtDogProfileFollowingCount);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
		txt.setText("...");

		txt = (TextView) rootView.findViewById(R.id.txtDogProfileFollowingLabel);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
	}

	private void initProfileCoverImage2(View rootView) {
		final ImageView imgDogProfileViewProfileImage = (ImageView) rootView.findViewById(R.id.imgDogProfileViewProfileImage);

		// A null or empty profile image URL falls back to a built-in drawable picked from the
		// dog's object id, and in that case no click listener is set, so the placeholder cannot be
		// opened full screen.
		if ((this.getDogProfile().getImageProfileUrl() == null) || (this.getDogProfile().getImageProfileUrl().isEmpty()))
		{
			// no profile image available yet
			int defaultImageId = MookieApp.get().getDefaultDogProfileImageId(this.getDogProfile().getObjectId());
			imgDogProfileViewProfileImage.setImageDrawable(getResources().getDrawable( defaultImageId));
		}
		else
		{
			// load cover image from cloud
			MookieApp.images().loadDogProfileImageCover( this.getDogProfile().getImageProfileUrl(), imgDogProfileViewProfileImage, R.drawable.bajadera_empty, new ImageBox.LoadCallback() {
				@Override
				public void onSuccess() {
					imgDogProfileViewProfileImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DogProfileViewFragment4.this.getActivity(), FullscreenImageActivity.class);
							// The full-screen screen receives the full profile URL, with the dog's
							// about text as description and its name as title.
							intent.putExtra("url", DogProfileViewFragment4.this.getDogProfile().getImageProfileUrl());
							intent.putExtra("description", DogProfileViewFragment4.this.getDogProfile().getAbout() );
							intent.putExtra("title", DogProfileViewFragment4.this.getDogProfile().getName() );
							DogProfileViewFragment4.this.startActivity(intent);
						}
					});
				}

				@Override
				public void onError() {
				}
			});

		}
	}

	private void initDogAbout(View rootView)
	{
		String about = this.getDogProfile().getAbout();
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileViewDogAbout);
		// The about text view is hidden when the text is null or empty; otherwise it is shown with
		// the light font.
		if (TextUtils.isEmpty(about))
			txt.setVisibility(View.GONE);
		else
		{
			txt.setTypeface(MookieApp.fonts().getLightTypeface());
			txt.setText( about);
			txt.setVisibility(View.VISIBLE);
		}
	}

	private void initBirthdayCake(View rootView)
	{
		final ImageView imgDogProfileViewBirthdayCake = (ImageView) rootView.findViewById(R.id.imgDogProfileViewBirthdayCake);
		// The cake shows only when a birth date exists and its month and day match today's; every
		// other case hides it, including a missing date.
		if (this.getDogProfile().getBirthDate() != null)
		{
			// check if birthday cake should be shown
			Date now = new Date();
			if (this.getDogProfile().getBirthDate().isSameMonthAndDay( now))
			{
				Drawable drw = getResources().getDrawable(R.drawable.icon_birthday_cake);
				imgDogProfileViewBirthdayCake.setImageDrawable(drw);
				imgDogProfileViewBirthdayCake.setVisibility(View.VISIBLE);
			}
			else
				imgDogProfileViewBirthdayCake.setVisibility(View.GONE);
		}
		else
			imgDogProfileViewBirthdayCake.setVisibility(View.GONE);
	}

	private void initAdditionalInfo(View rootView) {

		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileViewDogAdditionalInfo);
		// This second info line is filled from getBirthdayInfo, not from getAdditionalInfo, and is
		// hidden when that text is empty.
		String additionalInfo = this.getDogProfile().getBirthdayInfo();

		if (TextUtils.isEmpty(additionalInfo))
			txt.setVisibility(View.GONE);
		else
		{
			txt.setTypeface(MookieApp.fonts().getLightTypeface());
			txt.setText(additionalInfo);
			txt.setVisibility(View.VISIBLE);
		}
	}

	private void initOwnerInfo(View rootView)
	{
		// With no owner nothing is loaded into the owner image and no listener is set; the label
		// font below is still applied in every case.
		UserProfile human = this.getDogProfile().getHuman();
        if (human != null) {
            final ImageView imgDogProfileHumanBtn = (ImageView) rootView.findViewById(R.id.imgDogProfileHumanBtn);
            // The round thumbnail is loaded from the thumb URL, but a tap after a successful load
            // opens the full-size profile URL with the owner's display name as title.
            if (human.getImageProfileThumbUrl() != null) {
                MookieApp.images().loadUserProfileImageCircleView(human.getImageProfileThumbUrl(), imgDogProfileHumanBtn, new ImageBox.LoadCallback() {
                    @Override
                    public void onSuccess() {
                        imgDogProfileHumanBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(DogProfileViewFragment4.this.getActivity(), FullscreenImageActivity.class);
                                intent.putExtra("url", human.getImageProfileUrl());
                                intent.putExtra("title", human.getDisplayName());
                                DogProfileViewFragment4.this.startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                    }
                });

            } else {
                // When the owner has no thumbnail, a static human icon is shown and no click
                // listener is attached.
                Drawable drw = getResources().getDrawable( R.drawable.icon_human);
                imgDogProfileHumanBtn.setImageDrawable(drw);
            }
        }

		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileHumanBtn);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
	}

	private void initFollowBtn( View rootView)
	{
		View view = rootView.findViewById(R.id.layoutDogProfileFollowBtn);
		// Clicks on this layout and on the other header buttons all go to this fragment's onClick,
		// which tells them apart by view id.
		view.setOnClickListener(this);
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileFollowBtn);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
	}

	private void initMyImagesBtn( View rootView)
	{
		View view = rootView.findViewById(R.id.layoutDogProfileMyImagesBtn);
		view.setOnClickListener(this);
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileMyImagesBtn);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
	}

	private void initMyPlacesBtn( View rootView)
	{
		View view = rootView.findViewById(R.id.layoutDogProfileMyPlacesBtn);
		view.setOnClickListener(this);
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileMyPlacesBtn);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
	}

	private void initMyFollowDogsBtn( View rootView)
	{
		// Both counter areas and the follow-dogs button share one listener; the followers and
		// following areas open DogFollowActivity on different start pages.
		View view = rootView.findViewById(R.id.layoutDogProfileFollowersCount);
		view.setOnClickListener(this);
		view = rootView.findViewById(R.id.layoutDogProfileFollowingCount);
		view.setOnClickListener(this);
		view = rootView.findViewById(R.id.layoutDogProfileMyFollowDogsBtn);
		view.setOnClickListener(this);
		TextView txt = (TextView) rootView.findViewById(R.id.txtDogProfileMyFollowDogsBtn);
		txt.setTypeface(MookieApp.fonts().getLightTypeface());
	}

    private void initStoryList(View rootView) {

        // init pull to refresh list
        listDogProfileStories = (ListView) rootView.findViewById(R.id.listDogProfileStories);
        // The footer starts fully transparent and is faded in only by refreshItems when an
        // automatic (scroll-driven) load begins.
        listLoadingFooterView = getActivity().getLayoutInflater().inflate( R.layout.footer_loading_list, listDogProfileStories, false);
        listLoadingFooterView.setAlpha( 0f);
        listDogProfileStories.addFooterView(listLoadingFooterView);

        // init header
        ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.layout_dog_profile_header2, listDogProfileStories, false);
        // The header is added as not selectable and with null data, so getItemAtPosition returns
        // no Story for it.
        listDogProfileStories.addHeaderView(header, null, false);

        // init story adapter and row listener
        adapterStory = new StoryListAdapter(getActivity(), R.layout.fragment_dog_profile_view4, storyList);
        listDogProfileStories.setAdapter(adapterStory);
        listDogProfileStories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Story items open the detail screen; header and footer rows fail the
                // instanceof test and are ignored. The detail screen is started for a result so
                // that onActivityResult can merge its changes back into storyList.
                Object listItem = parent.getItemAtPosition(position);
                if (listItem instanceof Story) {
                    Story story = (Story) listItem;
                    Intent intent = new Intent(getActivity(), StoryActivity.class);
                    intent.putExtra("story", story);
                    startActivityForResult(intent,STORY_DETAIL_REQUEST);
                }
            }
        });

        // init infinite scrolling and hide/show action bar
        listDogProfileStories.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Cached from the latest onScroll call, because onScrollStateChanged does not receive
            // these values itself.
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;
            // One reused drawable whose alpha changes as the list scrolls; it is set again as the
            // action bar background each time the alpha changes.
            private final ColorDrawable actionBarColorDrawable = new ColorDrawable(DogProfileViewFragment4.this.getResources().getColor(R.color.primary_dark));
            private int previousDistanceFromFirstCellToTop;
            // Starts at -1 so that the first computed alpha always differs and is applied.
            private int previousAlpha = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // detect if end of data reached
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The next page is requested when scrolling stops with the last row on screen.
                    // The total counts the header and footer, for example header plus 10 stories
                    // plus footer is 12 rows, first visible 5 plus 7 visible gives 12, so
                    // refreshItems(true) runs unless the end of data was reached.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if ((!reachedEndOfData) && (lastInScreen == totalItemCount))
                        refreshItems(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;

                // fade-in/fade-out actionbar
                View firstCell = listDogProfileStories.getChildAt(0);
                if ((firstCell != null) && (changeActionBar)) {
                    ActionBar actionBar = ((MookieBaseActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {

                        // Estimates how far the list has scrolled by multiplying the first visible
                        // position by the first child's height and subtracting that child's top;
                        // for example position 0 with top -150 gives 150.
                        int distanceFromFirstCellToTop = (listDogProfileStories.getFirstVisiblePosition() * firstCell.getHeight()) - firstCell.getTop();
                        // Maps scrolling onto 0..200 over one row height, for example 150 / 300 *
                        // 200 = 100; larger distances go above 200 and are clamped to 255 below,
                        // so after about 1.3 row heights the bar is fully opaque.
                        int alpha = (int) ((double) distanceFromFirstCellToTop * 200 / (double) (firstCell.getHeight()));

                        // The comparison uses the unclamped value, so the clamp and
                        // setBackgroundDrawable run only when the computed alpha actually changes.
                        if ((previousAlpha != alpha)) {

                            if (alpha > 255)
                                alpha = 255;
                            else if (alpha < 0)
                                alpha = 0;

                            actionBarColorDrawable.setAlpha(alpha);
                            actionBar.setBackgroundDrawable(actionBarColorDrawable);

                            previousAlpha = alpha;
                        }

                        // show/hide title
                        actionBar.setDisplayShowTitleEnabled(distanceFromFirstCellToTop > firstCell.getHeight());


                        previousDistanceFromFirstCellToTop = distanceFromFirstCellToTop;
                    }
                }
            }
        });
    }

	@Override
	public void onStart() {
		DebugBox.out("DogProfileViewFragment4.onStart");
		super.onStart();

		// A first start loads the first page (non-automatic, so the list is cleared on success)
		// and the counters. A later start with retained data, for example after rotation, just
		// hides the loading spinner.
		if (lastRefreshTime == null) {
			refreshItems(false);
			refreshCounters();
		}
		else {
			setLoadingSpinnerVisible(false);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // update story changes from Story Detail page
        if (resultCode ==  Activity.RESULT_OK) {
            // Only results from the story detail screen that carry a "story" extra are merged; the
            // matching list item is found with equals and edited in place rather than replaced.
            if (requestCode == STORY_DETAIL_REQUEST) {
                if (data.hasExtra("story")) {
                    Story story = (Story) data.getSerializableExtra("story");
                    // update story in list
                    for (Story s : storyList) {
                        if (s.equals(story)) {

                            // copy story response collections if required
                            s.copyResponsesFrom(story);

                            // update story details
                            s.setIsLikedByMe(story.isLikedByMe());

                            // update pinned state
                            if (story.isPinned() != s.isPinned()) {
                                // When the returned story is newly pinned, every other story in
                                // the list is unpinned by object id, which keeps at most one
                                // pinned story in the list.
                                s.setPinned(story.isPinned());

                                if (story.isPinned()) {
                                    // set other stories on the list unpinned
                                    for (Story ss : storyList)
                                        if (!ss.getObjectId().equals(s.getObjectId()))
                                            ss.setPinned(false);
                                }
                            }

                            // The loop stops after the first match, so at most one list item is
                            // updated per result.
                            adapterStory.notifyDataSetChanged();
                            break;
                        }
                    } // for
                }
            }
        }
        // The base call runs for every result, including those not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows or hides the full-list loading layout; it does nothing when the fragment currently has
     * no view.
     */
    private void setLoadingSpinnerVisible(boolean visible)
	{
		if (getView() != null)
		{
			View view = getView().findViewById(R.id.layoutJournalListLoading);
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	// refresh stories from server
	private void refreshItems( boolean automatic) {

		DebugBox.out("DogProfileJournalFragment.refreshItems(" + automatic + ")");

		// A call that arrives while a load is running is dropped, not queued, so fast scrolling
		// never starts two story requests at once.
		if (isLoading)
			return; // already loading...
		isLoading = true;

		// Only scroll-driven loads show the footer with progress text; the first load relies on
		// the separate loading layout, which onPostExecute hides.
		if (automatic) {
			// automatic refresh - from infinite scrolling
			TextView txtFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
			txtFooter.setText("Loading... ");
			listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);

			listLoadingFooterView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		}

		// perform task
		GetDogJournalStoryListTask getStoryListTask = new GetDogJournalStoryListTask();
		Bundle taskParams = new Bundle();
		taskParams.putBoolean("automatic", automatic);
        taskParams.putSerializable("dog",this.dogProfile);
		getStoryListTask.execute(taskParams);
	}

    // refresh dog's counters
    private void refreshCounters() {

        // Counters are fetched separately from the stories, so the "..." placeholders may be
        // replaced before or after the first page appears.
        DebugBox.out("DogProfileJournalFragment.refreshCounters()");

        // perform task
        GetDogCountersTask getDogCountersTask = new GetDogCountersTask();
        Bundle taskParams = new Bundle();
        taskParams.putSerializable("dog",this.dogProfile);
        getDogCountersTask.execute(taskParams);
    }

    @Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId())
		{
		case R.id.layoutDogProfileFollowBtn:
		{
			// Following is refused first when an app upgrade is required, and then when the
			// current dog already follows more than maxDogFollowing dogs; the check is strictly
			// greater than, so it blocks only from 1001 followed dogs on.
			if (MookieApp.get().isConfigUpgradeRequired())
			{
				MookieApp.get().showUpgradeDialog(getActivity());
				return;
			}

			int maxDogFollowing = 1000;
			if (MookieApp.model().getFollowManager().getFollowing(MookieApp.dog()).size() > maxDogFollowing)
			{
				AlertDialog.Builder fbuilder = new AlertDialog.Builder(getActivity());
				fbuilder.setMessage("Sorry, you can follow maximum of " + maxDogFollowing + " dog friends.");
				fbuilder.setNegativeButton(":-(", null);
				fbuilder.show();
				return;
			}

			// The follow task shows a toast before running, and its onSuccess hides the follow
			// button and updates the counters.
			FollowDogTaskWithUI task = new FollowDogTaskWithUI();
			Bundle taskParams = new Bundle();
			taskParams.putSerializable("dog", this.getDogProfile());
			task.execute(taskParams);

		}
			;break;
		case R.id.layoutDogProfileMyFollowDogsBtn:
		case R.id.layoutDogProfileFollowersCount:
			intent = new Intent( this.getActivity(), DogFollowActivity.class);
			intent.putExtra("dogProfile", this.getDogProfile());
			intent.putExtra("startPage", "followers");
			startActivity(intent);
			break;
		case R.id.layoutDogProfileFollowingCount:
			intent = new Intent( this.getActivity(), DogFollowActivity.class);
			intent.putExtra("dogProfile", this.getDogProfile());
			intent.putExtra("startPage", "following");
			startActivity(intent);
			break;
		case R.id.layoutDogProfileMyImagesBtn:
			intent = new Intent(getActivity(), StoryImageGridActivity.class);
			intent.putExtra("dogProfile", this.getDogProfile());
			startActivity(intent);
			break;
		case R.id.layoutDogProfileMyPlacesBtn:
            // The places button fetches the dog's stories first and opens the map only if any come
            // back, showing a blocking progress dialog while it waits.
            GetDogStoriesWithLocationTask getStoryListTask = new GetDogStoriesWithLocationTask();
            Bundle taskParams = new Bundle();
            taskParams.putSerializable("dog",this.dogProfile);
            getStoryListTask.execute(taskParams);
			break;
		}
	}


	// Store options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Which follow controls appear depends on the user's first dog, taken as the acting dog:
		// with no dogs nothing can be followed, on that dog's own page nothing is offered, and
		// otherwise exactly one of the follow button or the unfollow item is visible.
		inflater.inflate(R.menu.menu_dog_profile_view2, menu);

		// show follow btn or unfollow menu item
        View layoutDogProfileFollowBtn = this.getView().findViewById(R.id.layoutDogProfileFollowBtn);
		List<DogProfile> myDogs = MookieApp.model().getUser().getUserProfile().getDogList();
		if ((myDogs == null) || (myDogs.size() == 0)) {
			// no dogs of my own... hide follow button and unfollow menu item
            layoutDogProfileFollowBtn.setVisibility(View.GONE);
			menu.findItem(R.id.menu_dog_profile_view_unfollow).setVisible(false);
			menu.findItem(R.id.menu_dog_profile_view_send_message).setVisible(false);
		}
		else {

			DogProfile myself = myDogs.get(0);
			if (this.getDogProfile().equals(myself))
			{
				// this is MY dog profile page - hide both follow button and unfollow menu item
                layoutDogProfileFollowBtn.setVisibility(View.GONE);
				menu.findItem(R.id.menu_dog_profile_view_unfollow).setVisible(false);
				menu.findItem(R.id.menu_dog_profile_view_send_message).setVisible(false);
			}
			else {

				// check if this dog is followed - either show follow button or unfollow menu item accordingly
				boolean dogIsFollowed = false;
				// Following status is checked by list membership against the acting dog's
				// following list; a null list counts as not followed.
				List<DogProfile> following = MookieApp.model().getFollowManager().getFollowing(myself);
				if (following != null) 
					dogIsFollowed = following.contains(this.getDogProfile());
				if (dogIsFollowed)
				{
					layoutDogProfileFollowBtn.setVisibility(View.GONE);
				}
				else {
					menu.findItem(R.id.menu_dog_profile_view_unfollow).setVisible(false);
					TextView txtDogProfileFollowBtn = (TextView) this.getView().findViewById(R.id.txtDogProfileFollowBtn);
					// The button label names the dog, for example "Follow Rex" for a dog named
					// Rex.
					txtDogProfileFollowBtn.setText("Follow " + this.getDogProfile().getName());
                    layoutDogProfileFollowBtn.setVisibility(View.VISIBLE);
				}

				// disable message menu item
				menu.findItem(R.id.menu_dog_profile_view_send_message).setVisible(false);
			}
		} // if
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_dog_profile_view_unfollow:

			// Unfollowing is refused while an upgrade is required; the click is still reported as
			// handled by returning true.
			if (MookieApp.get().isConfigUpgradeRequired())
			{
				MookieApp.get().showUpgradeDialog(getActivity());
				return true;
			}

			// prompt if to unfollow or not
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.mipmap.icon_launcher);
			builder.setMessage("Do you really want to unfollow " + this.getDogProfile().getName() + "?");

			// The unfollow task starts only after the user confirms with "Yes"; "No" just closes
			// the dialog.
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					UnfollowDogTaskWithUI task = new UnfollowDogTaskWithUI();
					Bundle taskParams = new Bundle();
					taskParams.putSerializable("dog", DogProfileViewFragment4.this.getDogProfile());
					task.execute(taskParams);
				}
			});

			builder.setNegativeButton("No", null);
			builder.show();
			return true;

		case R.id.menu_dog_profile_view_share:
			this.shareDog(this.getDogProfile());
			return true;
			
		case android.R.id.home:
			// opened from a deep link - restart main activity, otherwise just finish

			if (this.getArguments().getBoolean("deepLink", false))
				MookieApp.restartActivity(this.getActivity(), Main2Activity.class);
			else
				this.getActivity().finish();

			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	// share dog to FB/Twitter/Instagram/whatsapp/etc...
	private void shareDog(final DogProfile dog) {

		// The shared image URI is taken from the bitmap already shown in the profile image view,
		// and only when the dog has a profile URL and the fragment has a view; otherwise null is
		// passed to every share intent builder.
		Uri uri = null;

		// set image
		if ((dog.getImageProfileUrl() != null) && !dog.getImageProfileUrl().isEmpty() && this.getView() != null)
		{
			ImageView img = (ImageView) this.getView().findViewById(R.id.imgDogProfileViewProfileImage);
			if (img != null)
				uri = UiBox.getLocalBitmapUri(img);
		}

		// build share menu
		final List<String> shareTargetNameList = new ArrayList<String>();
		final List<Integer> shareTargetList = new ArrayList<Integer>();

		// copy link to clipboard
		if (dog.getShareUrl() != null) {
			shareTargetNameList.add("COPY LINK TO CLIPBOARD");
			shareTargetList.add(1);
		}

		// share to Facebook
		final Intent shareToFacebookIntent = ShareBox.getDogProfileShareToFacebookIntent( this.getActivity(), dog, uri);
		if (shareToFacebookIntent != null) {
			shareTargetNameList.add("SHARE TO FACEBOOK");
			shareTargetList.add(2);
		}

		// share to Twitter
		final Intent shareToTwitterIntent = ShareBox.getDogProfileShareToTwitterIntent( this.getActivity(), dog, uri);
		if (shareToTwitterIntent != null) {
			shareTargetNameList.add("SHARE TO TWITTER");
			shareTargetList.add(3);
		}

		// share to Instagram
		final Intent shareToInstagramIntent = ShareBox.getDogProfileShareToInstagramIntent(this.getActivity(), dog, uri);
		if (shareToInstagramIntent != null) {
			shareTargetNameList.add( "SHARE TO INSTAGRAM");
			shareTargetList.add(4);
		}

		// share to Pinterest
		final Intent shareToPinterestIntent = ShareBox.getDogProfileShareToPinterestIntent( this.getActivity(), dog, uri);
		if (shareToPinterestIntent != null) {
			shareTargetNameList.add("SHARE TO PINTEREST");
			shareTargetList.add(5);
		}

		// share to any other app
		shareTargetNameList.add("SHARE TO OTHER APP...");
		shareTargetList.add(99);

		// show menu only if required
		if (shareTargetNameList.size() > 1) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.getActivity());
			dlgBuilder.setItems(shareTargetNameList.toArray(new String[shareTargetNameList.size()]), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Every code not listed, here only 99, falls to the generic link share, which
					// starts nothing if its intent builder returns null.
					int target = shareTargetList.get(which);
					if (target == 1) {
						// copy link to clipboard
						String link = dog.getShareUrl();
						android.content.ClipboardManager clipman = (android.content.ClipboardManager) DogProfileViewFragment4.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						// A missing clipboard service leads to a failure toast instead of a copy;
						// on success the toast also shows the copied link.
						if (clipman != null) {
							ClipData clipdata = ClipData.newPlainText(getString(R.string.app_name), link);
							clipman.setPrimaryClip(clipdata);
							Toast.makeText(MookieApp.get(), "Link to dog's timeline copied to clipboard.\n\n" + link, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText( MookieApp.get(), "Unable to copy dog's timeline link to clipboard.", Toast.LENGTH_LONG).show();
						}
					} else if (target == 2) {
						// share to Facebook
						ShareBox.startActivity(DogProfileViewFragment4.this.getActivity(), shareToFacebookIntent);
					} else if (target == 3) {
						// share to Twitter
						ShareBox.startActivity(DogProfileViewFragment4.this.getActivity(), shareToTwitterIntent);
					} else if (target == 4) {
						// share to Instagram
						ShareBox.startActivity(DogProfileViewFragment4.this.getActivity(), shareToInstagramIntent);
					} else if (target == 5) {
						// share to Pinterest
						ShareBox.startActivity(DogProfileViewFragment4.this.getActivity(), shareToPinterestIntent);
					} else {
						Intent intent = ShareBox.getDogProfileLinkShareIntent( dog);
						if (intent != null) 
							ShareBox.startActivity(DogProfileViewFragment4.this.getActivity(), intent);
					}
				}

			});
			dlgBuilder.show();
		} else {
			// default share behavior - share link only
			Intent intent = ShareBox.getDogProfileLinkShareIntent( dog);
			if (intent != null) 
				ShareBox.startActivity(getActivity(), intent);
		}
	}

    private class GetDogStoriesWithLocationTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {

        /**
         * Created in onPreExecute and dropped in onPostExecute; it is not cancelable, so the user
         * waits until the search returns.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // show progress dialog
            dialog = new ProgressDialog(DogProfileViewFragment4.this.getActivity());
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected List<Story> onBackgroundTask(Bundle... params) throws Exception {

            // get query params
            Bundle taskParams = params[0];
            // No caller sets "loadCount", so the search always asks for up to 100 stories of the
            // given dog, viewed as the current dog.
            int loadCount = taskParams.getInt("loadCount", 100);
            DogProfile dog = (DogProfile) taskParams.getSerializable("dog");

            return MookieApp.api().storySearchDogPosts(null, dog, MookieApp.dog(), null, null, loadCount, true, false);
        }

        @Override
        protected void onPostExecute(List<Story> result) {
            // dismiss progress dialog
            if (dialog != null) {
                // The dialog is dismissed only while it is showing and the activity is alive and
                // not finishing; the reference is cleared in any case.
                if (dialog.isShowing())
                    if (DogProfileViewFragment4.this.getActivity() != null)
                        if (!DogProfileViewFragment4.this.getActivity().isFinishing())
                            dialog.dismiss();
                dialog = null;
            }

            if (this.isCancelled()) {
                DebugBox.out("Intro2ActivityFragment.LoadingTask.onPostExecute()-task isCancelled");
            } else {
                // The base onPostExecute is called only when the task was not cancelled and the
                // fragment still has its activity and view, so a result that arrives after the
                // page closed is logged and then dropped.
                if ((DogProfileViewFragment4.this.getActivity() != null) && (!DogProfileViewFragment4.this.getActivity().isFinishing()) && (DogProfileViewFragment4.this.getView() != null)) {
                    super.onPostExecute(result);
                } else
                    DebugBox.out("GetDogJournalStoryListTask: activity already finished");
            }
        }

        @Override
        protected void onSuccess(List<Story> result) {
            // A null result does nothing; an empty list gives a "no places" toast naming the dog;
            // otherwise the map screen receives the dog and the stories.
            if (result != null) {
                if (result.size() > 0)
                {
                    Intent intent = new Intent(DogProfileViewFragment4.this.getActivity(), StoryMapActivity.class);
                    intent.putExtra("dogProfile", DogProfileViewFragment4.this.getDogProfile());
                    intent.putExtra("storyList", (ArrayList<Story>) result);
                    DogProfileViewFragment4.this.startActivity(intent);
                }
                else
                    Toast.makeText( MookieApp.get(),DogProfileViewFragment4.this.getDogProfile().getName() + " doesn't have any places, yet...",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onFail() {
            if ((DogProfileViewFragment4.this.getActivity() != null) && (!DogProfileViewFragment4.this.getActivity().isFinishing()) && (DogProfileViewFragment4.this.getView() != null)) {
                Toast.makeText(MookieApp.get(), "Unable to get places. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

	private class GetDogJournalStoryListTask extends ThreadedAsyncTask<Bundle, Void, List<Story>> {

		private boolean automatic;

		@Override
		protected List<Story> onBackgroundTask(Bundle... params) throws Exception {

			// get query params
			Bundle taskParams = params[0];
			automatic = taskParams.getBoolean("automatic");
			// No caller sets "loadCount", so each page asks for 10 stories.
			int loadCount = taskParams.getInt("loadCount", 10);
            DogProfile dog = (DogProfile) taskParams.getSerializable("dog");

			// when scrolling, continue after the last loaded story
			Timestamp firstLoadedDate = null;
			// For a scroll-driven load the publish time of the last story in storyList is passed
			// as the paging point, so the next page continues after it; a first load or an empty
			// list passes null.
			if (automatic && (storyList.size() > 0)) {
				firstLoadedDate = storyList.get(storyList.size()-1).getPublishedAt();
			}

			// perform task
			return MookieApp.api().storySearchDogPosts(null, dog, MookieApp.dog(), null, firstLoadedDate, loadCount, false, false);
		}

		@Override
		protected void onPostExecute(List<Story> result) {

			// All result handling, including clearing isLoading, happens only while the fragment
			// still has its activity and view.
			if ((DogProfileViewFragment4.this.getActivity() != null) && (!DogProfileViewFragment4.this.getActivity().isFinishing()) && (DogProfileViewFragment4.this.getView() != null)) {

				// hide loading spinner
				DogProfileViewFragment4.this.setLoadingSpinnerVisible(false);

				// show data
				super.onPostExecute(result);

				// default/pull-to-refresh mode
				if (automatic == false) {
					// A non-automatic load jumps back to the top of the list after the new data is
					// shown.
					listDogProfileStories.setSelection(0);
				}

				isLoading = false;

			} else
				DebugBox.out("GetDogJournalStoryListTask: activity already finished");
		}

		@Override
		protected void onSuccess(List<Story> result) {

			if (result != null) {

				// Clearing happens only when a result arrived, so a failed first load keeps
				// whatever was already displayed.
				if (automatic == false) {
					// default mode - initial load or pull to refresh...
					storyList.clear();
				}

				// An empty page marks the end of data, puts "~" in the footer and hides its
				// progress, but leaves the footer visible; a non-empty page is appended and the
				// footer fades out.
				reachedEndOfData = result.size() == 0;
				if ( reachedEndOfData) {
					TextView txtFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
					txtFooter.setText("~");
					listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
				} else {
					// add new data to list
					storyList.addAll(result);
					listLoadingFooterView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
				}

				// refresh list
				adapterStory.notifyDataSetChanged();
			}

			// save last updated time
			lastRefreshTime = new Date();
		}

		@Override
		protected void onFail() {
			// A failure shows a toast and turns the footer into the end marker, but leaves
			// reachedEndOfData unchanged, so scrolling to the bottom again retries.
			if ((DogProfileViewFragment4.this.getActivity() != null) && (!DogProfileViewFragment4.this.getActivity().isFinishing()) && (DogProfileViewFragment4.this.getView() != null)) {
				Toast.makeText(MookieApp.get(), "Unable to get journal stories. Please try again later.", Toast.LENGTH_SHORT).show();

				TextView txtFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
				txtFooter.setText("~");
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
			}
		}

	}

    private class GetDogCountersTask extends ThreadedAsyncTask<Bundle, Void, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> onBackgroundTask(Bundle... params) throws Exception {
            // get query params
            Bundle taskParams = params[0];
            DogProfile dog = (DogProfile) taskParams.getSerializable("dog");

            // perform task
            Map<String, Object> result = MookieApp.api().dogGetCounters(dog);
            return result;
        }

        @Override
        protected void onSuccess(Map<String, Object> result) {
            // Nothing is written when the page has closed or the result is null, and the "..."
            // placeholders then stay.
            if ((DogProfileViewFragment4.this.getActivity() != null) && (!DogProfileViewFragment4.this.getActivity().isFinishing()) && (DogProfileViewFragment4.this.getView() != null) && (result != null)) {
                // result data to component
                TextView txt = (TextView) DogProfileViewFragment4.this.getView().findViewById(R.id.txtDogProfileFollowersCount);
                if (txt != null)
                    txt.setText(String.valueOf(result.get("numFollowers")));
                txt = (TextView) DogProfileViewFragment4.this.getView().findViewById(R.id.txtDogProfileFollowingCount);
                if (txt != null)
                    txt.setText(String.valueOf(result.get("numFollowing")));
                txt = (TextView) DogProfileViewFragment4.this.getView().findViewById(R.id.txtDogProfileStoriesCount);
                if (txt != null)
                    txt.setText(String.valueOf(result.get("numStories")));
            }
        }

        @Override
        protected void onFail() {
        }
    }

	private class UnfollowDogTaskWithUI extends UnfollowDogTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// show wait...
            Toast.makeText( MookieApp.get(),"Unfollowing " + DogProfileViewFragment4.this.getDogProfile().getName() + "...", Toast.LENGTH_SHORT).show();
		}

		@Override 
		protected void onSuccess(Map<String,Object> result) {
			super.onSuccess(result);

			// invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, which
			// recomputes follow button and unfollow item visibility from the follow manager.
			if ((getActivity() != null) && (!getActivity().isFinishing()) && (getView() != null) && (result != null)) {

				// set menu btns again
				getActivity().invalidateOptionsMenu();

				// show result
				Object status = result.get("status");
				// Only a "status" of "OK", in any letter case, shows the follow button again and
				// refreshes both counters from "numDogFollowers" and "numDogFollowing"; any other
				// status changes nothing on screen besides the rebuilt menu.
				if ((status instanceof String) && (((String)status).equalsIgnoreCase("OK")))
				{
					getView().findViewById(R.id.layoutDogProfileFollowBtn).setVisibility(View.VISIBLE);

					TextView txt = (TextView) getView().findViewById(R.id.txtDogProfileFollowersCount);
					if (txt != null)
						txt.setText(String.valueOf(result.get("numDogFollowers")));
					txt = (TextView) getView().findViewById(R.id.txtDogProfileFollowingCount);
					if (txt != null)
						txt.setText(String.valueOf(result.get("numDogFollowing")));
				}
			}
		}

	}


	private class FollowDogTaskWithUI extends FollowDogTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// show wait...
            Toast.makeText( MookieApp.get(),"Following " + DogProfileViewFragment4.this.getDogProfile().getName() + "...", Toast.LENGTH_SHORT).show();
		}

		@Override 
		protected void onSuccess(Map<String,Object> result) {
			super.onSuccess(result);

			// The base class's onSuccess runs first, then the screen is updated only while the
			// fragment still has its activity and view and the result is not null.
			if ((getActivity() != null) && (!getActivity().isFinishing()) && (getView() != null) && (result != null)) {

				// set menu btns again
				getActivity().invalidateOptionsMenu();

				// show result
				Object status = result.get("status");
				// An "OK" status, compared without regard to case, hides the follow button and
				// refreshes both counters from "numDogFollowers" and "numDogFollowing"; other
				// statuses leave the counters as they were.
				if ((status instanceof String) && (((String)status).equalsIgnoreCase("OK")))
				{
					// success -update button and info
					getView().findViewById(R.id.layoutDogProfileFollowBtn).setVisibility(View.GONE);

					TextView txt = (TextView) getView().findViewById(R.id.txtDogProfileFollowersCount);
					if (txt != null)
						txt.setText(String.valueOf(result.get("numDogFollowers")));
					txt = (TextView) getView().findViewById(R.id.txtDogProfileFollowingCount);
					if (txt != null)
						txt.setText(String.valueOf(result.get("numDogFollowing")));
				}
			}
		}

	}

}
