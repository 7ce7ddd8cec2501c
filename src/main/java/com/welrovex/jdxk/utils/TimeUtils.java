/*
 * Static helpers for millisecond timestamps, plus an integer array shuffle.
 */
package com.welrovex.jdxk.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TimeUtils {
	/**
	 * 获得更新时间
	 * 
	 * @param datestr
	 * @return 更新了几天或者几月
	 */
	public static String[] getTimeAgo(String datestr) {
		// Returns a number and unit pair: 45 days ago gives {"1", "月前"}, 5 days {"5", "天前"} and
		// the same day {"今天", ""}. Non-numeric, non-positive or future values give {"暂无", ""}.
		// Days are whole 24-hour blocks, not calendar days.
		try {
			long updateTime = Long.parseLong(datestr);
			if (updateTime > 0) {
				long currentTime = System.currentTimeMillis();
				long days = (currentTime - updateTime) / (1000 * 60 * 60 * 24);
				if (days < 0) {
					return new String[] { "暂无", "" };
				}
				if (days == 0) {
					return new String[] { "今天", "" };
				} else if (days < 30) {
					return new String[] { days + "", "天前" };
				} else {
					return new String[] { days / 30 + "", "月前" };
				}
			} else {
				return new String[] { "暂无", "" };
			}
		} catch (Exception e) {
			return new String[] { "暂无", "" };
		}

	}

	public static boolean isWithinFiveMinutes(long last, long current) {
		// A current value earlier than last also returns true, since only a difference above
		// 300,000 ms fails.
		if (current - last > 5 * 60 * 1000) {
			return false;
		}
		return true;
	}

	public static long getDaysBetween(long start, long end) {
		// Counts whole days plus one, and one more if the remainder exceeds a second: 0 ms gives
		// 1, exactly one day gives 2 and 1.5 days gives 3.
		long days = (end - start) / (1000 * 60 * 60 * 24) + 1;
		long mseconds = (end - start) % (1000 * 60 * 60 * 24);
		if (mseconds > 1000) {
			++days;
		}
		return days;
	}

	/**
	 * 根据时间戳(毫秒)获取其中文对应的星期
	 * 
	 * @param time
	 * @return
	 */
	public static String getWeekdayName(long time) {
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the default time zone; the
		// matching character is appended to the 星期 prefix.
		String Week = "星期";
		Calendar c = Calendar.getInstance(); // 获得一个日历 
		Date myDate = new Date(time);
		c.setTime(myDate);
		if (c.get(Calendar.DAY_OF_WEEK) == 1) {
			Week += "天";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 2) {
			Week += "一";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 3) {
			Week += "二";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 4) {
			Week += "三";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 5) {
			Week += "四";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 6) {
			Week += "五";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == 7) {
			Week += "六";
		}
		return Week;
	}

	/**
	 * 数组随机重排
	 * 
	 * @param olds
	 * @return
	 */
	public static int[] shuffle(int[] olds) {
		// Picks a random index in the unused prefix of olds, copies that element out, then moves
		// the last unused element into its slot, so olds is overwritten. Example: [a, b, c]
		// picking 0 gives news[0] = a and olds [c, b, c] with two unused.
		int[] news = new int[olds.length];
		int cnt = olds.length;
		for (int i = 0, j = 0; j < cnt;) {
			int idx = new Random().nextInt(cnt - j);
			news[i++] = olds[idx];
			++j;
			olds[idx] = olds[cnt - j];
		}
		return news;
	}
}
