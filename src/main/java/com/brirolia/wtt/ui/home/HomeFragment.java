/*
 * Shows a paged list of threads fetched with GET_HOT_FEED requests sent through the hosting
 * BaseActivity, and takes each reply in onMessageFromTransporter only when it matches the latest
 * request index. Scrolling to the list's end asks for the next page. Pull-to-refresh and the
 * popup's first row reset to page 0 and clear the list. Thread ids are kept in two comma-joined
 * preference strings: one gets an id when its item is opened, the other gets every loaded id when
 * the fragment is destroyed, and these set isRead and isHide on items. Choosing any other category
 * in the popup hides the feed and shows four tab buttons that swap filter fragments into
 * content_frame, passing the chosen forum id.
 */
package com.brirolia.wtt.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.HomeAdapter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterChonFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterHotFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterNewFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterXomFragment;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.ListUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Tab codes held in mSelectedTab; selectItem maps each to its button and filter fragment.
     */
    public static final int SELECT_NEW_TAB = 0;
    public static final int SELECT_HOT_TAB = 1;
    public static final int SELECT_XOM_TAB = 2;
    public static final int SELECT_CHON_TAB = 3;

    /**
     * The same list object is handed to mHomeAdapter, so any change here needs
     * notifyDataSetChanged before the ListView shows it.
     */
    private ArrayList<ThreadMessage> mList;
    private HomeAdapter mHomeAdapter;
    private Activity mContext;
    private ListView mLVList;
    private LinearLayout mLLProcessBar;

    /**
     * Page index to request next; reloadData sets it to 0, and it rises only after a reply's feed
     * array has been fully parsed.
     */
    public int mPageNumber;
    /**
     * Item count at the last end-of-list trigger; while the count stays the same, no further
     * request is sent. The timer thread also writes it.
     */
    private volatile int mPreLast;
    /**
     * Index of the newest GET_HOT_FEED request; replies carrying any other index are ignored, so
     * only the latest request fills the list.
     */
    private long mCmdIndex;
    /**
     * True from sending a page request until its reply is parsed or the 5000 ms timer runs.
     */
    private volatile boolean mIsLoading = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Button mBtnNew, mBtnHot, mBtnXom, mBtnChon, mBtnHomeHot;
    private int mSelectedTab;

    /**
     * Holds the four tab buttons; it is shown only while a category other than the popup's first
     * row is chosen.
     */
    private LinearLayout mLLContent;
    /**
     * Forum id of the category picked in the popup; selectItem passes it to the filter fragment as
     * an argument.
     */
    private int mForumId;
    /**
     * Last popup row chosen. It starts at 0, the row whose label onCreateView puts on mBtnHomeHot,
     * so picking that row first does nothing.
     */
    private int mSelectedPosition;

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex,
                                            int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message,
                result);
        // Replies to other commands, or to an earlier feed request, pass through super only.
        if (cmdType == Command.GET_HOT_FEED && mCmdIndex == cmdIndex) {
            if (status == LanaMessage.STATUS_OK) {
                // Page 0 is the first page after a refresh or reload, so its reply also stops the
                // pull-to-refresh indicator.
                if (mPageNumber == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (result == null) {
                    LogUtils.f("can't get result response");
                } else {
                    try {
                        JSONObject response = new JSONObject(result);
                        // org.json's getJSONArray throws when "feeds" is missing or not an array,
                        // so that case ends in the catch below with the page number and loading
                        // flag left as they were.
                        JSONArray forumHomes = response.getJSONArray("feeds");
                        if (forumHomes == null) {
                            LogUtils.f("No info to display");
                            return;
                        } else {
                            // Both preference values are thread ids joined by commas, e.g. "12,40"
                            // splits to ["12","40"]; an empty string leaves the array null and the
                            // matching check is skipped.
                            String readData = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_LIST_OF_READ, "");
                            String[] data = null;
                            if (readData != null && !readData.equals("")) {
                                data = readData.split(",");
                            }

                            String readOld = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_LIST_OF_OLD, "");
                            String[] readOldData = null;
                            if (readOld != null && !readOld.equals("")) {
                                readOldData = readOld.split(",");
                            }
                            for (int i = 0; i < forumHomes.length(); i++) {
                                ThreadMessage threadMessage = ThreadMessage.buildFromJson(forumHomes.getJSONObject(i));
                                // Records the page the thread arrived on, e.g. items from the
                                // reply to page 1 get level 1.
                                threadMessage.level = mPageNumber;
                                if (data != null) {
                                    // contains compares with equals against the split strings, so
                                    // an id matches only when threadId equals the stored text
                                    // exactly.
                                    if (Arrays.asList(data).contains(threadMessage.threadId)) {
                                        threadMessage.isRead = true;
                                    }
                                }
                                if (readOldData != null) {
                                    if (Arrays.asList(readOldData).contains(threadMessage.threadId)) {
                                        threadMessage.isHide = true;
                                    }
                                }
                                mList.add(threadMessage);
                            }
                            // These run only after every item is added; a JSONException part way
                            // through keeps the items already added but does not advance the page.
                            mPageNumber++;
                            mIsLoading = false;
                            mLLProcessBar.setVisibility(View.GONE);

                            if (mHomeAdapter != null) {
                                mHomeAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    if (mContext != null) {
                        ((BaseActivity) mContext).forceHideSystemError();
                    }
                }
            } else {
                ((BaseActivity) mContext).showSystemError(message);
            }
        }
    }

    /**
     * Builds the feed list and the hidden tab bar, wires every click to onClick, and creates mList
     * and mHomeAdapter. onResume and the reply handler rely on those being set here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mLLContent = (LinearLayout) view.findViewById(R.id.ll_content);

        mBtnNew = (Button) mLLContent.findViewById(R.id.btnNew);
        mBtnHot = (Button) mLLContent.findViewById(R.id.btnHot);
        mBtnXom = (Button) mLLContent.findViewById(R.id.btnXom);
        mBtnChon = (Button) mLLContent.findViewById(R.id.btnChon);

        mLLContent.setOnClickListener(this);
        mBtnNew.setOnClickListener(this);
        mBtnHot.setOnClickListener(this);
        mBtnXom.setOnClickListener(this);
        mBtnChon.setOnClickListener(this);

        // mSelectedTab starts at 0, SELECT_NEW_TAB, so the New button is marked to match.
        mBtnNew.setSelected(true);

        mLLContent.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.lvRefreshList);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_color,
                R.color.green_color, R.color.green_color, R.color.green_color);

        mLVList = (ListView) view.findViewById(R.id.lvList);
        mLVList.setOnItemClickListener(this);
        mBtnHomeHot = (Button) view.findViewById(R.id.btnHomeHot);
        mBtnHomeHot.setOnClickListener(this);
        mBtnHomeHot.setSelected(false);
        // Same text as the popup's first row, which stands for the feed shown here.
        mBtnHomeHot.setText(mContext.getString(R.string.txt_msg_54));

        View mFooterView = getActivity().getLayoutInflater().inflate(
                R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) mFooterView
                .findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.GONE);
        // The footer goes in before setAdapter, which older Android versions require. It counts in
        // totalItemCount: with an empty list the footer alone gives 1, so a scroll callback with
        // firstVisibleItem 0 and visibleItemCount 1 gives lastItem 1, which differs from mPreLast
        // 0 and requests page 0.
        mLVList.addFooterView(mFooterView, null, false);

        mList = new ArrayList<ThreadMessage>();
        mHomeAdapter = new HomeAdapter(mContext, mList);
        mLVList.setAdapter(mHomeAdapter);
        mLVList.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the old-id set to items already loaded, e.g. ids saved by another instance's
        // onDestroy. It can set isHide but never clears it.
        if (mHomeAdapter != null) {
            String readOld = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_LIST_OF_OLD, "");
            String[] readOldData = null;
            if (readOld != null && !readOld.equals("")) {
                readOldData = readOld.split(",");
            }
            for (int i = 0; i < mList.size(); i++) {
                ThreadMessage threadMessage = mList.get(i);
                if (readOldData != null) {
                    if (Arrays.asList(readOldData).contains(threadMessage.threadId)) {
                        threadMessage.isHide = true;
                    }
                }
            }
            mHomeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends one page request with the page number as a string, the saved category selection and
     * the hot-feed flag. mCmdIndex is replaced before sending, so a reply to any earlier request
     * is dropped on arrival.
     */
    private void getHotFeedThreads() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", String.valueOf(mPageNumber));
            // Falls back to Category.getDefault when no category selection has been saved.
            String selectedCate = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_CATEGORY_SELECTED, Category.getDefault(mContext));
            jsonObject.put("categories", selectedCate);
            jsonObject.put("isgethotfeed", true);
            mCmdIndex = Command.getNextCmdIndex();
            ((BaseActivity) mContext).sendRequestToService(mContext,
                    Command.GET_HOT_FEED, mCmdIndex, jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Marks the item read in memory and in preferences before opening it, so the list shows it
        // as read on return. The detail screen gets the message and the home source tag.
        if (mList != null) {
            ThreadMessage threadMessage = mList.get(position);
            threadMessage.isRead = true;
            saveThreadIsRead(threadMessage);
            Intent in = new Intent(mContext, DetailActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putParcelable(Assets.KEY_THREAD_MESSAGE, threadMessage);
            mBundle.putString(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_HOME);
            in.putExtras(mBundle);
            startActivityForResult(in, Assets.REQUEST_TRANSITION);
        }
    }

    /**
     * Appends the id only when absent: "" becomes "7", "7" becomes "7,9", and saving 9 again
     * leaves "7,9".
     */
    private void saveThreadIsRead(ThreadMessage threadMessage) {
        String readData = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_LIST_OF_READ, "");
        if (readData != null) {
            if (readData.equals("")) {
                readData += threadMessage.threadId;
            } else {
                String[] readIds = readData.split(",");
                if (Arrays.asList(readIds).contains(threadMessage.threadId) == false) {
                    readData += "," + threadMessage.threadId;
                }
            }
            PrefsUltis.saveToPrefs(mContext, Assets.KEY_LIST_OF_READ, readData);
        }
    }

    /**
     * Adds each message's id when absent. The string is split again for every item, so an id added
     * earlier in the loop is also skipped: "3" with ids [3,5,5] becomes "3,5".
     */
    private void saveThreadIsOld(List<ThreadMessage> threadMessages) {
        if (threadMessages != null) {
            String readOld = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_LIST_OF_OLD, "");
            if (readOld != null) {
                for (int i = 0; i < threadMessages.size(); i++) {
                    if (readOld.equals("")) {
                        readOld += threadMessages.get(i).threadId;
                    } else {
                        String[] oldIds = readOld.split(",");
                        if (Arrays.asList(oldIds).contains(threadMessages.get(i).threadId) == false) {
                            readOld += "," + threadMessages.get(i).threadId;
                        }
                    }
                }
                PrefsUltis.saveToPrefs(mContext, Assets.KEY_LIST_OF_OLD, readOld);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // A first row whose top has scrolled above the list gives a negative offset.
        // Pull-to-refresh is enabled only when row 0 sits fully at the top, so dragging down while
        // scrolled does not start a refresh.
        int topRowVerticalPosition = (mLVList == null || mLVList.getChildCount() == 0) ? 0
                : mLVList.getChildAt(0).getTop();
        mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));

        // The count includes the footer. E.g. firstVisibleItem 10, visibleItemCount 6 and
        // totalItemCount 16 give lastItem 16, which counts as reaching the end.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            // Each list length triggers at most once; the count changes only when a reply adds
            // items or reloadData clears the list.
            if (mPreLast != lastItem) {
                LogUtils.f("Last");
                mPreLast = lastItem;
                if (mIsLoading == false) {
                    LogUtils.f("pageNumber = " + mPageNumber);
                    // The request uses the current mPageNumber; the loading flag stays set until
                    // the reply or the timer clears it.
                    getHotFeedThreads();
                    mIsLoading = true;
                    mLLProcessBar.setVisibility(View.VISIBLE);
                    // mIsLoading is cleared after 5000 ms even if no reply came. A request still
                    // without its page by then also clears mPreLast, so the same length asks again.
                    Timer timer = new Timer();
                    // Each trigger starts its own Timer, and cancel ends that timer's thread after
                    // its single run.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mIsLoading) {
                                mPreLast = 0;
                            }
                            mIsLoading = false;
                            timer.cancel();
                        }
                    }, 5000);
                    try {
                        JSONObject data = new JSONObject();
                        // mPageNumber has not advanced yet, so the event carries the page just
                        // requested.
                        data.put(LanaHandler.KEY_PARAMETER, mPageNumber);
                        LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_home__list_of_posts__load_next_page, data);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every loaded id goes into the old set, so those threads come back with isHide set in
        // later loads and in onResume.
        saveThreadIsOld(mList);
    }

    @Override
    public void onRefresh() {
        // The indicator is turned off after 4000 ms even if no reply comes; a page-0 reply can
        // turn it off sooner.
        setTimeOut();
        reloadData();
        LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_home__list_of_posts__refresh_feed, null);
    }

    private void setTimeOut() {
        // new Handler() binds to the calling thread's Looper; called from onRefresh, the Runnable
        // runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 4000);
    }

    /**
     * Does nothing unless the fragment is attached. Otherwise it clears the list, shows it empty,
     * then requests page 0. mPreLast and mIsLoading are left as they are.
     */
    public void reloadData() {
        if (isAdded()) {
            mPageNumber = 0;
            mList.clear();
            mHomeAdapter.notifyDataSetChanged();
            getHotFeedThreads();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab button stores its code and swaps the filter fragment; btnHomeHot opens the
        // category popup instead.
        switch (v.getId()) {
            case R.id.btnNew:
                mSelectedTab = SELECT_NEW_TAB;
                selectItem();
                break;
            case R.id.btnHot:
                mSelectedTab = SELECT_HOT_TAB;
                selectItem();
                break;
            case R.id.btnXom:
                mSelectedTab = SELECT_XOM_TAB;
                selectItem();
                break;
            case R.id.btnChon:
                mSelectedTab = SELECT_CHON_TAB;
                selectItem();
                break;
            case R.id.btnHomeHot:
                displayPopupWindow(v);
                break;
            default:
                break;
        }
    }

    private void displayPopupWindow(View anchorView) {
        // With no categories parsed, or an empty list, no popup is shown.
        final ArrayList<Category> categories = Category.parse(mContext);
        if (categories != null && categories.size() > 0) {
            // Sorting fixes the order used both for the row names and for mapping a row back to
            // its category.
            Collections.sort(categories);

            final PopupWindow popup = new PopupWindow(getActivity());
            View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_category, null);
            popup.setContentView(layout);

            LinearLayout rlRoot = (LinearLayout) layout.findViewById(R.id.ll_root);
            final ListView lvCategories = (ListView) layout.findViewById(R.id.lvList);
            rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            // Row 0 is the feed's own label and row p, for p above 0, is categories.get(p - 1),
            // e.g. row 2 maps to categories[1].
            final ArrayList<String> names = new ArrayList<String>();
            names.add(mContext.getString(R.string.txt_msg_54));
            for (int i = 0; i < categories.size(); i++) {
                names.add(categories.get(i).name);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.simple_item, names);
            lvCategories.setAdapter(adapter);
            // The list is made 5% wider than its widest row, e.g. 200 px becomes 210 px.
            lvCategories.getLayoutParams().width = (int) (ListUtils.getWidestView(
                    getActivity(), adapter) * 1.05);
            // The popup covers the whole screen, and a tap on its root outside the list dismisses
            // it.
            popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    popup.dismiss();
                    // Picking the row already chosen only dismisses the popup.
                    if (mSelectedPosition != position) {
                        mSelectedPosition = position;
                        mBtnHomeHot.setText(names.get(position));
                        // Row 0 brings back the feed: the tab bar is hidden, the footer progress
                        // is shown, and the list reloads from page 0.
                        if (position == 0) {
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            mLLContent.setVisibility(View.GONE);
                            mLLProcessBar.setVisibility(View.VISIBLE);
                            reloadData();
                        } else {
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            mLLContent.setVisibility(View.VISIBLE);
                            Category category = categories.get(position - 1);
                            mForumId = category.forumId;
                            // Choosing a category always opens the Hot tab first, whatever tab was
                            // selected before.
                            mSelectedTab = SELECT_HOT_TAB;
                            selectItem();

                            try {
                                JSONObject data = new JSONObject();
                                data.put(LanaHandler.KEY_PARAMETER, category.name);
                                LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_forum__featured_screen__view_featured_category, data);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears all four tab buttons, selects the one for mSelectedTab and replaces content_frame
     * with a new filter fragment carrying mForumId. A code outside 0 to 3 leaves the buttons
     * cleared and the frame unchanged.
     */
    public void selectItem() {
        unSelected();

        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putInt(Assets.KEY_FORUM_ID, mForumId);
        switch (mSelectedTab) {
            case SELECT_NEW_TAB:
                mBtnNew.setSelected(true);
                fragment = new FilterNewFragment();
                break;
            case SELECT_HOT_TAB:
                mBtnHot.setSelected(true);
                fragment = new FilterHotFragment();
                break;
            case SELECT_XOM_TAB:
                mBtnXom.setSelected(true);
                fragment = new FilterXomFragment();
                break;
            case SELECT_CHON_TAB:
                mBtnChon.setSelected(true);
                fragment = new FilterChonFragment();
                break;
        }

        if (fragment != null) {
            fragment.setArguments(bundle);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
    }

    /**
     * Clears only the four tab buttons; mBtnHomeHot is not touched.
     */
    private void unSelected() {
        mBtnNew.setSelected(false);
        mBtnHot.setSelected(false);
        mBtnXom.setSelected(false);
        mBtnChon.setSelected(false);
    }
}
