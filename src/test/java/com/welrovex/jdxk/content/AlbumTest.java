/*
 * Drives AlbumActivity against canned ApiServer answers: album() queues the detail, description
 * and free-course answers and starts the page for album 50. Each test then reads the laid-out
 * texts, taps views, and checks the intents the page started and the parameters of the requests it
 * sent. The shared ContentTest state matters here. login() decides whether a tap asks for login or
 * acts, PayManager and CollectManager marks are cleared before each test, and screens started
 * through start() are closed after it. An answer set later for a path is the one served next,
 * which is how the retry tests turn a failure into a success mid-test.
 */
package com.welrovex.jdxk.content;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.manager.PayManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J5 to J7: an album page, private albums and getting or buying an album. */
public class AlbumTest extends ContentTest {

    /**
     * Two lessons of album 50, 501 then 502, are spliced into each detail answer; the sort test
     * relies on this order.
     */
    private static final String COURSES = "\"courseList\":[{\"id\":501,\"name\":\"Lesson one\",\"albumId\":50},{\"id\":502,\"name\":\"Lesson two\",\"albumId\":50}]";

    /**
     * Builds the detail answer from the fixed album fields followed by albumJson, so
     * album("\"payPrice\":0") yields {"album":{"id":50,...,"courseList":[...],"payPrice":0}}; the
     * caller's fields decide price, privacy and sharing.
     */
    private static AlbumActivity album(String albumJson) {
        ApiServer.answer("/api/album/detail", ok("{\"album\":{\"id\":50,\"name\":\"Verbs\",\"author\":\"Ms Li\",\"userId\":8,"
                + "\"userType\":\"TEACHER\",\"courseCount\":2," + COURSES + "," + albumJson + "}}"));
        ApiServer.answer("/api/album/desc", ok("{}"));
        ApiServer.answer("/api/album/free/courses", ok("{\"list\":[{\"id\":503,\"name\":\"Trial lesson\",\"updateTime\":4}]}"));
        // The page starts only after all three answers are queued, so its first requests find
        // them.
        return start(AlbumActivity.class, intent(AlbumActivity.class).putExtra("albumId", 50L).putExtra("albumtype", 0));
    }

    @Test
    public void albumShowsDetailPriceAndCourses() {
        AlbumActivity page = album("\"payPrice\":1990,\"totalPrice\":2990");
        assertTrue(shows(page, "Verbs", "Ms Li", "Lesson one", "Lesson two"));
        // Prices are in cents: payPrice 1990 shows on the buy button as ￥19.90, and totalPrice
        // 2990 shows as 原价￥29.90.
        assertEquals("￥19.90", ((Button) page.findViewById(R.id.get_all)).getText().toString());
        assertTrue(shown(page).contains("原价￥29.90"));
        assertEquals("50", ApiServer.last("/api/album/detail").param("albumId"));
        page.findViewById(R.id.author_name).performClick();
        // started() takes the next intent started by the page, falling back to the application's;
        // the teacher id comes from the album's userId 8.
        Intent teacher = started(page);
        assertEquals(8L, teacher.getLongExtra("teacherId", 0));
    }

    @Test
    public void paidAlbumOpensPayment() {
        AlbumActivity page = album("\"payPrice\":1990");
        assertTrue(shows(page, "Verbs"));
        page.findViewById(R.id.get_all).performClick();
        Intent pay = started(page);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(50L, pay.getLongExtra("id", 0));
        // The payment intent carries album id 50, type 1 and the author's name for this purchase.
        assertEquals(1, pay.getIntExtra("type", 0));
        assertEquals("Ms Li", pay.getStringExtra("teacherName"));
    }

    @Test
    public void freeAlbumIsAddedToBoughtAndHidesThePriceBar() {
        // The free path places an order, so it needs a logged-in guest and an order answer with
        // totalFee 0.
        login();
        ApiServer.answer("/api/student/order", ok("{\"totalFee\":0}"));
        AlbumActivity page = album("\"payPrice\":0");
        assertTrue(shows(page, "Verbs"));
        Button get = page.findViewById(R.id.get_all);
        assertEquals("免费加到已购", get.getText().toString());
        get.performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/student/order") != null));
        // The paid mark is the album id with an "a_" prefix, here a_50.
        assertTrue(waitFor(() -> PayManager.getInstance().isPaid("a_50")));
        assertTrue(waitFor(() -> page.findViewById(R.id.price_layout).getVisibility() == View.GONE));
        assertEquals("50", ApiServer.last("/api/student/order").param("id"));
    }

