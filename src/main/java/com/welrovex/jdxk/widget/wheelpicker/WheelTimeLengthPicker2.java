/*
 * Lays out two NumberWheels side by side with equal weight. The length is the hour wheel's value
 * times 60 plus the minute wheel's value. NumberWheel is also reused by WheelTimePicker for its
 * hour and minute columns.
 */
package com.welrovex.jdxk.widget.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;

/**
 * Picks a live's length with two wheels, hours (0 to 23) and minutes (0 to 55 in steps of 5);
 * getCurrentSelect gives the length in minutes. It starts at 1 hour.
 */
public class WheelTimeLengthPicker2 extends LinearLayout {
    private static final int MINUTE_STEP = 5;

    private final NumberWheel hourWheel;
    private final NumberWheel minuteWheel;

    public WheelTimeLengthPicker2(Context context) {
        this(context, null);
    }

    public WheelTimeLengthPicker2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourWheel = new NumberWheel(context, 24, 1, "小时");
        // 60 / 5 gives 12 items, 0 through 55 minutes; a full hour can only come from the hour
        // wheel.
        minuteWheel = new NumberWheel(context, 60 / MINUTE_STEP, MINUTE_STEP, "分钟");
        hourWheel.select(1);
        addView(hourWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(minuteWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public int getCurrentSelect() {
        // Hour index 2 and minute index 6 give 2 * 60 + 6 * 5 = 150 minutes; the largest is 23 *
        // 60 + 55 = 1435.
        return hourWheel.value() * 60 + minuteWheel.value();
    }

    /**
     * A wheel of count numbers 0, step, 2 * step, ... each followed by unit.
     */
    static class NumberWheel extends AbstractWheelPicker {
        private final int count;
        private final int step;
        private final String unit;

        NumberWheel(Context context, int count, int step, String unit) {
            super(context);
            this.count = count;
            this.step = step;
            this.unit = unit;
        }

        @Override
        protected int getItemCount() {
            return count;
        }

        @Override
        protected String getItemText(int index) {
            // Text and value both use index * step, so the label and the returned number always
            // agree.
            return index * step + unit;
        }

        void select(int index) {
            setSelectedIndex(index);
        }

        int value() {
            return getSelectedIndex() * step;
        }
    }
}
