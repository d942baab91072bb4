/*
 * Shows one forum level: its visible subforums in one list and its threads in a second list, both
 * inside a scroll view whose bottom edge triggers paging. Opening a forum first paints any cached
 * subforum JSON from preferences and then requests the subforums. Only when that reply arrives is
 * the first threads page requested, and each reply is matched to its request by a command index
 * kept in a field. Choosing a subforum reuses this activity, pushing the forum id and title onto
 * parallel stacks and storing its subforum list in a map; the back key pops those stacks before
 * leaving. A threads failure with status 2 can swap the thread list for a web view that loads a
 * returned link.
 */
package com.brirolia.wtt.ui.cate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.SubCategoryAdapter;
import com.brirolia.wtt.adapters.YourPostAdapter;
import com.brirolia.wtt.components.ObservableScrollView;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.ForumMessage;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.home.catetab.AllForumFragment;
import com.brirolia.wtt.ui.others.WebViewActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.ListUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCategoryActivity extends BackBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, ObservableScrollView.ScrollViewListener {
    /**
     * The forum currently shown; its id keys the requests, the cache entry and the map slot, and
     * it is replaced on subforum navigation and on back.
     */
    private ForumMessage mForumMessage;
    /**
     * Stack of visited forum ids, kept in step with mTitles; an id is pushed only once even when
     * loaded twice, and the top entry is the current level.
     */
    private ArrayList<String> mKeys = new ArrayList<>();
    /**
     * Titles matching mKeys position for position, used to restore the caption on back.
     */
    private ArrayList<String> mTitles = new ArrayList<>();
    /**
     * Subforum list for each visited forum id, so going back can redisplay a level without a new
     * request; a forum with no subforums maps to an empty list.
     */
    private HashMap<String, List<ForumMessage>> mHMCategory = new HashMap<>();
    /**
     * Backing list shared with mSubCategoryAdapter; it is cleared and refilled in place so the
     * adapter sees the change.
     */
    List<ForumMessage> mSubCateList = new ArrayList<>();
    SubCategoryAdapter mSubCategoryAdapter;
    private LinearLayout mLLProcessBar;
    private YourPostAdapter mSubFilterAdapter;
    /**
     * Accumulates threads across pages for mSubFilterAdapter; it is cleared only when a forum
     * level is loaded or restored.
     */
    private ArrayList<ThreadMessage> mThreadMessages = new ArrayList<>();

    private ListView mLVSubForums, mLVThreads;
    /**
     * Index of the pending request of each kind; a reply is handled only when its index matches,
     * and zero means nothing is pending, so replies for a level already left are dropped.
     */
    private long mCmdIndexGetSubCate, mCmdIndexGetThreads;
    /**
     * Zero-based page for the next threads request, advanced after each parsed threads reply.
     */
    private int mPageNumber;
    /**
     * Set while a page load is in flight; the timer thread in getNextPage also writes it, which is
     * why it is volatile.
     */
    private volatile boolean mIsLoading = false;
    private TextView mTVLoadMore;
    private WebView mWVContent;

    /**
     *  Nhận data từ hàm callBack gọi từ Server
     *
     * @param cmdType: kiểu lệnh mình gửi đi
     * @param cmdIndex: Chỉ số lệnh gửi lên
     * @param status: Trạng thái trả về, 0 là thành công
     * @param error: Nội dung lỗi trả về
     * @param result: dữ liệu trả về từ Server
     */
    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String error, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, error, result);

        if (cmdType == Command.GET_FORUMS && cmdIndex == mCmdIndexGetSubCate) {
            // Zeroing the index first means a repeated reply carrying the same index is ignored.
            mCmdIndexGetSubCate = 0;
            if (status == LanaMessage.STATUS_OK) {
                // A literal "null" body means the forum has no subforums; any other body is cached
                // raw under the forum prefix so the next visit can paint it before the network
                // answers.
                if (!result.equals("null")) {
                    PrefsUltis.saveToPrefs(this, AllForumFragment.FORUM_ID_PREFIX + mForumMessage.forumId, result);
                    displayData(result);
                } else {
                    LogUtils.f("Không có thư mục con nào");
                    mSubCateList.clear();
                    setCaptionTitle(mForumMessage.forumName);

                    if (!checkDuplicate(mKeys, mForumMessage.forumId)) {
                        mKeys.add(mForumMessage.forumId);
                        mTitles.add(mForumMessage.forumName);
                    }

                    // Storing an empty list lets back navigation to this level find an entry in
                    // the map.
                    mHMCategory.put(mForumMessage.forumId, new ArrayList<ForumMessage>());

                    if (mSubCategoryAdapter != null) {
                        mSubCategoryAdapter.notifyDataSetChanged();
                        ListUtils.setDynamicHeight(mLVSubForums);
                    }
                }

                // The threads request is chained here rather than sent beside the subforum
                // request, so a level's threads always start from page 0 after its subforums
                // reply.
                mPageNumber = 0;

                // Load sau khi đã lấy xong thư mục con
                getThreadByCateId();

                setCaptionTitle(mForumMessage.forumName);

            } else {
                // On a subforum failure no threads request is sent, so the thread list stays empty
                // for this level.
                LogUtils.f(error);
            }


        } else if (cmdType == Command.THREADS && cmdIndex == mCmdIndexGetThreads) {
            mCmdIndexGetThreads = 0;
            if (status == LanaMessage.STATUS_OK) {
                // A success hides any web view shown by an earlier status-2 reply and brings the
                // list back.
                mWVContent.setVisibility(View.GONE);
                mLVThreads.setVisibility(View.VISIBLE);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray threads = jsonObject.optJSONArray("threads");
                    JSONArray stickies = jsonObject.optJSONArray("stickies");

                    // First page include stickies
                    if (mPageNumber == 0 && stickies != null && stickies.length() > 0) {
                        for (int i = 0; i < stickies.length(); i++) {
                            mThreadMessages.add(ThreadMessage.buildFromJson(stickies.getJSONObject(i)));
                        }
                    }

                    // A non-empty page keeps the load-more text visible; for example 3 stickies
                    // and 20 threads on page 0 give 23 rows and show the prompt again.
                    if (threads != null && threads.length() > 0) {
                        for (int i = 0; i < threads.length(); i++)
                            mThreadMessages.add(ThreadMessage.buildFromJson(threads.getJSONObject(i)));

                        if (mThreadMessages.size() > 0) {
                            mTVLoadMore.setText(getResources().getString(R.string.txt_msg_42));
                            mTVLoadMore.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // An empty threads array ends paging unless stickies came back. In that
                        // case the load-more text is shown.
                        if (stickies != null && stickies.length() != 0) {
                            mTVLoadMore.setText(getResources().getString(R.string.txt_msg_42));
                            mTVLoadMore.setVisibility(View.VISIBLE);
                        } else {
                            mTVLoadMore.setVisibility(View.GONE);
                        }
                    }

                    // The page advances even for an empty page; after the first reply mPageNumber
                    // is 1, which getNextPage requires before it sends anything.
                    mPageNumber++;
                    // Clearing the flag here lets the next scroll or tap fetch at once instead of
                    // waiting out the 15-second timer.
                    mIsLoading = false;
                    mLLProcessBar.setVisibility(View.GONE);

                    if (mSubFilterAdapter != null) {
                        mSubFilterAdapter.notifyDataSetChanged();
                        ListUtils.setDynamicHeight(mLVThreads);
                    }

                } catch (JSONException e) {
                    // A malformed body leaves the page number, the loading flag and the spinner
                    // unchanged, so only the timer in getNextPage clears them.
                    e.printStackTrace();
                }

            } else {
                // Any failure status hides both the load-more text and the thread list.
                mTVLoadMore.setVisibility(View.GONE);
                mLVThreads.setVisibility(View.GONE);

                switch (status) {
                    case 2: // Mở link trả về trong webview
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing link yields the empty string, so nothing is loaded and the
                            // web view stays hidden.
                            String link = jsonObject.optString("link", "");

                            if (link != null && !link.equals("")) {
                                mWVContent.setVisibility(View.VISIBLE);
                                mWVContent.loadUrl(link);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }

                LogUtils.f(error);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);

        mTVLoadMore = (TextView) findViewById(R.id.tvLoadMore);
        mTVLoadMore.setOnClickListener(this);
        mTVLoadMore.setVisibility(View.GONE);

        // The lists sit inside this scroll view, and its end-of-scroll callback, onScrollEnded,
        // drives paging.
        ObservableScrollView sc = (ObservableScrollView) findViewById(R.id.scrollView);
        sc.setScrollViewListener(this);

        mWVContent = (WebView) findViewById(R.id.wvContent);

        mLVSubForums = (ListView) findViewById(R.id.listView1);
        mLVThreads = (ListView) findViewById(R.id.listView2);

        mSubCategoryAdapter = new SubCategoryAdapter(this, mSubCateList);
        mLVSubForums.setAdapter(mSubCategoryAdapter);
        mLVSubForums.setOnItemClickListener(this);

        // Footer hiển thị progress bar khi tải thêm bài viết
        View footerView = getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.GONE);
        // The footer is added as not selectable so taps on the spinner produce no item click.
        mLVThreads.addFooterView(footerView, null, false);

        mSubFilterAdapter = new YourPostAdapter(this, mThreadMessages);
        mLVThreads.setAdapter(mSubFilterAdapter);
        // setDynamicHeight follows every data change so the lists nested in the scroll view are
        // sized to their full content.
        ListUtils.setDynamicHeight(mLVThreads);

        mLVThreads.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject data = new JSONObject();
                    // The analytics parameter is the tapped row position as a string.
                    data.put(LanaHandler.KEY_PARAMETER, String.valueOf(position));

                    LanaHandler.setupEvent(SubCategoryActivity.this, LanaHandler.EVENT_ID_forum__sub_forum_screen__view_post, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The position indexes mThreadMessages directly; the footer is the last row and
                // cannot be clicked, so positions line up with the list.
                ThreadMessage threadMessage = mThreadMessages.get(position);
                Intent intent = new Intent(SubCategoryActivity.this, DetailActivity.class);
                intent.putExtra(Assets.KEY_THREAD_MESSAGE, threadMessage);
                intent.putExtra(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_FORUM);
                startActivity(intent);
            }
        });

        // Without a forum message in the intent nothing can be requested, so the screen shows a
        // toast and closes.
        if (getIntent() != null) {
            mForumMessage = getIntent().getParcelableExtra(Assets.KEY_FORUM_MESSAGE);
            if (mForumMessage != null) {
                setCaptionTitle(mForumMessage.forumName);
                getCateById();
            } else {
                ToastUtils.MoMoShortToastTopPosition(this, "Dữ liệu không hợp lệ");
                finish();
            }
        } else {
            ToastUtils.MoMoShortToastTopPosition(this, "Dữ liệu không hợp lệ");
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Choosing a subforum navigates inside this same activity by replacing the current forum,
        // unless it is a link.
        ForumMessage forumMessage = mSubCateList.get(position);

        try {
            JSONObject data = new JSONObject();
            data.put(LanaHandler.KEY_PARAMETER, forumMessage.forumName);

            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_forum__list_of_sub_forums_screen__view_sub_forum, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-empty link opens a separate web screen and leaves this screen's lists and stacks
        // unchanged.
        if (!forumMessage.link.equals("")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(Assets.KEY_TITLE, forumMessage.forumName);
            intent.putExtra(Assets.KEY_URL, forumMessage.link);
            startActivity(intent);

        } else {
            mForumMessage = forumMessage;
            // Zeroing the threads index drops any page reply still pending for the forum being
            // left.
            mCmdIndexGetThreads = 0;
            getCateById();
        }
    }

    /**
     * Resets the thread side for mForumMessage, shows its cached subforums if there are any, then
     * requests the subforums; the first threads page follows from the reply handler. mForumMessage
     * and both adapters must already be set.
     */
    private void getCateById() {
        mPageNumber = 0;
        mThreadMessages.clear();
        mSubFilterAdapter.notifyDataSetChanged();
        ListUtils.setDynamicHeight(mLVThreads);
        mTVLoadMore.setVisibility(View.GONE);

        // The cache is read synchronously and can push this level onto the stacks before the
        // network reply, which then finds the id already present.
        loadCacheData(mForumMessage.forumId);

        // Lấy thư mục con trước khi lấy các bài viết
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppUtils.getUserId(this));
            jsonObject.put("forumid", mForumMessage.forumId);
            jsonObject.put("return_description", 0);

            mCmdIndexGetSubCate = Command.getNextCmdIndex();
            sendRequestToService(this, Command.GET_FORUMS, mCmdIndexGetSubCate, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests page mPageNumber with 20 threads per page, both sent as strings; storing the new
     * index makes any earlier pending threads reply be ignored.
     */
    private void getThreadByCateId() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("forumid", mForumMessage.forumId);
            jsonObject.put("page", String.valueOf(mPageNumber));
            jsonObject.put("perpage", "20");

            mCmdIndexGetThreads = Command.getNextCmdIndex();
            sendRequestToService(this, Command.THREADS, mCmdIndexGetThreads, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty cache entry does nothing, leaving the previous subforum list on screen
     * until the network answers.
     */
    public void loadCacheData(String forumId) {
        String result = PrefsUltis.loadFromPrefs(this, AllForumFragment.FORUM_ID_PREFIX + forumId, "");
        if (result != null && !result.equals("")) {
            displayData(result);
        }
    }

    /**
     * Parses a JSON array of subforums and keeps only those with can_view true, adding icon names
     * from the app-settings forums object keyed by forum id. The result replaces mSubCateList and
     * is stored in mHMCategory under the current id, and the id and title are pushed onto the
     * stacks if they are new.
     */
    private void displayData(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);

            List<ForumMessage> forumMessageList = new ArrayList<>();

            if (jsonArray.length() > 0) {
                String data = PrefsUltis.loadFromPrefs(this, Assets.KEY_APP_SETTINGS_FORUMS, "");
                JSONObject jsonData = null;

                // The settings object is parsed once per call, not once per forum.
                if (data != null && !data.equals(""))
                    jsonData = new JSONObject(data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject forum = jsonArray.getJSONObject(i);

                    String forum_name = forum.optString("forum_name", "");
                    String forum_id = forum.optString("forum_id", "");
                    boolean can_post = forum.optBoolean("can_post", false);
                    // "default" remains only when the settings have no entry for this id; a found
                    // entry overrides it, with "" when its icon key is absent.
                    String image = "default";
                    String image_name = "";
                    String description = "";
                    int prefixRequired = forum.optInt("prefixrequired", 0);
                    boolean can_view = forum.optBoolean("can_view", false);
                    String link = forum.optString("link", "");

                    if (jsonData != null) {
                        try {
                            // getJSONObject throws when the id is absent, so this catch is the
                            // normal path for forums without a settings entry.
                            JSONObject jsonItem = jsonData.getJSONObject(forum_id);
                            if (jsonItem != null) {
                                image = jsonItem.optString("android_icon", "");
                                image_name = jsonItem.optString("android_client_icon", "");
                            }

                        } catch (JSONException e) {
                            LogUtils.f("ForumId : " + forum_id + " not exist");
                        }
                    }

                    if (can_view) {
                        ForumMessage forumMessage = new ForumMessage(forum_id, forum_name, can_post, image, description, prefixRequired, true, link, image_name);
                        forumMessage.chilForumMessages = new ArrayList<>();

                        forumMessageList.add(forumMessage);
                    }

                }
            }

            mSubCateList.clear();
            mSubCateList.addAll(forumMessageList);
            setCaptionTitle(mForumMessage.forumName);

            // This check stops a second push when both the cache and the network reply display the
            // same level.
            if (!checkDuplicate(mKeys, mForumMessage.forumId)) {
                mKeys.add(mForumMessage.forumId);
                mTitles.add(mForumMessage.forumName);
            }

            mHMCategory.put(mForumMessage.forumId, forumMessageList);

            LogUtils.f("keys = " + mKeys.toString());
            LogUtils.f("values = " + mHMCategory.toString());

            if (mSubCategoryAdapter != null) {
                mSubCategoryAdapter.notifyDataSetChanged();
                ListUtils.setDynamicHeight(mLVSubForums);
            }

        } catch (JSONException e) {
            // A body that is not a JSON array, such as an object, leaves the previous list and
            // stacks untouched.
            e.printStackTrace();

        }
    }

    @Override
    public void onBackPressed() {
        // With keys [A, B], back removes B, shows A's stored subforum list and reloads A's threads
        // from page 0; with one level or none, the screen closes normally.
        if (mKeys.size() <= 1) {
            super.onBackPressed();
        } else {
            mKeys.remove(mKeys.size() - 1);
            String key = mKeys.get(mKeys.size() - 1);

            // Each id in mKeys has a map entry, because both places that push an id also store its
            // list.
            List<ForumMessage> forumMessages = mHMCategory.get(key);
            mSubCateList.clear();
            mSubCateList.addAll(forumMessages);

            mThreadMessages.clear();
            mSubFilterAdapter.notifyDataSetChanged();
            ListUtils.setDynamicHeight(mLVThreads);

            // The rebuilt message carries only the id; the caption comes from mTitles instead.
            mForumMessage = new ForumMessage();
            mForumMessage.forumId = key;

            mPageNumber = 0;

            // Going back reloads threads from page 0 but does not request the subforums again, and
            // a subforum reply still pending for the level left is ignored.
            mCmdIndexGetSubCate = 0;
            getThreadByCateId();

            mTitles.remove(mTitles.size() - 1);
            setCaptionTitle(mTitles.get(mTitles.size() - 1));

            mSubCategoryAdapter.notifyDataSetChanged();
            ListUtils.setDynamicHeight(mLVSubForums);

            LogUtils.f("back keys = " + mKeys.toString());
            LogUtils.f("back values = " + mHMCategory.toString());
        }
    }

    /**
     * Linear scan that returns true at the first entry equal to key.
     */
    public boolean checkDuplicate(ArrayList<String> arrayList, String key) {
        for (String s : arrayList) {
            if (s.equals(key))
                return true;
        }

        return false;
    }

    /**
     * Sends a request only once the first page has arrived, meaning mPageNumber is above 0, but
     * any call made while not loading sets the flag and shows the spinner. A one-shot timer clears
     * both after 15000 ms whether or not a reply came, so a lost reply cannot block paging for
     * good.
     */
    public void getNextPage() {
        if (!mIsLoading) {
            LogUtils.f("pageNumber = " + mPageNumber);
            if (mPageNumber > 0) {
                getThreadByCateId();
            }

            mIsLoading = true;
            mLLProcessBar.setVisibility(View.VISIBLE);

            Timer buttonTimer = new Timer();
            buttonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mIsLoading = false;

                    // The timer runs on its own thread, so the view change is posted to the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLLProcessBar.setVisibility(View.GONE);
                        }
                    });
                    // Cancelling ends the timer's background thread after its single run.
                    buttonTimer.cancel();
                }
            }, 15000);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvLoadMore) {
            if (!mIsLoading) {
                // Taps made while a load is in flight are ignored; otherwise the text switches to
                // the loading string before paging.
                mTVLoadMore.setText(getResources().getString(R.string.txt_msg_43));
                getNextPage();
            }

        }
    }

    @Override
    public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Every scroll to the end calls getNextPage, and its loading flag absorbs repeated
        // callbacks.
        getNextPage();
    }
}
