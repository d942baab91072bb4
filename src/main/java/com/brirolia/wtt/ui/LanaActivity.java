/*
 * Acts as the app's launch screen, deciding which screen to open next and recording launch
 * statistics. A background task counts total launches and launches this month, ranks the most-read
 * forums and logs signing-certificate hashes, while the main path picks a route. A push payload
 * with a thread opens that thread directly. Otherwise, after a network check and a 500 ms delay,
 * the app settings request is sent, guests without a client id also run guest authentication, and
 * moveToHome either opens home or handles a deep link by fetching a thread. Replies arrive through
 * onMessageFromTransporter and are matched by the stored command indexes.
 */
package com.brirolia.wtt.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.NetworkUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback is implemented so that the delayed START_ACTIVITY message posted by
 * setupNextScreen is delivered to handleMessage on this activity.
 */
public class LanaActivity extends BackBaseActivity implements Handler.Callback {
    private static final int START_ACTIVITY = 1;
    /**
     * Request code for the Wi-Fi settings screen. onActivityResult reruns checkNetwork when it
     * sees this code.
     */
    protected static final int ENABLE_NETWORK = 2;
    private Handler mHandler;
    private Context mContext;
    /**
     * Shared by the app-settings and guest-authentication steps. The chain runs them one after
     * another, so only one of them is pending at a time.
     */
    private long mCmdIndex;
    /**
     * Kept apart from mCmdIndex so a thread-info reply is matched on its own and never taken for a
     * step of the settings/guest chain.
     */
    private long mCmdIndexThreadInfo;
    private LanaProgressBar mLanaProgressBar;
    /**
     * Set from the thread-info reply and read by moveToDetail, both right away and again after a
     * successful login returns.
     */
    private ThreadMessage mThreadMessage;
    private static final String NEED_LOGIN = "1";
    private static final String NO_NEED_LOGIN = "0";
    /**
     * Set only by moveToHome from the deep link's second path segment. Values other than "1" or
     * "0" leave it unchanged.
     */
    private boolean mIsNeedLogin = false;

