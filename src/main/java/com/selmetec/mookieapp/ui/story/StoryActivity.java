/*
 * Hosts a StoryFragment2 in R.id.container and decides from the launch intent how to obtain the
 * story. A VIEW deep link fetches the story by the last segment of its path. Extras with
 * "loadStory" and a non-empty "storyId" fetch it by id. Otherwise the extras go to the fragment
 * unchanged. Fetching runs on a new thread through MookieApp.api().storyGet, and the fragment is
 * added only when a story comes back; a null result or any exception closes the activity. The
 * fragment field connects creation to finish, which hands the fragment's current story back to the
 * caller.
 */
package com.selmetec.mookieapp.ui.story;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * Activity to show a single story.
 */
public class StoryActivity extends MookieBaseActivity {


    /**
     * Set only when this instance adds a fragment; after recreation with saved state it stays
     * null, so finish then sets no result.
     */
    private StoryFragment2 fragment;


    protected void onCreate(Bundle savedInstanceState) {
        // create the activity
        super.onCreate(savedInstanceState);

        // set content
        setContentView(R.layout.activity_story);

        // prepare the fragment with the Story parameter
        Intent launchIntent = getIntent();
        // inspect intent to see whether it was a deeplink
        if (launchIntent.getAction() != null && launchIntent.getAction().equals(Intent.ACTION_VIEW)) {
            // launch from deeplink
            Uri deeplinkData = launchIntent.getData();
            // A VIEW intent with no data, or with an empty last path segment, closes the activity
            // at once.
            if (deeplinkData != null) {
                // get and validate the story xcode
                String story_xcode = deeplinkData.getLastPathSegment();
                // For example, a link whose path ends in the segment k3x loads with xcode "k3x"
                // and a null story id. After recreation the fragment manager restores a loaded
                // fragment, so the story is fetched only while there is none.
                if (!TextUtils.isEmpty(story_xcode)) {
                    if (getFragmentManager().findFragmentById(R.id.container) == null)
                        loadStory(null, story_xcode, true);
                } else
                    finish();
            } else
                finish();
        } else {
            Bundle fragArgs = launchIntent.getExtras();
            // check if the fragment should load the story
            if (fragArgs != null && fragArgs.getBoolean("loadStory", false)) {
                String storyId = fragArgs.getString("storyId");
                // A missing or empty storyId falls back to passing the extras straight to the
                // fragment.
                if (!TextUtils.isEmpty(storyId)) {
                    if (getFragmentManager().findFragmentById(R.id.container) == null)
                        loadStory(storyId, null, false);
                    // Returning here skips the action bar setup below on this path.
                    return;
                } else {
                    // When savedInstanceState is present, the fragment manager restores the
                    // existing fragment, so adding another would duplicate it.
                    if (savedInstanceState == null) {
                        // add the fragment to the activity
                        fragment = new StoryFragment2();
                        fragment.setArguments(fragArgs);
                        getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                    }

                }
            } else if (savedInstanceState == null) {
                // add the fragment to the activity
                fragment = new StoryFragment2();
                // fragArgs may be null here, in which case the fragment gets no arguments.
                fragment.setArguments(fragArgs);
                getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }


        // enable navigate up action
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @SuppressWarnings("RedundantCast")
    private void loadStory(String storyId, String xCode, final boolean isDeepLink) {

        // Final copies are captured by the Runnable; exactly one of the id or the xcode is
        // non-null, depending on which branch called.
        final String finalStoryId = storyId;
        final String finalXCode = xCode;

        // API calls -> network thread
        Thread t = new Thread(new Runnable() {

            @SuppressWarnings("RedundantCast")
            @Override
            public void run() {
                try {
                    // try to load story
                    Story story = MookieApp.api().storyGet(finalStoryId, finalXCode);

                    // Finishing here happens while fragment is still null, so no result is set.
                    if (story == null) {
                        // no story, so the activity closes
                        finish();
                    } else {
                        // add the fragment to the activity
                        Bundle fragArgs = new Bundle();
                        fragArgs.putSerializable("story", story);
                        // True only on the deep-link path.
                        fragArgs.putBoolean("deepLink", isDeepLink);
                        fragment = new StoryFragment2();
                        fragment.setArguments(fragArgs);
                        getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                    }
                } catch (Exception e) {
                    // Any failure, whether from the API call or from adding the fragment, ends the
                    // activity the same way a missing story does.
                    e.printStackTrace();
                    // abort operation
                    finish();
                }
            }
        });

        t.start();
    }

    @Override
    public void finish() {
        // pass the story back to the calling activity
        if (fragment != null) {
            // Whatever story the fragment holds now is returned, so changes made while it was
            // shown reach the caller.
            Story updatedStory = fragment.getStory();

            Intent intent = new Intent();
            intent.putExtra("story", updatedStory);

            // RESULT_OK is sent whenever a fragment exists, even if the story was not changed.
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

}
