/*
 * Holds WeakContextHandler, a Handler that keeps its Context only in a WeakReference; the implicit
 * Handler() constructor binds it to the calling thread's looper.
 */
package com.welrovex.jdxk.widget.viewpager;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class WeakHandlerHolder {

	public static class WeakContextHandler extends Handler {
		private final WeakReference<Context> contextRef;

		public WeakContextHandler(Context context) {
			this.contextRef = new WeakReference<Context>(context);
		}
	}

}
