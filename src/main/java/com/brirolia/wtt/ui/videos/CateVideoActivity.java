/*
 * Shows a paged list of videos for one category and loads more pages as the user scrolls to the
 * bottom. onCreate reads the category id and title from the intent, then wires a footer spinner,
 * an adapter over mListVideos, and the scroll and click listeners. When onScroll sees the last
 * row, which may be the footer, it calls getVideosByCateId to request page mPageNumber.
 * onMessageFromTransporter parses the reply into VideoInfo entries, appends them to the shared
 * list, advances the page and refreshes the adapter. Clicking a row opens VideoDetailActivity with
 * that entry.
 */
package com.brirolia.wtt.ui.videos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.VideoCateAdapter;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateVideoActivity extends BackBaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Backing list shared with VideoCateAdapter. Replies append to it and onItemClick indexes it,
     * and nothing here replaces or clears it.
     */
    private ArrayList<VideoInfo> mListVideos = new ArrayList<VideoInfo>();
    private VideoCateAdapter mVideoCateAdapter;
    /**
     * Blocks a second request while one is pending. It is set in onScroll and cleared by a
     * STATUS_OK reply or by the 5-second timer, which runs on a Timer thread, hence volatile.
     */
    private volatile boolean mIsLoading = false;
    /**
     * Next page to request. It starts at 0 and is sent as a string.
     */
    private int mPageNumber;
    private LinearLayout mLLProcessBar;
    private String mCateId;
    /**
     * lastItem at the last triggered load. With 10 rows plus the footer, the total is 11. Reaching
     * lastItem 11 loads and records 11, and after 10 more rows arrive the next load waits for
     * lastItem 21. An empty page leaves the total unchanged, so no further load follows.
     */
    private int mPreLast;

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
        if (cmdType == Command.GET_VIDEO_BY_CATE_ID) {
            if (status == LanaMessage.STATUS_OK) {
                // A JSONException stops at the failing element, and the entries appended before it
                // stay in the list.
                try {
                    final JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Every entry is tagged with this screen's category id.
                            VideoInfo videoInfo = VideoInfo.buildVideo(mCateId, jsonObject);
                            mListVideos.add(videoInfo);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The page advances on every status 0, including an empty array or a JSON parse
                // failure, so the next request asks for the following page.
                mPageNumber++;
                mIsLoading = false;
                mLLProcessBar.setVisibility(View.GONE);
                mVideoCateAdapter.notifyDataSetChanged();
            } else {
                mLLProcessBar.setVisibility(View.GONE);
                showSystemError(message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cate_video);
        ListView mLVList = (ListView) findViewById(R.id.lvList);
        View footerView = getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.GONE);
        // A non-selectable footer gets no item clicks. With no header view, click position
        // indexes mListVideos directly.
        mLVList.addFooterView(footerView, null, false);
        if (getIntent() != null) {
            String title = getIntent().getStringExtra("title");
            if (title != null) {
                setCaptionTitle(title);
            }

            mCateId = getIntent().getStringExtra("catId");
        }
        mLVList.setOnScrollListener(this);
        mVideoCateAdapter = new VideoCateAdapter(this, mListVideos);
        mLVList.setAdapter(mVideoCateAdapter);
        mLVList.setOnItemClickListener(this);
    }

    private void getVideosByCateId() {
        // Without a category id the screen closes. The current time is used as the request index.
        if (mCateId != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("page", String.valueOf(mPageNumber));
                jsonObject.put("cateId", mCateId);
                sendRequestToService(this, Command.GET_VIDEO_BY_CATE_ID, System.currentTimeMillis(), jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.finish();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra(Assets.KEY_VIDEO_INFO, mListVideos.get(position));
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer counts in totalItemCount, so a list holding only the footer gives lastItem 1
        // of 1, which requests page 0. No other method here sends the first request.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (mPreLast != lastItem) { //to avoid multiple calls for last item
                LogUtils.f("Last");
                mPreLast = lastItem;
                if (!mIsLoading) {
                    LogUtils.f("pageNumber = " + mPageNumber);
                    getVideosByCateId();
                    mIsLoading = true;
                    mLLProcessBar.setVisibility(View.VISIBLE);
                    // Clears the flag after 5 seconds even with no reply, then cancels its own
                    // Timer so the thread ends.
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
