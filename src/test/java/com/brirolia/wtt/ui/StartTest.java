/*
 * Tests LanaActivity started by the launcher intent, in three cases: a first launch against a
 * running LanaService, a first launch whose first request is answered with an IO error, and a
 * launch with no active network. The first test starts the service before the activity so its
 * requests are answered. The second creates the service only after the failure, so the first
 * request is answered by hand through ConnectProcess. In every case the test ends once
 * HomeActivity has been started and LanaActivity is finishing.
 */
package com.brirolia.wtt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.transpoters.ConnectProcess;
import com.brirolia.wtt.transpoters.JSONParser;
import com.brirolia.wtt.transpoters.LanaService;
import com.brirolia.wtt.transpoters.LanaTransporter;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.utils.PrefsUltis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchGetsSettingsAndGuestCredentialsThenHomeListsTheHotFeed() {
        StandIn standIn = new StandIn(RuntimeEnvironment.getApplication());
        // Started before LanaActivity is built, so the activity's first requests have something to
        // answer them.
        Robolectric.buildService(LanaService.class).create().startCommand(0, 1);

        LanaActivity lana = Robolectric.buildActivity(LanaActivity.class, launcher()).setup().get();
        // Replies are taken in order, 1046 and then 1045, each with status 0. HomeActivity is only
        // checked for after both.
        assertEquals(0, standIn.reply(1046).getIntExtra("RESULT_STATUS", -1));
        assertEquals(0, standIn.reply(1045).getIntExtra("RESULT_STATUS", -1));
        Intent home = StandIn.started(HomeActivity.class);
        assertTrue(lana.isFinishing());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ListView feed = (ListView) activity.findViewById(R.id.lvList);
        // The adapter count includes footers, so this waits until at least one real feed row is
        // present.
        StandIn.await(() -> feed.getAdapter().getCount() > feed.getFooterViewsCount());
        ThreadMessage first = (ThreadMessage) feed.getItemAtPosition(0);
        assertFalse(first.title.isEmpty());
        // The first row's categoryId must parse as an int that Category.isExist recognises for
        // this context.
        assertTrue(Category.isExist(activity, Integer.parseInt(first.categoryId)));

        // A second launch finds the client id and goes home at once.
        assertTrue(!PrefsUltis.loadFromPrefs(activity, "KEY_API_CLIENT_ID", "").isEmpty());
        // Because the first launch saved the client id in prefs, this launch goes straight to
        // HomeActivity with no new 1046 or 1045 round.
        LanaActivity again = Robolectric.buildActivity(LanaActivity.class, launcher()).setup().get();
        StandIn.started(HomeActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void firstLaunchWhoseSettingsRequestFailsAlertsAndTriesAgain() throws Exception {
        StandIn standIn = new StandIn(RuntimeEnvironment.getApplication());
        Context app = RuntimeEnvironment.getApplication();
        // Holds the REQUEST_CMD_INDEX of the 1046 request heard on the ACTIVITY_TO_SERVICE local
        // broadcast. 0 means it has not been seen yet.
        long[] settings = {0};
        // Registered before the activity is built so the first request is not missed. No service
        // exists yet, so nothing else answers that request.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra("REQUEST_CMD_TYPE", -1) == 1046) settings[0] = intent.getLongExtra("REQUEST_CMD_INDEX", -1);
            }
        }, new IntentFilter("ACTIVITY_TO_SERVICE"));

        LanaActivity lana = Robolectric.buildActivity(LanaActivity.class, launcher()).setup().get();
        StandIn.await(() -> settings[0] != 0);
        // The service's answer when the connection breaks, as JSONParser and ConnectProcess make it.
        JSONObject broken = new JSONObject(new JSONParser().makeError(app, LanaTransporter.ERROR_IO));
        // The error answer is sent back under the same command type and index, which is what lets
        // the activity match it to its pending request.
        new ConnectProcess().sendResultToActivity(app, 1046, settings[0], LanaMessage.buildFromJson(1046, settings[0], broken));
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An IO error must surface as the error_msg_3 string.
        assertEquals(app.getString(R.string.error_msg_3), shadowOf(alert).getMessage());

        // Created only now, so the retry triggered below is answered by a real service.
        Robolectric.buildService(LanaService.class).create();
        // In this dialog the negative button retries the request, and the retried 1046 and 1045
        // then succeed.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, standIn.reply(1046).getIntExtra("RESULT_STATUS", -1));
        assertEquals(0, standIn.reply(1045).getIntExtra("RESULT_STATUS", -1));
        StandIn.started(HomeActivity.class);
        assertTrue(lana.isFinishing());
    }

    @Test
    public void offlineLaunchAlertsThenGoesHomeLaterOrBackFromTheWifiSettingsWithTheNetworkUp() {
        StandIn.guest();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later. Setting it to null makes the
        // device look offline.
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(LanaActivity.class, launcher()).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Không có kết nối mạng", shadowOf(alert).getMessage());
        // Offline, the negative button still goes on to HomeActivity.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.started(HomeActivity.class);

        LanaActivity lana = Robolectric.buildActivity(LanaActivity.class, launcher()).setup().get();
        // The positive button opens the Wi-Fi settings screen instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent wifi = StandIn.startedAction(Settings.ACTION_WIFI_SETTINGS);
        shadowOf(connectivity).setActiveNetworkInfo(up);
        // The network is restored before the result arrives. The result is RESULT_CANCELED, as
        // coming back from settings gives, and HomeActivity still starts.
        shadowOf(lana).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        StandIn.started(HomeActivity.class);
        assertTrue(lana.isFinishing());
    }

    /**
     * Same action and category as a tap on the home-screen icon.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}
