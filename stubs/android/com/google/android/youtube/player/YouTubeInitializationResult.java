// Stand-in for YouTubeInitializationResult: why the player could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
