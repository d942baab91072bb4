/*
 * Lists the signed-in user's own threads page by page, and opens a thread's detail screen on tap.
 * onCreateView sets up an empty list with a footer spinner and sends nothing. The first page is
 * requested by onScroll when the footer, the only row, is laid out. Each response is parsed in
 * onMessageFromTransporter and appended, and the page counter then advances. A new page is
 * requested only when the visible bottom reaches a new end position while no load is marked
 * pending; a 5-second timer also clears that mark.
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

public class PostFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private YourPostAdapter mYourPostAdapter;
    private Context mContext;
    private ListView mLVList;
    /**
     * Backing list for mYourPostAdapter; every parsed page is added to the end of it.
     */
    private ArrayList<ThreadMessage> mList;
    private TextView mTVMessage;
    /**
     * Next zero-based page to request. It is reset to 0 in onCreateView and raised by one after
     * each successful, non-empty-list response.
     */
    private int mPageNumber;
    /**
     * End position (first visible plus visible count) that last started a load, kept so that
     * scroll callbacks at that same end do not repeat the request.
     */
    private int mPreLast;
    /**
     * Stops duplicate requests while one is in flight. A success, a failed later page or the
     * 5-second timer clears it.
     */
    private volatile boolean mIsLoading = false;
    private LinearLayout mLLProcessBar;


    @Override
    protected void onMessageFromTransporter(int commandId, long commandIndex, int code, String message, String result) {
        super.onMessageFromTransporter(commandId, commandIndex, code, message, result);

        // 1032: the user's own posts
        if (commandId == Command.GET_YOUR_THREAD) {
            // A non-zero code means failure; the branches below choose between a banner and the
            // message text depending on whether rows are already shown.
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
                            // Each array element becomes one ThreadMessage; an element that fails
                            // to parse throws JSONException into the catch block.
                            for (int i = 0; i < threadArray.length(); i++) {
                                JSONObject eachObject = threadArray.getJSONObject(i);
                                ThreadMessage threadMessage = ThreadMessage.buildFromJson(eachObject);

                                mList.add(threadMessage);
                            }
                            // With rows present the page is counted and loading ends. With no rows
                            // at all the empty-state text is shown, and mIsLoading stays set until
                            // the timer clears it.
                            if (mList.size() > 0) {
                                mTVMessage.setVisibility(View.GONE);
                                mLVList.setVisibility(View.VISIBLE);

                                mYourPostAdapter.notifyDataSetChanged();

                                // This counts even a later page that brought no threads, as long
                                // as earlier rows exist.
                                mPageNumber++;
                                mIsLoading = false;
                                mLLProcessBar.setVisibility(View.GONE);
                            } else {
                                mTVMessage.setText("Bạn chưa có bài viết nào.");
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
                // Resetting mPreLast lets a callback at the same end position ask again for the
                // page that failed.
                mPreLast = 0;
                mIsLoading = false;
            } else {
                // No rows yet, so the error text is shown in place of the list.
                mTVMessage.setText(message);
                mTVMessage.setVisibility(View.VISIBLE);
                mLVList.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_your_post, container, false);

        // The host activity must be a BaseActivity, because later requests and error banners cast
        // to it.
        mContext = getActivity();
        mPageNumber = 0;

        mTVMessage = (TextView) view.findViewById(R.id.tvMessage);
        mLVList = (ListView) view.findViewById(R.id.lvList);

        mLVList.setOnItemClickListener(this);

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.VISIBLE);
        // The footer is counted in totalItemCount and is not selectable: with 10 threads, onScroll
        // sees 11 items in total.
        mLVList.addFooterView(footerView, null, false);

        mTVMessage.setVisibility(View.GONE);
        mLVList.setVisibility(View.VISIBLE);

        // Each new view starts with an empty list, and the adapter keeps a reference to this same
        // object.
        mList = new ArrayList<ThreadMessage>();

        mYourPostAdapter = new YourPostAdapter(mContext, mList);
        mLVList.setAdapter(mYourPostAdapter);

        mLVList.setOnScrollListener(this);

        return view;
    }

    private void getYourPost() {
        try {

            JSONObject body = new JSONObject();
            // The page is sent as a string, for example "0" for the first call.
            body.put("page", String.valueOf(mPageNumber));
            body.put("userid", AppUtils.getUserId(mContext));

            ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_YOUR_THREAD, System.currentTimeMillis(), body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        if (mList != null) {
            // Position matches the mList index because no header views are added; the footer is
            // not selectable.
            ThreadMessage threadMessage = mList.get(position);

            Intent intent = new Intent(mContext, DetailActivity.class);

            Bundle bundle = new Bundle();
            bundle.putParcelable(Assets.KEY_THREAD_MESSAGE, threadMessage);
            // The source value marks the detail screen as opened from the user's own profile.
            bundle.putString(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_ME_PROFILE);

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Holds only when the last row on screen is the last adapter row. For an empty list that
        // is the footer (0 + 1 == 1), which triggers page 0.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount
                && mPreLast != (firstVisibleItem + visibleItemCount)) {
            LogUtils.f("Last");
            // Set before checking mIsLoading, so an end position reached during a pending request
            // is not retried until scrolling changes it.
            mPreLast = firstVisibleItem + visibleItemCount;
            if (!mIsLoading) {
                LogUtils.f("pageNumber = " + mPageNumber);
                getYourPost();
                mIsLoading = true;
                // The footer spinner stays visible until a successful response with rows hides it.
                mLLProcessBar.setVisibility(View.VISIBLE);
                // allow another load after 5 seconds even without a response
                Timer timer = new Timer();
                // The task runs once after 5000 ms on the timer's own thread and then cancels the
                // timer; mIsLoading is volatile because this thread writes it.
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
