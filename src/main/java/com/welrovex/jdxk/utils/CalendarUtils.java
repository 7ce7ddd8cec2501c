package com.welrovex.jdxk.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers: formatting, the state of a live class or a task by the clock, and
 * entries in the system calendar.
 */
public class CalendarUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * Epoch millis of today's 00:00 in the device's time zone.
     */
    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * "live_end" after endTime, "live_ing" between startTime and endTime; before the start, the
     * label of the start day: "今天", "明天", "后天" or "N天后".
     */
    public static String getLiveState(long startTime, long endTime) {
        long now = System.currentTimeMillis();
        if (now > endTime) {
            return "live_end";
        }
        if (now >= startTime) {
            return "live_ing";
        }
        long days = (startOfDay(startTime) - getTodayStartMillis()) / DAY;
        if (days <= 0) {
            return "今天";
        } else if (days == 1) {
            return "明天";
        } else if (days == 2) {
            return "后天";
        }
        return days + "天后";
    }

    /**
     * "task_unstart" while the server's current time is before the task's publish time, else
     * "task_start".
     */
    public static String getTaskState(long curTime, long pubTime) {
        return curTime < pubTime ? "task_unstart" : "task_start";
    }

    /**
     * The time left from now until start, as "N天N小时N分", "N小时N分" or "N分N秒".
     */
    public static String formatDuration(long now, long start) {
        long left = Math.max(0, start - now);
        long days = left / DAY;
        long hours = left % DAY / HOUR;
        long minutes = left % HOUR / MINUTE;
        long seconds = left % MINUTE / 1000;
        if (days > 0) {
            return days + "天" + hours + "小时" + minutes + "分";
        } else if (hours > 0) {
            return hours + "小时" + minutes + "分";
        }
        return minutes + "分" + seconds + "秒";
    }

    /**
     * "刚刚", "N分钟前", "N小时前", "N天前" within 30 days, else the date.
     */
    public static String getRelativeTime(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return formatTime(time, "yyyy-MM-dd");
    }

    /**
     * Epoch millis of 00:00 of the given time's day in the device's time zone.
     */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Id of the first calendar on the device, or -1 when there is none.
     */
    private static long getCalendarId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Adds an event for a live class with a reminder 10 minutes before it starts; false when there
     * is no calendar or the insert fails.
     */
    public static boolean addCalendarEvent(Context context, String title, String liveId, long startTime, long endTime) {
        long calendarId = getCalendarId(context);
        if (calendarId < 0) {
            return false;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, liveId);
            event.put(CalendarContract.Events.DTSTART, startTime);
            event.put(CalendarContract.Events.DTEND, endTime);
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (uri == null) {
                return false;
            }
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(uri.getLastPathSegment()));
            reminder.put(CalendarContract.Reminders.MINUTES, 10);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            return resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteEventsByTitle(Context context, String title) {
        try {
            context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + " = ?", new String[]{title});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
