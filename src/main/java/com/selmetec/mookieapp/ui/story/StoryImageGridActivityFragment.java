/*
 * Shows the stories from a "storyList" argument in a GridView through StoryImageGridAdapter, and
 * never loads more. onCreate reads the list, and onCreateView inflates the layout and binds the
 * grid to it. The options menu comes from menu_story_image_grid, and home finishes the host
 * activity.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.util.DebugBox;

import java.util.ArrayList;

/**
 * Shows a grid of images for the story list passed in the arguments.
 */
public class StoryImageGridActivityFragment  extends Fragment
{
    private StoryImageGridAdapter storyImageGridAdapter;
    private ArrayList<Story> storyList;

    /**
     * Retaining the instance keeps storyList across configuration changes, where only the view is
     * rebuilt; the options-menu flag makes onCreateOptionsMenu get called.
     */
    public StoryImageGridActivityFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugBox.out("DogProfileViewFragment2.onCreate");
        super.onCreate(savedInstanceState);
        if ( getArguments() != null ) {
            // The unchecked cast trusts the argument's type; with no arguments, storyList stays
            // null and is passed to the adapter as null.
            storyList = (ArrayList<Story>) getArguments().getSerializable("storyList");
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
        // Both callbacks are empty, so scrolling triggers nothing.
        gridStoryImages.setOnScrollListener( new AbsListView.OnScrollListener() {

            @Override public void onScrollStateChanged( AbsListView absListView, int scrollState ) {
            }

            @Override public void onScroll( AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
            }
        } );

        // The adapter receives the list object itself, with 0 as its resource id.
        storyImageGridAdapter = new StoryImageGridAdapter( getActivity(), 0, storyList );
        gridStoryImages.setAdapter( storyImageGridAdapter );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate( R.menu.menu_story_image_grid, menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        // Home finishes the host activity; other items go to the superclass.
        switch ( item.getItemId() ) {
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
