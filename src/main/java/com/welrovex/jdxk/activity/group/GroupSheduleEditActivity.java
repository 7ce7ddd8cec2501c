/*
 * Lets the user create a new group activity, or edit the GroupShedule passed in the launching
 * intent, then posts it to the server and returns the result to the caller. onCreate binds the
 * views, wires the listeners and, when editing, fills the name, mode, date and times from the
 * schedule. The user picks either a one-off date or a set of weekdays through
 * WeekdaySelectActivity (request 1001). Start and end times come from a shared wheel overlay whose
 * confirm button routes the value by pickTarget, and every change re-runs updateSaveButton.
 * saveSchedule turns the chosen day millis and time-of-day offsets into second-based period JSON.
 * The server's answer reaches handleMessage, which sets the result and closes the screen or shows
 * the error.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.aigestudio.wheelpicker.widget.curved.WheelDatePicker;
import com.aigestudio.wheelpicker.widget.curved.WheelTimePicker;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.WeekdaySelectActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.GroupShedule;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.SaveGroupSheduleData;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群内活动编辑页
 */
public class GroupSheduleEditActivity extends BaseActivity implements MessageCallback {

    /**
     * Group the activity belongs to; sent as groupId on save, and -1 when the intent lacks the
     * extra.
     */
    private long groupId;
    /**
     * Schedule being edited, or null when creating. Saving rewrites its name, type and periods in
     * place so handleMessage can hand it back to the caller.
     */
    private GroupShedule schedule;
    /**
     * 1 means a single dated occurrence and 2 means repeating on the days in weekDates; it decides
     * which tab and layout are shown and how periods are built on save.
     */
    private int repeatType = 1;

    private EditText nameEdit;
    private TextView onceTab;
    private TextView repeatTab;
    private LinearLayout repeatLayout;
    private LinearLayout onceDateLayout;
    private TextView repeatDateText;
    private TextView onceDateText;
    private TextView onceWeekdayText;
    private TextView startTimeText;
    private TextView endTimeText;
    private WheelTimePicker timePicker;
    private WheelDatePicker datePicker;
    private FrameLayout datePickerLayout;
    private TextView pickTitleText;
    private TextView finishPickButton;
    private TextView saveButton;
    /**
     * Start and end as milliseconds after midnight, e.g. 09:30 is (9*60+30)*60*1000 = 34,200,000;
     * on save they are added to a day's midnight.
     */
    private long startOffset;
    private long endOffset;

    /**
     * Millisecond values as decimal strings, one per repeat day. Defaults are each day's midnight
     * reduced modulo one week, editing stores each period's local midnight, and
     * WeekdaySelectActivity returns them comma-joined. Their count drives the 每天 label and the
     * number of periods saved.
     */
    private String weekDates[];
    /**
     * Local midnight of the one-off date; 0 means not chosen yet, which keeps the save button
     * disabled in mode 1.
     */
    private long dayStartMillis;
    /**
     * Which field the overlay's confirm button writes: 0 start time, 1 end time, 2 one-off date.
     */
    private int pickTarget = 0;
    /**
     * Last time-wheel selection as milliseconds after midnight. It is not reset when the overlay
     * opens, so confirming without scrolling reuses the previous value (0, i.e. 00:00, at first).
     */
    private long pickedOffset;

    /**
     * Save outcomes are posted here from the request listener so the UI work runs in
     * handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Created on the first save and reused afterwards, so later attempts only hand it new data.
     */
    private BaseJsonRequest saveRequest;
    /**
     * Blocks repeat saves while one is pending. Only the failure message clears it, so after a
     * success further taps do nothing until the screen closes.
     */
    private boolean saving = false;

