/*
 * Runs as a background Android service that turns requests broadcast locally by activities into
 * calls on ConnectProcess, and reports connectivity changes back by local broadcast. onCreate
 * registers a system receiver for network changes and a local receiver for requests, and creates a
 * Handler with this service as its callback. Each request broadcast becomes a LanaMessage posted
 * to that Handler, and handleMessage dispatches it by command type to the matching ConnectProcess
 * method with the service context. A static reference exposes the running instance. Optional
 * location tracking saves each fix to preferences, and a dialog helper can send the user to the
 * system location settings.
 */
package com.brirolia.wtt.transpoters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;

/**
 * Acts as the callback of its own Handler, so messages sent to mHandler are processed by
 * handleMessage below.
 */
public class LanaService extends Service implements Handler.Callback {
    /**
     * The only message code handleMessage acts on.
     */
    public static final int MSG_SEND_REQUEST = 1;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service runs.
     */
    private static LanaService self;
    /**
     * Registered for CONNECTIVITY_ACTION in onCreate, so it fires on system network changes while
     * the service lives.
     */
    BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // mConnectivityManager is assigned in onCreate before this receiver is registered, so
            // it is set whenever this runs.
            NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
            boolean isNetworkAvailable = (activeNetInfo != null && activeNetInfo.isConnected());
            LogUtils.f("NETWORK CHANGED " + isNetworkAvailable);
            String message;
            // The Vietnamese text differs for a lost and a restored connection; the boolean and
            // the text are broadcast together.
            if (!isNetworkAvailable) {
                message = "Không có kết nối mạng";
            } else {
                message = "Kết nối mạng được phục hồi";
            }
            updateConnectToServerStatus(isNetworkAvailable, message);
        }
    };
    private Handler mHandler;
    private Context mContext;
    private ConnectProcess mConnectProcess;
    private ConnectivityManager mConnectivityManager;
    /**
     * Registered on the local broadcast manager, so it only receives broadcasts sent in-process to
     * SEND_MSG_FROM_ACTIVITY_TO_SERVICE.
     */
    private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((action != null) && action.equals(Assets.SEND_MSG_FROM_ACTIVITY_TO_SERVICE)) {
                // Missing extras become -1 for type and index and null for data; handleMessage
                // later turns null data into "".
                int requestCmdType = intent.getIntExtra(Assets.REQUEST_CMD_TYPE, -1);
                long requestCmdIndex = intent.getLongExtra(Assets.REQUEST_CMD_INDEX, -1);
                String requestData = intent.getStringExtra(Assets.REQUEST_DATA);
                // Requests that arrive while mHandler is unset are dropped without reply.
                if (mHandler != null) {
                    Message message = new Message();
                    LanaMessage lanaMessage = new LanaMessage();
                    lanaMessage.cmdType = requestCmdType;
                    lanaMessage.cmdIndex = requestCmdIndex;
                    lanaMessage.message = requestData;

                    message.what = MSG_SEND_REQUEST;
                    message.obj = lanaMessage;
                    mHandler.sendMessage(message);
                }
            }
        }
    };
    /**
     * Only onLocationChanged acts, passing longitude before latitude to sendLocationUpdate.
     */
    LocationListener mLocListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location loc) {
            sendLocationUpdate(loc.getLongitude(), loc.getLatitude());
        }
    };
    /**
     * Created lazily by startLocationTracker; while it stays null, stopLocationTracker does
     * nothing.
     */
    LocationManager mLocManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; activities talk to the service only through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only on Android 8.0 and later is the service put in the foreground; older versions skip
        // the channel and notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The system refuses a foreground notification whose channel does not exist.
            @SuppressLint({"NewApi", "LocalSuppress"}) NotificationChannel channel = new NotificationChannel("LanaService", "Lana service", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            @SuppressLint({"NewApi", "LocalSuppress"}) Notification notification = new Notification.Builder(this, channel.getId()).build();
            // The notification id stays in the range 1..10000, as startForeground refuses 0. For
            // example, a clock value of 123456789 gives id 6790.
            startForeground((int)(System.currentTimeMillis()%10000) + 1,notification);
        }
        LogUtils.f("Lana service is started!!!!");
        // self is set only after the foreground step, and getInstance sees it from then until
        // onDestroy.
        self = this;
        mContext = this;
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // This receiver goes through the context, not LocalBroadcastManager, because
        // CONNECTIVITY_ACTION is sent by the system.
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Handler(Callback) uses the looper of the current thread, and onCreate runs on the main
        // thread, so handleMessage and every ConnectProcess call run there.
        mHandler = new Handler(this);
        // A single ConnectProcess serves every request for the life of the service.
        mConnectProcess = new ConnectProcess();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRequestReceiver, new IntentFilter(Assets.SEND_MSG_FROM_ACTIVITY_TO_SERVICE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it kills it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
        }
        // Both receivers registered in onCreate are released here, and the location listener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestReceiver);
        stopLocationTracker();
        self = null;
    }

    /**
     * Callers in this class pass network availability rather than an actual server check; the flag
     * and message go out as a local broadcast.
     */
    public void updateConnectToServerStatus(boolean isConnectedToServer, String message) {
        Intent serialIntent = new Intent(Assets.SEND_CONNECT_TO_SERVER_STATUS);
        serialIntent.putExtra(Assets.CONNECT_TO_SERVER_STATUS, isConnectedToServer);
        serialIntent.putExtra(Assets.CONNECT_TO_SERVER_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(serialIntent);
        LogUtils.i("update connect to server status is " + isConnectedToServer);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_SEND_REQUEST is handled; any other what value is ignored.
        switch (msg.what) {
            case MSG_SEND_REQUEST:
                int requestCmdType;
                long requestCmdIndex;
                String requestData;

                // The cast relies on obj being the LanaMessage that mRequestReceiver builds.
                LanaMessage lanaMessage = (LanaMessage) msg.obj;
                requestCmdType = lanaMessage.cmdType;
                requestCmdIndex = lanaMessage.cmdIndex;
                requestData = lanaMessage.message;
                // Ensures every ConnectProcess method receives a non-null data string.
                if (requestData == null) {
                    requestData = "";
                }
                // dispatch by request command type
                switch (requestCmdType) {
                    case Command.GET_PREFIXES:
                        mConnectProcess.getPrefix(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.LOGIN:
                        mConnectProcess.login(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.REGISTER:
                        mConnectProcess.register(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.FORGET_PASSWORD:
                        mConnectProcess.forgetPassword(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.EDIT_USER_INFO:
                        mConnectProcess.editUserInfo(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_USER_AVATAR:
                        mConnectProcess.getUserAvatar(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.HOME:
                        mConnectProcess.home(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_POSTS:
                        mConnectProcess.getPosts(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.NEW_POST:
                        mConnectProcess.newPost(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_FORUMS:
                        mConnectProcess.getForums(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.NEW_THREAD:
                        mConnectProcess.newThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_USER_INFO:
                        mConnectProcess.getUserInfo(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.UPDATE_LATEST_ACTIVITY:
                        mConnectProcess.updateLatestActivity(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.CHANGE_PASSWORD:
                        mConnectProcess.changePassword(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.SUBSCRIBE_THREAD:
                        mConnectProcess.subscribeThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.UNSUBSCRIBE_THREAD:
                        mConnectProcess.unSubscribeThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.CHECK_SUBSCRIBE_THREAD:
                        mConnectProcess.checkSubscribeThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_SUBSCRIBE_THREAD:
                        mConnectProcess.getSubscribeThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.FB_LOGIN:
                        mConnectProcess.fbLogin(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.HOTTEST_THREADS:
                        mConnectProcess.hottestThreads(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.NEWEST_THREADS:
                        mConnectProcess.newestThreads(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.THREADS:
                        mConnectProcess.threads(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.TOP_COMMENT_THREAD:
                        mConnectProcess.topCommentThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.USERS_IN_THREAD:
                        mConnectProcess.usersInThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_FACEBOOK_STATS:
                        mConnectProcess.getFacebookStats(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_RSS:
                        mConnectProcess.getRss(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_THREAD_STATS:
                        mConnectProcess.getThreadStats(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_THREAD_TAGS:
                        mConnectProcess.getThreadTags(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_HOME_VIDEO:
                        mConnectProcess.getHomeVideos(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_VIDEO_BY_CATE_ID:
                        mConnectProcess.getVideosByCateId(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_TRENDING_VIDEOS:
                        mConnectProcess.getTrendingVideos(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_YOUR_THREAD:
                        mConnectProcess.getYourThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_YOUR_MESSAGE:
                        mConnectProcess.getYourMessage(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.FEATURE_HOME:
                        mConnectProcess.getFeatureHome(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.SELECTED_THREAD:
                        mConnectProcess.getSelectedThread(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_FEED:
                        mConnectProcess.getFeeds(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.THANK:
                        mConnectProcess.thank(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.REPORT:
                        mConnectProcess.report(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.QUOTE_POST:
                        mConnectProcess.getQuotePost(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.CHECK_THANK:
                        mConnectProcess.processCheckThank(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.NEW_MESSAGE:
                        mConnectProcess.newMessage(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_PM_HISTORY:
                        mConnectProcess.getPmHistory(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_HOT_FEED:
                        mConnectProcess.getHotFeeds(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_GUEST_AUTHENTICATE:
                        mConnectProcess.getGuestAuthenticate(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_APP_SETTINGS:
                        mConnectProcess.getAppSettings(mContext, requestCmdType, requestCmdIndex, requestData);
                        break;
                    case Command.GET_THREAD_INFO:
                        mConnectProcess.getThreadInfo(mContext,requestCmdType, requestCmdIndex, requestData);
                        break;
                }
                break;
        }

        // Returning false lets the Handler also run its own handleMessage, which for a plain
        // Handler does nothing.
        return false;
    }

    public static LanaService getInstance() {
        return self;
    }

    /**
     * Saves the last fix under two preference keys, so the latest location survives until the next
     * update.
     */
    public void sendLocationUpdate(double lng, double lat) {
        PrefsUltis.saveToPrefs(this, Assets.KEY_MAP_LAST_LAT, lat);
        PrefsUltis.saveToPrefs(this, Assets.KEY_MAP_LAST_LNG, lng);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean startLocationTracker() {
        boolean isGetLocation = false;

        if (mLocManager == null) {
            mLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        // getting Location Service Status
        boolean isGPSEnabled = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled && isNetworkEnabled) {
            isGetLocation = true;

            Criteria crit = new Criteria();
            // Coarse accuracy lets getBestProvider pick the network provider; passing true limits
            // the choice to enabled providers.
            crit.setAccuracy(Criteria.ACCURACY_COARSE);
            String best = mLocManager.getBestProvider(crit, true);
            // When a provider is found and either location permission is granted, updates go to
            // mLocListener no more often than every 5*60*1000 = 300000 ms and only after at least
            // 1 m of movement. Repeated calls re-register the same listener.
            if (best != null) {
                // check permission again
                if (ActivityCompat.checkSelfPermission(LanaService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Start listening for GPS and wifi updates
                    mLocManager.requestLocationUpdates(best, 5 * 60 * 1000, 1, mLocListener);
                }
            }
        }
        return isGetLocation;
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopLocationTracker() {
        // Runs from onDestroy as well, where it removes mLocListener if tracking was ever started.
        if (mLocManager != null) {
            mLocManager.removeUpdates(mLocListener);
        }
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * launch Settings Options
     */
    public void showSettingsAlert(final Context context) {
        // The dialog is built on the passed context, not on the service, and uses Vietnamese
        // title, message and button texts.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
        alertDialog.setTitle("Sử dụng GPS");
        alertDialog.setMessage("Chúng tôi muốn sử dụng GPS để cải thiện tốt hơn chức năng của ứng dụng. Bạn đồng ý kích hoạt chức năng này?");
        alertDialog.setPositiveButton("Đồng ý", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // save pref is already request permission, so next we don't request it again
                PrefsUltis.saveToPrefs(context, Assets.KEY_SHOW_GPS_POPUP, false);
                // Opens the system screen for turning location sources on; the method does not
                // check whether the user enables them.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Khi khác", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // save pref is already request permission, so next we don't request it again
                PrefsUltis.saveToPrefs(context, Assets.KEY_SHOW_GPS_POPUP, false);
                dialog.cancel();
            }
        });

        alertDialog.show();
    }
}
