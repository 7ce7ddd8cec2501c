/*
 * Lets a user type a message and send it to the group named by the groupId intent extra. onCreate
 * inflates the layout, then cancelTasks wires the views: the send button stays grey and
 * unclickable while the text is empty, and the keyboard pops up 200 ms after opening. initGroupId
 * then reads groupId. submit shows the loading dialog through cancelRequests and posts the text
 * via ApiService. The response listener packs the result into a Message for handler, which is
 * built around this activity as its MessageCallback, and handleMessage either sets result 1 and
 * closes the screen or toasts the error.
 */
package com.welrovex.jdxk.activity.live;

import android.content.Context;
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

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GroupPushMsgData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomEditText;

import java.util.Timer;
import java.util.TimerTask;

public class LiveInboxActivity extends BaseActivity implements MessageCallback{

    /**
     * Built with this activity as its MessageCallback; submit's response listener sends its
     * messages through it, and it also runs the delayed finish after a successful send.
     */
    private Handler   handler = new WeakHandlers.WeakHandler(this);
    private CustomEditText      editText;
    private Button      commitButton;
    private InputMethodManager  inputMethodManager;
    /**
     * Target group for the message, read in initGroupId; it is -1 when the intent carries no
     * groupId extra.
     */
    private long                groupId;

    @Override
    public void handleMessage(Message msg) {
        // submit puts the response type in what and, on failure, the error string in obj; what 0
        // is taken as success, sets result code 1 for the caller and closes the screen 500 ms
        // after the toast.
        if (msg.what == 0){
            setResult(1);
            showToast("发送成功", true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        } else {
            String error = (String)msg.obj;
            // A null or empty error string falls back to the generic retry message.
            if (error == null || error.length() <= 0){
                error = "发送失败，请重试";
            }
            showToast(error, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "编辑站内信页面";
        pendingState = 1;
        setContentView(R.layout.activity_course_remind);
        // cancelTasks looks up the views, so it must follow setContentView, and it assigns
        // commitButton, so the click listener below can only be attached after it.
        cancelTasks();
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        initGroupId();
    }

    private void cancelTasks() {
        editText = (CustomEditText)findViewById(R.id.question_description);
        editText.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        commitButton = (Button)findViewById(R.id.commit);
        // Starts unclickable with no text entered; the TextWatcher below keeps clickability and
        // colour in step with the field.
        commitButton.setClickable(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At least one character switches the button to the selected colour and makes it
                // clickable; an empty field reverts it to grey and unclickable.
                if (editText.getText() != null && editText.getText().toString().length() > 0){
                    commitButton.setBackgroundColor(getResources().getColor(R.color.selected));
                    commitButton.setClickable(true);
                } else{
                    commitButton.setBackgroundColor(getResources().getColor(R.color.btn_gray));
                    commitButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((TextView)findViewById(R.id.desc1)).setText(Html.fromHtml(getResources().getString(R.string.inbox_msg_desc1)));
        ((TextView)findViewById(R.id.desc3)).setText(Html.fromHtml(getResources().getString(R.string.inbox_msg_desc3)));
        ((TextView)findViewById(R.id.title_text)).setText("站内信");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManger = (InputMethodManager) LiveInboxActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Close the keyboard tied to the edit text's window before finishing.
                inputMethodManger.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                finish();
            }
        });

        /**
         * 跳转进来自动弹出软键盘
         */
        final Timer timer=new Timer();
        // One-shot task on the Timer's own thread: it cancels the Timer so no further runs happen,
        // then asks the input method to show the keyboard for the edit text 200 ms after the views
        // are set up.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                inputMethodManager.showSoftInput(editText, 0);
            }
        },200);
    }

    private void initGroupId(){
        groupId = getIntent().getLongExtra("groupId",-1l);
    }

    private void submit() {
        // The analytics event is logged on every tap, including taps with empty text.
        MobclickAgent.onEvent(this,"Group_teacher_class_remind");
        // submit checks the text itself; empty input only shows a prompt toast and sends nothing.
        if (editText.getText() != null && editText.getText().toString().length() > 0){
            GroupPushMsgData        pushMsgData = new GroupPushMsgData();
            // cancelRequests shows the centred loading dialog with the sending message before the
            // request is queued.
            cancelRequests();
            pushMsgData.text = editText.getText().toString();
            pushMsgData.groupId = groupId;
            addRequest(ApiService.getInstance().pushLiveMail(pushMsgData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int type, String errorStr, BaseResponse<BaseResponseData> response) {
                    Message message = handler.obtainMessage();
                    // The response type goes into what in both branches; only failures also carry
                    // errorStr, which handleMessage shows or replaces with its default text.
                    if (type == BaseResponse.RESPONSE_CODE_OK){
                        message.what = type;
                        handler.sendMessage(message);
                    } else {
                        message.what = type;
                        message.obj = errorStr;
                        handler.sendMessage(message);
                    }
                }
            }));
        } else {
            ToastHelper.showToast(this, "请输入消息内容");
        }
    }

    @Override
    protected void onDestroy() {
        // Dismiss a still-visible loading dialog before the activity is torn down.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void cancelRequests() {
        loadingDialog.setMessage("正在发送");
        loadingDialog.showWithGravity(Gravity.CENTER);
    }
}
