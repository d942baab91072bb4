/*
 * Tests the Videos tab of the home screen and the screens it opens. It covers the carousel built
 * from the first category of the home reply, a row for each further category, pull-to-refresh, and
 * a video's detail page with its player, counts and share. It also covers the same-category list
 * inside that page and a category's paged list. Every test except the YouTube id one begins with
 * videosTab(), which creates the StandIn and stores it in the standIn field read by send, reply
 * and replies(), so that call must come first. Expected values come from the same replies the
 * screens receive, by sending the command to StandIn directly.
 */
package com.brirolia.wtt.ui.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.ui.home.VideosFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Videos tab: carousel and category rows, a video's page, its category's list, a category's videos. */
@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {
    /**
     * Null until videosTab() sets it, so replies() and direct sends need videosTab() to have run.
     */
    private StandIn standIn;

    @Test
    public void tabShowsTheFirstCategoryInTheCarouselAndARowPerOtherCategoryAndPullReloads() throws JSONException {
        VideosFragment tab = videosTab();
        // The home reply is an array of categories, each with a videos array and a cate_title; the
        // first category feeds the carousel.
        JSONArray home = new JSONArray(standIn.send(1029, new JSONObject()).getStringExtra("RESULT_RESULT"));
        ViewPager carousel = (ViewPager) tab.getView().findViewById(R.id.pager);
        JSONArray first = home.getJSONObject(0).getJSONArray("videos");
        // The carousel fills after the reply arrives, so the wait covers both a set adapter and
        // one page per video of the first category.
        StandIn.await(() -> carousel.getAdapter() != null && carousel.getAdapter().getCount() == first.length());
        StandIn.await(() -> page(carousel, first.optJSONObject(0).optString("title")) != null);

        ListView rows = (ListView) tab.getView().findViewById(R.id.lvList);
        // Each category after the first takes two list items below the headers, one of them a row
        // with a title and a see-more button. For example, five categories give 2 × 4 = 8 items.
        assertEquals(2 * (home.length() - 1), rows.getCount() - rows.getHeaderViewsCount());
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < home.length(); i++) titles.add(home.getJSONObject(i).getString("cate_title"));
        // rowTitles keeps only items with a see-more button, so this compares exactly one title
        // per category after the first, in order.
        StandIn.await(() -> rowTitles(rows).equals(titles));

        SwipeRefreshLayout pull = (SwipeRefreshLayout) tab.getView().findViewById(R.id.lvRefreshList);
        pull.setRefreshing(true);
        // The reply is then taken, after which the spinner must be off and the carousel and rows
        // unchanged.
        tab.onRefresh(); // what the layout calls when pulled
        assertEquals(0, standIn.reply(1029).getIntExtra("RESULT_STATUS", -1));
        assertFalse(pull.isRefreshing());
        assertEquals(first.length(), carousel.getAdapter().getCount());
        assertEquals(titles, rowTitles(rows));
    }

    @Test
    public void aCarouselTouchThatEndsInACancelLeavesPullToRefreshOn() {
        VideosFragment tab = videosTab();
        ViewPager carousel = (ViewPager) tab.getView().findViewById(R.id.pager);
        StandIn.await(() -> carousel.getAdapter() != null && carousel.getChildCount() > 0);
        View pull = tab.getView().findViewById(R.id.lvRefreshList);
        long t = SystemClock.uptimeMillis();
        float x = carousel.getWidth() / 2f;
        // A drag of 60 and then 120 pixels to the left makes a carousel swipe. While the swipe
        // lasts, pull-to-refresh is turned off so the gesture cannot also start a refresh.
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 60, 10, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 120, 10, 0));
        assertFalse(pull.isEnabled()); // while the carousel is being swiped
        // The list takes the drag over.
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_CANCEL, x - 120, 10, 0));
        // A cancel ends the swipe as well, and pull-to-refresh must be on again after it.
        assertTrue(pull.isEnabled());
    }

    @Test
    public void aVideoOpensItsPageWithPlayerCountsContentAndShare() {
        VideosFragment tab = videosTab();
        // The first category row's horizontal list. Its first video is opened, and the detail
        // screen is built from the intent the tap fired.
        AdapterView<?> row = (AdapterView<?>) await(tab, R.id.listview); // the first row: Làm mẹ
        StandIn.await(() -> row.getChildCount() > 0);
        row.performItemClick(row.getChildAt(0), 0, 0);

        VideoDetailActivity detail = detail(StandIn.started(VideoDetailActivity.class));
        // The player area holds a TextView naming the YouTube id taken from the video's link,
        // which the player() helper reads.
        assertEquals("Playing YouTube video Xk2fT9pLm0Q", player(detail));
        assertEquals("15400", text(detail, R.id.tvViewCount));
        assertEquals("320", text(detail, R.id.tvShareCount));
        assertEquals("Cách tắm cho trẻ sơ sinh", text(detail, R.id.tv_title));
        assertEquals("Hướng dẫn từng bước cho mẹ mới sinh", text(detail, R.id.tv_content));

        detail.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(detail).getNextStartedActivity();
        // Sharing starts a chooser, and started intents before it are skipped. The wrapped share
        // intent carries the link as text and the title as subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://forum.example/videos/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Cách tắm cho trẻ sơ sinh", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sameCategoryTabListsItsCategoryOrTheMostViewedAndATapPlaysInPlaceWithItsCounts() throws JSONException {
        VideosFragment tab = videosTab();
        // The first page of the most-viewed list, requested with page "0", gives the expected
        // order for the in-page list.
        JSONArray trending = new JSONArray(standIn.send(1031, new JSONObject().put("page", "0")).getStringExtra("RESULT_RESULT"));
        ViewPager carousel = (ViewPager) tab.getView().findViewById(R.id.pager);
        StandIn.await(() -> page(carousel, "Bánh flan mềm mịn") != null);
        page(carousel, "Bánh flan mềm mịn").performClick();

        // Opened from the carousel (category "-1"): the list is the most viewed, 1031.
        VideoDetailActivity detail = detail(StandIn.started(VideoDetailActivity.class));
        detail.findViewById(R.id.btnInCate).performClick();
        ListView same = (ListView) detail.findViewById(R.id.lvList);
        // The list also holds footer views, so only the items beyond them are counted against the
        // reply's length.
        StandIn.await(() -> same.getCount() - same.getFooterViewsCount() >= trending.length());
        assertEquals(trending.getJSONObject(2).getString("title"), ((VideoInfo) same.getItemAtPosition(2)).title);

        // Tapping an item plays it in the same screen: the player, counts, title and action bar
        // title all switch to the tapped video.
        same.performItemClick(same.getChildAt(2), 2, 2); // Trang điểm tự nhiên đi làm
        assertEquals("Playing YouTube video Td7Ty0Ui3Op", player(detail));
        assertEquals("18800", text(detail, R.id.tvViewCount));
        assertEquals("450", text(detail, R.id.tvShareCount));
        assertEquals("Trang điểm tự nhiên đi làm", text(detail, R.id.tv_title));
        assertEquals("Trang điểm tự nhiên đi làm", String.valueOf(detail.getSupportActionBar().getTitle()));

        // Opened from a category's row: its own category, 1030.
        AdapterView<?> row = (AdapterView<?>) await(tab, R.id.listview);
        StandIn.await(() -> row.getChildCount() > 0);
        // A video opened from a category row fills the in-page list from its own category, so each
        // of the first five items has cateId "1".
        row.performItemClick(row.getChildAt(1), 1, 1);
        VideoDetailActivity other = detail(StandIn.started(VideoDetailActivity.class));
        ListView inCate = (ListView) other.findViewById(R.id.lvList);
        StandIn.await(() -> inCate.getCount() - inCate.getFooterViewsCount() >= 5);
        for (int i = 0; i < 5; i++) assertEquals("1", ((VideoInfo) inCate.getItemAtPosition(i)).cateId);
    }

    @Test
    public void seeMoreOpensTheCategoryAndTheNextPageLoadsAtTheBottomUntilAnEmptyOne() {
        VideosFragment tab = videosTab();
        View seeMore = await(tab, R.id.btnSeeMore); // Làm mẹ: 6 videos, 5 a page
        seeMore.performClick();
        Intent open = StandIn.started(CateVideoActivity.class);
        // See more opens CateVideoActivity with the category id in the catId extra, and that
        // screen titles itself with the category name.
        assertEquals("1", open.getStringExtra("catId"));

        CateVideoActivity category = Robolectric.buildActivity(CateVideoActivity.class, open).setup().get();
        assertEquals("Làm mẹ", String.valueOf(category.getSupportActionBar().getTitle()));
        ListView list = (ListView) category.findViewById(R.id.lvList);
        StandIn.await(() -> videos(list).size() == 5);
        // Selecting the item before the last, repeated inside the wait, asks for the next page,
        // and the count grows from 5 to 6.
        StandIn.await(() -> { list.setSelection(list.getCount() - 2); return videos(list).size() == 6; });
        // Page 2 comes back empty: the list stays as it is, each video once.
        StandIn.await(() -> replies(1030) == 3);
        // After a third 1030 reply has come, the list still has six links and a HashSet of them
        // also has six, so no video was added twice.
        assertEquals(6, videos(list).size());
        assertEquals(6, new java.util.HashSet<>(videos(list)).size());
    }

    @Test
    public void videoIdIsTakenFromTheYoutubeLinkInItsUsualForms() {
        // Covers watch?v= with and without further parameters, the short youtu.be form, embed with
        // a query, and /v/ with a fragment, each yielding the id alone. A link that is not a
        // YouTube link gives null.
        assertEquals("Xk2fT9pLm0Q", VideoDetailActivity.extractYTId("https://www.youtube.com/watch?v=Xk2fT9pLm0Q"));
        assertEquals("Lm3-Vx8Yc2A", VideoDetailActivity.extractYTId("https://www.youtube.com/watch?v=Lm3-Vx8Yc2A&t=42s"));
        assertEquals("Pq9_dK2mN4s", VideoDetailActivity.extractYTId("https://youtu.be/Pq9_dK2mN4s"));
        assertEquals("b7HqWz3Rt1E", VideoDetailActivity.extractYTId("https://www.youtube.com/embed/b7HqWz3Rt1E?autoplay=1"));
        assertEquals("Rt6Uo1Ja9Bw", VideoDetailActivity.extractYTId("http://www.youtube.com/v/Rt6Uo1Ja9Bw#t=10"));
        assertNull(VideoDetailActivity.extractYTId("http://forum.example/videos/1.mp4"));
    }

    private VideosFragment videosTab() {
        standIn = StandIn.guest();
        standIn.send(1046, new JSONObject()); // the settings a first launch saves
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking btnVideos selects the tab; the loop returns the attached VideosFragment or
        // fails with AssertionError.
        home.findViewById(R.id.btnVideos).performClick();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideosFragment) return (VideosFragment) f;
        }
        throw new AssertionError("no Videos tab");
    }

    private static View await(VideosFragment tab, int id) {
        // Looks for the view only inside the tab's lvList, where the category rows live, and waits
        // until one is laid out. The first match in view order is returned.
        StandIn.await(() -> tab.getView().findViewById(R.id.lvList).findViewById(id) != null);
        return tab.getView().findViewById(R.id.lvList).findViewById(id);
    }

    private static VideoDetailActivity detail(Intent intent) {
        return Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
    }

    /** The carousel page showing that title. */
    private static View page(ViewPager carousel, String title) {
        for (int i = 0; i < carousel.getChildCount(); i++) {
            TextView t = (TextView) carousel.getChildAt(i).findViewById(R.id.tv_title);
            // Searches only the pages currently held as carousel children. Returns null when none
            // shows that title, which callers use as their wait condition.
            if (t != null && title.equals(t.getText().toString())) return carousel.getChildAt(i);
        }
        return null;
    }

    /** The titles of the category rows, drawn as the list draws them. */
    private static List<String> rowTitles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount(); i++) {
            // getView with no view to reuse builds each item fresh, so rows outside the screen are
            // read too; items without btnSeeMore are skipped.
            View row = rows.getAdapter().getView(i, null, rows);
            if (row.findViewById(R.id.btnSeeMore) != null) titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static List<String> videos(ListView list) {
        List<String> links = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Collects the youtube_link of each VideoInfo item and skips headers, footers and
            // other items, so any duplicate shows in the list size.
            if (item instanceof VideoInfo) links.add(((VideoInfo) item).youtube_link);
        }
        return links;
    }

    private int replies(int cmdType) {
        int n = 0;
        // Counts the replies StandIn has recorded with the given RESULT_CMD_TYPE.
        for (Intent i : standIn.replies) if (i.getIntExtra("RESULT_CMD_TYPE", -1) == cmdType) n++;
        return n;
    }

    private static String player(VideoDetailActivity detail) {
        // The player view is added after the screen starts, so the helper waits for a first child
        // and reads it as a TextView.
        StandIn.await(() -> ((ViewGroup) detail.findViewById(R.id.youtube_view)).getChildCount() > 0);
        return ((TextView) ((ViewGroup) detail.findViewById(R.id.youtube_view)).getChildAt(0)).getText().toString();
    }

    private static String text(VideoDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
