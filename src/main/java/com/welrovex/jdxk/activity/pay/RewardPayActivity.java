/*
 * Runs the screen where a signed-in user picks a tip amount for a course's teacher and pays it
 * through WeChat or Alipay. On create it checks the stored login, then loads the course, teacher
 * and preset amounts. Network callbacks never touch views directly; they store results in fields
 * and post message codes to the handler, which reaches handleMessage. Paying is a chain: the
 * throttled pay button creates an order, MSG_ORDER_CREATED triggers the pay-parameter request, and
 * MSG_PAY_PARAMSGOT opens PayingActivity. The sixth amount slot holds a custom value typed into a
 * lazily built dialog.
 */
package com.welrovex.jdxk.activity.pay;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetOrderData;
import com.welrovex.jdxk.net.data.GetPayParamsData;
import com.welrovex.jdxk.net.data.GetStudentRewordOrderData;
import com.welrovex.jdxk.utils.AesCrypto;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * Implements MessageCallback so the handler built from this activity can deliver each posted
 * message code to handleMessage.
 */
public class RewardPayActivity extends BaseActivity implements MessageCallback {


    /**
     * Set in onCreate and cleared in onDestroy, so the static wechatCheck can finish whichever
     * screen is live without holding a destroyed one.
     */
    private static RewardPayActivity instance;

    /**
     * Has the same value as the server error code that createOrder forwards unchanged as the
     * message code, so that error closes the screen.
     */
    private final int MSG_SHOW_ERROR = -1000;
    private final int MSG_ERROR = -1;
    private final int MSG_ORDER_CREATED = 1;
    private final int MSG_PAY_PARAMSGOT = 0;

    private final int MSG_DATA_LOADED = 201;
    private final int MSG_DATA_ERROR = 202;

    private FrameLayout loadingView;

    private FrameLayout loadingLayout;
    private LinearLayout refreshLayout;

    private AlertDialog editDialog;
    private EditText editText; // 编辑框

    /**
     * Starting slot for selectedIndex; selectAmount only restyles on a change, so the initial look
     * of this slot comes from the layout.
     */
    private int initialIndex = 0;

    private TextView authorNameView;
    private TextView courseNameView;
    /**
     * Six amount cells, with indices matching amounts; index 5 is the custom-amount cell.
     */
    private TextView[] amountViews = new TextView[6];
    /**
     * Amounts in cents (100 = 1 yuan); slots 0 to 4 may be replaced by server configs, and slot 5
     * stays 0 until a custom value is confirmed.
     */
    private int[] amounts = new int[]{100, 500, 800, 1800, 5800, 0};
    private int selectedIndex = initialIndex;
    private CheckBox wechatCheck;
    private RelativeLayout wechatLayout;
    private CheckBox aliCheck;
    private RelativeLayout aliLayout;
    private ImageView avatarView;

    private Button payButton;

    /**
     * 微信SDK接口
     */
    private IWXAPI wxApi;

    private long targetId;
    private int rewardType;
    private int highlightColor = Color.parseColor("#FF6262");
    private int orderType;
    private long orderId;
    /**
     * Order total in cents as returned by the server; handleMessage divides it by 100 to get the
     * price passed to PayingActivity.
     */
    private int totalFee;
    private String orderTitle;

    private String courseName;
    private String teacherAvatar;
    private String teacherName;

    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Static hook that finishes the current instance, if any, with no transition animation; it
     * does nothing when no screen is alive.
     */
    public static void wechatCheck() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Runs every UI update for network results; each case matches a code posted by loadOrderInfo,
     * createOrder or payOrder.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_ERROR:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case MSG_ERROR:
                loadingDialog.dismiss();
                String error = (String) msg.obj;
                ToastHelper.showToast(this, error);
                break;
            // arg1 carries the pay type (1 or 2) chosen in payOrder, and obj carries the decrypted
            // parameter string.
            case MSG_PAY_PARAMSGOT:
                loadingDialog.dismiss();
                String json = (String) msg.obj;

