/*
 * Exercises the logged-in profile screens. These are the user info screen with its
 * followed-threads, own-posts and messages tabs, profile editing with a date picker, a gender
 * choice and an avatar (picked or photographed) that passes through a crop screen, and password
 * changes. Each test sets up a member through StandIn, either by logging in to an existing one or
 * by register(), which sends the registration command and then logs in. Screens are opened from
 * the intent a click fired, and activity results, permission results and dialogs are driven by
 * hand through Robolectric shadows. Two tests recreate an activity to check state that must
 * survive a configuration change.
 */
package com.brirolia.wtt.ui.userprofiles;

import static com.brirolia.wtt.ui.userprofiles.LoginTest.banner;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.intent;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.profileTab;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.text;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.adapters.MessageAdapter;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.others.MessageDetailActivity;
import com.brirolia.wtt.ui.userprofiles.tabs.FollowFragment;
import com.brirolia.wtt.ui.userprofiles.tabs.MessageFragment;
import com.brirolia.wtt.ui.userprofiles.tabs.PostFragment;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.LanaUtils;
import com.brirolia.wtt.utils.PrefsUltis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import eu.janmuller.android.simplecropimage.CropImage;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void ownProfileShowsTheHeaderFromTheServerAndTabsThatOpenTheirItems() throws Exception {
        StandIn s = StandIn.guest();
        s.logIn("minhtam", "minhtam123");
        // Asks StandIn directly for member 2's profile, so the expected post count comes from the
        // same data the screen receives.
        JSONObject profile = new JSONObject(s.send(1012, new JSONObject().put("userid", "2")).getStringExtra("RESULT_RESULT"));
        // The saved post count starts at "0". The header is then expected to show the server's
        // figure, formatted by LanaUtils.format.
        PrefsUltis.saveToPrefs(RuntimeEnvironment.getApplication(), "KEY_USER_POST", "0");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // For a logged-in member, the login button on the Profile tab opens UserInfoActivity
        // rather than the login screen.
        profileTab(home).findViewById(R.id.btnLogin).performClick();
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, StandIn.started(UserInfoActivity.class)).setup().get();

        StandIn.await(() -> text(activity, R.id.tvPosts).equals(LanaUtils.format(profile.optString("posts"))));
        assertEquals("minhtam", text(activity, R.id.tvUserName));

        // The followed-threads list is read before any tab button is clicked.
        ListView follows = list(activity, FollowFragment.class);
        ThreadMessage followed = (ThreadMessage) follows.getItemAtPosition(0);
        follows.performItemClick(follows.getChildAt(0), 0, 0);
        // Tapping a row opens DetailActivity with the row's ThreadMessage in the
        // KEY_THREAD_MESSAGE extra. Comparing thread ids shows that the tapped item is the one
        // passed on.
        ThreadMessage opened = StandIn.started(DetailActivity.class).getParcelableExtra("KEY_THREAD_MESSAGE");
        assertEquals(followed.threadId, opened.threadId);
        // The first followed thread may be either of two ids, so the test does not depend on the
        // order in which the server returns them.
        assertTrue(followed.threadId.equals("505") || followed.threadId.equals("543"));

        activity.findViewById(R.id.btnYourPost).performClick();
        ListView posts = list(activity, PostFragment.class);
        ThreadMessage own = (ThreadMessage) posts.getItemAtPosition(0);
        assertEquals("minhtam", own.userName);
        posts.performItemClick(posts.getChildAt(0), 0, 0);
        assertEquals(own.threadId, ((ThreadMessage) StandIn.started(DetailActivity.class).getParcelableExtra("KEY_THREAD_MESSAGE")).threadId);

        // Message rows hold MessageAdapter.Message items and open MessageDetailActivity with the
        // item under KEY_MESSAGE_OBJ.
        activity.findViewById(R.id.btnMessage).performClick();
        ListView messages = list(activity, MessageFragment.class);
        MessageAdapter.Message pm = (MessageAdapter.Message) messages.getItemAtPosition(0);
        messages.performItemClick(messages.getChildAt(0), 0, 0);
        assertEquals(pm.pmId, ((MessageAdapter.Message) StandIn.started(MessageDetailActivity.class).getParcelableExtra("KEY_MESSAGE_OBJ")).pmId);
    }

    @Test
    public void editProfileWithAPickedAndCroppedAvatar() throws Exception {
        StandIn s = StandIn.guest();
        register(s, "hoatra4", "hoatra123");
        // The new member's avatar URL is kept so the end of the test can check that the upload
        // replaced it.
        String oldAvatar = AppUtils.getUserAvatar(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        profileTab(home).findViewById(R.id.btnLogin).performClick();
        ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class, StandIn.started(UserInfoActivity.class)).setup();
        info.get().findViewById(R.id.imgvAvatar).performClick();
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, StandIn.started(EditUserInfoActivity.class)).setup().get();

        type(edit, R.id.edtFullname, "Trà Hoa Mới");
        type(edit, R.id.edtPhoneNumber, "0912000444");
        edit.findViewById(R.id.edtBOD).performClick();
        // The birthday picker is a DialogFragment found by its tag, and it is shown later than the
        // click, hence the wait.
        StandIn.await(() -> edit.getSupportFragmentManager().findFragmentByTag("Chọn ngày sinh") != null);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("Chọn ngày sinh")).getDialog();
        // DatePickerDialog counts months from 0, so month 3, day 9 of 1991 reaches the field as
        // "4-9-1991": month plus one, then day, then year, with no zero padding.
        date.updateDate(1991, 3, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> text(edit, R.id.edtBOD).equals("4-9-1991"));
        edit.findViewById(R.id.edtGender).performClick();
        // Picks the second gender entry (index 1); after saving, KEY_USER_SEX holds 2.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        edit.findViewById(R.id.imgvAvatar).performClick();
        // Robolectric shows no permission prompt, so the grant for request code 1001 is delivered
        // by hand, and the photo source dialog appears after it.
        edit.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAlbum).performClick();
        Intent picker = startedAction(Intent.ACTION_CHOOSER);
        File picked = png(new File(edit.getCacheDir(), "picked.png"), 48, 32);
        // The gallery's answer is a real 48 by 32 pixel PNG returned as a file URI, which the
        // screen passes on to CropImage.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropRequest = StandIn.started(CropImage.class);
        // Only create() is needed, because by then the crop screen has set its result, whose
        // image-path extra names the cropped file.
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropRequest).create().get();
        shadowOf(edit).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The cropped file's bytes are read before submitting, to compare them with what the
        // uploaded avatar URL serves.
        byte[] cropped = Files.readAllBytes(new File(shadowOf(crop).getResultIntent().getStringExtra("image-path")).toPath());

        shadowOf(edit).clickMenuItem(R.id.menu_submit);
        StandIn.await(edit::isFinishing);
        // A saved edit is reported by the txt_warning_7 toast and closes the screen; the new name,
        // birthday, gender and phone are then in preferences.
        assertEquals(edit.getString(R.string.txt_warning_7), ShadowToast.getTextOfLatestToast());
        assertEquals("Trà Hoa Mới", PrefsUltis.loadFromPrefs(edit, "KEY_USER_FULL_NAME", ""));
        assertEquals("4-9-1991", PrefsUltis.loadFromPrefs(edit, "KEY_USER_BIRTHDAY", ""));
        assertEquals(2, PrefsUltis.loadFromPrefs(edit, "KEY_USER_SEX", 0));
        assertEquals("0912000444", PrefsUltis.loadFromPrefs(edit, "KEY_USER_PHONE_NUMBER", ""));
        String avatar = AppUtils.getUserAvatar(edit);
        assertNotEquals(oldAvatar, avatar);
        // The avatar URL now serves exactly the cropped file's bytes, so the crop output was
        // uploaded unchanged.
        assertArrayEquals(cropped, fetch(avatar));

        // Pausing and resuming the info screen makes it show the new avatar. The check is by
        // colour because the crop re-encodes the image.
        info.pause().resume();
        ImageView shown = (ImageView) info.get().findViewById(R.id.imgvAvatar);
        StandIn.await(() -> shown.getDrawable() instanceof BitmapDrawable && isPicked(((BitmapDrawable) shown.getDrawable()).getBitmap()));
    }

    @Test
    public void aFailedPageOfFollowedThreadsKeepsTheRowsAndPagingGoesOnAfterLoggingInAgain() throws Exception {
        StandIn s = StandIn.guest();
        register(s, "hoalan4", "hoalan123");
        // Following eleven threads makes the followed list run past one page, so selecting near
        // its end asks for a second page.
        for (String thread : "501 502 503 504 505 506 507 510 511 512 513".split(" ")) {
            s.send(1015, new JSONObject().put("userid", AppUtils.getUserId(RuntimeEnvironment.getApplication())).put("threadid", thread));
        }
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent(UserInfoActivity.class)).setup().get();
        ListView follows = list(info, FollowFragment.class);
        StandIn.await(() -> follows.getCount() == 11);
        s.settle();

        // The server no longer takes the login (a guest's key in its place) when the second page is asked for.
        s.send(1045, new JSONObject());
        // With the login refused, the page requested by selecting row 9 fails: its 1018 reply
        // carries status 10. The list keeps its eleven rows and stays visible.
        follows.setSelection(9);
        assertEquals(10, s.reply(1018).getIntExtra("RESULT_STATUS", -1));
        s.settle();
        assertEquals(View.VISIBLE, follows.getVisibility());
        assertEquals(11, follows.getCount());

        // After logging in again, a further scroll asks for the page once more, and the list grows
        // from 11 to 12.
        s.logIn("hoalan4", "hoalan123");
        follows.scrollListBy(follows.getHeight());
        StandIn.await(() -> follows.getCount() == 12);
    }

    @Test
    public void theBirthdayPickerOutlivesARotationAndStillSetsTheDate() throws Exception {
        StandIn.guest().logIn("minhtam", "minhtam123");
        ActivityController<EditUserInfoActivity> edit = Robolectric.buildActivity(EditUserInfoActivity.class, intent(EditUserInfoActivity.class)).setup();
        edit.get().findViewById(R.id.edtBOD).performClick();
        StandIn.await(() -> edit.get().getSupportFragmentManager().findFragmentByTag("Chọn ngày sinh") != null);

        // recreate() destroys and rebuilds the activity, as a rotation would. The picker is found
        // again by its tag in the new instance, and its date still reaches the field, as
        // "12-24-1988" for month index 11.
        edit.recreate();
        EditUserInfoActivity rotated = edit.get();
        StandIn.await(() -> rotated.getSupportFragmentManager().findFragmentByTag("Chọn ngày sinh") != null);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("Chọn ngày sinh")).getDialog();
        date.updateDate(1988, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> text(rotated, R.id.edtBOD).equals("12-24-1988"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedGoesOnToTheCrop() throws Exception {
        StandIn.guest().logIn("minhtam", "minhtam123");
        // The camera path writes into external storage, so storage is reported as mounted, and a
        // MediaStore provider is registered before the camera button is pressed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<EditUserInfoActivity> edit = Robolectric.buildActivity(EditUserInfoActivity.class, intent(EditUserInfoActivity.class)).setup();
        edit.get().findViewById(R.id.imgvAvatar).performClick();
        edit.get().onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Robolectric.setupContentProvider(StandIn.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCamera).performClick();
        Intent camera = startedAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes the photo where the screen expects the camera to save it: PNG bytes under the
        // name u_avatar.jpg.
        File photo = png(new File(Environment.getExternalStorageDirectory(), "Webtretho/tmp/u_avatar.jpg"), 40, 40);

        // The result arrives in the recreated instance with no data. The crop request must
        // therefore name the photo path that the screen kept across recreation.
        edit.recreate();
        shadowOf(edit.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), StandIn.started(CropImage.class).getStringExtra("image-path"));
    }

    @Test
    public void editProfileRefusesAMissingNameBirthdayOrGender() throws Exception {
        StandIn s = StandIn.guest();
        register(s, "hoacuc4", "hoacuc123");
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, intent(EditUserInfoActivity.class)).setup().get();
        // Checks run in order: an empty name gives txt_warning_8, a name without a birthday gives
        // txt_warning_9, and then a missing gender gives txt_warning_10. None of these reaches the
        // server, so the banner is read at once.
        type(edit, R.id.edtFullname, "");
        shadowOf(edit).clickMenuItem(R.id.menu_submit);
        assertEquals(edit.getString(R.string.txt_warning_8), banner(edit));
        type(edit, R.id.edtFullname, "Hoa Cúc");
        shadowOf(edit).clickMenuItem(R.id.menu_submit);
        assertEquals(edit.getString(R.string.txt_warning_9), banner(edit));
        ((TextView) edit.findViewById(R.id.edtBOD)).setText("2-3-1995");
        // With a birthday typed straight into the field, bypassing the picker, this submit stops
        // at the gender check.
        shadowOf(edit).clickMenuItem(R.id.menu_submit);
        assertEquals(edit.getString(R.string.txt_warning_10), banner(edit));
    }

    @Test
    public void changePasswordAndLogInWithTheNewOne() throws Exception {
        StandIn s = StandIn.guest();
        register(s, "hoasen4", "hoasen123");
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, intent(EditUserInfoActivity.class)).setup().get();
        // The view with id btnChangeEmail opens ChangePasswordActivity, as the intent fetched next
        // shows.
        edit.findViewById(R.id.btnChangeEmail).performClick();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, StandIn.started(ChangePasswordActivity.class)).setup().get();
        type(activity, R.id.edtPassword, "hoasen123");
        type(activity, R.id.edtNewPassword, "sen-moi-456");
        type(activity, R.id.edtConfirmPassword, "sen-moi-456");
        activity.findViewById(R.id.btnSubmit).performClick();
        StandIn.await(activity::isFinishing);

        assertEquals(activity.getString(R.string.txt_msg_48), ShadowToast.getTextOfLatestToast());
        // Logging in with the old password now gives status 1 and with the new one status 0, so
        // the change took effect on the server.
        assertEquals(1, s.send(1002, new JSONObject().put("username", "hoasen4").put("password", "hoasen123")).getIntExtra("RESULT_STATUS", -1));
        assertEquals(0, s.send(1002, new JSONObject().put("username", "hoasen4").put("password", "sen-moi-456")).getIntExtra("RESULT_STATUS", -1));
    }

    @Test
    public void changePasswordRefusesAMismatchAndShowsTheServersRefusal() throws Exception {
        StandIn s = StandIn.guest();
        register(s, "hoamoc4", "hoamoc123");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent(ChangePasswordActivity.class)).setup().get();
        activity.findViewById(R.id.btnSubmit).performClick();
        // Empty fields give txt_warning_13, and a confirmation that differs by one character gives
        // txt_warning_16; both are caught before any request.
        assertEquals(activity.getString(R.string.txt_warning_13), banner(activity));
        type(activity, R.id.edtPassword, "hoamoc123");
        type(activity, R.id.edtNewPassword, "moc-moi-456");
        type(activity, R.id.edtConfirmPassword, "moc-moi-457");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.txt_warning_16), banner(activity));

        type(activity, R.id.edtPassword, "not-my-password");
        type(activity, R.id.edtConfirmPassword, "moc-moi-456");
        activity.findViewById(R.id.btnSubmit).performClick();
        // A wrong current password is refused by the server, and the old password still logs in
        // afterwards, so nothing was changed.
        StandIn.await(() -> banner(activity).equals("Mật khẩu hiện tại không đúng"));
        assertEquals(0, s.send(1002, new JSONObject().put("username", "hoamoc4").put("password", "hoamoc123")).getIntExtra("RESULT_STATUS", -1));
    }

    private static void register(StandIn s, String name, String password) throws Exception {
        // Registers the member with an email and full name derived from the name, then logs in, so
        // AppUtils holds the new member's id.
        s.send(1003, new JSONObject().put("username", name).put("password", password)
                .put("email", name + "@mail.example").put("fullname", name));
        s.logIn(name, password);
    }

    private static ListView list(UserInfoActivity activity, Class<? extends Fragment> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                ListView list = (ListView) f.getView().findViewById(R.id.lvList);
                // Waits for more items than footers and at least two laid-out children, so
                // getChildAt(0) exists when a test taps the first row. Throws AssertionError when
                // no attached fragment is of the given class.
                StandIn.await(() -> list.getCount() > list.getFooterViewsCount() && list.getChildCount() > 1);
                return list;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static Intent startedAction(String action) {
        // A one-element array lets the lambda store the match. Started intents are taken off the
        // application's queue in order, so any taken before the match are gone.
        Intent[] found = new Intent[1];
        StandIn.await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A real PNG of one colour, as a gallery would hold it. */
    private static File png(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Paints every pixel 0xD03020, whose red, green and blue parts are 208, 48 and 32.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, 0xD03020);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The colour png() paints, give or take the crop's JPEG compression. */
    private static boolean isPicked(Bitmap bitmap) {
        // Samples the centre pixel and accepts red above 160 with green and blue below 100. The
        // painted colour (208, 48, 32) meets this with room for JPEG drift.
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(c) > 160 && Color.green(c) < 100 && Color.blue(c) < 100;
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the URL fully into memory. read returns -1 at the end, which stops the loop, and
        // try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
