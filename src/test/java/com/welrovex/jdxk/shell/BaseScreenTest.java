/*
 * Checks behaviour that ChangePassActivity gets from its base class: reporting a return to the
 * foreground through "/action/enter", and handling permission results. One test walks the screen
 * through pause, stop and restart while the process importance and the
 * MyApplication.BACK_TO_FOREGROUND flag decide when a report is sent. The other two call
 * onRequestPermissionsResult directly and check the settings dialog or the CallbackRegistry
 * listener.
 */
package com.welrovex.jdxk.shell;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.user.ChangePassActivity;
import com.welrovex.jdxk.listener.ErrorListener;
import com.welrovex.jdxk.manager.CallbackRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A13: what every screen gets from BaseActivity. */
public class BaseScreenTest extends ShellTest {

    /**
     * Counts every recorded request with exactly the path "/action/enter", so the tests can assert
     * how many reports have been sent so far.
     */
    private static long enters() {
        return ApiServer.requests().stream().filter(r -> r.path.equals("/action/enter")).count();
    }

    @Test
    public void comingBackToForegroundIsReported() {
        login(42, "tok-1");
        ApiServer.answer("/action/enter", "{\"code\":0}");
        // The flag is set before setup so the first resume sends a report.
        MyApplication.BACK_TO_FOREGROUND = true;
        ActivityController<ChangePassActivity> screen = Robolectric.buildActivity(ChangePassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePassActivity.class)).setup();
        assertTrue(waitFor(() -> enters() == 1));
        assertEquals("42", ApiServer.last("/action/enter").param("userId"));
        // A pause and resume with the app still in front must not send a second report; run(300)
        // leaves time for one to appear if it would.
        screen.pause().resume();
        run(300);
        assertEquals(1, enters());
        // With the process cached, stopping the screen sets the flag again.
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        screen.pause().stop();
        assertTrue(MyApplication.BACK_TO_FOREGROUND);
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Back in the foreground, the restart sends the second report.
        screen.restart().start().resume();
        assertTrue(waitFor(() -> enters() == 2));
    }

    @Test
    public void deniedPermissionOffersTheSettings() {
        ChangePassActivity screen = start(ChangePassActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePassActivity.class));
        // A denied CAMERA result opens a dialog whose text points the user to the permission
        // settings.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.contains("权限中开启权限")));
    }

    @Test
    public void grantedPermissionIsReportedOnlyAsStarted() {
        ChangePassActivity screen = start(ChangePassActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePassActivity.class));
        List<Integer> codes = new ArrayList<>();
        ErrorListener listener = (code, path) -> codes.add(code);
        // The listener is keyed by the permission name in a shared registry, so it is removed
        // again before the assertion.
        CallbackRegistry.getInstance().addListener(Manifest.permission.RECORD_AUDIO, listener);
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        CallbackRegistry.getInstance().removeListener(Manifest.permission.RECORD_AUDIO, listener);
        // A granted result reaches the listener exactly once, with code 0.
        assertEquals(Collections.singletonList(0), codes);
    }
}