    @Test
    public void privateAlbumAsksForThePasswordAndJoins() {
        login();
        ApiServer.answer("/api/privateAlbum/join", ok("{}"));
        AlbumActivity page = album("\"isPrivate\":true,\"hasJoin\":false");
        // Once loaded, a private album that has not been joined opens the password dialog by
        // itself.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with an empty field only toasts 请输入密码; the join request follows the second
        // tap.
        dialog.findViewById(R.id.sure).performClick();
        assertTrue(toasted("请输入密码"));
        ((EditText) dialog.findViewById(R.id.et_token)).setText("secret");
        dialog.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/privateAlbum/join") != null));
        // The typed token and the album id reach the join request as its token and albumId
        // parameters.
        assertEquals("secret", ApiServer.last("/api/privateAlbum/join").param("token"));
        assertEquals("50", ApiServer.last("/api/privateAlbum/join").param("albumId"));
    }

    @Test
    public void secretAlbumsListOpensAnAlbum() {
        login();
        // The private list answers one album, 55, and a totalCount of 1, which the header shows as
        // 共1个课单; the request is a POST with pageSize 10.
        ApiServer.answer("/api/teacher/album/list/private", ok("{\"totalCount\":1,\"albumList\":[{\"id\":55,\"name\":\"Hidden album\",\"orderId\":4}]}"));
        com.welrovex.jdxk.activity.course.SecretAlbumsActivity page = start(com.welrovex.jdxk.activity.course.SecretAlbumsActivity.class,
                intent(com.welrovex.jdxk.activity.course.SecretAlbumsActivity.class));
        android.widget.AbsListView list = listWith(page, "Hidden album");
        assertTrue(shows(page, "共1个课单"));
        ApiServer.Request r = ApiServer.last("/api/teacher/album/list/private");
        assertEquals("POST", r.method);
        assertEquals("10", r.param("pageSize"));
        tapRow(list, "Hidden album");
        Intent album = started(page);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(55L, album.getLongExtra("albumId", 0));
    }

