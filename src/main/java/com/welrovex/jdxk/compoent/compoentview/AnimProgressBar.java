/*
 * Moves the bar toward a target value one unit at a time. A background thread sleeps 10 ms per
 * step and posts each new value to a Handler, which applies it on the thread where the view was
 * built. A generation counter lets a newer call stop an older animation.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimProgressBar extends ProgressBar {
    public AnimProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setProgress(msg.what);
        }
    };

    private volatile int animGeneration;

    public void setMyProgress(final float f) {
        // Raising the generation makes any worker still running see a mismatch after its next
        // sleep and return; removing queued messages drops values it has already posted.
        final int gen = ++animGeneration;
        handler.removeCallbacksAndMessages(null);
        // The float is cut toward zero: at progress 30 with f = 45.7, diff is 45 - 30 = 15, giving
        // 15 steps of +1 over about 150 ms.
        final int diff = (int) f - getProgress();

        new Thread(new Runnable() {

            @Override
            public void run() {
                int temp = getProgress();
                for (int i = 0; i < Math.abs(diff); i++) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    // The check comes after the sleep, so a stale worker posts nothing more once a
                    // newer call has started.
                    if (gen != animGeneration) {
                        return;
                    }
                    temp = temp + (diff > 0 ? 1 : -1);
                    handler.sendEmptyMessage(temp);
                }
            }
        }).start();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }
}
