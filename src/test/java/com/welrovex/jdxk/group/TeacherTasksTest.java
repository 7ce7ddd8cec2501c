/*
 * Robolectric tests of a teacher's task list for group 51: creating a task by picking an album, a
 * course in it and a publish time, and deleting a task by a long press. The setup answers the
 * teacher list with one task, and tasks() opens the list and waits for that row. firstPages counts
 * requests for page 1, so the create test can prove that the list reloads once the new task screen
 * returns. As in the other screen tests, each child screen is started from the intent its opener
 * captured, and results travel back through receiveResult.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;
import android.widget.ListView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.NewTaskActivity;
import com.welrovex.jdxk.activity.group.TaskSelectAlbumActivity;
import com.welrovex.jdxk.activity.group.TaskSelectCourseActivity;
import com.welrovex.jdxk.activity.group.TeacherAssignmentsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeacherTasksTest extends AppTest {

    @Before
    public void loggedIn() {
        GroupsTest.login();
        // One task, groupTaskId 71 for course 411. The delete test expects 71 as its parameter.
        ApiServer.answer("/api/group/task/teacher/list", "{\"code\":0,\"data\":{\"count\":1,\"pageCount\":1,\"data\":["
                + "{\"groupTaskId\":71,\"groupId\":51,\"itemType\":0,\"itemId\":411,\"itemName\":\"Lesson one\",\"pubTime\":1700000000000}]}}");
    }

    private static TeacherAssignmentsActivity tasks() {
        TeacherAssignmentsActivity a = start(TeacherAssignmentsActivity.class, new Intent().putExtra("groupId", 51L));
        ListView list = a.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
                && GroupsTest.row(list, 0).contains("Lesson one")));
        assertEquals("51", ApiServer.last("/api/group/task/teacher/list").param("groupId"));
        // Opening the list must have asked for page 1 at least once. The create test later
        // compares against this count.
        assertTrue(firstPages() > 0);
        return a;
    }

    /** How often the list's first page was asked for. */
    private static long firstPages() {
        return ApiServer.requests().stream().filter(r -> r.path.equals("/api/group/task/teacher/list") && "1".equals(r.param("pageNo"))).count();
    }

    @Test
    public void createATaskFromACourseOfAnAlbum() throws Exception {
        TeacherAssignmentsActivity a = tasks();
        // The title's right button starts the new task screen for a result. The intent is kept to
        // deliver that result back at the end.
        a.findViewById(R.id.title_right).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        NewTaskActivity task = start(NewTaskActivity.class, create.intent);
        // Publishing stays disabled until both a course and a time are chosen.
        assertFalse(task.findViewById(R.id.title_right).isClickable());

        task.findViewById(R.id.fl_select_album).performClick();
        ShadowActivity.IntentForResult pickAlbum = shadowOf(task).getNextStartedActivityForResult();
        // One album with two courses, 411 and 412. The picker asks for it with the group id passed
        // down from the list.
        ApiServer.answer("/api/groups/task/course", "{\"code\":0,\"data\":{\"list\":[{\"id\":41,\"name\":\"Album forty\",\"type\":0,"
                + "\"courses\":[{\"id\":411,\"name\":\"Lesson one\"},{\"id\":412,\"name\":\"Lesson two\"}]}]}}");
        TaskSelectAlbumActivity albums = start(TaskSelectAlbumActivity.class, pickAlbum.intent);
        ListView albumList = albums.findViewById(R.id.listview);
        assertTrue(waitFor(() -> albumList.getAdapter().getCount() > albumList.getHeaderViewsCount() + albumList.getFooterViewsCount()));
        assertEquals("51", ApiServer.last("/api/groups/task/course").param("groupId"));
        albumList.performItemClick(null, albumList.getHeaderViewsCount(), 0);
        ShadowActivity.IntentForResult pickCourse = shadowOf(albums).getNextStartedActivityForResult();
        TaskSelectCourseActivity courses = start(TaskSelectCourseActivity.class, pickCourse.intent);
        ListView courseList = courses.findViewById(R.id.list_course);
        // The course list is clicked at position 1 with no header offset. The body's courseId 412
        // confirms this is the second course, "Lesson two".
        courseList.performItemClick(null, 1, 1);
        courses.findViewById(R.id.title_right).performClick();
        // The course choice goes to the album picker, which finishes and relays its own result to
        // the new task screen. That is why albums must be finishing before its result is read.
        shadowOf(albums).receiveResult(pickCourse.intent, shadowOf(courses).getResultCode(), shadowOf(courses).getResultIntent());
        assertTrue(albums.isFinishing());
        shadowOf(task).receiveResult(pickAlbum.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        assertTrue(texts(task).contains("Lesson two"));

        // Opening the time picker and confirming straight away sets a publish time. Together with
        // the course, that enables publishing.
        task.findViewById(R.id.fl_select_time).performClick();
        task.findViewById(R.id.text_pick_finish).performClick();
        assertTrue(task.findViewById(R.id.title_right).isClickable());
        ApiServer.answer("/api/group/task", "{\"code\":0}");
        task.findViewById(R.id.title_right).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/group/task") != null));
        JSONObject body = new JSONObject(ApiServer.last("/api/group/task").body);
        assertEquals(412, body.getLong("courseId"));
        assertEquals(51, body.getLong("groupId"));
        // pubTime only has to be positive, since it comes from the picker's default time.
        assertTrue(body.getLong("pubTime") > 0);
        assertTrue(waitFor(() -> "新建任务成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(GroupsTest.until(task::isFinishing));
        // The page-1 count is taken before the result is delivered, so the wait below passes only
        // on a fresh reload.
        long firstPages = firstPages();
        shadowOf(a).receiveResult(create.intent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        assertTrue(waitFor(() -> firstPages() > firstPages));
    }

    @Test
    public void deleteATaskByALongPress() {
        TeacherAssignmentsActivity a = tasks();
        ApiServer.answer("/api/group/task/delete", "{\"code\":0}");
        ListView list = a.findViewById(R.id.listview);
        // The long-press listener is called directly for position 0 with a null view. That
        // position reaches task 71, as the delete parameter shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The delete is sent only after the confirmation dialog's sure button is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/group/task/delete") != null));
        assertEquals("71", ApiServer.last("/api/group/task/delete").param("groupTaskId"));
        assertTrue(waitFor(() -> "删除任务成功".equals(ShadowToast.getTextOfLatestToast())));
    }
}
