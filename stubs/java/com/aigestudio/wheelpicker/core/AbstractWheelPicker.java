/*
 * Stand-in for the WheelPicker view library, written for this project from the app's calls; a
 * plain working wheel: it draws the selected item with its neighbours, moves with a vertical drag
 * or a tap above or below the middle, and reports the item it stops on.
 */
package com.aigestudio.wheelpicker.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of text items, one of them selected. Subclasses give the number of items and the text of
 * each. When the selection changes through the user, both kinds of listener are told the index and
 * the text of the new item.
 */
public abstract class AbstractWheelPicker extends View {
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int VISIBLE_ITEMS = 5;

    /** Told of scrolling, of the scroll state and of the item selected. */
    public interface OnWheelChangeListener {
        void onWheelScrolling(float deltaX, float deltaY);

        void onWheelSelected(int index, String data);

        void onWheelScrollStateChanged(int state);
    }

    /** The same as OnWheelChangeListener, under its short names: scrolling, selected, state. */
    public interface a_2 {
        void a(float deltaX, float deltaY);

        void a(int index, String data);

        void a(int state);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor = Color.GRAY;
    private int currentTextColor = Color.BLACK;
    private int itemSpace;
    private int selectedIndex;
    private float downY;
    private float dragOffset;
    private boolean dragging;
    private OnWheelChangeListener changeListener;
    private a_2 shortListener;

    public AbstractWheelPicker(Context context) {
        this(context, null);
    }

    public AbstractWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * density);
        itemSpace = (int) (12 * density);
        setClickable(true);
    }

    /** The number of items on the wheel. */
    protected abstract int getItemCount();

    /** The text of the item at index. */
    protected abstract String getItemText(int index);

    public void setTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setCurrentTextColor(int color) {
        currentTextColor = color;
        invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
        invalidate();
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        changeListener = listener;
    }

    public void setOnWheelChangeListener(a_2 listener) {
        shortListener = listener;
    }

    /** Selects the item at index without telling the listeners. */
    protected void setSelectedIndex(int index) {
        selectedIndex = clamp(index);
        invalidate();
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(getItemCount() - 1, index));
    }

    private int itemHeight() {
        return (int) (paint.getFontSpacing() + itemSpace);
    }

    /** Moves the selection by steps items and tells the listeners when it changed. */
    private void moveBy(int steps) {
        int index = clamp(selectedIndex + steps);
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        invalidate();
        String data = getItemText(index);
        if (changeListener != null) {
            changeListener.onWheelSelected(index, data);
        }
        if (shortListener != null) {
            shortListener.a(index, data);
        }
    }

    private void setScrollState(int state) {
        if (changeListener != null) {
            changeListener.onWheelScrollStateChanged(state);
        }
        if (shortListener != null) {
            shortListener.a(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (paint.measureText(getItemCount() > 0 ? getItemText(selectedIndex) : "") + itemSpace * 2);
        int height = itemHeight() * VISIBLE_ITEMS;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f + dragOffset;
        float baseline = -(paint.descent() + paint.ascent()) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(i == 0 ? currentTextColor : textColor);
            paint.setAlpha(i == 0 ? 255 : Math.max(60, 255 - Math.abs(i) * 70));
            canvas.drawText(getItemText(index), centerX, centerY + i * itemHeight + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragOffset = 0;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float offset = event.getY() - downY;
                if (!dragging && Math.abs(offset) > itemHeight() / 4f) {
                    dragging = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    float delta = offset - dragOffset;
                    dragOffset = offset;
                    if (changeListener != null) {
                        changeListener.onWheelScrolling(0, delta);
                    }
                    if (shortListener != null) {
                        shortListener.a(0, delta);
                    }
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float offset = event.getY() - downY;
                dragOffset = 0;
                if (dragging) {
                    dragging = false;
                    moveBy(-Math.round(offset / itemHeight()));
                    setScrollState(SCROLL_STATE_IDLE);
                } else {
                    float fromCenter = event.getY() - getHeight() / 2f;
                    if (Math.abs(fromCenter) > itemHeight() / 2f) {
                        moveBy(fromCenter > 0 ? 1 : -1);
                    }
                    performClick();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                if (dragging) {
                    dragging = false;
                    setScrollState(SCROLL_STATE_IDLE);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
