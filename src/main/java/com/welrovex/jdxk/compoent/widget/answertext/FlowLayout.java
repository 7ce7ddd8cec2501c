/*
 * onMeasure measures the visible children, splits them into FlowLine rows and keeps those rows in
 * the lines field; onLayout then reads that field to place each child. Layout therefore depends on
 * a measure pass having run with the current children. While measuring, each child's measured size
 * and margin totals are copied into its FlowLayout.LayoutParams, and FlowLine uses them to decide
 * whether a child still fits a row. When the LayoutConfiguration has a line limit, children past
 * the last allowed row are not added to any row, so onLayout does not place them.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out in rows, left to right, starting a new row (FlowLine) when the next child
 * no longer fits the width. The horizontal gravity (setGravity) places each row within the width;
 * the vertical gravity places the rows when the layout is taller than they are. Child margins are
 * kept around each child.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Built from the constructor's attributes. Supplies the gravity and the optional line limit.
     */
    private final LayoutConfiguration config;
    /**
     * Holds the rows from the last onMeasure. Each measure pass clears and refills it, and
     * onLayout only reads it.
     */
    private final List<FlowLine> lines = new ArrayList<FlowLine>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        config = new LayoutConfiguration(context, attrs);
    }

    public void setGravity(int gravity) {
        config.setGravity(gravity);
        requestLayout();
    }

    public int getGravity() {
        return config.getGravity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width constraint a row never has to wrap, so its limit is Integer.MAX_VALUE.
        // Otherwise the limit is the width minus horizontal padding, for example 400 - 16 - 16 =
        // 368.
        int maxLineSize = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        lines.clear();
        FlowLine line = new FlowLine(maxLineSize, config);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no room and belong to no row.
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // FlowLine sizes rows and tests fits from these four values, so they must be set
            // before canAddView is called.
            lp.length = child.getMeasuredWidth();
            lp.thickness = child.getMeasuredHeight();
            lp.spacingLength = lp.leftMargin + lp.rightMargin;
            lp.spacingThickness = lp.topMargin + lp.bottomMargin;
            // Because of the empty-row check, a child wider than the limit still goes onto a row
            // of its own and no empty row is left behind.
            if (!line.getViews().isEmpty() && !line.canAddView(child)) {
                lines.add(line);
                // When the rows already added reach maxLines, line becomes null. That skips the
                // final add after the loop and leaves the remaining children unplaced.
                if (config.hasLineLimit() && lines.size() >= config.getMaxLines()) {
                    line = null;
                    break;
                }
                line = new FlowLine(maxLineSize, config);
            }
            line.addView(child);
        }
        if (line != null && !line.getViews().isEmpty()) {
            lines.add(line);
        }

        int contentWidth = 0;
        int contentHeight = 0;
        for (FlowLine flowLine : lines) {
            // Content width is the widest row, margins included. Content height is the sum of each
            // row's tallest outer size.
            contentWidth = Math.max(contentWidth, lineLength(flowLine));
            contentHeight += flowLine.getMaxOuterSize();
        }
        // An exact width is used as given. Otherwise resolveSize takes the content width, capped
        // by an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Adds each child's measured width and its left and right margins, using the values stored
     * during onMeasure.
     */
    private int lineLength(FlowLine line) {
        int length = 0;
        for (View view : line.getViews()) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            length += lp.getLength() + lp.getSpacingLength();
        }
        return length;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int gravity = config.getGravity();
        int contentHeight = 0;
        for (FlowLine line : lines) {
            contentHeight += line.getMaxOuterSize();
        }
        int top = getPaddingTop();
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            // Centering splits the spare height, so 300 available and 200 of content start the
            // rows 50 px below the top padding. Math.max keeps content taller than the view from
            // being shifted upward.
            top += Math.max(0, (availableHeight - contentHeight) / 2);
        } else if (verticalGravity == Gravity.BOTTOM) {
            top += Math.max(0, availableHeight - contentHeight);
        }
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (FlowLine line : lines) {
            // Spare width of this row. Right gravity adds all of it and center adds half, so 368 -
            // 300 = 68 gives an offset of 34.
            int free = Math.max(0, availableWidth - lineLength(line));
            int left = getPaddingLeft();
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                left += free / 2;
            } else if (horizontalGravity == Gravity.RIGHT) {
                left += free;
            }
            for (View view : line.getViews()) {
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                int childLeft = left + lp.leftMargin;
                int childTop = top + lp.topMargin;
                view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
                // The next child starts after this child's right margin, which matches the length
                // lineLength counted.
                left = childLeft + view.getMeasuredWidth() + lp.rightMargin;
            }
            // Rows stack by their tallest outer size, so shorter children sit at the top of their
            // row.
            top += line.getMaxOuterSize();
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams has the fields onMeasure fills; any other params go
        // through generateLayoutParams first.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margin-carrying params keep their margins; plain params start with none.
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /**
     * Margins as usual; length and thickness (the measured width and height) and the spacing
     * around them are filled in while measuring, for FlowLine.
     */
    public static class LayoutParams extends MarginLayoutParams {
        private int length;
        private int thickness;
        private int spacingLength;
        private int spacingThickness;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public int getLength() {
            return length;
        }

        public int getThickness() {
            return thickness;
        }

        public int getSpacingLength() {
            return spacingLength;
        }

        public int getSpacingThickness() {
            return spacingThickness;
        }
    }
}
