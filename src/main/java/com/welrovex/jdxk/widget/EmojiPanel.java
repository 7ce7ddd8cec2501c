/*
 * Splits the emoji list into pages of 31 and shows them in a ViewPager. Each page is a new
 * eight-column GridView whose adapter starts at the page index times 31, with a delete cell in the
 * 32nd slot. refresh must be called after the emoji data changes: it recomputes pageCount,
 * rebuilds every page and returns to page 0. A row of dot views under the pager follows the
 * selected page through the page change listener. Taps on any cell go to the shared
 * itemClickListener, which sends either the emoji text or /DEL to the MessageListener.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.EmojiAdapter;
import com.welrovex.jdxk.listener.MessageListener;
import com.welrovex.jdxk.manager.EmojiData;

/**
 * Description 表情面板：按页显示表情，点击表情回调表情文本，点击删除位回调 /DEL。
 */
public class EmojiPanel {
    private Context context;
    private MessageListener inputListener;
    private LinearLayout indicatorLayout;//指示圆点
    private ViewPager viewPager;
    private EmojiPagerAdapter pagerAdapter = new EmojiPagerAdapter();
    private int pageCount;

    //表情格子点击监听
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Converts the page-local cell to a global emoji index: on page 1, cell 4 gives 35.
            // Cell 31 is the delete slot. Any cell past the last emoji also sends /DEL; for
            // example, with 40 emoji, cell 10 on page 1 gives index 41.
            int newPos = viewPager.getCurrentItem() * 31 + position;
            if (inputListener != null) {
                int currentEmojiSize = EmojiData.getEmojiCount();
                if (position == 31 || newPos >= currentEmojiSize) {
                    inputListener.onMessage("/DEL");
                } else {
                    // The text is looked up by the row id the grid reports, not by newPos, and an
                    // empty result sends nothing.
                    String emoji = EmojiData.getEmoji((int) id);
                    if (!TextUtils.isEmpty(emoji)) {
                        inputListener.onMessage(emoji);
                    }
                }
            }
        }
    };


    public EmojiPanel(Context context, MessageListener listener, ViewPager viewPager, LinearLayout indicatorLayout) {
        this.context = context.getApplicationContext();
        this.inputListener = listener;
        this.indicatorLayout = indicatorLayout;
        this.viewPager = viewPager;
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 页卡变化的时候，需要刷新底部下方的 indicatorLayout
                highlightPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter is attached before any refresh, so while pageCount is still 0 the pager
        // shows one page.
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.setOffscreenPageLimit(1);
    }

    public void refresh() {
        refreshPages();
    }


    /**
     * 处理翻页指示器
     *
     * @param currentPageNum
     * @param totalPageNum
     */
    private void updateIndicators(int currentPageNum, int totalPageNum) {
        // Existing dot views are reused and new ones are only added. With 3 children and 5 pages,
        // dots 0-2 are reused and 2 new ones are appended. With 5 children and 3 pages, dots 3 and
        // 4 are hidden. Each visible dot gets its index as id, and only the current page's dot is
        // selected.
        int count = indicatorLayout.getChildCount();
        int maxNum = Math.max(count, totalPageNum);
        for (int i = 0; i < maxNum; i++) {
            ImageView v;
            if (totalPageNum <= count) {
                if (i >= totalPageNum) {
                    indicatorLayout.getChildAt(i).setVisibility(View.GONE);
                    continue;
                } else {
                    v = (ImageView) indicatorLayout.getChildAt(i);
                }
            } else if (i < count) {
                v = (ImageView) indicatorLayout.getChildAt(i);
            } else {
                v = new ImageView(context);
                v.setBackgroundResource(R.drawable.selector_emoji_viewpager);
                int size = (int) context.getResources().getDimension(R.dimen.indicator_width_half);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                // The params object is attached before its margins are set. The margins still
                // apply because the same object is changed before addView.
                v.setLayoutParams(params);
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.size_3dip);
                params.rightMargin = (int) context.getResources().getDimension(R.dimen.size_3dip);
                indicatorLayout.addView(v);
            }
            v.setId(i);
            v.setSelected(i == currentPageNum);
            v.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPages() {
        int currentEmojiSize = EmojiData.getEmojiCount();
        //每页显示31个表情, 另加1个删除位
        float mCount = (float) currentEmojiSize / (float) 31;
        final int pageCount = (int) Math.ceil(mCount);
        this.pageCount = pageCount;

        // notifyDataSetChanged, together with POSITION_NONE in getItemPosition, makes the pager
        // drop and recreate every page, so each grid gets its new start offset.
        pagerAdapter.notifyDataSetChanged();
        resetToFirstPage();
    }


    /**
     * 注意viewPager和底部指示器联动
     */
    private void resetToFirstPage() {
        // The dots are updated directly because the pager may not call onPageSelected when it is
        // already on page 0.
        highlightPage(0);//页1
        viewPager.setCurrentItem(0, false);//  切换到第一页
    }

    private void highlightPage(int index) {
        updateIndicators(index, pageCount);
    }


    private class EmojiPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {

            return pageCount == 0 ? 1 : pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            indicatorLayout.setVisibility(View.VISIBLE);
            GridView gridView = new GridView(context);
            gridView.setOnItemClickListener(itemClickListener);
            // The second argument is the index of the first emoji on this page, matching the page
            // times 31 offset used in itemClickListener.
            gridView.setAdapter(new EmojiAdapter(context, position * 31));
            gridView.setNumColumns(8);
            gridView.setHorizontalSpacing(5);
            gridView.setVerticalSpacing(5);
            gridView.setGravity(Gravity.CENTER);
            gridView.setSelector(context.getResources().getDrawable(R.color.transparent_100));
            container.addView(gridView);
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

}
