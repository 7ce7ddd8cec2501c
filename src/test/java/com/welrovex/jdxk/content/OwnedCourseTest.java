/*
 * Tests the study page of a bought course, opened with a Course object in the intent and fed two
 * notes, on course pages 11 and 12. Notes load into the page's first list; tapping one opens its
 * detail with a position into the shared note loader, edit mode deletes a note, and a missing
 * course closes the page. The loader cache is cleared before each test, so earlier pages don't
 * carry over.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.NoteDetailActivity;
import com.welrovex.jdxk.activity.course.CourseStudyStatusActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.manager.NotePageLoaderCache;

import org.junit.Before;
import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J12: an owned course's study page with its notes. */
public class OwnedCourseTest extends ContentTest {

    @Before
    public void freshNotes() {
        forget(NotePageLoaderCache.class);
    }

    private static CourseStudyStatusActivity owned() {
        login();
        ApiServer.answer("/api/notebook/pages", ok("{\"pages\":[{\"id\":1,\"courseId\":501,\"coursePageId\":11,\"orderId\":1},"
                + "{\"id\":2,\"courseId\":501,\"coursePageId\":12,\"orderId\":2}]}"));
        Course course = new Course();
        course.id = 501;
        course.name = "Study course";
        course.hasBought = true;
        return start(CourseStudyStatusActivity.class, intent(CourseStudyStatusActivity.class).putExtra("course", course));
    }

    /**
     * Takes the page's first list as the note grid and waits until notes of both course pages
     * appear, so that later lookups by coursePageId find rows.
     */
    private static AbsListView notes(CourseStudyStatusActivity page) {
        AbsListView grid = lists(page).get(0);
        assertTrue(waitFor(() -> count(grid, 11) > 0 && count(grid, 12) > 0));
        return grid;
    }

    /** How many shown notes are of the given course page (the stand-in answers every page of the list alike). */
    private static int count(AbsListView grid, long coursePageId) {
        int n = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof NotePage && ((NotePage) item).coursePageId == coursePageId) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the adapter position of the first note on the given course page, or -1 when none is
     * shown, scanning in the same way as count.
     */
    private static int first(AbsListView grid, long coursePageId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof NotePage && ((NotePage) item).coursePageId == coursePageId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void notesLoadAndOpenTheirDetail() {
        CourseStudyStatusActivity page = owned();
        assertTrue(shows(page, "Study course"));
        AbsListView grid = notes(page);
        ApiServer.Request r = ApiServer.last("/api/notebook/pages");
        assertEquals("POST", r.method);
        // Notes are fetched by POST with the course id 501 as objId and type 2, the same pair that
        // keys the loader cache read below.
        assertEquals("501", r.param("objId"));
        assertEquals("2", r.param("type"));
        int at = first(grid, 12);
        grid.performItemClick(null, at, grid.getAdapter().getItemId(at));
        Intent detail = started(page);
        assertEquals(NoteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(501L, detail.getLongExtra("id", 0));
        assertEquals(2, detail.getIntExtra("type", 0));
        // The position extra indexes the page list of the cached loader for course 501 and type 2,
        // so the tapped note must resolve to course page 12 there.
        int position = detail.getIntExtra("position", -1);
        assertEquals(12L, NotePageLoaderCache.getInstance().getLoader(501, 2).getPages().get(position).coursePageId);
    }

    @Test
    public void aNoteIsDeletedInEditMode() {
        CourseStudyStatusActivity page = owned();
        AbsListView grid = notes(page);
        page.findViewById(R.id.change_mode_layout).performClick();
        assertEquals("完成", ((TextView) page.findViewById(R.id.change_mode_text)).getText().toString());
        // The first delete gets code 6, unwrapped, and must toast the failure while still sending
        // coursePageId 11. Emptying the pages answer and running 500 ms settles the count kept in
        // before; afterThrottle lets the second tap through, and the notes on page 11 must then
        // drop by one.
        ApiServer.answer("/api/notebook/delete", "{\"code\":6}");
        grid.getAdapter().getView(first(grid, 11), null, grid).findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> toasted("删除笔记失败")));
        assertEquals("11", ApiServer.last("/api/notebook/delete").param("coursePageId"));
        ApiServer.answer("/api/notebook/pages", ok("{\"pages\":[]}"));
        run(500);
        int before = count(grid, 11);
        ApiServer.answer("/api/notebook/delete", ok("{}"));
        afterThrottle();
        grid.getAdapter().getView(first(grid, 11), null, grid).findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> count(grid, 11) == before - 1));
    }

    @Test
    public void withoutACourseThePageCloses() {
        CourseStudyStatusActivity page = start(CourseStudyStatusActivity.class, intent(CourseStudyStatusActivity.class));
        assertTrue(page.isFinishing());
    }
}