                Intent intent = new Intent(this, PayingActivity.class);
                intent.putExtra("json", json);
                intent.putExtra("paystate", 1);
                intent.putExtra("payType", msg.arg1);
                intent.putExtra("type", rewardType);
                // Example: targetId 42 gives the key "reward_42"; price for totalFee 1250 becomes
                // 12.5.
                intent.putExtra("key", "reward_" + targetId);
                intent.putExtra("orderId", "" + orderId);
                intent.putExtra("title", teacherName + ": " + courseName + " 赞赏");
                intent.putExtra("price", totalFee / 100.0D);
                startActivity(intent);
                break;
            case MSG_ORDER_CREATED:
                // Second step of the pay chain; orderId was stored by createOrder's callback
                // before this code was posted.
                payOrder("" + orderId);
                break;

            //加载课程信息
            case MSG_DATA_LOADED:
                loadingView.setVisibility(View.GONE);
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                authorNameView.setText(teacherName);
                courseNameView.setText(courseName);

                // Refreshes the labels because loadOrderInfo may have replaced preset amounts.
                bindAmounts();

                int w = 0;
                try {
                    // Reuses the dimension as the requested image width, so the avatar is fetched
                    // at its display size; any failure only skips the avatar.
                    w = (int) getResources().getDimension(R.dimen.size_60dip);
                    ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(teacherAvatar, w), w, R.drawable.avatar_default, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_DATA_ERROR:
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                // Swaps the loading area for the refresh panel; tapping that panel reverses the
                // swap and retries loadOrderInfo.
                loadingLayout.setVisibility(View.INVISIBLE);
                refreshLayout.setVisibility(View.VISIBLE);

                String errMsg = (String) msg.obj;
                ToastHelper.showToast(this, errMsg);
                break;
        }
    }

    /**
     * Labels slots 0 to 4 straight from amounts; slot 5 shows its value only once a positive
     * custom amount exists, otherwise the "other amount" placeholder.
     */
    private void bindAmounts() {
        amountViews[0].setText(formatAmount(amounts[0]));
        amountViews[1].setText(formatAmount(amounts[1]));
        amountViews[2].setText(formatAmount(amounts[2]));
        amountViews[3].setText(formatAmount(amounts[3]));
        amountViews[4].setText(formatAmount(amounts[4]));
        if (amounts[5] > 0) {
            amountViews[5].setText(formatAmount(amounts[5]));
        } else {
            amountViews[5].setText("其他金额");
        }
    }

    /**
     * Converts cents to yuan as text, e.g. 1800 becomes 18.0f, then "18.0", which is passed
     * through CommonUtils.trimTrailingZeros before the unit suffix is added.
     */
    private String formatAmount(int amount) {
        return CommonUtils.trimTrailingZeros((amount / 100.0f) + "") + " 元";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_reward);

        pendingTag = "订单确认页";
        pendingState = 0;

        initViews();

        // The id is -1 and the type is 4 when the intent lacks them; both are sent unchanged in
        // the order-info and order requests.
        targetId = getIntent().getLongExtra("id", -1);
        rewardType = getIntent().getIntExtra("rewardType", 4);

        // Labels the cells with the built-in presets right away, before the server values arrive.
        bindAmounts();

        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // 检测登陆态
        String oldToken = SharedPrefs.getInstance().getString("last_login", "token", "");
        long oldUid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        // Counts as signed in only when both a non-empty token and a uid other than -1 are stored;
        // otherwise the user is sent to login and this screen closes without loading anything.
        if (oldToken.length() > 0 && oldUid != -1) {
            loadOrderInfo();
        } else {
            Intent login = new Intent(this, LoginFirstActivity.class);
            startActivity(login);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so wechatCheck does not call finish on a destroyed activity.
        instance = null;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    private void initViews() {
        loadingView = (FrameLayout) findViewById(R.id.loading);

        loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                loadOrderInfo();
            }
        });


        amountViews[0] = (TextView) findViewById(R.id.reward_amount1);
        amountViews[1] = (TextView) findViewById(R.id.reward_amount2);
        amountViews[2] = (TextView) findViewById(R.id.reward_amount3);
        amountViews[3] = (TextView) findViewById(R.id.reward_amount4);
        amountViews[4] = (TextView) findViewById(R.id.reward_amount5);
        amountViews[5] = (TextView) findViewById(R.id.reward_amount6);


        // amountIndex is copied into a final local so each anonymous listener keeps its own slot
        // number.
        for (int i = 0; i < 6; i++) {
            final int amountIndex = i;
            amountViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The custom slot only opens the dialog; it becomes selected only after a
                    // valid value is confirmed there.
                    if (amountIndex == 5) {
                        if (editDialog == null) {
                            showRewardEditDialog();
                        } else {
                            editDialog.show();
                        }
                        // Pre-fills the last confirmed custom value, e.g. 1250 cents becomes
                        // 12.5f, which is shown as trimmed text with the cursor placed at the end.
                        if (amounts[5] > 0) {
                            float newAmount = (float) amounts[5] / 100f;
                            editText.setText(CommonUtils.trimTrailingZeros(newAmount + ""));
                            if (editText.getText() != null) {
                                editText.setSelection(editText.getText().length());
                            }
                        }
                    } else {
                        // Choosing a preset discards any custom value: slot 5 resets to the
                        // placeholder and 0 cents, and the dialog's field is cleared if the dialog
                        // was ever built.
                        selectAmount(amountIndex);
                        amountViews[5].setText("其他金额");
                        // editText exists only after showRewardEditDialog has run once, hence the
                        // null check.
                        if (editText != null) {
                            editText.setText("");
                        }
                        amounts[5] = 0;
                    }
                }
            });
        }


        courseNameView = (TextView) findViewById(R.id.course_name);
        avatarView = (ImageView) findViewById(R.id.avatar);
        authorNameView = (TextView) findViewById(R.id.author_name);


        wechatCheck = (CheckBox) findViewById(R.id.wechat_pay);
        wechatLayout = (RelativeLayout) findViewById(R.id.layout_weichat);

        aliCheck = (CheckBox) findViewById(R.id.ali_pay);
        aliLayout = (RelativeLayout) findViewById(R.id.layout_ali);

        payButton = (Button) findViewById(R.id.pay);

        // The two boxes act as a radio pair: checking one unchecks the other, but unchecking is
        // never forced, so both can end up clear, which payOrder rejects.
        aliCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wechatCheck.setChecked(false);
                }
            }
        });
        wechatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    aliCheck.setChecked(false);
                }
            }
        });

        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliCheck.setChecked(true);
            }
        });
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatCheck.setChecked(true);
            }
        });

        // Pressing pay starts with order creation; the throttled listener limits repeated clicks.
        payButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                createOrder();
            }
        });

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * Moves the highlight: the old cell returns to red text on the normal background, and the new
     * cell gets white text on the highlighted one. Calling it with the current index does nothing.
     */
    private void selectAmount(int index) {

        if (selectedIndex == index) {
            return;
        }

        amountViews[selectedIndex].setTextColor(getResources().getColor(R.color.reward_red));
        amountViews[selectedIndex].setBackgroundResource(R.drawable.bg_reward_amount);

        selectedIndex = index;

        amountViews[selectedIndex].setTextColor(Color.WHITE);
        amountViews[selectedIndex].setBackgroundResource(R.drawable.bg_reward_amount_hl);

    }

    /**
     * Pay type defaults to 1 (WeChat) and is switched to 2 only when Alipay is checked.
     */
    private void payOrder(final String orderId) {
        // 1: 微信, 2: 支付宝
        int payType = 1;
        HashMap<String, String> statisticsEvent = new HashMap<String, String>();
        if (wechatCheck.isChecked()) {
            statisticsEvent.put("source", "weixin");
            // WeChat is accepted only when the app is installed and reports an API level at least
            // the SDK's own; otherwise it stops with a toast before any request.
            boolean supportApi = wxApi.isWXAppInstalled() && (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT);
            if (!supportApi) {
                showToast("微信客户端未安装", false);
                return;
            }

        } else if (aliCheck.isChecked()) {
            payType = 2;
            statisticsEvent.put("source", "alipay");

        } else {
            showToast("请选择支付方式", false);
            return;
        }

        // Reports the chosen payment source to the analytics service before requesting parameters.
        MobclickAgent.onEvent(this, "Purchase_pay", statisticsEvent);

        showLoading();
        // A final copy of the pay type is needed so the callback can both decrypt with it and pass
        // it on in arg1.
        final int finalPayType = payType;
        GetPayParamsData data = new GetPayParamsData();
        data.payType = payType + "";
        data.orderId = orderId;

        addRequest(ApiService.getInstance().getPayParams(data, new BaseRequest.BaseResponseListener<GetPayParamsData.PayParamsData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int err, String msg, BaseResponse<GetPayParamsData.PayParamsData> response) {
                if (err == 0) {
                    try {
                        // The payload is decrypted with the pay type as the second argument; any
                        // exception here becomes a parse-failure toast rather than a crash.
                        String decryptData = AesCrypto.decrypt(response.data.data, finalPayType);
                        Message message = handler.obtainMessage();
                        message.obj = decryptData;
                        message.arg1 = finalPayType;
                        message.what = MSG_PAY_PARAMSGOT;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message = handler.obtainMessage();
                        message.what = MSG_ERROR;
                        message.obj = "支付参数解析失败";
                        handler.sendMessage(message);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_ERROR;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }


    /**
     * Requests the course's reward info; on success it fills the amounts and names and then posts
     * MSG_DATA_LOADED, and on failure it posts MSG_DATA_ERROR with the server message or a default
     * text.
     */
    private void loadOrderInfo() {
        showLoading();
        GetStudentRewordOrderData orderData = new GetStudentRewordOrderData();
        orderData.id = targetId;
        orderData.type = rewardType;
        addRequest(ApiService.getInstance().getStudentRewardOrder(orderData, new BaseRequest.BaseResponseListener<GetStudentRewordOrderData.StudentRewordOrderResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int err, String msg, BaseResponse<GetStudentRewordOrderData.StudentRewordOrderResponse> baseResponse) {
                if (err == 0) {
                    if (baseResponse.data.configs != null) {
                        // Takes at most five configs so slot 5 stays reserved for the custom
                        // amount, and skips non-positive entries. For example, configs {200, 0,
                        // 300} give amounts {200, 500, 300, 1800, 5800, 0}.
                        int len = baseResponse.data.configs.length < 5 ? baseResponse.data.configs.length : 5;
                        for (int i = 0; i < len; i++) {
                            if (baseResponse.data.configs[i] > 0)
                                amounts[i] = baseResponse.data.configs[i];
                        }
                    }

                    courseName = baseResponse.data.name;
                    teacherAvatar = baseResponse.data.teacherAvatar;
                    teacherName = baseResponse.data.teacherName;

                    handler.sendEmptyMessage(MSG_DATA_LOADED);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_DATA_ERROR;
                    message.obj = (msg != null && msg.length() > 0) ? msg : "加载失败";
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * Sends the amount in cents from the selected slot together with the target and type; success
     * stores the order fields and continues through MSG_ORDER_CREATED.
     */
    private void createOrder() {
        showLoading();
        GetOrderData data = new GetOrderData();
        data.type = rewardType;
        data.id = targetId;
        data.reward = amounts[selectedIndex];
        addRequest(ApiService.getInstance().getOrder(data, new BaseRequest.BaseResponseListener<GetOrderData.OrderData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int err, final String msg, BaseResponse<GetOrderData.OrderData> resp) {
                if (err == 0) {
                    orderId = resp.data.orderId;
                    totalFee = resp.data.totalFee;
                    orderTitle = resp.data.title;
                    orderType = resp.data.type;
                    handler.sendEmptyMessage(MSG_ORDER_CREATED);
                } else if (err == -1000) {
                    // Forwards the raw error code as the message code, which equals
                    // MSG_SHOW_ERROR, so handleMessage closes the screen.
                    handler.sendEmptyMessage(err);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_ERROR;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * Builds the custom-amount dialog once and keeps it in editDialog and editText for later
     * clicks; the OK button starts disabled until the watcher accepts the input.
     */
    private void showRewardEditDialog() {
        View rewardDialogView = LayoutInflater.from(RewardPayActivity.this).inflate(R.layout.dialog_reward_amount_edit, null);
        editDialog = new AlertDialog.Builder(RewardPayActivity.this).create();
        // show() comes before setContentView below because AlertDialog installs its own layout
        // when first shown, which would replace a view set earlier.
        editDialog.show();
        rewardDialogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });

        final TextView okButton = ((TextView) rewardDialogView.findViewById(R.id.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the yuan text into cents without floating point. "12.5" is padded to
                // "12.50" and its dot removed, giving 1250; "12" becomes "1200"; "12." is padded
                // to "12.00". A parse failure leaves the previous amounts untouched.
                editDialog.dismiss();
                try {
                    int ret = 100;
                    String input = editText.getText().toString();
                    if (input.contains(".")) {
                        int pointIndex = input.indexOf(".");
                        // Pads with zeros until there are two digits after the dot, so removing
                        // the dot always multiplies by 100.
                        while (pointIndex + 3 > input.length()) {
                            input += "0";
                        }

                        char[] chars = input.toCharArray();
                        int len = chars.length;
                        String numberStr = "";
                        for (int i = 0; i < len; i++) {
                            char ch = chars[i];
                            if (ch != '.')
                                numberStr += ch;
                        }
                        ret = Integer.parseInt(numberStr);
                    } else {
                        ret = Integer.parseInt(input + "00");
                    }

                    // Stores the new value, updates the slot label and only then selects it, so a
                    // later createOrder sends this value.
                    amounts[5] = ret;
                    amountViews[5].setText(formatAmount(amounts[5]));
                    selectAmount(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        okButton.setTextColor(Color.parseColor("#32ffffff"));
        okButton.setClickable(false);

        editText = (EditText) rewardDialogView.findViewById(R.id.editText);

        editText.addTextChangedListener(new TextWatcher() {

            private String lastInput = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables OK and turns the field red.
                if (editText.getText() == null || editText.getText().toString().length() <= 0) {
                    editText.setTextColor(highlightColor);
                    okButton.setTextColor(Color.parseColor("#32ffffff"));
                    okButton.setClickable(false);
                    return;
                }

                lastInput = editText.getText().toString();
                try {
                    double num = Double.parseDouble(lastInput);
                    // Accepts only 1 to 200 yuan that does not start with a dot, e.g. "0.5" and
                    // "200.01" are rejected.
                    if (num > 200 || num < 1 || lastInput.startsWith(".")) {
                        editText.setTextColor(highlightColor);
                        okButton.setTextColor(Color.parseColor("#32ffffff"));
                        okButton.setClickable(false);
                        return;
                    }

                    // Rejects more than two decimals or several dots, e.g. "12.345" splits into
                    // "12" and "345", and the 3-digit fraction fails. "12." splits into one part
                    // and passes.
                    if (lastInput.contains(".")) {
                        final String[] split = lastInput.split("\\.");
                        boolean pointOverLimit = false;
                        if (split.length == 2) {
                            if (split[1] != null && split[1].length() > 2) {
                                pointOverLimit = true;
                            }
                        } else if (split.length > 2) {
                            pointOverLimit = true;
                        }

                        if (pointOverLimit) {
                            editText.setTextColor(highlightColor);
                            okButton.setTextColor(Color.parseColor("#32ffffff"));
                            okButton.setClickable(false);
                            return;
                        }
                    }

                    editText.setTextColor(Color.BLACK);
                    okButton.setTextColor(Color.WHITE);
                    okButton.setClickable(true);

                } catch (Exception e) {
                    e.printStackTrace();

                    editText.setTextColor(highlightColor);
                    okButton.setTextColor(Color.parseColor("#32ffffff"));
                    okButton.setClickable(false);
                }
            }
        });

        editDialog.setContentView(rewardDialogView);
        // Clearing these flags lets the dialog's EditText take focus and raise the soft keyboard,
        // which the next call requests to be visible on open.
        editDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        editDialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = editDialog.getWindow();
        WindowManager.LayoutParams layoutParam = window.getAttributes();

        // Widens the dialog to the first value returned by CommonUtils.getScreenSizeFromApp.
        int[] sizes = CommonUtils.getScreenSizeFromApp();
        layoutParam.width = sizes[0];
        window.setAttributes(layoutParam);

    }


    /**
     * Only sets the message text and centred gravity on the inherited loadingDialog; it contains
     * no show call.
     */
    public void showLoading() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    /**
     * Back behaves like the title's left button: it finishes with the same slide animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
