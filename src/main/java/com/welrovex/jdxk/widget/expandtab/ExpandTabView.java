/*
 * Builds a horizontal row of tabs, one per supplied view, where each tab opens its view in a
 * drop-down popup under the row. setValue wraps each view in a half-screen-high container and adds
 * a weighted TabItem plus a divider. A tab click stores selectedTab and selectedIndex and calls
 * showPopup, which creates one PopupWindow lazily and swaps its content per tab. Closing goes
 * through dismissPopup or the popup's onDismiss callback, and both uncheck the tab. ColumnSelector
 * contents get refresh before showing and reset after hiding, and the context must be an Activity.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;

import java.util.ArrayList;

/**
 * 排序筛选视图
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {
    private Context context;
    /**
     * Tabs and containers share indices: the tab at position i opens contentLayouts[i].
     */
    private ArrayList<TabItem> tabItems;
    private ArrayList<RelativeLayout> contentLayouts;

    /**
     * 弹出视图窗口
     */
    private PopupWindow popupWindow;
    /**
     * 屏幕宽度
     */
    private int popupWidth;
    /**
     * Full display height in pixels; each content container gets half of it.
     */
    private int screenHeight;

    /**
     * 被选中的tabItem
     */
    private TabItem selectedTab;
    /**
     * 当前选中项
     */
    private int selectedIndex;
    private OnTabSelectListener tabSelectListener;
    private OnPopupChangeListener popupChangeListener;
    private final int initialIndex = 0;

    public ExpandTabView(Context context) {
        super(context);
        init(context);
    }

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only renames the first two tabs, and does nothing until setValue has created at least two.
     */
    public void setTitles(String title1, String title2) {
        if (tabItems == null || tabItems.size() < 2) {
            return;
        }
        tabItems.get(0).setTitle(title1);
        tabItems.get(1).setTitle(title2);
    }

    /**
     * Each call appends more tabs and containers rather than replacing earlier ones.
     */
    public void setValue(ArrayList<View> viewArray) {
        if (context != null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < viewArray.size(); i++) {
                RelativeLayout r = new RelativeLayout(context);
                int v_w = ViewGroup.LayoutParams.MATCH_PARENT;
                // Example: a 1920-pixel-high screen gives each panel a fixed height of 960 pixels.
                int v_h = (int) (screenHeight * 0.5);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(v_w, v_h);
                r.addView(viewArray.get(i), params);
                contentLayouts.add(r);
                r.setTag(initialIndex);

                final TabItem tabItem = new TabItem(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                tabItem.setLayoutParams(layoutParams);
                addView(tabItem);

                TextView line = new TextView(context);
                line.setBackgroundColor(Color.parseColor("#e6e6e6"));
                // Dividers sit only between tabs, so three views give two dividers, each 2 pixels
                // wide and twice size_10dip tall.
                if (i < viewArray.size() - 1) {
                    LayoutParams paramLine = new LayoutParams(2,
                            (int) context.getResources().getDimension(R.dimen.size_10dip) * 2);
                    paramLine.gravity = Gravity.CENTER_VERTICAL;
                    addView(line, paramLine);
                }

                tabItems.add(tabItem);
                // The tag holds the tab's position, which is read back as selectedIndex on click.
                tabItem.setTag(i);
                // A ColumnSelector supplies the tab's starting title, such as its current sort
                // label.
                if (viewArray.get(i) instanceof ColumnSelector) {
                    tabItem.setTitle(((ColumnSelector) viewArray.get(i)).getSelectColumn());
                }
                // Taps that reach the container rather than being taken by the panel view close
                // the popup.
                r.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapse();
                    }
                });
                r.setBackgroundColor(0x0);
                final int index = i;
                tabItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There are three cases. If another tab is open, it is unchecked and this
                        // one opens in its place. If this same tab is open, the popup closes and
                        // onFinish fires. If nothing is open, because selectedTab is null after
                        // any dismissal, this tab opens. Example: tap tab 0, then tapping tab 1
                        // switches panels, and tapping tab 1 again closes it.
                        if (selectedTab != null && selectedIndex != index) {
                            selectedTab.setChecked(false);
                        } else if (selectedTab != null && selectedIndex == index) {
                            dismissPopup();
                            if (popupChangeListener != null) {
                                popupChangeListener.onFinish();
                            }
                            return;
                        }
                        selectedTab = tabItem;
                        selectedTab.setChecked(true);
                        selectedIndex = (Integer) selectedTab.getTag();
                        showPopup();
                        if (tabSelectListener != null) {
                            // This is always true here because setChecked(true) just ran, so the
                            // listener hears every open.
                            if (selectedTab.isChecked()) {
                                tabSelectListener.onTabSelected(selectedIndex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The window is built once with the first opened panel; later opens reuse it and only swap
     * content in showPopupAt.
     */
    private void showPopup() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentLayouts.get(selectedIndex), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(this);
            ColorDrawable dw = new ColorDrawable(0x0);
            popupWindow.setBackgroundDrawable(dw);
        }
        showPopupAt(selectedIndex);
    }

    private void showPopupAt(int index) {
        // Refreshes the selected panel before it becomes visible.
        View contentView = contentLayouts.get(selectedIndex).getChildAt(0);
        if (contentView instanceof ColumnSelector) {
            ColumnSelector selector = (ColumnSelector) contentView;
            selector.refresh();
        }
        // When switching tabs, the open popup is closed with its listener detached, so onDismiss
        // does not uncheck and clear the tab that was just selected. The listener is reattached
        // after showing.
        if (popupWindow.isShowing()) {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
        }
        if (popupWindow.getContentView() != contentLayouts.get(index)) {
            popupWindow.setContentView(contentLayouts.get(index));
        }
        popupWindow.showAsDropDown(this, 0, 0);
        popupWindow.setOnDismissListener(this);
        if (popupChangeListener != null) {
            popupChangeListener.onPopupShown();
        }
    }

    /**
     * Returns true only if a popup was open and is now closed.
     */
    public boolean collapse() {
        return dismissPopup();
    }

    private boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // Resets the panel that was open, found through selectedIndex, which still points at
            // it.
            hideContent();
            // selectedTab may already be null, since onDismiss clears it.
            if (selectedTab != null) {
                selectedTab.setChecked(false);
            }
            return true;
        }
        return false;
    }

    private void hideContent() {
        RelativeLayout parent = contentLayouts.get(selectedIndex);
        View mContentView = parent.getChildAt(0);
        ColumnSelector selector;
        if (mContentView instanceof ColumnSelector) {
            selector = (ColumnSelector) mContentView;
            selector.reset();
        }
    }

    public interface OnTabSelectListener {
        void onTabSelected(int position);
    }

    /**
     * onPopupShown follows every show, and onFinish follows only a second tap on the open tab.
     * onPopupDismissed follows each dismissal that reaches onDismiss.
     */
    public interface OnPopupChangeListener {
        void onPopupShown();

        void onFinish();

        void onPopupDismissed();
    }

    private void init(Context context) {
        this.context = context;
        contentLayouts = new ArrayList<>();
        tabItems = new ArrayList<>();
        // The casts require an Activity context; the width becomes the popup width and the height
        // sizes the panels.
        this.popupWidth = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
        this.screenHeight = ((Activity) this.context).getWindowManager().getDefaultDisplay().getHeight();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onDismiss() {
        // Unchecks and clears the tab, so the next tap on any tab opens its panel.
        selectedTab.setChecked(false);
        selectedTab = null;
        if (popupChangeListener != null) {
            popupChangeListener.onPopupDismissed();
        }
    }

    public void setOnPopupChangeListener(OnPopupChangeListener popupChangeListener) {
        this.popupChangeListener = popupChangeListener;
    }

    /**
     * Simulates a tap, so it follows the same three-way logic and selecting the already open tab
     * closes it. An index outside the tabs throws.
     */
    public void selectTab(int index) {
        TabItem tabItem = tabItems.get(index);
        if (tabItem != null) {
            tabItem.performClick();
        }
    }
}
