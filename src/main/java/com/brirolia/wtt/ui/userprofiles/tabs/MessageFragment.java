/*
 * Shows the signed-in user's private messages one page at a time, and opens a message screen for
 * the tapped row. The view starts empty with a progress footer. onScroll asks for a page each time
 * the bottom row becomes visible at a new position and no request is marked pending, and the
 * transport callback adds the parsed messages to the adapter's list. The page counter, the last
 * bottom position and the loading flag are the state these methods share.
 */
package com.brirolia.wtt.ui.userprofiles.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.MessageAdapter;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.others.MessageDetailActivity;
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

public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private FragmentActivity mContext;
    /**
     * Owned here and shared with mMessageAdapter; it only grows, one page of messages at a time.
     */
    private ArrayList<MessageAdapter.Message> mList;
    private ListView mLVList;
    private TextView mTVMessage;
    /**
     * Page to send next, starting at 0 for each new view. It rises by one after every successful
     * response that leaves the list non-empty.
     */
    private int mPageNumber;
    /**
     * The bottom position that last started a load. It stops the same position from sending more
     * than one request.
     */
    private int mPreLast;
    /**
     * Guards against overlapping requests. A successful response, a failed later page or the
     * 5-second timer resets it.
     */
    private volatile boolean mIsLoading = false;
    private MessageAdapter mMessageAdapter;
    private LinearLayout mLLProcessBar;


    @Override
    protected void onMessageFromTransporter(int commandId, long commandIndex, int code, String message, String result) {
        super.onMessageFromTransporter(commandId, commandIndex, code, message, result);

        // 1033: private message list
        if (commandId == Command.GET_YOUR_MESSAGE) {
            if (code == 0) {
                if (result == null) {
                    LogUtils.f("can't get result response");
                    return;
                } else {
                    try {
                        JSONObject resultObject = new JSONObject(result);

                        // JSONObject.getJSONArray throws JSONException when "pms" is missing or is
                        // not an array, which lands in the catch block below.
                        JSONArray messageArray = resultObject.getJSONArray("pms");
                        if (messageArray == null) {
                            LogUtils.f("No info to display");
                            return;
                        } else {
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject eachObject = messageArray.getJSONObject(i);
                                MessageAdapter.Message msg = MessageAdapter.Message.buildFromJson(eachObject);

                                // Each page is appended after the rows already shown.
                                mList.add(msg);
                            }
                            // Only this branch clears mIsLoading and hides the footer spinner. An
                            // empty first page shows the no-messages text instead and leaves the
                            // flag for the timer.
                            if (mList.size() > 0) {
                                mTVMessage.setVisibility(View.GONE);
                                mLVList.setVisibility(View.VISIBLE);

                                mMessageAdapter.notifyDataSetChanged();

                                mPageNumber++;
                                mIsLoading = false;
                                mLLProcessBar.setVisibility(View.GONE);
                            } else {
                                mTVMessage.setText("Bạn chưa có tin nhắn nào.");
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

                    // end result
                }
            } else if (mList.size() > 0) {
                // A later page failed: the rows loaded stay, the reason shows in the banner, and
                // the end of the list may ask for that page again.
                ((BaseActivity) mContext).showSystemError(message);
                // Setting mPreLast to 0 lets the next scroll callback at the list's end pass the
                // check in onScroll. The page number is unchanged, so the same page is asked for
                // again.
                mPreLast = 0;
                mIsLoading = false;
            } else {
                // Nothing is loaded yet, so the server message replaces the hidden list.
                mTVMessage.setText(message);
                mTVMessage.setVisibility(View.VISIBLE);
                mLVList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_your_message, container, false);

        // Stored as the activity and later cast to BaseActivity to send requests and show errors,
        // so the host must extend it.
        mContext = getActivity();
        mPageNumber = 0;

        mTVMessage = (TextView) view.findViewById(R.id.tvMessage);
        mLVList = (ListView) view.findViewById(R.id.lvList);

        mLVList.setOnItemClickListener(this);

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.VISIBLE);
        // Added as a non-selectable row, so it is counted in totalItemCount but cannot be clicked.
        mLVList.addFooterView(footerView, null, false);

        mTVMessage.setVisibility(View.GONE);
        mLVList.setVisibility(View.VISIBLE);

        // A fresh list and page 0 for each new view, so the first request after a view is
        // recreated asks for the first page again.
        mList = new ArrayList<MessageAdapter.Message>();

        mMessageAdapter = new MessageAdapter(mContext, mList);
        mLVList.setAdapter(mMessageAdapter);

        mLVList.setOnScrollListener(this);

        return view;
    }

    private void getYourMessage() {
        try {
            JSONObject body = new JSONObject();
            // The page number is sent as a string, for example "2" for the third page.
            body.put("page", String.valueOf(mPageNumber));
            body.put("userid", AppUtils.getUserId(mContext));

            ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_YOUR_MESSAGE, System.currentTimeMillis(), body);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // There are no header views, so position indexes mList directly.
        MessageAdapter.Message msgObj = mList.get(position);
        Intent intent = new Intent(mContext, MessageDetailActivity.class);
        intent.putExtra(Assets.KEY_MESSAGE_OBJ, msgObj);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list still has the footer row, so 0 + 1 == 1 holds on the first layout and
        // requests page 0. Later, with 15 messages, it holds when the visible range ends at 16.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount
                && mPreLast != (firstVisibleItem + visibleItemCount)) {
            LogUtils.f("Last");
            // Updated even when a request is pending, so a bottom reached during loading does not
            // start one later unless the position changes.
            mPreLast = firstVisibleItem + visibleItemCount;
            if (!mIsLoading) {
                LogUtils.f("pageNumber = " + mPageNumber);
                getYourMessage();
                // The flag is set after the request is sent and is cleared by a success, by a
                // failed later page, or by the timer below.
                mIsLoading = true;
                mLLProcessBar.setVisibility(View.VISIBLE);
                // allow another load after 5 seconds even without a response
                Timer timer = new Timer();
                // Runs once after 5000 ms on the timer's thread; the volatile flag makes that
                // write visible to the UI thread.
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
