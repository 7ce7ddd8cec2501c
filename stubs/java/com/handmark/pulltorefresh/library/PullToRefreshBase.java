/*
 * Stand-in for the Android-PullToRefresh view library, written for this project from the app's
 * calls; a plain working pull-to-refresh: pulling the list down from its top past a threshold
 * shows a refreshing header and calls the listener, and j() ends the refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A header above a scrolling view T; pulling T down from its top refreshes. */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** Which pulls refresh. */
    public enum Mode {
        /**
         * The library's Mode also has PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY; this stub knows
         * only these two, so pulls from the end of the list never refresh.
         */
        DISABLED, PULL_FROM_START
    }

    /** Told when a pull asks for a refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2f;
    private final T refreshableView;
    private final TextView headerView;
    private final int touchSlop;
    private final int refreshThreshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean scrollingWhileRefreshingEnabled;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release threshold is a fixed 64 dp here, where the library takes it from the
        // measured size of its header layout.
        refreshThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                context.getResources().getDisplayMetrics());
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText("\u4e0b\u62c9\u5237\u65b0");
        headerView.setVisibility(GONE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes the scrolling view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode pullMode) {
        mode = pullMode == null ? Mode.DISABLED : pullMode;
    }

    public void setMode(o pullMode) {
        setMode(pullMode == o.PULL_FROM_START ? Mode.PULL_FROM_START : Mode.DISABLED);
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshingEnabled = enabled;
    }

    /** Ends the refresh and hides the header. */
    public void j() {
        refreshing = false;
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.height = height;
        headerView.setLayoutParams(params);
        headerView.setVisibility(height > 0 ? VISIBLE : GONE);
    }

    private boolean isReadyForPull() {
        if (refreshableView instanceof AbsListView) {
            AbsListView list = (AbsListView) refreshableView;
            if (list.getChildCount() == 0) {
                return true;
            }
            return list.getFirstVisiblePosition() == 0
                    && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        return refreshableView.getScrollY() == 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && event.getY() - initialY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                }
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return !scrollingWhileRefreshingEnabled;
        }
        if (mode == Mode.DISABLED) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE: {
                int pulled = (int) Math.max(0, (event.getY() - initialY) / FRICTION);
                beingDragged = true;
                headerView.setText(pulled >= refreshThreshold ? "\u677e\u5f00\u5237\u65b0" : "\u4e0b\u62c9\u5237\u65b0");
                // The pull is shown by growing the header's height and snaps back at once on
                // release, where the library scrolls the whole layout and animates the return.
                setHeaderHeight(pulled);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int pulled = (int) Math.max(0, (event.getY() - initialY) / FRICTION);
                beingDragged = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= refreshThreshold) {
                    refreshing = true;
                    headerView.setText("\u6b63\u5728\u5237\u65b0...");
                    setHeaderHeight(refreshThreshold);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    setHeaderHeight(0);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
