package com.welrovex.jdxk.widget.wheelpicker;

/**
 * How a live's length in minutes is written (the length itself is picked with
 * WheelTimeLengthPicker2): 90 gives "1小时30分钟", 60 "1小时", 45 "45分钟".
 */
public class WheelTimeLengthPicker {

    public static String formatLength(int minutes) {
        if (minutes < 0) {
            minutes = 0;
        }
        int hours = minutes / 60;
        int rest = minutes % 60;
        if (hours == 0) {
            return rest + "分钟";
        }
        if (rest == 0) {
            return hours + "小时";
        }
        return hours + "小时" + rest + "分钟";
    }
}
