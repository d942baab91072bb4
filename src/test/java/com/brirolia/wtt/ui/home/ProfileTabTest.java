package com.brirolia.wtt.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.ui.options.OptionsActivity;
import com.brirolia.wtt.ui.others.TermActivity;
import com.brirolia.wtt.utils.PrefsUltis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    private StandIn standIn;
    private HomeActivity home;
    private View profile;

    @Before
    public void guest() {
        standIn = StandIn.guest();
    }

    /** Nothing of this test may land in the next one's set-up. */
    @After
    public void settle() {
        standIn.settle();
    }

    private void openProfileTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnProfiles).performClick();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfilesFragment) profile = f.getView();
        }
    }

    @Test
    public void forumRulesAndTermsOfUseOpenTermActivity() throws Exception {
        openProfileTab();
        profile.findViewById(R.id.btnForumRule).performClick();
        TermActivity rules = Robolectric.buildActivity(TermActivity.class, StandIn.started(TermActivity.class)).setup().get();
        assertEquals("Quy định diễn đàn", rules.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, rules.findViewById(R.id.scrollView).getVisibility());
        assertEquals(Html.fromHtml(home.getString(R.string.quy_dinh_dien_dan)).toString(),
                ((TextView) rules.findViewById(R.id.wvContent)).getText().toString());

        profile.findViewById(R.id.btnForumTerm).performClick();
        TermActivity terms = Robolectric.buildActivity(TermActivity.class, StandIn.started(TermActivity.class)).setup().get();
        assertEquals("Điều khoản sử dụng", terms.getSupportActionBar().getTitle().toString());
        WebView web = (WebView) terms.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("file:///android_asset/uela_thuc.html", shadowOf(web).getLastLoadedUrl());
        terms.getAssets().open("uela_thuc.html").close();
    }

    @Test
    public void notificationOptionsAreSaved() {
        openProfileTab();
        profile.findViewById(R.id.btnNotification).performClick();
        Intent options = StandIn.started(OptionsActivity.class);
        OptionsActivity first = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        ToggleButton hot = (ToggleButton) first.findViewById(R.id.swEnable1);
        assertTrue(hot.isChecked());
        hot.performClick();
        assertFalse(PrefsUltis.loadFromPrefs(first, "KEY_ENABLE_NOTI_DAILY_HOT", true));

        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.swEnable1)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.swEnable2)).isChecked());
    }

    @Test
    public void feedbackOpensTheDoorbellDialogWithTheUsersEmail() throws Exception {
        standIn.logIn("lananh", "lananh123");
        openProfileTab();
        profile.findViewById(R.id.btnFeedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(emailField(dialog.getWindow().getDecorView()));
    }

    /** Whether the view holds a field filled with the user's e-mail. */
    private static boolean emailField(View v) {
        if (v instanceof EditText) return ((EditText) v).getText().toString().equals("lananh@mail.example");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (emailField(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
