/*
 * Keeps the hang state in fields that updateHangView writes on each forwarded scroll and that
 * dispatchDraw and dispatchTouchEvent read: whether it shows, its top y, and the group and child
 * it was bound to. The hang view is never added as a child. It is bound, measured, laid out and
 * drawn by hand over the list, and touches on it are caught before the list sees them. A new
 * adapter or header view hides it until the next scroll update.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.welrovex.jdxk.adapter.HangGroupCallback;

/**
 * ExpandableListView whose top group header hangs (stays pinned) while its children scroll
 * under it, when the adapter is a HangGroupCallback. The hang view is the header view given with
 * setHeaderView, rebound with updateHangView. Hang item types: 0 hides it, 1 pins it at the top, 2 (the last
 * child of a group) lets the next group push it up. A tap on the hang view passes its x to
 * setHangOffset. The screen holding the list forwards its scroll calls to onScroll.
 */
public class HangExpandableListview extends ExpandableListView {
    private HangGroupCallback callback;
    private View hangView;
    private boolean hangVisible;
    private int hangTop;
    private int hangGroup = -1;
    private int hangChild = -1;
    private boolean hangTouched;

    public HangExpandableListview(Context context) {
        super(context);
    }

    public HangExpandableListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HangExpandableListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // When the adapter is not a HangGroupCallback, callback stays null and updateHangView
        // keeps the hang view hidden.
        callback = adapter instanceof HangGroupCallback ? (HangGroupCallback) adapter : null;
        hangVisible = false;
    }

    public void setHeaderView(View view) {
        hangView = view;
        if (hangView != null) {
            // Given list-style params (full width, wrap height) because the view is never attached
            // through a parent that would supply params.
            hangView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        hangVisible = false;
        requestLayout();
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateHangView(firstVisibleItem);
    }

    private void updateHangView(int firstVisibleItem) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (callback == null || hangView == null || adapter == null || adapter.getGroupCount() == 0) {
            hangVisible = false;
            return;
        }
        // Turns the flat position into group and child; a position that maps to no group hides the
        // hang view.
        long packed = getExpandableListPosition(firstVisibleItem);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        if (group < 0 || getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL) {
            hangVisible = false;
            invalidate();
            return;
        }
        int type = callback.getHangItemType(group, child);
        // Type 0 means the first visible row gets no pinned header.
        if (type == 0) {
            hangVisible = false;
            invalidate();
            return;
        }
        // Read before this call measures the view, so this is the height from the last measure.
        int hangHeight = hangView.getMeasuredHeight();
        hangTop = getPaddingTop();
        if (type == 2) {
            View first = getChildAt(0);
            // Type 2 slides the hang view up with the last child. Example: a hang height of 40,
            // top padding 0 and a first row bottom of 25 give hangTop = 25 - 40 = -15, so 15 px
            // are above the top.
            if (first != null && first.getBottom() < hangTop + hangHeight) {
                hangTop = first.getBottom() - hangHeight;
            }
        }
        hangGroup = group;
        hangChild = child;
        hangVisible = true;
        // Binds before measuring so the measure sees the new content, then lays out at hangTop.
        callback.updateHangView(hangView, group, child, hangHeight);
        measureHangView();
        hangView.layout(getPaddingLeft(), hangTop, getPaddingLeft() + hangView.getMeasuredWidth(),
                hangTop + hangView.getMeasuredHeight());
        invalidate();
    }

    private void measureHangView() {
        // Falls back to the screen width before the list has a width of its own; the height is
        // measured unspecified, so the view takes its content height.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        hangView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so it covers the rows under it.
        super.dispatchDraw(canvas);
        if (hangVisible && hangView != null) {
            drawChild(canvas, hangView, getDrawingTime());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (hangVisible && hangView != null) {
            // Hit test on y alone, in list coordinates, over the band the hang view covers.
            boolean inHang = ev.getY() >= hangTop && ev.getY() <= hangTop + hangView.getMeasuredHeight();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hangTouched = inHang;
                    // Consuming the down keeps the row under the hang view from getting a press.
                    if (inHang) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // An up that began on the hang view is consumed; setHangOffset is called only
                    // when the finger lifts inside the band.
                    if (hangTouched) {
                        hangTouched = false;
                        if (inHang) {
                            callback.setHangOffset(hangGroup, hangChild, ev.getX());
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (hangTouched) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Clears the flag and still passes the cancel on to the list.
                    hangTouched = false;
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
