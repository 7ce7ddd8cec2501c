/*
 * Keeps one page view as its child and swaps it whenever currentItem moves, so currentView holds
 * the page for currentItem. setPageAdapter must come first: until then nextPage and previousPage
 * return false and showPage does nothing. Horizontal drags are taken from child views in
 * onInterceptTouchEvent and finished in onTouchEvent, which share downX, downY and swiping.
 * locked, set through onChecked, stops both.
 */
package com.welrovex.jdxk.compoent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.welrovex.jdxk.compoent.adapter.ListenerPageAdapter;
import com.welrovex.jdxk.compoent.compoentview.CompoentLayout;
import com.welrovex.jdxk.compoent.listener.CheckListener;
import com.welrovex.jdxk.compoent.listener.ItemActionListener;

/**
 * Shows one course page at a time from a ListenerPageAdapter. A swipe to the left reports
 * onItemClick and a swipe to the right onItemLongClick to the ItemActionListener, which decides
 * whether to call nextPage / previousPage; each page shown is reported with onItemDrag. Every
 * callback passes this view (its id tells the pagers apart) and the current position. A page
 * locks swiping through its CheckListener while the user drags an answer on it. The page shown
 * starts its time limit and the page left pauses its own.
 */
public class CompoentLayoutView extends FrameLayout implements CheckListener {
    private static final long ANIM_DURATION = 250;

    private ListenerPageAdapter adapter;
    private ItemActionListener listener;
    private View currentView;
    private int currentItem;
    private boolean locked;
    /**
     * The platform's scaled distance a finger must move before it counts as a drag, read once per
     * view.
     */
    private final int touchSlop;
    private float downX, downY;
    private boolean swiping;

    public CompoentLayoutView(Context context) {
        this(context, null);
    }

    public CompoentLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The old page's time limit is paused before its view is dropped, and any lock it left is
     * cleared. startItem is not checked against the adapter's count.
     */
    public void setPageAdapter(ListenerPageAdapter adapter, int startItem) {
        this.adapter = adapter;
        if (currentView instanceof CompoentLayout) {
            ((CompoentLayout) currentView).pauseTimeLimit();
        }
        removeAllViews();
        currentView = null;
        locked = false;
        currentItem = startItem;
        showPage(0);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public View getCurrentView() {
        return currentView;
    }

    /**
     * Returns whether the page changed.
     */
    public boolean nextPage() {
        // With 5 pages the last index is 4, so at 4 this returns false. An empty adapter gives a
        // limit of -1 and also returns false.
        if (adapter == null || currentItem >= adapter.getCount() - 1) {
            return false;
        }
        currentItem++;
        showPage(1);
        return true;
    }

    /**
     * Returns whether the page changed.
     */
    public boolean previousPage() {
        if (adapter == null || currentItem <= 0) {
            return false;
        }
        currentItem--;
        showPage(-1);
        return true;
    }

    /**
     * direction 1 slides the new page in from the right, -1 from the left, 0 shows it at once.
     */
    private void showPage(int direction) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        View oldView = currentView;
        // The adapter gets null as the view to reuse, so every page shown is built fresh.
        currentView = adapter.getView(null, currentItem, this);
        // The new page is added before the old one is removed, so the frame is not left without a
        // child during the swap.
        addView(currentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (oldView != null) {
            removeView(oldView);
        }
        if (oldView instanceof CompoentLayout) {
            ((CompoentLayout) oldView).pauseTimeLimit();
        }
        if (currentView instanceof CompoentLayout) {
            ((CompoentLayout) currentView).refreshTimeLimit();
        }
        // Before layout the width is 0 and the page just appears. With a width of 1080 px and
        // direction 1, the page starts at x 1080 and slides to 0.
        if (direction != 0 && getWidth() > 0) {
            TranslateAnimation animation = new TranslateAnimation(direction * getWidth(), 0, 0, 0);
            animation.setDuration(ANIM_DURATION);
            currentView.startAnimation(animation);
        }
        if (listener != null) {
            // The report is posted to run after this call, and the comparison with currentItem
            // drops a stale one. Two quick nextPage calls from 2 reach 4 and report only 4.
            final int position = currentItem;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && position == currentItem) {
                        listener.onItemDrag(CompoentLayoutView.this, position);
                    }
                }
            });
        }
    }

    @Override
    public void onChecked(boolean checked) {
        // Clearing swiping means an ACTION_UP that arrives after the lock cannot fire a page
        // callback.
        locked = checked;
        if (checked) {
            swiping = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A move counts as a swipe only past the slop and more than twice as wide as tall.
                // With slop 16, dx 30 and dy 10 intercept; dx 30 and dy 20 do not.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
                    swiping = true;
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true on down keeps the rest of the gesture coming here when no child took
            // the touch.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(event.getX() - downX) > touchSlop) {
                    swiping = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Callbacks need swiping, no lock and a listener. A final offset of the slop or
                // less either way fires nothing, for example dx -10 with slop 16.
                if (swiping && !locked && listener != null) {
                    float dx = event.getX() - downX;
                    if (dx < -touchSlop) {
                        listener.onItemClick(this, currentItem);
                    } else if (dx > touchSlop) {
                        listener.onItemLongClick(this, currentItem);
                    }
                }
                swiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
