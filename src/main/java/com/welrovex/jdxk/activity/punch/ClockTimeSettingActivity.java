/*
 * Lets the user view and change a group's daily punch window (a start and an end time of day) plus
 * a description, and sends them to the server. Extras arrive as epoch seconds. readIntentExtras
 * and initViews reduce them to milliseconds since local midnight in startMillis and endMillis, and
 * the pickers, done buttons and save button all read and write those two fields. Saving posts a
 * request whose listener sends message 101 or 102 to handler. handleMessage then either returns
 * the times as a result and finishes, or shows a toast. A layout listener hides the time rows
 * while the soft keyboard is up.
 */
package com.welrovex.jdxk.activity.punch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.aigestudio.wheelpicker.widget.curved.WheelTimePicker;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.SetGroupPunchTimeData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ClockTimeSettingActivity extends BaseActivity implements MessageCallback{
    private FrameLayout rootLayout;
    private RelativeLayout startPickerLayout, endPickerLayout;
    private TextView startTimeView, endTimeView, startLabel, endLabel, startPickDoneView, endPickDoneView, saveView;
    private EditText descEdit;
    private WheelTimePicker startPicker, endPicker;

    //开始 结束时间为小时的毫秒 如 1点-》1*3600*1000
    private long startMillis, endMillis, groupId, pendingMillis;
    private String desc;
    /**
     * Baseline height difference captured on the first layout where it is nonzero; 0 means no
     * baseline has been captured yet.
     */
    private int keyboardHeight = 0;

    /**
     * Formats in the default time zone, matching the local hour and minute that initViews
     * extracts.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private Handler handler = new WeakHandlers.WeakHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_time_setting);
        pendingTag = "打卡时间设置页";
        readIntentExtras();
        initViews();
        bindListeners();
    }

    /**
     * Only changes visibility: it hides both time rows and both picker panels, and the layout
     * listener calls it while the keyboard is judged open.
     */
    private void cancelRequests() {
        startTimeView.setVisibility(View.GONE);
        startLabel.setVisibility(View.GONE);
        endTimeView.setVisibility(View.GONE);
        endLabel.setVisibility(View.GONE);
        startPickerLayout.setVisibility(View.GONE);
        endPickerLayout.setVisibility(View.GONE);
    }

    /**
     * Restores only the time rows; the picker panels stay hidden until a time row is tapped again.
     */
    private void cancelTasks() {
        startTimeView.setVisibility(View.VISIBLE);
        startLabel.setVisibility(View.VISIBLE);
        endTimeView.setVisibility(View.VISIBLE);
        endLabel.setVisibility(View.VISIBLE);
    }
    @Override
    public void handleMessage(Message msg) {
        // 101 follows a successful save. The times go back through toTimeOfDayMillis, so the
        // caller gets the same epoch-day, local-time seconds form that readIntentExtras accepts.
        // For example, startMillis 32,400,000 (09:00) becomes the epoch seconds of 09:00 local on
        // the epoch day.
        if(msg.what == 101) {
            Intent intent = new Intent();
            intent.putExtra("start", toTimeOfDayMillis(startMillis) / 1000);
            intent.putExtra("end", toTimeOfDayMillis(endMillis) / 1000);
            // A blank description adds no "desc" extra at all, rather than an empty one.
            if(descEdit.getText() != null && descEdit.getText().toString().length() > 0) {
                intent.putExtra("desc", descEdit.getText().toString());
            }
            setResult(RESULT_OK, intent);
            finish();
        } else if(msg.what == 102) {
            ToastHelper.showToast(this, (String) msg.obj);
        }

    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing extra gives 0, the epoch instant, which initViews turns into that instant's
        // local time of day.
        startMillis = intent.getLongExtra("start", 0) * 1000;
        endMillis = intent.getLongExtra("end", 0) * 1000;
        desc = intent.getStringExtra("desc");
    }



    private void initViews() {
        rootLayout = (FrameLayout) findViewById(R.id.root_view);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                finish();
            }
        });

        groupId = getIntent().getLongExtra("groupId", -1);
        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        startLabel = (TextView) findViewById(R.id.text_start_time);
        endLabel = (TextView) findViewById(R.id.text_end_time);
        startPickerLayout = (RelativeLayout) findViewById(R.id.picker_layout_start);
        startPickDoneView = (TextView) findViewById(R.id.finish_pick_start);
        endPickerLayout = (RelativeLayout) findViewById(R.id.picker_layout_end);
        endPickDoneView = (TextView) findViewById(R.id.finish_pick_end);
        saveView = (TextView) findViewById(R.id.save_time);
        descEdit = (EditText) findViewById(R.id.edit_content);

        startPicker = (WheelTimePicker) findViewById(R.id.time_picker_start);
        startPicker.setTextSize((int) (getResources().getDimension(R.dimen.picker_text_size)));
        startPicker.setTextColor(getResources().getColor(R.color.text_black));
        startPicker.setCurrentTextColor(0xff000000);
        startPicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));

        endPicker = (WheelTimePicker) findViewById(R.id.time_picker_end);
        endPicker.setTextSize((int) (getResources().getDimension(R.dimen.picker_text_size)));
        endPicker.setTextColor(getResources().getColor(R.color.text_black));
        endPicker.setCurrentTextColor(0xff000000);
        endPicker.setItemSpace((int) getResources().getDimension(R.dimen.activity_horizontal_margin));


        if(desc != null && desc.length() > 0) {
            descEdit.setText(desc);
        }

        // Only the local hour and minute of the incoming instant are kept. For example, an instant
        // at 08:45 local on any day becomes (8*60+45)*60*1000 = 31,500,000, and the date and
        // seconds are discarded.
        Date date = new Date(startMillis);
        startTimeView.setText(timeFormat.format(date));
        startMillis = (date.getHours() * 60 + date.getMinutes()) * 60 * 1000;
        startPicker.a(date.getHours() >= 12? 1: 0, date.getHours(), date.getMinutes());

        Date date1 = new Date(endMillis);
        endTimeView.setText(timeFormat.format(date1));
        endMillis = (date1.getHours() * 60 + date1.getMinutes()) * 60 * 1000;
        endPicker.a(date1.getHours() >= 12? 1: 0, date1.getHours(), date1.getMinutes());
    }

    private void bindListeners() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This difference grows when rootLayout shrinks inside the window, as happens when
                // the soft keyboard is shown.
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                // The first nonzero difference becomes the baseline, so later differences are
                // measured relative to it rather than to zero.
                if(heightDiff != 0 && keyboardHeight == 0) {
                    keyboardHeight = heightDiff;
                }
                // the soft keyboard is treated as open when the layout shrank by more than 100px
                if(heightDiff - keyboardHeight > 100) {
                    cancelRequests();
                } else {
                    cancelTasks();
                }
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Sends the committed fields only; a wheel selection in a panel whose done button
                // was not tapped is not included.
                saveTime(startMillis, endMillis, descEdit.getText().toString());
            }
        });

        startPickDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits only if a wheel selection happened since the panel was opened; otherwise
                // the previous time stays. Hours and minutes are zero-padded, e.g. 7 and 5 show as
                // 07:05.
                if(pendingMillis >= 0) {
                    int[] time = toHourMinutes(pendingMillis);
                    startTimeView.setText(new StringBuilder().append(time[0] < 10 ? "0" + time[0] : time[0])
                            .append(":").append(time[1] < 10 ? "0" + time[1] : time[1]).toString());
                    startMillis = pendingMillis;
                    // Resetting here keeps this value from also being committed by the other
                    // panel's done button.
                    pendingMillis = -1;
                }
                startPickerLayout.setVisibility(View.GONE);
            }
        });
        endPickDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pendingMillis >= 0) {
                    int[] time = toHourMinutes(pendingMillis);
                    endTimeView.setText(new StringBuilder().append(time[0] < 10 ? "0" + time[0] : time[0])
                            .append(":").append(time[1] < 10 ? "0" + time[1] : time[1]).toString());
                    endMillis = pendingMillis;
                    pendingMillis = -1;
                }
                endPickerLayout.setVisibility(View.GONE);
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Clearing here stops a selection left over from the other picker from being
                // committed to this one.
                pendingMillis = -1;
                startPickerLayout.setVisibility(View.VISIBLE);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                pendingMillis = -1;
                endPickerLayout.setVisibility(View.VISIBLE);
            }
        });
        // One listener serves both pickers and only records the selection in pendingMillis. Which
        // time receives the value depends on which done button is tapped.
        AbstractWheelPicker.OnWheelChangeListener listener = new AbstractWheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolling(float x, float y) {

            }

            @Override
            public void onWheelScrollStateChanged(int position) {

            }

            @Override
            public void onWheelSelected(int position, String pos) {
                // selected item has the form "<上午|下午>:<hour>:<minute>"
                String[] strings = pos.split(":");
                // Items without at least three colon-separated parts leave pendingMillis
                // unchanged, and a non-numeric hour or minute makes parseInt throw.
                if(strings.length >= 3) {
                    String label = strings[0];
                    int hour = Integer.parseInt(strings[1]);
                    int minute = Integer.parseInt(strings[2]);
                    // Maps a 12-hour label and hour to a 24-hour hour. "上午:12:30" becomes 0:30
                    // (1,800,000 ms), "下午:12:00" goes 24 -> 12, and "下午:3:05" becomes 15:05
                    // (54,300,000 ms).
                    if("下午".equals(label)) {
                        hour += 12;
                    }
                    if(hour == 12) {
                        hour = 0;
                    } else if(hour == 24) {
                        hour = 12;
                    }
                    pendingMillis = (hour * 60 + minute) * 60 * 1000;
                }
            }
        };
        startPicker.setOnWheelChangeListener(listener);
        endPicker.setOnWheelChangeListener(listener);
    }

    /**
     * The request carries today's date at the chosen local time, in epoch seconds, which differs
     * from the epoch-day form that handleMessage returns. For example, 09:30 becomes today at
     * 09:30:00 local. setSeconds(0) leaves the current milliseconds, and the division by 1000
     * drops them.
     */
    private void saveTime(long startMillis, long endMillis, String desc) {
        SetGroupPunchTimeData data = new SetGroupPunchTimeData();
        int[] ints = toHourMinutes(startMillis);
        int[] ints1 = toHourMinutes(endMillis);
        Date date = new Date();
        date.setHours(ints[0]);
        date.setMinutes(ints[1]);
        date.setSeconds(0);
        Date date1 = new Date();
        date1.setHours(ints1[0]);
        date1.setMinutes(ints1[1]);
        date1.setSeconds(0);
        data.startTime = date.getTime() / 1000;
        data.endTime = date1.getTime() / 1000;
        data.desc = desc;
        this.desc = desc;
        data.groupId = groupId;
        addRequest(ApiService.getInstance().setGroupPunchTime(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<BaseResponseData> response) {
                // The listener does no UI work itself; it only posts 101, or 102 with the error
                // text, using a fixed failure text when errMsg is null or empty.
                if(errCode == BaseResponse.RESPONSE_CODE_OK) {
                    ClockTimeSettingActivity.this.handler.sendEmptyMessage(101);
                } else {
                    Message message = ClockTimeSettingActivity.this.handler.obtainMessage();
                    message.obj = errMsg != null && errMsg.length() > 0 ? errMsg: "设置打卡时间失败";
                    message.what = 102;
                    ClockTimeSettingActivity.this.handler.sendMessage(message);
                }

            }
        }));
    }

    /**
     * Splits milliseconds since midnight into {hour, minute} and drops the seconds, e.g.
     * 54,300,000 -> {15, 5}. The int cast applies to millis before the division, so the input must
     * fit in an int, which any value under one day does.
     */
    private int[] toHourMinutes(long millis) {
        int h = (int) millis / (3600 * 1000);
        int m = (int) (millis % (3600 * 1000)) / (60 * 1000);
        return new int[] {h, m};
    }

    /**
     * Does the same split, then builds that hour and minute on the epoch day in the default time
     * zone and returns its epoch milliseconds; outside UTC the result differs from the input by
     * the zone offset.
     */
    private long toTimeOfDayMillis(long millis) {
        int h = (int) millis / (3600 * 1000);
        int m = (int) (millis % (3600 * 1000)) / (60 * 1000);
        return new GregorianCalendar(1970, 0, 1, h, m, 0).getTime().getTime();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity, i.e. that no child view consumed, dismiss the keyboard
        // before normal handling.
        hideKeyboard();
        return super.onTouchEvent(event);
    }

    private void hideKeyboard() {
        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses descEdit's window token, since it is the only text field on this screen.
        imm.hideSoftInputFromWindow(descEdit.getWindowToken(), 0);
    }
}
