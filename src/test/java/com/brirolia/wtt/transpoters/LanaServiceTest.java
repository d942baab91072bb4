/*
 * Drives LanaService through BaseActivity.sendRequestToService under Robolectric, with StandIn
 * recording the broadcast replies. The first test checks that command 1046 succeeds and leaves
 * categories readable and that 1045 stores the issued API credentials in prefs. It then checks
 * that 1001 returns status 0 when signed with those credentials and status 10 after the stored
 * secret is replaced. The second test checks that the foreground notification uses a channel the
 * NotificationManager has registered.
 */
package com.brirolia.wtt.transpoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.utils.PrefsUltis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanaServiceTest {

    @Test
    public void requestsReachTheStandInAndTheIssuedCredentialsSign() throws Exception {
        // StandIn comes first: it resets LocalBroadcastManager, starts StandInServer and registers
        // its receivers before any request is sent.
        StandIn standIn = new StandIn(RuntimeEnvironment.getApplication());
        Robolectric.buildService(LanaService.class).create();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        Intent settings = send(standIn, activity, 1046, new JSONObject());
        assertEquals(0, settings.getIntExtra("RESULT_STATUS", -1));
        // After the 1046 reply, categories are expected to be parsable from the activity.
        assertFalse(Category.parse(activity).isEmpty());

        Intent guest = send(standIn, activity, 1045, new JSONObject());
        assertEquals(0, guest.getIntExtra("RESULT_STATUS", -1));
        JSONObject credentials = new JSONObject(guest.getStringExtra("RESULT_RESULT"));
        // Each field of the 1045 reply must equal the pref stored under its key, the same keys
        // JSONParserTest stores credentials under.
        assertEquals(credentials.getString("apiclientid"), PrefsUltis.loadFromPrefs(activity, "KEY_API_CLIENT_ID", ""));
        assertEquals(credentials.getString("apiaccesstoken"), PrefsUltis.loadFromPrefs(activity, "KEY_API_ACCESS_TOKEN", ""));
        assertEquals(credentials.getString("apisecret"), PrefsUltis.loadFromPrefs(activity, "KEY_API_SECRET_ID", ""));

        JSONObject prefixes = new JSONObject().put("userid", "0").put("forumid", "1");
        assertEquals(0, send(standIn, activity, 1001, prefixes).getIntExtra("RESULT_STATUS", -1));
        // The two 1001 requests differ only in the stored secret, so the change from 0 to 10 shows
        // the reply depends on a signature made with the issued secret.
        PrefsUltis.saveToPrefs(activity, "KEY_API_SECRET_ID", "not-the-secret");
        assertEquals(10, send(standIn, activity, 1001, prefixes).getIntExtra("RESULT_STATUS", -1));
    }

    @Test
    public void theServiceGoesForegroundWithANotificationOnAChannelTheSystemKnows() {
        // The foreground notification is read after a start command with flags 0 and start id 1.
        LanaService service = Robolectric.buildService(LanaService.class).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later refuse a foreground notification whose channel does not exist.
        assertNotNull(foreground.getChannelId());
        // The channel id is looked up in NotificationManager, so a missing channel fails here.
        assertNotNull(notifications.getNotificationChannel(foreground.getChannelId()));
    }

    private static Intent send(StandIn standIn, BaseActivity activity, int cmdType, JSONObject json) {
        // cmdType is also passed as the command index. StandIn.reply waits on the count of replies
        // of that type, so sending 1001 twice with the same index still returns the second reply.
        activity.sendRequestToService(activity, cmdType, cmdType, json);
        return standIn.reply(cmdType);
    }
}
