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

/**
 * A wheel of the days from ten years before today to ten years after, each reported as
 * "year-month-day" (month 1 to 12, no leading zeros). It starts at today.
 */
public class WheelDatePicker extends AbstractWheelPicker {
    private static final int YEARS_AROUND = 10;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private final Calendar first;
    private final int dayCount;

    public WheelDatePicker(Context context) {
        this(context, null);
    }

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        first = (Calendar) today.clone();
        first.add(Calendar.YEAR, -YEARS_AROUND);
        Calendar last = (Calendar) today.clone();
        last.add(Calendar.YEAR, YEARS_AROUND);
        dayCount = daysFromFirst(last) + 1;
        setSelectedIndex(daysFromFirst(today));
    }

    private int daysFromFirst(Calendar day) {
        Calendar a = Calendar.getInstance();
        a.clear();
        a.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH), 12, 0);
        Calendar b = Calendar.getInstance();
        b.clear();
        b.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0);
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) DAY_MILLIS);
    }

    @Override
    protected int getItemCount() {
        return dayCount;
    }

    @Override
    protected String getItemText(int index) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH), 12, 0);
        day.add(Calendar.DAY_OF_MONTH, index);
        return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
    }
}