    /**
     * Replies are accepted only when cmdIndex matches the stored index. Resetting the index to 0
     * makes a repeated or late reply for the same request fall through. Chain for a guest without
     * a client id: app settings, then guest authentication, then home. A failure of
     * either shows the alert, whose buttons both start the chain again.
     */
    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int resultCode, String message, String res) {
        super.onMessageFromTransporter(cmdType, cmdIndex, resultCode, message, res);
        if (cmdType == Command.GET_GUEST_AUTHENTICATE && cmdIndex == mCmdIndex) {
            mCmdIndex = 0;
            if (resultCode == LanaMessage.STATUS_OK) {
                moveToHome();
            } else {
                LogUtils.f("" + message);
                showAlertDialog(this, "Thông báo", message);
            }
        } else if (cmdType == Command.GET_APP_SETTINGS && cmdIndex == mCmdIndex) {
            mCmdIndex = 0;
            if (resultCode == LanaMessage.STATUS_OK) {
                getGuestAuthenticate();
            } else {
                LogUtils.f("" + message);
                showAlertDialog(this, "Thông báo", message);
            }
        } else if (cmdType == Command.GET_THREAD_INFO && cmdIndex == mCmdIndexThreadInfo) {
            // The progress bar is nulled after dismissal, so a later reply finds nothing left to
            // dismiss.
            mCmdIndexThreadInfo = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (resultCode == LanaMessage.STATUS_OK) {
                try {
                    JSONArray array = new JSONArray(res);
                    // An empty array starts no screen, and this activity stays open.
                    if (array.length() > 0) {
                        mThreadMessage = ThreadMessage.buildFromJson(array.getJSONObject(0));
                        if (mIsNeedLogin && !AppUtils.getIsLogin(this)) {
                            ToastUtils.MoMoShortToastTopPosition(LanaActivity.this,
                                    "Bạn cần đăng nhập để xem bài viết này");
                            Intent cp = new Intent(LanaActivity.this, LoginActivity.class);
                            // REQUEST_TRANSITION is handled in onActivityResult: a successful login
                            // opens the thread, and anything else finishes this activity.
                            startActivityForResult(cp, Assets.REQUEST_TRANSITION);
                        } else {
                            moveToDetail();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed thread fetch shows only a toast and navigates nowhere.
                ToastUtils.MoMoShortToastTopPosition(LanaActivity.this,
                        "Không xem được bài viết này trên ứng dụng");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any routing, so crash reporting is active for everything that follows.
        Fabric.with(this, new Crashlytics());
        mContext = this;
        setContentView(R.layout.activity_lana);
        // Runs on every launch, whichever route below is taken. Its counters have no effect on
        // navigation.
        new GetInfo().execute();
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getString("com.parse.Data") != null) {
            String jsonData = getIntent().getExtras().getString("com.parse.Data");
            try {
                JSONObject object = new JSONObject(jsonData);
                ThreadMessage threadMessage = ThreadMessage.buildFromJson(object);
                // A thread id of "0" counts as no thread. The launch then continues through
                // setupNextScreen, which skips the network check that the no-payload path does.
                if (threadMessage != null && !threadMessage.threadId.equals("0")) {
                    Intent intent = new Intent(LanaActivity.this, DetailActivity.class);
                    intent.putExtra(Assets.KEY_THREAD_MESSAGE, threadMessage);
                    intent.putExtra(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_NOTIFICATION);
                    startActivity(intent);
                    // Finishing removes the launch screen, so Back from the thread does not return
                    // here.
                    finish();
                } else {
                    setupNextScreen();
                }
            } catch (JSONException e) {
                // A malformed payload falls back to the normal launch, also without the network
                // check.
                setupNextScreen();
            }
        } else {
            checkNetwork();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mHandler is null if nothing was scheduled. Removing START_ACTIVITY cancels the pending
        // jump when the activity is paused within the 500 ms delay.
        if (mHandler != null) {
            mHandler.removeMessages(START_ACTIVITY);
        }
    }

    /**
     * Called from onCreate and again each time the Wi-Fi settings screen returns. When offline,
     * the dialog's buttons either reopen settings or continue without a connection.
     */
    void checkNetwork() {
        if (NetworkUtils.isConnectingToInternet(this)) {
            setupNextScreen();
        } else {
            showAlertDialog(this, "Thông báo", "Không có kết nối mạng");
        }
    }

    void setupNextScreen() {
        // A new Handler is created on each call. It is bound to the calling thread's looper, which
        // is the main thread here, since onCreate and the dialog listeners run there.
        mHandler = new Handler(this);
        mHandler.sendEmptyMessageDelayed(START_ACTIVITY, 500);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case START_ACTIVITY: {
                // Logged-in users and guests with a stored client id get a settings request whose
                // index is not kept. Home opens at once without waiting for that reply.
                if (AppUtils.getIsLogin(this)) {
                    getAppSettings(Command.getNextCmdIndex());
                    moveToHome();
                } else {
                    String apiClient = PrefsUltis.loadFromPrefs(this,
                            Assets.KEY_API_CLIENT_ID, "");
                    // An empty or missing client id means the guest has not authenticated yet. The
                    // reply to this stored index triggers getGuestAuthenticate.
                    if (apiClient == null || apiClient.equals("")) {
                        mCmdIndex = Command.getNextCmdIndex();
                        getAppSettings(mCmdIndex);
                    } else {
                        getAppSettings(Command.getNextCmdIndex());
                        moveToHome();
                    }
                }
                break;
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage, which for a
        // plain Handler does nothing more.
        return false;
    }

    private void getGuestAuthenticate() {
        JSONObject jsonObject = new JSONObject();
        // The index is stored before sending, so the reply passes the cmdIndex check and ends the
        // chain in moveToHome.
        mCmdIndex = Command.getNextCmdIndex();
        ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_GUEST_AUTHENTICATE, mCmdIndex, jsonObject);
    }

    /**
     * The caller decides whether to keep cmdIndex. Only a stored index makes the reply continue
     * the chain.
     */
    private void getAppSettings(long cmdIndex) {
        JSONObject jsonObject = new JSONObject();
        ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_APP_SETTINGS, cmdIndex, jsonObject);
    }

    private void getThreadInfo(long cmdIndex, String threadid) {
        try {
            // If put throws, the exception is only printed and no request is sent.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("threadid", threadid);
            ((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_THREAD_INFO, cmdIndex, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void moveToDetail() {
        // With no thread message this does nothing, and the activity stays open.
        if (mThreadMessage != null) {
            Intent intent = new Intent(LanaActivity.this, DetailActivity.class);
            // This source tag marks a deep-link open, unlike the notification tag used in
            // onCreate.
            intent.putExtra(Assets.KEY_SOURCE_FROM, LanaHandler.PARAMETER_OPEN_FORM_MOBILE_VIEW);
            intent.putExtra(Assets.KEY_THREAD_MESSAGE, mThreadMessage);
            startActivity(intent);
            finish();
        }
    }

    private void moveToHome() {
        // For example, a URI with host "case=showthread" and path segments "a=123" and "b=1" gives
        // thread id "123" and requires login. Any other shape falls through to home.
        Uri webUrl = null;
        if (getIntent() != null) {
            webUrl = getIntent().getData();
            if (webUrl != null) {
                List<String> pathSegment = webUrl.getPathSegments();
                if (pathSegment.size() >= 2) {
                    String threadid = "";
                    String need_login = "";
                    String[] case_thread = webUrl.getHost().split("=");
                    if (case_thread.length >= 2) {
                        if (case_thread[0].equals("case")) {
                            switch (case_thread[1]) {
                                case "showthread": {
                                    String[] thread = pathSegment.get(0).split("=");
                                    if (thread.length >= 2) {
                                        threadid = thread[1];
                                        String[] loginReq = pathSegment.get(1).split("=");
                                        // A second segment without "=" gives an empty value, which
                                        // leaves mIsNeedLogin as it was.
                                        need_login = loginReq.length >= 2 ? loginReq[1] : "";
                                        if (need_login.equals(NEED_LOGIN)) {
                                            mIsNeedLogin = true;
                                        } else if (need_login.equals(NO_NEED_LOGIN)) {
                                            mIsNeedLogin = false;
                                        }
                                        mLanaProgressBar = new LanaProgressBar();
                                        mLanaProgressBar.showProgessDialog(LanaActivity.this, getString(R.string.txt_msg_50));
                                        mLanaProgressBar.forceDimissProgessDialog();
                                        // Its own index is used so the reply is matched in the
                                        // GET_THREAD_INFO branch.
                                        mCmdIndexThreadInfo = Command.getNextCmdIndex();
                                        getThreadInfo(mCmdIndexThreadInfo, threadid);
                                        // Returning skips home. The thread-info reply decides
                                        // between login and detail.
                                        return;
                                    }
                                    break;
                                }
                                // "forumhome", an unknown case, or a first segment without "=" all
                                // end up opening home below.
                                case "forumhome": {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The home-view event is logged only when the home route is taken, not for deep-linked
        // threads.
        LanaHandler.setupEvent(LanaActivity.this, LanaHandler.EVENT_ID_general__app_open__view_home_screen, null);
        Intent intent = new Intent(LanaActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Ranks the top three forums by their stored per-forum counters. For example, counts f1=5,
     * f2=9, f3=2 and f4=7 sort to 9, 7, 5, 2 and save "1.f2,2.f4,3.f1".
     */
    private void updateInterested() {
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        ArrayList<Category> categories = Category.parse(this);
        if (categories == null || categories.size() == 0) {
            return;
        }
        for (int i = 0; i < categories.size(); i++) {
            // Counters are stored under "f" plus the forum id, and only positive counts take part
            // in the ranking.
            int count = PrefsUltis.loadFromPrefs(this, "f" + categories.get(i).forumId, 0);
            if (count > 0) {
                hashMap.put("f" + categories.get(i).forumId, count);
            }
        }
        List<Integer> counts = new ArrayList<Integer>(hashMap.values());
        Collections.sort(counts);
        Collections.reverse(counts);
        String savedKeys = "";
        for (int i = 0; i < counts.size(); i++) {
            // The key is removed after each match, so equal counts such as 9 and 9 resolve to two
            // different forums.
            String key = (String) getKeyFromValue(hashMap, counts.get(i));
            // Get max 3
            if (i <= 1) {
                savedKeys += (i + 1) + "." + key + ",";
            } else if (i == 2) {
                savedKeys += (i + 1) + "." + key;
            }
            if (i >= 2) {
                break;
            }
            hashMap.remove(key);
        }
        // If no counter is positive, an empty string is saved. If there are no categories at all,
        // the method returns early and saves nothing.
        AppUtils.updateInterested(savedKeys);
    }

    /**
     * Scans keys in the map's iteration order and returns the first whose value equals the given
     * one, or null if there is none.
     */
    public static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Runs only preference and package-manager work off the main thread. Its Boolean result is
     * always false, and onPostExecute does nothing with it.
     */
    private class GetInfo extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            //Dem so lan launch App
            int numbTotalActive = PrefsUltis.loadFromPrefs(LanaActivity.this, Assets.KEY_TOTAL_ACTIVE, 0);
            // For example, a stored count of 4 becomes 5 on this launch and is saved before being
            // reported.
            numbTotalActive = numbTotalActive + 1;
            PrefsUltis.saveToPrefs(LanaActivity.this, Assets.KEY_TOTAL_ACTIVE, numbTotalActive);
            AppUtils.updateTotalActive(numbTotalActive);

            //Khoi tao bien thang
            int currentMonth = PrefsUltis.loadFromPrefs(LanaActivity.this, Assets.KEY_CURRENT_MONTH, 0);
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            // For example, a stored 3 during April gives 4, which zeroes both monthly counters.
            // APM then becomes 1 below.
            if (currentMonth != month) {
                PrefsUltis.saveToPrefs(LanaActivity.this, Assets.KEY_CURRENT_MONTH, month);

                // Khoi tao gia tri APM, RPM
                PrefsUltis.saveToPrefs(LanaActivity.this, Assets.KEY_TOTAL_APM, 0);
                PrefsUltis.saveToPrefs(LanaActivity.this, Assets.KEY_TOTAL_RPM, 0);
            }
            // Incremented on every launch, after any monthly reset.
            int totalAPM = PrefsUltis.loadFromPrefs(LanaActivity.this, Assets.KEY_TOTAL_APM, 0);
            totalAPM = totalAPM + 1;
            PrefsUltis.saveToPrefs(LanaActivity.this, Assets.KEY_TOTAL_APM, totalAPM);
            AppUtils.updateAPM(totalAPM);

            //Cap nhat interested
            updateInterested();

            // Log the SHA hash of the app's signing certificates
            try {
                // The package is looked up by the literal name given here. NameNotFoundException
                // is caught and only logged.
                PackageInfo info = getPackageManager().getPackageInfo(
                        "com.brirolia.webtretho",
                        PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    // "SHA" selects SHA-1. Base64.DEFAULT adds a line break to the logged
                    // string. Every exception is caught, so a failure here never stops
                    // the counters above.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                    Log.e("hash key", hashKey);
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.e("name not found", e1.toString());
            } catch (NoSuchAlgorithmException e) {
                Log.e("no such an algorithm", e.toString());
            } catch (Exception e) {
                Log.e("exception", e.toString());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }

    //*********** PopUp ******************
    AlertDialog alertDialog = null;

    /**
     * Serves both the offline case and the failed settings or guest replies. Both buttons lead
     * back into setupNextScreen, either directly or through the Wi-Fi settings and checkNetwork.
     */
    public void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(title);
        ab.setMessage(message);
        ab.setPositiveButton("Đồng ý", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // ENABLE_NETWORK makes onActivityResult check the network again. The dialog
                // repeats until a connection exists or the user picks the negative button.
                startActivityForResult(new Intent(
                        Settings.ACTION_WIFI_SETTINGS), ENABLE_NETWORK);
            }
        });
        ab.setNegativeButton("Để sau", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Continues straight to the delayed start without rechecking the network.
                setupNextScreen();
            }
        });
        // Kept in the field so the button listeners can dismiss it. Each call replaces the
        // previous dialog reference.
        alertDialog = ab.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from Wi-Fi settings rechecks the network whatever the result code is.
        if (requestCode == ENABLE_NETWORK) {
            checkNetwork();
        } else if (requestCode == Assets.REQUEST_TRANSITION) {
            // RESULT_OK from login opens the thread stored in mThreadMessage. Any other result
            // finishes this screen.
            if (resultCode == RESULT_OK) {
                moveToDetail();
            } else {
                finish();
            }
        }
    }
}