    /**
     * Handles the save outcome posted by the request listener: 101 is success, and 102 is failure
     * carrying the error text in obj.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // On success an edited schedule is returned under "schedule" so the caller can
                // update it in place, while a new one only reports "result" = true.
                if (schedule != null) {
                    Intent intent = new Intent();
                    intent.putExtra("schedule", schedule);
                    setResult(RESULT_OK, intent);
                    ToastHelper.showToast(this, "保存活动成功");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", true);
                    setResult(RESULT_OK, intent);
                    ToastHelper.showToast(this, "创建活动成功");
                }
                // Closing waits one second so the toast is seen; saving stays true meanwhile, so
                // the button cannot resend.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
                break;
            case 102:
                // Clearing the flag lets the user retry after a failure.
                saving = false;
                ToastHelper.showToast(this, (String) msg.obj);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "群内活动编辑页";
        setContentView(R.layout.activity_group_activity_edit);
        // Views must be bound before setListeners attaches to them.
        bindViews();
        // Listeners are attached before the save button's clickable state is set below, because
        // View.setOnClickListener makes a view clickable and would undo the disabling.
        setListeners();
        groupId = getIntent().getLongExtra("groupId", -1);
        schedule = (GroupShedule) getIntent().getSerializableExtra("schedule");
        // An existing schedule switches the screen into edit mode; otherwise all seven days are
        // preselected and saving waits for a name and a date.
        if (schedule != null) {
            updateRepeatLabelForEdit();
            // Edit mode starts enabled since the loaded schedule already has a name, days and
            // times.
            saveButton.setClickable(true);
            saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
        } else {
            initDefaultWeekDates();
            saveButton.setClickable(false);
            saveButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        }
    }

    /**
     * Fills weekDates with all seven days of the current Monday-to-Sunday week, index 0 for Monday
     * through 6 for Sunday. Each value is today's midnight shifted by whole days and reduced
     * modulo one week (604,800,000 ms).
     */
    private void initDefaultWeekDates() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Only the date fields and hour, minute and second are reset here; the millisecond field
        // keeps its current value.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        weekDates = new String[7];
        // Days from Monday up to yesterday lie before today: e.g. on Thursday (DAY_OF_WEEK 5),
        // Monday is i=2, three days back, stored at index 0.
        for (int i = Calendar.MONDAY; i < day; i++) {
            weekDates[i - Calendar.MONDAY] = "" + (calendar.getTimeInMillis() - (day - i) * 24 * 60 * 60 * 1000) % (7 * 24 * 60 * 60 * 1000);
        }
        // Today through Saturday lie ahead, and i=8 stands for Sunday, which Calendar numbers 1,
        // so it lands at index 6 as the week's last day.
        for (int i = day; i <= 8; i++) {
            // When today is Sunday (1), i=1 would give index -1 and is skipped; i=2..8 then fill
            // Monday to Sunday one to seven days ahead, so Sunday is the following one.
            if (i - Calendar.MONDAY >= 0) {
                weekDates[i - Calendar.MONDAY] = "" + (calendar.getTimeInMillis() + (i - day) * 24 * 60 * 60 * 1000) % (7 * 24 * 60 * 60 * 1000);
            }
        }
        // Seven entries are set, matching the 每天 text that updateRepeatLabel would produce for a
        // seven-entry array.
        repeatDateText.setText("每天");
    }

    /**
     * Copies the loaded schedule into the form. Type 1 fills the one-off date and times from
     * period[0], type 2 fills weekDates from every period and times from
     * latestStartTime/latestEndTime, and any other type fills only the name.
     */
    private void updateRepeatLabelForEdit() {
        nameEdit.setText(schedule.name);
        // Tab colours are swapped so the selected tab shows white text on the selected colour.
        if (schedule.type == 1) {
            repeatType = 1;
            repeatLayout.setVisibility(View.GONE);
            onceDateLayout.setVisibility(View.VISIBLE);
            repeatTab.setTextColor(getResources().getColor(R.color.selected));
            repeatTab.setBackgroundColor(0xFFFFFFFF);
            onceTab.setTextColor(0xFFFFFFFF);
            onceTab.setBackgroundColor(getResources().getColor(R.color.selected));
            GregorianCalendar calendar = new GregorianCalendar();
            // Schedule times are in seconds, so they are scaled to milliseconds for Calendar and
            // Date.
            calendar.setTimeInMillis(schedule.period[0].startTime * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日");
            onceDateText.setText(dateFormat.format(calendar.getTime()));
            onceWeekdayText.setText(weekdayName(calendar.get(Calendar.DAY_OF_WEEK)));

            Date startTime = new Date(schedule.period[0].startTime * 1000);
            Date endTime = new Date(schedule.period[0].endTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            startTimeText.setText(format.format(startTime));
            endTimeText.setText(format.format(endTime));
            // Seconds are dropped; only hour and minute become the offset, matching what the time
            // wheel can produce.
            this.startOffset = (startTime.getHours() * 60 + startTime.getMinutes()) * 60 * 1000;
            this.endOffset = (endTime.getHours() * 60 + endTime.getMinutes()) * 60 * 1000;
            // Zeroing the clock fields of the start moment gives that day's local midnight for
            // later saves.
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            this.dayStartMillis = startTime.getTime();
            dateFormat.format(new Date(this.dayStartMillis));
        } else if (schedule.type == 2) {
            repeatType = 2;
            repeatLayout.setVisibility(View.VISIBLE);
            onceDateLayout.setVisibility(View.GONE);
            repeatTab.setTextColor(0xFFFFFFFF);
            repeatTab.setBackgroundColor(getResources().getColor(R.color.selected));
            onceTab.setTextColor(getResources().getColor(R.color.selected));
            onceTab.setBackgroundColor(0xFFFFFFFF);

            // One entry per stored period, each later parsed as the day's midnight in millis.
            weekDates = new String[schedule.period.length];
            for (int i = 0; i < schedule.period.length; i++) {
                // Rounds the period's start down to local midnight of its day and stores it as
                // millis.
                weekDates[i] = "" + CalendarUtils.startOfDay(schedule.period[i].startTime * 1000);
            }
            // Called only after weekDates is filled, since the label is derived from it.
            updateRepeatLabel();

            // Repeating schedules show times taken from the latest occurrence rather than from a
            // period.
            Date startTime = new Date(schedule.latestStartTime * 1000);
            Date endTime = new Date(schedule.latestEndTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            startTimeText.setText(format.format(startTime));
            endTimeText.setText(format.format(endTime));
            this.startOffset = (startTime.getHours() * 60 + startTime.getMinutes()) * 60 * 1000;
            this.endOffset = (endTime.getHours() * 60 + endTime.getMinutes()) * 60 * 1000;
        }
    }

    /**
     * Enables save only when the name is non-empty, the active mode has its day data and both
     * offsets are non-negative. Mode 1 needs a positive dayStartMillis and mode 2 at least one
     * weekDates entry; every other combination greys the button out and makes it unclickable.
     */
    private void updateSaveButton() {
        if (nameEdit.getText() != null && nameEdit.getText().length() > 0) {
            if ((repeatType == 1 && dayStartMillis > 0) || (repeatType == 2 && weekDates != null && weekDates.length > 0)) {
                if (startOffset >= 0 && endOffset >= 0) {
                    saveButton.setClickable(true);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
                } else {
                    saveButton.setClickable(false);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
                }
            } else {
                saveButton.setClickable(false);
                saveButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
            }
        } else {
            saveButton.setClickable(false);
            saveButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        }
    }

    /**
     * Looks up every view used elsewhere and wires the title's back button to close without
     * setting a result.
     */
    private void bindViews() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("群内活动");
        nameEdit = (EditText)findViewById(R.id.edit_shedule_name);
        onceTab = (TextView)findViewById(R.id.text_once_shedule);
        repeatTab = (TextView)findViewById(R.id.text_repeat_shedule);
        repeatLayout = (LinearLayout)findViewById(R.id.layout_repeat_select);
        repeatDateText = (TextView)findViewById(R.id.text_repeat_date);
        startTimeText = (TextView)findViewById(R.id.start_time);
        endTimeText = (TextView)findViewById(R.id.end_time);
        onceDateLayout = (LinearLayout)findViewById(R.id.layout_once_select_date);
        onceDateText = (TextView)findViewById(R.id.text_once_date);
        onceWeekdayText = (TextView)findViewById(R.id.text_once_weekday);
        timePicker = (WheelTimePicker)findViewById(R.id.time_picker);
        datePicker = (WheelDatePicker)findViewById(R.id.date_picker);
        datePickerLayout = (FrameLayout)findViewById(R.id.layout_select_date);
        finishPickButton = (TextView)findViewById(R.id.finish_pick);
        pickTitleText = (TextView)findViewById(R.id.text_pick_title);
        saveButton = (TextView)findViewById(R.id.save);
    }

    private void setListeners() {
        // Each tab only acts when switching away from the other mode; pressing the active tab does
        // nothing. The other mode's data is kept, so switching back restores it.
        onceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (repeatType == 2) {
                    repeatType = 1;
                    repeatLayout.setVisibility(View.GONE);
                    onceDateLayout.setVisibility(View.VISIBLE);
                    repeatTab.setTextColor(getResources().getColor(R.color.selected));
                    repeatTab.setBackgroundColor(0xFFFFFFFF);
                    onceTab.setTextColor(0xFFFFFFFF);
                    onceTab.setBackgroundColor(getResources().getColor(R.color.selected));
                    updateSaveButton();
                }
            }
        });
        repeatTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (repeatType == 1) {
                    repeatType = 2;
                    repeatLayout.setVisibility(View.VISIBLE);
                    onceDateLayout.setVisibility(View.GONE);
                    repeatTab.setTextColor(0xFFFFFFFF);
                    repeatTab.setBackgroundColor(getResources().getColor(R.color.selected));
                    onceTab.setTextColor(getResources().getColor(R.color.selected));
                    onceTab.setBackgroundColor(0xFFFFFFFF);
                    updateSaveButton();
                }
            }
        });
        // Sends the current days to the selector, where weekDates may still be null when editing a
        // non-repeating schedule. The reply arrives in onActivityResult under request 1001.
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(GroupSheduleEditActivity.this, WeekdaySelectActivity.class);
                intent.putExtra("weeks", weekDates);
                startActivityForResult(intent, 1001);
            }
        });
        // Start and end share one overlay and time wheel; pickTarget records which one the confirm
        // button fills.
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                pickTitleText.setText("请选择开始时间");
                datePickerLayout.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                pickTarget = 0;
            }
        });
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                pickTitleText.setText("请选择结束时间");
                datePickerLayout.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                pickTarget = 1;
            }
        });
        // The date wheel writes dayStartMillis as soon as it turns; confirming only refreshes the
        // shown date and weekday.
        onceDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                pickTarget = 2;
                pickTitleText.setText("请选择活动日期");
                datePickerLayout.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
            }
        });
        timePicker.setOnWheelChangeListener(new AbstractWheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolling(float v, float v1) {

            }

            @Override
            public void onWheelScrollStateChanged(int i) {

            }

            @Override
            public void onWheelSelected(int i, String s) {
                // Items are split on colons into a half-day label, hour and minute, and anything
                // with fewer than three parts is ignored. The 12-hour value becomes 24-hour:
                // "下午:3:30" gives 15:30 and an offset of (15*60+30)*60*1000 = 55,800,000. A
                // morning 12 becomes 0, and an afternoon 12 (12+12=24) becomes 12.
                String itemData[] = s.split(":");
                if (itemData.length >= 3) {
                    String amPm = itemData[0];
                    int hour = Integer.parseInt(itemData[1]);
                    int minute = Integer.parseInt(itemData[2]);
                    if ("下午".equals(amPm)) {
                        hour += 12;
                    }
                    if (hour == 12) {
                        hour = 0;
                    } else if (hour == 24) {
                        hour = 12;
                    }
                    pickedOffset = (hour * 60 + minute) * 60 * 1000;
                }
            }
        });
        datePicker.setOnWheelChangeListener(new AbstractWheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolling(float v, float v1) {

            }

            @Override
            public void onWheelScrollStateChanged(int i) {

            }

            @Override
            public void onWheelSelected(int i, String s) {
                // Items read year-month-day; Calendar months are zero-based, hence month - 1, and
                // the result is that day's local midnight.
                String date[] = s.split("-");
                int year = Integer.parseInt(date[0]);
                int month = Integer.parseInt(date[1]);
                int day = Integer.parseInt(date[2]);
                GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
                dayStartMillis = calendar.getTimeInMillis();
                updateSaveButton();
            }
        });
        finishPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerLayout.setVisibility(View.GONE);
                // Times take the last wheel value, and the date branch falls back to today when
                // the wheel never reported a date.
                if (pickTarget == 0) {
                    startTimeText.setText(formatTime(pickedOffset));
                    startOffset = pickedOffset;
                } else if (pickTarget == 1) {
                    endTimeText.setText(formatTime(pickedOffset));
                    endOffset = pickedOffset;
                } else if (pickTarget == 2) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    // The wheel starts at today, so confirming it unturned picks today.
                    if (dayStartMillis <= 0) {
                        dayStartMillis = CalendarUtils.getTodayStartMillis();
                    }
                    calendar.setTimeInMillis(dayStartMillis);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日");
                    onceDateText.setText(dateFormat.format(calendar.getTime()));
                    onceWeekdayText.setText(weekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
                }
                // Re-evaluated after every pick, since any of them can complete the form.
                updateSaveButton();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSchedule();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the name re-checks the save button, so clearing the name disables
                // it again.
                updateSaveButton();
            }
        });
    }

    /**
     * Builds the save request: groupId, id when editing, name, type and a period array of
     * start/end pairs in seconds. Mode 1 sends one pair, (dayStartMillis + offset) / 1000, and
     * mode 2 sends one pair per weekDates entry, (offset + day) / 1000. For an edited schedule the
     * local copy gets the same values so handleMessage can return it.
     */
    private void saveSchedule() {
        if (!saving) {
            saving = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("groupId", groupId);
                if (schedule != null) {
                    jsonObject.put("id", schedule.id);
                }
                jsonObject.put("name", nameEdit.getText().toString());
                jsonObject.put("type", repeatType);
                SaveGroupSheduleData requestData = new SaveGroupSheduleData();

                if (schedule != null) {
                    schedule.type = repeatType;
                    schedule.name = nameEdit.getText().toString();
                }

                JSONArray periods = new JSONArray();
                try {
                    if (repeatType == 1) {
                        if (schedule != null) {
                            // The stored period is rebuilt by setting hour and minute on the date;
                            // e.g. offset 34,200,000 splits into 9 and 30.
                            Date date = new Date(dayStartMillis);
                            int startTimes[] = splitTime(startOffset);
                            date.setHours(startTimes[0]);
                            date.setMinutes(startTimes[1]);
                            schedule.period[0].startTime = date.getTime() / 1000;
                            int endTimes[] = splitTime(endOffset);
                            date.setHours(endTimes[0]);
                            date.setMinutes(endTimes[1]);
                            schedule.period[0].endTime = date.getTime() / 1000;
                        }

                        JSONObject periodInfo = new JSONObject();
                        // Worked example: midnight M plus start offset 34,200,000 gives (M +
                        // 34,200,000) / 1000 seconds, that day's 09:30.
                        periodInfo.put("startTime", (dayStartMillis + startOffset) / 1000);
                        periodInfo.put("endTime", (dayStartMillis + endOffset) / 1000);
                        periods.put(periodInfo);
                    } else if (repeatType == 2) {
                        // A fresh array replaces schedule.period afterwards, so the period count
                        // follows the selected days.
                        GroupShedule.Period periodList[] = new GroupShedule.Period[weekDates.length];
                        for (int i = 0; i < weekDates.length; i++) {
                            JSONObject periodInfo = new JSONObject();
                            // Each entry must parse as a long; a failure jumps to the inner catch,
                            // and the request still goes out with the periods added so far.
                            long time = Long.parseLong(weekDates[i]);
                            periodInfo.put("startTime", (startOffset + time) / 1000);
                            periodInfo.put("endTime", (endOffset + time) / 1000);
                            periods.put(periodInfo);

                            if (schedule != null) {
                                GroupShedule.Period period = new GroupShedule.Period();
                                Date date = new Date(time);
                                int startTimes[] = splitTime(startOffset);
                                date.setHours(startTimes[0]);
                                date.setMinutes(startTimes[1]);
                                period.startTime = date.getTime() / 1000;
                                int endTimes[] = splitTime(endOffset);
                                date.setHours(endTimes[0]);
                                date.setMinutes(endTimes[1]);
                                period.endTime = date.getTime() / 1000;
                                periodList[i] = period;
                            }
                        }
                        if (schedule != null) {
                            schedule.period = periodList;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                jsonObject.put("period", periods);
                requestData.jsonObject = jsonObject;
                // The request is built once with its listener; later saves reuse it through
                // doGetMore with the new data.
                if (saveRequest == null) {
                    saveRequest = ApiService.getInstance().saveGroupSchedule(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int errcode, String errmsg, BaseResponse<BaseResponseData> response) {
                            // The listener touches no views; it posts to handler so handleMessage
                            // does the UI work.
                            if (errcode == BaseResponse.RESPONSE_CODE_OK) {
                                handler.sendEmptyMessage(101);
                            } else {
                                // A missing or empty server message is replaced with a generic
                                // failure text.
                                if (errmsg == null || errmsg.length() <= 0) {
                                    errmsg = "保存活动失败";
                                }
                                Message msg = handler.obtainMessage();
                                msg.what = 102;
                                msg.obj = errmsg;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                } else {
                    saveRequest.doGetMore(requestData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Labels weekDates: 每天 for seven entries, a collapsed 每X到Y range when the days run
     * consecutively Monday-first, and otherwise the weekday names joined by spaces. A null array
     * leaves the text as it was.
     */
    private void updateRepeatLabel() {
        if (weekDates != null) {
            if (weekDates.length == 7) {
                repeatDateText.setText("每天");
            } else {
                StringBuilder repeatDates = new StringBuilder();
                boolean isAllContinuous = true;
                int beginWeekday = 0, lastWeekday = 0;
                for (int i = 0; i < weekDates.length; i++) {
                    Calendar calendar = Calendar.getInstance();
                    String textItem = weekDates[i];
                    // A leading minus is removed and the value negated below, so negative millis
                    // are read with their sign.
                    if (textItem.startsWith("-")) {
                        textItem = textItem.substring(1, textItem.length());
                    }
                    if (weekDates[i].startsWith("-")) {
                        calendar.setTimeInMillis(0 - Long.parseLong(textItem));
                    } else {
                        calendar.setTimeInMillis(Long.parseLong(textItem));
                    }
                    // The weekday is read in the local time zone, at noon of the value's day: a
                    // local midnight reduced into 1970 may fall under another offset (no summer time).
                    calendar.add(Calendar.HOUR_OF_DAY, 12);
                    int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                    if (i == 0) {
                        beginWeekday = weekday;
                    }
                    String weekdayName = weekdayName(weekday);
                    if (weekdayName != null) {
                        // Continuity is checked pairwise in array order, so the days must also be
                        // listed in order. Monday, Tuesday, Wednesday gives 每周一到周三, while Tuesday,
                        // Monday does not collapse.
                        if (isAllContinuous && i > 0) {
                            isAllContinuous = isNextDay(lastWeekday, weekday);
                        }
                        if (repeatDates.length() > 0) {
                            repeatDates.append(" ");
                        }
                        repeatDates.append(weekdayName);
                    }
                    lastWeekday = weekday;
                }
                // A single day has equal begin and end, so it keeps its plain name instead of a
                // range.
                if (isAllContinuous && beginWeekday != lastWeekday) {
                    repeatDates = new StringBuilder();
                    repeatDates.append("每");
                    repeatDates.append(weekdayName(beginWeekday));
                    repeatDates.append("到");
                    repeatDates.append(weekdayName(lastWeekday));
                }
                repeatDateText.setText(repeatDates.toString());
            }
        }
    }

    /**
     * Renumbers Calendar weekdays as Monday=1 … Sunday=7 and reports whether weekday is exactly
     * one after lastWeekday. Saturday then Sunday gives 7 - 6 = 1, true; Sunday then Monday gives
     * 1 - 7 = -6, false, so ranges do not wrap across the week's end.
     */
    private boolean isNextDay(int lastWeekday, int weekday) {
        if (weekday == Calendar.SUNDAY) {
            weekday = 7;
        } else {
            weekday--;
        }
        if (lastWeekday == Calendar.SUNDAY) {
            lastWeekday = 7;
        } else {
            lastWeekday--;
        }
        if (weekday - lastWeekday == 1) {
            return true;
        }
        return false;
    }

    /**
     * Maps a Calendar DAY_OF_WEEK to its short Chinese name; values outside 1..7 return null,
     * which updateRepeatLabel skips.
     */
    private String weekdayName(int weekday) {
        String name = null;
        switch (weekday) {
            case Calendar.SUNDAY:
                name = "周日";
                break;
            case Calendar.MONDAY:
                name = "周一";
                break;
            case Calendar.TUESDAY:
                name = "周二";
                break;
            case Calendar.WEDNESDAY:
                name = "周三";
                break;
            case Calendar.THURSDAY:
                name = "周四";
                break;
            case Calendar.FRIDAY:
                name = "周五";
                break;
            case Calendar.SATURDAY:
                name = "周六";
                break;
        }
        return name;
    }

    /**
     * Turns a milliseconds-after-midnight offset into zero-padded HH:mm. 55,800,000 gives hour 15
     * and remainder 1,800,000, i.e. minute 30, so "15:30"; 300,000 gives "00:05". The cast to int
     * holds for offsets within one day.
     */
    private String formatTime(long offset) {
        int hour = (int)offset / (60 * 60 * 1000);
        int minute = (int)(offset % (60 * 60 * 1000)) / (60 * 1000);
        StringBuilder result = new StringBuilder();
        if (hour < 10) {
            result.append("0");
        }
        result.append("" + hour + ":");
        if (minute < 10) {
            result.append("0");
        }
        result.append("" + minute);
        return result.toString();
    }

    /**
     * Same arithmetic as formatTime, returning {hour, minute}; e.g. 34,200,000 gives {9, 30}.
     */
    private int[] splitTime(long offset) {
        int times[] = new int[2];
        int hour = (int)offset / (60 * 60 * 1000);
        int minute = (int)(offset % (60 * 60 * 1000)) / (60 * 1000);
        times[0] = hour;
        times[1] = minute;
        return times;
    }

    /**
     * Closes the soft keyboard opened for the name field; called before each picker and navigation
     * action so it does not cover the overlay.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    /**
     * Touches that no child view consumes reach the activity here, so tapping empty space also
     * dismisses the keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboard();
        return super.onTouchEvent(event);
    }

    /**
     * Takes the weekday selector's reply: the comma-separated "weekdate" string replaces weekDates
     * wholesale and the label is rebuilt. A cancel or a missing extra leaves the previous days.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("weekdate");
            if (result != null) {
                String values[] = result.split(",");
                weekDates = values;
                updateRepeatLabel();
            }
        }
    }
}
