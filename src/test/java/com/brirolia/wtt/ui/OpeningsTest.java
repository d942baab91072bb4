/*
 * Robolectric tests for starting LanaActivity from outside the launcher: a Parse push about a
 * thread, and a showthread deep link with and without its login flag. guest() gives every test a
 * fresh guest StandIn, and settle() runs after each one. Started activities are read back through
 * StandIn.started, and server answers are read by command number through standIn.reply. The push
 * test follows one path end to end: the broadcast, the posted notification, its content
 * PendingIntent, LanaActivity, DetailActivity, and finally the detail screen's first request for
 * posts.
 */
package com.brirolia.wtt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpeningsTest {
    /**
     * Set anew before each test and settled after it, so every test method sees its own instance.
     */
    private StandIn standIn;

    @Before
    public void guest() {
        standIn = StandIn.guest();
    }

    /** Nothing of this test may land in the next one's set-up. */
    @After
    public void settle() {
        standIn.settle();
    }

    /** The link a page or message carries, which Android hands to the activity its manifest filter names. */
    private static Intent deepLink(String needLogin) {
        // Thread 541 with the given needlogin flag ("0" or "1"). The assert checks that the
        // package manager resolves the link to LanaActivity, so a broken manifest filter fails
        // here before any activity is built.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lana://case=showthread/threadid=541/needlogin=" + needLogin));
        assertEquals(LanaActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return link;
    }

    @Test
    public void aPushAboutAThreadPostsANotificationWhoseOpeningOpensItsDetail() throws Exception {
        // As the device hands a push to the app; the manifest delivers it to Parse's receiver.
        Context app = RuntimeEnvironment.getApplication();
        String title = "Làm sao để giữ lửa hôn nhân sau 10 năm?";
        // setPackage makes the broadcast explicit to this app. The payload is a JSON string under
        // com.parse.Data that carries the alert, thread id 501 and the title searched for below.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("alert", "Có bình luận mới").put("threadid", "501")
                        .put("title", title).toString()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda write the match, because lambdas may capture only
        // effectively final locals.
        Notification[] posted = new Notification[1];
        // Polls until a notification with exactly the sent title is posted. String.valueOf turns a
        // missing title into "null" rather than throwing.
        StandIn.await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) posted[0] = n;
            }
            return posted[0] != null;
        });
        // Parse starts the launcher activity through a task stack, which Robolectric does not
        // record: a monitor takes the start instead.
        Intent[] opened = new Intent[1];
        // When onStartActivity returns a non-null result, Instrumentation stops the start there,
        // so the intent is captured and nothing is launched.
        Instrumentation.ActivityMonitor monitor = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                opened[0] = intent;
                return new Instrumentation.ActivityResult(Activity.RESULT_OK, null);
            }
        };
        InstrumentationRegistry.getInstrumentation().addMonitor(monitor);
        posted[0].contentIntent.send();
        StandIn.await(() -> opened[0] != null);
        // Removed once the start is caught, so later starts in this run are not intercepted.
        InstrumentationRegistry.getInstrumentation().removeMonitor(monitor);
        Intent push = opened[0];
        assertEquals(LanaActivity.class.getName(), push.getComponent().getClassName());
        // Built by hand from the captured intent, because the monitor kept the real start from
        // happening.
        LanaActivity lana = Robolectric.buildActivity(LanaActivity.class, push).setup().get();
        Intent detail = StandIn.started(DetailActivity.class);
        assertTrue(lana.isFinishing());
        // The source extra is what tells the detail screen it came from a notification rather than
        // a list.
        assertEquals("Notification", detail.getStringExtra("KEY_SOURCE_FROM"));
        assertEquals("501", ((ThreadMessage) detail.getParcelableExtra("KEY_THREAD_MESSAGE")).threadId);

        Robolectric.buildActivity(DetailActivity.class, detail).setup();
        // Setting up DetailActivity sends command 1008. Its result holds a posts array of 20
        // entries, which is one full first page.
        JSONObject posts = new JSONObject(standIn.reply(1008).getStringExtra("RESULT_RESULT"));
        assertEquals(20, posts.getJSONArray("posts").length());
    }

    @Test
    public void aShowthreadLinkGetsTheThreadAndOpensIt() {
        LanaActivity lana = Robolectric.buildActivity(LanaActivity.class, deepLink("0")).setup().get();
        // The link's thread is fetched with command 1047 (status 0) before DetailActivity starts,
        // and the detail then carries id 541 from the link.
        assertEquals(0, standIn.reply(1047).getIntExtra("RESULT_STATUS", -1));
        Intent detail = StandIn.started(DetailActivity.class);
        assertEquals("541", ((ThreadMessage) detail.getParcelableExtra("KEY_THREAD_MESSAGE")).threadId);
        assertTrue(lana.isFinishing());
    }

    @Test
    public void aShowthreadLinkNeedingLoginAsksAGuestToLogInFirst() {
        LanaActivity lana = Robolectric.buildActivity(LanaActivity.class, deepLink("1")).setup().get();
        // With needlogin=1 a guest is sent to LoginActivity with a toast, and the thread is not
        // opened yet.
        Intent login = StandIn.started(LoginActivity.class);
        assertEquals("Bạn cần đăng nhập để xem bài viết này", ShadowToast.getTextOfLatestToast());
        assertEquals(6969, shadowOf(lana).getNextStartedActivityForResult().requestCode);

        // The login result is handed back by hand with request code 6969. Only after that does the
        // thread open.
        shadowOf(lana).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals("541", ((ThreadMessage) StandIn.started(DetailActivity.class).getParcelableExtra("KEY_THREAD_MESSAGE")).threadId);
    }
}
