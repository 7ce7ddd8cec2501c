/*
 * Runs one payment attempt and shows its outcome. onCreate and onNewIntent act on the "paystate"
 * extra: 1 starts a WeChat pay through PayManager or an Alipay pay on a background thread, 0
 * starts polling, -1 shows the failure view and -2 closes. A static instance lets other screens
 * drive the live activity through cancelRequests, cancelTasks and showPayingLoading. While
 * polling, queryPayResult asks the server for the order state every 2 s with a reusable request,
 * the listener turns the order's payState into handler messages, and handleMessage switches among
 * the paying, failed and success layouts. After 10 answered queries polling pauses behind a
 * dialog, and a negative retryCount stops it for good.
 */
package com.welrovex.jdxk.activity.pay;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.FeedbackActivity;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.StartRemindActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.PayResult;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.GetOrderResultData;
import com.welrovex.jdxk.utils.CalendarUtils;

import java.util.HashMap;

public class PayingActivity extends BaseActivity implements View.OnClickListener, MessageCallback {

    private static final int CANCEL_TASKS                = 102;
    private static final int QUERY_RESULT                = 103;
    private static final int QUERY_RESULT_DELAY          = 104;
    private static final int REFRESH_RESULT_STATE_FAILED = 106;
    private static final int REFRESH_RESULT_STATE_FINISH = 108;
    /**
     * Alipay result status codes; handleMessage compares them as strings.
     */
    private static final int ALIPAY_SUCCESS              = 9000;
    private static final int ALIPAY_CONFIRMING           = 8000;
    private static final int ALIPAY_CANCEL               = 6001;
    private static final int ALIPAY_SDK_CHECK_FLAG       = 201;

    private LinearLayout    successLayout;
    private RelativeLayout  finishLayout;
    private TextView        failedText;
    private TextView        contactText;
    private TextView        successText;
    private TextView        successDescText;
    private TextView        remindText;
    private ImageView       successImage;
    private LinearLayout    backLayout;
    private ImageView       loadingImage;
    private RelativeLayout  failedLayout;
    private RelativeLayout  payingLayout;
    private TextView        titleText;
    private Button          finishButton;
    private Button          cancelButton;
    private Button          payButton;
    private Button          studyButton;

    private GetOrderResultData orderRequestData;
    private BaseRequest        request;
    private String             title;
    private String             teacherName;
    private String             orderId;
    private double             price;
    private int                payType;
    /**
     * Counts server answers in the current polling round; 10 triggers the prompt dialog, and -100
     * (set when leaving) keeps queryPayResult from doing anything even after late responses add to
     * it.
     */
    private int                retryCount;

    /**
     * Set in onCreate and cleared in onDestroy; every static method returns false and does nothing
     * while no screen is alive.
     */
    private static PayingActivity       instance;
    /**
     * 1 while paying through an SDK, 0 while polling, -1 after failure; onResume reads it.
     */
    private        int                  payState;
    private        AlertDialog          promptDialog;
    private        Handler              handler            = new WeakHandlers.WeakHandler(this);
    /**
     * Distinguishes the first resume after launch from a later one when payState is 1.
     */
    private        boolean              hasResumed         = false;
    private        AnimationDrawable    loadingAnimation;
    private        int                  orderType;

    /**
     * Closes the live screen, if any; returns whether one existed.
     */
    public static boolean cancelRequests() {
        if (instance != null) {
            instance.finish();
            return true;
        }
        return false;
    }

    /**
     * Switches the live screen to the failure view and marks payState -1; for orderType 4 the pay
     * button reads differently, and it leaves any polling messages already queued alone.
     */
    public static boolean cancelTasks() {
        if (instance != null) {
            instance.payState = -1;
            instance.backLayout.setVisibility(View.GONE);
            instance.contactText.setVisibility(View.GONE);
            instance.failedLayout.setVisibility(View.VISIBLE);
            instance.payingLayout.setVisibility(View.GONE);
            instance.finishLayout.setVisibility(View.GONE);
            instance.titleText.setText("\u652f\u4ed8\u5931\u8d25");
            if (instance.orderType == 4) {
                instance.payButton.setText("\u8fd4\u56de");
            }
            return true;
        }
        return false;
    }

