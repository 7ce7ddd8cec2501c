/*
 * Drives the coupon screens under Robolectric. Each test sets the JSON that ApiServer returns for
 * a path, starts an activity with an Intent and waits for the screen to show the reply. It then
 * checks the parameters of the recorded requests and the Intent that the next tap starts. The
 * first test starts the covered-courses screen with the exact Intent the coupons screen produced,
 * so the couponId passed between the two screens is checked as well. The other two tests cover the
 * logged-out and error paths, using PayTest's helpers for login, toasts and row texts.
 */
package com.welrovex.jdxk.pay;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.CouponCoursesActivity;
import com.welrovex.jdxk.activity.MyCouponsActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.fragment.MyCouponsFragment;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CouponTest extends AppTest {

    // J4: the unused tab lists my coupons; a tap opens what the coupon covers, and an album there opens its page.
    @Test
    public void myCouponsOpenWhatTheyCover() {
        // Login goes first, because the logged-out tests below show that without a saved token the
        // screen never asks for coupons.
        PayTest.login();
        ApiServer.answer("/api/coupon/mine", "{\"code\":0,\"data\":{\"couponResultList\":["
                + "{\"id\":5,\"title\":\"Spring 5\",\"price\":500,\"description\":\"any album\"}]}}");
        MyCouponsActivity m = start(MyCouponsActivity.class, new Intent());
        assertTrue(waitFor(() -> texts(m).contains("Spring 5")));
        // The check scans every recorded request, not only the last one, so a later request to the
        // same path cannot hide the type 0 asked for by the unused tab.
        assertTrue(ApiServer.requests().stream().anyMatch(r -> r.path.equals("/api/coupon/mine") && "0".equals(r.param("type"))));
        ViewPager pager = m.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Fragment 0 in the manager is taken to be the unused tab, the one whose list holds Spring
        // 5.
        Fragment unused = m.getSupportFragmentManager().getFragments().get(0);
        ListView list = unused.getView().findViewById(R.id.listview);
        // Positions count header views first, so the first coupon row sits at the header count,
        // for example 1 when the list has one header.
        int pos = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Intent covers = shadowOf(m).getNextStartedActivity();
        assertEquals(CouponCoursesActivity.class.getName(), covers.getComponent().getClassName());
        // The coupon's id 5 from the reply travels as a long extra.
        assertEquals(5L, covers.getLongExtra("couponId", 0));

        ApiServer.answer("/api/coupon/list", "{\"code\":0,\"data\":{\"itemOrder\":[1,2],"
                + "\"pubAlbumResults\":[{\"id\":21,\"name\":\"Album A\"}],\"pubGroups\":[{\"id\":31,\"name\":\"Group G\"}]}}");
        // Starting from the very Intent the tap produced checks that couponId reaches the request
        // sent below.
        CouponCoursesActivity c = start(CouponCoursesActivity.class, covers);
        assertTrue(waitFor(() -> texts(c).contains("Album A")));
        assertEquals("5", ApiServer.last("/api/coupon/list").param("couponId"));
        ListView items = c.findViewById(R.id.listview);
        // With itemOrder [1,2], rows 0 and 2 hold the two section headings and Album A sits
        // between them at row 1, which is why the album is clicked at the header count plus 1.
        assertTrue(PayTest.rowTexts(items, 0).contains("课单"));
        assertTrue(PayTest.rowTexts(items, 2).contains("学习群"));
        int album = items.getHeaderViewsCount() + 1;
        items.performItemClick(items.getAdapter().getView(album, null, items), album, items.getAdapter().getItemId(album));
        Intent open = shadowOf(c).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(21L, open.getLongExtra("albumId", 0));
    }

    // J4: logged out, no coupons are asked for; code 1 on the covered list shows the message and closes.
    @Test
    public void couponFailures() {
        MyCouponsActivity m = start(MyCouponsActivity.class, new Intent());
        // Gives the screen 300 ms of app clock to send a request if it were going to.
        run(300);
        assertEquals(null, ApiServer.last("/api/coupon/mine"));

        PayTest.login();
        ApiServer.answer("/api/coupon/list", "{\"code\":1,\"msg\":\"coupon gone\"}");
        CouponCoursesActivity c = start(CouponCoursesActivity.class, new Intent().putExtra("couponId", 5L));
        assertTrue(waitFor(() -> "coupon gone".equals(PayTest.toast())));
        // Closing follows the message, so the clock is run for up to 2000 ms before the check
        // gives up.
        assertTrue(PayTest.runUntil(2000, c::isFinishing));
    }

    // J4: logged out, pulling the coupon list down ends the refresh on the empty view.
    @Test
    public void loggedOutPullToRefreshEndsOnTheEmptyView() {
        MyCouponsActivity m = start(MyCouponsActivity.class, new Intent());
        run(300);
        MyCouponsFragment unused = (MyCouponsFragment) m.getSupportFragmentManager().getFragments().get(0);
        // Starts the refresh directly on the fragment's refresh layout instead of through a swipe
        // gesture.
        unused.refreshLayout.autoRefresh();
        run(1000);
        // The refresh has to end by itself even though no request goes out while logged out.
        assertFalse(unused.refreshLayout.isRefreshing());
        assertEquals(android.view.View.VISIBLE, unused.getView().findViewById(R.id.empty_view).getVisibility());
        assertEquals(null, ApiServer.last("/api/coupon/mine"));
    }
}
