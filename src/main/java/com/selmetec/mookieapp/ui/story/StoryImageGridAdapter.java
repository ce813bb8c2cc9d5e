/*
 * Feeds a GridView with one square thumbnail per story, taken from the story's first post, and
 * opens that story's image full screen when a cell is tapped.
 */
package com.selmetec.mookieapp.ui.story;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Post;
import com.selmetec.mookieapp.model.data.Story;

import java.util.ArrayList;

/**
 * GridView adapter: each cell is a square thumbnail of the story's first post image; tapping it
 * opens that image full screen.
 */
public class StoryImageGridAdapter extends ArrayAdapter<Story> {

    public StoryImageGridAdapter(Context context, int resource, ArrayList<Story> storyList) {
        super(context, resource, storyList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, so the scale type set on creation carries over and only
        // size, image and click listener are set again.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // As tall as the grid's columns are wide.
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ((GridView) parent).getColumnWidth()));

        final Story story = getItem(position);
        // Only the first post is shown, so each story must have at least one post.
        Post post = story.getPostList().get(0);
        String url = post.getImageContentThumbUrl();
        // Falls back to the full image when the post has no thumbnail url, whether it is null or
        // empty.
        if (TextUtils.isEmpty(url)) {
            url = post.getImageContentUrl();
        }
        MookieApp.images().loadStoryThumbImage(url, imageView, R.drawable.bajadera_empty);

        // Set on every bind, so a recycled cell opens the story it now shows rather than the one
        // it showed before.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), StoryFullscreenImageViewerActivity.class);
                intent.putExtra("story", story);
                intent.putExtra("dogProfile", story.getDogProfile());
                getContext().startActivity(intent);
            }
        });
        return imageView;
    }
}
