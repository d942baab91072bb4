/*
 * Shows featured categories in a grid, filled by a FEATURE_HOME request whose JSON reply carries a
 * "forumhome" array. Each successful reply is cached under "filter_result", and the cache is
 * displayed before each request so the grid fills without waiting. Pull-to-refresh sends the
 * request again; a tap logs an analytics event and opens the sub-filter screen for that entry.
 * mThreadMessages is shared with the adapter and refilled in place by displayData.
 */
package com.brirolia.wtt.ui.home.catetab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.FilterAdapter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.cate.SubFilterActivity;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private FilterAdapter mFilterAdapter;
    private Context mContext;
    /**
     * Index of the latest FEATURE_HOME request. Each refresh takes a new one, so only the newest
     * reply is displayed.
     */
    private long mCmdIndex;
    ArrayList<ThreadMessage> mThreadMessages;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Single fixed cache key, so only the last successful reply is kept.
     */
    public static final String PREFIX_FILTER = "filter_result";

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);

        if (cmdType == Command.FEATURE_HOME && mCmdIndex == cmdIndex) {
            if (status == LanaMessage.STATUS_OK) {
                // A null result is only logged; the cache and the grid keep their previous
                // content.
                if (result == null) {
                    LogUtils.f("can't get result response");
                } else {
                    PrefsUltis.saveToPrefs(mContext, PREFIX_FILTER, result);
                    displayData(result);
                }
            } else {
                // Failures are logged and shown through the host BaseActivity, while the grid
                // keeps any cached entries.
                LogUtils.f(message);
                ((BaseActivity) mContext).showSystemError(message);

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        // Set first, because getFeatureHome and the adapter use it; it is the host activity and
        // gets cast to BaseActivity when requests are sent.
        mContext = getActivity();

        mSwipeRefreshLayout =  (SwipeRefreshLayout) view.findViewById(R.id.lvRefreshList);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_color,
                R.color.green_color,
                R.color.green_color,
                R.color.green_color);

        GridView mGVFilter = (GridView) view.findViewById(R.id.gvFilter);
        mThreadMessages = new ArrayList<>();

        // The adapter gets this same list object, so displayData changes it in place and only has
        // to notify.
        mFilterAdapter = new FilterAdapter(mContext, mThreadMessages);
        mGVFilter.setAdapter(mFilterAdapter);
        mGVFilter.setOnItemClickListener(this);

        // Called after the adapter exists, because cached data is displayed synchronously inside
        // it.
        getFeatureHome();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mThreadMessages != null) {
            // position indexes mThreadMessages directly, which is the list the grid draws from.
            ThreadMessage threadMessage = mThreadMessages.get(position);

            try {
                JSONObject data = new JSONObject();
                data.put(LanaHandler.KEY_PARAMETER, threadMessage.categoryName);
                LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_forum__featured_screen__view_featured_category, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Started after the analytics attempt, so a JSON error there does not stop navigation.
            Intent intent = new Intent(mContext, SubFilterActivity.class);
            intent.putExtra(Assets.KEY_THREAD_MESSAGE, threadMessage);
            startActivity(intent);
        }
    }

    private void getFeatureHome() {
        loadFeatureHomeCache();

        // FEATURE_HOME is sent with an empty JSON body.
        JSONObject jsonObject = new JSONObject();

        // The new index is taken before sending, so that onMessageFromTransporter can match the
        // reply to this request.
        mCmdIndex = Command.getNextCmdIndex();

        ((BaseActivity) mContext).sendRequestToService(mContext, Command.FEATURE_HOME, mCmdIndex, jsonObject);
    }

    private void loadFeatureHomeCache() {
        String cacheData = PrefsUltis.loadFromPrefs(mContext,
                PREFIX_FILTER, "");
        if (cacheData != null && !cacheData.equals("")) {
            displayData(cacheData);
        }
    }

    /**
     * Expects a JSON object. Without a "forumhome" array it returns early and the grid keeps its
     * items; {"forumhome":[]} clears the grid.
     */
    private void displayData(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            JSONArray forumHomes = jsonObject.optJSONArray("forumhome");

            if (forumHomes == null) {
                LogUtils.f("No info to display");
                return;
            }

            // Cleared before parsing. If an entry throws partway through, the list stays partly
            // filled.
            mThreadMessages.clear();
            for (int i = 0; i < forumHomes.length(); i++) {
                ThreadMessage threadMessage = (ThreadMessage.buildFromJson(forumHomes.getJSONObject(i)));
                mThreadMessages.add(threadMessage);
            }

            if (mFilterAdapter != null)
                mFilterAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
            // Notifies even on failure, so the grid matches the cleared or partly filled list.
            if (mFilterAdapter != null)
                mFilterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped by a fixed timer, not by the reply; no other code in this
        // fragment turns it off.
        setTimeOut();
        reloadData();
    }
    private void setTimeOut(){
        // new Handler() binds to the calling thread's looper. onRefresh runs on the UI thread, so
        // the callback runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 4000 ms after the pull, so the indicator shows for four seconds however
                // long the response takes.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 4000);
    }
    /**
     * Same path as the first load: shows the cache, then sends a fresh request.
     */
    public void reloadData() {
        getFeatureHome();
    }
}
