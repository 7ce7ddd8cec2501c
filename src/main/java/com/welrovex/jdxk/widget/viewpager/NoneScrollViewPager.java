/*
 * Keeps a locked flag; while it is set, both touch hooks return false before ViewPager sees the
 * event, so a drag can neither start nor continue a swipe.
 */
package com.welrovex.jdxk.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages can be locked against swiping; setCurrentItem still changes the page.
 */
public class NoneScrollViewPager extends ViewPager {
    private boolean locked;

    public NoneScrollViewPager(Context context) {
        super(context);
    }

    public NoneScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves the touch stream to the child page views, so their own taps and
        // scrolling go on while the pager is locked.
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }
}
