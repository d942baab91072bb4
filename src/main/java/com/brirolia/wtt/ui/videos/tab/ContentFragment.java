/*
 * Shows a video's title and description in two text views, filled once from the VideoInfo parcel
 * in the fragment arguments and replaceable later through setData.
 */
package com.brirolia.wtt.ui.videos.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.utils.Assets;

public class ContentFragment extends BaseFragment {
    private TextView mTVContent;
    private TextView mTVTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        mTVTitle = (TextView) view.findViewById(R.id.tv_title);
        mTVContent = (TextView) view.findViewById(R.id.tv_content);

        if (getArguments() != null) {
            VideoInfo videoInfo = getArguments().getParcelable(Assets.KEY_VIDEO_INFO);
            String title = videoInfo.title;
            String content = videoInfo.description;
            // A null title or description leaves that view with the text the layout gives it.
            if (title != null)
                mTVTitle.setText(title);
            if (content != null)
                mTVContent.setText(content);
        }
        return view;
    }

    /**
     * Set title and content for fragment
     *
     * @param title
     * @param content
     */
    public void setData(final String title, final String content) {
        // The views exist only after onCreateView has run, so a call before then does nothing. If
        // the view is created again, it shows the arguments again, not this data.
        if (mTVTitle != null) {
            mTVTitle.setText(title);
        }
        if (mTVContent != null) {
            mTVContent.setText(content);
        }
    }
}
