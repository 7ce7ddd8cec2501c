/*
 * Tests the fragment that lists the user's lives and the LiveDao table it keeps in step with. The
 * setup logs in and clears LiveListManager's static instance by reflection, so no list loaded by
 * an earlier test carries over. mine() hosts the fragment in a bare FragmentActivity, and cached()
 * counts the rows in the live table. One test loads two lives from the server and deletes one of
 * them. The other fills the table by hand, fails the list request so the rows must come from the
 * cache, and then fails a delete.
 */
package com.welrovex.jdxk.social;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.db.LiveDao;
import com.welrovex.jdxk.fragment.MyLiveFragment;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.DbMapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** D3: my lives, cached in the live table, and deleting one. */
public class MyLivesTest extends SocialTest {

    /**
     * Two lives, groups 61 and 62, served as the list answer.
     */
    private static final String MINE = ok("{\"list\":[{\"groupId\":61,\"name\":\"Live talk\",\"orderId\":3},"
            + "{\"groupId\":62,\"name\":\"Live two\",\"orderId\":2}]}");

    @Before
    public void loggedIn() throws Exception {
        login();
        // Without this reset, the singleton could keep lives from an earlier test and hide whether
        // this test's answers were used.
        java.lang.reflect.Field f = LiveListManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static ListView mine() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so its list view already exists when list(host)
        // searches for it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyLiveFragment()).commitNow();
        return (ListView) list(host);
    }

    /**
     * Counts the rows in the live table and closes the cursor, so repeated calls don't leave
     * cursors open.
     */
    private static int cached() {
        Cursor c = new LiveDao(RuntimeEnvironment.getApplication()).queryAll();
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void myLivesAreListedCachedAndOneIsDeleted() {
        ApiServer.answer("/api/live/list/student", MINE);
        ListView list = mine();
        // Later list requests get an empty list. The first request, checked below, got MINE.
        thenAnswer("/api/live/list/student", ok("{\"list\":[]}"));
        assertTrue(waitFor(() -> rows(list).contains("Live talk") && rows(list).contains("Live two")));
        assertEquals(2, cached());
        // The first list request starts from orderId 0.
        assertEquals("0", ApiServer.requests().stream().filter(r -> r.path.equals("/api/live/list/student"))
                .findFirst().get().param("orderId"));

        ApiServer.answer("/api/live/delete", ok("{}"));
        // The first position after the headers is the first data row, "Live talk", which is group
        // 61.
        int pos = list.getHeaderViewsCount();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, 0);
        // The long click opens a menu dialog, and its delete item opens a second dialog. That is
        // why the latest dialog is fetched again for the confirm button.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.delete_live).performClick();
        View confirm = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        confirm.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> !rows(list).contains("Live talk")));
        assertTrue(rows(list).contains("Live two"));
        assertEquals("61", ApiServer.last("/api/live/delete").param("groupId"));
        // The delete removes the row from the table as well as from the list, so 2 rows become 1.
        assertEquals(1, cached());
    }

    @Test
    public void aFailedListFallsBackToTheCacheAndAFailedDeleteSaysWhy() throws Exception {
        LiveDao dao = new LiveDao(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"Live talk", "Live two"}) {
            // Each live is written through DbMapper, the same mapping the cache uses, with groups
            // 61 and 62.
            GetLiveRecommedListData.LiveRecommedListData.LiveListBean live = new GetLiveRecommedListData.LiveRecommedListData.LiveListBean();
            live.groupId = name.equals("Live talk") ? 61 : 62;
            live.name = name;
            dao.updateOrInsert(DbMapper.liveBeanToValues(live), live.groupId);
        }

        // With the list request failing, any rows shown can only come from the table filled above.
        ApiServer.answer("/api/live/list/student", fail(5, "Busy"));
        ListView list = mine();
        assertTrue(waitFor(() -> rows(list).contains("Live talk") && rows(list).contains("Live two")));

        ApiServer.answer("/api/live/delete", fail(7, ""));
        int pos = list.getHeaderViewsCount();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, 0);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.delete_live).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> "删除直播失败".equals(toast())));
        // After a failed delete, the row stays in the list.
        assertTrue(rows(list).contains("Live talk"));
    }
}
