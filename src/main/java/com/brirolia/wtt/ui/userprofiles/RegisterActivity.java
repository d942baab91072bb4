/*
 * Collects a sign-up form, checks it on the device and sends it to the service as one request,
 * then acts only on the reply broadcast that carries that request's command index. onCreate wires
 * the submit button and prefills email and full name from the Facebook extras. A tap leads to
 * checkPrevRegister, which validates, shows the progress dialog and records mCmdIndexRegister
 * before sending. onMessageFromTransporter clears that index and the dialog when the matching
 * reply arrives, then stores the returned user or shows the server's message.
 */
package com.brirolia.wtt.ui.userprofiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaConstraints;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account with command 1003. Opened from a Facebook login that has no account yet, it
 * gets KEY_FB_USER_ID, KEY_FB_EMAIL and KEY_FB_USER_NAME, fills the form from them and sends them
 * along. On success the user is saved as after a login and RESULT_OK is returned.
 */
public class RegisterActivity extends BackBaseActivity implements View.OnClickListener {

    private EditText mEdtUsername;
    private EditText mEdtPassword;
    private EditText mEdtEmail;
    private EditText mEdtFullName;
    private LanaProgressBar mLanaProgressBar;

    /**
     * Start as "" rather than null, so each Facebook key in the request gets a string even when
     * the screen was opened without the extras.
     */
    private String mFBUserId = "";
    private String mFBEmail = "";
    private String mFBUserName = "";

    /**
     * Index of the register request being waited for; 0 means none. Each send overwrites it, so
     * after a second tap the reply to the first request no longer matches and is ignored.
     */
    private long mCmdIndexRegister = 0;

    @Override
    protected void onMessageFromTransporter(int cmdId, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdId, cmdIndex, status, message, result);
        // Both the command and the index must match: other screens' replies and earlier register
        // requests come through this same callback.
        if (cmdId == Command.REGISTER && cmdIndex == mCmdIndexRegister) {
            mCmdIndexRegister = 0;
            // Nulled so that the next submit builds a new progress bar instead of reusing the
            // dismissed one.
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                // A result that is not JSON only prints the exception; the dialog is already gone
                // and the screen stays open with no message.
                try {
                    JSONObject jo = new JSONObject(result);
                    AppUtils.saveUserInfo(this, jo);
                    AppUtils.updateUserInfo(this);
                    AppUtils.clearForumCache(this);
                    LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__register_screen__sign_up_successfully, null);
                    ToastUtils.MoMoShortToastTopPosition(this, "Đăng ký tài khoản thành công.");
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On any status other than STATUS_OK, the server's message is shown and the form
                // keeps its input for another try.
                showSystemError(message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setCaptionTitle("Đăng ký tài khoản");

        mEdtUsername = (EditText) findViewById(R.id.edtRegUsername);
        mEdtPassword = (EditText) findViewById(R.id.edtRegPassword);
        mEdtEmail = (EditText) findViewById(R.id.edtRegEmail);
        mEdtFullName = (EditText) findViewById(R.id.edtRegFullName);
        Button btnSubmit = (Button) findViewById(R.id.btnRegSubmit);
        btnSubmit.setOnClickListener(this);

        // The Facebook extras are optional; LoginFragment maps null to "".
        if (getIntent() != null) {
            String fbUserId = getIntent().getStringExtra(Assets.KEY_FB_USER_ID);
            String fbEmail = getIntent().getStringExtra(Assets.KEY_FB_EMAIL);
            String fbUserName = getIntent().getStringExtra(Assets.KEY_FB_USER_NAME);
            if (fbUserId != null) {
                mFBUserId = fbUserId;
            }
            if (fbEmail != null) {
                mFBEmail = fbEmail;
                mEdtEmail.setText(fbEmail);
            }
            if (fbUserName != null) {
                mFBUserName = fbUserName;
                mEdtFullName.setText(fbUserName);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeybroadUtils.hideSoftKeyboard(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRegSubmit:
                checkPrevRegister();
                break;
        }
    }

    private void checkPrevRegister() {
        // The password is not trimmed, unlike the other fields, so spaces count toward its length
        // and are sent as typed.
        String userName = mEdtUsername.getText().toString().trim();
        String password = mEdtPassword.getText().toString();
        String email = mEdtEmail.getText().toString().trim();
        String fullName = mEdtFullName.getText().toString().trim();

        // Checked in field order; only the first problem is shown.
        String checkEmail = LanaConstraints.checkInputEmail(this, email);
        if (userName.length() == 0) {
            showSystemError(getString(R.string.txt_warning_1));
        } else if (password.length() == 0) {
            showSystemError(getString(R.string.txt_warning_2));
        } else if (!checkEmail.equals(Assets.OK)) {
            showSystemError(checkEmail);
        } else if (fullName.length() == 0) {
            showSystemError(getString(R.string.txt_warning_8));
        } else {
            try {
                JSONObject jo = new JSONObject();
                jo.put("username", userName);
                jo.put("password", password);
                jo.put("email", email);
                jo.put("fullname", fullName);
                // ConnectProcess leaves out the Facebook keys that are empty.
                jo.put("fbuserid", mFBUserId);
                jo.put("fbemail", mFBEmail);
                jo.put("fbname", mFBUserName);
                // A bar still set here belongs to a request whose reply hasn't come yet, and it is
                // shown again rather than replaced.
                if (mLanaProgressBar == null) {
                    mLanaProgressBar = new LanaProgressBar();
                }
                mLanaProgressBar.showProgessDialog(this, "Đang đăng ký tài khoản...");
                mLanaProgressBar.forceDimissProgessDialog(10000);
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__register_screen__sign_up, null);
                // A new index per send. It is stored before the request goes out, so a reply can
                // never arrive before its index is known.
                mCmdIndexRegister = Command.getNextCmdIndex();
                sendRequestToService(this, Command.REGISTER, mCmdIndexRegister, jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
