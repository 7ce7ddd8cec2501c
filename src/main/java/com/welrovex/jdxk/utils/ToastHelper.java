/*
 * Shows short toasts, using the system Toast when notifications are allowed for the app and the
 * in-app CustomToast otherwise. create picks the mode and builds the toast, and show2 shows
 * whichever kind was built.
 */
package com.welrovex.jdxk.utils;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings({ "deprecation" })
public class ToastHelper {
	// 0: system Toast, 1: in-app CustomToast
	private static int displayMode = 0;

	// Holds either a CustomToast or a Toast, depending on the mode the constructor chose.
	private Object toast;

	private ToastHelper(Context context, String msg, int toastLength) {
		// An Application context always gets the system Toast and skips the notification check.
		// displayMode is static, so each new instance overwrites it for all instances.
		if (context instanceof Application) {
			displayMode = 0;
		} else {
			displayMode = isNotificationEnabled(context) ? 0 : 1;
		}

		if (displayMode == 1) {
			toast = CustomToast.makeText(context, msg, toastLength);
		} else {
			toast = Toast.makeText(context, msg, toastLength);
		}
	}

	public static ToastHelper create(Context context, String msg, int toastLength) {
		return new ToastHelper(context, msg, toastLength);
	}

	public static void showToast(Context context, String msg) {
		ToastHelper.create(context, msg, Toast.LENGTH_SHORT).show2();
	}

	public static boolean isNotificationEnabled(Context context) {

		// Defaults to true, so below API 19, or on any reflection failure, the system Toast is
		// used.
		boolean isOpened = true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				AppOpsManager mAppOps = (AppOpsManager) context.getSystemService("appops");
				ApplicationInfo appInfo = context.getApplicationInfo();
				String pkg = context.getApplicationContext().getPackageName();
				int uid = appInfo.uid;

				Class appOpsClass = null;
				appOpsClass = Class.forName(AppOpsManager.class.getName());
				// checkOpNoThrow and the OP_POST_NOTIFICATION constant are reached by reflection;
				// the field is static, so the argument passed to get is ignored.
				Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
				Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
				int value = (int) opPostNotificationValue.get(Integer.class);
				int result = (int) checkOpNoThrowMethod.invoke(mAppOps, new Object[] { Integer.valueOf(value), Integer.valueOf(uid), pkg });
				// Only MODE_ALLOWED counts as enabled.
				isOpened = result == AppOpsManager.MODE_ALLOWED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOpened;
	}

	public void show2() {
		if (toast instanceof CustomToast) {
			((CustomToast) toast).show();
		} else if (toast instanceof Toast) {
			((Toast) toast).show();
		}
	}
}
