/*
 * Shows one forum's hot threads as a paged list that grows as the user reaches its end.
 * onCreateView reads the forum id, asks for page 0 through the host BaseActivity and builds the
 * list. onMessageFromTransporter accepts only the reply whose index matches the latest request,
 * then appends its threads and moves the page on. onScroll asks for the next page when the end
 * comes into view, guarded by mPreLast and mIsLoading. Pull-to-refresh clears the list and starts
 * again from page 0, and mCmdType and mTab choose the command sent and the tab handed to the
 * detail screen.
 */
package com.brirolia.wtt.ui.cate.filtertab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.cate.SubFilterActivity;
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

public class FilterHotFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	private ListView mLVList;
	private YourPostAdapter mSubFilterAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mTVMessage;
	private Context mContext;
	private ArrayList<ThreadMessage> mList;
	/**
	 * Zero-based page to request next; it rises by one after each reply that leaves rows in the
	 * list and goes back to 0 in reloadData.
	 */
	private int mPageNumber;
	private int mForumId;
	private LinearLayout mLLProcessBar;
	/**
	 * Item total at which the end of the list last triggered a load, so resting at that same end
	 * does not trigger again.
	 */
	private int mPreLast;
	/**
	 * Volatile because the Timer in onScroll clears it from its own thread, while replies clear it
	 * on the UI thread.
	 */
	private volatile boolean mIsLoading = false;
	/**
	 * Index of the latest request; a reply carrying any other index, such as one sent before a
	 * reload, is ignored.
	 */
	private long mCmdIndex;
	// The command and tab of this list; FilterChonFragment lists command 1035 as tab 3.
	int mCmdType = Command.HOTTEST_THREADS;
	int mTab = SubFilterActivity.SELECT_HOT_TAB;

	@Override
	protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status,
			String message, String result) {
		super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
		if (cmdType == mCmdType && cmdIndex == mCmdIndex) {
			LogUtils.f("Result hot");
			if (mSwipeRefreshLayout != null)
				mSwipeRefreshLayout.setRefreshing(false);
			if (status == LanaMessage.STATUS_OK) {
				if (result == null) {
					LogUtils.f("can't get result response");
				} else {
					JSONArray data;
					try {
						data = new JSONArray(result);
						ThreadMessage threadMessage;
						for (int i = 0; i < data.length(); i++) {
							threadMessage = ThreadMessage.buildFromJson(data.getJSONObject(i));
							mList.add(threadMessage);
						}
						// mList.size() counts every row so far, not just this page, so a later
						// page with no elements still takes this branch and advances the page;
						// only an empty first page shows the no-posts text.
						if (mList.size() > 0) {
							mTVMessage.setVisibility(View.GONE);
							mLVList.setVisibility(View.VISIBLE);
							mSubFilterAdapter.notifyDataSetChanged();
							mPageNumber++;
							mIsLoading = false;
							mLLProcessBar.setVisibility(View.GONE);
						} else {
							// mIsLoading is not cleared here, so only the 5-second timer in
							// onScroll lets another load start.
							mTVMessage.setText("Không có bài viết nào");
							mTVMessage.setVisibility(View.VISIBLE);
							mLVList.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mTVMessage.setText("Dữ liệu trả về không hợp lệ.");
						mTVMessage.setVisibility(View.VISIBLE);
						mLVList.setVisibility(View.GONE);
					}
				}
			} else if (mList.size() > 0) {
				// A later page failed: the rows loaded stay, the reason shows in the banner, and
				// the end of the list may ask for that page again.
				((BaseActivity) mContext).showSystemError(message);
				mPreLast = 0;
				mIsLoading = false;
			} else {
				mTVMessage.setText(message);
				mTVMessage.setVisibility(View.VISIBLE);
				mLVList.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_filter_new, container, false);

		mContext = getActivity();
		mPageNumber = 0;

		// A forum id of 0 returns the bare layout before any listener is attached, so the scroll
		// and refresh handlers do not run for it.
		if (getArguments() != null) {
			mForumId = getArguments().getInt(Assets.KEY_FORUM_ID);
			if (mForumId == 0) {
				return rootView;
			}
			// onScroll skips its own request while mPageNumber is 0, so this first page is not
			// asked for twice.
			getHotestThreads();
		}
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.lvRefreshList);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mSwipeRefreshLayout.setColorSchemeResources(R.color.green_color, R.color.green_color
				, R.color.green_color, R.color.green_color);

		mTVMessage = (TextView) rootView.findViewById(R.id.tvMessage);
		mLVList = (ListView) rootView.findViewById(R.id.lvList);
		mLVList.setOnItemClickListener(this);

		LayoutInflater vi = getActivity().getLayoutInflater();
		View view = vi.inflate(R.layout.layout_progressbar_footer, null);
		mLLProcessBar = (LinearLayout) view.findViewById(R.id.ll_progressbar_circle);
		mLLProcessBar.setVisibility(View.VISIBLE);
		// Added as not selectable, so taps on the footer do not reach onItemClick and positions
		// there index mList.
		mLVList.addFooterView(view, null, false);

		mTVMessage.setVisibility(View.GONE);
		mLVList.setVisibility(View.VISIBLE);

		mList = new ArrayList<ThreadMessage>();
		mSubFilterAdapter = new YourPostAdapter(mContext, mList);
		mLVList.setAdapter(mSubFilterAdapter);

		mLVList.setOnScrollListener(this);
		return rootView;
	}

	/**
	 * Every value is sent as a string, 20 rows per page. A fresh command index is stored before
	 * sending, so only this call's reply passes the check in onMessageFromTransporter.
	 */
	public void getHotestThreads() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("forumid", String.valueOf(mForumId));
			jsonObject.put("page", String.valueOf(mPageNumber));
			jsonObject.put("perpage", "20");
			mCmdIndex = Command.getNextCmdIndex();
			((BaseActivity) mContext).sendRequestToService(mContext,
					mCmdType, mCmdIndex, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mList != null) {
			ThreadMessage threadMessage = mList.get(position);
			// Only rows with postType 0 open the detail screen; taps on other rows do nothing.
			if (threadMessage.postType == 0) {
				Intent intent = new Intent(mContext, DetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable(Assets.KEY_THREAD_MESSAGE, threadMessage);
				bundle.putString(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_FEATURED);
				bundle.putInt(Assets.KEY_BUNDLE_POSITION, position);
				bundle.putInt(Assets.KEY_BUNDLE_TAB, mTab);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int topRowVerticalPosition = (mLVList == null || mLVList.getChildCount() == 0) ?
				0 : mLVList.getChildAt(0).getTop();
		mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 &&
				topRowVerticalPosition >= 0);
		// totalItemCount includes the footer: with 20 rows the end is at 21, for example
		// firstVisibleItem 12 plus 9 visible, and after the next page it moves to 41, so mPreLast
		// no longer matches.
		int lastItem = firstVisibleItem + visibleItemCount;

		if (lastItem == totalItemCount) {
			if (mPreLast != lastItem) {
				LogUtils.f("Last hot");
				mPreLast = lastItem;
				if (!mIsLoading) {
					LogUtils.f("pageNumber = " + mPageNumber);
					// the first page is requested from onCreateView
					if (mPageNumber > 0) {
						getHotestThreads();
					}
					// Set even when page 0 is skipped, because that request is already pending;
					// the timer clears the flag after 5000 ms whether or not a reply came, then
					// cancels itself.
					mIsLoading = true;
					mLLProcessBar.setVisibility(View.VISIBLE);
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							mIsLoading = false;
							timer.cancel();
						}
					}, 5000);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// The spinner stops after 4 seconds even without a reply; an earlier reply stops it
		// itself.
		setTimeOut();
		reloadData();
	}

	private void setTimeOut() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, 4 * 1000);
	}

	/**
	 * The new request replaces mCmdIndex, so a reply still pending for an older page is dropped
	 * when it arrives.
	 */
	public void reloadData() {
		mPageNumber = 0;
		mList.clear();
		mSubFilterAdapter.notifyDataSetChanged();
		getHotestThreads();
	}
}
