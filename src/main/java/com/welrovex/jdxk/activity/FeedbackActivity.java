/*
 * Collects a problem description and an optional phone number and sends them with
 * ApiService.sendPayFeedback. onCreate first calls cancelRequests to bind the views, the dial
 * button and the back button, then hooks the submit button. cancelTasks then reads the intent and,
 * when feedType is 0, prefills the description with order details. The response listener forwards
 * the raw status code to the weak handler. handleMessage either sets result 1, toasts and finishes
 * the page (also calling static methods of PayActivity and RewardPayActivity when feedType is 0),
 * or toasts the error text.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PayFeedbackData;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomEditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户反馈
 */
public class FeedbackActivity extends BaseActivity implements MessageCallback {
    private CustomEditText phoneInput;
    private CustomEditText questionInput;
    private Button commitButton;
    private InputMethodManager inputMethodManager;
    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Read from the feedtype extra, defaulting to 1 when absent. The value 0 turns on the order
     * prefill, objId, and the extra pay calls on success.
     */
    private int feedType;
    private String orderId, orderTitle, price;

    @Override
    public void handleMessage(Message msg) {
        // what holds the raw status code set by the listener. 0 takes the success branch; any
        // other value takes the error branch.
        if (msg.what == 0) {
            // Result code 1 is set before any finish call, so the calling screen receives it.
            setResult(1);
            showToast("反馈成功 ", true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
            // For feedType 0, a second task at 200 ms runs before the 500 ms one: it calls
            // PayActivity.cancelRequests and RewardPayActivity.wechatCheck, then finishes.
            if (feedType == 0) {//支付
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PayActivity.cancelRequests();
                        RewardPayActivity.wechatCheck();
                        finish();
                    }
                }, 200);
            }
        } else {
            String str = (String) msg.obj;
            // msg.obj is null when the server gave no text, so a default retry message is shown
            // instead.
            if (str == null || str.length() <= 0) {
                str = "反馈失败，请重试";
            }
            showToast(str, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "用户反馈页";
        pendingState = 1;
        setContentView(R.layout.activity_feedback);

        // This call must come first, because it binds commitButton and questionInput, which the
        // next line and cancelTasks use.
        cancelRequests();

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
        cancelTasks();
    }

    private void cancelRequests() {
        String str = getResources().getString(R.string.feedback_desc);
        ((TextView) findViewById(R.id.text_desc)).setText(Html.fromHtml(str));

        questionInput = (CustomEditText) findViewById(R.id.question_description);
        questionInput.requestFocus();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        phoneInput = (CustomEditText) findViewById(R.id.phone);
        // Prefills the phone field from the stored last_login phone when one exists; the empty
        // default leaves the field blank.
        String phone = SharedPrefs.getInstance().getString("last_login", "phone", "");
        if (phone != null && phone.length() > 0) {
            phoneInput.setText(phone);
        }

        commitButton = (Button) findViewById(R.id.commit);
        ((TextView) findViewById(R.id.title_text)).setText("联系我们");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.contact_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + "010-12345678"));
                // resolveActivity returns null when no app handles ACTION_DIAL, so the tap then
                // does nothing instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        final Timer timer = new Timer();
        // One-shot task: after 200 ms it cancels its own Timer, then asks for the keyboard on
        // questionInput, which got focus above.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                inputMethodManager.showSoftInput(questionInput, 0);
            }
        }, 200);
    }

    private void cancelTasks() {
        Intent intent = getIntent();
        feedType = intent.getIntExtra("feedtype", 1);
        if (feedType == 0) {
            orderId = intent.getStringExtra("orderId");
            orderTitle = intent.getStringExtra("title");
            price = intent.getStringExtra("price");
            int payType = intent.getIntExtra("payType", 1);
            // Builds the prefill lines joined by CRLF: the order id always, the title only when
            // non-null, the price only when payType is 4. For order id A1, a null title and
            // payType 1, the text is just the order id line.
            StringBuilder sb = new StringBuilder();
            sb.append("订单号: ").append(orderId);
            if (orderTitle != null) {
                sb.append("\r\n"); sb.append("订单详情: ").append(orderTitle);
            }
            if (payType == 4) {
                sb.append("\r\n"); sb.append("价格: ￥" + price);
            }
            questionInput.setText(sb);
            // Moves the cursor to the end, so typing continues after the prefilled lines.
            questionInput.setSelection(questionInput.getText().length());
        }
    }

    private void submitFeedback() {
        // An empty description stops here with a toast; no loading dialog or request starts.
        if (questionInput.getText() == null || questionInput.getText().toString().length() <= 0) {
            ToastHelper.showToast(this, "请输入问题描述");
        } else {
            PayFeedbackData data = new PayFeedbackData();
            if (phoneInput.getText() != null && phoneInput.getText().toString().length() > 0) {
                data.phone = phoneInput.getText().toString();
            } else {
                // A blank phone is sent as an empty string, not null.
                data.phone = "";
            }
            showLoading();
            data.msg = questionInput.getText().toString();
            data.type = feedType;
            if (feedType == 0) {//支付反馈
                data.objId = orderId;
            }
            addRequest(ApiService.getInstance().sendPayFeedback(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int statusCode, String obj, BaseResponse<BaseResponseData> response) {
                    Message msg = handler.obtainMessage();
                    // Both branches put the status code in what; only the failure branch attaches
                    // the server text as obj.
                    if (statusCode == BaseResponse.RESPONSE_CODE_OK) {
                        msg.what = statusCode;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = statusCode;
                        msg.obj = obj;
                        handler.sendMessage(msg);
                    }
                }
            }));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a still-visible loading dialog before the activity is torn down, for example when
        // the page finishes while a request is pending.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void showLoading() {
        loadingDialog.show("正在发送反馈");
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
