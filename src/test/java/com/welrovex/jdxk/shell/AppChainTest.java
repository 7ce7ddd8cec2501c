package com.welrovex.jdxk.shell;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.welrovex.jdxk.CrashHandler;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.tinker.MyResultService;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1 the Application chain, A2 crash capture, A12 the hot-fix patch. */
public class AppChainTest extends ShellTest {

    @Test
    public void applicationChainInstallsItsParts() {
        assertNotNull(MyApplication.getInstance());
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance().getApplication());
        assertTrue(TinkerInstaller.isInstalled());
        assertEquals(MyResultService.class, TinkerInstaller.getResultServiceClass());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    /** The handler writes the log, then ends the process; the test runs the writing part. */
    @Test
    public void crashIsWrittenToTheLogFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(saveCrash());
        File[] logs = new File(FileUtils.getLogDir(), "Unhandled").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: boom in test"));
    }

    /** With no external storage nothing is written, and the default handler is left to run. */
    @Test
    public void crashWithoutStorageIsLeftToTheDefaultHandler() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(saveCrash());
    }

    /** Installs the crash handler, keeps the test's own default handler, and saves a crash. */
    private static boolean saveCrash() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.getInstance().install();
        Thread.setDefaultUncaughtExceptionHandler(before);
        Method save = CrashHandler.class.getDeclaredMethod("saveCrashLog", Throwable.class);
        save.setAccessible(true);
        return (Boolean) save.invoke(CrashHandler.getInstance(), new IllegalStateException("boom in test"));
    }

    /** The start of the installed result service, or null. */
    private static Intent outcome() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && MyResultService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
    }

    @Test
    public void hotfixPatchIsDownloadedAppliedAndItsVersionKept() throws Exception {
        ApiServer.load(new File("stubs/api"));
        String url = ApiServer.url() + "/patch/7.apk";
        ApiServer.answer("/api/app/android/hotfix", "{\"code\":0,\"data\":{\"url\":\"" + url + "\",\"version\":7,\"force\":0}}");
        ApiServer.answer("/patch/7.apk", "patch-bytes");
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        File patch = new File(SharePatchFileUtil.getPatchDirectory(RuntimeEnvironment.getApplication()), CommonUtils.md5(url));
        assertTrue(waitFor(() -> outcome() != null));
        assertEquals("-1", ApiServer.last("/api/app/android/hotfix").param("version"));
        assertEquals("patch-bytes", new String(Files.readAllBytes(patch.toPath()), StandardCharsets.UTF_8));

        // the system runs the result service with the outcome that the patch call handed it
        Robolectric.buildService(MyResultService.class, outcome()).create().startCommand(0, 1);
        assertFalse(patch.exists());
        assertEquals(7, SharedPrefs.getInstance().getInt2("patch_version", "patch_version_name", -1));
        // a restart is asked for: with the app in front it waits for the screen to go off
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
        assertFalse(main.isFinishing());
    }
}
