/*
 * Tests HomeActivity's update notice. Set-up asks StandIn for the settings and confirms that the
 * newest android_code is 1. Each test then sets the installed versionCode through the package
 * manager shadow before it builds HomeActivity. An installed code of 0 should bring up a dialog
 * and a Profile-tab banner that both start a VIEW intent for the store URI, while 1 should show
 * neither. banner finds the update layout inside ProfilesFragment, and nextView skips started
 * intents that are not VIEW intents.
 */
package com.brirolia.wtt.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
    /**
     * The data URI expected on the intents started by both the dialog and the banner.
     */
    private static final String STORE = "market://details?id=com.brirolia.webtretho";

    private StandIn standIn;

    /** Settings (1046) as at start: the stand-in's newest_version has android_code 1. */
    @Before
    public void settings() throws Exception {
        standIn = StandIn.guest();
        // send returns an Intent whose RESULT_RESULT extra holds the reply as a JSON string.
        JSONObject settings = new JSONObject(standIn.send(1046, new JSONObject()).getStringExtra("RESULT_RESULT"));
        // Both tests rely on 1 being the newest code, so that installed codes 0 and 1 fall on
        // either side of it.
        assertEquals(1, settings.getJSONObject("newest_version").getInt("android_code"));
    }

    /** Nothing of this test may land in the next one's set-up. */
    @After
    public void settle() {
        standIn.settle();
    }

    /**
     * Writes versionCode into the package info that Robolectric's package manager keeps for this
     * app, so it has to run before HomeActivity is built to have any effect.
     */
    private static void installedVersionCode(int code) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = code;
    }

    private static View banner(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Returns null when no ProfilesFragment is among the fragments, and getVisibility on
            // the result would then throw.
            if (f instanceof ProfilesFragment) return f.getView().findViewById(R.id.llUpdateVersion);
        }
        return null;
    }

    /** The next view intent started, passing over others (the location permission request). */
    private static Intent nextView(HomeActivity home) {
        Intent i;
        // The empty body is deliberate: the condition itself pops started intents until a VIEW
        // intent turns up or none are left. In the second case it returns null, and the caller's
        // getDataString throws.
        while ((i = shadowOf(home).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(i.getAction())) { }
        return i;
    }

    @Test
    public void aNewerVersionShowsTheDialogOnceAndTheProfileBannerBothOpeningTheStore() {
        installedVersionCode(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.txt_msg_53), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work that the click posted to the main thread, so the store intent has been started
        // before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE, nextView(home).getDataString());

        home.findViewById(R.id.btnProfiles).performClick();
        assertEquals(View.VISIBLE, banner(home).getVisibility());
        banner(home).findViewById(R.id.btnUpdateVerion).performClick();
        assertEquals(STORE, nextView(home).getDataString());

        // Clears the recorded dialogs so that the null check below concerns only the second
        // HomeActivity; the banner still shows there although the dialog does not.
        ShadowAlertDialog.reset();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, banner(again).getVisibility());
    }

    @Test
    public void theInstalledVersionAtTheNewestShowsNoDialogNorBanner() {
        installedVersionCode(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, banner(home).getVisibility());
    }
}
