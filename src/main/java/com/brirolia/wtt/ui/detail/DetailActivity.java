/*
 * Shows one forum thread as a paged list of posts, lets the user reply, subscribe and share, and
 * handles the replies to quote, thank and report requests. Every server call goes through
 * sendRequestToService with a fresh index from Command.getNextCmdIndex kept in a matching field.
 * onMessageFromTransporter handles a reply only when both its command type and that index match,
 * then clears the field. Pages load one at a time: getPosts sends mPageNumber, and the reply
 * labels its posts mPageNumber + 1 and appends them. onScroll, the header's earlier-page link,
 * pull-to-refresh and the page picker all set mPageNumber before calling getPosts. The page being
 * read is stored per thread on back press and restored in onCreate, while view counters and read
 * history are written in a background task at start.
 */
package com.brirolia.wtt.ui.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.PostAdapter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.PostMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.cate.SubFilterActivity;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.post.CreateNewPostActivity;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ShareUtils;
import com.brirolia.wtt.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BackBaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, Handler.Callback {

    /**
     * Key of the JSON array inside the stored read-thread history; DEFAULT seeds it and
     * saveThreadOfRead appends to it.
     */
    public static final String THREAD_ARRAY = "threads";
    /**
     * Key holding the thread id inside each history entry.
     */
    public static final String THREAD_ID = "id";
    /**
     * Format with one %s that the share click fills with the thread id.
     */
    public static final String PREFIX_LINK = "http://forum.example/forum/showthread.php?t=%s";
    public static final String PREFIX_POST_LINK = "http://www.forum.example/forum/showpost.php?p=%s";
    /**
     * Values for mClickType, recording which button led to the login prompt; after a login result
     * onActivityResult repeats only the CAMERA_CLICK action.
     */
    public static final int CAMERA_CLICK = 1;
    public static final int SUBMIT_CLICK = 2;

    /**
     * Seed used when no read history is stored yet, so saveThreadOfRead always finds a threads
     * array.
     */
    public static final String DEFAULT = "{\"threads\": []}";
    /**
     * Prefix of the per-category read counters that saveInterestCategories builds as F +
     * categoryId.
     */
    public static final String F = "f";

    public ThreadMessage mThreadMessage;
    public ListView mLVList;
    public PostAdapter mAdapter;
    /**
     * Page counter shared by every loading path: getPosts sends it, a posts reply increments it,
     * onScroll overwrites it with the one-based label of the first visible post, and onBackPressed
     * stores it minus one.
     */
    public int mPageNumber;
    /**
     * Each mCmdIndex field holds the index of the outstanding request of its kind, or 0 once its
     * reply is handled, so a reply carrying an older index no longer matches.
     */
    private long mCmdIndexGetPost;
    private long mCmdIndexNewComment = 0;
    /**
     * These three are compared against reply indexes here but are not assigned anywhere in this
     * class.
     */
    public long mCmdIndexThank = 0;
    public long mCmdIndexReport = 0;
    public long mCmdIndexGetQuote = 0;
    private long mCmdIndexCheckSubcribe = 0;
    private long mCmdIndexSubcribe = 0;
    private long mCmdIndexUnSubcribe = 0;
    /**
     * Chooses between removing and adding the current user in the THANK reply; it and
     * mCurrentPostId are not assigned in this class.
     */
    public boolean mIsThanked = false;
    public String mCurrentPostId = "";
    /**
     * Id of the first post on page 0, recorded when that page's reply arrives.
     */
    public String mFristPostId = "";
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private EditText mEdtComment;
    /**
     * Remembers which button opened the login prompt; onActivityResult reads it after a login
     * result.
     */
    int mClickType = 0;
    private TextView mTVPrevPage;
    private LinearLayout mLLPrevPage;
    private LinearLayout mLLProcessBar;
    private LinearLayout mLLCurrentPage;
    private TextView mTVCurrentPage;
    private ImageButton mTVSubcribe;
    /**
     * Shared progress dialog: each action that shows it creates it on demand, and the matching
     * reply dismisses it and sets it back to null.
     */
    private LanaProgressBar mLanaProgressBar;
    private List<PostMessage> mPostMessageList;
    private AlertDialog mLoginDialog = null;
    /**
     * True from scheduling a page load until the posts reply arrives or MSG_REQ_AGAIN fires; while
     * true, onScroll schedules no further loads.
     */
    private boolean mIsLoading = false;
    /**
     * mPreLast is the last end position that triggered a load check; mTotalPages comes from
     * totalPages and caps both scroll loading and the page label.
     */
    private int mPreLast, mTotalPages;
    /**
     * Set once a subscription check reply arrives; until then each successful posts reply calls
     * checkSubscribe.
     */
    private boolean mIsCheckSubscribe;
    /**
     * Delivers the delayed load and timeout messages from onScroll to handleMessage on this
     * activity.
     */
    Handler mHandler;
    /**
     * Where the thread was opened from; it is sent with the view event and checked in
     * onBackPressed.
     */
    String mSourceFrom;
    /**
     * Timed analytics events started in updateInfoAndTracking and ended in onStop.
     */
    LanaHandler.Event mEvent;
    LanaHandler.Event mEvent2;


    /**
     * Key prefix, followed by the thread id, for the page written on back press and read in
     * onCreate.
     */
    private static final String PREFIX_CURRENT_PAGE = "curent_page_";

    /**
     * Routes each service reply by command type and stored index; replies matching no field only
     * reach the superclass. Every branch zeroes its index first, so the same reply is never
     * handled twice.
     */
    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
        // Reply to the posts request sent by getPosts.
        if (cmdType == Command.GET_POSTS && cmdIndex == mCmdIndexGetPost) {
            mCmdIndexGetPost = 0;
            if (status == LanaMessage.STATUS_OK) {
                if (mHandler != null) {
                    // Drops the pending MSG_GET_POST and MSG_REQ_AGAIN messages from onScroll, so
                    // the timeout cannot clear mIsLoading after this load has finished.
                    mHandler.removeCallbacksAndMessages(null);
                }
                // Only a page 0 reply stops the refresh spinner; reloadData always requests page
                // 0.
                if (mPageNumber == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // Subscription state is checked after the first successful page rather than in
                // onCreate.
                if (!mIsCheckSubscribe) {
                    checkSubscribe();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("posts");
                    ArrayList<PostMessage> postMessages = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PostMessage postMessage = PostMessage.buildPostMessage(jsonArray.getJSONObject(i));
                        // Labels posts one-based for display: a request for page 0 yields posts
                        // labeled 1, and mPageNumber then becomes 1, so the next scroll load asks
                        // for page 1.
                        postMessage.pageNumber = mPageNumber + 1;
                        postMessages.add(postMessage);
                    }
                    // New posts are appended; callers that want a different page clear the list
                    // first.
                    mPostMessageList.addAll(postMessages);
                    // On page 0 there is no earlier page, so the header link is hidden.
                    if (mPageNumber == 0) {
                        if (mPostMessageList.size() > 0) {
                            mFristPostId = mPostMessageList.get(0).postId;
                        }
                        mLLPrevPage.setVisibility(View.GONE);
                    }
                    mPageNumber++;
                    mIsLoading = false;
                    mLLProcessBar.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();

                    // Shows the page label as current/total in the action bar.
                    setNotificationCount(mPageNumber);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply still ends the loading state so a later scroll can try
                    // again.
                    mIsLoading = false;
                    mLLProcessBar.setVisibility(View.GONE);
                }
            } else {
                // If the load was scheduled by onScroll, its MSG_REQ_AGAIN is still pending here
                // and later clears mIsLoading.
                showSystemError(message);
            }

        } else if (cmdType == Command.NEW_POST &&
                mCmdIndexNewComment == cmdIndex) {
            mCmdIndexNewComment = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                // The input and keyboard are cleared only after the server accepts the reply, so a
                // failed send keeps the typed text.
                mEdtComment.setText("");
                KeybroadUtils.hideSoftKeyboard(this);
                ToastUtils.MoMoShortToastTopPosition(this, "G\u1eedi b\u00ecnh lu\u1eadn th\u00e0nh c\u00f4ng");
                // Track total new post
                int totalNewPost = PrefsUltis.loadFromPrefs(this, Assets.KEY_TOTAL_NEW_POST, 0);
                totalNewPost++;
                PrefsUltis.saveToPrefs(this, Assets.KEY_TOTAL_NEW_POST, totalNewPost);
                AppUtils.updateTotalNewPost(totalNewPost);
                // Re-query data
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply gives the new reply count and last page; with replycount 39 the
                    // total becomes totalPages(40) = 2, and the list is reloaded at lastpagenum so
                    // the new comment shows.
                    int replycount = jsonObject.optInt("replycount", 0);
                    // Keeps the current page when lastpagenum is missing from the reply.
                    mPageNumber = jsonObject.optInt("lastpagenum", mPageNumber);
                    mTotalPages = totalPages(replycount + 1);
                    clearData();
                    getPosts(mThreadMessage.threadId, mPageNumber);
                    // Rebuilds the header link for the page now being loaded.
                    displayPrevPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showSystemError(message);
            }

        } else if (cmdType == Command.QUOTE_POST && mCmdIndexGetQuote == cmdIndex) {
            // Quote reply: opens the composer prefilled with the content returned by the server.
            mCmdIndexGetQuote = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }

            if (status == LanaMessage.STATUS_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String content = jsonObject.optString("content", "");

                    Intent intent = new Intent(this, CreateNewPostActivity.class);
                    intent.putExtra(Assets.KEY_TITLE, mThreadMessage.title);
                    intent.putExtra(Assets.KEY_CONTENT, content);
                    intent.putExtra(Assets.KEY_THREAD_ID, mThreadMessage.threadId);
                    // The composer result comes back to onActivityResult, whose NEW_POST branch
                    // reloads the last page.
                    startActivityForResult(intent, Assets.REQUEST_TRANSITION);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showSystemError(message);
            }
        } else if (cmdType == Command.THANK && mCmdIndexThank == cmdIndex) {
            mCmdIndexThank = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                // mIsThanked tells whether this request withdrew or added a thank, which picks
                // both the toast and the list edit below.
                if (mIsThanked) {
                    ToastUtils.MoMoShortToastTopPosition(this, "Hu\u1ef7 l\u1eddi c\u1ea3m \u01a1n th\u00e0nh c\u00f4ng");
                } else {
                    ToastUtils.MoMoShortToastTopPosition(this, "G\u1eedi l\u1eddi c\u1ea3m \u01a1n th\u00e0nh c\u00f4ng");
                }
                // Update the thanks list of the current post
                for (int i = 0; i < mPostMessageList.size(); i++) {
                    PostMessage postMessage = mPostMessageList.get(i);
                    // Entries with postType 1 or a null id are skipped before ids are compared.
                    if (postMessage.postType == 1 || postMessage.postId == null) {
                        continue;
                    }
                    if (postMessage.postId.equals(mCurrentPostId)) {

                        // Edits a resizable copy of the thanks array and then writes a new array
                        // back.
                        ArrayList<UserMessage> userMessages = new ArrayList<>(Arrays.asList(postMessage.thanks));
                        if (mIsThanked) {
                            for (int j = 0; j < userMessages.size(); j++) {
                                // Removes only the first entry carrying the current user's id.
                                if (userMessages.get(j).userId.equals(AppUtils.getUserId(this))) {
                                    userMessages.remove(j);
                                    break;
                                }
                            }
                        } else {
                            UserMessage userMessage = new UserMessage();
                            userMessage.userId = AppUtils.getUserId(this);
                            userMessage.userName = AppUtils.getUserName(this);
                            userMessage.userAvatar = AppUtils.getUserAvatar(this);
                            userMessages.add(userMessage);
                        }
                        // Sizing the array first lets toArray fill it in place.
                        postMessage.thanks = new UserMessage[userMessages.size()];
                        postMessage.thanks = userMessages.toArray(postMessage.thanks);
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                showSystemError(message);
            }

        } else if (cmdType == Command.REPORT && mCmdIndexReport == cmdIndex) {
            mCmdIndexReport = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                ToastUtils.MoMoShortToastTopPosition(this, "B\u00e1o c\u00e1o vi ph\u1ea1m th\u00e0nh c\u00f4ng");
            } else {
                showSystemError(message);
            }

        } else if (cmdType == Command.CHECK_SUBSCRIBE_THREAD && mCmdIndexCheckSubcribe == cmdIndex) {
            mCmdIndexCheckSubcribe = 0;
            // Set even when the check fails, so the check is not repeated on later page loads.
            mIsCheckSubscribe = true;
            if (status == LanaMessage.STATUS_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A check value of 1 marks the button selected; any other value leaves its
                    // state unchanged.
                    int subcribe = jsonObject.getInt("check");
                    if (subcribe == 1) {
                        mTVSubcribe.setSelected(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showSystemError(message);
            }

        } else if (cmdType == Command.SUBSCRIBE_THREAD && mCmdIndexSubcribe == cmdIndex) {
            mCmdIndexSubcribe = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                // The button's selected state is the only record of the subscription here; onClick
                // reads it to choose subscribe or unsubscribe.
                mTVSubcribe.setSelected(true);
            } else {
                showSystemError(message);
            }

        } else if (cmdType == Command.UNSUBSCRIBE_THREAD && mCmdIndexUnSubcribe == cmdIndex) {
            mCmdIndexUnSubcribe = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                mTVSubcribe.setSelected(false);
            } else {
                showSystemError(message);
            }
        }
    }

    /**
     * Builds the custom action bar and the list with its header and footer, restores the saved
     * page and starts tracking. The activity finishes when there is no action bar, intent or
     * thread message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCaptionTitle("");
        setContentView(R.layout.activity_detail);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.lvRefreshList);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_color,
                R.color.green_color, R.color.green_color, R.color.green_color);

        final ActionBar mActionBar = getSupportActionBar();
        if (mActionBar == null) {
            // All remaining setup sits in the else branch, so none of it runs when finishing here.
            finish();
        } else {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            View customActionBar = LayoutInflater.from(this).inflate(R.layout.activity_detail_actionbar, null);
            mLLCurrentPage = (LinearLayout) customActionBar.findViewById(R.id.llCurrentPage);
            // Hidden until setNotificationCount first shows a page label.
            mLLCurrentPage.setVisibility(View.INVISIBLE);
            LinearLayout btnCancel = (LinearLayout) mLLCurrentPage.findViewById(R.id.btnCancel);
            ImageView imgvIndicator = (ImageView) mLLCurrentPage.findViewById(R.id.imgvIndicator);
            mTVCurrentPage = (TextView) mLLCurrentPage.findViewById(R.id.tvCurrentPage);
            ImageButton tvShare = (ImageButton) mLLCurrentPage.findViewById(R.id.tvShare);
            mTVSubcribe = (ImageButton) mLLCurrentPage.findViewById(R.id.tvSubcribe);


            imgvIndicator.setOnClickListener(this);
            mTVCurrentPage.setOnClickListener(this);
            tvShare.setOnClickListener(this);
            mTVSubcribe.setOnClickListener(this);
            btnCancel.setOnClickListener(this);

            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(customActionBar);
            mActionBar.setDisplayShowCustomEnabled(true);

            if (getIntent() != null) {
                mThreadMessage = getIntent().getParcelableExtra(Assets.KEY_THREAD_MESSAGE);
                mSourceFrom = getIntent().getStringExtra(Assets.KEY_SOURCE_FROM);
                if (mThreadMessage != null) {
                    // The handler's callback is this activity, so delayed messages arrive in
                    // handleMessage.
                    mHandler = new Handler(this);
                    mIsCheckSubscribe = false;
                    View headerView = getLayoutInflater().inflate(R.layout.header_thread_detail, null);
                    TextView tvTitle = (TextView) headerView.findViewById(R.id.title);
                    mLLPrevPage = (LinearLayout) headerView.findViewById(R.id.ll_content);
                    mTVPrevPage = (TextView) headerView.findViewById(R.id.tvPrevPage);
                    mLLPrevPage.setVisibility(View.GONE);

                    View footerView = getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
                    mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
                    mLLProcessBar.setVisibility(View.GONE);

                    mEdtComment = (EditText) findViewById(R.id.edtInput);
                    Button mBtnCamera = (Button) findViewById(R.id.btnCamera);
                    Button mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
                    mBtnCamera.setOnClickListener(this);
                    mBtnSubmit.setOnClickListener(this);

                    mLVList = (ListView) findViewById(R.id.lvList);
                    // Header and footer are added as non-selectable rows; onScroll subtracts the
                    // header count to map list rows to posts.
                    mLVList.addHeaderView(headerView, null, false);
                    mLVList.addFooterView(footerView, null, false);

                    // Restores the page stored by onBackPressed for this thread, or 0;
                    // displayPrevPage then shows the earlier-page link when it is above 0.
                    mPageNumber = PrefsUltis.loadFromPrefs(this, PREFIX_CURRENT_PAGE +
                            mThreadMessage.threadId, 0);
                    displayPrevPage();

                    tvTitle.setText(mThreadMessage.title);
                    mPostMessageList = new ArrayList<>();
                    mAdapter = new PostAdapter(this, mPostMessageList, mThreadMessage.fbShareCount);
                    mLVList.setAdapter(mAdapter);
                    mLVList.setOnScrollListener(this);
                    // The page total counts one more than the comment count, so commentCount "39"
                    // gives totalPages(40) = 2; when the count is null mTotalPages stays 0 and
                    // onScroll schedules no loads.
                    if (mThreadMessage.commentCount != null) {
                        mTotalPages = totalPages(Integer.parseInt(mThreadMessage.commentCount) + 1);
                    }
                    // No posts request is sent from onCreate; loading starts from onScroll's
                    // end-of-list check or from a refresh.
                    updateInfoAndTracking();

                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Increments the stored view and read counters, records category interest and read history,
     * and starts the timed view events, all inside an AsyncTask's background method.
     */
    private void updateInfoAndTracking() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Track RPM
                int totalRpm = PrefsUltis.loadFromPrefs(DetailActivity.this, Assets.KEY_TOTAL_RPM, 0);
                totalRpm++;
                PrefsUltis.saveToPrefs(DetailActivity.this, Assets.KEY_TOTAL_RPM, totalRpm);
                AppUtils.updateRPM(totalRpm);
                // Track total thread was read
                int totalRead = PrefsUltis.loadFromPrefs(DetailActivity.this, Assets.KEY_TOTAL_READ, 0);
                totalRead++;
                PrefsUltis.saveToPrefs(DetailActivity.this, Assets.KEY_TOTAL_READ, totalRead);
                AppUtils.updateTotalRead(totalRead);
                // Interest categories
                saveInterestCategories();
                // Save thread as read
                saveThreadOfRead();
                // Position and tab default to -1 when the intent lacks them.
                int position = getIntent().getIntExtra(Assets.KEY_BUNDLE_POSITION, -1);
                int selectedTab = getIntent().getIntExtra(Assets.KEY_BUNDLE_TAB, -1);
                try {
                    JSONObject data = new JSONObject();
                    data.put("event_duration", true);
                    data.put(LanaHandler.KEY_PARAMETER, DetailActivity.this.mSourceFrom != null ? DetailActivity.this.mSourceFrom : "");
                    DetailActivity.this.mEvent = LanaHandler.setupEvent(DetailActivity.this, LanaHandler.EVENT_ID_general__post_detail_screen__view_post, data);

                    // The same data object is reused: after the first event is set up with the
                    // source, its parameter is replaced with the list position for the second
                    // event.
                    if (selectedTab >= SubFilterActivity.SELECT_NEW_TAB && selectedTab <= SubFilterActivity.SELECT_CHON_TAB) {
                        data.put(LanaHandler.KEY_PARAMETER, String.valueOf(position));
                        // Only the tab matched below sets mEvent2; a tab within the range that
                        // matches none of the four leaves it null.
                        if (selectedTab == SubFilterActivity.SELECT_NEW_TAB) {
                            DetailActivity.this.mEvent2 = LanaHandler.setupEvent(DetailActivity.this, LanaHandler.EVENT_ID_forum__featured_category_moi_screen__view_post, data);
                        } else if (selectedTab == SubFilterActivity.SELECT_CHON_TAB) {
                            DetailActivity.this.mEvent2 = LanaHandler.setupEvent(DetailActivity.this, LanaHandler.EVENT_ID_forum__featured_category_chon_screen__view_post, data);
                        } else if (selectedTab == SubFilterActivity.SELECT_HOT_TAB) {
                            DetailActivity.this.mEvent2 = LanaHandler.setupEvent(DetailActivity.this, LanaHandler.EVENT_ID_forum__featured_category_hot_screen__view_post, data);
                        } else if (selectedTab == SubFilterActivity.SELECT_XOM_TAB) {
                            DetailActivity.this.mEvent2 = LanaHandler.setupEvent(DetailActivity.this, LanaHandler.EVENT_ID_forum__featured_category_xom_screen__view_post, data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Counts reads per category under F + categoryId, but only for ids Category.isExist accepts; a
     * non-numeric categoryId is caught and nothing is stored. For example, two reads of category
     * "12" leave key "f12" at 2.
     */
    private void saveInterestCategories() {
        try {
            Integer categoryId = Integer.parseInt(mThreadMessage.categoryId);
            if (Category.isExist(this, categoryId)) {
                int count = PrefsUltis.loadFromPrefs(this, F + categoryId, 0);
                PrefsUltis.saveToPrefs(this, F + categoryId, count + 1);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds this thread id to the stored history once. An entry is added only while the array holds
     * at most 10 entries, so the history stops growing at 11 and later threads are not recorded.
     */
    private void saveThreadOfRead() {
        try {
            String threadOfRead = PrefsUltis.loadFromPrefs(this, Assets.KEY_THREAD_IS_READ,
                    DEFAULT);
            JSONObject root = new JSONObject(threadOfRead);
            JSONArray jsonArray = root.getJSONArray(THREAD_ARRAY);
            if (jsonArray.length() <= 10) {
                boolean isExist = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Ids are compared as strings, so a thread already present is not added again.
                    if (jsonArray.getJSONObject(i).getString(THREAD_ID).equals(mThreadMessage.threadId)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    JSONObject thread = new JSONObject();
                    thread.put(THREAD_ID, mThreadMessage.threadId);
                    jsonArray.put(thread);
                    root.put(THREAD_ARRAY, jsonArray);
                    PrefsUltis.saveToPrefs(this, Assets.KEY_THREAD_IS_READ, root.toString());
                } else {
                    LogUtils.f(mThreadMessage.threadId + " have been exist in array");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a posts request for one page and keeps its index; only the reply with this index is
     * handled, so a newer call supersedes an older outstanding one.
     */
    private void getPosts(String threadId, int pageNumber) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("threadid", threadId);        //@ Don't translate
            jo.put("page", pageNumber);    //@ Don't translate
            mCmdIndexGetPost = Command.getNextCmdIndex();
            sendRequestToService(this, Command.GET_POSTS, mCmdIndexGetPost, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches action bar and input bar clicks; the page indicator and its text both open the
     * page picker with the current page and the total.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgvIndicator:
            case R.id.tvCurrentPage:
                Intent intent = new Intent(this, SelectPageActivity.class);
                intent.putExtra(Assets.KEY_PAGE_NUMBER, mPageNumber);
                intent.putExtra(Assets.KEY_TOTAL_PAGES, mTotalPages);
                startActivityForResult(intent, Assets.REQUEST_TRANSITION);
                break;

            case R.id.btnCamera:
                camera();
                break;
            case R.id.btnSubmit:
                checkPrevPostComment();
                break;
            case R.id.tvShare:
                // Share increments a stored counter, then builds the link from PREFIX_LINK and the
                // thread id.
                int totalShare = PrefsUltis.loadFromPrefs(this, Assets.KEY_TOTAL_SHARE, 0);
                totalShare++;
                PrefsUltis.saveToPrefs(this, Assets.KEY_TOTAL_SHARE, totalShare);
                AppUtils.updateTotalShare(totalShare);

                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__post_detail_screen__share_post, null);
                ShareUtils.shareTextUrl(this, mThreadMessage.title, String.format(PREFIX_LINK, mThreadMessage.threadId));
                break;
            case R.id.tvSubcribe:
                // The selected state, set by subscription replies, decides which request is sent.
                if (mTVSubcribe.isSelected()) {
                    unSubscribe();
                } else {
                    subscribe();
                }
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
        }
    }

    /**
     * Asks whether the logged-in user follows this thread; when logged out it returns without a
     * request, so mIsCheckSubscribe stays false.
     */
    private void checkSubscribe() {
        boolean isLogin = AppUtils.getIsLogin(this);
        if (isLogin) {
            String userId = AppUtils.getUserId(this);
            try {
                JSONObject jo = new JSONObject();
                jo.put("userid", userId);                        //@ Don't translate
                jo.put("threadid", mThreadMessage.threadId);    //@ Don't translate
                mCmdIndexCheckSubcribe = Command.getNextCmdIndex();
                sendRequestToService(this, Command.CHECK_SUBSCRIBE_THREAD, mCmdIndexCheckSubcribe, jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a subscribe request behind the shared progress dialog, or shows the login prompt when
     * logged out; the button becomes selected only when the reply succeeds.
     */
    private void subscribe() {
        boolean isLogin = AppUtils.getIsLogin(this);
        if (isLogin) {
            String userId = AppUtils.getUserId(this);
            try {
                JSONObject jo = new JSONObject();
                jo.put("userid", userId);                        //@ Don't translate
                jo.put("threadid", mThreadMessage.threadId);    //@ Don't translate
                if (mLanaProgressBar == null) {
                    mLanaProgressBar = new LanaProgressBar();
                }
                mLanaProgressBar.showProgessDialog(this, "Theo d\u00f5i b\u00e0i vi\u1ebft n\u00e0y");
                // Forces the dialog closed after 10000 even if no reply arrives, the same limit
                // showLoadingProcess writes as 10 * 1000.
                mLanaProgressBar.forceDimissProgessDialog(10000);
                mCmdIndexSubcribe = Command.getNextCmdIndex();
                sendRequestToService(this, Command.SUBSCRIBE_THREAD, mCmdIndexSubcribe, jo);

                JSONObject data = new JSONObject();
                data.put(LanaHandler.KEY_PARAMETER, mThreadMessage.title);
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__post_detail_screen__subscribe, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showLoginDialog();
        }
    }

    /**
     * Mirror of subscribe for the unsubscribe request, without the analytics event.
     */
    private void unSubscribe() {
        boolean isLogin = AppUtils.getIsLogin(this);
        if (isLogin) {
            String userId = AppUtils.getUserId(this);
            try {
                JSONObject jo = new JSONObject();
                jo.put("userid", userId);                        //@ Don't translate
                jo.put("threadid", mThreadMessage.threadId);    //@ Don't translate
                if (mLanaProgressBar == null) {
                    mLanaProgressBar = new LanaProgressBar();
                }
                mLanaProgressBar.showProgessDialog(this, "Hu\u1ef7 theo d\u00f5i b\u00e0i vi\u1ebft n\u00e0y");
                mLanaProgressBar.forceDimissProgessDialog(10000);
                mCmdIndexUnSubcribe = Command.getNextCmdIndex();
                sendRequestToService(this, Command.UNSUBSCRIBE_THREAD, mCmdIndexUnSubcribe, jo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showLoginDialog();
        }
    }

    /**
     * Opens the full composer with the text typed so far; when logged out it records CAMERA_CLICK
     * so that onActivityResult reopens the composer after a successful login.
     */
    private void camera() {
        boolean isLogin = AppUtils.getIsLogin(this);
        if (isLogin) {
            Intent intent = new Intent(this, CreateNewPostActivity.class);
            intent.putExtra(Assets.KEY_TITLE, mThreadMessage.title);
            intent.putExtra(Assets.KEY_CONTENT, mEdtComment.getText().toString());
            intent.putExtra(Assets.KEY_THREAD_ID, mThreadMessage.threadId);
            startActivityForResult(intent, Assets.REQUEST_TRANSITION);
        } else {
            mClickType = CAMERA_CLICK;
            showLoginDialog();
        }
    }

    /**
     * Blank or whitespace-only input shows a warning instead of sending; when logged out it
     * records SUBMIT_CLICK and shows the login prompt.
     */
    private void checkPrevPostComment() {
        boolean isLogin = AppUtils.getIsLogin(this);
        if (isLogin) {
            String comment = mEdtComment.getText().toString().trim();
            if (comment.length() == 0) {
                showSystemError(getString(R.string.txt_warning_12));
            } else {
                postNewComment(comment);
            }
        } else {
            mClickType = SUBMIT_CLICK;
            showLoginDialog();
        }
    }

    /**
     * Appends the app footer through AppUtils.addFooter and sends the reply; the NEW_POST branch
     * of onMessageFromTransporter clears the input and reloads the last page.
     */
    private void postNewComment(String comment) {
        String content = AppUtils.addFooter(this, comment);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppUtils.getUserId(this)); //@ Don't translate
            jsonObject.put("threadid", mThreadMessage.threadId); //@ Don't translate
            jsonObject.put("content", content); //@ Don't translate
            if (mLanaProgressBar == null) {
                mLanaProgressBar = new LanaProgressBar();
            }
            mLanaProgressBar.showProgessDialog(this, "G\u1eedi b\u00ecnh lu\u1eadn m\u1edbi");
            mLanaProgressBar.forceDimissProgessDialog(10000);
            mCmdIndexNewComment = Command.getNextCmdIndex();
            sendRequestToService(this, Command.NEW_POST, mCmdIndexNewComment, jsonObject);
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__post_detail_screen__submit_reply, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the action bar page label on the UI thread and clamps the page to mTotalPages, so
     * currentPage 5 with 4 pages shows 4/4; nothing happens before the action bar view exists.
     */
    public void setNotificationCount(final int currentPage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int current = currentPage;
                if (mTVCurrentPage != null) {
                    if (current > mTotalPages) {
                        current = mTotalPages;
                    }
                    mTVCurrentPage.setText("Trang " + String.valueOf(current) + "/" + mTotalPages);
                    mTVCurrentPage.invalidate();
                    mLLCurrentPage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Handles results from login, the composer and the page picker, all started with
     * REQUEST_TRANSITION; the command type extra picks the branch, and any other type is treated
     * as a page selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Assets.REQUEST_TRANSITION && resultCode == RESULT_OK) {
            int cmdType = data.getIntExtra(Assets.KEY_COMMAND_TYPE, 0);
            // After a login only the camera action is repeated.
            if (cmdType == Command.LOGIN || cmdType == Command.FB_LOGIN) {
                if (mClickType == CAMERA_CLICK) {
                    camera();
                }
            } else if (cmdType == Command.NEW_POST) {
                clearData();
                int replyCount = data.getIntExtra("replycount", 0);
                // Loads the last page reported by the composer and recounts pages from one more
                // than its reply count.
                mPageNumber = data.getIntExtra("lastpagenum", 0);
                mTotalPages = totalPages(replyCount + 1);
                clearData();
                getPosts(mThreadMessage.threadId, mPageNumber);
                displayPrevPage();
            } else {
                int selectPage = data.getIntExtra(Assets.KEY_SELECT_PAGE, 0);
                // onScroll keeps mPageNumber equal to the one-based label of the first visible
                // post. A different choice is requested as page selectPage - 1, so picking 3
                // requests page 2, whose posts are labeled 3.
                if (selectPage != mPageNumber) {
                    mPageNumber = selectPage;
                    if (mPageNumber > 0) {
                        mPageNumber -= 1;
                    }
                    clearData();
                    getPosts(mThreadMessage.threadId, mPageNumber);
                    displayPrevPage();
                } else {
                    ToastUtils.MoMoShortToastTopPosition(this, "B\u1ea1n \u0111ang xem trang " + selectPage);
                }
            }
        }
    }

    /**
     * Shows the header link to the page just before the loaded one, or hides it when mPageNumber
     * is 0. The tag holds the page the link will reload; each tap decrements it, replaces the list
     * with that page, and hides the link at 0. For example, mPageNumber 3 shows 3, and a tap
     * requests page 2 (labeled 3) and then shows 2.
     */
    private void displayPrevPage() {
        if (mPageNumber > 0) {
            mLLPrevPage.setVisibility(View.VISIBLE);
            mTVPrevPage.setText("Xem trang " + mPageNumber);
            mTVPrevPage.setTag(mPageNumber);
            mTVPrevPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pageNumber = (Integer) v.getTag();
                    LogUtils.f("pageNumber = " + pageNumber);
                    pageNumber--;
                    if (pageNumber > 0) {
                        mTVPrevPage.setText("Xem trang " + pageNumber);
                    } else {
                        mLLPrevPage.setVisibility(View.GONE);
                    }
                    // The earlier page replaces the list instead of being prepended.
                    clearData();
                    getPosts(mThreadMessage.threadId, pageNumber);
                    mTVPrevPage.setTag(pageNumber);
                    mPageNumber = pageNumber;
                }
            });
        } else {
            mLLPrevPage.setVisibility(View.GONE);
        }


    }

    /**
     * Every page jump calls this before getPosts, so the appended reply starts a fresh list.
     */
    private void clearData() {
        mPostMessageList.clear();
        mAdapter.notifyDataSetChanged();
    }

    // 20 posts per page
    public static int totalPages(int commentCount) {
        // Rounds up: 40 gives 2, 41 gives 3 and 0 gives 0.
        return (int) Math.ceil((float) commentCount / 20);
    }

    /**
     * Builds a new login prompt on each call; the positive button opens LoginActivity, whose
     * result onActivityResult receives under REQUEST_TRANSITION.
     */
    @Override
    public void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Y\u00eau c\u1ea7u \u0111\u0103ng nh\u1eadp");
        builder.setMessage("B\u1ea1n c\u1ea7n ph\u1ea3i \u0111\u0103ng nh\u1eadp \u0111\u1ec3 ti\u1ebfp t\u1ee5c th\u1ef1c hi\u1ec7n");
        builder.setNegativeButton("Khi kh\u00e1c", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mLoginDialog != null) {
                    mLoginDialog.dismiss();
                }
            }
        });
        builder.setPositiveButton("\u0110\u0103ng nh\u1eadp", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mLoginDialog != null) {
                    mLoginDialog.dismiss();
                }
                Intent intent = new Intent(DetailActivity.this, LoginActivity.class);
                startActivityForResult(intent, Assets.REQUEST_TRANSITION);
            }
        });
        mLoginDialog = builder.create();
        mLoginDialog.show();
    }

    /**
     * Rewrites relative forum image paths and protocol-relative video sources to absolute http
     * sources, because the HTML is loaded with a null base URL and relative sources would not
     * reach the forum. It then configures the WebView and loads the wrapped HTML.
     */
    @SuppressLint("NewApi")
    public static void openWebView(String data, WebView webView) {
        if (data.contains("src=\"images/metro_mobile/blue/misc/quote_icon.png\"")) {
            data = data.replaceAll("src=\"images/metro_mobile/blue/misc/quote_icon.png\"",
                    "src=\"http://img.forum.example/forum/images/metro_mobile/blue/misc/quote_icon.png\"");
        }
        if (data.contains("src=\"images/metro_mobile/blue/buttons/viewpost-right.png\"")) {
            data = data.replaceAll("src=\"images/metro_mobile/blue/buttons/viewpost-right.png\"",
                    "src=\"http://img.forum.example/forum/images/metro_mobile/blue/buttons/viewpost-right.png\"");
        }
        if (data.contains("src=\"//www.youtube.com/")) {
            data = data.replaceAll("src=\"//www.youtube.com/", "src=\"http://www.youtube.com/");
        }
        // API 19 and above use text autosizing; older versions use the normal layout and switch
        // plugins on.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        int fontSize = 16;
        webView.getSettings().setDefaultFontSize(fontSize);
        webView.getSettings().setDefaultFixedFontSize(fontSize);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadDataWithBaseURL(null, getHtmlData(data), "text/html", "utf-8", null);
    }


    /**
     * Wraps a post body in a minimal page whose style caps images and iframes at the view width.
     */
    private static String getHtmlData(String bodyHTML) {
        String head = "<head><style>img{max-width: 100%; width:auto; height: auto;} iframe{max-width: 100%; width:100%; height: auto}</style></head>";
        return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
    }

    /**
     * Shows the shared progress dialog for other classes; the reply handler for the matching
     * command dismisses and clears it.
     */
    public void showLoadingProcess(String message) {
        if (mLanaProgressBar == null) {
            mLanaProgressBar = new LanaProgressBar();
        }
        mLanaProgressBar.showProgessDialog(this, message);
        mLanaProgressBar.forceDimissProgessDialog(10 * 1000);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    /**
     * Runs on every scroll: it enables pull-to-refresh only at the very top, keeps mPageNumber and
     * the page label in step with the first visible post, and schedules the next page when the
     * last row comes into view.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The first child's top turns negative once the list is scrolled at all, which disables
        // refresh.
        int topRowVerticalPosition =
                (mLVList == null || mLVList.getChildCount() == 0) ?
                        0 : mLVList.getChildAt(0).getTop();
        mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
        // Subtracts the header row so list positions map to post indexes; rows 0 and 1 both map to
        // post 0.
        int firstVisiblePost = Math.max(0, firstVisibleItem - mLVList.getHeaderViewsCount());
        if (mPostMessageList.size() > firstVisiblePost) {
            PostMessage postMessage = mPostMessageList.get(firstVisiblePost);
            setNotificationCount(postMessage.pageNumber);
            mPageNumber = postMessage.pageNumber;
        }
        int lastItem = firstVisibleItem + visibleItemCount;
        // mPreLast stops the same end position from triggering twice; it changes once posts are
        // appended and the total grows.
        if (lastItem == totalItemCount &&
                mPreLast != lastItem) { //to avoid multiple calls for last item
            LogUtils.f("Last");
            mPreLast = lastItem;
            if (!mIsLoading) {
                LogUtils.f("pageNumber = " + mPageNumber);
                if (mPageNumber < mTotalPages) { // < TotalPage
                    mIsLoading = true;
                    mLLProcessBar.setVisibility(View.VISIBLE);
                    // Loads after 1000 ms, and after 10000 ms clears mIsLoading so a lost reply
                    // does not block loading; a successful reply removes both messages.
                    mHandler.sendEmptyMessageDelayed(MSG_GET_POST, 1000);
                    mHandler.sendEmptyMessageDelayed(MSG_REQ_AGAIN, 10000);
                } else {
                    mLLProcessBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Pull-to-refresh reloads from page 0; the spinner stops when the page 0 reply arrives or when
     * the 4000 ms timeout fires, whichever comes first.
     */
    @Override
    public void onRefresh() {
        setTimeOut();
        reloadData();
    }

    private void setTimeOut() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 4000);
    }

    /**
     * Restarts at page 0 with an empty list; the page 0 handling of the reply hides the
     * earlier-page link and records the first post id.
     */
    public void reloadData() {
        mPageNumber = 0;
        mPostMessageList.clear();
        mAdapter.notifyDataSetChanged();
        getPosts(mThreadMessage.threadId, mPageNumber);
    }

    /**
     * Stores the page to resume from, destroys the adapter's WebViews, then either returns to
     * HomeActivity or goes back normally. The stored value is the first visible label minus one,
     * so reading page 3 stores 2, and reopening requests page 2, whose posts are labeled 3 again.
     */
    @Override
    public void onBackPressed() {
        PrefsUltis.saveToSP(this, PREFIX_CURRENT_PAGE + mThreadMessage.threadId,
                mPageNumber > 0 ? mPageNumber - 1 : mPageNumber);
        if (mAdapter != null) {
            if (mAdapter.webViewList != null) {
                if (mAdapter.webViewList.size() > 0) {
                    for (int i = 0; i < mAdapter.webViewList.size(); i++) {
                        mAdapter.webViewList.get(i).destroy();
                    }
                }
            }

        }
        // Threads opened from the mobile view source, except from the search screen, go to a
        // cleared HomeActivity instead of the previous screen.
        if (mSourceFrom != null && mSourceFrom.equals(LanaHandler.PARAMETER_OPEN_FORM_MOBILE_VIEW)
                && !getIntent().getBooleanExtra("isSearchScreen", false)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ends the timed view events each time the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mEvent != null) {
            LanaHandler.endTimeEvent(mEvent);
        }
        if (mEvent2 != null) {
            LanaHandler.endTimeEvent(mEvent2);
        }

    }

    /**
     * Message codes for mHandler: MSG_GET_POST loads mPageNumber and MSG_REQ_AGAIN ends the
     * loading state.
     */
    public static final int MSG_GET_POST = 0x01;
    public static final int MSG_REQ_AGAIN = 0x02;

    /**
     * Returning false passes the message on to the Handler's own handleMessage, which the plain
     * Handler created in onCreate leaves empty.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_GET_POST:
                LogUtils.f("load");
                // Uses mPageNumber as it is at delivery time, which onScroll may have changed
                // during the one-second delay.
                getPosts(mThreadMessage.threadId, mPageNumber);
                break;
            case MSG_REQ_AGAIN:
                LogUtils.f("stop");
                mIsLoading = false;
                break;
        }
        return false;
    }

    /**
     * Lets other classes share this thread through ShareUtils with the thread message attached.
     */
    public void shareFb(String title, String content, String link) {
        ShareUtils.shareFb(this, title, content, link, mThreadMessage);
    }
}
