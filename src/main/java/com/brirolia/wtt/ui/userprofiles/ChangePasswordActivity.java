/*
 * Lets a signed-in user change their password. The on-screen button and the menu submit item both
 * run one validation chain. When validation passes, it shows a progress bar and sends a
 * CHANGE_PASSWORD request through the base activity's service channel. The reply arrives in
 * onMessageFromTransporter, which removes the progress bar and either closes the screen with a
 * toast or shows the server message. The progress bar field is the only state shared between
 * sending and receiving.
 */
package com.brirolia.wtt.ui.userprofiles;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BackBaseActivity implements View.OnClickListener {
    private EditText mEdtPassword;
    private EditText mEdtNewPassword;
    private EditText mEdtConfirmPassword;
    private Button mBtnSubmit;
    private LanaProgressBar mLanaProgressBar;

    @Override
    protected void onMessageFromTransporter(int cmdId, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdId, cmdIndex, status, message, result);
        // Matches on the command id only and does not compare cmdIndex, so any CHANGE_PASSWORD
        // reply delivered to this screen is taken as the answer.
        if (cmdId == Command.CHANGE_PASSWORD) {
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                // Cleared so the next submit builds a fresh progress bar instead of reusing one
                // that has already been dismissed.
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                ToastUtils.MoMoShortToastTopPosition(this, getString(R.string.txt_msg_48));
                finish();
            } else {
                showSystemError(message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setCaptionTitle(getString(R.string.txt_title_change_password));
        mEdtPassword = (EditText) findViewById(R.id.edtPassword);
        mEdtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        mEdtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        mBtnSubmit.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground, including when the
        // success path calls finish.
        KeybroadUtils.hideSoftKeyboard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The menu submit item runs the same check as the on-screen button, so both paths validate
        // the same way.
        if (item.getItemId() == R.id.menu_submit) {
            checkPrevChangePassword();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                checkPrevChangePassword();
                break;
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure: empty current
     * password, empty new password, empty confirmation, then a mismatch. For example, new "abc1"
     * with confirmation "abc2" passes the three emptiness checks and stops at txt_warning_16. The
     * comparison is exact and case-sensitive, with no trimming.
     */
    private void checkPrevChangePassword() {
        String password = mEdtPassword.getText().toString();
        String newPassword = mEdtNewPassword.getText().toString();
        String confirmNewPassword = mEdtConfirmPassword.getText().toString();

        if (password.length() == 0) {
            showSystemError(getString(R.string.txt_warning_13));
        } else {
            if (newPassword.length() == 0) {
                showSystemError(getString(R.string.txt_warning_14));
            } else {
                if (confirmNewPassword.length() == 0) {
                    showSystemError(getString(R.string.txt_warning_15));
                } else {
                    if (!confirmNewPassword.equals(newPassword)) {
                        showSystemError(getString(R.string.txt_warning_16));
                    } else {
                        if (mLanaProgressBar == null) {
                            mLanaProgressBar = new LanaProgressBar();
                        }
                        // Shown before the request is sent; the reply handler dismisses it and
                        // clears the field.
                        mLanaProgressBar.showProgessDialog(this, "Processing...");
                        mLanaProgressBar.forceDimissProgessDialog(5000);
                        changePassword(password, newPassword, confirmNewPassword);
                    }
                }
            }
        }
    }

    /**
     * Builds the request body from the user id and the three field values under the keys shown,
     * and uses the current time in milliseconds as the command index. A JSONException is printed
     * and nothing is sent.
     */
    private void changePassword(String password, String newPassword, String confirmNewPassword) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppUtils.getUserId(this));
            jsonObject.put("currentpassword_md5", password);
            jsonObject.put("newpassword_md5", newPassword);
            jsonObject.put("newpasswordconfirm_md5", confirmNewPassword);
            sendRequestToService(this, Command.CHANGE_PASSWORD, System.currentTimeMillis(), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
