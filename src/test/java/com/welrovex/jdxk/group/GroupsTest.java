/*
 * Tests group browsing and the redirect for a guest, and holds helpers the other group tests
 * share. login writes token "tk1", uid 9 and the current time as refresh_token_time into the
 * "last_login" preferences. host puts one fragment into a bare FragmentActivity. until advances
 * the clock in steps until a condition holds, and row reads the visible texts of one list row. The
 * browse test checks that the first category's groups are requested and that tapping a row opens
 * that group.
 */
package com.welrovex.jdxk.group;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.activity.group.GroupsActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupsTest extends AppTest {

    static void login() {
        // The login is written to the preferences store directly rather than through the login
        // screen. Other tests then check that "tk1" is sent as the token header and that 9 becomes
        // the IM account.
        SharedPrefs.getInstance().putString2("last_login", "token", "tk1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 9L);
        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
    }

    /** A plain screen holding one fragment, as MainActivity holds its tabs. */
    static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow adds the fragment synchronously into android.R.id.content, so its views can be
        // found as soon as host returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** Lets the app's clock run on (delayed posts fire) until the condition holds, for at most ten seconds. */
    static boolean until(BooleanSupplier condition) {
        // 200 rounds of run(50) make 10000 ms of clock, the ten seconds in the comment above. The
        // check runs before each step, so a condition that already holds returns at once without
        // advancing the clock.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        // One last check after the final step, so a condition that became true during the last 50
        // ms still counts.
        return condition.getAsBoolean();
    }

    /** The texts of one list row as the list's adapter draws it (index after the header rows). */
    static List<String> row(ListView list, int index) {
        // getView with a null convertView makes the adapter build a fresh row, so the row can be
        // read even if the list has not laid it out. The header count is added because adapter
        // positions include header rows: with one header, index 0 is position 1.
        View view = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden labels
        // never appear in the result.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so callers' subList indexes count shown text only.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in layout order, so the list follows the order of
            // the row's layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void browseGroupsByCategoryAndOpenOne() {
        login();
        ApiServer.answer("/api/groups/categories", "{\"code\":0,\"data\":{\"categories\":[{\"id\":3,\"name\":\"Maths\"},{\"id\":4,\"name\":\"Art\"}]}}");
        ApiServer.answer("/api/groups/all", "{\"code\":0,\"data\":{\"data\":[{\"id\":51,\"name\":\"Group fifty\",\"count\":3,\"maxCount\":10,"
                + "\"creator\":{\"id\":2,\"name\":\"Mr Wu\"}}],\"count\":1,\"pageCount\":1}}");
        GroupsActivity a = start(GroupsActivity.class, new Intent());
        assertTrue(waitFor(() -> texts(a).contains("Group fifty")));
        assertTrue(texts(a).contains("Maths") && texts(a).contains("Art"));
        // The first category, id 3, ends up selected without a tap, and its groups are requested
        // from page 1 with pageSize 10.
        assertTrue(waitFor(() -> ApiServer.requests().stream().anyMatch(r -> r.path.equals("/api/groups/all")
                && "3".equals(r.param("categoryId")) && "1".equals(r.param("pageNo")) && "10".equals(r.param("pageSize")))));
        ListView list = a.findViewById(R.id.listview);
        // Waits until the adapter holds more than its headers and footers, so row 0 exists before
        // it is read.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
                && row(list, 0).contains("Group fifty")));
        // The position passed is the header count, the same offset row applies, so this clicks the
        // first group row.
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(51L, group.getLongExtra("groupId", 0));
    }

    @Test
    public void aGuestIsSentToLoginInsteadOfTheGroups() {
        // After clearLoginInfo, tapping add_group in RecentGroupFragment opens LoginFirstActivity
        // instead of the group screens.
        AppConfig.getInstance().clearLoginInfo();
        FragmentActivity host = host(new RecentGroupFragment());
        host.findViewById(R.id.add_group).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginFirstActivity.class.getName(), next.getComponent().getClassName());
    }
}
