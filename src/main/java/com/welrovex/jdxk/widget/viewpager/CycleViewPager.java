/*
 * Fragment that shows caller-supplied page views in a BaseViewPager, with one indicator dot per
 * real page and optional timed auto-scroll. In loop mode the list carries an extra filler page at
 * each end. onPageSelected maps the leading filler to the last real page and the trailing filler
 * to the first, and the idle scroll state then jumps there without animation, which makes the
 * pager wrap. Auto-scroll is a chain: autoScrollRunnable sends message scrollWhat, and the handler
 * advances one page and reposts the runnable. Touches and scroll states cancel the runnable and
 * repost it. onCreateView must run before setViewsAt or setAutoScroll, which use the views and
 * handler it creates.
 */
package com.welrovex.jdxk.widget.viewpager;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;

import java.util.ArrayList;
import java.util.List;

public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    private BaseViewPager viewPager;
    private TextView[] indicators;
    private LinearLayout indicatorLayout;
    private FrameLayout fragmentLayout;
    private BaseViewPager nestedViewPager;
    private PageShownListener pageListener;

    /**
     * The adapter's contents, including both fillers in loop mode; setViewsAt refills it.
     */
    private List<View> views = new ArrayList<View>();
    private WeakHandlerHolder.WeakContextHandler autoScrollHandler;
    private CyclePagerAdapter adapter;

    /**
     * Delay in milliseconds before each repost of autoScrollRunnable fires.
     */
    private int intervalMillis = 8000;

    /**
     * Adapter index of the last selected page. In loop mode with three or more entries,
     * onPageSelected never leaves it on a filler, so it runs from 1 to size - 2.
     */
    private int currentPosition = 0;

    // true while the user touches or drags the pager
    private boolean userTouching = false;
    /**
     * When true, the first and last list entries are fillers and get no dot.
     */
    private boolean infiniteLoop = false;
    private boolean autoScrolling = false;
    /**
     * The what code of the step message; the handler ignores any other code.
     */
    private int scrollWhat = 100;

    /**
     * Sends a step only while the activity is alive and auto-scroll is on. While the user touches,
     * nothing is rescheduled; the idle state, ACTION_UP or ACTION_CANCEL posts it again.
     */
    final Runnable autoScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null && !getActivity().isFinishing() && autoScrolling) {

                if (!userTouching) {
                    autoScrollHandler.sendEmptyMessage(scrollWhat);
                } else {
                    autoScrollHandler.removeCallbacks(autoScrollRunnable);
                }

            }
        }
    };
    private LinearLayout defaultBgLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View res = LayoutInflater.from(getActivity()).inflate(R.layout.cycleviewpager_viewpager_fragment, null);

        viewPager = (BaseViewPager) res.findViewById(R.id.viewPager);

        viewPager.setOnTouchListener(this);
        indicatorLayout = (LinearLayout) res.findViewById(R.id.viewpagerIndicatorLayout);
        fragmentLayout = (FrameLayout) res.findViewById(R.id.viewPagerFragmentLayout);
        defaultBgLayout = (LinearLayout) res.findViewById(R.id.viewPagerDefaultBg);

        // Built through Handler's no-argument constructor, so it runs on the looper of the thread
        // that calls onCreateView.
        autoScrollHandler = new WeakHandlerHolder.WeakContextHandler(getActivity()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == scrollWhat) {
                    // With no pages, the step returns before reposting, so auto-scroll stays
                    // stopped until a touch release or an idle scroll state posts the runnable
                    // again.
                    if (views.size() == 0) {
                        return;
                    }

                    if (!userTouching) {
                        int lastPage = views.size() + 1;

                        // Wraps by index: with 5 entries (3 real pages and 2 fillers) and
                        // currentPosition 3, nextPage is 4, the trailing filler. onPageSelected
                        // maps that to 1, and the idle state jumps there without animation.
                        int nextPage = (currentPosition + 1) % views.size();
                        viewPager.setCurrentItem(nextPage, true);
                        if (nextPage == lastPage) {
                            viewPager.setCurrentItem(1, false);
                        }
                    }

                    // Removing before posting leaves exactly one runnable pending right after each
                    // step. The animated move's SETTLING and IDLE states also cancel the runnable
                    // and post it again.
                    autoScrollHandler.removeCallbacks(autoScrollRunnable);
                    autoScrollHandler.postDelayed(autoScrollRunnable,
                            intervalMillis);

                }

            }

        };

        return res;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every queued step and runnable so the chain ends with the fragment.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler = null;
        }
    }

    public void setViews(List<View> viewList) {
        setViewsAt(viewList, 0);
    }

    /**
     * Copies the list. A null or empty list clears the pages but leaves the dots as they
     * were. Call setInfiniteLoop (or setAutoScroll(true)) first, because the dot count and start
     * page depend on it. In loop mode the list needs at least its two fillers. A position out of
     * range becomes 0, and in loop mode it shifts by 1 past the leading filler.
     */
    public void setViewsAt(List<View> viewList, int position) {
        views.clear();
        if (viewList == null || viewList.size() == 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        for (View view : viewList) {
            views.add(view);
        }
        int length = viewList.size();

        // One dot per entry, or two fewer in loop mode: 5 entries give 3 dots.
        indicators = new TextView[length];

        if (infiniteLoop) {
            length -= 2;
            indicators = new TextView[length];
        }

        indicatorLayout.removeAllViews();

        // 添加指示点
        for (int i = 0; i < indicators.length; i++) {
            // Falls back to MyApplication's application context when the fragment has no activity.
            View indicatorLayout = LayoutInflater.from(getActivity() == null ? MyApplication.getInstance().getApplication()
                    : getActivity().getApplicationContext()).inflate(R.layout.cycleviewpager_indicator, null);
            indicators[i] = (TextView) indicatorLayout.findViewById(R.id.indicator);
            this.indicatorLayout.addView(indicatorLayout);
        }

        // A new adapter on each call, so setAdapter makes the pager rebuild all pages from views.
        adapter = new CyclePagerAdapter();

        // indicator highlight
        updateIndicators(0);

        // Keeps up to three pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);

        // length is the real page count here: in loop mode with 5 entries, a start of 2 passes the
        // check and becomes adapter index 3, while a start of 3 falls back to 0 and becomes 1.
        if (position < 0 || position >= length) {
            position = 0;
        }
        if (infiniteLoop) {
            position = position + 1;
        }

        viewPager.setCurrentItem(position);

        // Hidden once a non-empty list is shown; a later empty list does not show it again.
        defaultBgLayout.setVisibility(View.GONE);
    }

    public void setInfiniteLoop(boolean isInfiniteLoop) {
        this.infiniteLoop = isInfiniteLoop;
    }

    /**
     * Turning this on also forces loop mode and starts the chain, and it needs autoScrollHandler
     * from onCreateView. Turning it off only stops the runnable from sending further steps.
     */
    public void setAutoScroll(boolean isAutoScroll) {
        this.autoScrolling = isAutoScroll;

        if (isAutoScroll) {
            this.infiniteLoop = true;
            autoScrollHandler.postDelayed(autoScrollRunnable, intervalMillis);
        }
    }

    /**
     * Rebuilds every page, because getItemPosition always returns POSITION_NONE.
     */
    public void refreshPages() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Auto-scroll's own animated moves also report SETTLING, so userTouching is true during
        // them as well as during user drags.
        switch (state) {
            case ViewPager.SCROLL_STATE_SETTLING:
                userTouching = true;
                autoScrollHandler.removeCallbacks(autoScrollRunnable);
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                userTouching = true;
                autoScrollHandler.removeCallbacks(autoScrollRunnable);
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                if (nestedViewPager != null) {
                    nestedViewPager.setScrollable(true);
                }
                // Jumps without animation from a filler to the real page chosen in onPageSelected;
                // on a real page it changes nothing visible.
                viewPager.setCurrentItem(currentPosition, false);

                if (pageListener != null && currentPosition < views.size()) {
                    pageListener.onPageShown(views.get(currentPosition), currentPosition);
                }

                userTouching = false;
                // Resumes after every settle, whether the move came from the user or from
                // auto-scroll.
                autoScrollHandler.postDelayed(autoScrollRunnable, intervalMillis);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // 当页面被选中回调
    @Override
    public void onPageSelected(int position) {
        // 循环模式下首尾各多加了一页：先确定真实位置，指示点下标再减1
        int bottomPosition = views.size() - 1;
        currentPosition = position;
        if (infiniteLoop) {
            // With 5 entries, position 0 gives currentPosition 3 and dot 2, position 4 gives
            // currentPosition 1 and dot 0, and position 2 stays 2 with dot 1.
            if (position == 0) {
                currentPosition = (--bottomPosition);
            } else {
                if (position == bottomPosition) {
                    currentPosition = 1;
                }
            }
            position = currentPosition - 1;
        }
        updateIndicators(position);
    }

    /**
     * Clears every dot, then highlights one; an index past the last dot leaves all of them
     * unselected.
     */
    private void updateIndicators(int selected) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(R.drawable.cycleviewpager_indicator_circle_unselected);
        }
        if (indicators.length > selected) {
            indicators[selected].setBackgroundResource(R.drawable.cycleviewpager_indicator_circle_selected);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the pager's own swipe handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            userTouching = true;
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            userTouching = false;
            autoScrollHandler.postDelayed(autoScrollRunnable, intervalMillis);
        }
        return false;
    }

    /**
     * Serves the views list directly as pages, so the count includes the fillers.
     */
    private class CyclePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = attachPage(container, position);
            return view;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // detaches the page from any previous parent before adding it
        public View attachPage(ViewGroup container, int position) {
            // addView throws IllegalStateException for a child that already has a parent, so a
            // view still held elsewhere must be detached first.
            View rootView = views.get(position);
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            container.addView(rootView);
            return rootView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-add all pages.
            return POSITION_NONE;
        }
    }
}
