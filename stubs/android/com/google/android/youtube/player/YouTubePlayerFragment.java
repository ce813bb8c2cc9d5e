// Stand-in for YouTubePlayerFragment: the player host's fragment; hands a player that records what it cues, loads and plays.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;
    private Player player;
    private String restoredVideoId;

    /**
     * Only a null or empty key fails here, at once with DEVELOPER_KEY_INVALID; a non-empty key is
     * never checked further.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
        start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoredVideoId = savedInstanceState.getString("videoId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null) {
            outState.putString("videoId", player.videoId);
        }
    }

    private void start() {
        if (listener == null || getView() == null) {
            return;
        }
        YouTubePlayer.OnInitializedListener l = listener;
        listener = null;
        if (TextUtils.isEmpty(developerKey)) {
            l.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        boolean restored = player != null || restoredVideoId != null;
        if (player == null) {
            player = new Player();
            player.videoId = restoredVideoId;
        }
        l.onInitializationSuccess(this, player, restored);
    }

    static class Player implements YouTubePlayer {
        String videoId;
        PlayerStyle style = PlayerStyle.DEFAULT;
        boolean playing;
        boolean released;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            playing = false;
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = true;
        }

        /**
         * Only marks the player released and stopped: later calls still work here, whereas the
         * real player throws IllegalStateException once released.
         */
        @Override
        public void release() {
            released = true;
            playing = false;
        }
    }
}
