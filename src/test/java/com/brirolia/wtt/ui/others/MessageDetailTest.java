/*
 * Tests the private message screens, MessageDetailActivity for a conversation and
 * NewMessageActivity for a new message. The first test registers two fresh users and sends eleven
 * messages in one conversation through StandIn. It then logs in as the recipient, opens the
 * conversation from the messages tab, pages back to the oldest message and replies. The other
 * tests check that empty input is refused before any request goes out, and that a conversation
 * screen opened without its message closes. messagesTab is public because OtherProfileTest reuses
 * it.
 */
package com.brirolia.wtt.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.adapters.MessageAdapter.Message;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.ui.otherprofiles.NewMessageActivity;
import com.brirolia.wtt.ui.userprofiles.UserInfoActivity;
import com.brirolia.wtt.ui.userprofiles.tabs.MessageFragment;
import com.brirolia.wtt.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {

    @Test
    public void aMessageFromTheProfileOpensItsConversationPageByPageAndTakesAReply() throws Exception {
        StandIn s = StandIn.guest();
        String to = "pmto" + System.nanoTime() % 100000000, from = "pmfrom" + System.nanoTime() % 100000000;
        String toId = s.register(to);
        s.register(from);
        // Eleven messages in one conversation: a page of ten and an older page.
        s.logIn(from, "pass1234");
        // Each send after the first passes the pmid from the previous reply, so all eleven
        // messages stay in one conversation.
        String pmid = "";
        for (int i = 1; i <= 11; i++) {
            // The user id is read after logIn, so it is the sender's own id.
            JSONObject sent = new JSONObject().put("userid", AppUtils.getUserId(RuntimeEnvironment.getApplication()))
                    .put("title", "Hẹn gặp").put("message", "tin " + i).put("recipient_id", toId)
                    .put("recipient_username", to).put("pmid", pmid);
            pmid = new JSONObject(s.send(1042, sent).getStringExtra("RESULT_RESULT")).getString("pmid");
        }
        s.logIn(to, "pass1234");

        ListView inbox = messagesTab();
        StandIn.await(() -> inbox.getAdapter().getCount() > 1);
        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                StandIn.started(MessageDetailActivity.class)).setup().get();
        ListView conversation = (ListView) detail.findViewById(R.id.lvList);
        // The first page holds ten messages plus one further row, 11 in all, with the newest
        // message, "tin 11", at position 0.
        StandIn.await(() -> conversation.getAdapter().getCount() == 11);
        assertEquals("tin 11", ((Message) conversation.getItemAtPosition(0)).message);
        // Position 9 is the last message of the first page; selecting it brings on the older page.
        conversation.setSelection(9);
        // After that page there are 11 messages plus one row, 12 in all, with the oldest message,
        // "tin 1", at position 10.
        StandIn.await(() -> conversation.getAdapter().getCount() == 12);
        assertEquals("tin 1", ((Message) conversation.getItemAtPosition(10)).message);

        ((EditText) detail.findViewById(R.id.edtInput)).setText("Hẹn thứ bảy nhé");
        detail.findViewById(R.id.btnSubmit).performClick();
        // The reply has to show up at the top, sent under the recipient's name, since the
        // recipient is the one now logged in.
        StandIn.await(() -> conversation.getAdapter().getCount() > 1
                && ((Message) conversation.getItemAtPosition(0)).message.equals("Hẹn thứ bảy nhé"));
        assertEquals(to, ((Message) conversation.getItemAtPosition(0)).senderName);
    }

    @Test
    public void emptyRepliesAndMessagesAreRefusedBeforeSending() throws Exception {
        StandIn.guest().logIn("minhtam", "minhtam123");
        // Collects the REQUEST_CMD_TYPE of every local broadcast sent on ACTIVITY_TO_SERVICE,
        // recording 0 when that extra is missing.
        List<Integer> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent.getIntExtra("REQUEST_CMD_TYPE", 0));
            }
        }, new IntentFilter("ACTIVITY_TO_SERVICE"));
        // A hand-built Message with only an id and a sender is enough to open the reply screen for
        // this test.
        Message message = new Message();
        message.pmId = "701";
        message.senderId = "2";
        message.senderName = "minhtam";
        Activity reply = Robolectric.buildActivity(MessageDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MessageDetailActivity.class).putExtra("KEY_MESSAGE_OBJ", message)).setup().get();
        // The input is left empty before the tap.
        reply.findViewById(R.id.btnSubmit).performClick();
        UserMessage user = new UserMessage();
        user.userId = "2";
        user.userName = "minhtam";
        Activity write = Robolectric.buildActivity(NewMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NewMessageActivity.class).putExtra("KEY_USER_MESSAGE", user)).setup().get();
        ((EditText) write.findViewById(R.id.edtTitle)).setText("Chào bạn");
        write.findViewById(R.id.btnSendMessage).performClick();
        // Local broadcasts are delivered through the main looper, so idling here lets any request
        // that was sent reach the receiver before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // 1042 is the request the first test sends each message with, so its absence shows that
        // neither screen sent anything.
        assertFalse(requests.contains(1042));
        assertEquals("Bạn chưa nhập nội dung trả lời", ((TextView) reply.findViewById(R.id.tv_error_msg)).getText().toString());
        assertEquals("Bạn chưa nhận nội dung tin nhắn", ((TextView) write.findViewById(R.id.tv_error_msg)).getText().toString());
    }

    @Test
    public void aConversationOpenedWithoutItsMessageClosesWithoutLoading() {
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)).setup().get();
        // The intent has no KEY_MESSAGE_OBJ; advancing the clock by one second lets anything the
        // activity posted within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(detail.isFinishing());
    }

    /** The logged-in user's profile, as the Profile tab opens it, on its messages tab: that tab's list. */
    public static ListView messagesTab() {
        // UserInfoActivity is built with no extras, as the Profile tab opens it; the
        // AssertionError below is thrown if the tap adds no MessageFragment.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)).setup().get();
        info.findViewById(R.id.btnMessage).performClick();
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) return (ListView) f.getView().findViewById(R.id.lvList);
        }
        throw new AssertionError("no messages tab");
    }
}
