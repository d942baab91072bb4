/*
 * Drives HomeActivity under Robolectric through its home feed: paging at the bottom,
 * pull-to-refresh, marking read threads and keeping them across launches, sharing a thread, the
 * location tracker's lifecycle, the first-run intro panels and the category popup. Each test
 * starts from openHome, and settle runs after it. launchHome can be called again mid-test to play
 * a new launch. It reassigns controller, home, homeTab and feed, so helpers such as threads, row
 * and markedRead act on the latest launch. Positions and counts leave out the list's footer views.
 */
package com.brirolia.wtt.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.transpoters.LanaService;
import com.brirolia.wtt.ui.cate.filtertab.FilterChonFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterHotFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterNewFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterXomFragment;
import com.brirolia.wtt.ui.detail.DetailActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    private StandIn standIn;
    /**
     * Reassigned by every launchHome; the tests that destroy Home and relaunch it rely on this so
     * the helpers below see the new activity.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private View homeTab;
    private ListView feed;

    /** Settings (1046) and guest credentials as at start, then Home with its feed's first page. */
    @Before
    public void openHome() {
        standIn = StandIn.guest();
        standIn.send(1046, new JSONObject());
        launchHome();
    }

    /** Nothing of this test may land in the next one's set-up. */
    @After
    public void settle() {
        standIn.settle();
    }

    private void launchHome() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // HomeFragment's view exists before it is looked up below.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        homeTab = fragment(HomeFragment.class).getView();
        feed = (ListView) homeTab.findViewById(R.id.lvList);
        // The adapter counts footer views as items, so a count above the footer count means at
        // least one thread row has loaded.
        StandIn.await(() -> feed.getAdapter().getCount() > feed.getFooterViewsCount());
    }

    private Fragment fragment(Class<?> type) {
        // Returns the first attached fragment of that type, or null if none; callers dereference
        // the result, so a missing fragment fails as a NullPointerException.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private int threads() {
        // Footers are subtracted so only threads are counted; for example, 11 adapter items with
        // one footer give 10 threads.
        return feed.getAdapter().getCount() - feed.getFooterViewsCount();
    }

    private ThreadMessage thread(int position) {
        return (ThreadMessage) feed.getItemAtPosition(position);
    }

    private View row(int position) {
        // setSelection only asks for a layout, so the wait holds until layout has run and the
        // position is on screen.
        feed.setSelection(position);
        StandIn.await(() -> !feed.isLayoutRequested() && feed.getFirstVisiblePosition() <= position && position <= feed.getLastVisiblePosition());
        // getChildAt takes an index among the visible children, not an adapter position; with
        // first visible 7, position 9 is child 2.
        return feed.getChildAt(position - feed.getFirstVisiblePosition());
    }

    /** A read row is drawn selected, its divider white; an unread one's divider is grey. */
    private boolean markedRead(int position) {
        View row = row(position);
        // The divider's background must be a ColorDrawable, or this cast throws.
        boolean white = ((ColorDrawable) row.findViewById(R.id.vLine).getBackground()).getColor() == Color.WHITE;
        // The divider colour and the row's selected state must agree, so a row showing only one of
        // the two marks fails here instead of returning either value.
        assertEquals(white, row.findViewById(R.id.ll_root).isSelected());
        return white;
    }

    /**
     * A pull down the list starts the refresh spinner; the listener the fragment set is then called
     * as the spinner's animation ends (Robolectric does not end the support library's circle
     * animation, so the test calls it).
     */
    private void pullToRefresh(SwipeRefreshLayout view) throws Exception {
        // All four events share downTime t and are 10 ms apart: down at y 10, moves to 40 and then
        // 400, up at 400, a 390 px drag down the middle.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 400, 0));
        // Checked before the listener is called, so the gesture itself must have started the
        // refresh.
        assertTrue(view.isRefreshing());
        // The listener is read from a private field by reflection; if the field is absent,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    @Test
    public void feedPagesAtTheBottomRefreshesOnPullMarksReadThreadsAndOpensThem() throws Exception {
        // The first page holds 10 threads.
        assertEquals(10, threads());
        // The last thread is brought on screen and the list is then scrolled by its own height
        // past the bottom, which must load a second page of 10.
        row(threads() - 1);
        feed.scrollListBy(feed.getHeight());
        StandIn.await(() -> threads() == 20);
        // Threads 0 and 10 differ, so the second page is not a copy of the first.
        assertFalse(thread(0).threadId.equals(thread(10).threadId));

        // Back to the top first, since SwipeRefreshLayout only starts a pull when its child cannot
        // scroll further up.
        row(0);
        pullToRefresh((SwipeRefreshLayout) homeTab.findViewById(R.id.lvRefreshList));
        // The reply to 1044 carries JSON in RESULT_RESULT; its feeds array is the page the refresh
        // loaded.
        JSONArray page0 = new JSONObject(standIn.reply(1044).getStringExtra("RESULT_RESULT")).getJSONArray("feeds");
        // The count drops from 20 to 10, so a refresh replaces the loaded pages instead of
        // appending.
        StandIn.await(() -> threads() == 10);
        assertEquals(page0.getJSONObject(0).getString("threadid"), thread(0).threadId);

        ThreadMessage opened = thread(1);
        // The id argument is the position, as for every click on this list.
        feed.performItemClick(row(1), 1, 1);
        Intent detail = StandIn.started(DetailActivity.class);
        assertEquals(opened.threadId, ((ThreadMessage) detail.getParcelableExtra("KEY_THREAD_MESSAGE")).threadId);
        // Returning from the detail screen is played by pausing and resuming Home; row 1 must then
        // show read, and row 0, never opened, unread.
        controller.pause().resume();
        assertTrue(markedRead(1));
        assertFalse(markedRead(0));
    }

    @Test
    public void theLocationTrackerStartedWhenLocationIsGrantedStopsWhenHomeCloses() {
        // The manager comes from LanaService's instance; the listeners checked below are the ones
        // registered on it.
        LocationManager locations = (LocationManager) LanaService.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The request Home made at launch is answered, with two grants in the results array, one
        // for each permission it is expected to hold.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Home is closed through destroy, after which no location listener may remain.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFirstRunWalksTheIntroPanelsToTheEndAndTheNextLaunchShowsNone() {
        // Panels and their next buttons pair up by index.
        int[] panels = {R.id.ll_intro_filter, R.id.ll_intro_category, R.id.ll_intro_forum, R.id.ll_intro_video,
                R.id.ll_intro_setting, R.id.ll_intro_complete};
        int[] next = {R.id.btnNext1, R.id.btnNext2, R.id.btnNext3, R.id.btnNext4, R.id.btnNext5, R.id.btnNext6};
        // The loop makes panels.length + 1 = 7 passes. Pass i checks that only panel i is visible,
        // for example only ll_intro_forum at i = 2 before btnNext3 is clicked. The last pass
        // checks that no panel is left visible.
        for (int i = 0; i <= panels.length; i++) {
            for (int j = 0; j < panels.length; j++) {
                assertEquals(i == j, home.findViewById(panels[j]).getVisibility() == View.VISIBLE);
            }
            if (i < next.length) home.findViewById(next[i]).performClick();
        }
        // Relaunched without clearing preferences, so the run just finished must keep all panels
        // hidden.
        launchHome();
        for (int panel : panels) assertEquals(View.GONE, home.findViewById(panel).getVisibility());
    }

    @Test
    public void readThreadsStayMarkedOnTheNextLaunch() {
        String first = thread(0).threadId, third = thread(2).threadId;
        // The clicks go to rows 2, 0 and 2 again. The stored list is "third,first": order of first
        // opening, with the repeated thread not added twice. For ids A at row 0 and C at row 2, it
        // is "C,A".
        feed.performItemClick(row(2), 2, 2);
        feed.performItemClick(row(0), 0, 0);
        feed.performItemClick(row(2), 2, 2);
        assertEquals(third + "," + first, PrefsUltis.loadFromPrefs(home, "KEY_LIST_OF_READ", ""));

        // A full destroy and a fresh launch, so the read marks must come from storage.
        controller.pause().stop().destroy();
        launchHome();
        for (int i = 0; i < threads(); i++) {
            String id = thread(i).threadId;
            // The id is the failure message, so a mismatch names the thread.
            assertEquals(id, id.equals(first) || id.equals(third), thread(i).isRead);
        }
        // Row 0 holds the first thread and row 1 was never opened, so the drawn marks follow the
        // isRead flags.
        assertTrue(markedRead(0));
        assertFalse(markedRead(1));
    }

    @Test
    public void sharingAThreadByMailSmsLinkAndFacebookCarriesItsShowthreadLink() {
        ThreadMessage t = thread(0);
        // The same link, built from the thread id, is expected in every channel below.
        String link = "http://forum.example/forum/showthread.php?t=" + t.threadId;
        View row = row(0);

        row.findViewById(R.id.btnEmailShare).performClick();
        // Email goes through a chooser; the mail intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(t.title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.btnSMSShare).performClick();
        // SMS is started directly, with no chooser around it.
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(link, sms.getStringExtra(Intent.EXTRA_TEXT));

        // Get-link puts the link in the clipboard as the first item of the primary clip.
        row.findViewById(R.id.btnGetLinkShare).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row.findViewById(R.id.btnFBShare).performClick();
        // Facebook also goes through a chooser; its text is the short description, a newline, then
        // the link.
        Intent fb = ((Intent) shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(t.shortDes + "\n" + link, fb.getStringExtra(Intent.EXTRA_TEXT));
        // Only the latest toast is checked, the one shown after the Facebook share.
        assertEquals("Chia sẻ bài viết thành công", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCategoryOfThePopupShowsItsFourTabsAndTheFirstEntryBringsBackTheFeed() throws Exception {
        homeTab.findViewById(R.id.btnHomeHot).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = (ListView) popup.getContentView().findViewById(R.id.lvList);
        // The search starts at 1 because entry 0 is the feed entry used at the end; it runs until
        // an entry equals the category name.
        int position = 1;
        while (!"Làm đẹp".equals(entries.getItemAtPosition(position))) position++;
        // The position is also used as a child index, so the entry must be among the visible rows
        // with row 0 first.
        entries.performItemClick(entries.getChildAt(position), position, position);

        // Choosing a category shows ll_content and hides the feed's refresh layout.
        assertEquals(View.VISIBLE, homeTab.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.GONE, homeTab.findViewById(R.id.lvRefreshList).getVisibility());
        // The four tab buttons are tried in turn, each answering its own command and listing
        // threads of forum 30.
        assertCategoryThreads(1020, FilterHotFragment.class);
        homeTab.findViewById(R.id.btnNew).performClick();
        assertCategoryThreads(1021, FilterNewFragment.class);
        homeTab.findViewById(R.id.btnXom).performClick();
        assertCategoryThreads(1023, FilterXomFragment.class);
        homeTab.findViewById(R.id.btnChon).performClick();
        assertCategoryThreads(1035, FilterChonFragment.class);

        homeTab.findViewById(R.id.btnHomeHot).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        entries = (ListView) popup.getContentView().findViewById(R.id.lvList);
        // Entry 0 of the popup brings the feed back.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        assertEquals(View.GONE, homeTab.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.VISIBLE, homeTab.findViewById(R.id.lvRefreshList).getVisibility());
        // Status 0 is expected; -1 is the default, so a reply without the extra fails too.
        assertEquals(0, standIn.reply(1044).getIntExtra("RESULT_STATUS", -1));
        StandIn.await(() -> threads() == 10);
    }

    /** The tab's command answered, and its fragment lists threads of the category (Làm đẹp, forum 30). */
    private void assertCategoryThreads(int cmd, Class<?> tab) {
        // A status of 0 is required; -1 is returned only when the extra is missing.
        assertEquals(0, standIn.reply(cmd).getIntExtra("RESULT_STATUS", -1));
        ListView list = (ListView) fragment(tab).getView().findViewById(R.id.lvList);
        // Waits for at least one thread row, then checks every non-footer item.
        StandIn.await(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            assertEquals("30", ((ThreadMessage) list.getItemAtPosition(i)).categoryId);
        }
    }
}
