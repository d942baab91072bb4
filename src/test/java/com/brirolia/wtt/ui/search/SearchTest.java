/*
 * Tests the search screen reached from HomeActivity's search button. Set-up waits for the fragment
 * in the container, keeps its root view, RecyclerView and SearchAdapter in fields, and waits for
 * the first listing to settle. search types a word, fires the keyboard's search action and waits
 * for the loading view to hide. row scrolls to a position and waits for its view holder. hits
 * gathers the posts of hit rows, skipping the trailing loading row, and bold extracts a text's
 * first bold span. The tests cover highlighting, the keyboard, sorting, paging, replies that
 * arrive after a new search, the not-found view and opening a hit.
 */
package com.brirolia.wtt.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.StandIn;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.home.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StandIn standIn;
    private View root;
    private RecyclerView list;
    /**
     * Taken once in set-up, so every test reads the same adapter the list shows.
     */
    private SearchAdapter adapter;

    /** Home's search button adds the search screen; its sort spinner's first selection lists the newest threads. */
    @Before
    public void openSearchFromHome() {
        standIn = StandIn.guest();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.imgvSearch).performClick();
        StandIn.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        root = home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        list = (RecyclerView) root.findViewById(R.id.recyclerView);
        adapter = (SearchAdapter) list.getAdapter();
        // Waits for both rows and a hidden loading view, so each test starts from a settled list
        // rather than one still loading.
        StandIn.await(() -> adapter.getItemCount() > 0 && root.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /** Nothing of this test may land in the next one's set-up. */
    @After
    public void settle() {
        standIn.settle();
    }

    private void search(String word) {
        EditText field = (EditText) root.findViewById(R.id.txt_key_search);
        field.setText(word);
        // Calling onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.await(() -> root.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    private View row(int position) {
        // Scrolling only requests a layout, and findViewHolderForAdapterPosition returns null for
        // a position that is not laid out, hence the wait before reading it.
        list.scrollToPosition(position);
        StandIn.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<SearchResponse.Post> hits() {
        List<SearchResponse.Post> l = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 marks a hit row; the loading row at the end has another type and is
            // skipped, so it never counts as a hit.
            if (adapter.getItemViewType(i) == 0) l.add(adapter.getItem(i).get_source());
        }
        return l;
    }

    private static String bold(View row, int id) {
        Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
        // Only the first StyleSpan is read; a text with no bold span would throw
        // ArrayIndexOutOfBoundsException here.
        StyleSpan b = text.getSpans(0, text.length(), StyleSpan.class)[0];
        return text.subSequence(text.getSpanStart(b), text.getSpanEnd(b)).toString();
    }

    @Test
    public void keywordSearchShowsHighlightedHitsWithUserAndDate() {
        search("lương");
        assertEquals(1, adapter.getItemCount());
        SearchResponse.Post hit = adapter.getItem(0).get_source();
        View row = row(0);
        assertEquals("Kinh nghiệm xin tăng lương cuối năm", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("lương", bold(row, R.id.tvTitle));
        assertEquals("lương", bold(row, R.id.tvContent));
        assertEquals("quocbao", ((TextView) row.findViewById(R.id.tvUsername)).getText().toString());
        // The dateline is in seconds and is multiplied by 1000 for milliseconds; a dateline of
        // 1500000000 becomes 1500000000000 ms before it is formatted.
        assertEquals(new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(Long.parseLong(hit.getDateline()) * 1000),
                ((TextView) row.findViewById(R.id.tvDatetime)).getText().toString());
    }

    @Test
    public void theSearchKeyLeavesTheKeyboardHidden() {
        InputMethodManager keyboard = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        search("lương");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void changingTheSortReordersTheHits() {
        search("được");
        List<SearchResponse.Post> before = hits();
        // Robolectric's setSelection(int) calls the listener itself before the spinner's layout does.
        ((Spinner) root.findViewById(R.id.spnSort)).setSelection(2, false);
        StandIn.await(() -> {
            List<SearchResponse.Post> now = hits();
            if (now.size() != before.size()) return false;
            // Every adjacent pair must be non-increasing in views: views of 30, 20, 20 pass, while
            // 20, 30 keeps the wait going. The sizes must also match the earlier list.
            for (int i = 1; i < now.size(); i++) {
                if (Integer.parseInt(now.get(i - 1).getViews()) < Integer.parseInt(now.get(i).getViews())) return false;
            }
            return true;
        });
        // Requires the order to have changed, so a sort that left the list as it was does not
        // pass.
        assertTrue(!before.equals(hits()));
    }

    @Test
    public void scrollingToTheBottomAddsTheNextPageAndLosesNoHitAtTheBoundary() {
        search("mình không");
        // A full page of 16 hits, then the loading row.
        List<SearchResponse.Post> firstPage = hits();
        assertEquals(16, firstPage.size());
        // The 16 hits plus the loading row make 17 items.
        assertEquals(17, adapter.getItemCount());
        assertEquals(firstPage.get(15).getTitle(), ((TextView) row(15).findViewById(R.id.tvTitle)).getText().toString());
        // Position 16 is the loading row, which has no title view; bringing it into view is what
        // the wait below depends on to get the next page.
        assertEquals(null, row(16).findViewById(R.id.tvTitle));

        StandIn.await(() -> hits().size() > 16);
        List<SearchResponse.Post> all = hits();
        // The first page must stay unchanged at the head, and the set of thread ids must be as
        // large as the list, so no hit is repeated or lost at the page boundary.
        assertEquals(firstPage, all.subList(0, 16));
        HashSet<String> threads = new HashSet<>();
        for (SearchResponse.Post p : all) threads.add(p.getThreadid());
        assertEquals(all.size(), threads.size());
        // The last page came: no loading row is left.
        assertEquals(all.size(), adapter.getItemCount());
    }

    @Test
    public void aSortChosenAfterTypingAWordPagesThroughThatWord() {
        ((EditText) root.findViewById(R.id.txt_key_search)).setText("mình không");
        ((Spinner) root.findViewById(R.id.spnSort)).setSelection(2, false);
        // The word is typed but never submitted, so only the sort change can start this search;
        // idling runs that change.
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.await(() -> hits().size() == 16 && root.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Scrolling to the loading row asks for the next page.
        row(16);
        StandIn.await(() -> hits().size() > 16);
        for (int i = 0; i < hits().size(); i++) {
            SearchResponse.HighLight h = adapter.getItem(i).getHighlight();
            // Every hit, including those on the second page, must have a highlight in its title or
            // its text, which shows that the typed word was used for both pages.
            assertFalse(h.getTitle().isEmpty() && h.getPagetext().isEmpty());
        }
    }

    @Test
    public void aNewSearchWhileTheNextPageIsAskedShowsOnlyItsOwnHits() {
        search("mình không");
        // Asks for the next page of the first word and, without waiting for it, searches a second
        // word.
        row(16);
        search("lương");
        StandIn.await(() -> root.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Advances the clock two seconds so that a late reply for the old page would have arrived;
        // the second wait lets any load it started finish before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.await(() -> root.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Kinh nghiệm xin tăng lương cuối năm", adapter.getItem(0).get_source().getTitle());
    }

    @Test
    public void aWordWithNoHitShowsTheNotFoundViewUntilAWordWithHits() {
        View notFound = root.findViewById(R.id.layout_not_found);
        search("xyzzy");
        assertEquals(View.VISIBLE, notFound.getVisibility());
        // With no hits, the adapter shows no loading row either.
        assertEquals(0, adapter.getItemCount());

        search("flan");
        assertEquals(View.GONE, notFound.getVisibility());
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void tappingAHitGetsTheThreadAndOpensItsDetail() throws Exception {
        search("flan");
        row(0).performClick();
        // The tap must have asked for the thread with request 1047 and had status 0 back; -1 is
        // returned when the extra is missing.
        assertEquals(0, standIn.reply(1047).getIntExtra("RESULT_STATUS", -1));
        Intent detail = StandIn.started(DetailActivity.class);
        ThreadMessage thread = detail.getParcelableExtra("KEY_THREAD_MESSAGE");
        assertEquals("541", thread.threadId);
        // The dialog shown while the thread was being fetched must be closed by the time the
        // detail intent is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Building DetailActivity from the recorded intent makes it ask for the thread's posts,
        // which the reply checked below carries.
        Robolectric.buildActivity(DetailActivity.class, detail).setup();
        JSONObject posts = new JSONObject(standIn.reply(1008).getStringExtra("RESULT_RESULT"));
        assertEquals(3, posts.getJSONArray("posts").length());
    }
}
