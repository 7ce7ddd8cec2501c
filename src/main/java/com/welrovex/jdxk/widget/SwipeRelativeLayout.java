/*
 * Watches touches in onInterceptTouchEvent and lets the children have them until a horizontal drag
 * or a second finger appears. From then on the gesture comes to onTouchEvent, which decides the
 * swipe direction on the up. Every event in both methods is also fed to a ScaleGestureDetector,
 * whose callbacks collect the pinch scale and set pinching, so a swipe is dropped when a pinch
 * took place. Only the first finger's x and y are compared against the start point.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Page holder that turns a horizontal swipe over its content into onNext (to the left) or
 * onPrevious (to the right), and a two-finger pinch (fingers closing) into onPinch. Taps and
 * vertical drags go on to the children.
 */
public class SwipeRelativeLayout extends RelativeLayout {
    /**
     * The pinch fires when the product of scale factors ends below this. Example: 0.9 then 0.85
     * give 0.765, so onPinch; 0.9 alone does not.
     */
    private static final float PINCH_SCALE = 0.8f;

    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;
    private SwipeListener swipeListener;
    private PinchListener pinchListener;
    private float downX, downY;
    private boolean swiping;
    private boolean pinching;
    private float pinchScale = 1f;

    public SwipeRelativeLayout(Context context) {
        this(context, null);
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinching = true;
                pinchScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                pinchScale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (pinchScale < PINCH_SCALE && pinchListener != null) {
                    pinchListener.onPinch();
                }
            }
        });
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setPinchListener(PinchListener pinchListener) {
        this.pinchListener = pinchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Fed every event, even before this layout takes the touch, so the detector sees the whole
        // gesture.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Each new gesture starts with both flags cleared; returning false lets the
                // children get the down.
                swiping = false;
                pinching = false;
                break;
            // A second finger takes the gesture from the children, so the pinch is handled here.
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Horizontal beyond the slop and more horizontal than vertical. Example: with slop
                // 16, dx 20 and dy 10 is taken here; dx 20 and dy 30 stays with the children.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down means the rest of the gesture comes here when no child took
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Here only the horizontal distance is checked, not the vertical one.
                if (!swiping && Math.abs(event.getX() - downX) > touchSlop) {
                    swiping = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (swiping && !pinching && swipeListener != null) {
                    float dx = event.getX() - downX;
                    // A finger moving left past the slop gives onNext, one moving right gives
                    // onPrevious; a movement within the slop calls neither.
                    if (dx < -touchSlop) {
                        swipeListener.onNext();
                    } else if (dx > touchSlop) {
                        swipeListener.onPrevious();
                    }
                }
                // Flags are cleared on the up and on a cancel, so no state carries into the next
                // gesture.
                swiping = false;
                pinching = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                pinching = false;
                return true;
        }
        return true;
    }

    public interface SwipeListener {
        void onNext();

        void onPrevious();
    }

    public interface PinchListener {
        void onPinch();
    }
}
