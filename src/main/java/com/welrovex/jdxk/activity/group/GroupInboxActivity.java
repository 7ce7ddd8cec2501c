/*
 * Lets the user write a text message and send it to one group. onCreate binds the editor, title
 * bar and commit button, then reads the target group id from the launching intent. submit sends
 * the text and group id through ApiService.pushGroupMail, and the response listener turns the
 * result code into a Message on the weak handler. handleMessage then shows a toast and, on
 * success, sets result code 1 and closes the screen after 500 ms. A text watcher keeps the commit
 * button clickable only while the editor holds text.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GroupPushMsgData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class GroupInboxActivity extends BaseActivity implements MessageCallback {
    private CustomEditText descriptionEdit;
    private InputMethodManager inputMethodManager;
    private Button commitButton;

    /**
     * Messages posted here by the request listener in submit reach handleMessage through the
     * MessageCallback interface this activity implements.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Stays -1 when the launching intent carries no "groupId" extra.
     */
    private long groupId;

    @Override
    public void handleMessage(Message msg) {
        // msg.what holds the response code forwarded by submit's listener; 0 is treated as success
        // and any other code as failure.
        if (msg.what == 0) {
            // Result code 1 tells the calling activity that a message was sent.
            setResult(1);
            showToast("发送成功", true);
            // Closing waits 500 ms so the success toast appears before the screen goes away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);

        } else {
            String errorMsg = (String) msg.obj;
            // Falls back to a generic retry prompt when the server returned a null or empty
            // errMsg.
            if (errorMsg == null || errorMsg.length() <= 0) {
                errorMsg = "发送失败，请重试";
            }
            showToast(errorMsg, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "编辑站内信页面";
        pendingState = 1;
        setContentView(R.layout.activity_course_remind);
        // cancelTasks assigns commitButton, so it must run before the listener is attached on the
        // next line, or that call would throw a NullPointerException.
        cancelTasks();
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // groupId is only read in submit, so it can be loaded after the views are set up.
        readGroupId();
    }

    /**
     * Binds the views and leaves the commit button unclickable, since the editor starts empty.
     */
    private void cancelTasks() {
        descriptionEdit = (CustomEditText) findViewById(R.id.question_description);
        descriptionEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setClickable(false);
        // The commit button is only enabled while the message is not empty
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" gives length 1, which applies the selected colour and
                // makes the button clickable; deleting it gives length 0, which restores the grey
                // colour and blocks clicks.
                if (descriptionEdit.getText() != null && descriptionEdit.getText().toString().length() > 0) {
                    commitButton.setBackgroundColor(getResources().getColor(R.color.selected));
                    commitButton.setClickable(true);
                } else {
                    commitButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
                    commitButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ((TextView) findViewById(R.id.desc1)).setText(Html.fromHtml(getResources().getString(R.string.inbox_msg_desc1)));
        ((TextView) findViewById(R.id.desc3)).setText(Html.fromHtml(getResources().getString(R.string.inbox_msg_desc3)));

        ((TextView) findViewById(R.id.title_text)).setText("站内信");
        // The soft keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
                finish();
            }
        });
        // The keyboard is requested 200 ms later from a Timer thread, after the editor has had
        // time to take focus; the timer cancels itself after this single run so its thread ends.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(descriptionEdit, 0);
                keyboardTimer.cancel();
            }
        }, 200);
    }

    private void readGroupId() {
        Intent intent = getIntent();
        groupId = intent.getLongExtra("groupId", -1);
    }

    private void submit() {
        // The analytics event is logged on every tap, including taps with empty text.
        MobclickAgent.onEvent(this, "Group_teacher_class_remind");
        // The text is checked again here, so an empty message only shows a prompt and sends no
        // request.
        if (descriptionEdit.getText() != null && descriptionEdit.getText().toString().length() > 0) {
            GroupPushMsgData data = new GroupPushMsgData();
            // Sets the loading dialog's message and centres it before the request is queued.
            cancelRequests();
            data.text = descriptionEdit.getText().toString();
            data.groupId = groupId;
            // addRequest hands the request to BaseActivity; the listener does no UI work itself
            // and only forwards the outcome to the handler.
            addRequest(ApiService.getInstance().pushGroupMail(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int what, String errMsg, BaseResponse<BaseResponseData> response) {
                    Message msg = handler.obtainMessage();
                    // Both branches forward the code as msg.what; only a failure also carries the
                    // server's errMsg for the toast.
                    if (what == BaseResponse.RESPONSE_CODE_OK) {
                        msg.what = what;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = what;
                        msg.obj = errMsg;
                        handler.sendMessage(msg);
                    }
                }
            }));
        } else {
            ToastHelper.showToast(this, "请输入消息内容");
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would outlive the destroyed activity, so it is dismissed first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void cancelRequests() {
        // loadingDialog comes from BaseActivity and is used here without a null check.
        loadingDialog.setMessage("正在发送");
        loadingDialog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

}
