/*
 * Progress bar that moves toward a target value on a background thread. setMyProgress works out
 * the step from the current progress and hands it to a ProgressRunnable.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimProgressBar extends ProgressBar {

    Handler handler = new ProgressHandler(this);

    public AnimProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyProgress(float progress) {
        // The cast truncates the target, so 42.9 against a current 40 gives an offset of 2; a
        // lower target gives a negative offset.
        int offset = (int) progress - getProgress();
        new Thread(new ProgressRunnable(this, offset)).start();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }
}
