/*
 * A ViewPager whose paging can be switched off while it still watches for a two-finger pinch-in
 * gesture. With scanScroll disabled, onInterceptTouchEvent never takes touches from child pages,
 * and only ACTION_DOWN reaches the pager's own handling, so swiping does nothing. Pinch detection
 * in onTouchEvent runs either way and reports through the optional OnPinchListener.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean scanScrollEnabled = false;
    private OnPinchListener pinchListener = null;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean enabled) {
        this.scanScrollEnabled = enabled;
    }

    public void setPinchListener(OnPinchListener listener) {
        this.pinchListener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scanScrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Finger distance at the first two-finger move of the current gesture; 0 means not yet
     * recorded, and ACTION_DOWN resets it.
     */
    float pinchStartDistance;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isTouch = false;
        // ACTION_DOWN is always passed to the pager so it can track the gesture, while up and move
        // events are passed only when paging is enabled.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (scanScrollEnabled) {
                isTouch = super.onTouchEvent(ev);
            }
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pinchStartDistance = 0;
                isTouch = super.onTouchEvent(ev);
            } else {
                if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 2) {
                    float x = ev.getX(0) - ev.getX(1);
                    float y = ev.getY(0) - ev.getY(1);
                    float pinchDistance = (float) Math.sqrt(x * x + y * y);
                    if (pinchStartDistance == 0) {
                        pinchStartDistance = pinchDistance;
                    } else {
                        // Example: fingers start 200 px apart and close to 110 px, a ratio of 0.55
                        // < 0.6, so onPinchClose fires. It fires again on every later move while
                        // the ratio stays below 0.6.
                        if (pinchDistance / pinchStartDistance < 0.6) {
                            if (pinchListener != null) {
                                pinchListener.onPinchClose();
                            }
                        }
                    }
                }
                if (scanScrollEnabled) {
                    isTouch = super.onTouchEvent(ev);
                }
            }
        }

        return isTouch;
    }

    public interface OnPinchListener {
        void onPinchClose();
    }
}
