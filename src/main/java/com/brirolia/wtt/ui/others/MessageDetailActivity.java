/*
 * Shows one private-message conversation, taken from the launching intent, and lets the user reply
 * to it. History arrives page by page: reaching the end of the list in onScroll calls
 * getPmHistory. onCreate requests nothing itself, so the first page comes through that same path.
 * Each request stores its index, the current clock time, and onMessageFromTransporter handles only
 * replies whose command type and index match the stored one. Parsed messages are appended to the
 * list the adapter wraps, and a sent reply triggers reloadData, which empties the list and starts
 * paging again from page 0.
 */
package com.brirolia.wtt.ui.others;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.MessageAdapter.Message;
import com.brirolia.wtt.adapters.MessageDetailAdapter;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BackBaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private Context                 mContext;
    /**
     * Index of the pending NEW_MESSAGE request, or 0 once its reply has been handled, so repeated
     * or stale replies are ignored.
     */
    private long                    mCmdIndex;
    /**
     * The same for GET_PM_HISTORY requests.
     */
    private long                    mCmdIndexGetPm;
    private LanaProgressBar         mLanaProgressBar;
    private Message                 mMessage;
    private EditText                mEdtReply;
    /**
     * Next page to request; starts at 0, goes up by one per parsed page and returns to 0 in
     * reloadData.
     */
    private int                     mPageNumber;
    /**
     * Backing list shared with mMessageAdapter; changes show only after notifyDataSetChanged.
     */
    private ArrayList<Message>      mMessages;
    private MessageDetailAdapter    mMessageAdapter;
    /**
     * End position at which a load was last started. onScroll loads only when the end position
     * differs from it, and it is reset to 0 after a failed page so the same position can load
     * again.
     */
    private int                     mPreLast;
    /**
     * Volatile because the timer thread started in onScroll also clears it; true from a page
     * request until its reply arrives or the 5000 ms timer fires.
     */
    private volatile boolean        mIsLoading                 = false;

    /**
     * Spinner inside the list footer, shown while a page loads.
     */
    private LinearLayout            mLLProcessBar;

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
        if (cmdType == Command.NEW_MESSAGE && cmdIndex == mCmdIndex) {
            // Cleared first so a second delivery with this index does nothing.
            mCmdIndex = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                ToastUtils.MoMoShortToastTopPosition(this, "Gửi thành công");
                mEdtReply.setText("");
                // The input is emptied and the keyboard hidden before reloadData fetches the
                // conversation again from page 0.
                KeybroadUtils.hideSoftKeyboard(this);
                reloadData();
            } else {
                showSystemError(message);
            }
        } else if (cmdType == Command.GET_PM_HISTORY && cmdIndex == mCmdIndexGetPm) {
            mCmdIndexGetPm = 0;
            if (status == LanaMessage.STATUS_OK) {
                if (result == null) {
                    LogUtils.f("can't get result response");
                } else {
                    try {
                        // The result must be a JSON array of message objects; each one is parsed
                        // with Message.buildFromJson and appended in array order after the
                        // messages already shown.
                        JSONArray messageArray = new JSONArray(result);
                        for (int i = 0; i < messageArray.length(); i++) {
                            Message msg = Message.buildFromJson(messageArray.getJSONObject(i));
                            mMessages.add(msg);
                        }
                        mMessageAdapter.notifyDataSetChanged();
                        // The page number goes up only after a page has been parsed. On a parse
                        // failure the page stays as it was and the end of the list may ask again.
                        mPageNumber ++;
                        mIsLoading = false;
                        mLLProcessBar.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSystemError("Dữ liệu trả về không hợp lệ.");
                        // Resetting mPreLast lets the same end position request this page again.
                        mPreLast = 0;
                        mIsLoading = false;
                    }
                }
            } else {
                showSystemError(message);
                // The end of the list may ask for this page again.
                mPreLast = 0;
                mIsLoading = false;
            }
        } 

    }

    private void reloadData() {
        // Page and list are reset before the request, so the reply for page 0 lands in an empty
        // list; mPreLast is left as it was.
        mPageNumber = 0;
        mMessages.clear();
        mMessageAdapter.notifyDataSetChanged();
        getPmHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        mContext = this;
        setCaptionTitle(getString(R.string.txt_title_message_detail));
        // Without a message in the intent there is no conversation to show, so the activity
        // finishes, and the return keeps the view setup below from running.
        if (getIntent() != null) {
            mMessage = getIntent().getParcelableExtra(Assets.KEY_MESSAGE_OBJ);
            if (mMessage == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        ListView lvList = (ListView) findViewById(R.id.lvList);
        mEdtReply = (EditText) findViewById(R.id.edtInput);

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        lvList.setOnScrollListener(this);
        // Inflated without a parent and added with isSelectable false; the footer counts in the
        // list's totalItemCount, which onScroll compares against.
        View footerView = getLayoutInflater().inflate(R.layout.layout_progressbar_footer, null);
        mLLProcessBar = (LinearLayout) footerView.findViewById(R.id.ll_progressbar_circle);
        mLLProcessBar.setVisibility(View.GONE);
        lvList.addFooterView(footerView, null, false);
        
        mMessages = new ArrayList<Message>();
        mMessageAdapter = new MessageDetailAdapter(this, mMessages);
        lvList.setAdapter(mMessageAdapter);
    }

    public void getPmHistory() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pmid", mMessage.pmId);
            // The page goes out as a string, for example "2" for the third page, together with the
            // conversation id and the user id.
            jsonObject.put("page", String.valueOf(mPageNumber));
            jsonObject.put("userid", AppUtils.getUserId(mContext));
            // The current time serves as the request index, and the reply is matched against this
            // value.
            mCmdIndexGetPm = System.currentTimeMillis();
            ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_PM_HISTORY, mCmdIndexGetPm, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                String message = mEdtReply.getText().toString();
                // Only an exactly empty string is rejected; text made of spaces only is sent.
                if (message.equals("")) {
                    showSystemError("Bạn chưa nhập nội dung trả lời");
                } else {
                    sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    public void sendMessage(String content) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppUtils.getUserId(this));
            // The reply takes the original title with "Re: " in front and is addressed to the
            // original sender within the same conversation.
            jsonObject.put("title", "Re: " + mMessage.title);
            jsonObject.put("message", content);
            jsonObject.put("recipient_id", mMessage.senderId);
            jsonObject.put("recipient_username", mMessage.senderName);
            jsonObject.put("pmid", mMessage.pmId);
            // The progress bar is reused if one is still set, and the dialog is asked to
            // force-dismiss after 10000 in case no reply clears it first.
            if (mLanaProgressBar == null) {
                mLanaProgressBar = new LanaProgressBar();
            }
            mLanaProgressBar.showProgessDialog(mContext, "Đang gửi tin nhắn");
            mLanaProgressBar.forceDimissProgessDialog(10000);
            mCmdIndex = System.currentTimeMillis();
            sendRequestToService(this, Command.NEW_MESSAGE, mCmdIndex, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 4 and 6 visible gives lastItem 10; with 9 messages plus the
        // footer, totalItemCount is 10, so the end is reached.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (mPreLast != lastItem) { 
                //to avoid multiple calls for last item
                LogUtils.f("Last");
                mPreLast = lastItem;
                // Only one page request runs at a time; mIsLoading is set right after the request
                // goes out.
                if (!mIsLoading) {
                    LogUtils.f("pageNumber = " + mPageNumber);
                    getPmHistory();
                    mIsLoading = true;
                    mLLProcessBar.setVisibility(View.VISIBLE);
                    // A one-shot timer clears mIsLoading after 5000 ms on its own thread even if
                    // no reply came, so paging cannot stay blocked; the task cancels the timer to
                    // end that thread.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            mIsLoading = false;
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 5000);
                }

            }
        }
    }

}
