/*
 * Robolectric tests of the Forum tab: featured categories and their four thread tabs, the
 * all-forums list, drilling into subforums, and paging threads. Most tests start with forumTab(),
 * which makes a guest, saves the settings answer and opens the category tab; allForums() then
 * switches to the full forum list and waits for its rows. Expected thread ids come from asking the
 * server directly with standIn.send, using the same command and parameters the screen uses. The
 * helpers position, ids and rows read AdapterViews by item type and leave footers out. Several
 * tests also check that replies arriving late or after a failure leave the list and title as they
 * were.
 */
package com.brirolia.wtt.ui.cate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.components.ObservableScrollView;
import com.brirolia.wtt.messages.ForumMessage;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.others.WebViewActivity;
import com.brirolia.wtt.utils.PrefsUltis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Forum tab: featured categories, all forums, a forum's subforums and threads. */
@RunWith(RobolectricTestRunner.class)
public class ForumTabTest {
    /**
     * Assigned by forumTab() or directly by a test, because both the tests and the helpers read
     * it.
     */
    private StandIn standIn;

    @Test
    public void featuredCategoryListsItsFourTabsAndAThreadOpensDetail() throws JSONException {
        GridView grid = (GridView) forumTab().findViewById(R.id.gvFilter);
        // What the Hot, Mới, Xôm and Chọn tabs' commands answer for the category's forum.
        int[] commands = {1020, 1021, 1023, 1035};
        List<List<String>> answers = new ArrayList<>();
        for (int command : commands) {
            // Forum 10, first page (page "0"), 20 per page: the request each tab should make for
            // this category.
            JSONObject ask = new JSONObject().put("forumid", "10").put("page", "0").put("perpage", "20");
            // A null key means the result is a bare JSON array of threads.
            answers.add(ids(standIn.send(command, ask), null));
        }
        StandIn.await(() -> grid.getChildCount() > 0);
        // The grid must list exactly the thread ids, in order, of the forumhome array that command
        // 1034 returns.
        assertEquals(ids(standIn.send(1034, new JSONObject()), "forumhome"), ids(grid));
        // position matches grid items by categoryId, so this is the cell for category "10".
        int tamSu = position(grid, "10");
        grid.performItemClick(grid.getChildAt(tamSu), tamSu, tamSu);

        SubFilterActivity category = Robolectric.buildActivity(SubFilterActivity.class, StandIn.started(SubFilterActivity.class)).setup().get();
        assertEquals("Tâm sự", title(category));
        int[] buttons = {R.id.btnHot, R.id.btnNew, R.id.btnXom, R.id.btnChon};
        // For each tab the list must equal that command's answer. The await repeats the check
        // because the list fills asynchronously, and the isEmpty check stops an empty list from
        // matching an empty answer.
        for (int i = 0; i < commands.length; i++) {
            category.findViewById(buttons[i]).performClick();
            List<String> expected = answers.get(i);
            assertFalse(expected.isEmpty());
            StandIn.await(() -> ids(threads(category)).equals(expected));
        }

        ListView list = threads(category);
        // Row 1 of the last tab shown (Chọn, index 3) must open the second id of that tab's
        // answer.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ThreadMessage opened = StandIn.started(DetailActivity.class).getParcelableExtra("KEY_THREAD_MESSAGE");
        assertEquals(answers.get(3).get(1), opened.threadId);
    }

    @Test
    public void aFailedLaterPageOfACategoryTabKeepsItsRowsAndTheEndAsksAgain() {
        ThreadMessage clb = new ThreadMessage();
        clb.categoryId = "81";
        clb.categoryName = "CLB Hà Nội";
        standIn = StandIn.guest();
        // The category screen is built directly from a hand-made ThreadMessage for category 81, so
        // the Forum tab is skipped.
        SubFilterActivity category = Robolectric.buildActivity(SubFilterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubFilterActivity.class).putExtra("KEY_THREAD_MESSAGE", clb)).setup().get();
        ListView list = threads(category);
        // The first page gives 20 rows, not counting the footer.
        StandIn.await(() -> rows(list) == 20);
        // Settled before the token is spoiled, so the first page's traffic does not mix with the
        // failing one.
        standIn.settle();

