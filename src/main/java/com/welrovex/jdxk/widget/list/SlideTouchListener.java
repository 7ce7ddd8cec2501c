/*
 * Carries one touch gesture from ACTION_DOWN to its end: the down point, the row under it and that
 * row's wrapper are kept in fields, and shouldIntercept shares the same down point. Moves
 * translate the touched wrapper's content through scrollContent, limited by clamp. Release decides
 * between open and close from the final offset, and animateTo settles the row there. openedView,
 * openedPosition and openedToRight record the one open row and are reported to the list through
 * onOpend and onClosed; reset drops that state with no animation or callback.
 */
package com.welrovex.jdxk.widget.list;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.welrovex.jdxk.widget.list.wrap.ItemWrapperView;

/**
 * Slides one row of a SlideOverscrollListView open to show its back view, as the list's slide
 * mode and the adapter's mode for that row allow (LEFT opens to the right and shows the left
 * back view, RIGHT the other way, BOTH either). A row that is let go past half its back view
 * opens fully, else it closes; only one row is open at a time.
 */
class SlideTouchListener implements View.OnTouchListener {
    private final SlideOverscrollListView listView;
    /**
     * Distance in px a finger must travel before a move counts as a drag.
     */
    private final int touchSlop;
    private float downX, downY;
    /**
     * List position, headers included; the header count is subtracted wherever the adapter is
     * asked.
     */
    private int downPosition = -1;
    private ItemWrapperView touchedView;
    private boolean swiping;
    private ItemWrapperView openedView;
    /**
     * Adapter position without headers, as passed to onOpend and onClosed; -1 when no row is open.
     */
    private int openedPosition = -1;
    /**
     * True when the row was opened to show the left back view, that is, with the content moved
     * right.
     */
    private boolean openedToRight;

    SlideTouchListener(SlideOverscrollListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    boolean isOpened() {
        return openedView != null;
    }

    /**
     * Slides the open row back.
     */
    void close() {
        if (openedView != null) {
            animateTo(openedView, 0);
            // onClosed is called at once, before the slide-back animation ends.
            listView.onClosed(openedPosition, openedToRight);
        }
        openedView = null;
        openedPosition = -1;
    }

    /**
     * Forgets every row state at once, as after the data changed.
     */
    void reset() {
        if (openedView != null) {
            // Jumps back with no animation and no onClosed call.
            openedView.scrollContent(0);
        }
        openedView = null;
        openedPosition = -1;
        touchedView = null;
        swiping = false;
    }

    boolean shouldIntercept(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // While a row is open, every down is claimed so that the touch can close the row
                // or drag it.
                return openedView != null;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Only a move past the slop that is more horizontal than vertical is claimed;
                // vertical moves stay with the list for scrolling.
                return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to the list whenever sliding is off or the list is
        // scrolling.
        if (!listView.isSlideEnable() || listView.isInScrolling()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                // Off any row pointToPosition gives -1, so getChildAt gets an index out of range,
                // returns null, and touchedView becomes null.
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                View child = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                touchedView = child instanceof ItemWrapperView ? (ItemWrapperView) child : null;
                // A touch anywhere but the open row closes that row and consumes the down, so the
                // touch does nothing else.
                if (openedView != null && touchedView != openedView) {
                    close();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchedView == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                // Once swiping is set it stays set, so later vertical movement does not end the
                // drag.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                }
                if (swiping) {
                    // Dragging an already open row starts from its open offset: left back width
                    // 120, opened to the right, finger moved -50, gives 70.
                    int base = touchedView == openedView ? (openedToRight ? touchedView.getLeftBackWidth()
                            : -touchedView.getRightBackWidth()) : 0;
                    touchedView.scrollContent(clamp(base + (int) dx));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!swiping || touchedView == null) {
                    return false;
                }
                swiping = false;
                int offset = touchedView.getOffset();
                // Header count removed so that the position matches the adapter index.
                int position = downPosition - listView.getHeaderViewsCount();
                // More than half the back width opens the row: with a width of 120, an offset of
                // 70 opens and 50 closes; halving is integer, so a width of 121 gives 60.
                if (offset > 0 && offset > touchedView.getLeftBackWidth() / 2) {
                    open(touchedView, position, true);
                } else if (offset < 0 && -offset > touchedView.getRightBackWidth() / 2) {
                    open(touchedView, position, false);
                } else {
                    // Only the open row goes through close(), so onClosed fires just for it; any
                    // other row simply slides back.
                    if (touchedView == openedView) {
                        close();
                    } else {
                        animateTo(touchedView, 0);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void open(ItemWrapperView view, int position, boolean toRight) {
        // Closing another open row first keeps at most one row open.
        if (openedView != null && openedView != view) {
            close();
        }
        animateTo(view, toRight ? view.getLeftBackWidth() : -view.getRightBackWidth());
        openedView = view;
        openedPosition = position;
        openedToRight = toRight;
        // Reported before the opening animation ends.
        listView.onOpend(position, toRight);
    }

    private int clamp(int offset) {
        SlideOverscrollListView.SlideMode mode = listView.getSlideMode();
        SlideAdapter adapter = listView.getSlideAdapter();
        int position = downPosition - listView.getHeaderViewsCount();
        // The adapter's mode for the row overrides the list's mode only for positions within the
        // adapter; header and footer rows use the list's mode.
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            mode = adapter.getSlideMode(position);
        }
        boolean left = mode == SlideOverscrollListView.SlideMode.LEFT || mode == SlideOverscrollListView.SlideMode.BOTH;
        boolean right = mode == SlideOverscrollListView.SlideMode.RIGHT || mode == SlideOverscrollListView.SlideMode.BOTH;
        // With mode RIGHT, an offset of +30 gives 0; with right back width 150, an offset of -200
        // gives -150.
        if (offset > 0) {
            return left ? Math.min(offset, touchedView.getLeftBackWidth()) : 0;
        }
        return right ? Math.max(offset, -touchedView.getRightBackWidth()) : 0;
    }

    private void animateTo(final ItemWrapperView view, int target) {
        long duration = listView.getAnimationTime();
        // A time of zero or less moves the row at once.
        if (duration <= 0) {
            view.scrollContent(target);
            return;
        }
        // Starts from the current offset, so a row released mid-drag moves on from where it is.
        ValueAnimator animator = ValueAnimator.ofInt(view.getOffset(), target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.scrollContent((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
