/*
 * Shows a toast-styled view by adding the system Toast's view straight to the WindowManager and
 * timing its removal with its own Timer. State is shared through static fields: an instance built
 * while nothing is showing creates the view and window parameters. Calling show() while a toast is
 * visible only cancels the pending timer and changes the visible toast's text. The timer thread
 * posts to a Handler, whose dismiss() clears all shared state so the next makeText starts fresh.
 */
package com.welrovex.jdxk.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CustomToast {
	
	private static Toast currentToast = null;
	private Toast toast =null;
	private static View toastView = null;
	private static Handler handler;
	private static Timer dismissTimer;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private Long duration = (long)(1000 * 2);
	private CharSequence message;
	
	private CustomToast(Context context, CharSequence message,int time) {
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		this.message = message;
		// Only LENGTH_SHORT (2000 ms) and LENGTH_LONG (3500 ms) are mapped; any other value keeps
		// the 2000 ms default.
		if(time==Toast.LENGTH_SHORT) {
			duration = (long)(1000 * 2);
		} else if(time==Toast.LENGTH_LONG){
			duration = (long)(1000 * 3.5);
		}
		if(CustomToast.currentToast==null) {
			toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toastView = toast.getView();
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = -1;
			layoutParams.setTitle("EToast2");
			layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
			layoutParams.y = 200;
		}
		// The handler calls dismiss() on the instance that created it, on the thread that created
		// it; a new handler is made only after dismiss() has set the shared one to null.
		if(CustomToast.handler==null) {
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					dismiss();
				}
			};
		}
		
		
	}
	
	public static CustomToast makeText(Context context, String message,int time) {
		CustomToast result = new CustomToast(context, message,time);
		return result;
	}
	
	public void show() {
		if(CustomToast.currentToast==null) {
			CustomToast.currentToast = toast;
			windowManager.addView(toastView, layoutParams);
		} else {
			CustomToast.dismissTimer.cancel();
			currentToast.setText(message);
		}
		CustomToast.dismissTimer = new Timer();
		dismissTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				CustomToast.handler.sendEmptyMessage(1);
			}
		}, this.duration);

	}
	
	public void dismiss() {
		try {
			// removeView throws IllegalArgumentException when the view is not attached; that case
			// is ignored so the reset below still runs.
			windowManager.removeView(toastView);
		} catch (IllegalArgumentException localIllegalArgumentException){}
		dismissTimer.cancel();
		currentToast.cancel();
		CustomToast.dismissTimer = null;
		toast = null;
		CustomToast.currentToast = null;
		CustomToast.toastView = null;
		CustomToast.handler = null;
	}
}
