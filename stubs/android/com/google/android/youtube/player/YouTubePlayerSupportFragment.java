package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's support fragment (no registry serves that API): a plain player whose view is a TextView saying which video it was asked to play.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private String mVideoId;
    private TextView mTextView;

    public YouTubePlayerSupportFragment() {
    }

    /**
     * Answers onInitializationSuccess at once with this fragment's player; the key isn't checked.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextView = new TextView(inflater.getContext());
        mTextView.setGravity(Gravity.CENTER);
        showVideo();
        return mTextView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTextView = null;
    }

    /**
     * The view may come after the first loadVideo, so it is filled in from mVideoId either way.
     */
    private void showVideo() {
        if (mTextView != null) {
            mTextView.setText(mVideoId == null ? "No video loaded" : "Playing YouTube video " + mVideoId);
        }
    }

    private class Player implements YouTubePlayer {
        @Override
        public void loadVideo(String videoId) {
            mVideoId = videoId;
            showVideo();
        }
    }
}
