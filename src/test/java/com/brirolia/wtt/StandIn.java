package com.brirolia.wtt;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brirolia.wtt.transpoters.LanaService;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Command;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.StandInServer;

/** Test helper: the stand-in server, the replies the service broadcasts, and waiting for them. */
public final class StandIn {
    public final List<Intent> replies = new ArrayList<>();
    private final Set<Long> pending = new HashSet<>();
    private BaseActivity base;

    /**
     * The service created as Android creates it and guest credentials got as the app gets them at
     * start: 1045 through the service, saved by BaseActivity's handler.
     */
    public static StandIn guest() {
        freshBroadcasts();
        Robolectric.buildService(LanaService.class).create();
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        StandIn standIn = new StandIn(base);
        standIn.base = base;
        standIn.send(1045, new JSONObject());
        return standIn;
    }

    /**
     * LocalBroadcastManager is a static singleton that Robolectric keeps across the tests of a JVM,
     * so the services and screens of earlier tests would still take this test's requests and send
     * their own replies: each test starts with a fresh one.
     */
    private static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object old = instance.get(null);
            if (old != null && context.get(old) != RuntimeEnvironment.getApplication()) instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A request sent through the service as the screens send it, and its reply. */
    public Intent send(int cmdType, JSONObject json) {
        base.sendRequestToService(base, cmdType, Command.getNextCmdIndex(), json);
        return reply(cmdType);
    }

    /** Logs the user in with 1002 and saves the reply as LoginFragment does. */
    public void logIn(String username, String password) throws JSONException {
        Intent reply = send(1002, new JSONObject().put("username", username).put("password", password));
        AppUtils.saveUserInfo(base, new JSONObject(reply.getStringExtra("RESULT_RESULT")));
    }

    /** Registers a new account with 1003 (password "pass1234") and returns its user id. */
    public String register(String username) throws JSONException {
        Intent reply = send(1003, new JSONObject().put("username", username).put("password", "pass1234")
                .put("email", username + "@mail.example"));
        return new JSONObject(reply.getStringExtra("RESULT_RESULT")).getString("userid");
    }

    /** Starts the stand-in (once a JVM) and records every SERVICE_TO_ACTIVITY reply. */
    public StandIn(Context context) {
        freshBroadcasts();
        StandInServer.start();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
                pending.remove(intent.getLongExtra("RESULT_CMD_INDEX", -1));
            }
        }, new IntentFilter("SERVICE_TO_ACTIVITY"));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                pending.add(intent.getLongExtra("REQUEST_CMD_INDEX", -1));
            }
        }, new IntentFilter("ACTIVITY_TO_SERVICE"));
    }

    /**
     * For a test's end: waits (up to 5 s) until the requests sent since this helper started have
     * their replies, then runs the main looper a little longer for pictures. What is still on its
     * way when a test ends lands on that test's screens during the next test's set-up.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 5000, pictures = System.currentTimeMillis() + 300;
        while ((!pending.isEmpty() && System.currentTimeMillis() < end) || System.currentTimeMillis() < pictures) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The latest reply to the command, waited for while the main looper runs. */
    public Intent reply(int cmdType) {
        int seen = count(cmdType);
        await(() -> count(cmdType) > seen);
        Intent last = null;
        for (Intent i : replies) {
            if (i.getIntExtra("RESULT_CMD_TYPE", -1) == cmdType) last = i;
        }
        return last;
    }

    private int count(int cmdType) {
        int n = 0;
        for (Intent i : replies) {
            if (i.getIntExtra("RESULT_CMD_TYPE", -1) == cmdType) n++;
        }
        return n;
    }

    /** The next activity started of that class, waited for; other starts are passed over. */
    public static Intent started(Class<?> activity) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /** The next activity started with that action (a chooser, a picker), waited for; other starts are passed over. */
    public static Intent startedAction(String action) {
        return started(i -> action.equals(i.getAction()));
    }

    private static Intent started(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The device's media store as far as a camera request reaches it: for an app that targets an
     * SDK below 30, Android scans the output file and hands the camera a content Uri for it.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        public String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
