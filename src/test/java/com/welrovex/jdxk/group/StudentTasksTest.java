/*
 * Robolectric tests of a student's group task screens: today's list, joining a task, opening its
 * course, the history list and the review boards. TODAY is a one-task template whose status is
 * filled in with String.format. today() answers it, opens the list for group 51 and waits for the
 * row, and tapTask clicks that row. With status 0 a tap first sends the join request and the
 * course opens after it succeeds. With status 1 the course opens at once. The history path is
 * answered with an empty page for every test, and the history test replaces that answer.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;
import android.widget.ListView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.StudentTaskListActivity;
import com.welrovex.jdxk.activity.StudentTaskListHistoryActivity;
import com.welrovex.jdxk.activity.StudentTaskReviewActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StudentTasksTest extends AppTest {

    /**
     * The %d is the task status. groupTaskId 71 is the expected join parameter and itemId 411 the
     * expected courseId of the opened course.
     */
    private static final String TODAY = "{\"code\":0,\"data\":{\"data\":[{\"groupTaskId\":71,\"groupId\":51,\"itemType\":0,\"itemId\":411,"
            + "\"itemName\":\"Lesson one\",\"status\":%d,\"pubTime\":1000,\"curTime\":2000,\"publisherNick\":\"Mr Wu\"}]}}";

    @Before
    public void loggedIn() {
        GroupsTest.login();
        ApiServer.answer("/api/group/task/student/history/list", "{\"code\":0,\"data\":{\"data\":[]}}");
    }

    /**
     * The status is formatted into TODAY before the screen starts, so the first list request
     * already sees it.
     */
    private static StudentTaskListActivity today(int status) {
        ApiServer.answer("/api/group/task/student/today/list", String.format(TODAY, status));
        StudentTaskListActivity a = start(StudentTaskListActivity.class, new Intent().putExtra("groupId", 51L));
        ListView list = a.findViewById(R.id.listview);
        assertTrue(waitFor(() -> {
            // i counts data rows only: the adapter count minus headers and footers. tapTask adds
            // the header count back when it clicks.
            for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
                if (GroupsTest.row(list, i).contains("Lesson one")) {
                    return true;
                }
            }
            return false;
        }));
        assertEquals("51", ApiServer.last("/api/group/task/student/today/list").param("groupId"));
        return a;
    }

    /**
     * Clicks the first data row whose text contains "Lesson one". If none matches, nothing is
     * clicked and the test's later assertions fail.
     */
    private static void tapTask(StudentTaskListActivity a) {
        ListView list = a.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
            if (GroupsTest.row(list, i).contains("Lesson one")) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
    }

    @Test
    public void anOpenTaskIsJoinedThenItsCourseOpens() {
        // The join path is answered before the tap, because an open task sends the join first.
        ApiServer.answer("/api/group/task/join", "{\"code\":0}");
        StudentTaskListActivity a = today(0);
        tapTask(a);
        assertTrue(waitFor(() -> ApiServer.last("/api/group/task/join") != null));
        assertEquals("71", ApiServer.last("/api/group/task/join").param("groupTaskId"));
        Intent course = null;
        // The course starts only after the join response is handled, so this polls up to 100 times
        // with run(20) between checks. If nothing starts, course stays null and the next line
        // throws.
        for (int i = 0; i < 100 && course == null; i++) {
            run(20);
            course = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(LoadingCourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(411L, course.getLongExtra("courseId", 0));
    }

    @Test
    public void aDoneTaskOpensAtOnceAndAFailedJoinSaysWhy() {
        StudentTaskListActivity done = today(1);
        tapTask(done);
        // A done task starts the course at once, with no join request recorded.
        assertEquals(411L, shadowOf(done).getNextStartedActivity().getLongExtra("courseId", 0));
        assertNull(ApiServer.last("/api/group/task/join"));
        // Code 2 with an empty msg: the expected toast is the screen's own join-failure text, and
        // no course may start.
        ApiServer.answer("/api/group/task/join", "{\"code\":2,\"msg\":\"\"}");
        StudentTaskListActivity open = today(0);
        tapTask(open);
        assertTrue(waitFor(() -> "参加任务失败".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(open).getNextStartedActivity());
    }

    @Test
    public void leavingATasksCourseWhileItLoadsClosesTheScreen() {
        // The course screen is built from the intent the done task started and driven through
        // setup. It is then finished and taken down to destroyed while still loading, and must get
        // there without throwing.
        StudentTaskListActivity done = today(1);
        tapTask(done);
        ActivityController<LoadingCourseActivity> loading =
                Robolectric.buildActivity(LoadingCourseActivity.class, shadowOf(done).getNextStartedActivity()).setup();
        loading.get().finish();
        loading.pause().stop().destroy();
        assertTrue(loading.get().isDestroyed());
    }

    @Test
    public void finishingADoneTaskAgainKeepsTodaysCount() {
        StudentTaskListActivity a = today(1);
        // TODAY already reports the task done. Marking course 411 finished again must leave the
        // row's count at one of one rather than counting it twice.
        StudentTaskListActivity.markTaskFinished(411);
        assertTrue(GroupsTest.row(a.findViewById(R.id.listview), 0).contains("1/1 完成"));
    }

    @Test
    public void historyPagesAndTheReviewShowsTheBoards() {
        // One finished task from the past, so the history list gets a data row.
        ApiServer.answer("/api/group/task/student/history/list", "{\"code\":0,\"data\":{\"data\":[{\"groupTaskId\":70,\"groupId\":51,"
                + "\"itemType\":0,\"itemId\":401,\"itemName\":\"Old lesson\",\"status\":1,\"pubTime\":1000,\"curTime\":2000,\"publisherNick\":\"Mr Wu\"}]}}");
        StudentTaskListHistoryActivity history = start(StudentTaskListHistoryActivity.class, new Intent().putExtra("groupId", 51L));
        ListView list = history.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        assertEquals("51", ApiServer.last("/api/group/task/student/history/list").param("groupId"));
        // Paging starts at pageNo 1, and this checks that the first page was requested with that
        // number.
        assertTrue(ApiServer.requests().stream().anyMatch(r -> r.path.equals("/api/group/task/student/history/list")
                && "1".equals(r.param("pageNo"))));

        // Two boards with one entry each. The test expects my board's heading at row 0 and Lily at
        // row 3, consistent with heading, entry, heading, entry.
        ApiServer.answer("/api/group/task/review", "{\"code\":0,\"data\":{\"myTask\":[{\"nick\":\"Me\",\"score\":88}],"
                + "\"excellentTask\":[{\"nick\":\"Lily\",\"score\":99}]}}");
        StudentTaskReviewActivity review = start(StudentTaskReviewActivity.class,
                new Intent().putExtra("groupId", 51L).putExtra("timestamp", 1700000000000L));
        ListView boards = review.findViewById(R.id.listview);
        assertTrue(waitFor(() -> boards.getAdapter().getCount() >= 4 + boards.getHeaderViewsCount()));
        assertEquals("1700000000000", ApiServer.last("/api/group/task/review").param("timestamp"));
        assertEquals("51", ApiServer.last("/api/group/task/review").param("groupId"));
        List<String> first = GroupsTest.row(boards, 0);
        assertTrue(first.toString(), first.contains("- 我的作业榜 -"));
        assertTrue(GroupsTest.row(boards, 3).toString(), GroupsTest.row(boards, 3).contains("Lily"));
    }
}