    /**
     * Switches to the polling view, restarts the loading animation and asks the handler to query
     * at once; despite its name QUERY_RESULT_DELAY is sent without delay.
     */
    public static boolean showPayingLoading() {
        if (instance != null) {
            instance.payState = 0;
            instance.backLayout.setVisibility(View.GONE);
            instance.contactText.setVisibility(View.GONE);
            instance.payingLayout.setVisibility(View.VISIBLE);
            instance.failedLayout.setVisibility(View.GONE);
            instance.loadingImage.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance()
                                                                                          .getApplication(),
                                                                             R.drawable.anim_pay_loading));
            // The cast needs anim_pay_loading to be an animation-list drawable, otherwise a
            // ClassCastException is thrown.
            instance.loadingAnimation = (AnimationDrawable) instance.loadingImage.getDrawable();
            instance.loadingAnimation.start();
            instance.successLayout.setVisibility(View.GONE);
            instance.finishLayout.setVisibility(View.GONE);
            instance.handler.sendEmptyMessage(QUERY_RESULT_DELAY);
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Both query codes lead to the same call; only the sender decides the timing.
        case QUERY_RESULT_DELAY:
            queryPayResult();
            break;

        case QUERY_RESULT:
            queryPayResult();
            break;

        case REFRESH_RESULT_STATE_FINISH:
            finish();
            break;

        case CANCEL_TASKS:
        // Server payState 3 and 4 both end on the same failure view.
        case REFRESH_RESULT_STATE_FAILED:
            cancelTasks();
            break;
        case ALIPAY_SDK_CHECK_FLAG:
            // 支付宝支付后返回
            PayResult payResult = new PayResult((String) msg.obj);

            payResult.getResult();
            String resultStatus = payResult.getResultStatus();

