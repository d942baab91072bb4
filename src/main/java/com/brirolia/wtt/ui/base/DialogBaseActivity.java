/*
 * Base for screens built on plain Activity that use the same local-broadcast link to the service
 * as BaseActivity. sendRequestToService posts commands, and mResultReceiver forwards results to
 * onMessageFromTransporter, which is empty here for subclasses to override. The result receiver is
 * registered in onCreate and removed in onDestroy. The connection-status receiver, which drives
 * the error banner, is registered only between onResume and onPause. There is no credential or
 * settings storage, login dialog or analytics session, and a banner left over from before is not
 * hidden on resume.
 */
package com.brirolia.wtt.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogBaseActivity extends Activity {
    /**
     * Recreated on each onResume and unregistered in onPause; it is null before the first
     * onResume.
     */
    NetworkStatusBroadcastRecveiver mNetworkStatusBroadcastRecveiver;
    /**
     * Service respond handel.
     */
    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Missing extras fall back to -1 for the numbers and null for the strings.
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

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the UPDATE_LATEST_ACTIVITY request below and kept until onDestroy, so
        // unlike BaseActivity, results arrive even while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mResultReceiver, new IntentFilter(Assets.SEND_MSG_FROM_SERVICE_TO_ACTIVITY));

        // Signed-in users with a non-empty stored id report activity, with the current time in
        // milliseconds as the command index.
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
        // If the layout has no R.id.root view, findViewById returns null and setupUI does nothing.
        setupUI(findViewById(R.id.root));
        mNetworkStatusBroadcastRecveiver = new NetworkStatusBroadcastRecveiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkStatusBroadcastRecveiver, new IntentFilter(Assets.SEND_CONNECT_TO_SERVER_STATUS));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkStatusBroadcastRecveiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mResultReceiver);
    }

    /**
     * Invoke Transporter to call API.
     *
     * @param cmdType   Command type
     * @param cmdIndex  Command index
     * @param jsonParam json parameter for posting to server
     */
    public void sendRequestToService(Context context, int cmdType, long cmdIndex, JSONObject jsonParam) {
        // The broadcast stays within this process's LocalBroadcastManager, and REQUEST_DATA is
        // omitted when jsonParam is null.
        LogUtils.i("sendMessageToService");
        Intent intent = new Intent(Assets.SEND_MSG_FROM_ACTIVITY_TO_SERVICE);
        intent.putExtra(Assets.REQUEST_CMD_TYPE, cmdType);
        intent.putExtra(Assets.REQUEST_CMD_INDEX, cmdIndex);
        if (jsonParam != null) {
            intent.putExtra(Assets.REQUEST_DATA, jsonParam.toString());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void showSystemError(final String msg) {
        View v = getWindow().getDecorView().getRootView();
        if (v != null) {
            final View errView = v.findViewById(R.id.ll_layout_error_msg);
            // Unlike BaseActivity, msg is shown as given, with no HTML parsing. A window without
            // ll_layout_error_msg gets a toast instead, and tapping the banner hides it at once.
            if (errView != null) {
                errView.setBackgroundColor(getResources().getColor(R.color.bg_layout_error_msg));
                errView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) errView.findViewById(R.id.tv_error_msg);
                tv.setText(msg);
                errView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        forceHideSystemError();
                    }
                });
            } else {
                ToastUtils.MoMoShortToastTopPosition(this, msg);
            }
        }
    }

    protected void hideSystemError(final String msg) {
        View v = getWindow().getDecorView().getRootView();
        if (v != null) {
            final View errView = v.findViewById(R.id.ll_layout_error_msg);
            // Only a visible banner is changed: it gets the poke_color background and msg, then is
            // hidden 2000 ms later.
            if (errView != null && errView.getVisibility() == View.VISIBLE) {
                errView.setBackgroundColor(getResources().getColor(R.color.poke_color));
                TextView tv = (TextView) errView.findViewById(R.id.tv_error_msg);
                tv.setText(msg);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs off the UI thread, so the hiding is posted to the UI
                        // thread; cancel then stops the timer thread.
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

    protected void forceHideSystemError() {
        // Hides the banner at once, and does nothing if it is missing or already hidden.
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
            // Every view other than an EditText or Button gets a keyboard-hiding touch listener.
            // It returns false, so the view still handles the touch. Any existing touch listener
            // on those views is replaced.
            if (!(view instanceof EditText)
                    && !(view instanceof Button)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        KeybroadUtils.hideSoftKeyboard(DialogBaseActivity.this);
                        return false;
                    }
                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                // Walks all descendants recursively. Views added after onResume get no listener.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }
    }

    /**
     * A false status, which is also the default when the extra is missing, shows msg as an error.
     * A true status shows msg briefly and then hides the banner.
     */
    private class NetworkStatusBroadcastRecveiver extends BroadcastReceiver {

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
}
