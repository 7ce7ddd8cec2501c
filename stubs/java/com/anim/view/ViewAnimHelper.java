/*
 * Stand-in for a view-animation utility library, written for this project from the app's calls; it
 * hands the work on to View's own translation and alpha.
 */
package com.anim.view;

import android.view.View;

public class ViewAnimHelper {
    public static float getTranslationY(View view) {
        return view.getTranslationY();
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
