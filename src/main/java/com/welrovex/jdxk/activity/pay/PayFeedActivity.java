/*
 * Lets the user report a payment problem for an order. onCreate binds the views through
 * cancelTasks, fills the order name, number and price from the launching Intent, and prefills the
 * phone field from SharedPrefs. On commit, submitFeedback checks that both text fields are
 * non-empty, sets the loading dialog's text through cancelRequests, and sends a PayFeedbackData
 * request through ApiService. The response listener forwards the result code to the WeakHandler,
 * and handleMessage either reports success and closes the screen or shows the error. Every exit
 * path (success, title back arrow, back key) also calls PayActivity.cancelRequests and
 * RewardPayActivity.wechatCheck.
 */
package com.welrovex.jdxk.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PayFeedbackData;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;

/**
 * 支付反馈页
 *
 */
public class PayFeedActivity extends BaseActivity implements MessageCallback {
    private String orderId;
    private String title;
    private String price;
    private TextView nameText;
    private TextView orderNumberText;
    private TextView priceText;
    private TextView typeText;
    private EditText questionEdit;
    private EditText phoneEdit;
    private Button commitButton;

    /**
     * Built with this activity as its MessageCallback; the request listener in submitFeedback
     * posts its outcome here instead of touching views itself.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // The listener copies the server result code into what, so 0 means accepted and any other
        // code is a failure whose server message, possibly null, rides in obj.
        if (msg.what == 0) {
            // Result code 1 tells the launching screen that the feedback was sent.
            setResult(1);
            ToastHelper.showToast(this, "\u53cd\u9988\u6210\u529f");
            // The two static calls and finish run 200 ms later, through the same handler, after
            // the success toast has been shown.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    PayActivity.cancelRequests();
                    RewardPayActivity.wechatCheck();
                    finish();
                }
            }, 200);
        } else {
            String errorMsg = (String) msg.obj;
            // A null or empty server message falls back to the fixed failure text.
            showToast(errorMsg != null && errorMsg.length() > 0 ? errorMsg : "\u53cd\u9988\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_pay_question);
        pendingTag = "\u652f\u4ed8\u95ee\u9898\u53cd\u9988\u9875";
        pendingState = 1;
        cancelTasks();

        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submitFeedback();
            }
        });
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        title = intent.getStringExtra("title");
        price = intent.getStringExtra("price");
        intent.getIntExtra("payType", 1);

        nameText.setText(title);
        orderNumberText.setText(orderId);
        priceText.setText("\u4ef7\u683c:\uffe5" + price);

    }

    /**
     * Binds every view field, sets the title text and back arrow, and prefills the phone; despite
     * its name it cancels nothing and needs the layout already inflated.
     */
    private void cancelTasks() {
        nameText = (TextView) findViewById(R.id.name);
        orderNumberText = (TextView) findViewById(R.id.order_number);
        priceText = (TextView) findViewById(R.id.price);
        typeText = (TextView) findViewById(R.id.type);
        questionEdit = (EditText) findViewById(R.id.question_description);
        phoneEdit = (EditText) findViewById(R.id.phone);
        commitButton = (Button) findViewById(R.id.commit);

        ((TextView) findViewById(R.id.title_text)).setText("\u95ee\u9898\u4e0a\u62a5");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                PayActivity.cancelRequests();
                RewardPayActivity.wechatCheck();
                finish();
            }
        });

        // Reads the phone saved under the "last_login" group; with none stored the field starts
        // empty.
        String phone = SharedPrefs.getInstance().getString("last_login",
                                                           "phone",
                                                           "");
        phoneEdit.setText(phone);
    }

    private void submitFeedback() {
        // The question is checked before the phone, so when both are empty only the question
        // prompt is shown and nothing is sent.
        if (questionEdit.getText() != null && questionEdit.getText().toString().length() > 0) {
            if (phoneEdit.getText() != null && phoneEdit.getText().toString().length() > 0) {
                // Here this only sets the loading dialog's message and gravity; it assumes
                // loadingDialog is non-null.
                cancelRequests();
                PayFeedbackData data = new PayFeedbackData();
                data.objId = orderId;
                data.msg = questionEdit.getText().toString();
                data.phone = phoneEdit.getText().toString();
                // Feedback type is always 0 on this screen.
                data.type = 0;
                addRequest(ApiService.getInstance()
                                     .sendPayFeedback(data,
                                                      new BaseRequest.BaseResponseListener<BaseResponseData>() {

                                                          @Override
                                                          public void onResponse(BaseRequestData requestData,
                                                                                 int result,
                                                                                 String backMsg,
                                                                                 BaseResponse<BaseResponseData> response) {
                                                              // Both branches send the same what; only a failure
                                                              // also carries backMsg for the error toast.
                                                              Message msg = handler.obtainMessage();
                                                              if (result == 0) {
                                                                  msg.what = result;
                                                                  handler.sendMessage(msg);

                                                              } else {
                                                                  msg.what = result;
                                                                  msg.obj = backMsg;
                                                                  handler.sendMessage(msg);
                                                              }
                                                          }
                                                      }));
            }
            else {
                ToastHelper.showToast(this, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
            }

        }
        else {
            ToastHelper.showToast(this, "\u8bf7\u8f93\u5165\u95ee\u9898\u63cf\u8ff0");
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before super.onDestroy.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Only configures loadingDialog's text and centring; it sends and cancels nothing.
     */
    public void cancelRequests() {
        loadingDialog.setMessage("\u6b63\u5728\u53d1\u9001\u53cd\u9988");
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        // Unlike the title back arrow, which finishes last, the back key lets super finish first
        // and then makes the two static calls.
        super.onBackPressed();
        PayActivity.cancelRequests();
        RewardPayActivity.wechatCheck();
    }

}
