/*
 * Tests the Mine tab of the main screen for a logged-in user and for a guest. mineTab opens
 * MainActivity on tab 3 through the positon extra and waits until the tab's views exist. For a
 * logged-in user the tab fetches /api/student/profile, shows and stores the returned nick, fetches
 * again on a pull, and opens a different screen for each row. A guest gets the guest view and no
 * profile request, and every row except feedback sends the guest to login. Profile failures show
 * the server text or, when there is none, a re-login prompt.
 */
package com.welrovex.jdxk.user;

import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.ExchangeActivity;
import com.welrovex.jdxk.activity.FeedbackActivity;
import com.welrovex.jdxk.activity.GiveShareRecordActivity;
import com.welrovex.jdxk.activity.MessageActivity;
import com.welrovex.jdxk.activity.MyCouponsActivity;
import com.welrovex.jdxk.activity.course.SecretAlbumsActivity;
import com.welrovex.jdxk.activity.live.MineLiveListActivity;
import com.welrovex.jdxk.activity.pay.OrderListActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.SettingsActivity;
import com.welrovex.jdxk.activity.course.CollectCoursesActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.activity.user.UserInfoActivity;

import org.junit.Test;

import in.srain.cube.views.ptr.PtrFrameLayout;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MineTabTest extends UserTest {

    private static MainActivity mineTab() {
        MainActivity main = open(MainActivity.class, "positon", 3);
        // The tab's views appear only after the activity has opened, so the lookup is polled.
        assertTrue(until(() -> main.findViewById(R.id.loginOrRegiste) != null));
        return main;
    }

    /** The pull-to-refresh gesture's end: the frame hands the pull to the handler the tab set on it. */
    private static void pull(MainActivity main) throws Exception {
        PtrFrameLayout frame = main.findViewById(R.id.ptr_frame);
        // PtrFrameLayout keeps its handler in a private field, which is read by reflection so that
        // a refresh can start without simulating a drag.
        java.lang.reflect.Field field = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
        field.setAccessible(true);
        ((in.srain.cube.views.ptr.PtrHandler) field.get(frame)).onRefreshBegin(frame);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedInShowsServerProfileRefreshesOnPullAndOpensRows() throws Exception {
        login();
        // teacher_id 5 matches teacherId 5 in the answer, and with these values secret_layout is
        // expected to be visible below.
        prefs().putLong2("last_login", "teacher_id", 5);
        prefs().putString2("last_login", "name", "Cached");
        ApiServer.answer("/api/student/profile", "{\"code\":0,\"data\":{\"student\":{\"nick\":\"Server Nick\",\"credit\":12,\"monthlyStudyCount\":3,\"teacherId\":5}}}");
        MainActivity main = mineTab();
        // Once the answer arrives the server nick replaces the cached name "Cached", and it is
        // also written to the name preference.
        assertTrue(until(() -> "Server Nick".equals(text(main, R.id.name))));
        assertEquals("tok-1", ApiServer.last("/api/student/profile").headers.get("token"));
        assertEquals("12", text(main, R.id.credit));
        assertEquals("3", text(main, R.id.course_count));
        assertEquals("Server Nick", prefs().getString("last_login", "name", ""));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.secret_layout).getVisibility());

        // The request count before the pull, used to show that the pull sent a new profile
        // request.
        int before = ApiServer.requests().size();
        ApiServer.answer("/api/student/profile", "{\"code\":0,\"data\":{\"student\":{\"nick\":\"Pulled\",\"teacherId\":5}}}");
        pull(main);
        assertTrue(until(() -> "Pulled".equals(text(main, R.id.name))));
        assertTrue(ApiServer.requests().size() > before);

        // rows and screens are parallel arrays, so clicking rows[i] must start screens[i].
        int[] rows = {R.id.avatar, R.id.layout_collect, R.id.layout_bought_list, R.id.fs_layout_giveone, R.id.fs_layout_coupon,
                R.id.layout_exchange, R.id.message_layout, R.id.layout_contact, R.id.layout_setting, R.id.secret_layout, R.id.chatroom_layout};
        Class<?>[] screens = {UserInfoActivity.class, CollectCoursesActivity.class, OrderListActivity.class, GiveShareRecordActivity.class,
                MyCouponsActivity.class, ExchangeActivity.class, MessageActivity.class, FeedbackActivity.class, SettingsActivity.class,
                SecretAlbumsActivity.class, MineLiveListActivity.class};
        started(main);
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
    }

    @Test
    public void guestSeesGuestViewAndIsSentToLoginExceptForFeedback() {
        MainActivity main = mineTab();
        assertEquals("游客", text(main, R.id.name));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.loginOrRegiste).getVisibility());
        assertEquals(android.view.View.GONE, main.findViewById(R.id.secret_layout).getVisibility());
        started(main);
        // For a guest, each of these rows starts LoginFirstActivity instead of its own screen.
        for (int row : new int[]{R.id.avatar, R.id.layout_collect, R.id.layout_bought_list, R.id.fs_layout_giveone, R.id.fs_layout_coupon,
                R.id.layout_exchange, R.id.message_layout, R.id.loginOrRegiste}) {
            main.findViewById(row).performClick();
            assertEquals(LoginFirstActivity.class.getName(), started(main));
        }
        // The contact row is the exception and opens feedback directly with feedtype 1.
        main.findViewById(R.id.layout_contact).performClick();
        android.content.Intent feedback = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra("feedtype", 0));
        // A guest causes no profile request at all.
        assertEquals(null, ApiServer.last("/api/student/profile"));
    }

    @Test
    public void profileFailureShowsServerTextOrTheReLoginPrompt() {
        login();
        ApiServer.answer("/api/student/profile", "{\"code\":3,\"msg\":\"请稍后再试\"}");
        MainActivity main = mineTab();
        assertTrue(toastShown("请稍后再试"));
        ApiServer.answer("/api/student/profile", "{\"code\":3}");
        // The change-user broadcast makes the tab fetch the profile again, and this time it gets
        // code 3 without msg.
        main.sendBroadcast(new android.content.Intent("com.welrovex.jdxk.changeuser"));
        // Without msg the fallback is the re-login prompt rather than a generic failure text.
        assertTrue(toastShown("该账号已被其他设备登录，请重新登录"));
    }
}
