/*
 * Lets the user pick one or more weekdays, Monday to Sunday, and returns them to the caller as
 * comma-separated millisecond values in the result extra "weekdate". onCreate binds the seven day
 * tiles and wires their toggles. initSelectedDays then computes a value for each day of the
 * current week and marks the days given in the "weeks" string-array extra, or Monday alone when
 * none are given. selectedDays and the tile icons are kept in step, and the last selected day can
 * never be cleared. The back key and the title's left button both return the current choice
 * through finishWithResult.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;

import java.util.Calendar;

public class WeekdaySelectActivity extends BaseActivity {

    /**
     * Each day has a tappable tile and an icon inside it that shows whether the day is selected;
     * bindViews looks up all fourteen views.
     */
    private FrameLayout mondayLayout;
    private FrameLayout tuesdayLayout;
    private FrameLayout wednesdayLayout;
    private FrameLayout thursdayLayout;
    private FrameLayout fridayLayout;
    private FrameLayout saturdayLayout;
    private FrameLayout sundayLayout;
    private ImageView mondayImage;
    private ImageView tuesdayImage;
    private ImageView wednesdayImage;
    private ImageView thursdayImage;
    private ImageView fridayImage;
    private ImageView saturdayImage;
    private ImageView sundayImage;

    /**
     * Index 0 is Monday through index 6 Sunday, the order shared with the tiles, dayTimestamps and
     * the result string; Monday starts selected so a day is chosen even without a "weeks" extra.
     */
    private boolean[] selectedDays = new boolean[] { true, false, false, false, false, false, false };
    /**
     * Filled once by initSelectedDays, one value per index; finishWithResult reads the entries of
     * the selected days.
     */
    private long[] dayTimestamps = new long[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before bindViews, and bindViews must run before the listeners and
        // initSelectedDays, which use the bound views.
        setContentView(R.layout.activity_weekday_select);

        //绑定视图
        bindViews();
        //监听点击
        setClickListeners();
        //初始化选中日期
        initSelectedDays();
    }

    //计算本周每天的时间并初始化选中日期
    private void initSelectedDays() {
        // DAY_OF_WEEK counts Sunday as 1, Monday as 2 and Saturday as 7, so the loops subtract 2
        // to get a Monday-based index.
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        calendar.set(year, month, day, 0, 0, 0);

        // Days of this week before today: index i-2 gets today minus (dayOfWeek - i) days, e.g. on
        // Wednesday (4) index 0 is two days back and index 1 one day back; the int offset stays at
        // most 518400000 ms.
        for (int i = 2; i < dayOfWeek; i++) {
            // The remainder by one week keeps only the position within a 7-day cycle counted from
            // the epoch, so the value keeps its UTC weekday and time of day but loses its date.
            dayTimestamps[i - 2] = (calendar.getTimeInMillis() - (dayOfWeek - i) * 24 * 3600 * 1000) % (7 * 24 * 3600 * 1000);
        }

        // Today and the following days up to Sunday (i = 8, index 6): index i-2 gets today plus (i
        // - dayOfWeek) days, so on Wednesday index 2 is today and index 6 is four days ahead.
        for (int i = dayOfWeek; i <= 8; i++) {
            // Fails only on a Sunday (dayOfWeek 1) for i = 1; the first loop then did nothing, so
            // Monday to Sunday become the next seven days, with Sunday one week ahead.
            if (i - 2 >= 0) {
                dayTimestamps[i - 2] = (calendar.getTimeInMillis() + (i - dayOfWeek) * 24 * 3600 * 1000) % (7 * 24 * 3600 * 1000);
            }
        }

        // 初始化所选的日期
        String[] weeks = getIntent().getStringArrayExtra("weeks");
        // A non-empty array replaces the default: Monday is cleared first and each entry then
        // selects its day, with repeated weekdays simply selected again.
        if (weeks != null && weeks.length > 0) {
            mondayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_disselect_bg));
            selectedDays[0] = false;
            for (String week : weeks) {
                calendar = Calendar.getInstance();
                // A leading minus is stripped and restored by negating the parsed magnitude; a
                // non-numeric entry makes Long.parseLong throw NumberFormatException, which is not
                // caught here.
                String week2 = week.startsWith("-") ? week.substring(1, week.length()) : week;

                if (week.startsWith("-")) {
                    calendar.setTimeInMillis(0 - Long.parseLong(week2));
                } else {
                    calendar.setTimeInMillis(Long.parseLong(week2));
                }
                // Each value is a local midnight, often reduced into the first week of 1970, when the
                // zone may keep another offset (no summer time); reading it at noon keeps its day.
                calendar.add(Calendar.HOUR_OF_DAY, 12);
                // Sunday (1) maps to index 6 and other days to weekDay - 2, so Monday (2) gives 0
                // and Saturday (7) gives 5.
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                if (weekDay == Calendar.SUNDAY) {
                    selectDay(6);
                } else {
                    selectDay(weekDay - 2);
                }
            }
        }
    }

    //某天被选中
    private void selectDay(int index) {
        // Only selects, never clears; any index outside 0 to 6 is ignored.
        switch (index) {
            case 0:
                selectedDays[0] = true;
                mondayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
            case 1:
                selectedDays[1] = true;
                tuesdayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
            case 2:
                selectedDays[2] = true;
                wednesdayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
            case 3:
                selectedDays[3] = true;
                thursdayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
            case 4:
                selectedDays[4] = true;
                fridayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
            case 5:
                selectedDays[5] = true;
                saturdayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
            case 6:
                selectedDays[6] = true;
                sundayImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
                break;
        }
    }

    //返回所选日期
    private void finishWithResult() {
        // Appends the selected days in Monday-to-Sunday order, comma-separated; with Monday and
        // Friday selected the result is dayTimestamps[0] followed by "," and dayTimestamps[4].
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
                if (sb.length() == 0) {
                    sb.append(dayTimestamps[i] + "");
                } else {
                    sb.append("," + dayTimestamps[i]);
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("weekdate", sb.toString());
        // The result is RESULT_OK whichever way the user leaves.
        setResult(RESULT_OK, intent);
        finish();
    }

    //绑定视图
    private void bindViews() {
        mondayLayout = (FrameLayout) findViewById(R.id.layout_monday);
        tuesdayLayout = (FrameLayout) findViewById(R.id.layout_tuesday);
        wednesdayLayout = (FrameLayout) findViewById(R.id.layout_wednesday);
        thursdayLayout = (FrameLayout) findViewById(R.id.layout_thursday);
        fridayLayout = (FrameLayout) findViewById(R.id.layout_friday);
        saturdayLayout = (FrameLayout) findViewById(R.id.layout_saturday);
        sundayLayout = (FrameLayout) findViewById(R.id.layout_sunday);

        mondayImage = (ImageView) findViewById(R.id.image_monday);
        tuesdayImage = (ImageView) findViewById(R.id.image_tuesday);
        wednesdayImage = (ImageView) findViewById(R.id.image_wednesday);
        thursdayImage = (ImageView) findViewById(R.id.image_thursday);
        fridayImage = (ImageView) findViewById(R.id.image_friday);
        saturdayImage = (ImageView) findViewById(R.id.image_saturday);
        sundayImage = (ImageView) findViewById(R.id.image_sunday);
    }

    //监听点击
    private void setClickListeners() {
        //点击返回
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("");

        // A selected day is cleared only while another is also selected (countSelectedDays() > 1),
        // so tapping the only selected day does nothing; the six handlers below follow the same
        // rule.
        mondayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[0]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[0] = false;
                        mondayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[0] = true;
                    mondayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }
            }
        });

        tuesdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[1]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[1] = false;
                        tuesdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[1] = true;
                    tuesdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }
            }
        });

        wednesdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[2]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[2] = false;
                        wednesdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[2] = true;
                    wednesdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }
            }
        });

        thursdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[3]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[3] = false;
                        thursdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[3] = true;
                    thursdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }
            }
        });

        fridayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[4]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[4] = false;
                        fridayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[4] = true;
                    fridayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }

            }
        });

        saturdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[5]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[5] = false;
                        saturdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[5] = true;
                    saturdayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }
            }
        });

        sundayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDays[6]) {
                    if (countSelectedDays() > 1) {
                        selectedDays[6] = false;
                        sundayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_disselect_bg));
                    }
                } else {
                    selectedDays[6] = true;
                    sundayImage.setImageDrawable(ContextCompat.getDrawable(WeekdaySelectActivity.this, R.drawable.photo_select_icon));
                }
            }
        });
    }

    //选择的天数
    private int countSelectedDays() {
        // Counts true flags, from 0 to 7.
        int count = 0;
        for (boolean day : selectedDays) {
            if (day) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called; finishWithResult sets the result and finishes the
        // activity itself.
        finishWithResult();
    }
}
