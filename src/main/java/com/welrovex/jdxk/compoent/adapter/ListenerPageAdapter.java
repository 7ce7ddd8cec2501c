/*
 * Abstract contract for page adapters whose views are built with a per-call CheckListener.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.view.View;

import com.welrovex.jdxk.compoent.listener.CheckListener;

public abstract class ListenerPageAdapter {
	public abstract int getCount();
	public abstract View getView(View convertView, int position, CheckListener listener);
}
