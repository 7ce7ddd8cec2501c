/*
 * Lets a ViewPager stop claiming gestures: after setScrollable(false), onInterceptTouchEvent
 * returns false, so a drag that starts over a child is never taken from that child.
 */
package com.welrovex.jdxk.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off.
 */
public class BaseViewPager extends ViewPager {

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseViewPager(Context context) {
        super(context);
    }

    /**
     * Starts true, so the pager behaves as a plain ViewPager until setScrollable(false) is called.
     */
    private boolean scrollable = true;

    public void setScrollable(boolean enable) {
        scrollable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollable) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }
}
