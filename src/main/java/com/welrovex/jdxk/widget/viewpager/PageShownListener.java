/*
 * Receives a page's view and its adapter index when CycleViewPager's pager comes to rest.
 */
package com.welrovex.jdxk.widget.viewpager;

import android.view.View;

public interface PageShownListener {
	public void onPageShown(View view, int index);
}
