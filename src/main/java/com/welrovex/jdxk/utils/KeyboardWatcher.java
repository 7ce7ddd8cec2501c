/*
 * Detects the soft keyboard opening and closing by watching the height of the activity's content
 * view through a global layout listener. The constructor registers at once and needs adjustResize,
 * because only then does the content view shrink when the keyboard appears. The activity, the view
 * and the listener are held weakly, so the caller must keep its own reference to the
 * KeyboardListener. unregister removes the layout listener again.
 */
package com.welrovex.jdxk.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class KeyboardWatcher {
	private WeakReference<View> contentView;

	private WeakReference<Activity> activity;

	private WeakReference<KeyboardListener> listener;

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	public KeyboardWatcher(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
		register();
	}

	public void setListener(KeyboardListener keyboardListener) {
		listener = new WeakReference<KeyboardWatcher.KeyboardListener>(keyboardListener);
	}

	public void unregister() {
		if (contentView.get() != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				contentView.get().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			} else {
				contentView.get().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			}
		}
	}

	private void register() {
		// When adjustResize is not set, this throws IllegalArgumentException out of the
		// constructor.
		if (!isAdjustResizeSet()) {
			throw new IllegalArgumentException(
					String.format(
							"Activity %s should have windowSoftInputMode=\"adjustResize\"to make KeyboardWatcher working. You can set it in AndroidManifest.xml",
							activity.get().getClass().getSimpleName()));
		}

		layoutListener = new LayoutListener();
		contentView = new WeakReference<View>(activity.get().findViewById(android.R.id.content));

		contentView.get().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	private boolean isAdjustResizeSet() {
		int softInputMode = activity.get().getWindow().getAttributes().softInputMode;
		// Only the adjust bits are compared, so other soft-input flags such as the state bits
		// don't affect the check.
		return (softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
				== WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	}

	private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		int lastHeight;
		boolean initialized;
		boolean keyboardOpen;

		@Override
		public void onGlobalLayout() {
			// The first layout records the baseline height and reports nothing. The baseline is
			// never updated afterwards, so every later height is compared with this one.
			if (lastHeight == 0) {
				lastHeight = contentView.get().getHeight();
				return;
			}

			// A content view smaller than the baseline means the keyboard is showing: with a
			// baseline of 1920 px and a height of 1100 px, onKeyboardShown gets 820. keyboardOpen
			// stops repeated calls while the keyboard stays open.
			if (lastHeight > contentView.get().getHeight()) {
				if (listener.get() != null) {
					if (!initialized || !keyboardOpen) {
						keyboardOpen = true;
						listener.get().onKeyboardShown(lastHeight - contentView.get().getHeight());
					}
				}
			} else {
				// Before any state has been reported, a layout that is not shrunk still reports
				// hidden once.
				if (!initialized || keyboardOpen) {
					keyboardOpen = false;
					// Posting runs onKeyboardHidden after the current layout pass instead of
					// inside it.
					contentView.get().post(new Runnable() {
						@Override
						public void run() {
							if (listener.get() != null) {
								listener.get().onKeyboardHidden();
							}
						}
					});

				}
			}

			initialized = true;
		}
	}

	public interface KeyboardListener {
		void onKeyboardShown(final int height);

		void onKeyboardHidden();
	}
}
