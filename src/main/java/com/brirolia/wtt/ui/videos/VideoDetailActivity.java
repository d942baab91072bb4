/*
 * Plays one video in an embedded YouTube player, with a two-tab pager below it for other videos in
 * the category and for the video's content. onCreate reads the VideoInfo extra, finishing with a
 * toast if it is absent. It then starts a duration analytics event that onStop ends, and adds and
 * initializes the player fragment. onInitializationSuccess loads the id that extractYTId pulls
 * from youtube_link. TabAdapter hands each tab the current mVideoInfo in its arguments, and
 * playVideo swaps the shown video in place. The buttons switch tabs or open a share chooser.
 */
package com.brirolia.wtt.ui.videos;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.videos.tab.ContentFragment;
import com.brirolia.wtt.ui.videos.tab.InCateFragment;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.ToastUtils;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailActivity extends BackBaseActivity implements View.OnClickListener,YouTubePlayer.OnInitializedListener  {
    private Button mBtnShare, mBtnInCate, mBtnContent;
    private ViewPager mPager;
    private PageListener mPageListenner;
    private TabAdapter mPagerAdapter;
    private VideoInfo mVideoInfo;
    private YouTubePlayer mPlayer;
    private static final int NUM_PAGES = 2;
    /**
     * Timed analytics event kept so onStop can end it. It stays null when there is no video info
     * or when building its JSON fails.
     */
    private LanaHandler.Event mEvent;
    /**
     * These values are also the pager positions and the cases in TabAdapter.getItem.
     */
    public static final int SELECT_IN_CATE_TAB = 0;
    public static final int SELECT_CONTENT_TAB = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        mTVViewCount = (TextView) findViewById(R.id.tvViewCount);
        mTVShareCount = (TextView) findViewById(R.id.tvShareCount);
        mBtnShare = (Button) findViewById(R.id.btnShare);
        mBtnInCate = (Button) findViewById(R.id.btnInCate);
        mBtnContent = (Button) findViewById(R.id.btnContent);
        // The button labels are uppercased at runtime from their layout text.
        mBtnInCate.setText(mBtnInCate.getText().toString().toUpperCase());
        mBtnContent.setText(mBtnContent.getText().toString().toUpperCase());
        mBtnShare.setText(mBtnShare.getText().toString().toUpperCase());

        mBtnShare.setOnClickListener(this);
        mBtnInCate.setOnClickListener(this);
        mBtnContent.setOnClickListener(this);

        mPager = (ViewPager)findViewById(R.id.pager);
        mPagerAdapter = new TabAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        UnderlinePageIndicator mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setFades(false);

        mPageListenner = new PageListener();
        mIndicator.setOnPageChangeListener(mPageListenner);

        if (getIntent() != null) {
            mVideoInfo = getIntent().getParcelableExtra(Assets.KEY_VIDEO_INFO);
            if (mVideoInfo != null) {
                setCaptionTitle(mVideoInfo.title);
                try {
                    JSONObject data = new JSONObject();
                    data.put(LanaHandler.KEY_IS_LOG_EVENT_DURATION, true);
                    data.put(LanaHandler.KEY_PARAMETER, mVideoInfo.cateId);
                    // The duration flag marks the event as timed, and the category id is passed as
                    // its parameter.
                    mEvent = LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__video_detail_screen__view_video, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                YouTubePlayerSupportFragment playerSupportFragment = new YouTubePlayerSupportFragment();
                fragmentTransaction.add(R.id.youtube_view, playerSupportFragment);
                fragmentTransaction.commit();
                // Initialization reports back through onInitializationSuccess or
                // onInitializationFailure. The video only loads in the success callback, after
                // mVideoInfo is set above.
                playerSupportFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
                mTVViewCount.setText(mVideoInfo.views);
                mTVShareCount.setText(mVideoInfo.post_shares);
                // The screen opens on the content tab, position 1.
                mPager.setCurrentItem(SELECT_CONTENT_TAB,true);

            } else {
                ToastUtils.MoMoShortToastTopPosition(this, "Can't play this video");
                finish();
            }
        } else {
            ToastUtils.MoMoShortToastTopPosition(this, "Can't see this video info");
            finish();
        }
    }

    private TextView mTVViewCount, mTVShareCount;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        }
    }
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Only a fresh player is stored in mPlayer and given the video. A restored player is left
        // as it is.
        if (!wasRestored) {
            mPlayer = youTubePlayer;
            youTubePlayer.loadVideo( extractYTId(mVideoInfo.youtube_link));
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()) {
            vId = matcher.group(1);
        }
        return vId;
    }

    @Override
    public void onClick(View view) {
        int idView = view.getId();
        if (idView == R.id.btnShare) {
            // Shares the page link, not youtube_link.
            shareTextUrl(mVideoInfo.title,mVideoInfo.link);
        } else if (idView == R.id.btnInCate) {
            mPager.setCurrentItem(SELECT_IN_CATE_TAB,true);
        } else if (idView == R.id.btnContent) {
            mPager.setCurrentItem(SELECT_CONTENT_TAB,true);
        }
    }

    /**
     * Ignores null. mVideoInfo is replaced first, so later TabAdapter.getItem calls and sharing
     * use the new video. The same ContentFragment instance the adapter returns then receives the
     * new title and description, followed by the counters and caption.
     */
    public void playVideo(VideoInfo videoInfo) {
        if (videoInfo != null) {
            mVideoInfo = videoInfo;
            if(mPlayer != null) {
                mPlayer.loadVideo(extractYTId(videoInfo.youtube_link));
            } else {
                LogUtils.f("mPlayer is null");
            }

            if (mPagerAdapter.contentFragment != null) {
                mPagerAdapter.contentFragment.setData(videoInfo.title, videoInfo.description);
            }
            mTVViewCount.setText(videoInfo.views);
            mTVShareCount.setText(videoInfo.post_shares);
            setCaptionTitle(mVideoInfo.title);
        }
    }

    /**
     * Logs a share event with the title as its parameter; its returned event is not kept. It then
     * sends plain text, with the title as subject and the link as body, through a chooser.
     */
    private void shareTextUrl(String title, String link) {
        try {
            JSONObject data = new JSONObject();
            data.put(LanaHandler.KEY_PARAMETER, mVideoInfo.title);
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__video_detail_screen__share_video, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, link);

        startActivity(Intent.createChooser(share, "Chia sẻ nội dung"));
    }

    private void setPageSelected(int position) {
        switch (position) {
            case SELECT_IN_CATE_TAB:
                break;

            case SELECT_CONTENT_TAB:
                break;
        }

    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            setPageSelected(position);

        }

    }

    /**
     * Creates one instance of each tab up front, and getItem returns those same instances each
     * time, which is how playVideo reaches contentFragment. Each call first sets arguments holding
     * the current mVideoInfo. getCount is 2, so only positions 0 and 1 are asked for, and any
     * other position would return null.
     */
    private class TabAdapter extends FragmentStatePagerAdapter {
        InCateFragment inCateFragment = new InCateFragment();
        ContentFragment contentFragment = new ContentFragment();
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            BaseFragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putParcelable(Assets.KEY_VIDEO_INFO, mVideoInfo);
            switch (pos) {
                case SELECT_IN_CATE_TAB:
                    inCateFragment.setArguments(bundle);
                    fragment = inCateFragment;
                    break;
                 case SELECT_CONTENT_TAB:
                    contentFragment.setArguments(bundle);
                    fragment = contentFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

    }

    /**
     * Ends the timed event started in onCreate whenever it exists.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mEvent != null ) {
            LanaHandler.endTimeEvent(mEvent);
        }
    }

}
