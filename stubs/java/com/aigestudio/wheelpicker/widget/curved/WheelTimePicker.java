/*
 * Stand-in for the WheelPicker view library, written for this project from the app's calls; a
 * plain working wheel: it draws the selected item with its neighbours, moves with a vertical drag
 * or a tap above or below the middle, and reports the item it stops on.
 */
package com.aigestudio.wheelpicker.widget.curved;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A wheel of the minutes of a day, each reported as "上午:hh:mm" or "下午:hh:mm" on a 12-hour
 * clock whose first hour is 12 (上午:12:00 is midnight, 下午:12:00 is noon). It starts at the
 * present time.
 */
public class WheelTimePicker extends AbstractWheelPicker {
    private static final int MINUTES_PER_DAY = 24 * 60;

    public WheelTimePicker(Context context) {
        this(context, null);
    }

    public WheelTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar now = Calendar.getInstance();
        setSelectedIndex(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    /** Shows the given time: amPm 1 is the afternoon, hour is 0 to 23 (or 0 to 11 with amPm). */
    public void a(int amPm, int hour, int minute) {
        int hourOfDay = hour % 24;
        if (amPm == 1 && hourOfDay < 12) {
            hourOfDay += 12;
        }
        setSelectedIndex(hourOfDay * 60 + Math.max(0, Math.min(59, minute)));
    }

    @Override
    protected int getItemCount() {
        return MINUTES_PER_DAY;
    }

    @Override
    protected String getItemText(int index) {
        int hourOfDay = index / 60;
        int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
        return String.format(Locale.US, "%s:%02d:%02d", hourOfDay < 12 ? "\u4e0a\u5348" : "\u4e0b\u5348", hour, index % 60);
    }
}
