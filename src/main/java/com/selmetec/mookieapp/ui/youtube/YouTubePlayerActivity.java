/*
 * Shows one YouTube video full screen in a player fragment and closes the screen when the player
 * cannot start or the user goes up. onCreate reuses or adds the fragment, then initialises it each
 * time; the video is only loaded when the player was not restored.
 */
package com.selmetec.mookieapp.ui.youtube;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * Plays the YouTube video named by the "videoId" extra in a player fragment.
 */
public class YouTubePlayerActivity extends MookieBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        // Captured by the init listener, which runs later, so it is read once here.
        final String videoId = getIntent().getStringExtra("videoId");

        // A restored player fragment is reused; it must be initialised again either way.
        YouTubePlayerFragment playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.container);
        // On first launch the fragment is added here; after recreation the one restored by the
        // fragment manager is used.
        if (playerFragment == null) {
            playerFragment = new YouTubePlayerFragment();
            getFragmentManager().beginTransaction().add(R.id.container, playerFragment).commit();
        }
        // initialize reports back through the listener: success hands over the player, failure
        // gives a result describing why.
        playerFragment.initialize(YouTubeDeveloperKey.DEVELOPER_KEY, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // A restored player keeps its video and position.
                if (!wasRestored) {
                    // A restored player already has its video and position, so loading again would
                    // restart it.
                    youTubePlayer.loadVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                // Uses the application context so the message is not tied to this activity, which
                // finishes on the next line.
                Toast.makeText(MookieApp.get(), "Unable to play the video (" + youTubeInitializationResult + ").", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply closes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