            // The int codes are turned into strings, e.g. ALIPAY_SUCCESS + "" is "9000", to
            // compare with the parsed status; success from the SDK still goes through server
            // polling before the success view.
            if (TextUtils.equals(resultStatus, ALIPAY_SUCCESS + "")) {
                showPayingLoading();
            }
            else if (TextUtils.equals(resultStatus, ALIPAY_CONFIRMING + "")) {
                // While Alipay is still confirming, only the loading image is shown; no polling is
                // started here.
                finishLayout.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);
            }
            else if (TextUtils.equals(resultStatus, ALIPAY_CANCEL + "")) {
                // A user cancel closes the screen with no message; every other status shows the
                // failure view.
                finish();
            }
            else {
                cancelTasks();
            }

            break;
        // Sent by the query listener when the server reports order payState 2.
        case 101:
            HashMap<String,String> map = new HashMap<>();
            // The analytics source is "weixin" for payType 1, "alipay" for 2; any other payType
            // sends an empty map.
            if (payType == 1) {
                map.put("source", "weixin");
            }
            else if (payType == 2) {
                map.put("source", "alipay");
            }
            MobclickAgent.onEvent(this, "Purchase_pay_success", map);
            // For live orders (type 5) dispatchPayResult is held back until the study or remind
            // button is clicked.
            if(orderType != 5) {
                PayManager.getInstance().dispatchPayResult();
            }

            payingLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            titleText.setText("\u652f\u4ed8\u6210\u529f");
            if (orderType == 3) {
                successText.setText("\u8fdb\u5165\u7fa4\u7ec4");
                successDescText.setText("\u7fa4\u7ec4\u5df2\u6dfb\u52a0\u5230\u6211\u7684\u5b66\u4e60\u7fa4\u5217\u8868\u4e2d");
                successImage.setImageDrawable(ContextCompat.getDrawable(PayingActivity.this,
                                                                        R.drawable.pay_group_success));
            }
            else if (orderType == 4 ||
                    orderType == 6 ||
                    orderType == 7) {
                successText.setText("\u652f\u4ed8\u5b8c\u6210");
                successDescText.setText("\u8001\u5e08\u5df2\u6536\u5230\u4f60\u7684\u8d5e\u8d4f");
                studyButton.setText("\u652f\u4ed8\u5b8c\u6210");
            }
            else if (orderType == 5) {
                // If the live detail is null, remindText keeps its layout visibility; otherwise
                // the remind link shows only when the state is neither "live_end" nor "live_ing".
                GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean live=LiveDetailActivity.cancelRequests();
                if (live!=null){
                    String state=CalendarUtils.getLiveState(live.startTime,live.endTime);
                    if(!state.equalsIgnoreCase("live_end")&&!state.equalsIgnoreCase("live_ing")){
                        remindText.setVisibility(View.VISIBLE);
                    }else{
                        remindText.setVisibility(View.INVISIBLE);
                    }
                }
                successText.setText("\u652f\u4ed8\u5b8c\u6210");
                successDescText.setText("\u76f4\u64ad\u8bfe\u5df2\u6dfb\u52a0\u5230\u3010\u5df2\u8d2d\u3011\u5217\u8868\u4e2d");
                successImage.setImageDrawable(ContextCompat.getDrawable(PayingActivity.this,
                        R.drawable.pay_group_success));
                studyButton.setText("\u5b8c\u6210");
            }
            break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set before the layout is inflated, so static methods reach this screen from
        // this point on.
        instance = PayingActivity.this;
        setContentView(R.layout.activity_pay_result);
        pendingTag = "\u652f\u4ed8\u7ed3\u679c\uff0f\u7b49\u5f85\u9875";
        payType = 1;
        loadingImage = (ImageView) findViewById(R.id.loading);
        successLayout = (LinearLayout) findViewById(R.id.layout_success);
        failedLayout = (RelativeLayout) findViewById(R.id.layout_failed);
        payingLayout = (RelativeLayout) findViewById(R.id.layout_paying);
        finishLayout = (RelativeLayout) findViewById(R.id.layout_finish);
        successText = (TextView) findViewById(R.id.text_success);
        remindText=(TextView)findViewById(R.id.apr_tv_remind);
        successDescText = (TextView) findViewById(R.id.text_success_desc);
        successImage = (ImageView) findViewById(R.id.image_success);
        backLayout = (LinearLayout) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.text_title);
        remindText.setOnClickListener(this);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancels the pending query and parks retryCount at -100, so a response still
                // arriving only brings it to -99 and any queued QUERY_RESULT finds it negative and
                // stops.
                if (request != null) {
                    request.cancelRequest();
                }
                retryCount = -100;
                finish();
            }
        });
        contactText = (TextView) findViewById(R.id.contact);
        contactText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (request != null) {
                    request.cancelRequest();
                }
                retryCount = -100;
                // The feedback screen gets price as text (e.g. 9.9 becomes "9.9") and orderType
                // under the "payType" key.
                Intent intent = new Intent(PayingActivity.this, FeedbackActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("price", price + "");
                intent.putExtra("teacherName", teacherName);
                intent.putExtra("orderId", orderId);
                intent.putExtra("payType", orderType);
                intent.putExtra("feedtype", 0);
                startActivity(intent);
                finish();
            }
        });

        failedText = (TextView) findViewById(R.id.failed_text);
        finishButton = (Button) findViewById(R.id.finish);
        cancelButton = (Button) findViewById(R.id.cancle);
        payButton = (Button) findViewById(R.id.pay);
        payButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        Intent intent = getIntent();
        // A missing extra counts as 1, which starts a payment.
        payState = intent.getIntExtra("paystate", 1);
        studyButton = (Button) findViewById(R.id.study);
        studyButton.setOnClickListener(this);
        if (payState == 0) {
            showPayingLoading();
        }
        else if (payState == -1) {
            cancelTasks();
        }
        else if (payState == -2) {
            finish();
        }
        else if (payState == 1) {
            String json = intent.getStringExtra("json");
            String orderKey = intent.getStringExtra("key");
            orderId = intent.getStringExtra("orderId");
            payType = intent.getIntExtra("payType", 1);
            title = intent.getStringExtra("title");
            teacherName = intent.getStringExtra("teacherName");
            price = intent.getDoubleExtra("price", 0);
            orderType = intent.getIntExtra("type", 1);
            // payType 1 pays through WeChat, 2 through Alipay; any other value starts nothing and
            // leaves the view as inflated.
            if (payType == 1) {
                PayManager.getInstance().sendWxPay(json, orderKey, this);
            }
            else if (payType == 2) {
                startAlipayPay(json, orderKey);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same dispatch as onCreate, but in state 1 only orderId and payType are refreshed; title,
        // teacherName, price and orderType keep their earlier values.
        payState = intent.getIntExtra("paystate", 1);
        if (payState == 0) {
            showPayingLoading();
        }
        else if (payState == -1) {
            cancelTasks();
        }
        else if (payState == -2) {
            finish();
        }
        else if (payState == 1) {
            String json = intent.getStringExtra("json");
            String orderKey = intent.getStringExtra("key");
            orderId = intent.getStringExtra("orderId");
            payType = intent.getIntExtra("payType", 1);
            if (payType == 1) {
                PayManager.getInstance().sendWxPay(json, orderKey, this);
            }
            else if (payType == 2) {
                startAlipayPay(json, orderKey);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A showing dialog is dismissed first so its window does not outlive the activity.
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
        }
        super.onDestroy();
        // Cleared after super.onDestroy so static callers see no screen from now on.
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In state 1 the first resume is the initial display; any later resume (e.g. after
        // returning from the payment app) reveals finishLayout, while other states reset the flag.
        if (payState == 1) {
            if (hasResumed) {
                finishLayout.setVisibility(View.VISIBLE);
            }
            hasResumed = true;
        }
        else {
            hasResumed = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The finish button starts polling; pay and cancel only log an event and close.
        case R.id.finish:
            showPayingLoading();
            break;
        case R.id.pay:
            MobclickAgent.onEvent(this, "Purchase_pay_again");
            finish();
            break;
        case R.id.cancle:
            MobclickAgent.onEvent(this, "Purchase_pay_cancle");
            finish();
            break;
        case R.id.study:
            // Live orders (type 5) dispatch the result here, as it was withheld on success.
            if(orderType == 5){
                PayManager.getInstance().dispatchPayResult();
            }
            finish();
            break;
        case R.id.apr_tv_remind:
            // Opens the start-remind screen, then dispatches for live orders and closes.
            startActivity(new Intent(this, StartRemindActivity.class));
            if(orderType == 5){
                PayManager.getInstance().dispatchPayResult();
            }
            finish();
            break;
        }
    }

    private void queryPayResult() {
        // Negative retryCount means the user has left or chosen feedback, so nothing is queried.
        if (retryCount >= 0) {
            // At exactly 10 answers no query is sent; the prompt is built once and shown again
            // later.
            if (retryCount == 10) {
                backLayout.setVisibility(View.GONE);
                contactText.setVisibility(View.GONE);
                if (promptDialog == null) {
                    showPromptDialog();
                }
                else {
                    promptDialog.show();
                }

            }
            else {
                backLayout.setVisibility(View.VISIBLE);
                contactText.setVisibility(View.VISIBLE);
                // request and orderRequestData are assigned together below, so a non-null request
                // means orderRequestData is set; the same order reuses the request through retry,
                // which is not added again.
                if (request != null && TextUtils.equals(orderRequestData.orderId, orderId)) {
                    request.retry();
                }
                else {
                    orderRequestData = new GetOrderResultData();
                    orderRequestData.orderId = orderId;
                    request = ApiService.getInstance()
                                        .getOrderResult(orderRequestData,
                                                        new BaseRequest.BaseResponseListener<GetOrderResultData.OrderResultData>() {

                                                            @Override
                                                            public void onResponse(BaseRequestData requestData,
                                                                                   int errer,
                                                                                   String errMsg,
                                                                                   BaseResponse<GetOrderResultData.OrderResultData> response) {
                                                                // Counts every answer, errors included, so 10
                                                                // answers of any kind pause polling.
                                                                retryCount++;
                                                                // Order payState 2 is success, 3 and 4 failure, 5
                                                                // stops polling with no change on screen, and any
                                                                // other state re-polls after 2 s; an error code or a
                                                                // null order also re-polls.
                                                                if (errer == 0 && response.data.order != null) {
                                                                    if (response.data.order.payState == 2) {
                                                                        handler.sendEmptyMessage(101);

                                                                    }
                                                                    else if (response.data.order.payState == 3) {
                                                                        handler.sendEmptyMessage(CANCEL_TASKS);
                                                                    }
                                                                    else if (response.data.order.payState == 4) {
                                                                        handler.sendEmptyMessage(REFRESH_RESULT_STATE_FAILED);
                                                                    }
                                                                    else if (response.data.order.payState != 5) {
                                                                        handler.sendEmptyMessageDelayed(QUERY_RESULT,
                                                                                                        2000);
                                                                    }
                                                                }
                                                                else {
                                                                    handler.sendEmptyMessageDelayed(QUERY_RESULT, 2000);
                                                                }
                                                            }

                                                        });
                    // Only newly built requests are registered; retries reuse the registered one.
                    addRequest(request);
                }
            }
        }
    }

    /**
     * 支付宝支付业务
     *
     * @param payInfo
     */
    private void startAlipayPay(final String payInfo, String orderKey) {
        // Stores the order key in PayManager before the Alipay SDK is launched.
        PayManager.getInstance().setPayOrderKey(orderKey);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask.pay blocks until Alipay returns, which is why this runs on a new thread;
                // its result is handed back to the handler as ALIPAY_SDK_CHECK_FLAG.
                PayTask alipay = new PayTask(PayingActivity.this);
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = ALIPAY_SDK_CHECK_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    @Override
    public void onBackPressed() {
        // 等待支付结果时屏蔽返回键
    }

    /**
     * Builds the non-cancelable dialog shown after 10 answers; the custom view is set after
     * show(), and its width comes from dialog_width.
     */
    private void showPromptDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        TextView messageText = (TextView) view.findViewById(R.id.message);
        ((TextView) view.findViewById(R.id.sure)).setText("\u7ee7\u7eed\u7b49\u5f85");
        ((TextView) view.findViewById(R.id.cancle)).setText("\u8054\u7cfb\u5ba2\u670d");
        promptDialog = new AlertDialog.Builder(this).create();
        promptDialog.setCancelable(false);
        promptDialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                // Resets the count to 0 and queries at once, starting a new round of up to 10
                // answers.
                retryCount = 0;
                queryPayResult();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // -100 stops polling before the screen moves to FeedbackActivity with the same
                // order extras as the contact link.
                retryCount = -100;
                Intent intent = new Intent(PayingActivity.this, FeedbackActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("price", price + "");
                intent.putExtra("teacherName", teacherName);
                intent.putExtra("orderId", orderId);
                intent.putExtra("payType", orderType);
                intent.putExtra("feedtype", 0);
                startActivity(intent);
                finish();
            }
        });
        promptDialog.setContentView(view);
        messageText.setText("\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u652f\u4ed8\u7ed3\u679c\uff0c\u8054\u7cfb\u5ba2\u670d\u53cd\u9988\u6b64\u95ee\u9898\u3002");
        Window window = promptDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(layoutParams);
    }
}
