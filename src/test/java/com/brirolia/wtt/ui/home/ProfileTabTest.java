/*
 * Robolectric tests that drive the home screen's Profile tab. openProfileTab builds HomeActivity,
 * taps the profiles button and keeps the ProfilesFragment's root view in profile, and each test
 * taps through it from there. A screen started by a tap is recorded rather than launched, so the
 * test builds it from the intent that StandIn.started returns. A fresh guest StandIn is made
 * before every test and settled after it. The two feedback tests share openFeedback, which logs in
 * and waits for the dialog's first request to be answered before any typing starts.
 */
package com.brirolia.wtt.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.DoorbellServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    /**
     * Replaced before every test by guest(), so no test sees another test's StandIn.
     */
    private StandIn standIn;
    private HomeActivity home;
    /**
     * Root view of the ProfilesFragment; it stays null if no such fragment is found, and every
     * later findViewById on it would then throw.
     */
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
        // Scans every fragment the manager holds; if more than one is a ProfilesFragment, the last
        // one found is kept.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfilesFragment) profile = f.getView();
        }
    }

    @Test
    public void forumRulesAndTermsOfUseOpenTermActivity() throws Exception {
        openProfileTab();
        profile.findViewById(R.id.btnForumRule).performClick();
        // The tap only records an intent, so TermActivity is built from that intent and sees the
        // extras the Profile tab put on it.
        TermActivity rules = Robolectric.buildActivity(TermActivity.class, StandIn.started(TermActivity.class)).setup().get();
        assertEquals("Quy định diễn đàn", rules.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, rules.findViewById(R.id.scrollView).getVisibility());
        // The expected text is the HTML string resource flattened by Html.fromHtml, so the two
        // sides are compared as plain text, not as markup.
        assertEquals(Html.fromHtml(home.getString(R.string.quy_dinh_dien_dan)).toString(),
                ((TextView) rules.findViewById(R.id.wvContent)).getText().toString());

        profile.findViewById(R.id.btnForumTerm).performClick();
        TermActivity terms = Robolectric.buildActivity(TermActivity.class, StandIn.started(TermActivity.class)).setup().get();
        assertEquals("Điều khoản sử dụng", terms.getSupportActionBar().getTitle().toString());
        WebView web = (WebView) terms.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Robolectric's WebView renders nothing, so the shadow's last loaded URL is the only sign
        // of what the page was told to load.
        assertEquals("file:///android_asset/uela_thuc.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset checks that the file named by that URL is actually packaged; open
        // throws IOException if it is missing, which fails the test.
        terms.getAssets().open("uela_thuc.html").close();
    }

    @Test
    public void notificationOptionsAreSaved() {
        openProfileTab();
        profile.findViewById(R.id.btnNotification).performClick();
        // The same intent is reused for both OptionsActivity instances, so the second one can
        // differ from the first only through what was saved to preferences.
        Intent options = StandIn.started(OptionsActivity.class);
        OptionsActivity first = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        ToggleButton hot = (ToggleButton) first.findViewById(R.id.swEnable1);
        // With nothing saved yet, the first switch shows as checked.
        assertTrue(hot.isChecked());
        hot.performClick();
        // The default passed here is true, so the call returns false only if the click wrote false
        // under that key.
        assertFalse(PrefsUltis.loadFromPrefs(first, "KEY_ENABLE_NOTI_DAILY_HOT", true));

        // A new instance reads the saved value: swEnable1 now starts unchecked, while swEnable2,
        // never tapped, stays checked.
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.swEnable1)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.swEnable2)).isChecked());
    }

    /** From the Profile tab's "Góp ý": the Doorbell dialog filled with the user's e-mail. */
    private AlertDialog openFeedback() throws Exception {
        // Logging in before the tab is opened is what puts the user's e-mail and username into the
        // submission that the delivery test checks.
        standIn.logIn("lananh", "lananh123");
        openProfileTab();
        profile.findViewById(R.id.btnFeedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's "open" call runs on the serial executor; as a user typing, wait until it is
        // answered (a later answer would be taken for the submission's).
        AtomicBoolean opened = new AtomicBoolean();
        // The serial executor runs its tasks one at a time in order, so once this marker task has
        // run, every task queued before it, including the dialog's open call, has finished; await
        // polls the flag until then.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> opened.set(true));
        StandIn.await(opened::get);
        // Runs whatever that finished call posted back to the main thread, so the dialog is
        // settled before the test types or taps.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void feedbackIsDeliveredWithTheUsersEmailAndPropertiesAndTheDialogCloses() throws Exception {
        AlertDialog dialog = openFeedback();
        // The count is taken first so the new submission is found at index before, even if earlier
        // tests left submissions behind.
        int before = DoorbellServer.submissions().size();
        field(dialog.getWindow().getDecorView(), "Nhập lời góp ý của bạn").setText("Ứng dụng chạy tốt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the recorded submission and the dismissed dialog, because the test
        // asserts on each of them.
        StandIn.await(() -> DoorbellServer.submissions().size() > before && !dialog.isShowing());
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        DoorbellServer.Submission sent = DoorbellServer.submissions().get(before);
        assertEquals("Ứng dụng chạy tốt", sent.message);
        assertEquals("lananh@mail.example", sent.email);
        // The properties arrive as one JSON string; only the presence of screenDp is checked, not
        // its value.
        JSONObject properties = new JSONObject(sent.properties);
        assertTrue(properties.getBoolean("loggedIn"));
        assertEquals("lananh", properties.getString("username"));
        assertTrue(properties.has("screenDp"));
    }

    @Test
    public void anEmptyFeedbackIsRefusedAndTheDialogStays() throws Exception {
        AlertDialog dialog = openFeedback();
        // Nothing is typed, so the positive button is pressed with an empty message field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> "Your message is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
    }

    /** The dialog's field with that hint. */
    private static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        // The instanceof check sits in the loop condition, so a view that is not a ViewGroup never
        // enters the loop and its cast is never reached.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
