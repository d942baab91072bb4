/*
 * Shared base for app screens that talk to a background service through local broadcasts.
 * sendRequestToService posts a command, and mResultReceiver turns each result broadcast into a
 * call to onMessageFromTransporter. That method stores guest credentials and app settings in
 * preferences and reacts to a session-expired status. A second receiver turns server-connection
 * status broadcasts into an error banner that showSystemError shows and hideSystemError hides.
 * Both receivers are registered in onResume and removed in onPause, so results and status updates
 * reach the screen only while it is resumed. onResume also wires every non-input view to hide the
 * soft keyboard on touch, and onStart and onStop open and close an analytics session.
 */
package com.brirolia.wtt.ui.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Recreated in each onResume and unregistered in onPause; it is null until the first onResume.
     */
    NetworkStatusBroadcastReceiver mNetworkStatusBroadcastReceiver;
    /**
     * Service respond handel.
     */
    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The filter registered in onResume already limits delivery to this action, and the
            // check also guards against a null action. Missing extras fall back to -1 for the
            // numbers and null for the strings, so a result with no status arrives as status -1.
            if (action != null && action.equals(Assets.SEND_MSG_FROM_SERVICE_TO_ACTIVITY)) {
                int commandType = intent.getIntExtra(Assets.RESULT_CMD_TYPE, -1);
                long commandIndex = intent.getLongExtra(Assets.RESULT_CMD_INDEX, -1);
                int status = intent.getIntExtra(Assets.RESULT_STATUS, -1);
                String message = intent.getStringExtra(Assets.RESULT_MESSAGE);
                String result = intent.getStringExtra(Assets.RESULT_RESULT);
                onMessageFromTransporter(commandType, commandIndex, status, message, result);
            }
        }
    };

    /**
     * Call back for receive message from service
     *
     * @param commandType
     * @param commandIndex
     * @param status
     * @param message
     * @param result
     */
    protected void onMessageFromTransporter(int commandType, long commandIndex, int status, String message, String result) {
        // Status 10: ask a logged-in user to log in again, otherwise request a new access token
        if (status == 10) {
            // Status 10 is checked apart from commandType, so it also runs for GET_APP_SETTINGS or
            // GET_GUEST_AUTHENTICATE results. A subclass that overrides this method must call
            // super to keep this handling and the storage below.
            if (AppUtils.getIsLogin(this)) {
                showLoginDialog();
            } else {
                JSONObject json = new JSONObject();
                // Uses Command.getNextCmdIndex() for the index; its reply comes back through this
                // same method under GET_GUEST_AUTHENTICATE.
                sendRequestToService(this, Command.GET_GUEST_AUTHENTICATE, Command.getNextCmdIndex(), json);
            }
        }

        // Access token result: store the API credentials
        if (commandType == Command.GET_GUEST_AUTHENTICATE) {
            if (status == LanaMessage.STATUS_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Each credential is saved only when its key is present and its value is
                    // neither empty nor the text "null", which optString returns for a JSON null;
                    // otherwise the stored value is kept. For example
                    // {"apiclientid":"abc","apisecret":null} saves the client id, leaves the
                    // secret untouched and skips the token.
                    if (jsonObject.has("apiclientid")) {
                        String APIClientId = jsonObject.optString("apiclientid", "");
                        if (!APIClientId.equals("") && !APIClientId.equals("null")) {
                            PrefsUltis.saveToPrefs(this, Assets.KEY_API_CLIENT_ID, APIClientId);
                        }
                    }

                    if (jsonObject.has("apiaccesstoken")) {
                        String apiAccessToken = jsonObject.optString("apiaccesstoken", "");
                        if (!apiAccessToken.equals("") && !apiAccessToken.equals("null")) {
                            PrefsUltis.saveToPrefs(this, Assets.KEY_API_ACCESS_TOKEN, apiAccessToken);
                        }
                    }

                    if (jsonObject.has("apisecret")) {
                        String APISecret = jsonObject.optString("apisecret", "");
                        if (!APISecret.equals("") && !APISecret.equals("null")) {
                            PrefsUltis.saveToPrefs(this, Assets.KEY_API_SECRET_ID, APISecret);
                        }
                    }
                } catch (JSONException e) {
                    // A result string that is not valid JSON ends up here, and nothing is saved
                    // from it.
                    e.printStackTrace();
                }
            } else {
                // Concatenating with "" logs the text null when the message extra is absent.
                LogUtils.f("" + message);
            }
        }

        // App settings result: store categories, forums, ads and newest version
        if (commandType == Command.GET_APP_SETTINGS) {
            if (status == LanaMessage.STATUS_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getJSONArray and getJSONObject throw when a key is missing or has another
                    // type, and the saves run in order. So a result lacking "ads" stores
                    // categories and forums but neither ads nor newest_version.
                    PrefsUltis.saveToPrefs(BaseActivity.this, Assets.KEY_APP_SETTINGS_CATEGORIES, jsonObject.getJSONArray("categories").toString());
                    PrefsUltis.saveToPrefs(BaseActivity.this, Assets.KEY_APP_SETTINGS_FORUMS, jsonObject.getJSONObject("forums").toString());
                    PrefsUltis.saveToPrefs(BaseActivity.this, Assets.KEY_APP_SETTINGS_ADS, jsonObject.getJSONObject("ads").toString());
                    PrefsUltis.saveToPrefs(BaseActivity.this, Assets.KEY_APP_SETTINGS_NEWEST_VERSION, jsonObject.getJSONObject("newest_version").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.f("" + message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation of a screen for a signed-in user with a non-empty stored id reports
        // activity. The command index is the current time in milliseconds rather than
        // Command.getNextCmdIndex(), and the result receiver is not registered yet because that
        // happens in onResume.
        if (AppUtils.getIsLogin(this) && !AppUtils.getUserId(this).equals("")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userid", AppUtils.getUserId(this));
                sendRequestToService(this, Command.UPDATE_LATEST_ACTIVITY, System.currentTimeMillis(), jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with the error banner hidden; a later connection-status broadcast can
        // show it again.
        forceHideSystemError();
        // findViewById returns null when the layout has no R.id.root view, and setupUI then does
        // nothing.
        setupUI(findViewById(R.id.root));
        LocalBroadcastManager.getInstance(this).registerReceiver(mResultReceiver, new IntentFilter(Assets.SEND_MSG_FROM_SERVICE_TO_ACTIVITY));
        // A new network receiver instance is made on each resume and paired with the unregister
        // calls in onPause.
        mNetworkStatusBroadcastReceiver = new NetworkStatusBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkStatusBroadcastReceiver, new IntentFilter(Assets.SEND_CONNECT_TO_SERVER_STATUS));
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkStatusBroadcastReceiver);
    }

    /**
     * Invoke Transporter to call API.
     *
     * @param cmdType   Command type
     * @param cmdIndex  Command index
     * @param jsonParam json parameter for posting to server
     */
    public void sendRequestToService(Context context, int cmdType, long cmdIndex, JSONObject jsonParam) {
        // Broadcasts through the given context's LocalBroadcastManager, so only receivers
        // registered in this process for SEND_MSG_FROM_ACTIVITY_TO_SERVICE get it. REQUEST_DATA is
        // left out when jsonParam is null.
        LogUtils.i("sendMessageToService");
        Intent intent = new Intent(Assets.SEND_MSG_FROM_ACTIVITY_TO_SERVICE);
        intent.putExtra(Assets.REQUEST_CMD_TYPE, cmdType);
        intent.putExtra(Assets.REQUEST_CMD_INDEX, cmdIndex);
        if (jsonParam != null) {
            intent.putExtra(Assets.REQUEST_DATA, jsonParam.toString());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * init option menu.
     *
     * @param menu :
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so the options menu has nothing to show unless a
        // subclass adds items.
        return true;
    }

    /**
     * action for menu item.
     *
     * @param item : MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every selection without calling super, so subclasses handle their own items,
        // including any home or up button.
        return true;
    }

    public void showSystemError(String msg) {
        // Html.fromHtml parses the message as HTML and toString drops the styling, so tags never
        // reach the banner or the toast as text.
        String msgShow = Html.fromHtml(msg).toString();
        View v = getWindow().getDecorView().getRootView();
        if (v != null) {
            final View errView = v.findViewById(R.id.ll_layout_error_msg);
            // The banner is looked up in the whole window, and screens without ll_layout_error_msg
            // get a toast instead. Tapping the banner hides it at once.
            if (errView != null) {
                errView.setBackgroundColor(getResources().getColor(R.color.bg_layout_error_msg));
                errView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) errView.findViewById(R.id.tv_error_msg);
                tv.setText(msgShow);
                errView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        forceHideSystemError();
                    }
                });
            } else {
                ToastUtils.MoMoShortToastTopPosition(this, msgShow);
            }
        }
    }

    protected void hideSystemError(final String msg) {
        View v = getWindow().getDecorView().getRootView();
        if (v != null) {
            final View errView = v.findViewById(R.id.ll_layout_error_msg);
            // Acts only while the banner is visible: the banner switches to the poke_color
            // background with msg, then hides 2000 ms later.
            if (errView != null && errView.getVisibility() == View.VISIBLE) {
                errView.setBackgroundColor(getResources().getColor(R.color.poke_color));
                TextView tv = (TextView) errView.findViewById(R.id.tv_error_msg);
                tv.setText(msg);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so the visibility change
                        // is posted to the UI thread; cancel then ends that timer thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errView.setVisibility(View.GONE);
                            }
                        });
                        timer.cancel();
                    }
                }, 2000);
            }
        }
    }

    public void forceHideSystemError() {
        // Hides the banner immediately, with no delay and no text change. A banner that is missing
        // or already hidden is left as is.
        View v = getWindow().getDecorView().getRootView();
        if (v != null) {
            final View errView = v.findViewById(R.id.ll_layout_error_msg);
            if (errView != null && errView.getVisibility() == View.VISIBLE) {
                errView.setVisibility(View.GONE);
            }
        }
    }

    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (view != null) {
            // Every view except EditText and Button, and their subclasses, gets a listener that
            // hides the keyboard. Returning false lets the touch continue to the view's own
            // handling, and the listener replaces any touch listener already set. For a root
            // LinearLayout holding a TextView and an EditText, the layout and the TextView get the
            // listener and the EditText does not.
            if (!(view instanceof EditText)
                    && !(view instanceof Button)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        KeybroadUtils.hideSoftKeyboard(BaseActivity.this);
                        return false;
                    }
                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                // Recurses through the whole tree. Views added after this call, which runs on each
                // onResume, get no listener.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }
    }

    /**
     * Asks the user to log in again once the session has expired.
     */
    public void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Y\u00eau c\u1ea7u \u0111\u0103ng nh\u1eadp");
        builder.setMessage("Phi\u00ean \u0111\u0103ng nh\u1eadp \u0111\u00e3 qu\u00e1 h\u1ea1n. B\u1ea1n c\u1ea7n \u0111\u0103ng nh\u1eadp \u0111\u1ec3 ti\u1ebfp t\u1ee5c s\u1eed d\u1ee5ng");
        builder.setPositiveButton("\u0110\u0103ng nh\u1eadp", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before LoginActivity opens.
                if (mLoginDialog != null) {
                    mLoginDialog.dismiss();
                }
                Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                // REQUEST_TRANSITION identifies this launch in onActivityResult.
                startActivityForResult(intent, Assets.REQUEST_TRANSITION);
            }
        });
        // Only one dialog shows at a time. While mLoginDialog is showing, later calls build a
        // dialog but show nothing.
        if (mLoginDialog == null || !mLoginDialog.isShowing()) {
            mLoginDialog = builder.create();
            mLoginDialog.show();
        }
    }

    /**
     * Holds the last dialog created by showLoginDialog. It stays set after dismissal, so
     * isShowing(), not null, decides whether a new one may appear.
     */
    private AlertDialog mLoginDialog = null;

    /**
     * A false status, which is also the default when the extra is missing, shows msg as an error.
     * A true status shows msg briefly on the banner and then hides it.
     */
    private class NetworkStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra(Assets.CONNECT_TO_SERVER_MESSAGE);
            Boolean status = intent.getBooleanExtra(Assets.CONNECT_TO_SERVER_STATUS, false);
            if (!status) {
                showSystemError(msg);
            } else {
                hideSystemError(msg);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens in onStart and closes in onStop, so it spans the time the
        // screen is visible.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
