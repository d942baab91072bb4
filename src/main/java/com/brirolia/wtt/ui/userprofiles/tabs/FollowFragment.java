/*
 * Shows a paged list of threads the signed-in user follows, and opens a thread's detail screen
 * when a row is tapped. onCreateView builds an empty list with a progress footer but sends no
 * request. onScroll asks for the next page whenever the last row comes into view, and at first
 * that row is the footer alone. onMessageFromTransporter adds each page's threads to the list the
 * adapter shows. mPageNumber, mPreLast and mIsLoading link the two: a page is asked for only when
 * the bottom position has changed and no request is marked pending.
 */
package com.brirolia.wtt.ui.userprofiles.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.YourPostAdapter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private YourPostAdapter mYourPostAdapter;
    private Context mContext;
    private ListView mLVList;
    /**
     * The same list object is handed to the adapter, so rows added here show up once
     * notifyDataSetChanged is called.
     */
    private ArrayList<ThreadMessage> mList;
    private TextView mTVMessage;
    /**
     * Zero-based page to send in the next request. It rises after each successful response that
     * leaves the list non-empty, so a later page that brings no rows still moves it on.
     */
    private int mPageNumber;
    /**
     * Bottom position (first visible index plus visible count) that last started a load. Repeated
     * scroll callbacks at the same bottom therefore send only one request.
     */
    private int mPreLast;
    /**
     * True while a request is pending. A successful response, a failed later page or the 5-second
     * timer clears it.
     */
    private volatile boolean mIsLoading = false;
    private LinearLayout mLLProcessBar;


    @Override
    protected void onMessageFromTransporter(int commandId, long commandIndex, int code, String message, String result) {
        super.onMessageFromTransporter(commandId, commandIndex, code, message, result);

        // 1018: followed thread list
        if (commandId == Command.GET_SUBSCRIBE_THREAD) {
            // Any non-zero code goes to the error branches below, which show the server's message.
            if (code == 0) {
                if (result == null) {
                    LogUtils.f("can't get result response");
                    return;
                } else {
                    try {
                        JSONObject resultObject = new JSONObject(result);

                        JSONArray threadArray = resultObject.getJSONArray("threads");
                        if (threadArray == null) {
                            LogUtils.f("No info to display");
                            return;
                        } else {
                            for (int i = 0; i < threadArray.length(); i++) {
                                JSONObject eachObject = threadArray.getJSONObject(i);

                                ThreadMessage threadMessage = ThreadMessage.buildFromJson(eachObject);

                                // Rows are appended and never replaced, so mList holds every page
                                // received since the view was created.
                                mList.add(threadMessage);
                            }
                            // The paging steps run only when the list has rows. If the first page
                            // is empty, the empty-state text replaces the list and mIsLoading
                            // stays set until the timer clears it.
                            if (mList.size() > 0) {
                                mTVMessage.setVisibility(View.GONE);
                                mLVList.setVisibility(View.VISIBLE);

                                mYourPostAdapter.notifyDataSetChanged();

                                mPageNumber++;
                                mIsLoading = false;
                                mLLProcessBar.setVisibility(View.GONE);
                            } else {
                                mTVMessage.setText("Bạn chưa theo dõi bài viết nào.");
                                mTVMessage.setVisibility(View.VISIBLE);
                                mLVList.setVisibility(View.GONE);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        mTVMessage.setText("Dữ liệu trả về không hợp lệ.");
                        mTVMessage.setVisibility(View.VISIBLE);
                        mLVList.setVisibility(View.GONE);
                    }
                }// end result
            } else if (mList.size() > 0) {
                // A later page failed: the rows loaded stay, the reason shows in the banner, and
                // the end of the list may ask for that page again.
                ((BaseActivity) mContext).showSystemError(message);
                // Clearing mPreLast lets the same bottom position pass the check in onScroll
                // again. The next callback at the end then asks for the failed page once more,
                // because mPageNumber was not raised.
                mPreLast = 0;
                mIsLoading = false;
            } else {
                // With nothing loaded yet, the error text replaces the list; mIsLoading is left
                // for the timer to clear.
                mTVMessage.setText(message);
                mTVMessage.setVisibility(View.VISIBLE);
                mLVList.setVisibility(View.GONE);
            }
        }


    }// end

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_your_follow, container, false);

        // The host must be a BaseActivity, because getFollowPost and the error branch cast
        // mContext to it.
        mContext = getActivity();
        mPageNumber = 0;

        mTVMessage = (TextView) view.findViewById(R.id.tvMessage);
        mLVList = (ListView) view.findViewById(R.id.lvList);

        mLVList.setOnItemClickListener(this);

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.VISIBLE);
        // The footer counts in the totalItemCount that onScroll receives: with 20 threads loaded,
        // the end is reached when first visible plus visible count equals 21.
        mLVList.addFooterView(footerView, null, false);

        mTVMessage.setVisibility(View.GONE);
        mLVList.setVisibility(View.VISIBLE);


        mList = new ArrayList<ThreadMessage>();


        mYourPostAdapter = new YourPostAdapter(mContext, mList);
        mLVList.setAdapter(mYourPostAdapter);

        mLVList.setOnScrollListener(this);

        return view;
    }

    private void getFollowPost() {
        try {

            JSONObject body = new JSONObject();
            body.put("userid", AppUtils.getUserId(mContext));
            // The page goes as a decimal string, for example "0" for the first request. The
            // current time serves as the command index.
            body.put("page", String.valueOf(mPageNumber));

            ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_SUBSCRIBE_THREAD, System.currentTimeMillis(), body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        if (mList != null) {
            // With no header views, position maps directly to mList; the footer was added as not
            // selectable, so it does not reach this code.
            ThreadMessage threadMessage = mList.get(position);

            Intent intent = new Intent(mContext, DetailActivity.class);

            Bundle bundle = new Bundle();
            bundle.putParcelable(Assets.KEY_THREAD_MESSAGE, threadMessage);
            bundle.putString(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_FOLLOW_PROFILE);

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last adapter row, footer included, is on screen. On an empty list the
        // footer alone gives 0 + 1 == 1, which is how the first page gets requested.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount
                && mPreLast != (firstVisibleItem + visibleItemCount)) {
            LogUtils.f("Last");
            // Recorded before the loading check, so reaching the bottom while a request is pending
            // does not trigger again until the position changes.
            mPreLast = firstVisibleItem + visibleItemCount;
            if (!mIsLoading) {
                LogUtils.f("pageNumber = " + mPageNumber);
                getFollowPost();
                mIsLoading = true;
                mLLProcessBar.setVisibility(View.VISIBLE);
                // allow another load after 5 seconds even without a response
                Timer timer = new Timer();
                // The task runs on the timer's own thread, which is why mIsLoading is volatile;
                // cancelling inside run ends that thread after its single task.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mIsLoading = false;
                        timer.cancel();
                    }
                }, 5000L);
            }
        }
    }
}
