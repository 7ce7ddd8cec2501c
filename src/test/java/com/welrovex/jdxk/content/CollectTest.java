/*
 * Checks collecting from AlbumActivity and CourseActivity, and the CollectCoursesActivity list.
 * Collecting marks the item in CollectManager as a_ or c_ plus its id, and sends a broadcast whose
 * key extra is that mark; broadcast() finds it among every intent the application sent. The
 * collections screen loads the album list and then the default album's detail for its courses;
 * without a login it sends nothing.
 */
package com.welrovex.jdxk.content;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CollectCoursesActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.manager.CollectManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: collecting and uncollecting albums and courses, and the collections screen. */
public class CollectTest extends ContentTest {

    /**
     * Scans every broadcast the application has sent during the test, not only the latest, for one
     * with this action and key extra.
     */
    private static boolean broadcast(String action, String key) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent i : sent) {
            if (action.equals(i.getAction()) && key.equals(i.getStringExtra("key"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void albumIsCollectedThenUncollectedAndBackReportsIt() {
        login();
        ApiServer.answer("/api/album/detail", ok("{\"album\":{\"id\":150,\"name\":\"Kept album\",\"payPrice\":100}}"));
        // Collecting an album posts to album/copy, and uncollecting posts to album/delete with an
        // id parameter.
        ApiServer.answer("/api/album/copy", ok("{}"));
        ApiServer.answer("/api/album/delete", ok("{}"));
        AlbumActivity page = start(AlbumActivity.class, intent(AlbumActivity.class).putExtra("albumId", 150L));
        assertTrue(shows(page, "Kept album"));
        page.findViewById(R.id.collect).performClick();
        assertTrue(waitFor(() -> toasted("收藏成功")));
        assertEquals("150", ApiServer.last("/api/album/copy").param("albumId"));
        assertTrue(CollectManager.getInstance().isCollected("a_150"));
        assertTrue(broadcast("com.welrovex.jdxk.albumcollectstatechange", "a_150"));

        page.findViewById(R.id.collect).performClick();
        assertTrue(waitFor(() -> toasted("取消收藏成功")));
        ApiServer.Request delete = ApiServer.last("/api/album/delete");
        assertEquals("POST", delete.method);
        assertEquals("150", delete.param("id"));

        // Leaving by the title's back view sets result code 101 with collect false, so the caller
        // learns of the uncollect.
        page.findViewById(R.id.title_left).performClick();
        assertEquals(101, shadowOf(page).getResultCode());
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("collect", true));
    }

    @Test
    public void courseCollectFailureShowsTheFallbackAndCodeThreeCounts() {
        login();
        ApiServer.answer("/api/course/desc", ok("{\"course\":{\"id\":160,\"name\":\"Kept course\",\"price\":100}}"));
        ApiServer.answer("/api/course/related", ok("{}"));
        // Code 5 with no data fails; the message shows in the app's toast with its own view, which
        // viewToast() reads.
        ApiServer.answer("/api/album/course/add", "{\"code\":5}");
        CourseActivity page = start(CourseActivity.class, intent(CourseActivity.class).putExtra("courseId", 160L));
        assertTrue(shows(page, "Kept course"));
        page.findViewById(R.id.collect).performClick();
        assertTrue(waitFor(() -> "收藏失败".equals(viewToast())));
        assertFalse(CollectManager.getInstance().isCollected("c_160"));
        // Code 3 still counts as collected, so the c_160 mark and the broadcast follow.
        ApiServer.answer("/api/album/course/add", "{\"code\":3}");
        page.findViewById(R.id.collect).performClick();
        assertTrue(waitFor(() -> CollectManager.getInstance().isCollected("c_160")));
        assertEquals("160", ApiServer.last("/api/album/course/add").param("courseId"));
        assertTrue(broadcast("com.welrovex.jdxk.coursecollectstatechange", "c_160"));
    }

    @Test
    public void collectionsListAlbumsAndTheDefaultAlbumsCourses() {
        login();
        // Album 170 is the default, so its courses come from a detail request for 170 and show in
        // a second list.
        ApiServer.answer("/api/student/collection/list", ok("{\"albumList\":[{\"id\":170,\"name\":\"My courses\",\"isDefault\":true},"
                + "{\"id\":171,\"name\":\"Saved album\"}]}"));
        ApiServer.answer("/api/album/detail", ok("{\"album\":{\"id\":170,\"courseList\":[{\"id\":172,\"name\":\"Saved course\"}]}}"));
        CollectCoursesActivity page = start(CollectCoursesActivity.class, intent(CollectCoursesActivity.class));
        AbsListView albums = listWith(page, "Saved album");
        AbsListView courses = listWith(page, "Saved course");
        assertEquals("12", ApiServer.last("/api/student/collection/list").param("pageSize"));
        assertEquals("170", ApiServer.last("/api/album/detail").param("albumId"));
        tapRow(albums, "Saved album");
        Intent album = started(page);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(171L, album.getLongExtra("albumId", 0));
        tapRow(courses, "Saved course");
        Intent course = started(page);
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(172L, course.getLongExtra("courseId", 0));
    }

    @Test
    public void noCollectedAlbumsShowsTheEmptyView() {
        login();
        ApiServer.answer("/api/student/collection/list", ok("{\"albumList\":[]}"));
        Activity page = start(CollectCoursesActivity.class, intent(CollectCoursesActivity.class));
        // An empty album list shows empty_view once the answer arrives.
        assertTrue(waitFor(() -> page.findViewById(R.id.empty_view).isShown()));
    }

    @Test
    public void loggedOutCollectionsSendNothing() {
        // No login() means no token, so the screen sends no request and shows the empty view.
        Activity page = start(CollectCoursesActivity.class, intent(CollectCoursesActivity.class));
        run(500);
        assertEquals(null, ApiServer.last("/api/student/collection/list"));
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());
    }
}
