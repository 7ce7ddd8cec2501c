/*
 * Shows the timing strip for the matching puzzle from a layout resource: a running time, a
 * short-lived penalty message and the best participant's name and time. As a TimerListener,
 * onStart updates the running time and onStop flashes the penalty for one second. setBest fills in
 * or hides the best-result row.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.listener.TimerListener;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxk.utils.CommonUtils;

/**
 * 类功能：连线题计时
 *
 */
public class QuestionLinkPageTimerView extends RelativeLayout implements TimerListener {

    /**
     * The running time is split across two views, with whole seconds plus a dot in this one and a
     * single tenths digit in lastTimeText.
     */
    private TextView timeText;
    private TextView lastTimeText;
    private TextView backTimeText;
    private TextView errorText;
    private TextView bestNameText;
    private TextView bestTimeText;

    public QuestionLinkPageTimerView(Context context) {
        this(context, null);
    }

    public QuestionLinkPageTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionLinkPageTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_question_link_page_timer, this, true);
        timeText = (TextView) rootView.findViewById(R.id.text_time);
        lastTimeText = (TextView) rootView.findViewById(R.id.text_time_last);
        backTimeText = (TextView) rootView.findViewById(R.id.text_time_back);
        errorText = (TextView) rootView.findViewById(R.id.text_error);
        bestNameText = (TextView) rootView.findViewById(R.id.text_best_name);
        bestTimeText = (TextView) rootView.findViewById(R.id.text_best_time);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_chatroom_reward);
        // setCompoundDrawables draws a drawable only within the bounds already set on it, so the
        // reward icon gets an explicit 12 dp square and sits 5 dp to the left of the name.
        drawable.setBounds(0, 0, CommonUtils.dpToPx(12), CommonUtils.dpToPx(12));
        bestNameText.setCompoundDrawablePadding(CommonUtils.dpToPx(5));
        bestNameText.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onStart(long current) {
        // The value is truncated to tenths, so 12345 ms shows "12." and "3".
        long seconds = current / 1000;
        long ms = current % 1000 / 100;
        timeText.setText(seconds + ".");
        lastTimeText.setText(ms + "");
    }

    /**
     * Kept in a field so onStop can cancel the pending hide; a second penalty within one second
     * then keeps the message up for a full second after the latest one.
     */
    private Runnable hideErrorTask = new Runnable() {
        @Override
        public void run() {
            errorText.setVisibility(INVISIBLE);
        }
    };

    @Override
    public void onStop(long current) {
        removeCallbacks(hideErrorTask);
        // The penalty keeps its full milliseconds, so 1500 ms shows "+1.500" and 2000 ms shows
        // just "+2" before the suffix.
        long seconds = current / 1000;
        long ms = current % 1000;
        String str;
        if (ms > 0) {
            str = seconds + "." + ms;
        } else {
            str = seconds + "";
        }
        errorText.setText("+" + str + "秒 答错惩罚");
        errorText.setVisibility(VISIBLE);
        postDelayed(hideErrorTask, 1000);
    }

    public void setBest(PostLinkQuestionAnswerData.QuestionLinkPartcipant best) {
        // A null participant hides the row with INVISIBLE, so the row keeps its space in the
        // layout.
        if (null == best) {
            bestNameText.setVisibility(INVISIBLE);
            bestTimeText.setVisibility(INVISIBLE);
        } else {
            bestNameText.setVisibility(VISIBLE);
            bestTimeText.setVisibility(VISIBLE);
            bestNameText.setText(best.nick);
            bestTimeText.setText(formatDuration(best.duration));
        }
    }

    /**
     * 格式化最快情况的时间展示，不显示最后一位数
     */
    private String formatDuration(long duration) {
        // For example, 12345 ms gives seconds 12 and ms 3, so the result is "12.3''"; only a
        // negative duration makes ms negative and falls to the ".0''" branch.
        long seconds = duration / 1000;
        long ms = duration % 1000 / 100;
        return ms >= 0 ? seconds + "." + ms + "''" : seconds + ".0''";
    }
}
