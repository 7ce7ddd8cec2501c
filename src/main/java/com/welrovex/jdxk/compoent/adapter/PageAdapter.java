/*
 * Abstract contract for page adapters building views from a position and enabled flag.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.view.View;

public abstract class PageAdapter{
	public abstract int getCount();
	public abstract View getView(View convertView, int position, boolean enabled);
}
