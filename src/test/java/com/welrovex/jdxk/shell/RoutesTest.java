/*
 * Checks how the app opens from outside. A jdxk: link resolves to JumpActivity, which finishes at
 * once and starts the target screen, falling back to MainActivity for unknown, empty or malformed
 * links. A push broadcast becomes a notification that opens IndexActivity, which then forwards to
 * a web page. follow holds the resolve, start and read sequence the link tests share.
 */
package com.welrovex.jdxk.shell;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welrovex.jdxk.activity.IndexActivity;
import com.welrovex.jdxk.activity.JumpActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A5 deep links through JumpActivity; A6 a push payload shown as a notification that opens the splash. */
public class RoutesTest extends ShellTest {

    /** The screen a jdxk: link opens, as the system hands the link to the app. */
    private static Intent follow(String link) {
        // Adds CATEGORY_BROWSABLE as a browser would, so resolution goes through the same manifest
        // filter an outside link matches.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Checks that the manifest routes the link to JumpActivity, before the test starts that
        // activity directly with the same intent.
        assertEquals(JumpActivity.class.getName(), target.activityInfo.name);
        Activity jump = start(JumpActivity.class, view);
        // JumpActivity must finish during start, so the next started activity is the routed
        // screen.
        assertTrue(jump.isFinishing());
        return shadowOf(jump).getNextStartedActivity();
    }

    @Test
    public void deepLinkOpensItsScreen() {
        // Type ALBUM with id 101 and uid 7 is expected to become the albumId and jumpUid long
        // extras plus a jump flag.
        Intent album = follow("jdxk://open?type=ALBUM&id=101&uid=7");
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(101L, album.getLongExtra("albumId", -1));
        assertEquals(7L, album.getLongExtra("jumpUid", -1));
        assertTrue(album.getBooleanExtra("jump", false));
        assertTrue((album.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void unknownEmptyOrBadLinkOpensMain() {
        // Covers three fallbacks: an unrecognised type, no query at all, and a non-numeric id. The
        // link is the assertion message, so a failure names its case.
        for (String link : new String[]{"jdxk://open?type=SPACESHIP&id=1", "jdxk://open", "jdxk://open?type=COURSE&id=abc"}) {
            assertEquals(link, MainActivity.class.getName(), follow(link).getComponent().getClassName());
        }
    }

    @Test
    public void jumpWithoutLinkOpensMain() {
        Activity jump = start(JumpActivity.class, new Intent(RuntimeEnvironment.getApplication(), JumpActivity.class));
        assertTrue(jump.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(jump).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushPayloadShowsNotificationWhoseSplashOpensTheTarget() {
        // Target 0 with a targetName url and type 3 is the case expected to end in WebActivity
        // with that url. The icon url points at the stub server.
        String payload = "{\"icon\":\"" + ApiServer.url() + "/icon.png\",\"meta\":\"{\\\"title\\\":\\\"新课上线\\\",\\\"content\\\":\\\"初中数学\\\","
                + "\\\"target\\\":0,\\\"targetName\\\":\\\"http://web.example/news\\\",\\\"type\\\":3}\"}";
        Intent push = new Intent("com.igexin.sdk.action.1oiUkARkTq5neFhPtsCDS").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes());
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(manager).size() == 1));
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("新课上线", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("初中数学", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification opens the splash IndexActivity rather than the target itself. The
        // splash later forwards with the payload's url and title, so its intent carries them.
        assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity index = start(IndexActivity.class, open);
        // Moves time on by 2500 before reading what the splash started next.
        run(2500);
        Intent web = shadowOf(index).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://web.example/news", web.getStringExtra("url"));
        assertEquals("新课上线", web.getStringExtra("title"));
        assertTrue(web.getBooleanExtra("jump", false));
    }
}
