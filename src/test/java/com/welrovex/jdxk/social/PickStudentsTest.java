/*
 * Tests the student picker, which has two pages: punchers filtered by a date range, and all
 * members of the group. The first test selects all punchers, moves to the members page, adds one
 * member and checks the ids returned in the result intent. The second test opens the start date
 * picker, confirms without changing it, and checks that the filter is sent again with the same
 * start. lists() and collectLists() find the pages' list views by walking the view tree.
 */
package com.welrovex.jdxk.social;

import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SelectStudentActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import apistub.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C7: picking students for a gift by punch dates or from all members. */
public class PickStudentsTest extends SocialTest {

    @Before
    public void loggedIn() {
        login();
    }

    @Test
    public void punchersAndAMemberArePickedAndReturned() {
        // Two punchers, users 12 and 13, so "select all" should bring the count to 2.
        ApiServer.answer("/api/punch/filter", ok("{\"list\":[{\"userId\":12,\"nickname\":\"Lily\",\"punchContinuousCount\":3},"
                + "{\"userId\":13,\"nickname\":\"Tom\",\"punchContinuousCount\":3}]}"));
        ApiServer.answer("/api/groups/members", ok("{\"count\":1,\"pageCount\":1,\"data\":[{\"userId\":14,\"nickname\":\"Ann\",\"type\":2}]}"));
        SelectStudentActivity a = start(SelectStudentActivity.class, intent(SelectStudentActivity.class).putExtra("groupId", 51L));
        assertTrue(waitFor(() -> ApiServer.last("/api/punch/filter") != null));
        ApiServer.Request filter = ApiServer.last("/api/punch/filter");
        assertEquals("51", filter.param("groupId"));
        // Only the order of the bounds is checked, not their values.
        assertTrue(Long.parseLong(filter.param("start")) <= Long.parseLong(filter.param("end")));
        // Lets the filter answer reach the list before "select all" is pressed.
        run(300);
        a.findViewById(R.id.text_select_all).performClick();
        assertTrue(waitFor(() -> "2".equals(((android.widget.TextView) a.findViewById(R.id.text_select_count)).getText().toString())));

        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Waits for the members request, because the second page's rows depend on it.
        assertTrue(waitFor(() -> ApiServer.last("/api/groups/members") != null));
        assertEquals("51", ApiServer.last("/api/groups/members").param("groupId"));
        // Index 1 is the members page, following the order that lists() returns.
        ListView members = (ListView) lists(a)[1];
        assertTrue(waitFor(() -> rows(members).contains("Ann")));
        // Clicking Ann, userId 14, adds one to the two already picked, so the count goes from 2 to
        // 3.
        members.performItemClick(row(members, members.getHeaderViewsCount()), members.getHeaderViewsCount(), 0);
        assertTrue(waitFor(() -> "3".equals(((android.widget.TextView) a.findViewById(R.id.text_select_count)).getText().toString())));

        a.findViewById(R.id.text_ok).performClick();
        long[] picked = shadowOf(a).getResultIntent().getLongArrayExtra("select");
        // The ids are sorted because their order in the result is not part of the contract. The
        // expected ids are 12, 13 and 14.
        Arrays.sort(picked);
        assertArrayEquals(new long[]{12, 13, 14}, picked);
    }

    @Test
    public void confirmingTheStartDateUnturnedKeepsTheRange() {
        ApiServer.answer("/api/punch/filter", ok("{\"list\":[]}"));
        SelectStudentActivity a = start(SelectStudentActivity.class, intent(SelectStudentActivity.class).putExtra("groupId", 51L));
        assertTrue(waitFor(() -> ApiServer.last("/api/punch/filter") != null));
        String start = ApiServer.last("/api/punch/filter").param("start");
        // A fresh answer is registered after the reset, so the next filter request recorded can
        // only come from confirming the date.
        ApiServer.reset();
        ApiServer.answer("/api/punch/filter", ok("{\"list\":[]}"));
        a.findViewById(R.id.layout_start_date).performClick();
        // Confirming the picker without turning it has to keep the start that was sent before.
        a.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/punch/filter") != null));
        assertEquals(start, ApiServer.last("/api/punch/filter").param("start"));
    }

    /** The lists of the screen's pages, in page order. */
    private static AbsListView[] lists(SelectStudentActivity a) {
        shown(a);
        java.util.List<AbsListView> out = new java.util.ArrayList<>();
        // The walk starts at the decor view and reaches every part of the window.
        collectLists(a.getWindow().getDecorView(), out);
        return out.toArray(new AbsListView[0]);
    }

    /**
     * Searches depth first and visits the children in index order. A list view is collected but
     * not searched inside, so lists nested in its rows are not counted.
     */
    private static void collectLists(android.view.View v, java.util.List<AbsListView> out) {
        if (v instanceof AbsListView) {
            out.add((AbsListView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
