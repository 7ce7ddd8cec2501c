/*
 * Exercises the package gate page for package id 70, which answerPack fills with one course, one
 * album and extra fields that set price, status and ownership. Tests check the status text for a
 * priced, free and ended package, the pay page and trial list that the two buttons open, free
 * subscription through a student order, the retry after a failed load, and that the buttons start
 * nothing before a package has loaded.
 */
package com.welrovex.jdxk.content;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.TryStudyActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.manager.PayManager;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J16: a package, its free trial list and its gate. */
public class PackageTest extends ContentTest {

    private static TryStudyEntrenceActivity pack(String fields) {
        answerPack(fields);
        return start(TryStudyEntrenceActivity.class, intent(TryStudyEntrenceActivity.class).putExtra("packageId", 70L));
    }

    /**
     * fields follows albumList's comma with nothing added, so it must hold at least one field; an
     * empty string would leave a comma before the closing brace.
     */
    private static void answerPack(String fields) {
        ApiServer.answer("/api/package", ok("{\"id\":70,\"title\":\"Summer pack\",\"description\":\"All of it\","
                + "\"courseList\":[{\"id\":701,\"name\":\"Pack lesson\"}],\"albumList\":[{\"id\":702,\"name\":\"Pack album\"}]," + fields + "}"));
    }

    private static String status(Activity page) {
        return ((TextView) page.findViewById(R.id.ate_tv_status)).getText().toString();
    }

    @Test
    public void packageListsItsItemsAndOpensTheTrialAndPayment() {
        // A salePrice of 1990 shows as ￥19.90, so the price is read in cents (1990 / 100 = 19.90);
        // the buy button then opens the pay page with type 8.
        TryStudyEntrenceActivity page = pack("\"salePrice\":1990,\"status\":0");
        assertTrue(shows(page, "Pack lesson", "Pack album"));
        assertEquals("70", ApiServer.last("/api/package").param("id"));
        assertEquals("￥19.90 立即订阅", status(page));
        page.findViewById(R.id.ate_tv_try_buy).performClick();
        Intent pay = started(page);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(8, pay.getIntExtra("type", 0));

        // The trial list titles each album as its author and name joined by " · ", giving "Ms Li ·
        // Pack album".
        ApiServer.answer("/api/package/course/free", ok("{\"albumList\":[{\"id\":702,\"name\":\"Pack album\",\"author\":\"Ms Li\","
                + "\"courseList\":[{\"id\":7021,\"name\":\"Trial lesson\"}]}]}"));
        page.findViewById(R.id.ate_tv_try_study).performClick();
        Activity trial = next(page);
        assertTrue(trial instanceof TryStudyActivity);
        assertTrue(shows(trial, "Ms Li · Pack album", "Trial lesson"));
        assertEquals("70", ApiServer.last("/api/package/course/free").param("id"));
    }

    @Test
    public void freePackageIsSubscribedAndThenShowsBought() {
        login();
        // With salePrice 0 the buy tap sends a student order of type 8, answered with totalFee 0,
        // after which "p_70" counts as paid and the status turns to the bought label.
        // afterThrottle lets a second tap through, and it now opens the main page.
        ApiServer.answer("/api/student/order", ok("{\"totalFee\":0}"));
        TryStudyEntrenceActivity page = pack("\"salePrice\":0,\"status\":0");
        assertTrue(shows(page, "Pack lesson"));
        assertEquals("免费 立即订阅", status(page));
        page.findViewById(R.id.ate_tv_try_buy).performClick();
        assertTrue(waitFor(() -> PayManager.getInstance().isPaid("p_70")));
        assertEquals("8", ApiServer.last("/api/student/order").param("type"));
        assertTrue(waitFor(() -> "查看已购".equals(status(page))));
        afterThrottle();
        page.findViewById(R.id.ate_tv_try_buy).performClick();
        assertEquals(MainActivity.class.getName(), startedName(page));
    }

    @Test
    public void endedPackageCannotBeBought() {
        // Status 1 marks the package as ended: the ended text shows and buy is disabled even
        // though hasBought is true.
        TryStudyEntrenceActivity page = pack("\"salePrice\":1990,\"status\":1,\"hasBought\":true");
        assertTrue(waitFor(() -> "活动已结束".equals(status(page))));
        assertFalse(page.findViewById(R.id.ate_tv_try_buy).isEnabled());
    }

    @Test
    public void failedPackageLoadOffersARetry() {
        ApiServer.answer("/api/package", fail(5, "package gone"));
        TryStudyEntrenceActivity page = start(TryStudyEntrenceActivity.class, intent(TryStudyEntrenceActivity.class).putExtra("packageId", 70L));
        android.view.View retry = page.findViewById(R.id.empty_ll_refresh_layout);
        assertTrue(waitFor(() -> retry.isShown()));
        answerPack("\"salePrice\":0");
        retry.performClick();
        assertTrue(shows(page, "Pack lesson"));
    }

    @Test
    public void beforeThePackageLoadsItsButtonsDoNothing() {
        ApiServer.answer("/api/package", fail(5, "package gone"));
        TryStudyEntrenceActivity page = start(TryStudyEntrenceActivity.class, intent(TryStudyEntrenceActivity.class).putExtra("packageId", 70L));
        assertTrue(waitFor(() -> page.findViewById(R.id.empty_ll_refresh_layout).isShown()));
        page.findViewById(R.id.ate_tv_try_buy).performClick();
        page.findViewById(R.id.ate_tv_try_study).performClick();
        assertEquals(null, org.robolectric.Shadows.shadowOf(page).getNextStartedActivity());
    }
}
