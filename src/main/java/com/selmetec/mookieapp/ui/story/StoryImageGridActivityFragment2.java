/*
 * Shows a dog's stories with images in a grid and pages them in from the API: the first load runs
 * on start, and another each time scrolling stops at the last item. refreshItems starts a
 * GetDogStoriesWithImagesTask unless one is running. The task asks for up to 60 stories, passing
 * the last held story's publish time as laterThan, and appends them to the storyList that the
 * adapter shares. An empty page marks the end of the data. The retained instance keeps storyList,
 * isLoading and the task across activity recreation, while onStop drops the progress dialog and
 * onStart shows it again.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a grid of a dog's story images, loading more as the user scrolls to the end.
 */
public class StoryImageGridActivityFragment2 extends Fragment
{
    private StoryImageGridAdapter2 storyImageGridAdapter;
    /**
     * The task started last; onStart and onStop manage its dialog.
     */
    private GetDogStoriesWithImagesTask getStoryListTask;
    private DogProfile dogProfile;
    private Date lastRefreshTime;

    /**
     * The adapter holds this same list, so it is changed in place with clear and addAll and never
     * reassigned.
     */
    private ArrayList<Story> storyList = new ArrayList<Story>();
    /**
     * Set from the size of each successful result; while true, stopping at the grid's end does not
     * load more.
     */
    private boolean reachedEndOfData = false;
    /**
     * True from refreshItems until onPostExecute, so a second load cannot start meanwhile.
     */
    private boolean isLoading = false;

