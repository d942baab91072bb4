/*
 * Tests OtherProfileActivity, the profile screen for another user. It is reached either by tapping
 * a post's owner in a thread or directly from an intent built by ownerIntent. The tests cover the
 * user's thread list and opening a thread from it, sending a message as a logged-in user, sending
 * as a guest through LoginActivity's result, and the thread list's loading footer. Lists fill
 * asynchronously, so each check first waits with StandIn.await on the list's contents.
 */
package com.brirolia.wtt.ui.otherprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.adapters.MessageAdapter.Message;
import com.brirolia.wtt.messages.PostMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.others.MessageDetailTest;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {

    @Test
    public void aPostOwnerOpensTheirProfileWithTheirThreadsAndAThreadOpens() throws Exception {
        StandIn s = StandIn.guest();
        // The reply to request 1047 for this thread id is a JSON array, and its first entry
        // becomes the ThreadMessage extra that DetailActivity opens with.
        JSONArray found = new JSONArray(s.send(1047, new JSONObject().put("threadid", "501")).getStringExtra("RESULT_RESULT"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("KEY_THREAD_MESSAGE", ThreadMessage.buildFromJson(found.getJSONObject(0)));
        DetailActivity thread = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        ListView posts = (ListView) thread.findViewById(R.id.lvList);
        // A one-element array lets the lambda below store the view it finds, since a local
        // variable captured by a lambda must be effectively final.
        View[] owner = new View[1];
        StandIn.await(() -> {
            for (int i = 0; i < posts.getChildCount(); i++) {
                View v = posts.getChildAt(i).findViewById(R.id.llPostOwner);
                // Only the rows currently laid out are scanned; each owner area carries its
                // PostMessage as a tag, and await repeats the scan until the wanted owner's row
                // appears.
                if (v != null && ((PostMessage) v.getTag()).owner.userName.equals("minhtam")) owner[0] = v;
            }
            return owner[0] != null;
        });
        owner[0].performClick();

        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class,
                StandIn.started(OtherProfileActivity.class)).setup().get();
        ListView threads = (ListView) profile.findViewById(R.id.lvList);
        // Waits until the threads have loaded, so that position 0 holds a ThreadMessage when it is
        // cast below.
        StandIn.await(() -> threads.getAdapter().getCount() > 1);
        ThreadMessage first = (ThreadMessage) threads.getItemAtPosition(0);
        assertEquals("minhtam", first.userName);
        // The click at position 0 must start DetailActivity with the thread id of that same item.
        threads.performItemClick(threads.getChildAt(0), 0, 0);
        ThreadMessage opened = StandIn.started(DetailActivity.class).getParcelableExtra("KEY_THREAD_MESSAGE");
        assertEquals(first.threadId, opened.threadId);
    }

    @Test
    public void aMessageSentFromTheirProfileReachesTheirMessages() throws Exception {
        StandIn s = StandIn.guest();
        // The nanoTime suffix, taken modulo 100000000, makes both names differ from run to run.
        String to = "newpmto" + System.nanoTime() % 100000000, from = "newpmfrom" + System.nanoTime() % 100000000;
        // register returns the new account's id, which ownerIntent needs; the sender's id is not
        // used.
        String toId = s.register(to);
        s.register(from);
        s.logIn(from, "pass1234");

        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class, ownerIntent(toId, to)).setup().get();
        profile.findViewById(R.id.btnOtherSendMessage).performClick();
        NewMessageActivity write = Robolectric.buildActivity(NewMessageActivity.class,
                StandIn.started(NewMessageActivity.class)).setup().get();
        ((EditText) write.findViewById(R.id.edtTitle)).setText("Hỏi thăm");
        ((EditText) write.findViewById(R.id.edtContent)).setText("Bạn khỏe không?");
        write.findViewById(R.id.btnSendMessage).performClick();
        // The writing screen finishes once the send is done, and its result code must then be
        // RESULT_OK.
        StandIn.await(write::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        // Switches to the recipient, whose messages tab should list the new message first, at
        // position 0.
        s.logIn(to, "pass1234");
        ListView inbox = MessageDetailTest.messagesTab();
        StandIn.await(() -> inbox.getAdapter().getCount() > 1);
        Message got = (Message) inbox.getItemAtPosition(0);
        assertEquals("Hỏi thăm", got.title);
        assertEquals(from, got.senderName);
    }

    @Test
    public void aGuestLogsInBeforeWritingToThem() {
        StandIn.guest();
        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class, ownerIntent("2", "minhtam")).setup().get();
        profile.findViewById(R.id.btnOtherSendMessage).performClick();
        // As a guest, the tap starts LoginActivity for a result instead of the writing screen.
        ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Feeding RESULT_OK back lets the profile go on to NewMessageActivity, carrying the
        // profile's user as a UserMessage extra.
        shadowOf(profile).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        Intent write = shadowOf(profile).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), write.getComponent().getClassName());
        assertEquals("minhtam", ((UserMessage) write.getParcelableExtra("KEY_USER_MESSAGE")).userName);
    }

    @Test
    public void theLoadingFooterOfTheirThreadsCannotBeTapped() {
        StandIn.guest();
        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class, ownerIntent("2", "minhtam")).setup().get();
        ListView threads = (ListView) profile.findViewById(R.id.lvList);
        // Waits until the list holds rows beyond its footer views, so the set-up loading has
        // reached the list.
        StandIn.await(() -> threads.getCount() > threads.getFooterViewsCount());
        // The list's last position is the footer, and the adapter wrapping the list must report it
        // as disabled, so it cannot be clicked.
        assertFalse(threads.getAdapter().isEnabled(threads.getCount() - 1));
    }

    /** The intent PostAdapter sends for a post's owner. */
    private static Intent ownerIntent(String userId, String userName) {
        return new Intent(RuntimeEnvironment.getApplication(), OtherProfileActivity.class).putExtra("KEY_USER_ID", userId)
                .putExtra("KEY_USER_NAME", userName).putExtra("KEY_USER_AVATAR", "http://img.forum.example/avatars/" + userId + ".png");
    }
}
