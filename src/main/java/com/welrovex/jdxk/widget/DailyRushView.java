/*
 * Shows a countdown to endTime for a limited daily offer, switching to a come-back-later message
 * once the offer has ended or leftCount is 0 or less. A daemon Timer ticks once a second, starting
 * one second after construction. Its task only posts a message to the Handler, so updateCountdown
 * runs on the thread that created the view, normally the UI thread. The timer is torn down in
 * onDetachedFromWindow and rebuilt in onAttachedToWindow when it has been set to null.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DailyRushView extends LinearLayout {

    private Context context;

    private long endTime;
    private int leftCount;

    private TextView descText;
    private TextView remainderText;

    private Timer timer;

    /**
     * Created with the constructing thread's Looper; it redraws the countdown for each message,
     * whatever the message's what value.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updateCountdown();
        }
    };

    private TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };

    public DailyRushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.header_index_daily_rush, this, true);
        remainderText = (TextView) view.findViewById(R.id.remainder_time);
        descText = (TextView) view.findViewById(R.id.time_desc);
        timer = new Timer(true);
        timer.schedule(refreshTask, 1000, 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            // A fresh TimerTask is needed because a TimerTask that has been cancelled cannot be
            // scheduled again.
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            };
            timer = new Timer(true);
            timer.schedule(refreshTask, 1000, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            refreshTask.cancel();
            timer.cancel();
            timer = null;
        }
        // Removes any tick already queued, so none is handled after the view is detached.
        handler.removeMessages(0);
    }

    public DailyRushView(Context context) {
        this(context, null);
    }

    private void updateCountdown() {
        // An endTime of 0 means no end time has been set yet, so ticks do nothing.
        if (endTime == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Example: 90500 ms left gives 90 seconds, since integer division drops the remainder, and
        // that is passed to formatDuration.
        remainderText.setText(CommonUtils.formatDuration(((endTime - currentTime) / 1000), true));
        // Once endTime passes, the timer is cancelled. A cancelled Timer cannot be scheduled
        // again, so this view stops ticking until it is attached to a window again.
        if (currentTime >= endTime) {
            refreshTask.cancel();
            timer.cancel();
            descText.setText("");
            remainderText.setText("下次早点来哦");
        } else if (leftCount <= 0) {
            descText.setText("");
            remainderText.setText("下次早点来哦");
        } else {
            descText.setText("距离结束");
        }
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        long currentTime = System.currentTimeMillis();
        remainderText.setText(CommonUtils.formatDuration((this.endTime - currentTime) / 1000, true));
    }

    /**
     * A count of 0 or less shows the ended message at once, even while time remains.
     */
    public void setLeftCount(int leftCount) {
        this.leftCount = leftCount;

        if (this.leftCount > 0) {
            descText.setText("距离结束");
            long currentTime = System.currentTimeMillis();
            remainderText.setText(CommonUtils.formatDuration((this.endTime - currentTime) / 1000, true));
        } else {
            descText.setText("");
            remainderText.setText("下次早点来哦");
        }
    }
}
