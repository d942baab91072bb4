/*
 * Shows a paged list of videos for one category and loads further pages as the user scrolls to the
 * bottom. onScroll detects that the footer row is in view and calls getVideosByCateId, which sends
 * a request for mPageNumber through the host activity. The reply arrives in
 * onMessageFromTransporter, which appends the parsed videos to mListVideos, the list the adapter
 * shares, and advances the page. mIsLoading blocks overlapping requests and is cleared by a
 * successful reply or by a five-second timer. The host must be a BaseActivity, and item clicks
 * also require a VideoDetailActivity.
 */
package com.brirolia.wtt.ui.videos.tab;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.VideoCateAdapter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.videos.VideoDetailActivity;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InCateFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Host activity. It is cast to BaseActivity to send requests and show errors, and to
     * VideoDetailActivity to play a clicked video.
     */
    Context mContext;
    private VideoCateAdapter mVideoCateAdapter;
    /**
     * Backing list handed to VideoCateAdapter. Items are only appended, so the adapter is notified
     * after each batch.
     */
    ArrayList<VideoInfo> mListVideos = new ArrayList<>();
    /**
     * Argument that supplies the category id; while it is null, getVideosByCateId finishes the
     * activity instead of loading.
     */
    private VideoInfo mVideoInfo;

    /**
     * Zero-based page to request next. It advances after every successful reply, even one that has
     * no videos.
     */
    private int mPageNumber;
    /**
     * Item count at which the last load was triggered; a new load fires only once the count has
     * changed.
     */
    private int mPreLast;
    /**
     * Volatile because the timer in onScroll clears it from a background thread.
     */
    private volatile boolean mIsLoading = false;
    private LinearLayout mLLProcessBar;

    @Override
    protected void onMessageFromTransporter(int cmdId, long cmdIndex, int statusCode, String error, String resultObj) {
        super.onMessageFromTransporter(cmdId, cmdIndex, statusCode, error, resultObj);
        if (cmdId == Command.GET_VIDEO_BY_CATE_ID || cmdId == Command.GET_TRENDING_VIDEOS) {
            LogUtils.f(resultObj);
            // Status 0 is success. Any other code hides the spinner and shows the error text
            // through the host activity, and leaves mIsLoading for the timer to clear.
            if (statusCode == 0) {
                try {
                    // Expects a JSON array of video objects; this fragment's category id is passed
                    // to buildVideo for each one.
                    JSONArray videosArr = new JSONArray(resultObj);
                    if (videosArr.length() > 0) {
                        for (int i = 0; i < videosArr.length(); i++) {
                            mListVideos.add(VideoInfo.buildVideo(mVideoInfo.cateId, videosArr.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mPageNumber++;
                mIsLoading = false;
                mLLProcessBar.setVisibility(View.GONE);
                mVideoCateAdapter.notifyDataSetChanged();
            } else {
                mLLProcessBar.setVisibility(View.GONE);
                ((BaseActivity) mContext).showSystemError(error);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_in_cate, container, false);
        mContext = getActivity();
        if (getArguments() != null) {
            mVideoInfo = getArguments().getParcelable(Assets.KEY_VIDEO_INFO);
        }

        // Init list view and set footer
        ListView mLVList = (ListView) view.findViewById(R.id.lvList);
        // The footer holds the loading spinner. It is added as non-selectable and before
        // setAdapter, which ListView on older platform versions requires for footers.
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.GONE);
        // The footer counts in totalItemCount, and onScroll uses that count to detect the bottom.
        mLVList.addFooterView(footerView, null, false);
        mLVList.setOnScrollListener(this);

        mVideoCateAdapter = new VideoCateAdapter(mContext, mListVideos);
        mLVList.setAdapter(mVideoCateAdapter);
        mLVList.setOnItemClickListener(this);
        return view;
    }

    /**
     * Get videos by caterogy Id and page number.
     */
    public void getVideosByCateId() {
        // Builds the request body with the page number sent as a string.
        if (mVideoInfo != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("page", String.valueOf(mPageNumber));
                // Category id "-1" selects the trending list, which is sent without a cateId
                // parameter; both replies are handled the same way. The current time in
                // milliseconds is used as the request index.
                if (mVideoInfo.cateId.equals("-1")) {
                    ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_TRENDING_VIDEOS, System.currentTimeMillis(), params);
                } else {
                    params.put("cateId", mVideoInfo.cateId);
                    ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_VIDEO_BY_CATE_ID, System.currentTimeMillis(), params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no category argument there is nothing to load, so the host activity is closed.
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is not selectable, so positions here map directly to entries of mListVideos.
        VideoInfo videoInfo = mListVideos.get(position);
        ((VideoDetailActivity) mContext).playVideo(videoInfo);
        try {
            JSONObject params = new JSONObject();
            // Records an analytics event that carries the video title. A JSON error only skips the
            // event, because playback has already started.
            params.put(LanaHandler.KEY_PARAMETER, videoInfo.title);
            LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_general__video_detail_screen__click_in_category_video, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 10 videos plus the footer give a total of 11. With the first visible row at 5
        // and 6 rows visible, lastItem is 11, so a load is considered. With an empty list the
        // footer alone gives a total of 1, and lastItem 1 differs from the initial mPreLast of 0,
        // so page 0 is requested.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (mPreLast != lastItem) { // to avoid multiple calls for last item
                LogUtils.f("Last");
                mPreLast = lastItem;
                if (!mIsLoading) {
                    LogUtils.f("pageNumber = " + mPageNumber);
                    // The flag and spinner are set after the request is sent; the reply comes back
                    // through onMessageFromTransporter.
                    getVideosByCateId();
                    mIsLoading = true;
                    mLLProcessBar.setVisibility(View.VISIBLE);
                    // Fallback that clears mIsLoading after 5000 ms even if no reply has arrived.
                    // The timer cancels itself after its single run.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mIsLoading = false;
                            timer.cancel();
                        }
                    }, 5000);
                }
            }
        }
    }
}
