/*
 * Stand-in for a view-animation utility library (kept under the obfuscated name the app calls),
 * written for this project from the app's calls; it hands the work on to View's own translation
 * and scale.
 */
package com.c.c;

import android.view.View;

public class a_2 {
    /** The view's vertical translation. */
    public static float a(View view) {
        return view.getTranslationY();
    }

    /** Sets the horizontal scale. */
    public static void b(View view, float scaleX) {
        view.setScaleX(scaleX);
    }

    /** Sets the vertical scale. */
    public static void c(View view, float scaleY) {
        view.setScaleY(scaleY);
    }

    /** Sets the vertical translation. */
    public static void e(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