    /**
     * The retained instance keeps the list, flags and running task when the activity is recreated.
     */
    public StoryImageGridActivityFragment2() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugBox.out("StoryImageGridActivityFragment2.onCreate");
        super.onCreate( savedInstanceState );
        if ( getArguments() != null ) {
            dogProfile = (DogProfile) getArguments().getSerializable( "dogProfile" );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_story_image_grid, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews( final View view ) {
        final GridView gridStoryImages = (GridView)view.findViewById( R.id.gridStoryImages );
        gridStoryImages.setOnScrollListener( new AbsListView.OnScrollListener() {

            // onScrollStateChanged does not receive positions, so the last onScroll values are
            // cached here.
            private int firstVisibleItem;
            private int visibleItemCount;
            private int totalItemCount;

            @Override public void onScrollStateChanged( AbsListView absListView, int scrollState ) {
                Log.d("MOOKIE", "onScrollStateChanged: " + scrollState);
                // 0 is the idle state. With firstVisibleItem 48, visibleItemCount 12 and
                // totalItemCount 60, 48 + 12 = 60 equals the total and a load starts; an empty
                // grid gives 0 = 0 too.
                if (scrollState == 0) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (!reachedEndOfData && (lastInScreen == totalItemCount)) {
                        refreshItems(true);
                        Log.d("MOOKIE", "refresh grid");
                    }
                }
            }

            @Override public void onScroll( AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                Log.d("MOOKIE", "onScroll: firstVisibleItem="+firstVisibleItem+
                        ", visibleItemCount="+visibleItemCount+", totalItemCount="+totalItemCount );
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        } );

        // The adapter gets the shared list with 0 as its resource id.
        storyImageGridAdapter = new StoryImageGridAdapter2( getActivity(), 0, storyList );
        gridStoryImages.setAdapter( storyImageGridAdapter );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate( R.menu.menu_story_image_grid, menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // show the progress dialog again for a load still running from before
        if ( isLoading && getStoryListTask != null ) {
            getStoryListTask.showDialog();
        }
        // load the first page when nothing has been loaded yet
        if ( storyList.size() == 0 ) {
            DebugBox.out( "MainJournalFragment.onStart-1a" );
            refreshItems( true );
        }
    }

    @Override
    public void onStop() {
        // the dialog belongs to the current activity's window, so it goes when the screen stops
        if ( getStoryListTask != null ) {
            getStoryListTask.dismissDialog();
        }
        super.onStop();
    }

    /**
     * With automatic true, new stories are appended after the last one held; false clears the list
     * and loads from the start. A call made while isLoading is true is ignored, not queued.
     */
    public void refreshItems( final boolean automatic ) {
        DebugBox.out( "MainJournalFragment.refreshItems("+automatic+")" );
        if ( ! isLoading) {
            isLoading = true;
            // cancel any active tasks first
            if ( getStoryListTask != null ) {
                getStoryListTask.cancel(true);
            }
            getStoryListTask = new GetDogStoriesWithImagesTask();

            final Bundle params = new Bundle();
            params.putBoolean("automatic", automatic);
            // No "loadCount" is put, so the task uses its default of 60.
            params.putSerializable("dog", dogProfile);
            getStoryListTask.execute(params);
        }
    }

    private class GetDogStoriesWithImagesTask extends ThreadedAsyncTask<Bundle, Void, List<Story>>
    {
        /**
         * Null while no dialog exists; showDialog creates one only when it is null and an activity
         * is attached, so repeated calls never stack dialogs.
         */
        private ProgressDialog dialog;
        private boolean automatic;

        @Override protected void onPreExecute() {
            // Progress indicator when fetching posts
            showDialog();
        }

        private void showDialog() {
            if ( dialog == null && getActivity() != null ) {
                dialog = new ProgressDialog( getActivity() );
                dialog.setMessage( "Loading..." );
                // Not cancelable, so the user cannot dismiss it while the load runs.
                dialog.setCancelable( false );
                dialog.show();
            }
        }

        private void dismissDialog() {
            if ( dialog != null ) {
                if ( dialog.isShowing() ) {
                    dialog.dismiss();
                }
                // Reset to null so that a later showDialog can build a dialog for a new activity.
                dialog = null;
            }
        }

        @Override
        protected List<Story> onBackgroundTask( Bundle... params ) throws Exception
        {
            final Bundle param = params[0];
            automatic = param.getBoolean( "automatic" );
            final int loadCount = param.getInt( "loadCount", 60 );
            final DogProfile dog = (DogProfile)param.getSerializable( "dog" );

            Timestamp laterThan = null;
            // With 60 stories held, an automatic load passes story 59's publish time; a manual
            // load or an empty list passes null.
            if ( automatic && storyList.size() > 0 ) {
                laterThan = storyList.get( storyList.size() - 1 ).getPublishedAt();
            }
            // Uses the dog from the params and MookieApp.dog(), together with laterThan and
            // loadCount.
            return MookieApp.api().storySearchDogPosts(null, dog, MookieApp.dog(), null, laterThan, loadCount, false, true);
        }

        @Override protected void onPostExecute( final List<Story> result ) {
            // The dialog is dismissed here only while the activity is alive and the view exists;
            // otherwise onStop has already dismissed it.
            if ( getActivity() != null && !getActivity().isFinishing() && getView() != null ) {
                // Remove the progress dialog
                if ( dialog != null ) {
                    if ( dialog.isShowing() && getActivity() != null && !getActivity().isFinishing() ) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
            }
            super.onPostExecute( result );
            // Cleared after super.onPostExecute, whether or not the load succeeded, so a new
            // refresh can start.
            isLoading = false;
        }

        @Override
        protected void onSuccess( final List<Story> result ) {
            // A result that arrives after the view is gone is dropped, and a null result leaves
            // the list as it was.
            if ( getView() != null ) {
                if ( result != null ) {
                    boolean changed = false;
                    // A manual refresh clears the list even when the result turns out to be empty,
                    // which leaves the grid empty.
                    if ( ! automatic ) {
                        // explicit refresh; remove all previous stories first
                        storyList.clear();
                        changed = true;
                    }
                    // An empty result sets the end flag, and any non-empty result clears it again.
                    reachedEndOfData = (result.size() == 0);
                    if ( ! reachedEndOfData ) {
                        // server didn't respond with zero stories, so we can add to the list:
                        storyList.addAll( result );
                        changed = true;
                    }
                    // The grid redraws only when the list actually changed.
                    if ( changed ) {
                        storyImageGridAdapter.notifyDataSetChanged();
                    }
                }
                lastRefreshTime = new Date();
            }
        }

        @Override
        protected void onFail() {
            if ( getActivity() != null && !getActivity().isFinishing() && getView() != null ) {
                // The toast uses the application context and is shown only while the activity and
                // view are still alive.
                Toast.makeText( MookieApp.get(), "Unable to get photos. Please try again later.", Toast.LENGTH_SHORT ).show();
            }
        }
    }

}
