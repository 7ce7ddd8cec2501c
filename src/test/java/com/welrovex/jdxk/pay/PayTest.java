/*
 * Tests the purchase screens: ordering, paying, payment results, coupons, tips, payment feedback
 * and order history. Helpers save a login in shared preferences and start screens with the extras
 * each one reads. Other helpers read back what the user sees: toasts, the loading dialog's text
 * through reflection, and row texts built straight from list adapters. Each test sets the JSON
 * that ApiServer returns per path before starting a screen, then advances the app's clock until
 * the expected view or request appears. PayTask's paid answer is set statically, so tests set it
 * as needed and it is reset after each one.
 */
package com.welrovex.jdxk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.FeedbackActivity;
import com.welrovex.jdxk.activity.GiveShareActivity;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.StartRemindActivity;
import com.welrovex.jdxk.activity.SelectCouponActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.pay.OrderListActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.activity.pay.PayingActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.bean.OrderItemObj;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends AppTest {

    /**
     * Album order reply used by loadedAlbumOrder. Fees are in cents, so totalFee 1990 shows as
     * ￥19.90 and the coupon price 500 shows as -￥5.
     */
    private static final String ORDER = "{\"code\":0,\"data\":{\"orderId\":77,\"totalFee\":1990,\"type\":1,"
            + "\"obj\":{\"title\":\"Album A\",\"teacherName\":\"Ms Li\",\"count\":3},"
            + "\"coupon\":{\"id\":5,\"title\":\"C5\",\"price\":500}}}";

    @After
    public void unpaid() {
        // setAnswerPaid holds a static answer, so turning it off after every test keeps one test's
        // paid answer from reaching the next test.
        PayTask.setAnswerPaid(false);
    }

    static void login() {
        // Saves a login under last_login: token tk1, which order requests carry as their token
        // header, uid 9, and the current time as refresh_token_time.
        SharedPrefs.getInstance().putString2("last_login", "token", "tk1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 9L);
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
    }

    /** The message the screen's loading dialog shows (showToast puts its text there). */
    static String tip(Activity activity) {
        try {
            Class<?> type = activity.getClass();
            // Walks up from the runtime class until a class declares loadingDialog itself, because
            // getDeclaredField sees only fields declared on that exact class. Some class in the
            // chain must declare the field.
            while (!hasField(type, "loadingDialog")) {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField("loadingDialog");
            field.setAccessible(true);
            Object dialog = field.get(activity);
            // The popupWindow field is read from PopupDialogBase, so the loadingDialog object must
            // be that class or a subclass of it.
            Field popup = Class.forName("com.welrovex.jdxk.widget.group.PopupDialogBase").getDeclaredField("popupWindow");
            popup.setAccessible(true);
            android.widget.PopupWindow window = (android.widget.PopupWindow) popup.get(dialog);
            return ((TextView) window.getContentView().findViewById(R.id.loading_text)).getText().toString();
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a failed assertion, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            // Blocks the test thread in real time, unlike run, which advances the app's clock
            // instead.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class<?> type, String name) {
        // Looks at declared fields only, not inherited ones, which lets tip find the exact class
        // that owns the field.
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    static String toast() {
        // Only the most recent toast is returned, so a check passes only while its message is
        // still the latest one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the app's clock on until the condition holds, for at most ms. */
    static boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        // Checks the condition before each 200 ms step of app clock and once more at the end. With
        // ms 2000 that gives ten steps and eleven checks; with ms 0 only the final check runs.
        for (long t = 0; t < ms; t += 200) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(200);
        }
        return condition.getAsBoolean();
    }

    private static PayActivity pay(int type, long id) {
        // PayActivity reads the item id, the order type and a teacher name. In these tests, type 1
        // with id 12 yields the key a_12 and type 2 with id 31 yields c_31.
        Intent intent = new Intent().putExtra("id", id).putExtra("type", type).putExtra("teacherName", "Ms Li");
        return start(PayActivity.class, intent);
    }

    private static PayActivity loadedAlbumOrder() {
        login();
        // Loads album 12 with the ORDER reply and waits until the name view is filled, so callers
        // start from an order that is already shown.
        ApiServer.answer("/api/student/order", ORDER);
        PayActivity a = pay(1, 12);
        assertTrue(waitFor(() -> ((TextView) a.findViewById(R.id.name)).getText().length() > 0));
        return a;
    }

    private static PayingActivity paying(int payType, int type, String key) {
        // Builds the extras PayingActivity reads: a pay string, pay state 1, the pay method (2 is
        // answered by PayTask and 1 by WXPayEntryActivity in these tests), the order type, the key
        // that PayManager marks as paid, order 77 and its price in yuan.
        Intent intent = new Intent().putExtra("json", "pay=1").putExtra("paystate", 1).putExtra("payType", payType)
                .putExtra("type", type).putExtra("key", key).putExtra("orderId", "77").putExtra("title", "Album A")
                .putExtra("teacherName", "Ms Li").putExtra("price", 19.9d);
        return start(PayingActivity.class, intent);
    }

    /** The name on a list row (rows from the adapter: the list lays out only those on screen). */
    private static String row(ListView list, int i) {
        // The adapter counts header views first, so row i is at the header count plus i.
        int pos = list.getHeaderViewsCount() + i;
        // Passing a null convertView makes the adapter build a fresh row, so rows that are off
        // screen can be read too.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.name)).getText().toString();
    }

    /** The texts on row i of a list, made by its adapter. */
    static List<String> rowTexts(ListView list, int i) {
        int pos = list.getHeaderViewsCount() + i;
        List<String> out = new java.util.ArrayList<>();
        // Gathers every non-empty text of the freshly built row, in depth-first layout order.
        collect(list.getAdapter().getView(pos, null, list), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Empty texts are skipped, so blank views never appear in the result. EditText is a
        // TextView, so typed text is included too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // Recurses into containers, so texts nested at any depth are collected.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String title(PayingActivity p) {
        return ((TextView) p.findViewById(R.id.text_title)).getText().toString();
    }

    private static String order(int payState) {
        // Minimal reply for the paying screen's polling. The tests below show that payState 1
        // keeps the screen waiting, 2 shows success, and 3 and 4 show the failure view.
        return "{\"code\":0,\"data\":{\"order\":{\"payState\":" + payState + ",\"type\":1}}}";
    }

    // J1: the order shows, Alipay and the suggested coupon go to getPayInfo; the flow stops where the empty
    // AesCrypto key can't open the pay parameters, so no payment screen starts.
    @Test
    public void buyAlbumShowsOrderAndAsksPayInfoWithCoupon() {
        PayActivity a = loadedAlbumOrder();
        List<String> texts = texts(a);
        assertTrue(texts.toString(), texts.contains("Album A") && texts.contains("Ms Li") && texts.contains("￥19.90"));
        // 1990 minus the 500 coupon leaves 1490, which shows as the 14.90 subtotal.
        assertTrue(texts.toString(), texts.contains("-￥5") && texts.contains("小计：¥ 14.90"));
        ApiServer.Request order = ApiServer.last("/api/student/order");
        assertEquals("1", order.param("type"));
        assertEquals("12", order.param("id"));
        // The token saved by login is sent along as a header.
        assertEquals("tk1", order.headers.get("token"));

        ApiServer.answer("/api/pay/getPayInfo", "{\"code\":0,\"data\":{\"data\":\"c2VjcmV0\"}}");
        // Choosing the Alipay row before paying is what makes the request carry payType 2.
        a.findViewById(R.id.layout_ali).performClick();
        a.findViewById(R.id.pay).performClick();
        // Waits with peek so that the started Intent is still queued for getNextStartedActivity
        // below.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        ApiServer.Request info = ApiServer.last("/api/pay/getPayInfo");
        assertEquals("2", info.param("payType"));
        assertEquals("77", info.param("orderId"));
        assertEquals("5", info.param("couponId"));
        // AesCrypto's empty key opens nothing: the payment screen gets no pay parameters.
        Intent paying = shadowOf(a).getNextStartedActivity();
        assertEquals(PayingActivity.class.getName(), paying.getComponent().getClassName());
        assertNull(paying.getStringExtra("json"));
        // The key joins a letter for the type with the item id: type 1 and id 12 give a_12.
        assertEquals("a_12", paying.getStringExtra("key"));
        assertEquals("77", paying.getStringExtra("orderId"));
        assertEquals(2, paying.getIntExtra("payType", 0));
        // The price extra is the full 19.90, not the subtotal left after the coupon.
        assertEquals(19.9d, paying.getDoubleExtra("price", 0), 0.001);
    }

    // J1 + J8: a live order shows its live block; with a free copy to give, "give" opens the gift screen.
    @Test
    public void liveOrderOffersAFreeCopy() {
        login();
        ApiServer.answer("/api/student/order", "{\"code\":0,\"data\":{\"orderId\":78,\"totalFee\":990,\"type\":5,"
                + "\"shareFreeId\":66,\"obj\":{\"title\":\"Live L\",\"teacherName\":\"Mr Wu\"}}}");
        PayActivity a = pay(5, 50);
        assertTrue(waitFor(() -> texts(a).contains("Live L")));
        // The live order's totalFee of 990 shows as ￥9.90 in the live block.
        assertEquals("￥9.90", ((TextView) a.findViewById(R.id.alo_tv_live_price)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ap_give_share_root).getVisibility());
        a.findViewById(R.id.ap_tv_giveone).performClick();
        Intent give = shadowOf(a).getNextStartedActivity();
        assertEquals(GiveShareActivity.class.getName(), give.getComponent().getClassName());
        // The gift screen gets the order type 5 with a _pay suffix, the shareFreeId 66 from the
        // reply, and the item object for id 50.
        assertEquals("5_pay", give.getStringExtra("type"));
        assertEquals(66L, give.getLongExtra("shareFreeId", 0));
        assertEquals(50L, ((OrderItemObj) give.getSerializableExtra("dec_obj")).id);
        // The click report is waited for rather than checked at once.
        assertTrue(waitFor(() -> ApiServer.last("/action/activity/one2one/click") != null));
        assertEquals("live", ApiServer.last("/action/activity/one2one/click").param("itemType"));
    }

    // J1 checks: no method chosen, WeChat not installed; neither asks for pay info.
    @Test
    public void payNeedsAMethodAndWechatInstalled() {
        PayActivity a = loadedAlbumOrder();
        a.findViewById(R.id.pay).performClick();
        // With no method chosen, the message shows in the loading dialog, not as a toast.
        waitFor(() -> "请选择支付方式".equals(tip(a)));
        assertEquals("请选择支付方式", tip(a));
        pause(1100); // the pay button takes one tap a second, by the wall clock
        // After the wall-clock pause the second tap counts. WeChat is not installed under test, so
        // this tap is refused as well.
        a.findViewById(R.id.layout_weichat).performClick();
        a.findViewById(R.id.pay).performClick();
        waitFor(() -> "微信客户端未安装".equals(tip(a)));
        assertEquals("微信客户端未安装", tip(a));
        // Neither refused tap sent a pay info request.
        assertNull(ApiServer.last("/api/pay/getPayInfo"));
    }

    // J1 codes 6 (and 2): owned; the key is marked paid and the buynew broadcast goes out.
    @Test
    public void orderCodeSixCountsAsOwned() {
        login();
        // Code 6 is treated as already owned, and it counts as a purchase.
        ApiServer.answer("/api/student/order", "{\"code\":6,\"msg\":\"owned\"}");
        PayActivity a = pay(2, 31);
        assertTrue(waitFor(() -> "购买成功".equals(toast())));
        // Marking the item paid can come after the toast, so the clock is run for up to 2000 ms.
        assertTrue(runUntil(2000, () -> PayManager.getInstance().isPaid("c_31")));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked; the item id 31 travels in it as courseId.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.welrovex.jdxk.buynewcourse", last.getAction());
        assertEquals(31L, last.getLongExtra("courseId", 0));
        assertTrue(a.isFinishing());
    }

    // J1 failures: another code shows the server's message and closes; -1000 closes; logged out goes to login.
    @Test
    public void orderFailuresAndLoginCheck() {
        login();
        ApiServer.answer("/api/student/order", "{\"code\":3,\"msg\":\"sold out\"}");
        PayActivity a = pay(1, 12);
        assertTrue(waitFor(() -> "sold out".equals(toast())));
        assertTrue(runUntil(1000, a::isFinishing));

        ApiServer.answer("/api/student/order", "{\"code\":-1000,\"msg\":\"\"}");
        PayActivity b = pay(1, 12);
        assertTrue(waitFor(b::isFinishing));

        // Clearing the token logs the user out.
        SharedPrefs.getInstance().putString2("last_login", "token", "");
        // Dropping the recorded requests lets the check below see only what the logged-out screen
        // sends, not the two orders made above.
        ApiServer.reset();
        PayActivity c = pay(1, 12);
        // The login check runs while the screen starts, so the screen is already closing before
        // any clock runs.
        assertTrue(c.isFinishing());
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // 300 ms of clock lets a request go out if one would.
        run(300);
        assertTrue(ApiServer.requests().stream().noneMatch(r -> r.path.equals("/api/student/order")));
    }

    // J2: Alipay answers paid (the test's own call), the screen polls the order until payState 2 and shows success.
    @Test
    public void alipayPaidPollsOrderUntilPaid() {
        login();
        PayTask.setAnswerPaid(true);
        ApiServer.answer("/api/student/order", order(1));
        PayingActivity p = paying(2, 2, "c_3");
        // Polling starts without any tap, and it asks for the order by orderId with GET.
        assertTrue(waitFor(() -> ApiServer.last("/api/student/order") != null));
        assertEquals("77", ApiServer.last("/api/student/order").param("orderId"));
        assertEquals("GET", ApiServer.last("/api/student/order").method);
        // Switching the reply to payState 2 in the middle of polling ends the wait; the 5000 ms
        // bound leaves room for several later polls.
        ApiServer.answer("/api/student/order", order(2));
        assertTrue(runUntil(5000, () -> title(p).equals("支付成功")));
        assertEquals(View.GONE, p.findViewById(R.id.layout_paying).getVisibility());
        assertEquals("开始学习", ((TextView) p.findViewById(R.id.study)).getText().toString());
        assertTrue(PayManager.getInstance().isPaid("c_3"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.welrovex.jdxk.buynewcourse", sent.get(sent.size() - 1).getAction());
    }

    private static void wechatAnswers(int errCode) {
        // Starts the entry screen and hands it a pay response directly; the screen has to close
        // after handling the response.
        WXPayEntryActivity w = start(WXPayEntryActivity.class, new Intent());
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        w.onResp(resp);
        assertTrue(w.isFinishing());
    }

    // J2: a paid live is marked bought only when the user goes on, here to set a reminder.
    @Test
    public void paidLiveWaitsForTheRemindTap() {
        login();
        // The start time is one day ahead (86,400,000 ms), so the live has not begun yet; it ends
        // one hour later.
        long start = System.currentTimeMillis() + 24 * 3600_000L;
        ApiServer.answer("/api/live", "{\"code\":0,\"data\":{\"pubLiveDetailResult\":{\"groupId\":50,\"name\":\"Live talk\",\"startTime\":" + start
                + ",\"endTime\":" + (start + 3600_000L) + ",\"price\":1200,\"description\":\"[]\",\"creatorId\":2,\"adminIdList\":[]}}}");
        // The live detail screen is opened and loaded before the live is paid for.
        Activity live = start(LiveDetailActivity.class, new Intent().putExtra("liveId", 50L));
        assertTrue(waitFor(() -> texts(live).contains("Live talk")));
        PayTask.setAnswerPaid(true);
        ApiServer.answer("/api/student/order", order(2));
        PayingActivity p = paying(2, 5, "l_50");
        assertTrue(waitFor(() -> title(p).equals("支付成功")));
        assertFalse(PayManager.getInstance().isPaid("l_50"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.apr_tv_remind).getVisibility());
        p.findViewById(R.id.apr_tv_remind).performClick();
        assertEquals(StartRemindActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // The remind tap marks l_50 as paid, sends the buynewlive broadcast and closes the screen.
        assertTrue(PayManager.getInstance().isPaid("l_50"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.welrovex.jdxk.buynewlive", sent.get(sent.size() - 1).getAction());
        assertTrue(p.isFinishing());
    }

    // J2: WeChat's pay answer starts the polling (success still comes from the order's payState); its error
    // answer shows the failure view.
    @Test
    public void wechatPayAnswers() {
        login();
        ApiServer.answer("/api/student/order", order(2));
        PayingActivity p = paying(1, 1, "a_12");
        // With payType 1 the screen does not poll by itself: 300 ms pass without any order
        // request.
        run(300);
        assertNull(ApiServer.last("/api/student/order"));
        wechatAnswers(BaseResp.ErrCode.ERR_OK);
        assertTrue(runUntil(3000, () -> title(p).equals("支付成功")));
        assertEquals("77", ApiServer.last("/api/student/order").param("orderId"));
        assertTrue(PayManager.getInstance().isPaid("a_12"));

        // A second paying screen with another key checks the error answer.
        PayingActivity q = paying(1, 1, "a_13");
        wechatAnswers(BaseResp.ErrCode.ERR_COMM);
        // The failure title shows at once, without running the clock.
        assertEquals("支付失败", title(q));
    }

    // J2: a paid group order offers to enter the group; payState 3 shows the failure view; Alipay cancelled
    // closes the screen.
    @Test
    public void groupPaidFailedAndCancelled() {
        login();
        PayTask.setAnswerPaid(true);
        ApiServer.answer("/api/student/order", order(2));
        PayingActivity g = paying(2, 3, "g_4");
        assertTrue(waitFor(() -> title(g).equals("支付成功")));
        // A group purchase offers to enter the group instead of starting to study.
        assertEquals("进入群组", ((TextView) g.findViewById(R.id.text_success)).getText().toString());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.welrovex.jdxk.buynewgroup", sent.get(sent.size() - 1).getAction());
        // The group id 4 matches the number in the key g_4.
        assertEquals(4L, sent.get(sent.size() - 1).getLongExtra("groupId", 0));

        ApiServer.answer("/api/student/order", order(3));
        PayingActivity p = paying(2, 3, "g_4");
        assertTrue(waitFor(() -> title(p).equals("支付失败")));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layout_failed).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.layout_paying).getVisibility());
        // The failed state turns the pay button into a retry button.
        assertEquals("重新支付", ((TextView) p.findViewById(R.id.pay)).getText().toString());

        // An unpaid Alipay answer is taken as cancelled, and the screen closes.
        PayTask.setAnswerPaid(false);
        PayingActivity q = paying(2, 3, "g_4");
        assertTrue(waitFor(q::isFinishing));
    }

    // J2: an order answered failed (payState 4) shows the failure view.
    @Test
    public void failedOrderShowsTheFailureView() {
        login();
        PayTask.setAnswerPaid(true);
        ApiServer.answer("/api/student/order", order(4));
        PayingActivity p = paying(2, 1, "a_12");
        // Up to 3000 ms of clock allows for the polls before the failure shows.
        assertTrue(runUntil(3000, () -> title(p).equals("支付失败")));
        assertEquals(View.VISIBLE, p.findViewById(R.id.layout_failed).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.layout_paying).getVisibility());
    }

    // J2: after ten unsettled answers a dialog offers to wait on or to contact us; waiting on polls again.
    @Test
    public void tenUnsettledAnswersOfferToWaitOn() {
        login();
        PayTask.setAnswerPaid(true);
        ApiServer.answer("/api/student/order", order(1));
        PayingActivity p = paying(2, 1, "a_12");
        // Each poll with payState 1 leaves the order unsettled, so up to 30000 ms of clock is run
        // in 200 ms steps until the dialog shows.
        assertTrue(runUntil(30000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("联系客服", ((TextView) dialog.findViewById(R.id.cancle)).getText().toString());
        // Running 3000 ms more while the dialog shows and still counting exactly 10 order requests
        // proves that polling stops while the dialog waits for an answer.
        run(3000);
        assertEquals(10, ApiServer.requests().stream().filter(r -> r.path.equals("/api/student/order")).count());
        ApiServer.answer("/api/student/order", order(2));
        // Tapping to wait on closes the dialog and resumes polling, which is now answered with
        // payState 2.
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(runUntil(3000, () -> title(p).equals("支付成功")));
    }

    // J2 + J6: while waiting, "contact us" opens the payment feedback with the order.
    @Test
    public void contactUsWhileWaiting() {
        login();
        PayTask.setAnswerPaid(true);
        ApiServer.answer("/api/student/order", order(1));
        PayingActivity p = paying(2, 1, "a_12");
        assertTrue(waitFor(() -> ApiServer.last("/api/student/order") != null));
        // While the order is unsettled, the remind button stays hidden and neither the study text
        // nor the retry text shows.
        assertEquals(View.GONE, p.findViewById(R.id.apr_tv_remind).getVisibility());
        assertFalse(texts(p).toString(), texts(p).contains("开始学习") || texts(p).contains("重新支付"));
        p.findViewById(R.id.contact).performClick();
        Intent feedback = shadowOf(p).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("77", feedback.getStringExtra("orderId"));
        assertEquals("Album A", feedback.getStringExtra("title"));
        // feedtype 0 is the same value the feedback test below starts its form with.
        assertEquals(0, feedback.getIntExtra("feedtype", -1));
        // Opening the feedback also closes the paying screen.
        assertTrue(p.isFinishing());
    }

    // J3: the coupon row opens the picker with the current coupon, a tap returns the coupon and the subtotal follows.
    @Test
    public void pickACouponChangesSubtotal() {
        PayActivity a = loadedAlbumOrder();
        a.findViewById(R.id.ap_rl_coupon_root).performClick();
        // The picker is started for a result and carries the current coupon 5 and the item 12.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectCouponActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(5L, pick.getLongExtra("couponId", 0));
        assertEquals(12L, pick.getLongExtra("itemId", 0));

        ApiServer.answer("/api/coupon/select", "{\"code\":0,\"data\":{\"couponResultList\":["
                + "{\"id\":5,\"title\":\"C5\",\"price\":500},{\"id\":6,\"title\":\"C12\",\"price\":1200}]}}");
        SelectCouponActivity s = start(SelectCouponActivity.class, pick);
        ListView list = s.findViewById(R.id.listview);
        // Waits until the adapter holds the headers plus both coupons.
        assertTrue(waitFor(() -> list.getAdapter().getCount() >= 2 + list.getHeaderViewsCount()));
        assertEquals("1", ApiServer.last("/api/coupon/select").param("type"));
        assertEquals("12", ApiServer.last("/api/coupon/select").param("itemId"));
        // Row 1 is C12, with price 1200.
        int pos = list.getHeaderViewsCount() + 1;
        // The id argument here is the position, not the adapter's item id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        assertTrue(s.isFinishing());
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Hands the picker's result back to the pay screen as its activity result.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        // 1990 minus 1200 leaves 790, which shows as 7.90.
        assertTrue(texts(a).toString(), texts(a).contains("小计：¥ 7.90"));
    }

    // J5: the reward presets come from the server; a preset and Alipay create the reward order, then ask pay info.
    @Test
    public void tipATeacherWithAPreset() {
        login();
        ApiServer.answer("/api/student/order/reward/union", "{\"code\":0,\"data\":{\"configs\":[200,500],"
                + "\"name\":\"Lesson 1\",\"teacherName\":\"Ms Li\"}}");
        ApiServer.answer("/api/student/order", "{\"code\":0,\"data\":{\"orderId\":88,\"totalFee\":500,\"type\":4}}");
        // getPayInfo answers with an error, so the flow stops at its toast once both requests have
        // been sent.
        ApiServer.answer("/api/pay/getPayInfo", "{\"code\":3,\"msg\":\"pay closed\"}");
        RewardPayActivity r = start(RewardPayActivity.class, new Intent().putExtra("id", 40L).putExtra("rewardType", 4));
        assertTrue(waitFor(() -> texts(r).contains("Lesson 1")));
        assertEquals("40", ApiServer.last("/api/student/order/reward/union").param("id"));
        assertEquals("4", ApiServer.last("/api/student/order/reward/union").param("type"));
        assertEquals("5 元", ((TextView) r.findViewById(R.id.reward_amount2)).getText().toString());
        assertEquals("8 元", ((TextView) r.findViewById(R.id.reward_amount3)).getText().toString());
        r.findViewById(R.id.reward_amount2).performClick();
        r.findViewById(R.id.layout_ali).performClick();
        r.findViewById(R.id.pay).performClick();
        assertTrue(waitFor(() -> "pay closed".equals(toast())));
        ApiServer.Request order = ApiServer.last("/api/student/order");
        assertEquals("4", order.param("type"));
        assertEquals("40", order.param("id"));
        // The chosen 5 yuan preset is sent as 500, in cents, together with the reward type 4 and
        // item id 40.
        assertEquals("500", order.param("reward"));
        assertEquals("88", ApiServer.last("/api/pay/getPayInfo").param("orderId"));
    }

    // J5 failures: presets that fail to load offer a retry with the message; an order answered -1000 closes.
    @Test
    public void tipFailures() {
        login();
        ApiServer.answer("/api/student/order/reward/union", "{\"code\":2,\"msg\":\"no teacher\"}");
        RewardPayActivity r = start(RewardPayActivity.class, new Intent().putExtra("id", 40L));
        assertTrue(waitFor(() -> "no teacher".equals(toast())));
        // A failed preset load leaves the retry layout visible as well as showing the toast.
        assertEquals(View.VISIBLE, r.findViewById(R.id.refresh_layout).getVisibility());

        // Paying after the failure still sends the order request, and -1000 closes the screen
        // before any pay info is asked for.
        ApiServer.answer("/api/student/order", "{\"code\":-1000}");
        r.findViewById(R.id.pay).performClick();
        assertTrue(waitFor(r::isFinishing));
        assertNull(ApiServer.last("/api/pay/getPayInfo"));
    }

    // J5 check: a custom amount must be 1 to 200 yuan with at most two decimals before OK takes it.
    @Test
    public void customTipAmountRules() {
        login();
        // The reply carries no configs, and the first preset still reads 1 元.
        ApiServer.answer("/api/student/order/reward/union", "{\"code\":0,\"data\":{\"name\":\"Lesson 1\"}}");
        RewardPayActivity r = start(RewardPayActivity.class, new Intent().putExtra("id", 40L));
        assertTrue(waitFor(() -> texts(r).contains("Lesson 1")));
        assertEquals("1 元", ((TextView) r.findViewById(R.id.reward_amount1)).getText().toString());
        // The sixth amount opens the dialog for a custom amount.
        r.findViewById(R.id.reward_amount6).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editText);
        View ok = dialog.findViewById(R.id.ok);
        // OK follows the text as it changes: 250 is over 200, 0.5 is under 1, 12.345 has three
        // decimals, and only 12.5 makes OK clickable.
        edit.setText("250");
        assertFalse(ok.isClickable());
        edit.setText("0.5");
        assertFalse(ok.isClickable());
        edit.setText("12.345");
        assertFalse(ok.isClickable());
        edit.setText("12.5");
        assertTrue(ok.isClickable());
        ok.performClick();
        // The accepted amount replaces the sixth preset's label.
        assertEquals("12.5 元", ((TextView) r.findViewById(R.id.reward_amount6)).getText().toString());
    }

    // J5 check: with nothing typed yet, OK takes no amount.
    @Test
    public void customTipStartsWithoutAnAmount() {
        login();
        ApiServer.answer("/api/student/order/reward/union", "{\"code\":0,\"data\":{\"name\":\"Lesson 1\"}}");
        RewardPayActivity r = start(RewardPayActivity.class, new Intent().putExtra("id", 40L));
        assertTrue(waitFor(() -> texts(r).contains("Lesson 1")));
        r.findViewById(R.id.reward_amount6).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.ok).isClickable());
    }

    // J6: the payment problem form comes filled with the order; an empty text is refused; the server's
    // failure message shows; success sends type 0 with the order id.
    @Test
    public void reportAPaymentProblem() {
        login();
        // A saved phone number prefills the contact field.
        SharedPrefs.getInstance().putString2("last_login", "phone", "13800000000");
        Intent intent = new Intent().putExtra("title", "Album A").putExtra("price", "19.9").putExtra("orderId", "77")
                .putExtra("payType", 1).putExtra("feedtype", 0);
        FeedbackActivity f = start(FeedbackActivity.class, intent);
        EditText text = f.findViewById(R.id.question_description);
        // The description comes prefilled with the order number from the extras.
        assertTrue(text.getText().toString().contains("订单号: 77"));
        assertEquals("13800000000", ((EditText) f.findViewById(R.id.phone)).getText().toString());
        text.setText("");
        // An empty description is refused with a toast at once, before any request.
        f.findViewById(R.id.commit).performClick();
        assertEquals("请输入问题描述", toast());

        text.setText("paid twice");
        ApiServer.answer("/api/feedback", "{\"code\":1,\"msg\":\"busy\"}");
        f.findViewById(R.id.commit).performClick();
        // A server failure shows its message in the loading dialog.
        assertTrue(waitFor(() -> "busy".equals(tip(f))));

        ApiServer.answer("/api/feedback", "{\"code\":0}");
        f.findViewById(R.id.commit).performClick();
        // The expected success text keeps its trailing space, because the match is exact.
        assertTrue(waitFor(() -> "反馈成功 ".equals(tip(f))));
        ApiServer.Request sent = ApiServer.last("/api/feedback");
        // type 0 and objId 77 match the feedtype and orderId extras the form started with.
        assertEquals("0", sent.param("type"));
        assertEquals("77", sent.param("objId"));
        assertEquals("paid twice", sent.param("msg"));
        assertEquals("13800000000", sent.param("contact"));
        // The screen closes within 1000 ms of app clock after success.
        assertTrue(runUntil(1000, f::isFinishing));
    }

    // J7: purchase history pages by lastId; a package order opens its entrance page.
    @Test
    public void purchaseHistoryOpensEachOrder() {
        login();
        ApiServer.answer("/api/student/order/list", "{\"code\":0,\"data\":{\"orderList\":["
                + "{\"lastId\":501,\"type\":1,\"itemId\":12,\"name\":\"Album A\",\"totalPay\":1990},"
                + "{\"lastId\":500,\"type\":8,\"itemId\":70,\"name\":\"Pack P\",\"totalPay\":0}]}}");
        OrderListActivity o = start(OrderListActivity.class, new Intent());
        ListView list = o.findViewById(R.id.listview);
        assertTrue(waitFor(() -> texts(o).contains("Pack P")));
        assertEquals("Album A", row(list, 0));
        assertEquals("Pack P", row(list, 1));
        List<ApiServer.Request> pages = ApiServer.requests();
        // Keeps only the history requests, in the order they were sent.
        pages.removeIf(r -> !r.path.equals("/api/student/order/list"));
        // The first page starts from lastId 0 with a page size of 10.
        assertEquals("0", pages.get(0).param("lastId"));
        assertEquals("10", pages.get(0).param("pageSize"));
        // a next page, when the list asks for one, goes on from the last order's lastId
        pages.stream().skip(1).forEach(r -> assertEquals("500", r.param("lastId")));
        // Row 1 is Pack P, of type 8, which opens the entrance page with its itemId 70 as
        // packageId.
        int pos = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Intent open = shadowOf(o).getNextStartedActivity();
        assertEquals(TryStudyEntrenceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(70L, open.getLongExtra("packageId", 0));
        assertTrue(open.getBooleanExtra("fromOrder", false));
    }

    // J7: a history page that fails shows the server's message.
    @Test
    public void purchaseHistoryFailureShowsTheMessage() {
        login();
        ApiServer.answer("/api/student/order/list", "{\"code\":3,\"msg\":\"busy\"}");
        OrderListActivity o = start(OrderListActivity.class, new Intent());
        // The failure message shows in the loading dialog, not as a toast.
        assertTrue(waitFor(() -> "busy".equals(tip(o))));
    }
}
