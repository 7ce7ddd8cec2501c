/*
 * Checks the teachers directory and a single teacher's page. The directory shows a tab per
 * answered category and loads the first category's teachers; teacherPage answers the teacher,
 * album, group and description requests for teacher 5 and opens the page with its three tabs.
 * Other tests send the change-user broadcast to reload the page, checking that the group tab can
 * vanish without breaking paging and that the groups list keeps its bottom padding, and that
 * failed loads show the server's message.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.widget.AbsListView;

import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TeachersActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J14: all teachers by category and a teacher's page with its tabs. */
public class TeacherTest extends ContentTest {

    @Test
    public void teachersHaveATabPerCategoryAndOpenATeacher() {
        ApiServer.answer("/api/teacher/categories", ok("{\"categories\":[{\"id\":1,\"name\":\"English\"},{\"id\":2,\"name\":\"Maths\"}]}"));
        ApiServer.answer("/api/teacher/list", ok("{\"teacherList\":[{\"id\":5,\"title\":\"Ms Zhao\"}]}"));
        TeachersActivity page = start(TeachersActivity.class, intent(TeachersActivity.class));
        assertTrue(shows(page, "English", "Maths"));
        AbsListView list = listWith(page, "Ms Zhao");
        assertNotNull(list);
        // The first list request carries the first category's id, 1.
        assertEquals("1", firstRequest("/api/teacher/list").param("categoryId"));
        tapRow(list, "Ms Zhao");
        Intent teacher = started(page);
        assertEquals(TeacherActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals(5L, teacher.getLongExtra("teacherId", 0));
    }

    /** Ms Zhao's page (teacher 5), answered with these teacher fields, albums and groups answer, and no description. */
    private TeacherActivity teacherPage(String teacherFields, String albums, String groups) {
        // teacherFields follows the title after a comma, so it must be non-empty; groups is passed
        // whole, so a test can give a failure instead of a list.
        ApiServer.answer("/api/teacher", ok("{\"teacher\":{\"id\":5,\"title\":\"Ms Zhao\"," + teacherFields + "}}"));
        ApiServer.answer("/api/teacher/album/list", ok("{\"albumList\":[" + albums + "]}"));
        ApiServer.answer("/api/teacher/groups", groups);
        ApiServer.answer("/api/teacher/desc", ok("{\"items\":[]}"));
        return start(TeacherActivity.class, intent(TeacherActivity.class).putExtra("teacherId", 5L));
    }

    @Test
    public void teacherPageShowsAlbumsGroupsAndDescription() {
        TeacherActivity page = teacherPage("\"sign\":\"Speak daily\",\"groupCount\":1", "{\"id\":51,\"name\":\"Zhao album\"}",
                ok("{\"list\":[{\"id\":52,\"name\":\"Zhao group\"}]}"));
        assertTrue(shows(page, "Ms Zhao", "Speak daily", "课程列表", "学习群", "简介"));
        assertEquals("5", ApiServer.last("/api/teacher").param("teacherId"));
        AbsListView albums = listWith(page, "Zhao album");
        assertEquals("5", ApiServer.last("/api/teacher/album/list").param("teacherId"));
        tapRow(albums, "Zhao album");
        Intent album = started(page);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(51L, album.getLongExtra("albumId", 0));
        AbsListView groups = listWith(page, "Zhao group");
        tapRow(groups, "Zhao group");
        Intent group = started(page);
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(52L, group.getLongExtra("groupId", 0));
    }

    @Test
    public void tabsStillTurnWhenTheGroupTabGoesAway() {
        TeacherActivity page = teacherPage("\"groupCount\":1", "", ok("{\"list\":[]}"));
        assertTrue(shows(page, "学习群"));
        // Moves to the last of the three tabs, then reloads with groupCount 0 so the group tab
        // goes away; turning to index 1 afterwards must still take effect.
        android.support.v4.view.ViewPager pager = page.findViewById(com.welrovex.jdxk.R.id.viewpager);
        pager.setCurrentItem(2);
        ApiServer.answer("/api/teacher", ok("{\"teacher\":{\"id\":5,\"title\":\"Ms Zhao\",\"groupCount\":0}}"));
        page.sendBroadcast(new Intent("com.welrovex.jdxk.changeuser"));
        assertTrue(waitFor(() -> !shown(page).contains("学习群")));
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void reloadedGroupTabKeepsItsBottomPadding() {
        TeacherActivity page = teacherPage("\"groupCount\":1", "", ok("{\"list\":[{\"id\":52,\"name\":\"Zhao group\"}]}"));
        AbsListView groups = listWith(page, "Zhao group");
        int[] padding = new int[2];
        // Reloads twice, each time waiting for a new groups request, running 300 ms and calling
        // shown before reading the padding; both readings must match, so repeated reloads leave it
        // unchanged.
        for (int i = 0; i < 2; i++) {
            ApiServer.Request before = ApiServer.last("/api/teacher/groups");
            page.sendBroadcast(new Intent("com.welrovex.jdxk.changeuser"));
            // The comparison is by identity: the wait ends once the latest groups request is a
            // different object from the one recorded before the broadcast.
            assertTrue(waitFor(() -> ApiServer.last("/api/teacher/groups") != before));
            run(300);
            shown(page);
            padding[i] = groups.getPaddingBottom();
        }
        assertEquals(padding[0], padding[1]);
    }

    @Test
    public void failedTeacherLoadShowsItsMessage() {
        ApiServer.answer("/api/teacher", fail(7, "teacher hidden"));
        TeacherActivity page = start(TeacherActivity.class, intent(TeacherActivity.class).putExtra("teacherId", 5L));
        // A failed teacher load shows the server's message as the page's tip, while a failed group
        // load shows it as a toast.
        assertTrue(waitFor(() -> "teacher hidden".equals(tip(page))));
    }

    @Test
    public void failedGroupTabShowsItsMessage() {
        teacherPage("\"groupCount\":1", "", fail(6, "groups hidden"));
        assertTrue(waitFor(() -> toasted("groups hidden")));
    }
}
