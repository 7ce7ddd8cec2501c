/*
 * Lets a user type a reminder for one group and push it to the server, then closes the screen on
 * success. onCreate copies the groupId extra into a GetPunchPushData that is kept for the life of
 * the screen. Tapping the remind button runs onFinish, which fills in the typed content, cancels
 * any earlier call and starts ApiService.pushPunch. The callback turns the outcome into handler
 * message 1011 for success or 1012 for failure with text, and dispatchMessage reacts to those on
 * the handler side; error code -1000 instead calls onBackPressed straight from the callback.
 */
package com.welrovex.jdxk.activity.punch;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetPunchPushData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomEditText;

public class PunchStudentRemindActivity extends RefreshListPage implements View.OnClickListener {
    private CustomEditText remindContent;
    private TextView remindButton;

    /**
     * Built once in onCreate with groupId set; only content is overwritten on each send, so
     * repeated taps reuse the same object.
     */
    private GetPunchPushData pushData;
    /**
     * Keeps the latest push call so the next tap can cancel it before starting a new one.
     */
    private BaseRequest<BaseResponseData> request;
    private long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_remind);

        // Falls back to -1 when the caller passed no groupId, and that -1 is still copied into
        // pushData.
        groupId = getIntent().getLongExtra("groupId", -1);

        ((TextView) findViewById(R.id.title_text)).setText("开课提醒");
        findViewById(R.id.title_left).setOnClickListener(this);

        GradientDrawable drawable = CommonUtils.createRoundedBackground("#ffffff", 0);
        // The 1-pixel #cccccc stroke draws a thin grey border around the white input background.
        drawable.setStroke(1, Color.parseColor("#cccccc"));
        remindContent = (CustomEditText) findViewById(R.id.apr_cet_remind_content);
        remindContent.setBackgroundDrawable(drawable);

        remindButton = (TextView) findViewById(R.id.apr_tv_punch_remind);
        remindButton.setOnClickListener(this);

        pushData = new GetPunchPushData();
        pushData.groupId = groupId;
    }

    @Override
    public void cancelTasks() {
    }

    @Override
    public void showFooterFail() {
    }

    @Override
    public void hideFooter() {

    }

    /**
     * Handles the two codes posted by the onFinish callback; both first dismiss the loading dialog
     * if it is showing, then toast.
     */
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 1011:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, "提醒成功");
                // The 1000 ms delay leaves the success toast visible for a moment before the
                // screen closes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, 1000);
                break;
            case 1012:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // onFinish always sets msg.obj to a non-empty String for 1012, using a default
                // failure text when the server message is null or empty.
                ToastHelper.showToast(this, (String) msg.obj);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.apr_tv_punch_remind:
                onFinish();
                break;
        }
    }

    private void onFinish() {
        showToastMessage(getString(R.string.loading));
        pushData.content = remindContent.getText().toString();
        // Cancelling first means only the most recent tap's response can reach the handler from
        // this screen's latest request.
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().pushPunch(pushData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<BaseResponseData> responseData) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    handler.sendEmptyMessage(1011);
                } else if (errorCode == -1000) {
                    onBackPressed();
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 1012;
                    if (message != null && message.length() > 0) {
                        msg.obj = message;
                    } else {
                        msg.obj = "提醒失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }
}
