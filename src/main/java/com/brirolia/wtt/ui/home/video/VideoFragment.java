/*
 * Shows one video's thumbnail, title, view count and share count from a VideoInfo passed in the
 * fragment arguments, and opens VideoDetailActivity for that video when the card is tapped.
 * onCreateView binds the views and draws the argument data through update, and onClick logs an
 * analytics event before starting the detail screen.
 */
package com.brirolia.wtt.ui.home.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.videos.VideoDetailActivity;
import com.brirolia.wtt.utils.Assets;
import com.squareup.picasso.Picasso;

public class VideoFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Set only from the arguments in onCreateView. update redraws the views but does not replace
     * this field, so a tap still opens the argument video.
     */
    private VideoInfo mVideoInfo;

    private ImageView mImgvAvatar;

    private TextView mTVTitle, mTVViewCount, mTVCommentCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_video, container,
                false);

        mImgvAvatar = (ImageView) rootView.findViewById(R.id.imgvAvatar);
        mTVTitle = (TextView) rootView.findViewById(R.id.tv_title);
        mTVViewCount = (TextView) rootView.findViewById(R.id.tvViewCount);
        mTVCommentCount = (TextView) rootView.findViewById(R.id.tvCommentCount);

        // Without arguments mVideoInfo stays null and the views keep their layout defaults.
        if (getArguments() != null) {
            mVideoInfo = getArguments().getParcelable(Assets.KEY_VIDEO_INFO);
            update(mVideoInfo);
        }

        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_video__main_carousel__view_video, null);
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        intent.putExtra(Assets.KEY_VIDEO_INFO, mVideoInfo);
        startActivity(intent);
    }

    public void update(VideoInfo info) {
        // Calls made before onCreateView has bound the views do nothing, because the text views
        // are still null then.
        if (info == null || mTVTitle == null) {
            return;
        }

        mTVTitle.setText(info.title);
        mTVViewCount.setText(info.views);
        // The comment-count view is filled from the post_shares field.
        mTVCommentCount.setText(info.post_shares);

        Picasso.with(getActivity()).load(info.img_medium)
                .into(mImgvAvatar);
    }
}
