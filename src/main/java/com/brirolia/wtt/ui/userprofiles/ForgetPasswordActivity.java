/*
 * Collects a username and sends a FORGET_PASSWORD request through the base activity's service
 * channel. A successful reply shows a toast, returns RESULT_OK to the caller and closes the
 * screen, while a failure shows the server message. Submit can come from the button or the menu
 * item, and Cancel closes the screen without setting a result.
 */
package com.brirolia.wtt.ui.userprofiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BackBaseActivity implements View.OnClickListener {
    private EditText mEdtUsername;

    @Override
    protected void onMessageFromTransporter(int cmdId, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdId, cmdIndex, status, message, result);
        // Only the command id is checked, so any FORGET_PASSWORD reply reaching this screen is
        // handled here.
        if (cmdId == Command.FORGET_PASSWORD) {
            if (status == LanaMessage.STATUS_OK) {
                ToastUtils.MoMoShortToastTopPosition(this, getString(R.string.txt_warning_6));
                Intent returnIntent = new Intent();
                // The empty Intent only carries RESULT_OK, which tells the opening screen the
                // request succeeded.
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                showSystemError(message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setCaptionTitle(getString(R.string.txt_title_forget_password));
        // The action bar is hidden, so the on-screen Submit and Cancel buttons are the visible
        // controls.
        getSupportActionBar().hide();
        mEdtUsername = (EditText) findViewById(R.id.edtUsername);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.menu_submit) {
            checkPrevGetPassword();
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
                checkPrevGetPassword();
                break;

            case R.id.btnCancel:
                finish();
                break;
        }
    }

    /**
     * Rejects only an empty username; any other text, including spaces, is sent as typed, with the
     * current time in milliseconds as the command index. A JSONException is printed and nothing is
     * sent.
     */
    private void checkPrevGetPassword() {
        String userName = mEdtUsername.getText().toString();
        if (userName.length() == 0) {
            showSystemError(getString(R.string.txt_warning_1));
        } else {
            try {
                JSONObject jo = new JSONObject();
                jo.put("username", userName);
                sendRequestToService(this, Command.FORGET_PASSWORD, System.currentTimeMillis(), jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
