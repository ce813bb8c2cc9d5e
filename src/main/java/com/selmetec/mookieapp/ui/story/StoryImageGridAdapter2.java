package com.selmetec.mookieapp.ui.story;

import android.content.Context;

import com.selmetec.mookieapp.model.data.Story;

import java.util.ArrayList;

/**
 * The grid adapter for the paged grid of one dog's stories; its cells are those of
 * StoryImageGridAdapter.
 */
public class StoryImageGridAdapter2 extends StoryImageGridAdapter {

    public StoryImageGridAdapter2(Context context, int resource, ArrayList<Story> storyList) {
        super(context, resource, storyList);
    }
}
