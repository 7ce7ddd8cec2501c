/*
 * Creates a new group task or edits an existing one by pairing a course with a publish time. The
 * course comes back from TaskSelectAlbumActivity through onActivityResult and the time from the
 * wheel picker, and after each change updateConfirmState enables confirm only when both are set.
 * Confirm calls createGroupTask when the intent carried no task and updateGroupTask otherwise. The
 * response listeners send codes 100, 101 or 102 to the handler, so handleMessage can dismiss the
 * loading dialog, toast and return a result on the UI thread.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostNewGroupTaskData;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.wheelpicker.WheelTimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NewTaskActivity extends BaseActivity implements MessageCallback {

    private WheelTimePicker timePicker;
    private GiftAlbum.GiftCourse selectedCourse;
    private TextView courseNameView;
    private TextView selectTimeView;

    private FrameLayout pickerLayout;
    private TextView pickFinishView;

    /**
     * Publish time in milliseconds; 0 means none has been chosen, which keeps confirm disabled.
     */
    private long pubTime = 0;
    private TextView confirmView;
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private long groupId;
    /**
     * Task being edited, taken from the intent; null sends confirm down the create path. A
     * successful update changes it in place and returns it to the caller.
     */
    private GroupTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        initViews();
        initData();
    }

    /**
     * Gray and unclickable until pubTime is positive and a course is chosen; e.g. picking a course
     * while pubTime is still 0 keeps it gray.
     */
    private void updateConfirmState() {
        if (pubTime > 0 && selectedCourse != null) {
            confirmView.setTextColor(Color.parseColor("#4EB9FF"));
            confirmView.setClickable(true);
        } else {
            confirmView.setTextColor(Color.parseColor("#CCCCCC"));
            confirmView.setClickable(false);
        }
    }

    private void initData() {
        groupId = getIntent().getLongExtra("groupId", -1);
        task = (GroupTask) getIntent().getSerializableExtra("task");
        // Only tasks with itemType 0 are prefilled. A task of another type still takes the update
        // path, since confirm checks only task != null, but starts with no course and no time.
        if (task != null && task.itemType == 0) {
            SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy年MM月dd日");
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
            // Date with Chinese year, month and day characters, then the weekday name, then
            // 24-hour time, all in the default time zone; the picker's Finish handler builds the
            // same text.
            selectTimeView.setText(sdf0.format(new Date(task.pubTime)) + " " + TimeUtils.getWeekdayName(task.pubTime) + " " + sdf1.format(new Date(task.pubTime)));
            courseNameView.setText(task.itemName);
            // The course gets only the id and name from the task, which is all updateTask and
            // createTask read from selectedCourse.
            selectedCourse = new GiftAlbum.GiftCourse();
            selectedCourse.id = task.itemId;
            selectedCourse.name = task.itemName;
            pubTime = task.pubTime;
        }
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is grayed and disabled at once so a second tap can't send another
                // request; only failure (101) enables it again, while success closes the page.
                confirmView.setTextColor(Color.parseColor("#CCCCCC"));
                confirmView.setClickable(false);
                if (task != null) {
                    updateTask();
                } else {
                    createTask();
                }
            }
        });
        // setOnClickListener makes a view clickable, so the state is recomputed after the listener
        // is attached; without this, confirm would take taps before a course and a time exist.
        updateConfirmState();
    }

    private void updateTask() {
        // Sends courseId, groupId, pubTime and the task's groupTaskId as JSON.
        showToastMessage(getResources().getString(R.string.loading));
        try {
            JSONObject json = new JSONObject();
            json.put("courseId", selectedCourse.id);
            json.put("groupId", groupId);
            json.put("pubTime", pubTime);
            json.put("groupTaskId", task.groupTaskId);
            PostNewGroupTaskData data = new PostNewGroupTaskData();
            data.jsonObject = json;
            ApiService.getInstance().updateGroupTask(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int status, String message, BaseResponse<BaseResponseData> response) {
                    if (status == BaseResponse.RESPONSE_CODE_OK) {
                        // The local task is updated before 102 is sent, so the result intent built
                        // in handleMessage carries the new time, course and itemType 0.
                        task.pubTime = pubTime;
                        task.itemId = selectedCourse.id;
                        task.itemName = selectedCourse.name;
                        task.itemType = 0;
                        handler.sendEmptyMessage(102);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        msg.obj = message != null && message.length() > 0 ? message : "更新任务失败";
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // If building or sending the request throws, the loading dialog is closed here;
            // confirm stays disabled.
            loadingDialog.dismiss();
        }
    }

    /**
     * Same request as updateTask but without groupTaskId; success sends 100, and the caller gets
     * back only a success flag.
     */
    private void createTask() {
        showToastMessage(getResources().getString(R.string.loading));
        try {
            JSONObject json = new JSONObject();
            json.put("courseId", selectedCourse.id);
            json.put("groupId", groupId);
            json.put("pubTime", pubTime);
            PostNewGroupTaskData data = new PostNewGroupTaskData();
            data.jsonObject = json;
            ApiService.getInstance().createGroupTask(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int status, String message, BaseResponse<BaseResponseData> response) {
                    if (status == BaseResponse.RESPONSE_CODE_OK) {
                        handler.sendEmptyMessage(100);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        msg.obj = message != null && message.length() > 0 ? message : "新建任务失败";
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    private void initViews() {
        courseNameView = (TextView) findViewById(R.id.text_course_name);
        selectTimeView = (TextView) findViewById(R.id.text_select_time);
        pickerLayout = (FrameLayout) findViewById(R.id.layout_picker);
        pickFinishView = (TextView) findViewById(R.id.text_pick_finish);
        timePicker = (WheelTimePicker) findViewById(R.id.picker_time);
        timePicker.setJustShowTimeAfter(true);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmView = (TextView) findViewById(R.id.title_right);
        // Starts unclickable; initData sets the real state once the intent has been read.
        confirmView.setClickable(false);
        findViewById(R.id.fl_select_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTaskActivity.this, TaskSelectAlbumActivity.class);
                intent.putExtra("groupId", groupId);
                // Request code 10001 is matched in onActivityResult to read the chosen course.
                startActivityForResult(intent, 10001);
            }
        });
        findViewById(R.id.fl_select_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerLayout.setVisibility(View.VISIBLE);
            }
        });
        pickFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerLayout.setVisibility(View.GONE);
                pubTime = timePicker.getSelectTime();
                SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy年MM月dd日");
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                selectTimeView.setText(sdf0.format(new Date(pubTime)) + " " + TimeUtils.getWeekdayName(pubTime) + " " + sdf1.format(new Date(pubTime)));
                updateConfirmState();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            // Replaces any prefilled course with the one serialized under key "course"; a
            // cancelled pick keeps the previous course.
            selectedCourse = (GiftAlbum.GiftCourse)data.getSerializableExtra("course");
            courseNameView.setText(selectedCourse.name);
            updateConfirmState();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // 100 and 102 close the loading dialog, toast, and finish with RESULT_OK one second later;
        // 101 makes confirm clickable again and toasts the text carried in obj.
        switch (msg.what) {
            case 100:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(NewTaskActivity.this, "新建任务成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        // After creating, the caller gets only success=true; after an update it
                        // gets the edited task under key "task" instead.
                        data.putExtra("success", true);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }, 1000);
                break;
            case 101:
                confirmView.setTextColor(Color.parseColor("#4EB9FF"));
                confirmView.setClickable(true);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(NewTaskActivity.this, (String) msg.obj);
                break;
            case 102:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(NewTaskActivity.this, "更新任务成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra("task", task);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }, 1000);
                break;

        }
    }
}
