/*
 * Sends debug messages to Logcat, to a per-day text file, to both or to neither, depending on
 * AppConfig.flavorIndex, and prunes old log files. logToOutputs is the dispatcher. logToLogcat and
 * writeToFile each re-check their own conditions, so they can also be called directly. writeToFile
 * gets its line and file name from buildLogLine. prepareDir and listLogFiles handle retention in a
 * directory the caller passes in.
 */
package com.welrovex.jdxk.utils;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class AppLogger {

	/**
	 * Orders files by last-modified time, oldest first; the long difference is reduced to its sign
	 * rather than cast to int.
	 */
	private static class LastModifiedComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareModified((File) arg0, (File) arg1);
		}

		public int compareModified(File file1, File file2) {
			long result = file1.lastModified() - file2.lastModified();
			if (result > 0L) {
				return 1;
			} else {
				return (result == 0L ? 0 : -1);
			}
		}
	}

	public static void log(String msg) {
		logWithTag("jdxk", msg);
	}

	public static void logWithTag(String tag, String msg) {
		logToOutputs(tag, Log.DEBUG, msg);
	}

	public static void logDebug(String tag, String msg) {
		logToLogcat(tag, Log.DEBUG, msg);
	}

	/**
	 * flavorIndex 1 sends to Logcat only, 2 to the file only and 3 to both; 0 or any other value
	 * drops the message.
	 */
	public static void logToOutputs(String tag, int priority, String message) {
		switch (AppConfig.flavorIndex) {
		case 1:
			logToLogcat(tag, priority, message);
			break;
		case 2:
			writeToFile(tag, message);
			break;
		case 3:
			logToLogcat(tag, priority, message);
			writeToFile(tag, message);
			break;

		default:
			break;
		}
	}

	/**
	 * 打印日志至 Logcat
	 */
	public static void logToLogcat(String tag, int priority, String message) {
		// Flavors 0 and 2 suppress Logcat even when this is called directly, so logDebug prints
		// nothing under them.
		if (AppConfig.flavorIndex == 2 || AppConfig.flavorIndex == 0) {
			return;
		}
		if (TextUtils.isEmpty(tag)) {
			tag = "jdxk";
		}
		String msg = "===> " + message;
		// Priorities other than the five levels listed here, such as Log.ASSERT, are dropped with
		// no output.
		switch (priority) {
		case Log.DEBUG:
			Log.d(tag, msg);
			break;
		case Log.ERROR:
			Log.e(tag, msg);
			break;
		case Log.INFO:
			Log.i(tag, msg);
			break;
		case Log.VERBOSE:
			Log.v(tag, msg);
			break;
		case Log.WARN:
			Log.w(tag, msg);
			break;
		default:
			break;
		}
	}

	/**
	 * 写日志到文件
	 */
	public static void writeToFile(String tag, String message) {
		// Without the external storage write permission the message is discarded and no error is
		// raised.
		if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		String[] lineAndFileName = buildLogLine(tag, message);
		BufferedWriter bw = null;
		try {
			String logPath = FileUtils.getLogDir().getAbsolutePath();
			if (TextUtils.isEmpty(logPath)) {
				return;
			}

			File logDir = new File(logPath);
			if (!logDir.exists()) {
				boolean isDirCreated = logDir.mkdirs();
				if (!isDirCreated) {
					return;
				}
			}

			// There is one file per day, named by month and day, e.g. 03-07.txt.
			File file = new File(logPath + File.separator + lineAndFileName[1] + ".txt");
			if (!file.exists()) {
				file.createNewFile();
			}

			// The file is opened in append mode, so each call adds one line; the writer is closed
			// in finally after every call.
			FileWriter fw = new FileWriter(file, true);
			bw = new BufferedWriter(fw);
			bw.write(lineAndFileName[0]);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns {line, fileName}. At 09:05:02 on 7 March with tag jdxk, the line is "03-07 09:05:02
	 * [Pid:p] [Tid:t] [jdxk]===>msg" plus a newline, and the file name is "03-07".
	 */
	private static String[] buildLogLine(String tag, String message) {
		StringBuilder sb = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		if (month < 10) {
			sb.append("0").append(month).append("-");
		} else {
			sb.append(month).append("-");
		}
		if (date < 10) {
			sb.append("0").append(date);
		} else {
			sb.append(date);
		}
		// The file name is taken here, before the time is appended to the same builder.
		String fileName = sb.toString();
		if (hour < 10) {
			sb.append(" ").append("0").append(hour).append(":");
		} else {
			sb.append(" ").append(hour).append(":");
		}
		if (minute < 10) {
			sb.append("0").append(minute).append(":");
		} else {
			sb.append(minute).append(":");
		}
		if (second < 10) {
			sb.append("0").append(second);
		} else {
			sb.append(second);
		}

		int pid = android.os.Process.myPid();
		int tid = android.os.Process.myTid();

		sb.append(" [Pid:").append(pid).append("]").append(" [Tid:").append(tid).append("]").append(" [").append(tag)
				.append("]===>").append(message).append("\n");

		String[] lineAndFileName = new String[] { sb.toString(), fileName };
		sb.delete(0, sb.length());

		return lineAndFileName;
	}

	/**
	 * 只保留 7 天的本地日志
	 */
	public static void prepareDir(String path) {
		// Pruning runs only when the directory holds more than 7 entries. Then every file at least
		// 7 days old (604,800,000 ms) is deleted, even if fewer than 7 files remain: with 10 files
		// of which 5 are older, all 5 go. A missing directory is created and nothing else happens.
		try {
			if (TextUtils.isEmpty(path)) {
				return;
			}
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
				return;
			}

			File[] curFiles = listLogFiles(path);
			if (curFiles != null && curFiles.length > 7) {
				long NOW_IN_MILLIS = System.currentTimeMillis();
				final long SEVEN_DAYS = 1000 * 60 * 60 * 24 * 7;
				for (int i = 0; i < curFiles.length; i++) {
					File file = curFiles[i];
					if (file != null && file.exists() && file.isFile()) {
						long offset = NOW_IN_MILLIS - file.lastModified();
						if (offset >= SEVEN_DAYS) {
							file.delete();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param path
	 *            指定日志存放的目录
	 * @return 所有的日志文件
	 */
	public static File[] listLogFiles(String path) {
		// Returns null when the directory does not exist. The array is sorted oldest first only
		// when it has more than 7 entries; otherwise it stays in listFiles order.
		File[] fileArr = null;
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 7) {
				Arrays.sort(files, new LastModifiedComparator());
			}

			fileArr = files;
		} else {
			logDebug("GetLogFiles", "This Dir has not file!");
		}
		return fileArr;
	}
}
