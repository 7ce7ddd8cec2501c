/*
 * Drives the study page of an owned album, which owned answers with two courses, of which only the
 * first is bought. The tests check the progress text and where each course row leads, the remind
 * button's failure and success toasts, the network check and course fetch behind download all, and
 * the download management view with its delete-all confirmation. network sets the connection the
 * app sees before a download is tried.
 */
package com.welrovex.jdxk.content;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumStudyStatusActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.course.CourseStudyStatusActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 and J13: an owned album's study page, remind, download all and the course download it starts. */
public class OwnedAlbumTest extends ContentTest {

    /**
     * Logs in, then answers the detail request; fields goes in just before courseList, so it must
     * be empty or end with a comma, as in "\"type\":2,". completeCount 1 against counts of 2 gives
     * the 1/2 progress text checked below.
     */
    private static AlbumStudyStatusActivity owned(String fields) {
        login();
        ApiServer.answer("/api/album/detail/study", ok("{\"album\":{\"id\":301,\"name\":\"Owned album\",\"hasBought\":true,"
                + "\"completeCount\":1,\"hasBoughtCount\":2,\"courseCount\":2," + fields
                + "\"courseList\":[{\"id\":3011,\"name\":\"Owned lesson\",\"hasBought\":true,\"updateTime\":7},"
                + "{\"id\":3012,\"name\":\"Locked lesson\"}]}}"));
        return start(AlbumStudyStatusActivity.class, intent(AlbumStudyStatusActivity.class).putExtra("albumId", 301L));
    }

    /**
     * A negative type clears the active network, so the app sees no connection; any other value
     * becomes a connected network of that type, such as ConnectivityManager.TYPE_WIFI.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void ownedAlbumShowsProgressAndOpensCoursesByOwnership() {
        AlbumStudyStatusActivity page = owned("");
        assertTrue(shows(page, "Owned album"));
        AbsListView list = listWith(page, "Locked lesson");
        assertNotNull(list);
        ApiServer.Request r = ApiServer.last("/api/album/detail/study");
        assertEquals("301", r.param("albumId"));
        assertEquals("0", r.param("pageSize"));
        assertEquals("1/2", ((TextView) page.findViewById(R.id.progress_text)).getText().toString());
        // The bought lesson opens its study-status page, while the unbought one opens the ordinary
        // course page with id 3012.
        tapRow(list, "Owned lesson");
        assertEquals(CourseStudyStatusActivity.class.getName(), startedName(page));
        tapRow(list, "Locked lesson");
        android.content.Intent course = started(page);
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(3012L, course.getLongExtra("courseId", 0));
    }

    @Test
    public void remindTellsTheTeacherOrShowsTheFallback() {
        AlbumStudyStatusActivity page = owned("\"type\":2,");
        assertTrue(shows(page, "Owned album"));
        // The first answer, code 1 and not wrapped by ok, must give the failure toast; the second,
        // wrapped answer must give the success toast, and it is sent by POST with album id 301.
        ApiServer.answer("/api/album/remind", "{\"code\":1}");
        android.view.View remind = listWith(page, "Owned lesson").findViewById(R.id.thirst);
        remind.performClick();
        assertTrue(waitFor(() -> toasted("催课失败")));
        ApiServer.answer("/api/album/remind", ok("{}"));
        remind.performClick();
        assertTrue(waitFor(() -> toasted("已经成功提醒老师更新课程")));
        assertEquals("301", ApiServer.last("/api/album/remind").param("albumId"));
        assertEquals("POST", ApiServer.last("/api/album/remind").method);
    }

    @Test
    public void downloadAllChecksTheNetworkThenFetchesTheBoughtCourses() {
        AlbumStudyStatusActivity page = owned("");
        assertNotNull(listWith(page, "Owned lesson"));
        // With no network, download all (titlebar_left) must toast the network error and send no
        // course content request.
        network(-1);
        page.findViewById(R.id.titlebar_left).performClick();
        assertTrue(toasted("网络链接错误"));
        assertNull(ApiServer.last("/api/course/content"));

        // On wifi the fetch is answered with a failure; only the bought lesson 3011 may be
        // requested, even after 500 more ms, so the locked lesson 3012 is never fetched.
        ApiServer.answer("/api/course/content", fail(8, "not bought"));
        network(ConnectivityManager.TYPE_WIFI);
        page.findViewById(R.id.titlebar_left).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/course/content") != null));
        assertEquals("3011", ApiServer.last("/api/course/content").param("courseId"));
        run(500);
        for (ApiServer.Request req : ApiServer.requests()) {
            if (req.path.equals("/api/course/content")) {
                assertEquals("3011", req.param("courseId"));
            }
        }
    }

    @Test
    public void downloadManagementListsSavedCoursesAndDeletesThemAll() {
        // Resets the downloader and cache singletons and grants storage permission, so saved info
        // for course 3011 (update time 7, matching the answered lesson) is in a fresh store before
        // the page opens.
        forget(com.welrovex.jdxk.manager.CourseDownloader.class, "mInstance");
        forget(com.welrovex.jdxk.manager.CourseCache.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.welrovex.jdxk.manager.CourseDownloader.getInstance().saveCourseInfo("3011", 7, "1MB");
        AlbumStudyStatusActivity page = owned("");
        AbsListView list = listWith(page, "Locked lesson");
        // The right title button shows download management, which lists only the saved course;
        // confirming the left button's delete-all dialog must drop the row and reset the saved
        // update time of 3011 to 0.
        page.findViewById(R.id.titlebar_right).performClick();
        assertTrue(waitFor(() -> rows(list).contains("Owned lesson") && !rows(list).contains("Locked lesson")));
        page.findViewById(R.id.titlebar_left).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("确认删除全部下载的课程缓存？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> !rows(list).contains("Owned lesson")));
        assertEquals(0, com.welrovex.jdxk.manager.CourseDownloader.getInstance().getSavedUpdateTime("3011"));
    }
}
