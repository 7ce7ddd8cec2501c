/*
 * Inflates each file under src/main/res/layout into a new FrameLayout of one Robolectric-built
 * AppCompatActivity, records the innermost cause of every failure, and fails once with all of them
 * listed.
 */
package com.welrovex.jdxk;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ResourcesTest extends AppTest {

    /** Every layout of the app inflates in the app's theme, with the view classes that it names and the resources it uses. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        for (String file : new File("src/main/res/layout").list()) {
            // Drops the ".xml" suffix, so "item.xml" becomes "item", the name of its R.layout
            // field.
            String name = file.substring(0, file.length() - ".xml".length());
            try {
                // A file with no matching R.layout field throws NoSuchFieldException here, and
                // that is reported like an inflation error.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), true);
            } catch (Exception | Error e) {
                Throwable cause = e;
                // Inflation errors can wrap the real error, so the loop keeps the deepest cause as
                // the reported reason.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(name + ": " + cause);
            }
        }
        // The message lists one failing layout per line, so a single run shows every broken
        // layout.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
