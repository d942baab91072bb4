package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's player (no registry serves that API): a player told which video to play.
 */
public interface YouTubePlayer {

    /**
     * Loads the video and starts playing it.
     */
    void loadVideo(String videoId);

    /**
     * What initializes a player; the stand-in's is YouTubePlayerSupportFragment.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }
}
