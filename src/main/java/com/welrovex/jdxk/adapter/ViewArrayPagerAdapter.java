/*
 * Pages through a fixed array of views that were built in advance, one per position.
 * instantiateItem attaches that position's view and returns the view itself as the page key, which
 * isViewFromObject compares by identity. destroyItem detaches it. POSITION_NONE makes
 * notifyDataSetChanged rebuild every page.
 */
package com.welrovex.jdxk.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 不允许复用viewpage的子item时使用的adapter
 */

public class ViewArrayPagerAdapter extends PagerAdapter {
    private View[] views;

    public ViewArrayPagerAdapter(View[] views) {
        this.views = views;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views[position]);
        return views[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
