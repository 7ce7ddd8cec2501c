package com.welrovex.jdxk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import apistub.ApiServer;

/**
 * The app's start: the API stand-in answers from the folder that -Djdxk.answers names, Robolectric has created the
 * Application that the manifest names, the launcher screen starts, and each screen that it hands on to starts in
 * turn; prints which screen shows and the texts on it.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        ApiServer.load(new File(System.getProperty("jdxk.answers", "stubs/api")));
        Context app = RuntimeEnvironment.getApplication();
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
