/*
 * Forwards a click to onThrottledClick only if more than 1000 ms have passed since the last
 * forwarded one; blocked clicks don't restart the window.
 */
package com.welrovex.jdxk.listener;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - mLastClickTime > 1000) {
            mLastClickTime = currentTime;
            onThrottledClick(v);
        }
    }

    public abstract void onThrottledClick(View v);
}