        // The guest's key has gone stale on the server when the second page is asked for.
        PrefsUltis.saveToPrefs(RuntimeEnvironment.getApplication(), "KEY_API_ACCESS_TOKEN", "stale");
        // Selecting the last row asks for the next page.
        list.setSelection(19);
        // That page's 1020 reply carries status 10 rather than 0.
        assertEquals(10, standIn.reply(1020).getIntExtra("RESULT_STATUS", -1));
        standIn.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // After the failure the list stays visible and keeps exactly its first 20 rows.
        assertEquals(20, rows(list));

        list.scrollListBy(list.getHeight()); // a new guest key has come meanwhile
        // Scrolling to the end asks again, and this time rows are appended past 20.
        StandIn.await(() -> rows(list) > 20);
    }

    @Test
    public void featuredCategoryWithoutPictureShowsNoOtherCategorysPictureWhenTheGridScrolls() {
        GridView grid = (GridView) forumTab().findViewById(R.id.gvFilter);
        // Waits until the first two cells show pictures, so the views recycled later have held an
        // image.
        StandIn.await(() -> grid.getChildCount() > 0 && picture(grid, 0) != null && picture(grid, 1) != null);
        int kinhDoanh = position(grid, "70"); // its threads have no picture
        // Jumping to the last item recycles the cell views onto later positions.
        grid.setSelection(grid.getCount() - 1);
        StandIn.await(() -> grid.getFirstVisiblePosition() > 0 && grid.getLastVisiblePosition() >= kinhDoanh);
        // The item's imageUrl is empty, and its cell must show no drawable rather than one left
        // over from a recycled view.
        assertEquals("", ((ThreadMessage) grid.getItemAtPosition(kinhDoanh)).imageUrl);
        // Grid children are indexed by visible slot, so the adapter position minus the first
        // visible position gives the child.
        assertEquals(null, picture(grid, kinhDoanh - grid.getFirstVisiblePosition()));
    }

    /**
     * child is a visible child index, not an adapter position. Returns the avatar ImageView's
     * drawable, or null if none is set.
     */
    private static android.graphics.drawable.Drawable picture(GridView grid, int child) {
        return ((android.widget.ImageView) grid.getChildAt(child).findViewById(R.id.imgvAvatar)).getDrawable();
    }

    @Test
    public void allForumsOpenAForumWithSubforumsAndThreadsThatDrillsDownAndBackAndOpensALinkAndStays() {
        ExpandableListView forums = allForums(forumTab());
        // position matches ForumMessage items by forumName here.
        int lamDep = position(forums, "Làm đẹp");
        forums.performItemClick(forums.getChildAt(lamDep), lamDep, lamDep);

        SubCategoryActivity forum = Robolectric.buildActivity(SubCategoryActivity.class, StandIn.started(SubCategoryActivity.class)).setup().get();
        ListView subforums = (ListView) forum.findViewById(R.id.listView1);
        ListView threads = (ListView) forum.findViewById(R.id.listView2);
        // The chosen forum shows three subforums and one thread, not counting the footer.
        StandIn.await(() -> subforums.getCount() == 3 && rows(threads) == 1);
        threads.performItemClick(threads.getChildAt(0), 0, 0);
        assertEquals("523", ((ThreadMessage) StandIn.started(DetailActivity.class).getParcelableExtra("KEY_THREAD_MESSAGE")).threadId);

        // A subforum opens in the same screen: the title changes, the subforum list empties, and
        // two threads of forum 31 appear.
        subforums.performItemClick(subforums.getChildAt(0), 0, 0);
        StandIn.await(() -> "Chăm sóc da".equals(title(forum)) && rows(threads) == 2);
        assertEquals(0, subforums.getCount());
        assertEquals("31", ((ThreadMessage) threads.getItemAtPosition(0)).forumId);

        // Back returns to the parent's title, subforums and single thread, and does not finish the
        // screen.
        forum.onBackPressed();
        StandIn.await(() -> rows(threads) == 1);
        assertEquals("Làm đẹp", title(forum));
        assertEquals(3, subforums.getCount());
        assertFalse(forum.isFinishing());

        // The third subforum is a link: it opens WebViewActivity with that URL and the subforum's
        // title.
        subforums.performItemClick(subforums.getChildAt(2), 2, 2);
        Intent link = StandIn.started(WebViewActivity.class);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
        assertEquals("http://forum.example/shop", shadowOf((WebView) page.findViewById(R.id.wvContent)).getLastLoadedUrl());
        assertEquals("Cửa hàng làm đẹp", title(page));

        // Back from the link, the next page is still Làm đẹp's (it has no second page).
        forum.findViewById(R.id.tvLoadMore).performClick();
        // The 1022 reply has status 0, and the list still has its single row, with nothing
        // appended.
        assertEquals(0, standIn.reply(1022).getIntExtra("RESULT_STATUS", -1));
        assertEquals(View.VISIBLE, threads.getVisibility());
        assertEquals(1, rows(threads));
    }

    @Test
    public void aForumTappedBeforeTheForumListArrivesLeavesTheListToTheReply() throws JSONException {
        allForums(forumTab()); // the guest's list, cached
        // Logging in changes the account, so the new HomeActivity asks for a forum list again.
        standIn.logIn("bqt", "bqt123");
        HomeActivity admin = Robolectric.buildActivity(HomeActivity.class).setup().get();
        admin.findViewById(R.id.btnCategory).performClick();
        admin.findViewById(R.id.btnAllForumTab).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the tab drawn from the cache, its request on its way
        ExpandableListView forums = (ExpandableListView) admin.findViewById(R.id.listView);
        int lamDep = position(forums, "Làm đẹp");
        // The click is done with a null view while that request is still pending.
        forums.performItemClick(null, lamDep, lamDep);
        // The reply must still replace the cached list, which it shows by adding the forum only
        // the logged-in account can see.
        StandIn.await(() -> position(forums, "Ban quản trị") >= 0);
    }

    @Test
    public void backBeforeASubforumsListArrivesKeepsTheParentsListAndTitle() {
        // A hand-made parent forum (id 80) whose subforum list has one entry.
        ForumMessage club = new ForumMessage("80", "Câu lạc bộ", true, "default", "", 0, true, "", "");
        standIn = StandIn.guest();
        SubCategoryActivity forum = Robolectric.buildActivity(SubCategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class).putExtra("KEY_FORUM_MESSAGE", club)).setup().get();
        ListView subforums = (ListView) forum.findViewById(R.id.listView1);
        StandIn.await(() -> subforums.getCount() == 1);
        subforums.performItemClick(subforums.getChildAt(0), 0, 0); // CLB Hà Nội, its list cached
        StandIn.await(() -> "CLB Hà Nội".equals(title(forum)) && subforums.getCount() == 1);
        forum.onBackPressed();
        StandIn.await(() -> "Câu lạc bộ".equals(title(forum)));

        // The second time, back is pressed before the subforum's reply comes in.
        subforums.performItemClick(subforums.getChildAt(0), 0, 0);
        forum.onBackPressed(); // before CLB Hà Nội's list comes again
        // The late 1010 reply is delivered and settled, yet the title and list stay the parent's.
        standIn.reply(1010);
        standIn.settle();
        assertEquals("Câu lạc bộ", title(forum));
        assertEquals("CLB Hà Nội", ((ForumMessage) subforums.getItemAtPosition(0)).forumName);
    }

    @Test
    public void hiddenForumIsLeftOutForAGuestAndListedForTheAdmin() throws JSONException {
        ExpandableListView forums = allForums(forumTab());
        // The root forum list from 1010 with userid 0 and forumid 0, as the server returns it for
        // the root.
        JSONArray root = new JSONArray(standIn.send(1010, new JSONObject().put("userid", "0").put("forumid", "0")
                .put("return_description", 0)).getStringExtra("RESULT_RESULT"));
        // The guest's list has exactly one entry fewer than the root answer, and that missing
        // entry is the hidden forum.
        assertEquals(root.length() - 1, forums.getCount());
        assertEquals(-1, position(forums, "Ban quản trị"));

        standIn.logIn("bqt", "bqt123");
        ExpandableListView admin = allForums(Robolectric.buildActivity(HomeActivity.class).setup().get());
        StandIn.await(() -> position(admin, "Ban quản trị") >= 0);
        // Logged in, the list has every entry of the root answer.
        assertEquals(root.length(), admin.getCount());
    }

    @Test
    public void stickiesComeFirstOnTheFirstPageOnlyAndTheNextPageLoadsAtTheBottom() {
        ForumMessage clb = new ForumMessage("81", "CLB Hà Nội", true, "default", "", 0, true, "", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class).putExtra("KEY_FORUM_MESSAGE", clb);
        standIn = StandIn.guest();
        SubCategoryActivity forum = Robolectric.buildActivity(SubCategoryActivity.class, intent).setup().get();
        ListView threads = (ListView) forum.findViewById(R.id.listView2);
        ObservableScrollView scroll = (ObservableScrollView) forum.findViewById(R.id.scrollView);
        // 21 rows on the first page: one sticky followed by 20 ordinary threads.
        StandIn.await(() -> rows(threads) == 21);
        assertEquals("572", ((ThreadMessage) threads.getItemAtPosition(0)).threadId); // the sticky, then 20
        assertEquals(View.VISIBLE, forum.findViewById(R.id.tvLoadMore).getVisibility());

        // Scrolls the outer ObservableScrollView far past its end (1 << 20 = 1048576 px) on each
        // poll until the second page brings the count to 26.
        StandIn.await(() -> { scroll.scrollTo(0, 1 << 20); return rows(threads) == 26; });
        List<String> ids = ids(threads);
        // The sticky appears only once, because page two does not repeat it.
        assertEquals(ids.indexOf("572"), ids.lastIndexOf("572"));
        // All 26 thread ids are distinct, so no thread is duplicated across pages.
        assertEquals(26, new java.util.HashSet<>(ids).size());

        // The loading footer is not a row a tap can open (the list asks the adapter before a click).
        assertFalse(threads.getAdapter().isEnabled(threads.getCount() - 1));
    }

    /**
     * Also stores the new guest in standIn for the calling test.
     */
    private HomeActivity forumTab() {
        standIn = StandIn.guest();
        standIn.send(1046, new JSONObject()); // the settings a first launch saves
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opens the category tab, which shows the featured-category grid.
        home.findViewById(R.id.btnCategory).performClick();
        return home;
    }

    private static ExpandableListView allForums(HomeActivity home) {
        home.findViewById(R.id.btnAllForumTab).performClick();
        // The list view may not exist until the tab is drawn, so the wait checks for null before
        // counting children.
        StandIn.await(() -> home.findViewById(R.id.listView) != null && ((ExpandableListView) home.findViewById(R.id.listView)).getChildCount() > 0);
        return (ExpandableListView) home.findViewById(R.id.listView);
    }

    private static String title(android.support.v7.app.AppCompatActivity screen) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(screen.getSupportActionBar().getTitle());
    }

    private static ListView threads(SubFilterActivity category) {
        // The thread list is looked up inside content_frame, because other views in the activity
        // may share the lvList id.
        return (ListView) category.findViewById(R.id.content_frame).findViewById(R.id.lvList);
    }

    private static int rows(ListView list) {
        // getCount includes footer views, which are subtracted here.
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * Returns the first index whose ForumMessage forumName or ThreadMessage categoryId equals the
     * argument, or -1 if none matches. Items of other types are skipped.
     */
    private static int position(AdapterView<?> list, String nameOrCategory) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ForumMessage && nameOrCategory.equals(((ForumMessage) item).forumName)) return i;
            if (item instanceof ThreadMessage && nameOrCategory.equals(((ThreadMessage) item).categoryId)) return i;
        }
        return -1;
    }

    /**
     * Thread ids in list order, skipping any item that is not a ThreadMessage, such as footers.
     */
    private static List<String> ids(AdapterView<?> list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ThreadMessage) ids.add(((ThreadMessage) item).threadId);
        }
        return ids;
    }

    private static List<String> ids(Intent reply, String key) {
        try {
            String result = reply.getStringExtra("RESULT_RESULT");
            // With a key, the array is read from that field of a JSON object; without one, the
            // result itself is the array.
            JSONArray a = key == null ? new JSONArray(result) : new JSONObject(result).getJSONArray(key);
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).getString("threadid"));
            return ids;
        } catch (JSONException e) {
            // Rethrown unchecked so the helper can be called from await lambdas and from tests
            // that do not declare JSONException.
            throw new AssertionError(e);
        }
    }
}
