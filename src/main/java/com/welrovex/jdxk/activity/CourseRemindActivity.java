/*
 * Lets the user write a reminder text and send it for the group whose id arrives in the "groupId"
 * extra. initViews focuses the text field and opens the soft keyboard 200 ms later, using a Timer
 * task that posts message 1 to the main-thread handler. commitRemind rejects empty text, sets the
 * sending message on the inherited loadingDialog and sends through RequestManager. On success it
 * toasts and closes the screen; on failure it toasts and stays open.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseListener;
import com.welrovex.jdxk.net.data.RemindGroupData;
import com.welrovex.jdxk.util.ToastUtil;
import com.welrovex.jdxk.widget.CustomEditText;

import java.util.Timer;
import java.util.TimerTask;

public class CourseRemindActivity extends BaseActivity {

    CustomEditText questionEdit;
    /**
     * 发送按钮
     */
    private Button commitButton;

    /**
     * 输入法管理器
     */
    InputMethodManager inputMethodManager;
    private long groupId;
    /**
     * The handler runs on the main thread, so the Timer thread posts message 1 here instead of
     * touching the keyboard itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    inputMethodManager.showSoftInput(questionEdit, 0);
                    break;

            }
        }
    };


    private void initViews() {
        questionEdit = (CustomEditText) findViewById(R.id.question_description);
        questionEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 提交按钮
        commitButton = (Button) findViewById(R.id.commit);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("开课提醒");
        findViewById(R.id.title_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        // A one-shot timer: the task cancels it after its only run, which also ends the timer's
        // thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
                timer.cancel();
            }
        }, 200);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing, and that value is sent as is.
        groupId =  intent.getLongExtra("groupId",-1);
    }
    /**
     * 发送开课提醒
     */
    final void commitRemind() {
        com.umeng.analytics.MobclickAgent.onEvent(CourseRemindActivity.this, "Group_teacher_class_remind");
        // Null or zero-length text stops the send with a toast, before any analytics-free step
        // runs; the analytics event above is still logged.
        if (questionEdit.getText() == null || questionEdit.getText().toString().length() <= 0) {
            ToastUtil.show(CourseRemindActivity.this, "请输入提醒内容");
            return;
        }
        RemindGroupData data = new  RemindGroupData();
        // This only sets the message and gravity of the inherited dialog.
        showSendingProgress();
        data.text = questionEdit.getText().toString();
        data.groupId = groupId;
        RequestManager.getInstance().remindGroup(data ,new BaseListener<String>(){
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed on both the success and the error path.
                loadingDialog.dismiss();
                ToastUtil.show(CourseRemindActivity.this, "开课提醒已发送");
                finish();

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.show(CourseRemindActivity.this, "发送开课提醒失败");
            }
        });
    }

    public void showSendingProgress() {
        loadingDialog.setMessage("正在发送开课提醒");
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "用户反馈页";
       pageType = 1;
        setContentView(R.layout.activity_course_remind);
        initViews();
        commitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitRemind();
            }
        });
        // Runs before any tap can be handled, so groupId is set by the time commitRemind reads it.
        readIntentExtras();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
