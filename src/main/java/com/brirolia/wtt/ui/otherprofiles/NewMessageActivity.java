/*
 * Composes a private message to the user carried in the starting intent and sends it through the
 * service request channel. The send button and the submit menu item both go through
 * checkPrevSendMessage, which reads and checks the two fields. sendMessage then builds the JSON
 * request and stores its command index. onMessageFromTransporter accepts only the reply with that
 * index, then either closes with RESULT_OK or shows the server's reason.
 */
package com.brirolia.wtt.ui.otherprofiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageActivity extends BackBaseActivity implements View.OnClickListener {

    private EditText mEdtTitle;
    private EditText mEdtMessage;

    /**
     * Index of the pending send request, which is a millisecond timestamp. It is reset to 0 once
     * its reply arrives, so the same reply is not handled twice.
     */
    private long mCmdIndex;

    /**
     * Copied from the edit fields at validation time, so the request sends the text that passed
     * the check.
     */
    private String mTitle;
    private String mMessage;

    private Context mContext;

    private UserMessage mUserMessage;

    @Override
    protected void onMessageFromTransporter(int cmdId, long cmdIndex,
                                            int err, String reason, String result) {
        super.onMessageFromTransporter(cmdId, cmdIndex, err, reason, result);
        if (cmdId == Command.NEW_MESSAGE) {
            // Replies that carry another index, such as one from an earlier send, are ignored.
            if (cmdIndex == mCmdIndex) {
                mCmdIndex = 0;
                if (err == 0) {
                    LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__other_user_profile_screen__private_message, null);
                    ToastUtils.MoMoShortToastTopPosition(this, "Gửi tin nhắn đến "
                            + mUserMessage.userName + " thành công");
                    Intent returnIntent = new Intent();
                    // RESULT_OK tells the calling screen the message went out. The returned intent
                    // carries no extras.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    // On failure the screen stays open with the fields intact, so the user can
                    // send again.
                    showSystemError(reason);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        mContext = this;

        mEdtTitle = (EditText) findViewById(R.id.edtTitle);
        mEdtMessage = (EditText) findViewById(R.id.edtContent);

        Button btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(this);

        // Without a UserMessage extra there is no recipient, so the screen closes at once after a
        // toast.
        if (getIntent() != null) {
            mUserMessage = getIntent().getParcelableExtra(Assets.KEY_USER_MESSAGE);
            if (mUserMessage != null) {
                setCaptionTitle("Gửi tin nhắn cho " + mUserMessage.userName);
            } else {
                ToastUtils.MoMoShortToastTopPosition(this, "Bạn không thể gửi tin nhắn cho người này");
                finish();
            }
        } else {
            ToastUtils.MoMoShortToastTopPosition(this, "Bạn không thể gửi tin nhắn cho người này");
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submit_base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_submit) {
            checkPrevSendMessage();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void checkPrevSendMessage() {
        mTitle = mEdtTitle.getText().toString();
        mMessage = mEdtMessage.getText().toString();
        // Only an exactly empty string is rejected. Text made only of spaces passes and is sent.
        if (mTitle.equals("")) {
            showSystemError("Bạn chưa nhận tiêu đề tin nhắn");
        } else if (mMessage.equals("")) {
            showSystemError("Bạn chưa nhận nội dung tin nhắn");
        } else {
            sendMessage();
        }
    }

    public void sendMessage() {
        try {
            JSONObject params = new JSONObject();
            params.put("userid", AppUtils.getUserId(mContext));
            params.put("title", mTitle);
            params.put("message", mMessage);
            params.put("recipient_id", mUserMessage.userId);
            params.put("recipient_username", mUserMessage.userName);
            // An empty pmid is sent with every request from this screen.
            params.put("pmid", "");

            // The timestamp doubles as the command index that onMessageFromTransporter matches
            // against.
            mCmdIndex = System.currentTimeMillis();

            ((BaseActivity) mContext).sendRequestToService(mContext, Command.NEW_MESSAGE, mCmdIndex, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendMessage:
                checkPrevSendMessage();
                break;
            default:
                break;
        }

    }
}
