/*
 * Robolectric tests for gifting a free copy, the share dialog and popups, and the WeChat login and
 * bind callback. Each test answers the server endpoints it needs through ApiServer, then checks
 * the parameters the screens sent, the toasts shown and the intents started. No sharing client is
 * installed unless a test installs one, so most share taps end in a not-installed toast, which the
 * tests assert. The view helpers reach private View fields by reflection to press the dialogs'
 * buttons.
 */
package com.welrovex.jdxk.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.StatusCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.GiveShareActivity;
import com.welrovex.jdxk.activity.GiveShareDetailActivity;
import com.welrovex.jdxk.activity.GiveShareRecordActivity;
import com.welrovex.jdxk.activity.WBShareActivity;
import com.welrovex.jdxk.activity.group.SelectGroupActivity;
import com.welrovex.jdxk.bean.OrderItemObj;
import com.welrovex.jdxk.bean.ReportDatas;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.ReportSharePopup;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.SharePopup;
import com.welrovex.jdxk.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTest {

    /**
     * Opens the gift screen for album 12 with type 1_pay. The price 1990 is expected on screen as
     * 19.90, that is, divided by 100. shareFreeId 66 must come back on the quote and present
     * requests.
     */
    private static GiveShareActivity giveAlbum() {
        OrderItemObj item = new OrderItemObj();
        item.id = 12;
        item.title = "Album A";
        item.teacherName = "Ms Li";
        item.price = 1990;
        Intent intent = new Intent().putExtra("type", "1_pay").putExtra("dec_obj", item).putExtra("shareFreeId", 66L);
        return start(GiveShareActivity.class, intent);
    }

    // J8: the quote comes from the server and may be edited; a tap on friends records the gift with the edited
    // quote, reports it, and reaches WeChat, which isn't installed here.
    @Test
    public void giveAFreeCopyToAFriend() {
        PayTest.login();
        // Both answers are set before the screen starts, since it fills the quote from the server
        // while opening.
        ApiServer.answer("/api/share/free/quote", "{\"code\":0,\"data\":{\"quote\":\"For you\",\"editable\":true}}");
        ApiServer.answer("/api/share/free/present", "{\"code\":0,\"data\":{\"id\":901}}");
        GiveShareActivity g = giveAlbum();
        EditText quote = g.findViewById(R.id.ags_et_message);
        assertTrue(waitFor(() -> "For you".equals(quote.getText().toString())));
        assertEquals("66", ApiServer.last("/api/share/free/quote").param("shareFreeId"));
        assertTrue(quote.isEnabled());
        assertTrue(texts(g).contains("Album A"));
        assertTrue(texts(g).contains("￥19.90"));
        // Editing before the tap checks that the present request takes the field's current text,
        // not the server's quote.
        quote.setText("Enjoy it");
        g.findViewById(R.id.ags_ll_weixin).performClick();
        assertTrue(waitFor(() -> "微信客户端未安装".equals(PayTest.toast())));
        ApiServer.Request present = ApiServer.last("/api/share/free/present");
        assertEquals("66", present.param("shareFreeId"));
        assertEquals("Enjoy it", present.param("quote"));
        // The gift is also reported with the item id 12 and friends as the destination.
        ApiServer.Request report = ApiServer.last("/action/activity/one2one/present");
        assertEquals("12", report.param("itemId"));
        assertEquals("friends", report.param("shareDest"));
    }

    // J8: a quote the server locks can't be edited; a failed present shows the server's message; no type closes.
    @Test
    public void giftRulesAndFailures() {
        PayTest.login();
        ApiServer.answer("/api/share/free/quote", "{\"code\":0,\"data\":{\"quote\":\"Fixed\",\"editable\":false}}");
        ApiServer.answer("/api/share/free/present", "{\"code\":5,\"msg\":\"gift used up\"}");
        GiveShareActivity g = giveAlbum();
        EditText quote = g.findViewById(R.id.ags_et_message);
        assertTrue(waitFor(() -> "Fixed".equals(quote.getText().toString())));
        // editable false leaves the quote field disabled.
        assertFalse(quote.isEnabled());
        g.findViewById(R.id.ags_ll_weixin_circle).performClick();
        assertTrue(waitFor(() -> "gift used up".equals(PayTest.toast())));
        // The moments button reports moments as the destination even though the present call
        // fails.
        assertEquals("moments", ApiServer.last("/action/activity/one2one/present").param("shareDest"));

        // With no type extra, the screen is finishing as soon as it starts.
        GiveShareActivity none = start(GiveShareActivity.class, new Intent());
        assertTrue(none.isFinishing());
    }

    // J9: the gifts I sent list; a row opens its detail, whose "continue" opens the gift screen again.
    @Test
    public void giftsSentAndTheirDetail() {
        PayTest.login();
        ApiServer.answer("/api/share/free/list", "{\"code\":0,\"data\":{\"pageCount\":1,\"count\":1,\"data\":["
                + "{\"id\":301,\"shareFreeId\":66,\"type\":1,\"name\":\"Album A\",\"target\":12,\"count\":1}]}}");
        GiveShareRecordActivity r = start(GiveShareRecordActivity.class, new Intent());
        ListView list = r.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                && PayTest.rowTexts(list, 0).contains("Album A")));
        // The list requests pages of 10.
        assertEquals("10", ApiServer.last("/api/share/free/list").param("pageSize"));
        // Header rows come before the data, so the first gift sits at getHeaderViewsCount.
        int pos = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Intent detail = shadowOf(r).getNextStartedActivity();
        // The detail is opened with the row's id, 301, not its shareFreeId.
        assertEquals(301L, detail.getLongExtra("shareId", 0));

        ApiServer.answer("/api/share/free", "{\"code\":0,\"data\":{\"id\":301,\"shareFreeId\":66,\"type\":1,"
                + "\"name\":\"Album A\",\"quote\":\"For you\",\"target\":12,\"count\":1,"
                + "\"records\":[{\"nick\":\"Wang\",\"createTime\":1}]}}");
        GiveShareDetailActivity d = start(GiveShareDetailActivity.class, detail);
        assertTrue(waitFor(() -> texts(d).contains("赠言：For you")));
        assertEquals("301", ApiServer.last("/api/share/free").param("id"));
        assertTrue(texts(d).contains("已赠出1课"));
        d.findViewById(R.id.agsd_tv_continu_share).performClick();
        Intent again = shadowOf(d).getNextStartedActivity();
        assertEquals(GiveShareActivity.class.getName(), again.getComponent().getClassName());
        // Continue reopens the gift screen with type 1_detail and the gift's shareFreeId, 66.
        assertEquals("1_detail", again.getStringExtra("type"));
        assertEquals(66L, again.getLongExtra("shareFreeId", 0));
    }

    /**
     * Returns the dialog's private contentView, the root that holds its share buttons.
     */
    private static View shareView(Object dialog) {
        return view(dialog, "contentView");
    }

    /**
     * Reflects a field declared on the dialog's own class, so a field from a superclass is not
     * found and the test fails with an AssertionError.
     */
    private static View view(Object dialog, String name) {
        try {
            Field f = dialog.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (View) f.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hosts the dialog in a bare Activity. The type selects what is shared (1 reports ALBUM, 2
     * reports COURSE), and id is the shared item's id.
     */
    private static ShareDialog share(int type, long id) {
        Activity host = Robolectric.setupActivity(Activity.class);
        ShareDialog dialog = new ShareDialog(host, type, "", "Album A", id);
        dialog.show();
        return dialog;
    }

    // J10/J11: an album shared to Weibo carries the album link and is counted; the Weibo screen stops where the
    // stand-in has no client.
    @Test
    public void shareAnAlbumToWeibo() {
        PayTest.login();
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Installing a package under this name lets the Weibo button go on to its share screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        ShareDialog dialog = share(1, 21);
        View view = shareView(dialog);
        view.findViewById(R.id.weibo).performClick();
        Intent wb = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WBShareActivity.class.getName(), wb.getComponent().getClassName());
        // The link is the share base URL plus albums/21 and userId 9. The next check requires that
        // base to point at ApiServer.
        assertEquals(AppConfig.shareBaseUrl + "albums/21?userId=9", wb.getStringExtra("action_url"));
        assertTrue(wb.getStringExtra("action_url").startsWith(ApiServer.url()));
        assertTrue(waitFor(() -> ApiServer.last("/action/share") != null));
        ApiServer.Request report = ApiServer.last("/action/share");
        assertEquals("21", report.param("id"));
        assertEquals("ALBUM", report.param("type"));
        assertEquals("9", report.param("userId"));

        WBShareActivity w = start(WBShareActivity.class, wb);
        // The Weibo screen shows its message and finishes during start.
        assertEquals("请安装微博客户端", PayTest.toast());
        assertTrue(w.isFinishing());
    }

    // J10/J11: WeChat and QQ stop where no client is installed, each with its message.
    @Test
    public void shareToWechatAndQqWithoutClients() {
        PayTest.login();
        View view = shareView(share(2, 22));
        // Each tap shows its own message, and the share report still goes out, with COURSE for
        // type 2.
        view.findViewById(R.id.weixin_friends).performClick();
        assertTrue(waitFor(() -> "微信客户端未安装".equals(PayTest.toast())));
        view.findViewById(R.id.qzone).performClick();
        assertTrue(waitFor(() -> "请安装QQ".equals(PayTest.toast())));
        assertTrue(waitFor(() -> ApiServer.last("/action/share") != null));
        assertEquals("COURSE", ApiServer.last("/action/share").param("type"));
    }

    // J11: with IM signed in, a group can be shared into one of my groups; a topic has no such row.
    @Test
    public void shareAGroupIntoMyGroups() {
        PayTest.login();
        // The group row needs IM signed in. The status is set back to UNLOGIN at the end, but only
        // when every check before it passes.
        NimCloud.changeStatus(StatusCode.LOGINED);
        View view = shareView(share(4, 41));
        assertEquals("将群分享到", ((TextView) view.findViewById(R.id.ps_tv_shareto)).getText().toString());
        view.findViewById(R.id.study_groups).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectGroupActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(41L, pick.getLongExtra("id", 0));
        assertEquals(4, pick.getIntExtra("type", 0));
        assertEquals("Album A", pick.getStringExtra("name"));

        // Type 3 hides the group row even with IM signed in.
        View topic = shareView(share(3, 5));
        assertEquals(View.GONE, topic.findViewById(R.id.study_groups).getVisibility());
        NimCloud.changeStatus(StatusCode.UNLOGIN);
    }

    // J11: the exercise report links to its own course; the clock-in rank links to its check.
    @Test
    public void shareAReportAndAClockInRank() {
        PayTest.login();
        Activity host = Robolectric.setupActivity(Activity.class);
        ReportDatas report = new ReportDatas();
        report.currentCourseId = 16;
        report.currentCourseName = "Lesson 16";
        ReportSharePopup popup = new ReportSharePopup(host, report, "my report");
        popup.show();
        // The report popup keeps its root in popupView, not contentView.
        view(popup, "popupView").findViewById(R.id.image_share_sina).performClick();
        Intent wb = shadowOf(host).getNextStartedActivity();
        assertEquals(WBShareActivity.class.getName(), wb.getComponent().getClassName());
        // The report link appends courseId 16 and shareId 9 to the report URL.
        assertEquals(AppConfig.shareReportUrl + "?courseId=16&shareId=9", wb.getStringExtra("action_url"));
        assertEquals("Lesson 16", wb.getStringExtra("title"));

        SharePopup rank = new SharePopup(host, 41, 0, "ck1", "Week rank");
        rank.show();
        shareView(rank).findViewById(R.id.weibo).performClick();
        Intent wb2 = shadowOf(host).getNextStartedActivity();
        // The rank link must end with the check id ck1; the message argument shows the actual URL
        // when it does not.
        assertTrue(wb2.getStringExtra("action_url"), wb2.getStringExtra("action_url").endsWith("#!/share/checkes/ck1/rank"));
    }

    /**
     * Hands onResp a successful auth answer with code wxcode. The state decides whether it counts
     * as this session's login or bind.
     */
    private static WXEntryActivity wechatAnswers(String state) {
        WXEntryActivity w = start(WXEntryActivity.class, new Intent());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wxcode";
        resp.state = state;
        w.onResp(resp);
        return w;
    }

    // J12: WeChat's login answer with this session's state signs in and stores the account.
    @Test
    public void wechatLoginStoresTheAccount() {
        ApiServer.answer("/api/student/oauth2/login", "{\"code\":0,\"data\":{\"token\":\"wxtk\",\"uid\":55,"
                + "\"student\":{\"nick\":\"Wang\",\"phoneNumber\":13800000000,\"wxUnionId\":\"u1\"}}}");
        // login_ plus the current session id, so the answer matches this session.
        WXEntryActivity w = wechatAnswers("login_" + AppConfig.getInstance().getSessionId());
        assertTrue(PayTest.runUntil(3000, w::isFinishing)); // closes once the account is stored
        assertEquals(55L, SharedPrefs.getInstance().getLong("last_login", "uid", -1));
        ApiServer.Request login = ApiServer.last("/api/student/oauth2/login");
        assertEquals("wxcode", login.param("code"));
        assertEquals("weixin", login.param("type"));
        assertEquals("wxtk", SharedPrefs.getInstance().getString("last_login", "token", ""));
        // The phone arrives as a JSON number and is stored as its decimal string.
        assertEquals("13800000000", SharedPrefs.getInstance().getString("last_login", "phone", ""));
        assertEquals("u1", SharedPrefs.getInstance().getString("last_login", "wxUnionId", ""));
    }

    // J12: WeChat's answer from an earlier session closes the blank screen without signing in.
    @Test
    public void wechatAnswerFromAnEarlierSessionClosesTheScreen() {
        WXEntryActivity w = wechatAnswers("login_other");
        assertTrue(w.isFinishing());
    }

    // J12: a state from another session is ignored; a failed bind shows the server's message.
    @Test
    public void wechatStateMustMatchAndBindFailureShows() {
        wechatAnswers("login_other");
        // Gives any stray login request time to go out before checking that none did.
        run(300);
        assertNull(ApiServer.last("/api/student/oauth2/login"));

        ApiServer.answer("/api/student/oauth2/bind", "{\"code\":4,\"msg\":\"already bound\"}");
        // A bind_ state with this session's id goes to the bind endpoint, whose non-zero code
        // shows the msg as a toast.
        wechatAnswers("bind_" + AppConfig.getInstance().getSessionId());
        assertTrue(waitFor(() -> "already bound".equals(PayTest.toast())));
        assertEquals("wxcode", ApiServer.last("/api/student/oauth2/bind").param("code"));
    }
}
