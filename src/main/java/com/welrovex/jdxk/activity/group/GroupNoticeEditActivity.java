/*
 * Edits a group's notice text and saves it to the server. onCreate binds the editor and title bar,
 * schedules the soft keyboard, and then fills the editor with the "notice" extra, reading groupId
 * as well. submit sends groupId and the current text through ApiService.changeGroupNotice, and the
 * listener forwards the result code to the weak handler. On code 0, handleMessage shows a toast
 * and after 500 ms returns the edited text under "notice" with RESULT_OK. Any other code shows the
 * server's error text or a generic retry prompt.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.welrovex.jdxk.net.data.ChangeGroupNoticeData;
import com.welrovex.jdxk.widget.CustomEditText;

import java.util.Timer;
import java.util.TimerTask;

public class GroupNoticeEditActivity extends BaseActivity implements MessageCallback {
    private CustomEditText descriptionEdit;
    private InputMethodManager inputMethodManager;
    private Button commitButton;

    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Stays -1 when the launching intent carries no "groupId" extra.
     */
    private long groupId;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // The delayed runnable below calls setResult(RESULT_OK, intent), which replaces this
            // result code before the activity finishes.
            setResult(1);
            showToast("修改成功", true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    // The text is read when the delay ends, so the caller receives whatever the
                    // editor holds at that moment.
                    intent.putExtra("notice", descriptionEdit.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 500);

        } else {
            String errorMsg = (String) msg.obj;
            if (errorMsg == null || errorMsg.length() <= 0) {
                // Used when the server returned a null or empty errMsg.
                errorMsg = "修改失败，请重试";
            }
            showToast(errorMsg, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "群公告编辑页";
        pendingState = 1;
        setContentView(R.layout.activity_group_notice_edit);
        // cancelTasks assigns commitButton and descriptionEdit, so it must run before the listener
        // is attached and before readIntentExtras writes into the editor.
        cancelTasks();
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        readIntentExtras();
    }

    private void cancelTasks() {
        descriptionEdit = (CustomEditText) findViewById(R.id.question_description);
        descriptionEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The button is never disabled and submit does no length check, so an empty notice is sent
        // as an empty string.
        commitButton = (Button) findViewById(R.id.commit);

        ((TextView) findViewById(R.id.title_text)).setText("群内公告");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the keyboard after a 200 ms delay on a Timer thread; the timer is cancelled inside
        // its only run so the thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                inputMethodManager.showSoftInput(descriptionEdit, 0);
            }
        }, 200);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        groupId = intent.getLongExtra("groupId", -1);
        String notice = intent.getStringExtra("notice");
        if (notice != null) {
            descriptionEdit.setText(notice);
            // Puts the cursor after the prefilled notice so typing continues at its end.
            descriptionEdit.setSelection(notice.length());
        }
    }

    private void submit() {
        ChangeGroupNoticeData data = new ChangeGroupNoticeData();
        // Sets the loading dialog's message and centres it before the request is queued.
        cancelRequests();
        data.groupId = groupId;
        data.notice = descriptionEdit.getText().toString();
        addRequest(ApiService.getInstance().changeGroupNotice(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int what, String errMsg, BaseResponse<BaseResponseData> response) {
                Message msg = handler.obtainMessage();
                // The response code is forwarded as msg.what, and only a failure also carries
                // errMsg.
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
        loadingDialog.setMessage("正在保存");
        loadingDialog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

}
