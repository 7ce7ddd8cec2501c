/*
 * A ScrollView that turns raw touches and scroll offsets into higher-level callbacks: taps,
 * ongoing scrolling, reaching the bottom, scroll-state changes and raw scroll positions.
 * onScrollChanged sets the shared scrolling flag once a single step moves more than 20 px, while a
 * fling or the end of a touch (up or cancel) clears it. onTouchEvent reads that flag to decide
 * between reporting a tap and reporting ongoing scrolling. setScrollEnable(false) makes
 * dispatchTouchEvent return false, so the view stops taking touches. Every callback is skipped
 * while its listener is null.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScorollView extends ScrollView {

    /**
     * Position of the last ACTION_DOWN, used as the origin for the 50 px tap tolerance; reset to 0
     * after a tap is reported.
     */
    float downX = 0, downY = 0;
    OnScrollOutTouchListener outTouchListener;
    OnScrollStateChangeListener scrollStateListener;
    // 底部留白高度
    float bottomOffset;
    // 滚动中
    private boolean scrolling = false;

    private int viewHeight;

    private OnScrollListener scrollListener;

    private boolean updateHeaderEnabled = true;

    private boolean scrollEnabled = true;

    public CustomScorollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            boolean result;
            // When scrolling is disabled the event is consumed without scrolling or firing any
            // callback.
            if (!scrollEnabled) { return true; }

            if (outTouchListener != null) {
                // This check runs before the up/cancel reset below, so the ACTION_UP that ends a
                // scroll reports onScrolling rather than a tap.
                if (scrolling) {
                    outTouchListener.onScrolling();
                } else if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) < 50 && Math.abs(ev.getY() - downY) < 50) {
                    outTouchListener.onTap();
                    downX = 0;
                    downY = 0;
                }
            }

            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                scrolling = false;
                if (scrollStateListener != null) {
                    scrollStateListener.onScrollStateChanged(scrolling);
                }
            }

            if (getChildCount() > 0) {
                View child = getChildAt(0);
                // Example: child height 2000, bottomOffset 100, view height 800 and scrollY 1100
                // give 1900 <= 1900, so onReachBottom fires. It is tested on every touch event, so
                // it can fire repeatedly while the user touches near the bottom.
                if (child.getMeasuredHeight() - bottomOffset <= getScrollY() + getHeight() && child.getMeasuredHeight() > viewHeight - bottomOffset) {
                    if (outTouchListener != null) {
                        outTouchListener.onReachBottom();
                    }
                }
            }

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                result = super.onTouchEvent(ev);
            } else {
                if (Math.abs(downY - ev.getY()) > 20
                        && Math.abs(downX - ev.getX()) < 50) {
                    result = super.onTouchEvent(ev);
                } else {
                    result = super.onTouchEvent(ev);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (scrollEnabled) {
                return super.dispatchTouchEvent(ev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void fling(int velocityY) {
        // A fling starts after the finger lifts, so the state is reported as not scrolling first.
        // onScrollChanged may set it again if a fling step moves more than 20 px.
        scrolling = false;
        if (scrollStateListener != null) {
            scrollStateListener.onScrollStateChanged(scrolling);
        }
        super.fling(velocityY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Steps of 20 px or less leave the flag as it is, so a slow drag does not count as
        // scrolling until one step is larger.
        if (Math.abs(t - oldt) > 20) {
            scrolling = true;
        }
        if (scrollStateListener != null) {
            scrollStateListener.onScrollStateChanged(scrolling);
        }
        // Raw offsets are forwarded only while header updates are enabled through setUpdateHeader;
        // the state listener above is notified regardless.
        if (scrollListener != null && updateHeaderEnabled) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnScrollStateChangeListener {
        void onScrollStateChanged(boolean scrolling);
    }

    public interface OnScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    public void setOnScrollStateChangeListener(OnScrollStateChangeListener listener) {
        this.scrollStateListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnScrollOutTouchListener(OnScrollOutTouchListener listener) {
        this.outTouchListener = listener;
    }

    public void setUpdateHeader(boolean enabled) {
        this.updateHeaderEnabled = enabled;
    }

    public void setScrollEnable(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public interface OnScrollOutTouchListener {
        void onTap();

        void onReachBottom();

        void onOutTouchChanged(boolean scrolling);

        void onScrolling();
    }

}
