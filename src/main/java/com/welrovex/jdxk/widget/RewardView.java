/*
 * Shows reward items from a RewardListAdapter as a right-aligned vertical stack that animates
 * items in one at a time and drops them after a display time. A WeakHandler on the main looper
 * delivers two messages to handleMessage. Message 0 adds the item at index with the gift_in
 * animation, and the end of that animation advances index and schedules the next message 0 after
 * inDuration. Message 1 removes at most one child older than displayDuration, judged by the add
 * time stored in its tag, and repeats every displayDuration while children remain. reset cancels
 * both messages, clears the adapter and views, and runs when the view goes GONE or leaves the
 * window.
 */
package com.welrovex.jdxk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.RewardListAdapter;
import com.welrovex.jdxk.utils.CommonUtils;

public class RewardView extends LinearLayout implements MessageCallback {
    private WeakHandlers.WeakHandler handler;

    private RewardListAdapter adapter;
    private TranslateAnimation outAnimation, inAnimation;
    private LinearLayout.LayoutParams itemLayoutParams;

    /**
     * Once this many children are shown, the oldest is animated out before the next one is added.
     */
    public int maxVisible = 3;
    /**
     * Delay in milliseconds between the end of one in-animation and the adding of the next item.
     */
    public long inDuration = 500;
    /**
     * Minimum time in milliseconds an item stays shown; it is also the period of the removal
     * check.
     */
    public long displayDuration = 3000;
    public int itemMargin = CommonUtils.dpToPx(5.0F);

    /**
     * Adapter position of the next item to add; it advances only after that item's in-animation
     * ends.
     */
    private int index;

    /**
     * True while message 0 still has items to add; start restarts the messages only when it is
     * false.
     */
    public boolean animating;

    public RewardView(@NonNull Context context) {
        super(context);
        init();
    }

    public RewardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RewardView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RewardView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.RIGHT);
        itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.topMargin = itemMargin;
        // Bound to the main looper, so handleMessage and every view change it makes run on the UI
        // thread.
        handler = new WeakHandlers.WeakHandler(Looper.getMainLooper(), this);
        inAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.gift_in);
        outAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.gift_out);
    }

    public void setRewardBaseAdapter(RewardListAdapter adapter) {
        this.adapter = adapter;
        // The adapter gets a back reference, then the view is cleared and both message chains
        // restart from index 0.
        this.adapter.setRewardView(this);
        reset();
        restartMessages();
    }

    private void reset() {
        cancelShowNext();
        cancelCheckRemove();
        index = 0;
        animating = false;

        if (adapter != null) {
            adapter.clear();
        }
        removeAllViews();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The null check covers calls that arrive before init has created the handler.
        if (visibility == GONE && handler != null) {
            reset();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }


    private void cancelShowNext() {
        handler.removeMessages(0);
    }

    private void cancelCheckRemove() {
        handler.removeMessages(1);
    }

    private void restartMessages() {
        cancelShowNext();
        cancelCheckRemove();
        // Message 0 is queued ahead of message 1 for the same time, so the first item is added
        // before the first removal check. A check that finds no children ends its chain until the
        // next restart.
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Once every adapter item has been shown, the chain stops; start later resumes
                // from the current index.
                if (index >= adapter.getCount()) {
                    animating = false;
                    cancelShowNext();
                } else {
                    animating = true;
                    // Example with maxVisible 3: adding the fourth item first animates child 0
                    // out.
                    if (getChildCount() >= maxVisible) {
                        removeWithAnimation(getChildAt(0));
                    }
                    addWithAnimation(adapter.getView(index, this));
                }
                break;

            case 1:
                if (getChildCount() > 0) {
                    int count = getChildCount();
                    for (int i = 0; i < count; i++) {
                        View v = getChildAt(i);
                        // The tag is the add time set in addWithAnimation. With displayDuration
                        // 3000, an item added 3200 ms ago is removed, while one added 2900 ms ago
                        // waits for the next check. Only the first expired child is removed per
                        // pass.
                        if (System.currentTimeMillis() - (long) v.getTag() >= displayDuration) {
                            removeWithAnimation(v);
                            break;
                        }
                    }
                    handler.sendEmptyMessageDelayed(1, displayDuration);
                } else {
                    cancelCheckRemove();
                }
                break;
        }
    }

    private void removeWithAnimation(final View view) {
        // A fresh animation is used per removal because each one carries a listener bound to its
        // own view.
        final Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.gift_out);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is removed only after the out-animation ends, so getChildCount still
                // counts it until then.
                removeView(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(outAnimation);
    }

    public void start() {
        if (!animating) {
            restartMessages();
        }
    }

    private void addWithAnimation(final View view) {
        // Add time read by message 1 to decide when the item expires.
        view.setTag(System.currentTimeMillis());
        addView(view, itemLayoutParams);
        invalidate();
        // The shared inAnimation gets a new listener on each add, replacing the previous one.
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the view was removed, for example by reset, before the animation ended, index
                // does not advance and no next message is sent.
                if (view.getParent() != RewardView.this) {
                    return;
                }
                index++;
                handler.sendEmptyMessageDelayed(0, inDuration);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(inAnimation);
    }
}
