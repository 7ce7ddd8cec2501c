/*
 * Shows a time-limit bar, an alarm icon and a seconds label, and animates the bar from full to
 * empty as a course page's limit runs out. setTimeLimit stores the total and remaining seconds and
 * sizes the bar. startAlarm shakes the icon and flickers the bar for one second, then counts down
 * over the whole limit. startCountdown shrinks the bar frame by frame from the shared
 * remainingTime and totalTime fields, and calls OnLimitEndListener when time reaches zero.
 * pauseCountdown freezes the bar and returns the seconds left, which can later be passed back to
 * startCountdown; totalTime must be set first because every width and label is computed against
 * it.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class CourseLimitView extends FrameLayout {
    private ImageView alarmIcon;
    private ImageView progressView;
    private TextView limitText;
    private Context context;
    private int primaryColor = Color.parseColor("#47B3FF");
    private int warningColor = Color.parseColor("#FF6262");
    private int disabledColor = Color.parseColor("#4A4A4A");
    private int cautionColor = Color.parseColor("#F8D61C");
    private int secondaryColor = Color.parseColor("#479aff");
    /**
     * Seconds left, rewritten on each countdown frame and read by pauseCountdown and the end
     * listener.
     */
    private float remainingTime;
    /**
     * Whole-second limit used as the denominator for the bar width and as the cap for the label.
     */
    private int totalTime;
    private Animation countdownAnimation;
    private OnLimitEndListener limitEndListener;
    /**
     * Per instance: pausing this view freezes only its own frame updates until its startCountdown
     * clears it.
     */
    private boolean paused = false;
    private long coursepageId;

    public CourseLimitView(Context context) {
        this(context, null);
    }

    public CourseLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.compoent_course_limit, this, true);
        alarmIcon = (ImageView) root.findViewById(R.id.image_alarm);
        progressView = (ImageView) root.findViewById(R.id.image_progress);
        progressView.setImageDrawable(new ColorDrawable(primaryColor));
        limitText = (TextView) root.findViewById(R.id.text_limit_time);
    }

    public void setTimeLimit(int timeLimit, float currentTime, long coursepageId) {
        this.totalTime = timeLimit;
        this.remainingTime = currentTime;
        this.coursepageId = coursepageId;
        limitText.setText(timeLimit + "");
        // The bar width is the remaining fraction of the view width. For example, width 300,
        // remaining 15 and total 60 give 75 pixels. Before layout, getWidth() is 0, so the bar is
        // 0 wide.
        progressView.layout(0, 0, (int) (getWidth() * (remainingTime / totalTime)), getHeight());
    }

    public void startAlarm() {
        alarmIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_alarm));
        Animation alarmShakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_course_limit);
        Animation flickerAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // The one-second animation is cut into ten 100 ms steps that alternate two
                // colours. For example, 0.35 gives 35, step 3 is odd, so the secondary colour is
                // shown; the bar is only repainted on the main thread.
                float percentage = interpolatedTime * 100;
                int step = (int) percentage / 10;
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (step % 2 == 0) {
                        progressView.setImageDrawable(new ColorDrawable(primaryColor));
                    } else {
                        progressView.setImageDrawable(new ColorDrawable(secondaryColor));
                    }
                }
            }
        };
        flickerAnimation.setDuration(1000);
        alarmIcon.startAnimation(alarmShakeAnimation);
        startAnimation(flickerAnimation);
        flickerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Resets the bar colour shortly after the flicker ends, then starts a full-length
                // countdown from totalTime.
                progressView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setImageDrawable(new ColorDrawable(primaryColor));
                    }
                }, 10);
                startCountdown(totalTime);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Cancels any running countdown and clears this view's paused flag. It then drives the bar
     * linearly from totalSeconds to 0. The fraction still divides by totalTime, so a smaller value
     * resumes a partial bar.
     */
    public void startCountdown(float totalSeconds) {
        progressView.setImageDrawable(new ColorDrawable(primaryColor));
        limitText.setText((int) totalSeconds + "");
        alarmIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_alarm));
        if (countdownAnimation != null) {
            countdownAnimation.cancel();
        }
        paused = false;
        // Copied into a final local so the anonymous Animation can read the starting seconds.
        final float seconds = totalSeconds;
        countdownAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Frames at time 0 are skipped, so the label set above stays until the first real
                // frame; frames arriving after pauseCountdown sets the flag change nothing.
                if (!paused && interpolatedTime > 0) {
                    remainingTime = seconds * (1 - interpolatedTime);
                    // The label rounds up and never exceeds the limit. For example, seconds 60 at
                    // t 0.5 leaves 30.0, which shows 31.
                    int second = (int) (remainingTime) + 1;
                    if (second > totalTime) {
                        second = totalTime;
                    }
                    limitText.setText(second + "");
                    progressView.layout(0, 0, (int) (getWidth() * (remainingTime / totalTime)), getHeight());
                    // Flash between warning colors during the last quarter of the limit
                    if (remainingTime <= totalTime / 4) {
                        // The step advances every 0.1 s past the quarter mark. For example, total
                        // 60 gives a threshold of 15, and remaining 14.75 gives step 2, so the
                        // warning colour shows.
                        int step = (int) ((totalTime / 4f - remainingTime) * 10);
                        if (step % 2 == 0) {
                            progressView.setImageDrawable(new ColorDrawable(warningColor));
                        } else {
                            progressView.setImageDrawable(new ColorDrawable(cautionColor));
                        }
                    }
                }
            }
        };
        // The duration is in milliseconds, so 45.5 seconds gives 45500.
        countdownAnimation.setDuration((int) (1000 * totalSeconds));
        countdownAnimation.setInterpolator(new LinearInterpolator());
        // Keeps the last frame after the animation ends instead of snapping back.
        countdownAnimation.setFillAfter(true);
        countdownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end callback also runs when the animation is cancelled by pauseCountdown or
                // a restart. The remainingTime check keeps a cancel with time still left from
                // reporting the limit as over.
                if (limitEndListener != null && remainingTime <= 0) {
                    limitEndListener.onLimitEnd();
                }
                if (remainingTime == 0) {
                    progressView.setImageDrawable(new ColorDrawable(disabledColor));
                    alarmIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_alarm_timeout));
                    limitText.setText("结束");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The animation only serves as a frame clock: applyTransformation lays out the bar itself
        // rather than applying the Transformation.
        progressView.startAnimation(countdownAnimation);
    }

    public float pauseCountdown() {
        // Set before cancelling, so no late frame moves the bar or label.
        paused = true;
        if (countdownAnimation != null) {
            countdownAnimation.cancel();
            countdownAnimation.reset();
        }
        int second = (int) (remainingTime) + 1;
        if (second > totalTime) {
            second = totalTime;
        }
        limitText.setText(second + "");
        // Re-applies the bar width from the frozen remainingTime 50 ms later, after the cancelled
        // animation has finished.
        progressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.layout(0, 0, (int) (getWidth() * (remainingTime / totalTime)), getHeight());
            }
        }, 50);
        return remainingTime;
    }

    public void setOnLimitEndListener(OnLimitEndListener listener) {
        this.limitEndListener = listener;
    }

    public interface OnLimitEndListener {
        void onLimitEnd();
    }

    /**
     * Puts the view into the same finished look as a countdown that reaches zero, without running
     * one.
     */
    public void showTimeout() {
        progressView.setImageDrawable(new ColorDrawable(disabledColor));
        alarmIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_alarm_timeout));
        limitText.setText("结束");
    }

    public long getCoursepageId() {
        return coursepageId;
    }
}
