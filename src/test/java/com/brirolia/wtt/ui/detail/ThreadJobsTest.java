/*
 * Robolectric tests of DetailActivity's thread jobs and of CreateNewPostActivity, which it opens
 * for replies. open() fetches a thread with command 1047, builds DetailActivity from the same
 * extras a list tap sends, and waits for its first posts. member() registers and logs in a test
 * account, and row() scrolls a post to the top and returns its view. Writes are checked in the UI
 * and again through the server, by reloading or by counting the replies in s.replies by command
 * type. Activity results are always passed back by hand with receiveResult. Uploaded pictures are
 * checked by fetching the URL inside the [IMG] tag and comparing its bytes with the file that was
 * picked.
 */
package com.brirolia.wtt.ui.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.messages.PostMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.post.CreateNewPostActivity;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The thread jobs: read page by page, reply (quick, in the editor with a picture), quote, thank,
 * report, follow, share. Threads written to are 570 and 571, by the account docgia5; 501 is only read.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadJobsTest {

    @Test
    public void readsPageByPageRefreshesAndOpensAChosenPage() throws Exception {
        DetailActivity d = open(StandIn.guest(), "501");
        assertEquals(20, d.mAdapter.getCount());
        assertEquals("Trang 1/3", page(d));

        row(d, 19); // scrolled to the end: the next page comes under it
        // Scrolling to the end appends page 2 under page 1, making 40 rows, and row 20 is the
        // first post of page 2.
        StandIn.await(() -> d.mAdapter.getCount() == 40);
        assertEquals(2, d.mAdapter.getItem(20).pageNumber);

        d.onRefresh(); // what SwipeRefreshLayout calls when pulled
        // A refresh drops back to only the first page's 20 posts.
        StandIn.await(() -> d.mAdapter.getCount() == 20);
        assertEquals("Trang 1/3", page(d));

        d.getSupportActionBar().getCustomView().findViewById(R.id.tvCurrentPage).performClick();
        Intent pick = StandIn.started(SelectPageActivity.class);
        SelectPageActivity select = Robolectric.buildActivity(SelectPageActivity.class, pick).setup().get();
        ListView pages = (ListView) select.findViewById(R.id.lvPages);
        // The page picker lists one entry per page: 3 for this thread.
        assertEquals(3, pages.getCount());
        pages.performItemClick(pages.getChildAt(2), 2, 2);
        // The picker's result is handed back to the detail screen by hand, because Robolectric
        // does not pass results between separately built activities.
        shadowOf(d).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Page 3 holds 5 posts, so the thread has 20 + 20 + 5 = 45 posts.
        StandIn.await(() -> d.mAdapter.getCount() == 5);
        assertEquals(3, d.mAdapter.getItem(0).pageNumber);
        assertEquals("Trang 3/3", page(d));
        // The list header offers the page before the one shown, here page 2.
        assertEquals("Xem trang 2", ((TextView) d.mLVList.findViewById(R.id.tvPrevPage)).getText().toString());
    }

    /** The page shown is that of the post at the top of the list, below the header; 20 posts a page. */
    @Test
    public void thePageShownIsThatOfTheTopPostAndPagesHoldTwentyPosts() throws Exception {
        DetailActivity d = open(StandIn.guest(), "501");
        row(d, 19);
        StandIn.await(() -> d.mAdapter.getCount() == 40);

        row(d, 19);
        // With post 19 at the top the label still reads page 1, and the picker is opened with
        // KEY_PAGE_NUMBER 1.
        assertEquals("Trang 1/3", page(d));
        d.getSupportActionBar().getCustomView().findViewById(R.id.tvCurrentPage).performClick();
        assertEquals(1, StandIn.started(SelectPageActivity.class).getIntExtra("KEY_PAGE_NUMBER", 0));
        row(d, 20);
        // Post 20, the first of the second page, at the top switches the label to page 2.
        assertEquals("Trang 2/3", page(d));

        assertEquals(1, DetailActivity.totalPages(20));
        // Pages are rounded up at 20 posts: 20 posts make 1 page and 21 make 2.
        assertEquals(2, DetailActivity.totalPages(21));
    }

    @Test
    public void quickReplyReloadsTheLastPageWithTheNewPost() throws Exception {
        StandIn s = StandIn.guest();
        String userId = member(s);
        // Thread 571 is filled up to one full page, so the reply opens a second one.
        for (int replies = 0; replies < 19; ) {
            // The loop stops on the server's replycount, not on its own counter, so replies
            // already on the thread count toward the 19. It always sends at least one reply,
            // because replies starts at 0.
            Intent r = s.send(1009, new JSONObject().put("userid", userId).put("threadid", "571").put("content", "Ý kiến " + replies));
            replies = new JSONObject(r.getStringExtra("RESULT_RESULT")).getInt("replycount");
        }
        DetailActivity d = open(s, "571");
        assertEquals("Trang 1/1", page(d));

        ((EditText) d.findViewById(R.id.edtInput)).setText("Trả lời nhanh từ ứng dụng");
        d.findViewById(R.id.btnSubmit).performClick();
        // After sending, the last page is reloaded, and that page holds only the new post.
        StandIn.await(() -> d.mAdapter.getCount() == 1 && d.mAdapter.getItem(0).content.contains("Trả lời nhanh"));
        assertEquals("docgia5", d.mAdapter.getItem(0).owner.userName);
        assertEquals("Trang 2/2", page(d));
        assertEquals("Xem trang 1", ((TextView) d.mLVList.findViewById(R.id.tvPrevPage)).getText().toString());
        // The input box is cleared after a successful send.
        assertEquals("", ((EditText) d.findViewById(R.id.edtInput)).getText().toString());
    }

    /** A guest's reply asks to log in and sends nothing; after logging in the editor opens with the text. */
    @Test
    public void aGuestIsAskedToLogInBeforeReplying() throws Exception {
        StandIn s = StandIn.guest();
        DetailActivity d = open(s, "570");
        ((EditText) d.findViewById(R.id.edtInput)).setText("Khách muốn trả lời");
        d.findViewById(R.id.btnSubmit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yêu cầu đăng nhập", shadowOf(ask).getTitle().toString());
        // The negative button dismisses the login request without sending anything.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        d.findViewById(R.id.btnCamera).performClick();
        // The camera button asks again, and its positive button goes to LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toLogin = StandIn.started(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText("lananh");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("lananh123");
        login.findViewById(R.id.btnLogin).performClick();
        StandIn.await(login::isFinishing);
        // The login result goes back to the detail screen by hand, and the editor then opens with
        // the thread id and the typed text.
        shadowOf(d).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent editor = StandIn.started(CreateNewPostActivity.class);
        assertEquals("570", editor.getStringExtra("KEY_THREAD_ID"));
        assertEquals("Khách muốn trả lời", editor.getStringExtra("KEY_CONTENT"));
        // No 1009 request was answered at any point, so nothing was sent as a guest.
        assertEquals(0, count(s, 1009));
    }

    @Test
    public void theEditorUploadsAPictureAndSendsThePostWhichShows() throws Exception {
        StandIn s = StandIn.guest();
        member(s);
        DetailActivity d = open(s, "570");
        d.findViewById(R.id.btnCamera).performClick();
        Intent toEditor = StandIn.started(CreateNewPostActivity.class);
        CreateNewPostActivity editor = Robolectric.buildActivity(CreateNewPostActivity.class, toEditor).setup().get();
        EditText content = (EditText) editor.findViewById(R.id.edtContent);
        content.setText("Ảnh buổi offline");

        // Granted before the tap so the picker opens directly, with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.btnAddPicture).performClick();
        Intent picker = StandIn.startedAction(Intent.ACTION_CHOOSER);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "offline.png");
        // An 8×6 PNG is written to the cache directory, and its file Uri is returned as the
        // chooser's result.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The editor appends an [IMG] tag once the upload completes, so the test waits for it.
        StandIn.await(() -> content.getText().toString().contains("[/IMG]"));
        Matcher img = Pattern.compile("\\[IMG\\](.+)\\[/IMG\\]").matcher(content.getText().toString());
        assertTrue(img.find());
        // The bytes served at the tag's URL must equal the file's bytes.
        assertArrayEquals(Files.readAllBytes(png.toPath()), fetch(img.group(1)));

        shadowOf(editor).clickMenuItem(R.id.menu_submit);
        StandIn.await(editor::isFinishing);
        // The editor's result is passed back so the detail screen reloads and shows the new post.
        shadowOf(d).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // In the shown post, the tag becomes an img element with the same URL.
        String shown = "<img src=\"" + img.group(1) + "\"/>";
        StandIn.await(() -> d.mAdapter.getCount() > 0 && d.mAdapter.getItem(d.mAdapter.getCount() - 1).content.contains(shown));
    }

    @Test
    public void theEditorsCameraAsksLeaveThenTakesAPhotoKeptAcrossARotation() throws Exception {
        StandIn s = StandIn.guest();
        // MediaStoreStandIn is registered under MediaStore's authority, and its scanned field
        // gives the path written as the photo below.
        StandIn.MediaStoreStandIn media = Robolectric.setupContentProvider(StandIn.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        member(s);
        DetailActivity d = open(s, "570");
        d.findViewById(R.id.btnCamera).performClick();
        ActivityController<CreateNewPostActivity> controller =
                Robolectric.buildActivity(CreateNewPostActivity.class, StandIn.started(CreateNewPostActivity.class)).setup();
        CreateNewPostActivity editor = controller.get();
        editor.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The permission request is captured, granted on the application, and its result fed to
        // the editor by hand. The editor then starts the capture intent.
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = StandIn.startedAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(media.scanned);
        // The test writes the image the camera would have saved at that path.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);

        // recreate() rebuilds the editor as a rotation does, and the camera result goes to the new
        // instance. The photo's path therefore has to survive recreation for the upload to happen.
        CreateNewPostActivity turned = controller.recreate().get();
        shadowOf(turned).receiveResult(camera, Activity.RESULT_OK, null);
        EditText content = (EditText) turned.findViewById(R.id.edtContent);
        StandIn.await(() -> content.getText().toString().contains("[/IMG]"));
        Matcher img = Pattern.compile("\\[IMG\\](.+)\\[/IMG\\]").matcher(content.getText().toString());
        assertTrue(img.find());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(img.group(1)));
    }

    @Test
    public void quotesAPostIntoTheEditor() throws Exception {
        StandIn s = StandIn.guest();
        member(s);
        DetailActivity d = open(s, "501");
        row(d, 1).findViewById(R.id.btnPostQuote).performClick();
        Intent toEditor = StandIn.started(CreateNewPostActivity.class);
        CreateNewPostActivity editor = Robolectric.buildActivity(CreateNewPostActivity.class, toEditor).setup().get();
        // The quote takes the form [QUOTE=author;postId]text[/QUOTE], followed by a newline, with
        // the post id taken from the adapter item.
        assertEquals("[QUOTE=minhtam;" + d.mAdapter.getItem(1).postId + "]Đi du lịch riêng hai vợ chồng, không mang theo con, dù chỉ một đêm.[/QUOTE]\n",
                ((EditText) editor.findViewById(R.id.edtContent)).getText().toString());
    }

    @Test
    public void thanksThenUnthanksAPost() throws Exception {
        StandIn s = StandIn.guest();
        member(s);
        DetailActivity d = open(s, "570");
        row(d, 0).findViewById(R.id.btnPostThank).performClick();
        // reply(1037) waits for the thank request's answer before the button and thanks line are
        // checked.
        s.reply(1037);
        assertEquals("Bỏ cảm ơn", ((Button) row(d, 0).findViewById(R.id.btnPostThank)).getText().toString());
        assertEquals("1 người đã cảm ơn: docgia5", ((TextView) row(d, 0).findViewById(R.id.tvPostThanks)).getText().toString());
        // A reload then confirms the thanks on the server, not just in the view.
        reload(d);
        assertTrue(thankedBy(d.mAdapter.getItem(0), "docgia5"));

        row(d, 0).findViewById(R.id.btnPostThank).performClick();
        s.reply(1037);
        assertEquals("Cảm ơn", ((Button) row(d, 0).findViewById(R.id.btnPostThank)).getText().toString());
        // With no thanks left, the thanks line is hidden rather than shown empty.
        assertEquals(View.GONE, row(d, 0).findViewById(R.id.tvPostThanks).getVisibility());
        reload(d);
        assertFalse(thankedBy(d.mAdapter.getItem(0), "docgia5"));
    }

    /** Whether a tap thanks or takes back comes from the thanks the server lists; a guest is asked to log in. */
    @Test
    public void theThankButtonFollowsTheUsersOwnThanks() throws Exception {
        StandIn s = StandIn.guest();
        DetailActivity asGuest = open(s, "501");
        row(asGuest, 1).findViewById(R.id.btnPostThank).performClick();
        assertEquals("Yêu cầu đăng nhập", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        s.logIn("lananh", "lananh123");
        DetailActivity d = open(s, "501");
        // Opening the thread sends no 1037 request. The button states come only from the thanks
        // list loaded with the posts.
        assertEquals(0, count(s, 1037));
        assertEquals("Bỏ cảm ơn", ((Button) row(d, 1).findViewById(R.id.btnPostThank)).getText().toString());
        assertEquals("2 người đã cảm ơn: lananh, thuha", ((TextView) row(d, 1).findViewById(R.id.tvPostThanks)).getText().toString());
        assertEquals("Cảm ơn", ((Button) row(d, 3).findViewById(R.id.btnPostThank)).getText().toString());
    }

    @Test
    public void reportsAPost() throws Exception {
        StandIn s = StandIn.guest();
        member(s);
        DetailActivity d = open(s, "570");
        row(d, 1).findViewById(R.id.btnPostReport).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Quảng cáo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, s.reply(1038).getIntExtra("RESULT_STATUS", -1));
        assertEquals("Báo cáo vi phạm thành công", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followsThenUnfollowsTheThreadAndOpensShowingIt() throws Exception {
        StandIn s = StandIn.guest();
        member(s);
        DetailActivity d = open(s, "570");
        // Each open sends one 1017 request, so waiting for counts of 1, 2 and 3 makes sure the
        // follow state is checked after its answer.
        StandIn.await(() -> count(s, 1017) == 1);
        assertFalse(follow(d).isSelected());
        follow(d).performClick();
        // Following is answered by 1015 and unfollowing by 1016. The selected state flips only
        // after that answer.
        s.reply(1015);
        assertTrue(follow(d).isSelected());

        DetailActivity again = open(s, "570");
        StandIn.await(() -> count(s, 1017) == 2);
        assertTrue(follow(again).isSelected());
        follow(again).performClick();
        s.reply(1016);
        assertFalse(follow(again).isSelected());

        DetailActivity third = open(s, "570");
        StandIn.await(() -> count(s, 1017) == 3);
        assertFalse(follow(third).isSelected());
    }

    @Test
    public void sharesTheThreadOpenedFromTheHomeFeed() throws Exception {
        StandIn.guest();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView feed = (ListView) home.findViewById(R.id.lvList);
        StandIn.await(() -> feed.getAdapter().getCount() > feed.getFooterViewsCount());
        ThreadMessage first = (ThreadMessage) feed.getItemAtPosition(0);
        feed.performItemClick(feed.getChildAt(0), 0, 0);
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, StandIn.started(DetailActivity.class)).setup().get();
        StandIn.await(() -> d.mAdapter.getCount() > 0);

        d.getSupportActionBar().getCustomView().findViewById(R.id.tvShare).performClick();
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = StandIn.startedAction(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the thread's showthread URL ending in its id, and the subject is the
        // thread title.
        assertEquals("http://forum.example/forum/showthread.php?t=" + first.threadId, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(first.title, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Opens the thread with the intent the thread lists build (HomeFragment.onItemClick), its data from 1047. */
    private static DetailActivity open(StandIn s, String threadId) throws JSONException {
        Intent reply = s.send(1047, new JSONObject().put("threadid", threadId));
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_THREAD_MESSAGE",
                ThreadMessage.buildFromJson(new JSONArray(reply.getStringExtra("RESULT_RESULT")).getJSONObject(0)));
        bundle.putString("KEY_SOURCE_FROM", "Home");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtras(bundle);
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Returns only once the first posts have loaded, so callers can read the adapter straight
        // away.
        StandIn.await(() -> d.mAdapter.getCount() > 0);
        return d;
    }

    /** The account docgia5 (registered on first use), logged in; returns its user id. */
    private static String member(StandIn s) throws JSONException {
        // Registration is sent on every call, before logging in.
        s.send(1003, new JSONObject().put("username", "docgia5").put("password", "docgia5pw").put("email", "docgia5@mail.example"));
        s.logIn("docgia5", "docgia5pw");
        // The user id is read from the application's stored login.
        return AppUtils.getUserId(RuntimeEnvironment.getApplication());
    }

    /** The row of the post at that index, scrolled to the top of the list. */
    private static View row(DetailActivity d, int index) {
        ListView lv = d.mLVList;
        // The header views come before the posts, so they are added to the post index.
        lv.setSelection(index + lv.getHeaderViewsCount());
        // Idling the main looper lets the list lay out at the new selection before its children
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The child index is the adapter position minus the first visible position.
        return lv.getChildAt(index + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    private static String page(DetailActivity d) {
        return ((TextView) d.getSupportActionBar().getCustomView().findViewById(R.id.tvCurrentPage)).getText().toString();
    }

    private static View follow(DetailActivity d) {
        return d.getSupportActionBar().getCustomView().findViewById(R.id.tvSubcribe);
    }

    private static void reload(DetailActivity d) {
        d.onRefresh();
        StandIn.await(() -> d.mAdapter.getCount() > 0);
    }

    private static boolean thankedBy(PostMessage post, String userName) {
        for (UserMessage u : post.thanks) if (u.userName.equals(userName)) return true;
        return false;
    }

    private static int count(StandIn s, int cmdType) {
        int n = 0;
        // Counts the answered requests in s.replies whose RESULT_CMD_TYPE matches. The default of
        // -1 matches no command used here.
        for (Intent i : s.replies) if (i.getIntExtra("RESULT_CMD_TYPE", -1) == cmdType) n++;
        return n;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at end of stream. A 4096-byte buffer never gets a 0 from
            // a read that still has data.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