    @Test
    public void failedJoinShowsTheFallbackAndReopensTheDialog() {
        login();
        // This answer has no ok wrapper, so code 2 with no data is a failed join.
        ApiServer.answer("/api/privateAlbum/join", "{\"code\":2}");
        album("\"isPrivate\":true,\"hasJoin\":false");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_token)).setText("wrong");
        dialog.findViewById(R.id.sure).performClick();
        assertTrue(waitFor(() -> toasted("加入课单失败")));
        // Lets the failure handling finish before checking that the same dialog is showing again.
        run(500);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void boughtBroadcastHidesThePriceBar() {
        AlbumActivity page = album("\"payPrice\":1990");
        assertTrue(shows(page, "Verbs"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.price_layout).getVisibility());
        // Marks a_50 as the pending order and dispatches a result, as a finished payment would,
        // without passing through PayActivity.
        PayManager.getInstance().setPayOrderKey("a_50");
        PayManager.getInstance().dispatchPayResult();
        assertTrue(waitFor(() -> page.findViewById(R.id.price_layout).getVisibility() == View.GONE));
    }

    @Test
    public void giveOneShowsForAnUnboughtShareAndAsksAGuestToLogIn() {
        // shareFreeId 9 on an album that has not been bought shows the give-one bar.
        AlbumActivity page = album("\"payPrice\":1990,\"shareFreeId\":9");
        assertTrue(shows(page, "Verbs"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.aa_ll_give_share_root).getVisibility());
        // With no login, the tap opens LoginFirstActivity; after login(), a tap on the same page
        // opens GiveShareActivity. The login check therefore happens at tap time, not when the
        // page loads.
        page.findViewById(R.id.aa_tv_give_one).performClick();
        assertEquals(com.welrovex.jdxk.activity.user.LoginFirstActivity.class.getName(), startedName(page));
        login();
        page.findViewById(R.id.aa_tv_give_one).performClick();
        Intent give = started(page);
        assertEquals(com.welrovex.jdxk.activity.GiveShareActivity.class.getName(), give.getComponent().getClassName());
        assertEquals(9L, give.getLongExtra("shareFreeId", 0));
        assertEquals("1", give.getStringExtra("type"));
    }

    @Test
    public void courseListReversesAndOpensACourse() {
        AlbumActivity page = album("\"payPrice\":1990");
        android.widget.AbsListView list = listWith(page, "Lesson two");
        java.util.List<String> rows = rows(list);
        // Rows follow courseList order, with Lesson one first; the sort view inside the list
        // reverses them.
        assertTrue(rows.indexOf("Lesson one") < rows.indexOf("Lesson two"));
        // Some detail request asked for pageSize 20; firstRequestWith fails the test if none did.
        assertEquals("20", firstRequestWith("/api/album/detail", "pageSize", "20").param("pageSize"));
        list.findViewById(R.id.hacl_tv_sort).performClick();
        java.util.List<String> reversed = rows(list);
        assertTrue(reversed.indexOf("Lesson two") < reversed.indexOf("Lesson one"));
        tapRow(list, "Lesson two");
        Intent course = started(page);
        assertEquals(com.welrovex.jdxk.activity.course.CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(502L, course.getLongExtra("courseId", 0));
    }

    /**
     * Scans the recorded requests in order and returns the first on the path whose parameter
     * equals the value. With no match it throws an AssertionError naming the path and the pair, so
     * the failure reads clearly instead of as a null pointer.
     */
    private static ApiServer.Request firstRequestWith(String path, String name, String value) {
        for (ApiServer.Request r : ApiServer.requests()) {
            if (r.path.equals(path) && value.equals(r.param(name))) {
                return r;
            }
        }
        throw new AssertionError("no " + path + " with " + name + "=" + value);
    }

    @Test
    public void introOffersAnOnlineTrialOfTheFreeCourses() {
        AlbumActivity page = album("\"payPrice\":1990");
        // Trial course 503 from the free-courses answer shows with a 免费试学 button.
        assertTrue(shows(page, "Trial lesson", "免费试学"));
        assertEquals("50", ApiServer.last("/api/album/free/courses").param("albumId"));
        find(page, "免费试学").performClick();
        Intent trial = started(page);
        assertEquals(com.welrovex.jdxk.activity.learn.LoadingCourseActivity.class.getName(), trial.getComponent().getClassName());
        assertEquals(503L, trial.getLongExtra("courseId", 0));
        // getBooleanExtra defaults to true here, so this passes only if the intent sets getCache
        // to false.
        assertTrue(!trial.getBooleanExtra("getCache", true));
    }

    @Test
    public void retryAfterFailedFreeCoursesLoadsThem() {
        // A bare detail answer plus a failing free-courses answer (code 5) makes the load_fail
        // view appear while the album itself still loads.
        ApiServer.answer("/api/album/detail", ok("{\"album\":{\"id\":50,\"name\":\"Verbs\"," + COURSES + "}}"));
        ApiServer.answer("/api/album/desc", ok("{}"));
        ApiServer.answer("/api/album/free/courses", fail(5, "busy"));
        AlbumActivity page = start(AlbumActivity.class, intent(AlbumActivity.class).putExtra("albumId", 50L).putExtra("albumtype", 0));
        View retry = page.findViewById(R.id.load_fail);
        assertTrue(waitFor(retry::isShown));
        // The good answer is queued before the tap, so the retry's request gets it.
        ApiServer.answer("/api/album/free/courses", ok("{\"list\":[{\"id\":503,\"name\":\"Trial lesson\",\"updateTime\":4}]}"));
        retry.performClick();
        assertTrue(shows(page, "Trial lesson"));
    }

    @Test
    public void failedAlbumLoadOffersARetry() {
        // Detail fails with code 5: its msg is toasted and refresh_layout is shown for a retry.
        ApiServer.answer("/api/album/detail", fail(5, "album gone"));
        AlbumActivity page = start(AlbumActivity.class, intent(AlbumActivity.class).putExtra("albumId", 50L));
        View retry = page.findViewById(R.id.refresh_layout);
        assertTrue(waitFor(retry::isShown));
        assertTrue(toasted("album gone"));
        ApiServer.answer("/api/album/detail", ok("{\"album\":{\"id\":50,\"name\":\"Verbs\"}}"));
        retry.performClick();
        assertTrue(shows(page, "Verbs"));
    }

    @Test
    public void leavingTheAlbumStopsTheSaleCountdownOfItsCourses() {
        // One course is on sale with an end time a minute after now, so its row shows 限时免费 and a
        // running countdown.
        ApiServer.answer("/api/album/detail", ok("{\"album\":{\"id\":50,\"name\":\"Verbs\",\"courseCount\":1,\"courseList\":[{\"id\":501,"
                + "\"name\":\"Lesson one\",\"albumId\":50,\"price\":990,\"activity\":true,\"sail\":{\"endTime\":" + (System.currentTimeMillis() + 60000) + "}}]}}"));
        ApiServer.answer("/api/album/desc", ok("{}"));
        ApiServer.answer("/api/album/free/courses", ok("{\"list\":[]}"));
        ApiServer.answer("/api/album/comments", ok("{}"));
        // Built here instead of through start(), so the test drives the screen's lifecycle itself.
        org.robolectric.android.controller.ActivityController<AlbumActivity> screen = org.robolectric.Robolectric.buildActivity(AlbumActivity.class,
                intent(AlbumActivity.class).putExtra("albumId", 50L).putExtra("albumtype", 0)).setup();
        android.widget.AbsListView list = listWith(screen.get(), "限时免费");
        View countdown = null;
        // Keeps the last visible countdown view among the list's laid-out rows; the test fails if
        // none is visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            View time = list.getChildAt(i).findViewById(R.id.time);
            if (time != null && time.getVisibility() == View.VISIBLE) {
                countdown = time;
            }
        }
        assertTrue(countdown != null);
        // Waits for the comments request and then settles, so loading is over before the screen
        // closes.
        assertTrue(waitFor(() -> ApiServer.last("/api/album/comments") != null));
        run(500);
        screen.pause().stop().destroy();
        // Idles the main looper for 61 seconds, past the sale's end; the view staying VISIBLE
        // shows that no countdown update reached it after destroy.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, countdown.getVisibility());
    }
}
