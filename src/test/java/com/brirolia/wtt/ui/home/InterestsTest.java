/*
 * Checks how the chosen interest categories reach HomeActivity's feed: through the profile tab's
 * favourite button, which opens NewIntroActivity, and through an interest dialog that Home shows
 * at launch when the preferences written by interestDialogConditionsHold are set. Each test starts
 * from a guest StandIn sent command 1046. keepOnly taps grid cells for every category the app
 * parses, except those to keep. A valid choice is saved comma-joined under KEY_CATEGORY_SELECTED,
 * and the feed is then checked against KEPT. Two kept categories get an error text, and cancelling
 * the dialog keeps it away at the next launch.
 */
package com.brirolia.wtt.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.intro.NewIntroActivity;
import com.brirolia.wtt.utils.PrefsUltis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterestsTest {
    /** Categories 10..80 of the settings; these three are kept, the others unticked. */
    private static final List<String> KEPT = Arrays.asList("20", "30", "50");

    private StandIn standIn;

    @Before
    public void settings() {
        standIn = StandIn.guest();
        standIn.send(1046, new JSONObject());
    }

    /** Nothing of this test may land in the next one's set-up. */
    @After
    public void settle() {
        standIn.settle();
    }

    /** Taps the grid cell of that category. */
    private static void tap(GridView grid, String forumId) {
        // Walks the adapter from 0 to the first Category whose forumId, turned into a string by
        // concatenation, matches. Other items are skipped, and an absent id runs past the end.
        int position = 0;
        while (!(grid.getAdapter().getItem(position) instanceof Category)
                || !forumId.equals("" + ((Category) grid.getAdapter().getItem(position)).forumId)) position++;
        // An effectively final copy, needed by the lambda below.
        int p = position;
        grid.setSelection(p);
        // Waits for layout and for the cell to be on screen, because getChildAt below takes an
        // index among the visible cells.
        StandIn.await(() -> !grid.isLayoutRequested() && grid.getFirstVisiblePosition() <= p && p <= grid.getLastVisiblePosition());
        grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, p);
    }

    /** Unticks every category but those kept (all are ticked at first). */
    private static void keepOnly(GridView grid, List<String> kept) {
        // Iterates the categories parsed from the application, not the grid's items, and taps once
        // for each one not kept.
        for (Category c : Category.parse(RuntimeEnvironment.getApplication())) {
            if (!kept.contains("" + c.forumId)) tap(grid, "" + c.forumId);
        }
    }

    /**
     * Returns the view of the first fragment of that type, or null if none.
     */
    private static View tab(HomeActivity home, Class<?> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    /** The feed lists threads of the kept categories only. */
    private static void assertFeedOfKeptCategories(HomeActivity home) {
        ListView feed = (ListView) tab(home, HomeFragment.class).findViewById(R.id.lvList);
        // Waits until at least one thread row is listed, then checks each non-footer item's
        // categoryId as a string.
        StandIn.await(() -> feed.getAdapter().getCount() > feed.getFooterViewsCount());
        for (int i = 0; i < feed.getAdapter().getCount() - feed.getFooterViewsCount(); i++) {
            assertTrue(KEPT.contains(((ThreadMessage) feed.getItemAtPosition(i)).categoryId));
        }
    }

    private static void interestDialogConditionsHold() throws Exception {
        JSONArray read = new JSONArray();
        // Ten read threads with ids "501" to "510", and a KEY_TOTAL_ACTIVE of 5. Both are saved
        // before Home is built, so its launch sees them.
        for (int i = 0; i < 10; i++) read.put(new JSONObject().put("threadid", "" + (501 + i)));
        PrefsUltis.saveToPrefs(RuntimeEnvironment.getApplication(), "KEY_TOTAL_ACTIVE", 5);
        PrefsUltis.saveToPrefs(RuntimeEnvironment.getApplication(), "KEY_THREAD_IS_READ", new JSONObject().put("threads", read).toString());
    }

    @Test
    public void interestsChosenFromTheProfileTabSetTheFeedsCategories() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The profiles button switches Home to ProfilesFragment, whose favourite button then
        // starts NewIntroActivity.
        home.findViewById(R.id.btnProfiles).performClick();
        tab(home, ProfilesFragment.class).findViewById(R.id.btnFavorite).performClick();
        // Built from the intent Home started, so the picker gets whatever extras Home passed.
        NewIntroActivity intro = Robolectric.buildActivity(NewIntroActivity.class, StandIn.started(NewIntroActivity.class)).setup().get();

        keepOnly((GridView) intro.findViewById(R.id.lvList), KEPT);
        intro.findViewById(R.id.btnSubmit).performClick();
        // Saved in ascending order as "20,30,50", and the picker finishes.
        assertEquals("20,30,50", PrefsUltis.loadFromPrefs(intro, "KEY_CATEGORY_SELECTED", ""));
        assertTrue(intro.isFinishing());
        // Submitting started a new HomeActivity; it is built from that intent and its feed is
        // checked.
        assertFeedOfKeptCategories(Robolectric.buildActivity(HomeActivity.class, StandIn.started(HomeActivity.class)).setup().get());
    }

    @Test
    public void homesInterestDialogShowsWhenItsConditionsHoldAndReloadsTheFeedWithTheChoice() throws Exception {
        interestDialogConditionsHold();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The latest dialog is the one shown while Home was set up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        keepOnly((GridView) dialog.findViewById(R.id.lvList), KEPT);
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("20,30,50", PrefsUltis.loadFromPrefs(home, "KEY_CATEGORY_SELECTED", ""));
        assertFeedOfKeptCategories(home);
    }

    @Test
    public void cancelClosesTheInterestDialogForLaterLaunchesToo() throws Exception {
        interestDialogConditionsHold();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());

        // The reset drops the first launch's dialog, so the null check below sees only dialogs
        // from the second launch.
        ShadowDialog.reset();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fewerThanThreeInterestsAreRefusedInTheDialogAndInTheProfilePicker() throws Exception {
        List<String> two = Arrays.asList("20", "30");
        interestDialogConditionsHold();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        keepOnly((GridView) dialog.findViewById(R.id.lvList), two);
        dialog.findViewById(R.id.btnSubmit).performClick();
        // After submitting two, the dialog stays open and shows the error text.
        assertTrue(dialog.isShowing());
        assertEquals("Bạn phải chọn ít nhất 3 chuyên mục", ((TextView) dialog.findViewById(R.id.tv_error_msg)).getText().toString());

        // Built without an intent, unlike the picker opened from the profile tab.
        NewIntroActivity intro = Robolectric.buildActivity(NewIntroActivity.class).setup().get();
        keepOnly((GridView) intro.findViewById(R.id.lvList), two);
        intro.findViewById(R.id.btnSubmit).performClick();
        assertFalse(intro.isFinishing());
        assertEquals("Bạn phải chọn ít nhất 3 chuyên mục", ((TextView) intro.findViewById(R.id.tv_error_msg)).getText().toString());
        // Nothing was saved, so the default "" comes back.
        assertEquals("", PrefsUltis.loadFromPrefs(intro, "KEY_CATEGORY_SELECTED", ""));
    }
}
