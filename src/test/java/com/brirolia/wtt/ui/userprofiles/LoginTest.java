/*
 * Drives the login, Facebook sign-in, forgotten-password and logout screens through Robolectric.
 * Every test starts from StandIn.guest() and reads its outcome from the app's saved preferences
 * and visible views. A click that opens a screen is followed by StandIn.started, which fetches the
 * fired intent so it can be built into a real activity. Results are handed back by hand with
 * receiveResult, because separately built activities do not pass results to each other, and
 * StandIn.await covers server replies that arrive after a click. The static helpers at the bottom
 * are shared with ProfileTest and RegisterTest through static imports.
 */
package com.brirolia.wtt.ui.userprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.home.ProfilesFragment;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.PrefsUltis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInFromTheProfileTab() {
        StandIn.guest();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // For a guest, the Profile tab's login button shows the guest label. Once the login result
        // is delivered, the same view switches to the logged-in label, so one TextView reference
        // is checked both before and after.
        TextView login = (TextView) profileTab(home).findViewById(R.id.btnLogin);
        assertEquals("Đăng nhập tài khoản", login.getText().toString());
        login.performClick();

        // The click does not build LoginActivity itself. The intent it fired is taken from StandIn
        // and built here, so the activity gets the same extras the app passed.
        Intent started = StandIn.started(LoginActivity.class);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        type(activity, R.id.edtUsername, "lananh");
        type(activity, R.id.edtPassword, "lananh123");
        activity.findViewById(R.id.btnLogin).performClick();
        // Login is asynchronous: the activity finishes only once the server reply has been
        // handled, so the user id is read after this wait.
        StandIn.await(activity::isFinishing);

        assertEquals("1", AppUtils.getUserId(activity));
        // Hands the login screen's result code and intent to the home screen by hand, which is
        // what makes the profile tab refresh its button text.
        shadowOf(home).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("Xem thông tin tài khoản", login.getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersRefusal() {
        StandIn.guest();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent(LoginActivity.class)).setup().get();
        // Checks run in order. With both fields empty, the username warning (txt_warning_1) shows
        // first, and the password warning (txt_warning_2) shows only once a name is typed. Neither
        // check reaches the server, so no wait is needed.
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.txt_warning_1), banner(activity));
        type(activity, R.id.edtUsername, "lananh");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.txt_warning_2), banner(activity));

        type(activity, R.id.edtPassword, "wrong-password");
        activity.findViewById(R.id.btnLogin).performClick();
        // A wrong password passes the local checks and goes to the server. Its refusal text
        // appears in the banner, and the screen stays open with nobody logged in.
        StandIn.await(() -> banner(activity).equals("Tên đăng nhập hoặc mật khẩu không đúng"));
        assertFalse(AppUtils.getIsLogin(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookSignInWithALinkedAccountLogsIn() {
        StandIn.guest();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        profileTab(home).findViewById(R.id.btnLogin).performClick();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, StandIn.started(LoginActivity.class)).setup().get();
        activity.findViewById(R.id.authButton).performClick();
        StandIn.await(activity::isFinishing);

        assertEquals("lananh", AppUtils.getUserName(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The linked-account path finishes with RESULT_OK and a KEY_COMMAND_TYPE extra of 1019,
        // the same number the next test sends to StandIn together with a Facebook id.
        assertEquals(1019, shadowOf(activity).getResultIntent().getIntExtra("KEY_COMMAND_TYPE", 0));
    }

    @Test
    public void facebookSignInWithAnUnlinkedAccountOpensRegisterFilledFromIt() throws Exception {
        StandIn s = StandIn.guest();
        // These system properties set the Facebook account the sign-in button yields. An id tied
        // to no member sends the app to registration instead of logging in.
        System.setProperty("facebook.standin.id", "fb-4-unlinked");
        System.setProperty("facebook.standin.name", "Đỗ Hoa Mai");
        System.setProperty("facebook.standin.email", "hoamai@fb.example");
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent(LoginActivity.class)).setup().get();
            activity.findViewById(R.id.authButton).performClick();
            Intent started = StandIn.started(RegisterActivity.class);
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
            // The register form is prefilled from the email and name set above, while the login
            // screen is still open and nobody is logged in.
            assertEquals("hoamai@fb.example", text(register, R.id.edtRegEmail));
            assertEquals("Đỗ Hoa Mai", text(register, R.id.edtRegFullName));
            assertFalse(AppUtils.getIsLogin(activity));

            // Registering links the Facebook account, and the login screen closes logged in.
            type(register, R.id.edtRegUsername, "hoamai4");
            type(register, R.id.edtRegPassword, "hoamai123");
            register.findViewById(R.id.btnRegSubmit).performClick();
            StandIn.await(register::isFinishing);
            // The registration result goes back to the login screen, which then finishes with
            // RESULT_OK and the new member logged in.
            shadowOf(activity).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("hoamai4", AppUtils.getUserName(activity));
            // Sending the same Facebook id afterwards returns status 0, the status ProfileTest
            // gets for an accepted login, so registering tied the Facebook id to the new member.
            assertEquals(0, s.send(1019, new JSONObject().put("fbuserid", "fb-4-unlinked").put("fbemail", "")
                    .put("fbname", "").put("fbaccesstoken", "t")).getIntExtra("RESULT_STATUS", -1));
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the properties set for
            // later tests in the same JVM.
            System.clearProperty("facebook.standin.id");
            System.clearProperty("facebook.standin.name");
            System.clearProperty("facebook.standin.email");
        }
    }

    @Test
    public void forgottenPasswordSendsTheRequestAndSaysSo() {
        StandIn.guest();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        profileTab(home).findViewById(R.id.btnLogin).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, StandIn.started(LoginActivity.class)).setup().get();
        login.findViewById(R.id.btnForgetPassword).performClick();
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class, StandIn.started(ForgetPasswordActivity.class)).setup().get();
        type(activity, R.id.edtUsername, "thuha");
        activity.findViewById(R.id.btnSubmit).performClick();
        StandIn.await(activity::isFinishing);

        // Success is reported as a toast, not in the banner, and the screen closes with RESULT_OK.
        assertEquals(activity.getString(R.string.txt_warning_6), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void forgottenPasswordRefusesAnEmptyNameAndShowsTheServersRefusal() {
        StandIn.guest();
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class, intent(ForgetPasswordActivity.class)).setup().get();
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.txt_warning_1), banner(activity));

        type(activity, R.id.edtUsername, "no-such-member");
        activity.findViewById(R.id.btnSubmit).performClick();
        // An unknown name passes the empty check and is refused by the server, whose message is
        // awaited in the banner.
        StandIn.await(() -> banner(activity).equals("Tên đăng nhập không tồn tại"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logOutFromTheProfileTabGoesBackToGuest() throws Exception {
        StandIn s = StandIn.guest();
        s.logIn("quocbao", "quocbao123");
        // Keeps the client id saved while logged in, so the end of the test can wait for it to be
        // replaced after logout.
        String userClient = PrefsUltis.loadFromPrefs(RuntimeEnvironment.getApplication(), "KEY_API_CLIENT_ID", "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.view.View tab = profileTab(home);
        // While a member is logged in, the view with id btnRegister acts as the logout button, as
        // its label shows.
        TextView register = (TextView) tab.findViewById(R.id.btnRegister);
        assertEquals("Đăng xuất tài khoản", register.getText().toString());
        register.performClick();
        // Logout asks for confirmation first; only the positive button starts it, and the
        // logged-in flag drops once it completes.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> !AppUtils.getIsLogin(home));

        assertEquals("", AppUtils.getUserId(home));
        assertEquals("Đăng nhập tài khoản", ((TextView) tab.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals("Đăng ký tài khoản", register.getText().toString());
        // The stored client id changes later than the logged-in flag, so it is awaited rather than
        // asserted.
        StandIn.await(() -> !PrefsUltis.loadFromPrefs(home, "KEY_API_CLIENT_ID", "").equals(userClient));
    }

    /** The Profile tab's view, reached by its button in the home screen's tab bar. */
    static android.view.View profileTab(HomeActivity home) {
        // Selecting the tab makes the home screen attach ProfilesFragment. The loop then finds it
        // among the attached fragments and returns its view, or fails the test with an
        // AssertionError if it is absent.
        home.findViewById(R.id.btnProfiles).performClick();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfilesFragment) return f.getView();
        }
        throw new AssertionError("no Profile tab");
    }

    static Intent intent(Class<?> activity) {
        // Builds an explicit intent against the application, for tests that open a screen directly
        // instead of through a click.
        return new Intent(RuntimeEnvironment.getApplication(), activity);
    }

    /**
     * Sets the text of the view with that id, which must be an EditText; any other view type fails
     * with ClassCastException.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The error banner BaseActivity.showSystemError fills. */
    static String banner(Activity activity) {
        // Returns the banner text only while its layout is visible, and "" otherwise. This way, an
        // earlier message left in a hidden banner never matches an expected string in an await.
        return activity.findViewById(R.id.ll_layout_error_msg).getVisibility() == android.view.View.VISIBLE
                ? text(activity, R.id.tv_error_msg) : "";
    }
}
