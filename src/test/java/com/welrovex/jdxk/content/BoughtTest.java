/*
 * Opens MainActivity on its second bottom-bar tab with a logged-in guest and checks the
 * bought-album list. The tests cover loading with the token and pageSize, storing in AlbumDao,
 * falling back to storage when the request fails, deleting after confirmation, and flagging an
 * album whose saved course is older than the server's. Each test first clears the AlbumManager and
 * CourseDownloader singletons, because the album list and saved course info would otherwise carry
 * over from the previous test.
 */
package com.welrovex.jdxk.content;

import android.app.Dialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.course.AlbumStudyStatusActivity;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.manager.AlbumManager;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J10: the bought albums in MainActivity tab 1. */
public class BoughtTest extends ContentTest {

    /**
     * One album, 201, with course 2011, whose server update time is 5.
     */
    private static final String ORDERS = ok("{\"albumList\":[{\"id\":201,\"name\":\"Bought one\",\"orderId\":3,"
            + "\"coursesUpdateTime\":[{\"id\":2011,\"updateTime\":5}]}]}");

    @Before
    public void freshAlbums() {
        forget(AlbumManager.class);
        // CourseDownloader keeps its singleton in mInstance rather than instance, so it needs the
        // two-argument forget.
        forget(com.welrovex.jdxk.manager.CourseDownloader.class, "mInstance");
    }

    private static MainActivity bought() {
        login();
        // The home tab loads on start, so the index path gets an empty answer.
        ApiServer.answer("/api/1.4/index", ok("{\"lives\":[],\"adModules\":[]}"));
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        ((LinearLayout) main.findViewById(R.id.bottom_bar)).getChildAt(1).performClick();
        return main;
    }

    @Test
    public void boughtAlbumsLoadAreStoredAndOpenTheirStudyPage() {
        ApiServer.answer("/api/album/order/list", ORDERS);
        MainActivity main = bought();
        AbsListView list = listWith(main, "Bought one");
        assertNotNull(list);
        assertEquals("12", ApiServer.last("/api/album/order/list").param("pageSize"));
        // tk1 is the token that login() stored; it travels as a request header, not a parameter.
        assertEquals("tk1", ApiServer.last("/api/album/order/list").headers.get("token"));
        // A successful load records its time under latest_update_myalbum_time.
        assertTrue(SharedPrefs.getInstance().getLong("last_login", "latest_update_myalbum_time", 0) > 0);
        assertNotNull(new AlbumDao(RuntimeEnvironment.getApplication()).queryById(201));
        tapRow(list, "Bought one");
        Intent study = started(main);
        assertEquals(AlbumStudyStatusActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(201L, study.getLongExtra("albumId", 0));
        assertEquals(3, study.getIntExtra("albumtype", 0));
    }

    @Test
    public void failedLoadFallsBackToTheStoredAlbums() {
        ApiServer.answer("/api/album/order/list", ORDERS);
        assertNotNull(listWith(bought(), "Bought one"));
        // Dropping the manager loses the in-memory list, so after the failed request the row can
        // only come from the stored album.
        forget(AlbumManager.class);
        ApiServer.answer("/api/album/order/list", fail(2, "offline"));
        assertNotNull(listWith(bought(), "Bought one"));
    }

    @Test
    public void longPressDeletesTheAlbumAfterConfirming() {
        ApiServer.answer("/api/album/order/list", ORDERS);
        MainActivity main = bought();
        AbsListView list = listWith(main, "Bought one");
        // Later refreshes return no albums; run(1000) lets them land before counting, so the count
        // is steady.
        ApiServer.answer("/api/album/order/list", ok("{\"albumList\":[]}"));
        run(1000);
        // The row may appear more than once, so the test compares counts instead of expecting
        // exactly one.
        int copies = java.util.Collections.frequency(rows(list), "Bought one");
        longPressRow(list, "Bought one");
        Dialog options = ShadowDialog.getLatestDialog();
        // Nothing of this album has been saved, so the option reads 无下载缓存.
        assertEquals("无下载缓存", ((android.widget.TextView) options.findViewById(R.id.clear_cache)).getText().toString());

        // Code 4 makes the delete fail, giving a 删除课程失败 toast and an unchanged count.
        ApiServer.answer("/api/album/order/del", "{\"code\":4}");
        options.findViewById(R.id.delete_course).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> toasted("删除课程失败")));
        assertEquals(copies, java.util.Collections.frequency(rows(list), "Bought one"));

        ApiServer.answer("/api/album/order/del", ok("{}"));
        longPressRow(list, "Bought one");
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_course).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // After a successful delete, exactly one copy is gone.
        assertTrue(waitFor(() -> java.util.Collections.frequency(rows(list), "Bought one") == copies - 1));
        assertEquals("201", ApiServer.last("/api/album/order/del").param("albumId"));
    }

    @Test
    public void anAlbumWithAnOutdatedSavedCourseIsFlaggedNewAndItsCacheClears() {
        // Saves course 2011 with update time 3, older than the server's 5; this flags the album as
        // new and offers 清除下载缓存.
        com.welrovex.jdxk.manager.CourseDownloader.getInstance().saveCourseInfo("2011", 3, "1MB");
        ApiServer.answer("/api/album/order/list", ORDERS);
        AbsListView list = listWith(bought(), "Bought one");
        android.view.View row = null;
        // Binds the row of the first Album item directly, skipping adapter items that are not
        // albums.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof com.welrovex.jdxk.bean.Album) {
                row = list.getAdapter().getView(i, null, list);
                break;
            }
        }
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.new_tag).getVisibility());

        longPressRow(list, "Bought one");
        android.widget.TextView clear = ShadowDialog.getLatestDialog().findViewById(R.id.clear_cache);
        assertEquals("清除下载缓存", clear.getText().toString());
        clear.performClick();
        // Clearing the cache resets the course's saved update time to 0.
        assertEquals(0, com.welrovex.jdxk.manager.CourseDownloader.getInstance().getSavedUpdateTime("2011"));
    }
}
