package com.welrovex.jdxk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

public class ProcessUtils {
	/**
	 * Returns the name of the running process whose pid matches this one, or null if none matches.
	 */
	public static String getCurrentProcessName(Context context) {
		String processName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			try {
				if (processInfo.pid == Process.myPid()) {
					processName = processInfo.processName;
					// This throws when the process name is not a package name, such as a ":suffix"
					// process. The name is stored first so the catch does not lose it.
					ApplicationInfo appInfo = pm.getApplicationInfo(processInfo.processName, PackageManager.GET_META_DATA);
					processName = pm.getApplicationLabel(appInfo).toString();
					processName = processInfo.processName;
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return processName;
	}
}
