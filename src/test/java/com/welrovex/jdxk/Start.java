package com.welrovex.jdxk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import apistub.ApiServer;
import com.welrovex.jdxk.utils.SharedPrefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the API stand-in answers from the folder that -Djdxk.answers names, Robolectric has created the
 * Application that the manifest names, a returning guest starts the launcher screen, and each screen that it hands on to starts in
 * turn; prints which screen shows and the texts on it.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        ApiServer.load(new File(System.getProperty("jdxk.answers", "stubs/api")));
        Context app = RuntimeEnvironment.getApplication();
        // A returning guest: interests picked on an earlier run, storage allowed when the splash asked for it.
        SharedPrefs.getInstance().putInt2("last_login", "interests_state", 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        for (int i = 0; i < 5; i++) {
            run(3000);
            Activity next = next(screen);
            if (next == null) {
                break;
            }
            screen = next;
        }
        run(1000);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
