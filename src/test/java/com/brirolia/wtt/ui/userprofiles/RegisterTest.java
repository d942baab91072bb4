/*
 * Checks registration. From the Profile tab, a filled form registers, logs in and closes with
 * RESULT_OK, after which the tab shows the logged-in label. A bad form is refused locally field by
 * field, and a taken name is refused by the server. fill() writes all four fields each time, so
 * every step replaces the previous values.
 */
package com.brirolia.wtt.ui.userprofiles;

import static com.brirolia.wtt.ui.userprofiles.LoginTest.banner;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.intent;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.profileTab;
import static com.brirolia.wtt.ui.userprofiles.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerFromTheProfileTabAndBeLoggedIn() {
        StandIn.guest();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View tab = profileTab(home);
        // For a guest, the tab's register button opens RegisterActivity. Its intent is fetched so
        // the result can be routed back to the home screen.
        tab.findViewById(R.id.btnRegister).performClick();

        Intent started = StandIn.started(RegisterActivity.class);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        fill(activity, "hoalan4", "hoalan123", "hoalan4@mail.example", "Vũ Hoa Lan");
        activity.findViewById(R.id.btnRegSubmit).performClick();
        StandIn.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("hoalan4", AppUtils.getUserName(activity));
        // The result is passed back by hand, which makes the tab switch its login button to the
        // logged-in label.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals("Xem thông tin tài khoản", ((TextView) tab.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void registerRefusesMissingFieldsAndATakenName() {
        StandIn.guest();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent(RegisterActivity.class)).setup().get();
        // Checks run in order, each shown without a request: an empty username gives
        // txt_warning_1, an empty password txt_warning_2, a malformed email txt_msg_9, and an
        // empty full name txt_warning_8.
        fill(activity, "", "x", "a@mail.example", "A");
        activity.findViewById(R.id.btnRegSubmit).performClick();
        assertEquals(activity.getString(R.string.txt_warning_1), banner(activity));
        fill(activity, "someone4", "", "a@mail.example", "A");
        activity.findViewById(R.id.btnRegSubmit).performClick();
        assertEquals(activity.getString(R.string.txt_warning_2), banner(activity));
        fill(activity, "someone4", "secret4", "not-an-email", "A");
        activity.findViewById(R.id.btnRegSubmit).performClick();
        assertEquals(activity.getString(R.string.txt_msg_9), banner(activity));
        fill(activity, "someone4", "secret4", "a@mail.example", "");
        activity.findViewById(R.id.btnRegSubmit).performClick();
        assertEquals(activity.getString(R.string.txt_warning_8), banner(activity));

        // A form that passes every local check but uses an existing member's name is refused by
        // the server, leaving the screen open and nobody logged in.
        fill(activity, "minhtam", "secret4", "other4@mail.example", "Minh Tâm");
        activity.findViewById(R.id.btnRegSubmit).performClick();
        StandIn.await(() -> banner(activity).equals("Tên đăng nhập đã có người sử dụng"));
        assertFalse(AppUtils.getIsLogin(activity));
        assertFalse(activity.isFinishing());
    }

    /**
     * Fills username, password, email and full name, in that order, through LoginTest.type.
     */
    private static void fill(Activity activity, String username, String password, String email, String fullName) {
        type(activity, R.id.edtRegUsername, username);
        type(activity, R.id.edtRegPassword, password);
        type(activity, R.id.edtRegEmail, email);
        type(activity, R.id.edtRegFullName, fullName);
    }
}
