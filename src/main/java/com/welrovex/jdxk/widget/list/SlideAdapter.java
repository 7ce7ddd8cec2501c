/*
 * Base adapter for rows that slide sideways. It holds a slide mode and left and right actions that
 * SlideOverscrollListView copies in through the package-private setters whenever it is given this
 * adapter. It builds each row's ItemWrapperView from those actions and the three widths a subclass
 * reports for that position.
 */
package com.welrovex.jdxk.widget.list;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.welrovex.jdxk.widget.list.wrap.ItemWrapperView;

public abstract class SlideAdapter extends BaseAdapter {
    public SlideAdapter(Activity activity) {
        this.activity = activity;

        slideMode = SlideOverscrollListView.SlideMode.getDefault();
        leftAction = SlideOverscrollListView.SlideAction.getDefault();
        rightAction = SlideOverscrollListView.SlideAction.getDefault();
    }

    protected Activity activity;

    private SlideOverscrollListView.SlideMode slideMode;

    private SlideOverscrollListView.SlideAction leftAction;

    private SlideOverscrollListView.SlideAction rightAction;

    void setSlideMode(SlideOverscrollListView.SlideMode slideMode) {
        this.slideMode = slideMode;
    }

    void setLeftAction(SlideOverscrollListView.SlideAction leftAction) {
        this.leftAction = leftAction;
    }

    void setRightAction(SlideOverscrollListView.SlideAction rightAction) {
        this.rightAction = rightAction;
    }

    /**
     * Returns the same list-wide mode for every position, ignoring the argument; a subclass can
     * override it to vary the mode per row.
     */
    public SlideOverscrollListView.SlideMode getSlideMode(int position) {
        return slideMode;
    }

    /**
     * The actions are read when the wrapper is built, so a wrapper keeps the actions that were set
     * at that time; the widths come from the abstract getters for this position.
     */
    protected ItemWrapperView createWrapper(int position) {
        return new ItemWrapperView(activity, leftAction, rightAction, getContentWidth(position), getLeftWidth(position),
                getRightWidth(position));
    }

    public abstract int getContentWidth(int position);

    public abstract int getLeftWidth(int position);

    public abstract int getRightWidth(int position);
}
