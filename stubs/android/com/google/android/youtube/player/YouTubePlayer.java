// Stand-in for the YouTube player interface, with its provider, listener and player styles.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setPlayerStyle(PlayerStyle style);

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void release();

    enum PlayerStyle {
        DEFAULT, MINIMAL
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
