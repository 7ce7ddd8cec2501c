/*
 * Screen for setting a group's daily check-in window and its description. Start and end arrive as
 * epoch seconds plus two flags; initViews turns both into milliseconds since midnight, the form
 * every later step uses, and shows them as HH:mm. The pickers, their finish buttons and the save
 * button are wired through listener classes, and one WheelChangeListener serves both wheels.
 * Saving maps each time of day back onto today's date and sends it as epoch seconds. readIntent
 * must run before initViews, which reads the fields it sets.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.widget.curved.WheelTimePicker;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.SetGroupPunchTimeData;

import java.text.SimpleDateFormat;
import java.util.Date;

//打卡时间设置界面
public class ClockTimeSettingActivity extends BaseActivity {
    private WheelTimePicker startPicker, endPicker;
    private TextView finishStartButton, finishEndButton, saveButton;
    RelativeLayout startPickerLayout, endPickerLayout;
    TextView startTimeText, endTimeText;
    EditText descEdit;
    /**
     * Start and end of the window; after initViews both hold milliseconds since midnight, so 08:30
     * is 30,600,000.
     */
    long startMillis, endMillis;
    private long groupId;
    private String desc;
    long pickerTime;
    /**
     * True when the matching millis field already holds a time of day rather than an epoch time.
     */
    boolean startCurrent=false;
    boolean endCurrent=false;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    Handler handler = new SettingHandler(this);

    private void readIntent() {
        Intent inIntent = getIntent();
        // The extras are in seconds and are scaled to milliseconds here.
        startMillis = inIntent.getLongExtra("start", 0) * 1000;
        endMillis = inIntent.getLongExtra("end", 0) * 1000;
        desc = inIntent.getStringExtra("desc");
        startCurrent=inIntent.getBooleanExtra("startCurrent",false);
        endCurrent=inIntent.getBooleanExtra("endCurrent",false);
    }

    final void saveSetting(long start, long end, String desc) {
        SetGroupPunchTimeData data = new SetGroupPunchTimeData();
        int[] startArr = toHourMinute(start);
        int[] endArr = toHourMinute(end);
        // A new Date holds the current moment, and only its hour and minute are replaced: the date
        // is today in the local zone, and seconds and milliseconds stay those of now.
        Date startDate = new Date();
        startDate.setHours(startArr[0]);
        startDate.setMinutes(startArr[1]);
        Date endDate = new Date();
        endDate.setHours(endArr[0]);
        endDate.setMinutes(endArr[1]);


        // Epoch milliseconds are divided down to seconds for the request.
        data.startTime = startDate.getTime() / 1000;
        data.endTime = endDate.getTime() / 1000;
        data.desc = desc;
        // Also kept in the field, so the activity holds the description that was sent.
        this.desc=desc;
        data.groupId = groupId;
        RequestManager.getInstance().setGroupPunchTime(data, new SaveCallback(this));
    }

    final int[] toHourMinute(long time) {
        // Takes milliseconds since midnight: 30,600,000 / 3,600,000 gives hour 8, and the
        // remainder 1,800,000 / 60,000 gives minute 30. time is cast to int before dividing, and
        // any time-of-day value fits in an int.
        int hour = (int) time / (60 * 60 * 1000);
        int minute = (int) (time % (60 * 60 * 1000)) / (60 * 1000);
        return new int[]{hour, minute};
    }

    private void initViews() {
        findViewById(R.id.title_left).setOnClickListener(new SettingBackListener(this));
        groupId = getIntent().getLongExtra("groupId", -1);
        startTimeText = (TextView) findViewById(R.id.start_time);
        endTimeText = (TextView) findViewById(R.id.end_time);
        startPickerLayout = (RelativeLayout) findViewById(R.id.picker_layout_start);
        finishStartButton = (TextView) findViewById(R.id.finish_pick_start);
        endPickerLayout = (RelativeLayout) findViewById(R.id.picker_layout_end);
        finishEndButton = (TextView) findViewById(R.id.finish_pick_end);
        saveButton = (TextView) findViewById(R.id.save_time);
        descEdit = (EditText) findViewById(R.id.edit_content);
        startPicker = (WheelTimePicker) findViewById(R.id.time_picker_start);
        startPicker.setTextSize((int) getResources().getDimension(R.dimen.picker_text_size));
        startPicker.setTextColor(getResources().getColor(R.color.text_black));
        startPicker.setCurrentTextColor(Color.BLACK);
        startPicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));
        endPicker = (WheelTimePicker) findViewById(R.id.time_picker_end);
        endPicker.setTextSize((int) getResources().getDimension(R.dimen.picker_text_size));
        endPicker.setTextColor(getResources().getColor(R.color.text_black));
        endPicker.setCurrentTextColor(Color.BLACK);
        endPicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));
        if (desc != null && desc.length() > 0) {
            descEdit.setText(desc);
        }

        if(startCurrent){
            int[] arr = toHourMinute(startMillis);
            // Hours and minutes below 10 get a leading zero, so 8 and 5 become "08:05".
            startTimeText.setText((arr[0] < 10 ? "0" + arr[0] : arr[0]) + ":" + (arr[1] < 10 ? "0" + arr[1] : arr[1]));
        }else {
            Date dealDate = new Date(startMillis);
            startTimeText.setText(timeFormat.format(dealDate));
            // The epoch time is reduced to its local hour and minute, so 08:30 gives
            // (8*60+30)*60*1000 = 30,600,000. The flag is then set, and both fields use the
            // time-of-day form from here on.
            startMillis= (long) (((dealDate.getHours())*60+(dealDate.getMinutes()))*60*1000);
            startCurrent=true;
        }
        if(endCurrent){
            int[] arr = toHourMinute(endMillis);
            endTimeText.setText((arr[0] < 10 ? "0" + arr[0] : arr[0]) + ":" + (arr[1] < 10 ? "0" + arr[1] : arr[1]));
        }else {
            Date dealDate = new Date(endMillis);
            endTimeText.setText(timeFormat.format(dealDate));
            endMillis= (long) (((dealDate.getHours())*60+(dealDate.getMinutes()))*60*1000);
            endCurrent=true;
        }

    }

    private void initListeners() {
        saveButton.setOnClickListener(new SaveClickListener(this));
        finishStartButton.setOnClickListener(new FinishStartListener(this));
        finishEndButton.setOnClickListener(new FinishEndListener(this));
        startTimeText.setOnClickListener(new StartTimeClickListener(this));
        endTimeText.setOnClickListener(new EndTimeClickListener(this));
        WheelChangeListener changeListener = new WheelChangeListener(this);
        startPicker.setOnWheelChangeListener(changeListener);
        endPicker.setOnWheelChangeListener(changeListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_time_setting);
        pageName = "打卡时间设置页";
        readIntent();
        initViews();
        initListeners();
    }
}
