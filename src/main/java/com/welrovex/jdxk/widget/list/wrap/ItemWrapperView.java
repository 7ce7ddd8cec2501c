package com.welrovex.jdxk.widget.list.wrap;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.welrovex.jdxk.widget.list.SlideOverscrollListView;

/**
 * One slidable row: the row's content layout on top, and behind it an optional left and right
 * back layout (0 for none) that sliding the content reveals. With action SCROLL a back view moves
 * in with the content; with REVEAL it stays put under it.
 */
public class ItemWrapperView extends FrameLayout {
    private final SlideOverscrollListView.SlideAction leftAction;
    private final SlideOverscrollListView.SlideAction rightAction;
    private View contentView;
    private View leftBackView;
    private View rightBackView;
    private int offset;

    public ItemWrapperView(Activity activity, SlideOverscrollListView.SlideAction leftAction,
                           SlideOverscrollListView.SlideAction rightAction, int contentLayout, int leftLayout,
                           int rightLayout) {
        super(activity);
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (leftLayout != 0) {
            leftBackView = inflater.inflate(leftLayout, this, false);
            addView(leftBackView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        }
        if (rightLayout != 0) {
            rightBackView = inflater.inflate(rightLayout, this, false);
            addView(rightBackView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
        contentView = inflater.inflate(contentLayout, this, false);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollContent(0);
    }

    public View getContentView() {
        return contentView;
    }

    public int getLeftBackWidth() {
        return leftBackView == null ? 0 : leftBackView.getWidth();
    }

    public int getRightBackWidth() {
        return rightBackView == null ? 0 : rightBackView.getWidth();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Moves the content by offset px: positive shows the left back view, negative the right.
     */
    public void scrollContent(int offset) {
        this.offset = offset;
        contentView.setTranslationX(offset);
        if (leftBackView != null) {
            leftBackView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            leftBackView.setTranslationX(leftAction == SlideOverscrollListView.SlideAction.SCROLL
                    ? offset - getLeftBackWidth() : 0);
        }
        if (rightBackView != null) {
            rightBackView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
            rightBackView.setTranslationX(rightAction == SlideOverscrollListView.SlideAction.SCROLL
                    ? offset + getRightBackWidth() : 0);
        }
    }
}
