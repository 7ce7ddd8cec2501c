/*
 * Covers search on two pages: SearchActivity, which open starts with hot words and recommendations
 * answered, and SearchAllActivity, the full list for one kind of result. Tests follow suggestions
 * while typing, sectioned results and their taps, the fallback to recommendations on empty
 * results, the more row, paging and the failure footer in the full list, blank and failed queries,
 * and the ten-word history. submit types a query and fires the keyboard search action.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SearchActivity;
import com.welrovex.jdxk.activity.SearchAllActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.manager.SearchHistory;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J4: search with hot words, suggestions, results, history and "more". */
public class SearchTest extends ContentTest {

    /** The history is a process-wide singleton read once from prefs: each test reads it afresh. */
    @Before
    public void freshHistory() throws Exception {
        // Setting the private static field to null by reflection forces the fresh read; if the
        // field were missing or renamed, this would throw and fail every test.
        java.lang.reflect.Field f = SearchHistory.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static SearchActivity open() {
        ApiServer.answer("/api/query/hotwords", ok("{\"list\":[\"grammar\",\"phonics\"]}"));
        ApiServer.answer("/api/query/recommend", ok("{\"albumList\":[{\"id\":91,\"name\":\"Picked album\"}]}"));
        return start(SearchActivity.class, intent(SearchActivity.class));
    }

    /**
     * Sets the text, then calls onEditorAction with IME_ACTION_SEARCH, so the box's action
     * handling runs as it would for the keyboard's search key.
     */
    private static void submit(SearchActivity page, String text) {
        EditText box = page.findViewById(R.id.search_content);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchSuggestsWhileTypingAndShowsSectionsInOrder() {
        SearchActivity page = open();
        assertTrue(shows(page, "grammar", "phonics"));
        // Recommendations stay hidden while the hot words show; they appear only after a search
        // that finds nothing.
        assertFalse(shows(page, "Picked album"));
        ApiServer.answer("/api/query/suggest", ok("{\"list\":[\"verb tenses\"]}"));
        ((EditText) page.findViewById(R.id.search_content)).setText("verb");
        // Typing alone must send a suggest request with qw "verb" and type 0; running 400 ms lets
        // a delayed suggest call go out before the wait.
        run(400);
        assertTrue(waitFor(() -> ApiServer.last("/api/query/suggest") != null));
        assertEquals("verb", ApiServer.last("/api/query/suggest").param("qw"));
        assertEquals("0", ApiServer.last("/api/query/suggest").param("type"));
        assertTrue(shows(page, "verb tenses"));

        ApiServer.answer("/api/query", ok("{\"teacherList\":[{\"id\":1,\"title\":\"Teacher Verb\"}],"
                + "\"albumList\":[{\"id\":2,\"name\":\"Album Verb\"}],\"courseList\":[{\"id\":3,\"name\":\"Course Verb\"}]}"));
        submit(page, "verb");
        ListView results = page.findViewById(R.id.search_listview);
        assertTrue(waitFor(() -> rows(results).contains("Course Verb")));
        assertEquals("verb", ApiServer.last("/api/query").param("qw"));
        assertEquals("0", ApiServer.last("/api/query").param("pageNo"));
        List<String> texts = rows(results);
        // Sections must come as teachers, then albums, then courses; the tap at position 5 is
        // expected to land on the course row after the rows ahead of it and open course 3.
        assertTrue(texts.indexOf("Teacher Verb") >= 0 && texts.indexOf("Teacher Verb") < texts.indexOf("Album Verb"));
        assertTrue(texts.indexOf("Album Verb") < texts.indexOf("Course Verb"));
        assertEquals("verb", SearchHistory.getInstance().getHistory().get(0));

        results.performItemClick(null, 5, 5);
        Intent course = started(page);
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(3L, course.getLongExtra("courseId", 0));
    }

    @Test
    public void aSearchWithNoResultsShowsTheRecommendations() {
        SearchActivity page = open();
        ApiServer.answer("/api/query", ok("{}"));
        submit(page, "nothing");
        assertTrue(waitFor(() -> shows(page, "Picked album")));
        assertTrue(page.findViewById(R.id.layout_search_empty).isShown());
    }

    @Test
    public void moreResultsOpenTheFullList() {
        SearchActivity page = open();
        StringBuilder albums = new StringBuilder();
        // Builds ten albums, ids 100 to 109 named A0 to A9; with ten, the list must gain the more
        // row, expected at position 11, which opens the full list for "noun" with type 1.
        for (int i = 0; i < 10; i++) {
            albums.append(i > 0 ? "," : "").append("{\"id\":").append(100 + i).append(",\"name\":\"A").append(i).append("\"}");
        }
        ApiServer.answer("/api/query", ok("{\"albumList\":[" + albums + "]}"));
        submit(page, "noun");
        ListView results = page.findViewById(R.id.search_listview);
        assertTrue(waitFor(() -> rows(results).contains("更多课单")));
        results.performItemClick(null, 11, 11);
        Intent more = started(page);
        assertEquals(SearchAllActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("noun", more.getStringExtra("qw"));
        assertEquals(1, more.getIntExtra("type", 0));
    }

    @Test
    public void aNewSearchInTheFullListLoadsMoreFromItsSecondPage() {
        // Request 1 loads "noun" and the new search is request 2; onLoadMore must then send
        // request 3 for "verb" with pageNo 2, so the next page follows the new word.
        ApiServer.answer("/api/query", ok("{\"albumList\":[{\"id\":1,\"name\":\"Noun album\"}]}"));
        SearchAllActivity page = start(SearchAllActivity.class, intent(SearchAllActivity.class).putExtra("qw", "noun").putExtra("type", 1));
        ListView list = page.findViewById(R.id.listview);
        assertTrue(waitFor(() -> rows(list).contains("Noun album")));
        ApiServer.answer("/api/query", ok("{\"albumList\":[{\"id\":2,\"name\":\"Verb album\"}]}"));
        ((EditText) page.findViewById(R.id.search_content)).setText("verb");
        page.findViewById(R.id.search).performClick();
        assertTrue(waitFor(() -> rows(list).contains("Verb album")));
        page.onLoadMore(); // as reaching the end of the list does
        assertTrue(waitFor(() -> ApiServer.requests().stream().filter(r -> r.path.equals("/api/query")).count() == 3));
        assertEquals("verb", ApiServer.last("/api/query").param("qw"));
        assertEquals("2", ApiServer.last("/api/query").param("pageNo"));
    }

    @Test
    public void aTapOnTheFailureFooterLoadsThePageAgain() {
        ApiServer.answer("/api/query", ok("{\"albumList\":[{\"id\":1,\"name\":\"Noun album\"}]}"));
        SearchAllActivity page = start(SearchAllActivity.class, intent(SearchAllActivity.class).putExtra("qw", "noun").putExtra("type", 1));
        ListView list = page.findViewById(R.id.listview);
        assertTrue(waitFor(() -> rows(list).contains("Noun album")));
        // A failed next page must show failText; tapping footerLayout retries the load, and the
        // answered album joins the list.
        ApiServer.answer("/api/query", fail(1, "busy"));
        page.onLoadMore();
        assertTrue(waitFor(() -> page.failText.getVisibility() == android.view.View.VISIBLE));
        ApiServer.answer("/api/query", ok("{\"albumList\":[{\"id\":2,\"name\":\"Second album\"}]}"));
        page.footerLayout.performClick();
        assertTrue(waitFor(() -> rows(list).contains("Second album")));
    }

    @Test
    public void blankQuerySendsNothingAndFailureShowsTheFallback() {
        SearchActivity page = open();
        // Whitespace-only text sends no query and the box is emptied; the later answer with code
        // 2, not wrapped by ok, must toast the search failure.
        submit(page, "   ");
        run(500);
        assertNull(ApiServer.last("/api/query"));
        assertEquals("", ((EditText) page.findViewById(R.id.search_content)).getText().toString());

        ApiServer.answer("/api/query", "{\"code\":2}");
        submit(page, "adjective");
        assertTrue(waitFor(() -> toasted("搜索失败")));
    }

    @Test
    public void historyKeepsTenWordsAndClearEmptiesIt() {
        ApiServer.answer("/api/query", ok("{}"));
        SearchActivity page = open();
        // Eleven searches, w0 to w10, each answered empty: history keeps the ten newest with w10
        // first and w0 gone, and confirming the clear dialog empties it.
        for (int i = 0; i < 11; i++) {
            submit(page, "w" + i);
        }
        List<String> history = SearchHistory.getInstance().getHistory();
        assertEquals(10, history.size());
        assertEquals("w10", history.get(0));
        assertFalse(history.contains("w0"));
        page.findViewById(R.id.text_clear_search_history).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sure).performClick();
        assertTrue(SearchHistory.getInstance().getHistory().isEmpty());
    }
}
