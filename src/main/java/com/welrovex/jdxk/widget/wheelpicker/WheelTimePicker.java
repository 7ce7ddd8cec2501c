/*
 * Builds a day wheel with weight 2 and reused NumberWheels for hour and minute, both starting at
 * the current time. getSelectTime takes the picked day's Calendar, overwrites hour and minute, and
 * clears seconds and milliseconds. DayWheel ties its index to the offset from today, so switching
 * the range keeps the same day picked while it stays in range.
 */
package com.welrovex.jdxk.widget.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;

import java.util.Calendar;

/**
 * Picks a day and a time with three wheels: the day (from a year back to a year ahead, or from
 * today on with setJustShowTimeAfter(true)), the hour and the minute. getSelectTime gives the
 * picked moment in ms; with setJustShowTimeAfter(true) a moment already past gives now.
 */
public class WheelTimePicker extends LinearLayout {
    private static final int DAYS_AROUND = 365;
    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private final DayWheel dayWheel;
    private final WheelTimeLengthPicker2.NumberWheel hourWheel;
    private final WheelTimeLengthPicker2.NumberWheel minuteWheel;
    private boolean justShowTimeAfter;

    public WheelTimePicker(Context context) {
        this(context, null);
    }

    public WheelTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        dayWheel = new DayWheel(context);
        hourWheel = new WheelTimeLengthPicker2.NumberWheel(context, 24, 1, "时");
        minuteWheel = new WheelTimeLengthPicker2.NumberWheel(context, 60, 1, "分");
        Calendar now = Calendar.getInstance();
        hourWheel.select(now.get(Calendar.HOUR_OF_DAY));
        minuteWheel.select(now.get(Calendar.MINUTE));
        addView(dayWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(hourWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(minuteWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setJustShowTimeAfter(boolean justShowTimeAfter) {
        this.justShowTimeAfter = justShowTimeAfter;
        dayWheel.setFirstDay(justShowTimeAfter ? 0 : -DAYS_AROUND);
    }

    public long getSelectTime() {
        // day() starts from the current moment plus the day offset, so only its date part survives
        // the fields set below.
        Calendar time = dayWheel.day(dayWheel.selected());
        time.set(Calendar.HOUR_OF_DAY, hourWheel.value());
        time.set(Calendar.MINUTE, minuteWheel.value());
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        long millis = time.getTimeInMillis();
        // With future-only mode, today picked and an hour already gone, the result is the current
        // time, not a past one.
        if (justShowTimeAfter && millis < System.currentTimeMillis()) {
            millis = System.currentTimeMillis();
        }
        return millis;
    }

    /**
     * Days counted from today: item 0 is firstDay days from today, the wheel starts on today.
     */
    private static class DayWheel extends AbstractWheelPicker {
        /**
         * Item i is firstDay + i days from today; the range always ends 364 days ahead, since
         * getItemCount is 365 - firstDay.
         */
        private int firstDay = -DAYS_AROUND;

        DayWheel(Context context) {
            super(context);
            // Index -firstDay is offset 0, which is today.
            setSelectedIndex(-firstDay);
        }

        void setFirstDay(int firstDay) {
            int today = -this.firstDay;
            int selected = getSelectedIndex();
            this.firstDay = firstDay;
            // Keeps the same day picked: with today at index 365 and index 370 (5 days ahead)
            // selected, moving firstDay to 0 gives 370 - 365 - 0 = 5; a day before the new start
            // clamps to index 0.
            int index = selected - today - firstDay;
            setSelectedIndex(Math.max(0, Math.min(index, getItemCount() - 1)));
            invalidate();
        }

        int selected() {
            return getSelectedIndex();
        }

        Calendar day(int index) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, firstDay + index);
            return day;
        }

        @Override
        protected int getItemCount() {
            return DAYS_AROUND - firstDay;
        }

        @Override
        protected String getItemText(int index) {
            Calendar day = day(index);
            return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日 "
                    + WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
        }
    }
}
