/*
 * Tests the course page: for each combination of price, type, free-study flag and comment count it
 * checks the label and the target of the bottom action button. Each test uses the course helper,
 * which registers the description and related-course answers on ApiServer and then starts
 * CourseActivity. The test then reads the rendered labels and inspects the Intent or request that
 * a click produces. Tests that place an order or join a private album call login first.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.manager.PayManager;

import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8: a course page and the order in which its action button is decided. */
public class CourseTest extends ContentTest {

    /**
     * Every page is built for course 601 in album 60; courseJson is spliced after "albumId":60 and
     * a comma, so it must hold one or more JSON members.
     */
    private static CourseActivity course(String courseJson) {
        ApiServer.answer("/api/course/desc", ok("{\"course\":{\"id\":601,\"name\":\"Past tense\",\"author\":\"Mr Wu\",\"albumId\":60," + courseJson + "}}"));
        ApiServer.answer("/api/course/related", ok("{\"courses\":[]}"));
        return start(CourseActivity.class, intent(CourseActivity.class).putExtra("courseId", 601L));
    }

    private static String button(CourseActivity page) {
        return ((TextView) page.findViewById(R.id.bottom_button)).getText().toString();
    }

    @Test
    public void paidCourseShowsItsPriceAndOpensPayment() {
        // A price of 1990 is rendered on the get button as ￥19.90, so the price is held in
        // hundredths: 1990 / 100 = 19.90.
        CourseActivity page = course("\"price\":1990");
        assertTrue(shows(page, "Past tense", "Mr Wu"));
        assertEquals("￥19.90", ((Button) page.findViewById(R.id.get)).getText().toString());
        assertEquals("立即购买", button(page));
        assertEquals("601", ApiServer.last("/api/course/desc").param("courseId"));
        page.findViewById(R.id.bottom_button).performClick();
        Intent pay = started(page);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The payment Intent carries type 2 together with the course id; the free-order test
        // expects the same "2" as the order request's type parameter.
        assertEquals(2, pay.getIntExtra("type", 0));
        assertEquals(601L, pay.getLongExtra("id", 0));
    }

    @Test
    public void freeCourseIsGotThroughAnOrder() {
        // The zero totalFee order answer lets the click finish without the payment page, so
        // completion is checked through PayManager, which marks the key c_601 paid.
        login();
        ApiServer.answer("/api/student/order", ok("{\"totalFee\":0}"));
        CourseActivity page = course("\"price\":0");
        assertTrue(shows(page, "Past tense"));
        assertEquals("免费获取", button(page));
        page.findViewById(R.id.bottom_button).performClick();
        // The order is placed asynchronously, so the paid flag is polled instead of checked right
        // after the click.
        assertTrue(waitFor(() -> PayManager.getInstance().isPaid("c_601")));
        assertEquals("2", ApiServer.last("/api/student/order").param("type"));
    }

    @Test
    public void gateOrderTrialBeforeAlbumBeforePrice() {
        // All three gates are present on the first page and it still shows the trial label.
        // Dropping freeStudy on the second page brings up the album label, and the price of 500 is
        // still ignored.
        CourseActivity trial = course("\"price\":500,\"type\":2,\"freeStudy\":true");
        assertTrue(shows(trial, "Past tense"));
        assertEquals("免费试学", button(trial));
        CourseActivity inAlbum = course("\"price\":500,\"type\":2");
        assertTrue(shows(inAlbum, "Past tense"));
        assertEquals("查看课单", button(inAlbum));
        inAlbum.findViewById(R.id.bottom_button).performClick();
        Intent album = started(inAlbum);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The albumId 60 comes from the fixed course JSON in the helper, not from the per-test
        // fragment.
        assertEquals(60L, album.getLongExtra("albumId", 0));
    }

    @Test
    public void privateCourseAsksForThePassword() {
        login();
        // The join answer is registered before the page starts because a type 1 course opens the
        // password dialog on load, without any tap.
        ApiServer.answer("/api/privateAlbum/join", fail(4, "wrong password"));
        CourseActivity page = course("\"type\":1");
        assertTrue(waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_token)).setText("guess");
        dialog.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/privateAlbum/join") != null));
        // The join request carries the course's album id 60, not the course id.
        assertEquals("60", ApiServer.last("/api/privateAlbum/join").param("albumId"));
        assertTrue(waitFor(() -> toasted("wrong password")));
        // After 500 ms of idling the dialog must still be showing, so a rejected password leaves
        // it open.
        run(500);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void commentsComeFirstWhenThereAreSome() {
        // The comments answer must be in place before the page starts, since the page asks for
        // comments while it loads.
        ApiServer.answer("/api/course/comments", ok("{\"data\":[{\"studentName\":\"Lily\",\"courseName\":\"Past tense\"}],\"count\":1,\"pageCount\":1}"));
        CourseActivity page = course("\"price\":1990,\"commentsCount\":1");
        assertTrue(shows(page, "课程评价", "简介", "相关"));
        assertTrue(listWith(page, "Lily") != null);
        assertEquals("601", firstRequest("/api/course/comments").param("id"));
        // The comments answer is not cleared for this second page, so the missing comment section
        // follows from the absence of commentsCount, not from an empty reply.
        CourseActivity none = course("\"price\":1990");
        assertTrue(shows(none, "简介", "相关"));
        assertTrue(!shown(none).contains("课程评价"));
    }
}
