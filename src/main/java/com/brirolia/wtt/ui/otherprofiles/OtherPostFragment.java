/*
 * Lists the threads posted by another user, who is given by id and name in the fragment arguments,
 * and loads them page by page as the list is scrolled to its end. onScroll starts a request
 * through getOtherPost when the last row comes into view and sets mIsLoading.
 * onMessageFromTransporter parses each reply into ThreadMessage rows appended to mList, advances
 * mPageNumber and clears the flag, and a Timer also clears the flag after five seconds. Tapping a
 * row logs an event with the user name and opens DetailActivity for that thread.
 */
package com.brirolia.wtt.ui.otherprofiles;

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
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherPostFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Rows shown by the adapter. Each page reply is appended, so rows appear in page order
     * starting from page 0.
     */
    private ArrayList<ThreadMessage> mList;
    private YourPostAdapter mYourPostAdapter;
    private ListView mLVList;

    private Context mContext;

    /**
     * Zero-based page to request next. It is incremented only after a reply that leaves the list
     * non-empty.
     */
    private int mPageNumber;

    /**
     * The lastItem value at the last end-of-list trigger. It is kept so the same end position does
     * not send a new request on every scroll callback.
     */
    private int mPreLast;

    private String mUserId = "";

    private String mUserName = "";

    private TextView mTVMessage;

    /**
     * Written from the UI thread and from the Timer's thread. volatile makes each thread see the
     * other's write.
     */
    private volatile boolean mIsLoading = false;

    private LinearLayout mLLProcessBar;

    @Override
    protected void onMessageFromTransporter(int cmdId, long cmdIndex,
                                            int err, String reason, String result) {
        super.onMessageFromTransporter(cmdId, cmdIndex, err, reason, result);
        // Replies are matched only by command, not by index, so every GET_YOUR_THREAD reply that
        // reaches this fragment is appended.
        if (cmdId == Command.GET_YOUR_THREAD) {
            if (err == 0) {
                if (result == null) {
                    LogUtils.f("can't get result response");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply without a threads array makes getJSONArray throw JSONException, and
                    // the catch below then shows the invalid-data message.
                    JSONArray array = json.getJSONArray("threads");
                    if (array == null) {
                        LogUtils.f("No info to display");
                        return;
                    }
                    ThreadMessage threadMessage;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        threadMessage = ThreadMessage.buildFromJson(object);
                        mList.add(threadMessage);
                    }
                    // The check is on the whole list, so a later page that adds no rows still
                    // advances the page number. Only an empty first reply shows the no-posts text,
                    // and in that case mIsLoading is left for the timer to clear.
                    if (mList.size() > 0) {
                        mTVMessage.setVisibility(View.GONE);
                        mLVList.setVisibility(View.VISIBLE);
                        mYourPostAdapter.notifyDataSetChanged();
                        mPageNumber++;
                        mIsLoading = false;
                        mLLProcessBar.setVisibility(View.GONE);
                    } else {
                        mTVMessage.setText("Chưa có bài viết nào.");
                        mTVMessage.setVisibility(View.VISIBLE);
                        mLVList.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mTVMessage.setText("Dữ liệu trả về không hợp lệ.");
                    mTVMessage.setVisibility(View.VISIBLE);
                    mLVList.setVisibility(View.GONE);
                }
            } else if (mList.size() > 0) {
                // A later page failed: the rows loaded stay, the reason shows in the banner, and
                // the end of the list may ask for that page again.
                ((BaseActivity) mContext).showSystemError(reason);
                mPreLast = 0;
                mIsLoading = false;
            } else {
                // A server error on the first page replaces the list with the reason text.
                mTVMessage.setText(reason);
                mTVMessage.setVisibility(View.VISIBLE);
                mLVList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_your_post, container,
                false);

        // Without arguments both fields keep the empty string, and the request is sent with an
        // empty user id.
        if (getArguments() != null) {
            mUserId = getArguments().getString(Assets.KEY_USER_ID);
            mUserName = getArguments().getString(Assets.KEY_USER_NAME);
        }

        mContext = getActivity();

        // Paging restarts at 0 each time the view is created, and a fresh list and adapter are
        // built below.
        mPageNumber = 0;

        mTVMessage = (TextView) rootView.findViewById(R.id.tvMessage);

        mLVList = (ListView) rootView.findViewById(R.id.lvList);
        mLVList.setOnItemClickListener(this);

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.VISIBLE);
        // The footer holds the progress spinner and is added as non-selectable.
        mLVList.addFooterView(footerView, null, false);

        mTVMessage.setVisibility(View.GONE);
        mLVList.setVisibility(View.VISIBLE);

        mList = new ArrayList<ThreadMessage>();
        mYourPostAdapter = new YourPostAdapter(mContext, mList);
        mLVList.setAdapter(mYourPostAdapter);

        mLVList.setOnScrollListener(this);

        return rootView;
    }

    private void getOtherPost() {
        try {
            JSONObject params = new JSONObject();
            // The page is sent as a string, for example "2" for the third page.
            params.put("page", String.valueOf(mPageNumber));
            params.put("userid", mUserId);

            ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_YOUR_THREAD, System.currentTimeMillis(), params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (mList != null) {
            try {
                JSONObject data = new JSONObject();
                data.put(LanaHandler.KEY_PARAMETER, mUserName);
                LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_general__other_user_profile_screen__view_post, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The position indexes mList directly.
            ThreadMessage message = mList.get(position);
            Intent intent = new Intent(mContext, DetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable(Assets.KEY_THREAD_MESSAGE, message);
            bundle.putString(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_OTHER_PROFILE);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // With 8 rows plus the footer, firstVisibleItem 5 and visibleItemCount 4 give lastItem 9,
        // which equals totalItemCount 9, so the end has been reached. When only the footer is
        // present, 0 + 1 equals a total of 1, and that is how page 0 gets requested.
        int lastItem = firstVisibleItem + visibleItemCount;
        if ((lastItem == totalItemCount)) {
            if (mPreLast != lastItem) {
                LogUtils.f("Last");
                mPreLast = lastItem;
                // mIsLoading blocks a second request while one is pending. It is cleared by a
                // successful non-empty reply, a failed later page or the timer below.
                if (!mIsLoading) {
                    LogUtils.f("pageNumber = " + mPageNumber);
                    getOtherPost();
                    mIsLoading = true;
                    // The footer spinner stays visible until a non-empty reply hides it.
                    mLLProcessBar.setVisibility(View.VISIBLE);

                    // release the loading lock after 5 seconds in case no response arrives
                    Timer timer = new Timer();
                    // The timer runs on its own thread and only clears the flag, without touching
                    // any views, then cancels itself. It leaves mPreLast unchanged, so the next
                    // request needs a different lastItem value.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            mIsLoading = false;
                            timer.cancel();
                        }
                    }, 5 * 1000);
                }
            }
        }

    }

}
