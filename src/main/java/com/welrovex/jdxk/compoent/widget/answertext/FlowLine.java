/*
 * Accumulates the views of one line in a flow layout, tracking a running position along the main
 * axis and the largest thickness across it. insertView advances start and end using the child's
 * FlowLayout.LayoutParams, canAddView tests whether one more measured child still fits before
 * maxSize, and setStart and setMaxOuterSize shift the line while keeping its stored sizes
 * consistent. Spacing totals are only accumulated here for the layout code to read later.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

class FlowLine{
    /**
     * Start of the most recently inserted view along the main axis; end is where that view stops.
     */
    private int start;
    private int end;
    /**
     * Thickest child including its cross-axis spacing; maxChildSize is the same without spacing.
     */
    private int maxOuterSize;
    private int maxChildSize;
    private int mainSpacing = 0;
    private int crossSpacing = 0;
    /**
     * Main-axis length the line may not exceed, fixed at construction.
     */
    private final int maxSize;
    private final List<View> views = new ArrayList();
    private final LayoutConfiguration config ;


    public FlowLine(int maxSize, LayoutConfiguration config) {
        this.maxSize = maxSize;
        this.config = config;
    }

    public void addView(View view) {
        this.insertView(this.views.size(), view);
    }
    public void insertView(int index, View view) {
        FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) view.getLayoutParams();
        this.views.add(index, view);
        // Positions are always advanced from the current end even when index is not the last slot,
        // so start and end describe the running extent rather than the slot order.
        this.start = this.end + layoutParams.getSpacingLength();
        this.end = this.start + layoutParams.getLength();
        this.maxOuterSize = Math.max(this.maxOuterSize, layoutParams.getThickness() + layoutParams.getSpacingThickness());
        this.maxChildSize = Math.max(this.maxChildSize, layoutParams.getThickness());
    }

    public boolean canAddView(View view) {
        // The fit test uses the measured width for a horizontal layout and the measured height
        // otherwise; with end 200, width 80 and maxSize 300 it gives 280 <= 300, so the view fits.
        int size = this.config.getOrientation() == LinearLayout.HORIZONTAL?view.getMeasuredWidth():view.getMeasuredHeight();
        return this.end + size <= this.maxSize;
    }

    public int getMainSpacing() {
        return this.mainSpacing;
    }
    public int getMaxOuterSize() {
        return this.maxOuterSize;
    }

    public void setMaxOuterSize(int maxOuterSize) {
        // Keeps the spacing gap between the two sizes: outer 40 and child 30 set to 50 becomes
        // outer 50 and child 40.
        int diff = this.maxOuterSize - this.maxChildSize;
        this.maxOuterSize = maxOuterSize;
        this.maxChildSize = maxOuterSize - diff;
    }

    public int getStart() {
        return this.start;
    }

    public void setStart(int start) {
        // Shifts the line without changing its span: start 100 and end 160 moved to 20 gives end
        // 80.
        int diff = this.end - this.start;
        this.start = start;
        this.end = start + diff;
    }

    public int getCrossSpacing() {
        return this.crossSpacing;
    }

    public void addMainSpacing(int space) {
        this.mainSpacing += space;
    }

    public void addCrossSpacing(int space) {
        this.crossSpacing += space;
    }

    public List<View> getViews() {
        return this.views;
    }

}
