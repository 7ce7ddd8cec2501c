/*
 * Exercises the redeem-code screen against a stubbed /api/exchangeCode/exchange endpoint. A redeem
 * answer may carry an albumList and a couponResult; the screen lists the albums and then the
 * coupon in one ListView, clears the code field and shows exchange_layout. Tapping a row opens the
 * album or the coupon's course list with the id from the answer. Other tests check that a later
 * code replaces the earlier results, that a code containing a plus is sent unchanged, and how
 * empty, refused and contentless redeems are handled.
 */
package com.welrovex.jdxk.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.ExchangeActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.CouponCoursesActivity;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExchangeTest extends UserTest {

    @Test
    public void redeemedAlbumAndCouponAreListedAndOpen() {
        login();
        // One album with id 31 and one coupon with id 8, so the list below holds the album at
        // position 0 and the coupon at position 1.
        ApiServer.answer("/api/exchangeCode/exchange", "{\"code\":0,\"data\":{"
                + "\"albumList\":[{\"id\":31,\"name\":\"Album X\",\"author\":\"Teacher T\",\"price\":990}],"
                + "\"couponResult\":{\"id\":8,\"title\":\"Ten off\",\"description\":\"All albums\",\"price\":1000}}}");
        ExchangeActivity page = open(ExchangeActivity.class);
        ((EditText) page.findViewById(R.id.edit_exchange)).setText("CODE-1");
        page.findViewById(R.id.exchange).performClick();
        // The request runs after the click returns, so the test polls the visible texts until the
        // album name appears.
        assertTrue(until(() -> texts(page).contains("Album X")));
        assertEquals("CODE-1", ApiServer.last("/api/exchangeCode/exchange").param("code"));
        assertEquals("tok-1", ApiServer.last("/api/exchangeCode/exchange").headers.get("token"));
        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.Arrays.asList("Ten off", "兑换内容已添加到我的优惠")));
        assertEquals(View.VISIBLE, page.findViewById(R.id.exchange_layout).getVisibility());
        // A successful redeem empties the code field.
        assertEquals("", ((EditText) page.findViewById(R.id.edit_exchange)).getText().toString());

        ListView list = page.findViewById(R.id.listview);
        // Position 0 is the album row, and its id 31 arrives as the long extra albumId.
        list.performItemClick(null, 0, 0);
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(31L, album.getLongExtra("albumId", 0));
        // Position 1 is the coupon row, which opens the coupon's course list with couponId 8.
        list.performItemClick(null, 1, 1);
        Intent coupon = shadowOf(page).getNextStartedActivity();
        assertEquals(CouponCoursesActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals(8L, coupon.getLongExtra("couponId", 0));
    }

    @Test
    public void aSecondCodeListsOnlyWhatItRedeemed() {
        login();
        ApiServer.answer("/api/exchangeCode/exchange", "{\"code\":0,\"data\":{"
                + "\"couponResult\":{\"id\":8,\"title\":\"Ten off\",\"description\":\"All albums\",\"price\":1000}}}");
        ExchangeActivity page = open(ExchangeActivity.class);
        ((EditText) page.findViewById(R.id.edit_exchange)).setText("CODE-1");
        page.findViewById(R.id.exchange).performClick();
        assertTrue(until(() -> texts(page).contains("Ten off")));

        // The second answer holds only an album, and the coupon from the first code must then be
        // gone, so each redeem replaces the list rather than adding to it.
        ApiServer.answer("/api/exchangeCode/exchange", "{\"code\":0,\"data\":{"
                + "\"albumList\":[{\"id\":31,\"name\":\"Album X\",\"author\":\"Teacher T\",\"price\":990}]}}");
        ((EditText) page.findViewById(R.id.edit_exchange)).setText("CODE-2");
        page.findViewById(R.id.exchange).performClick();
        assertTrue(until(() -> texts(page).contains("Album X")));
        assertFalse(texts(page).toString(), texts(page).contains("Ten off"));
    }

    @Test
    public void aCodeWithAPlusReachesTheServerAsTyped() {
        login();
        ApiServer.answer("/api/exchangeCode/exchange", "{\"code\":0,\"data\":{"
                + "\"couponResult\":{\"id\":8,\"title\":\"Ten off\",\"description\":\"All albums\",\"price\":1000}}}");
        ExchangeActivity page = open(ExchangeActivity.class);
        ((EditText) page.findViewById(R.id.edit_exchange)).setText("GIFT+2024");
        page.findViewById(R.id.exchange).performClick();
        assertTrue(until(() -> texts(page).contains("Ten off")));
        assertEquals("GIFT+2024", ApiServer.last("/api/exchangeCode/exchange").param("code"));
    }

    @Test
    public void emptyCodeAndRefusedCodeShowTheirMessages() {
        login();
        ExchangeActivity page = open(ExchangeActivity.class);
        page.findViewById(R.id.exchange).performClick();
        assertEquals("请输入兑换码", toast());
        // An empty code is refused on the device, and after 200 ms no request has been recorded.
        run(200);
        assertNull(ApiServer.last("/api/exchangeCode/exchange"));

        ApiServer.answer("/api/exchangeCode/exchange", "{\"code\":4,\"msg\":\"兑换码已使用\"}");
        ((EditText) page.findViewById(R.id.edit_exchange)).setText("USED");
        page.findViewById(R.id.exchange).performClick();
        assertTrue(toastShown("兑换码已使用"));

        // Code 0 whose data holds neither albums nor a coupon still yields the failure toast.
        ApiServer.answer("/api/exchangeCode/exchange", "{\"code\":0,\"data\":{}}");
        page.findViewById(R.id.exchange).performClick();
        assertTrue(toastShown("兑换失败"));
    }
}
