/*
 * Drives the main activity under Robolectric, with the stub API server loaded from stubs/api. It
 * checks which fragment fills the main container as bottom-bar children are clicked, and that a
 * position extra picks the starting tab. It also checks that the new-version badge follows a
 * broadcast and a settings visit, and that a first back press only shows a toast. Each test builds
 * its own activity through main, and shownTab reads the result back from the fragment manager.
 */
package com.welrovex.jdxk.shell;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.fragment.BoughtFragment;
import com.welrovex.jdxk.fragment.RecentGroupFragment;
import com.welrovex.jdxk.fragment.RecommendFragment;
import com.welrovex.jdxk.fragment.SettingsFragment;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A7: the main screen's four tabs, its badges and back. */
public class MainScreenTest extends ShellTest {

    /**
     * Loads the stub answers before the activity starts, because the main screen may send requests
     * during creation. A null intent falls back to a plain launch of MainActivity.
     */
    private static MainActivity main(Intent intent) throws Exception {
        ApiServer.load(new File("stubs/api"));
        return start(MainActivity.class, intent == null ? new Intent(RuntimeEnvironment.getApplication(), MainActivity.class) : intent);
    }

    /**
     * Returns the class of the first visible fragment whose container id is layout_main, or null
     * when none is visible. Hidden tabs that stay in the manager therefore don't count.
     */
    private static Class<?> shownTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getId() == R.id.layout_main) {
                return fragment.getClass();
            }
        }
        return null;
    }

    @Test
    public void tabsSwitchAndShow() throws Exception {
        MainActivity main = main(null);
        assertEquals(RecommendFragment.class, shownTab(main));
        LinearLayout bar = (LinearLayout) main.findViewById(R.id.bottom_bar);
        Class<?>[] tabs = {BoughtFragment.class, RecentGroupFragment.class, SettingsFragment.class, RecommendFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // (i + 1) % 4 clicks children 1, 2, 3 and then 0, so the last step wraps back to the
            // first tab. The tabs array lists the expected fragment in that same order.
            bar.getChildAt((i + 1) % 4).performClick();
            run(100);
            assertEquals(tabs[i], shownTab(main));
        }
        // Reopens the fourth tab and expects the text 游客 among the screen's texts. The assertion
        // message prints every text, so a failure shows what appeared instead.
        bar.getChildAt(3).performClick();
        run(100);
        assertTrue(texts(main).toString(), texts(main).contains("游客"));
    }

    @Test
    public void positonExtraOpensThatTab() throws Exception {
        MainActivity main = main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("positon", 1));
        run(100);
        assertEquals(BoughtFragment.class, shownTab(main));
    }

    @Test
    public void badgesFollowBroadcastsAndBoughtUpdates() throws Exception {
        MainActivity main = main(null);
        View version = main.findViewById(R.id.newversion);
        assertFalse(version.getVisibility() == View.VISIBLE);
        // Seeds new_version_name before the broadcast. After the fourth tab is opened,
        // last_show_version is expected to hold this same 9.0.
        SharedPrefs.getInstance().putString2("last_login", "new_version_name", "9.0");
        main.sendBroadcast(new Intent("com.welrovex.jdxk.hasnewversion"));
        run(100);
        assertEquals(View.VISIBLE, version.getVisibility());
        ((LinearLayout) main.findViewById(R.id.bottom_bar)).getChildAt(3).performClick();
        // There is no run call between the click and this check, so the badge must hide within the
        // click itself.
        assertEquals(View.GONE, version.getVisibility());
        assertEquals("9.0", SharedPrefs.getInstance().getString("last_login", "last_show_version", ""));
    }

    @Test
    public void firstBackAsksForASecond() throws Exception {
        MainActivity main = main(null);
        // Calls onKeyDown directly rather than dispatching the event, so only the activity's own
        // back handling is exercised. One press must warn with a toast and leave the activity
        // running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
