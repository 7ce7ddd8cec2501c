/*
 * Draws one dot for each page of the attached ViewPager's adapter and fills the dot of the
 * selected page. setViewPager registers this view as a page-change listener and reads the current
 * item, and onPageSelected keeps currentPage in step and redraws. The measured size and the dot
 * positions both come from the 3dp radius, with dot centres four radii apart.
 */
package com.welrovex.jdxk.widget.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled.
 */
public class CirclePagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePagerIndicator(Context context) {
        this(context, null);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // From here on, each page selection redraws the dots.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    private int getCount() {
        // No pager or no adapter counts as zero pages.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for four radii per page plus padding: 5 pages with a 6px radius give 120px; an
        // exact or at-most spec from the parent can override this through resolveSize.
        int width = resolveSize((int) (getCount() * radius * 4 + getPaddingLeft() + getPaddingRight()), widthMeasureSpec);
        // Two extra px so the anti-aliased edge of the dots is not clipped.
        int height = resolveSize((int) (radius * 2 + getPaddingTop() + getPaddingBottom() + 2), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // Zero or one page draws no dots, although the space is still measured.
        if (count <= 1) {
            return;
        }
        float step = radius * 4;
        // Centres the row on the span from the first to the last centre, step*(count-1): width
        // 120, step 24 and 5 pages give startX (120-96)/2 = 12.
        float startX = (getWidth() - step * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Selected dot opaque white, the others white at alpha 0x66.
            paint.setColor(i == currentPage ? 0xFFFFFFFF : 0x66FFFFFF);
            canvas.drawCircle(startX + i * step, cy, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
