/*
 * Builds one TextView tab per adapter page in a horizontal LinearLayout and, in onDraw, paints a
 * thin underline across all tabs and a thicker indicator bar under the current tab. onPageScrolled
 * stores the page and swipe fraction that onDraw uses to slide the bar toward the next tab, and
 * keeps the strip scrolled to that tab; onPageSelected only restyles the titles. setViewPager must
 * come first, since rebuilding the tabs and tab taps both read the pager.
 */
package com.welrovex.jdxk.widget.viewpager.tabscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tab titles for a ViewPager, one per page title, with an indicator under the selected
 * tab. The host forwards its page-change calls (onPageScrolled, onPageSelected,
 * onPageScrollStateChanged) to the strip; a tap on a tab sets the clicked flag and turns the page.
 * With customStyle (the category screens) the tab titles are smaller, the selected one bold, and
 * the indicator is only as wide as the selected title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout tabsContainer;
    private final Paint rectPaint = new Paint();
    private ViewPager pager;
    private int tabCount;
    /**
     * currentPosition and currentPositionOffset track the live swipe and move the bar;
     * selectedPosition changes only in onPageSelected and picks the title color and bold face.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private int selectedPosition;
    private boolean shouldExpand;
    /**
     * Set to true by each tab tap and cleared only through setClicked.
     */
    private boolean clicked;
    public boolean customStyle;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int textColor = 0xFF666666;
    private int checkedTextColor = 0xFF666666;
    private int indicatorHeight;
    private int underlineHeight;
    private int tabPadding;
    private int textSize;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setWillNotDraw(false) is needed for onDraw to run on this ViewGroup; fill viewport lets
        // weighted tabs stretch to the full width.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        // At density 3 the indicator is 6 px, the underline 3 px and the tab padding 36 px; the
        // text size uses sp so it follows the font scale.
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (2 * density);
        underlineHeight = (int) (1 * density);
        tabPadding = (int) (12 * density);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        currentPosition = pager.getCurrentItem();
        selectedPosition = currentPosition;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Rebuilds all tabs, so it must follow any change in the adapter's pages or titles.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title == null ? "" : title.toString());
        }
        updateTabStyles();
    }

    private void addTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip itself restyles and moves only when the host forwards the resulting
                // page-change calls.
                clicked = true;
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // shouldExpand gives each tab width 0 and weight 1, splitting the width evenly; otherwise
        // tabs wrap their text and the strip scrolls if they overflow.
        LinearLayout.LayoutParams params = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, position, params);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            View v = tabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                // customStyle uses 14/15 of the 15 sp size: at 3 px per sp, 45 px becomes 42 px.
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, customStyle ? textSize * 14 / 15 : textSize);
                tab.setTextColor(i == selectedPosition ? checkedTextColor : textColor);
                tab.getPaint().setFakeBoldText(customStyle && i == selectedPosition);
            }
        }
    }

    /**
     * Centres the tab shifted by offset px: tab left 300, width 100, view width 600 and offset 0
     * give 300 - (300 - 50) = 50. Tab 0 with no offset scrolls to 0, flush left;
     * HorizontalScrollView clamps values outside its scroll range.
     */
    private void scrollToChild(int position, int offset) {
        if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= getWidth() / 2 - tabsContainer.getChildAt(position).getWidth() / 2;
        }
        scrollTo(newScrollX, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        final int height = getHeight();
        View currentTab = tabsContainer.getChildAt(currentPosition);
        if (currentTab == null) {
            return;
        }
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Mid-swipe both edges blend toward the next tab: fraction 0.25 with tabs at 0-100 and
        // 100-260 gives a bar from 25 to 140.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        // customStyle narrows the bar to the current title's text width, centred on the blended
        // span, even while moving to the next tab.
        if (customStyle && currentTab instanceof TextView) {
            TextView title = (TextView) currentTab;
            float textWidth = title.getPaint().measureText(title.getText().toString());
            float center = (lineLeft + lineRight) / 2f;
            lineLeft = center - textWidth / 2f;
            lineRight = center + textWidth / 2f;
        }
        // The underline spans the whole tab container; the taller indicator is drawn after it so
        // it covers the underline.
        rectPaint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
        rectPaint.setColor(indicatorColor);
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        currentPositionOffset = positionOffset;
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // The offset is the swipe fraction times the tab's width, so the strip scrolls along
            // with the bar.
            scrollToChild(position, (int) (positionOffset * tab.getWidth()));
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        selectedPosition = position;
        updateTabStyles();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When scrolling stops, the strip re-centres on the pager's current item with no fraction.
        if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
            scrollToChild(pager.getCurrentItem(), 0);
        }
    }

    public boolean getClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    /**
     * Without a pager yet, the setting applies when setViewPager first builds the tabs.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Indicator and underline colors only need a redraw; the checked text color must be reapplied
     * to the titles, so that setter restyles instead.
     */
    public void setIndicatorColorResource(int resId) {
        indicatorColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        underlineColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setCheckedTextColorResource(int resId) {
        checkedTextColor = ContextCompat.getColor(getContext(), resId);
        updateTabStyles();
    }
}
