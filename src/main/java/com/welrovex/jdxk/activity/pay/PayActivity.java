/*
 * Runs an order-confirmation and checkout screen for a purchase type and item id taken from the
 * intent. On creation it checks for a stored login and then either requests the order from the
 * server or sends the user to the login page. Response listeners copy order fields into activity
 * state and post codes to messageHandler, and handleMessage then binds the views or acts on the
 * result. Paying needs WeChat or Alipay to be chosen. It fetches encrypted pay parameters, with an
 * optional coupon, and passes them to PayingActivity with a key made from a type prefix and the
 * item id.
 */
package com.welrovex.jdxk.activity.pay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.GiveShareActivity;
import com.welrovex.jdxk.activity.SelectCouponActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.adapter.FoldableListAdapter;
import com.welrovex.jdxk.bean.OrderItemObj;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetOrderData;
import com.welrovex.jdxk.net.data.GetPayCouponListData;
import com.welrovex.jdxk.net.data.GetPayParamsData;
import com.welrovex.jdxk.utils.AesCrypto;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 支付结算页
 */
public class PayActivity extends BaseActivity implements View.OnClickListener, MessageCallback {
    /**
     * Message codes that the response listeners post to messageHandler. MSG_LOGIN_FIRST equals the
     * server's -1000 code, so loadOrder forwards that code directly as the message code without
     * mapping it.
     */
    private static final int MSG_LOGIN_FIRST = -1000;
    private static final int MSG_GET_ORDER = 1;
    private static final int MSG_GIVE_ONE = 2;
    private static final int MSG_PAY_FAIL = -1;
    private static final int MSG_PAY_SUCCESS = 0;
    private static final int MSG_OPEN_SUCCESS = 6;
    /**
     * Request code for the coupon picker; onActivityResult reacts only to this code and ignores
     * all others.
     */
    private static final int REQUEST_CODE_CHOOSE_COUPON = 100;

    private IWXAPI wxApi;
    /**
     * Order amount in hundredths of the display unit, taken from the order response; 1990 displays
     * as 19.90 after dividing by 100.
     */
    private int totalFee;
    /**
     * Server order id, 0 until loadOrder's response sets it; startPay sends it to the server as
     * decimal text.
     */
    private long orderId;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView authorNameText;
    private TextView courseNumText;
    private ImageView subscribeTag;
    private ListView courseListView;
    private TextView orderDescText;
    private CheckBox wechatCheckBox;
    private RelativeLayout weixinLayout;
    private CheckBox aliCheckBox;
    private RelativeLayout aliLayout;
    private Button payButton;
    private LinearLayout priceDescLayout;
    private TextView priceDescText;
    private LinearLayout orderDescLayout;
    private LinearLayout groupTipLayout;
    private RelativeLayout packageRoot;
    private TextView priceText;
    private TextView payPriceText;
    private TextView packageNameText;
    private TextView packagePriceText;
    private TextView giveOneText;
    private FoldableListAdapter courseAdapter;

    /**
     * Positive when the order response offers a share-for-free option; bindOrderData then makes
     * giveShareRoot visible.
     */
    private long shareFreeId;
    private String teacherName;
    /**
     * orderCoupon is the coupon the order response proposes. selectedCoupon is whatever
     * updateCoupon last displayed and what startPay sends, and it may be null.
     */
    private GetPayCouponListData.GivePayCouponListData.CouponResultListBean orderCoupon;
    private GetPayCouponListData.GivePayCouponListData.CouponResultListBean selectedCoupon;

    private TextView couponPriceText;
    private TextView totalPriceText;
    private ImageView couponIcon;
    private RelativeLayout couponRoot;
    private OrderItemObj orderItem;
    private LinearLayout specialLayout;
    /**
     * Display price, totalFee / 100, set in bindOrderData and read by updateCoupon for the
     * subtotal when no coupon is chosen.
     */
    private double price;

    private RelativeLayout liveRoot;
    private RoundImageView liveAvatar;
    private TextView liveTitleText;
    private TextView liveTeacherText;
    private TextView livePriceText;
    private TextView liveTipText;
    private TextView couponTipText;
    private LinearLayout giveShareRoot;

    /**
     * Receives every message the request listeners post and routes it to handleMessage, so view
     * changes happen there rather than inside the listeners.
     */
    private Handler messageHandler = new WeakHandlers.WeakHandler(this);
    /**
     * Item id from the intent extra "id", or -1 when the extra is absent.
     */
    private long itemId;
    /**
     * Purchase type from the intent extra "type", default 1. It picks the visible layout, the type
     * sent with the order request, and the key prefix (1 a_, 2 c_, 3 g_, 8 p_, 5 l_).
     */
    private int payType;
    /**
     * Order type from the response, kept apart from payType; it decides which course-count and tag
     * views bindOrderData shows.
     */
    private int orderType;
    /**
     * Course titles listed for the order; comparing their count with orderItem.count gives how
     * many were already bought.
     */
    private String[] courseNames;

    /**
     * Set in onCreate and cleared in onDestroy, which lets the static methods reach the page while
     * it exists.
     */
    private static PayActivity sInstance;

    /**
     * Finishes the current page if one exists; no request is touched here.
     */
    public static void cancelRequests() {
        if (sInstance != null) {
            sInstance.finish();
        }
    }

    // 按购买类型通知我的课程列表
    public static void cancelTasks() {
        // Nothing is sent when no page exists or it got no id. Only types 1 and 2 notify, and
        // every other type does nothing.
        if (sInstance != null && sInstance.itemId != -1) {
            if (sInstance.payType == 1) {
                MyCourseFragment.onAlbumBought(sInstance.itemId);
            } else if (sInstance.payType == 2) {
                MyCourseFragment.onCoursePurchased(sInstance.itemId);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The request listeners only post codes; every dialog dismissal, toast and navigation that
        // follows a response happens in this switch.
        switch (msg.what) {
            // Views are bound from the stored order fields before the loading dialog closes.
            case MSG_GET_ORDER:
                bindOrderData();
                loadingDialog.dismiss();
                break;
            // Shows the message, then closes the page 300 ms later so the toast is posted before
            // the screen leaves.
            case MSG_PAY_FAIL:
                loadingDialog.dismiss();
                ToastHelper.showToast(PayActivity.this, (String) msg.obj);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);

                break;

            case MSG_PAY_SUCCESS:
                // The coupon row is disabled once pay parameters return, so the coupon sent to the
                // server can no longer be changed on this page.
                couponRoot.setEnabled(false);
                loadingDialog.dismiss();
                String json = (String) msg.obj;
                // arg1 carries the pay method chosen in startPay, 1 for WeChat and 2 for Alipay.
                int method = msg.arg1;
                Intent intent = new Intent(PayActivity.this, PayingActivity.class);
                intent.putExtra("json", json);
                intent.putExtra("paystate", 1);
                intent.putExtra("payType", method);
                intent.putExtra("type", payType);
                // The key is a prefix plus the item id: payType 2 with itemId 42 gives c_42, while
                // an unlisted type gives the bare id, 42.
                switch (payType) {
                    case 1:
                        intent.putExtra("key", "a_" + itemId);
                        break;
                    case 2:
                        intent.putExtra("key", "c_" + itemId);
                        break;
                    case 3:
                        intent.putExtra("key", "g_" + itemId);
                        break;
                    case 8:
                        intent.putExtra("key", "p_" + itemId);
                        break;
                    case 5:
                        intent.putExtra("key", "l_" + itemId);
                        break;
                    default:
                        intent.putExtra("key", "" + itemId);
                        break;
                }
                intent.putExtra("orderId", orderId + "");
                intent.putExtra("teacherName", teacherName);
                intent.putExtra("title", orderItem.title);
                // Sends the full totalFee converted to units, before any coupon reduction: 1990
                // sends 19.9.
                intent.putExtra("price", totalFee / 100d);
                startActivity(intent);
                break;

            // Code 6 means the item was opened without payment. After 300 ms the key, built as for
            // PayingActivity, is handed to PayManager, which then dispatches the result; this page
            // is not finished here.
            case MSG_OPEN_SUCCESS:
                loadingDialog.dismiss();
                ToastHelper.showToast(PayActivity.this, "购买成功");
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String key = "";
                        switch (payType) {
                            case 1:
                                key = "a_" + itemId;
                                break;
                            case 2:
                                key = "c_" + itemId;
                                break;
                            case 3:
                                key = "g_" + itemId;
                                break;
                            case 8:
                                key = "p_" + itemId;
                                break;
                            case 5:
                                key = "l_" + itemId;
                                break;
                            default:
                                key = "" + itemId;
                                break;
                        }
                        PayManager.getInstance().setPayOrderKey(key);
                        PayManager.getInstance().dispatchPayResult();

                    }
                }, 300);

                break;
            // Code 2 from loadOrder shows the server text and, after 300 ms, sets the same item
            // key and dispatches the result, as MSG_OPEN_SUCCESS does.
            case MSG_GIVE_ONE:
                loadingDialog.dismiss();
                ToastHelper.showToast(PayActivity.this, (String) msg.obj);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String key = "";
                        switch (payType) {
                            case 1:
                                key = "a_" + itemId;
                                break;
                            case 2:
                                key = "c_" + itemId;
                                break;
                            case 3:
                                key = "g_" + itemId;
                                break;
                            case 8:
                                key = "p_" + itemId;
                                break;
                            case 5:
                                key = "l_" + itemId;
                                break;
                            default:
                                key = "" + itemId;
                                break;
                        }
                        PayManager.getInstance().setPayOrderKey(key);
                        PayManager.getInstance().dispatchPayResult();
                    }
                }, 300);
                break;
            // Login is required, so the page closes with the same slide animation the back button
            // uses.
            case MSG_LOGIN_FIRST:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is published before the login check. cancelRequests therefore also reaches a
        // page that is about to redirect to login.
        sInstance = this;
        setContentView(R.layout.activity_pay);
        pendingTag = "订单确认页";
        pendingState = 1;

        // Views must be looked up before the type switch below changes their visibility.
        initViews();
        // A default of -1 marks a missing id. cancelTasks relies on this value.
        itemId = getIntent().getLongExtra("id", -1);
        payType = getIntent().getIntExtra("type", 1);
        teacherName = getIntent().getStringExtra("teacherName");

        // The type picks the visible summary block: 3 shows the group tip and package block, 8 the
        // special block, 5 the live block and its tip, and every other type the package block.
        switch (payType) {
            case 3:
                groupTipLayout.setVisibility(View.VISIBLE);
                packageRoot.setVisibility(View.VISIBLE);
                break;
            case 8:
                specialLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                liveRoot.setVisibility(View.VISIBLE);
                liveTipText.setVisibility(View.VISIBLE);
                break;
            default:
                packageRoot.setVisibility(View.VISIBLE);
                break;
        }
        // The WeChat API object is created and registered here; startPay later uses it to check
        // that the WeChat app is installed and recent enough.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        String token = SharedPrefs.getInstance().getString("last_login", "token", "");
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        // An empty token or a uid of -1 counts as logged out. Either one opens LoginFirstActivity
        // and closes this page without loading the order.
        if (token.length() > 0 && uid != -1) {
            loadOrder();
        } else {
            startActivity(new Intent(PayActivity.this, LoginFirstActivity.class));
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference keeps cancelRequests and cancelTasks from reaching a
        // destroyed page.
        sInstance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_COUPON:
                // Only a confirmed result with data changes the coupon. A missing selectedCoupon
                // extra yields null, which shows the no-coupon state.
                if (resultCode == RESULT_OK && data != null) {
                    updateCoupon((GetPayCouponListData.GivePayCouponListData.CouponResultListBean) data.getSerializableExtra("selectedCoupon"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化
     */
    private void initViews() {
        subscribeTag = (ImageView) findViewById(R.id.subscribe_tag);
        avatarImage = (ImageView) findViewById(R.id.avatar);
        nameText = (TextView) findViewById(R.id.name);
        authorNameText = (TextView) findViewById(R.id.author_name);
        courseNumText = (TextView) findViewById(R.id.course_num);
        orderDescLayout = (LinearLayout) findViewById(R.id.order_desc_layout);
        orderDescText = (TextView) findViewById(R.id.order_desc);
        priceDescLayout = (LinearLayout) findViewById(R.id.price_desc_layout);
        priceDescText = (TextView) findViewById(R.id.price_desc);
        courseListView = (ListView) findViewById(R.id.list_pay_courses);
        wechatCheckBox = (CheckBox) findViewById(R.id.wechat_pay);
        weixinLayout = (RelativeLayout) findViewById(R.id.layout_weichat);
        aliCheckBox = (CheckBox) findViewById(R.id.ali_pay);
        aliLayout = (RelativeLayout) findViewById(R.id.layout_ali);
        packageRoot = (RelativeLayout) findViewById(R.id.ap_rl_root);
        priceText = (TextView) findViewById(R.id.tv_price);
        payPriceText = (TextView) findViewById(R.id.tv_price_pay);
        packageNameText = (TextView) findViewById(R.id.ap_tv_package_name);
        packagePriceText = (TextView) findViewById(R.id.ap_tv_package_price);
        giveOneText = (TextView) findViewById(R.id.ap_tv_giveone);
        giveOneText.setOnClickListener(this);
        payButton = (Button) findViewById(R.id.pay);
        groupTipLayout = (LinearLayout) findViewById(R.id.layout_group_tip);
        specialLayout = (LinearLayout) findViewById(R.id.ap_ll_root);
        giveShareRoot = (LinearLayout) findViewById(R.id.ap_give_share_root);
        // The two checkboxes act as one choice: checking one unchecks the other, but unchecking
        // leaves the other alone, so both can end up unchecked, and startPay refuses that state.
        aliCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    wechatCheckBox.setChecked(false);
                }
            }
        });
        wechatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    aliCheckBox.setChecked(false);
                }
            }
        });
        // Tapping a whole row only checks its box and never unchecks it.
        aliLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aliCheckBox.setChecked(true);
            }
        });
        weixinLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wechatCheckBox.setChecked(true);
            }
        });

        // orderId is read at click time, so the value from the latest order response is used.
        payButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                startPay(orderId + "");
            }
        });
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("订单确认");
        couponPriceText = (TextView) findViewById(R.id.ap_tv_coupon_price);
        totalPriceText = (TextView) findViewById(R.id.ap_tv_total_price);
        couponIcon = (ImageView) findViewById(R.id.ap_coupon_icon);
        couponRoot = (RelativeLayout) findViewById(R.id.ap_rl_coupon_root);
        liveRoot = (RelativeLayout) findViewById(R.id.ap_rl_live_root);
        liveAvatar = (RoundImageView) findViewById(R.id.alo_riv_avatar);
        liveTitleText = (TextView) findViewById(R.id.alo_tv_title_name);
        liveTeacherText = (TextView) findViewById(R.id.alo_tv_teacher_name);
        livePriceText = (TextView) findViewById(R.id.alo_tv_live_price);
        liveTipText = (TextView) findViewById(R.id.layout_live_tip);
        couponTipText = (TextView) findViewById(R.id.layout_coupon_tip);
    }

    /**
     * 显示订单数据
     */
    private void bindOrderData() {
        // totalFee 1990 gives a price of 19.9, which formatTwoDecimals shows with two decimals.
        price = totalFee / 100d;
        // default is listed first, but cases 5 and 8 are still matched explicitly; types 1, 2, 3
        // and any others fill the course header.
        switch (payType) {
            default:
                priceText.setText("￥"+CommonUtils.formatTwoDecimals(price));
                // An exception from the image fetch is caught so the title and author below are
                // still set.
                try {
                    ImageFetcher3.getInstance().fetchImage(avatarImage, orderItem.pic, 500, R.drawable.course_item_bg, false);
                } catch (Exception e) {

                }

                nameText.setText(orderItem.title);
                authorNameText.setText(orderItem.teacherName);
                break;
            case 5:
                livePriceText.setText("￥"+CommonUtils.formatTwoDecimals(price));
                liveTitleText.setText(orderItem.title);
                liveTeacherText.setText(orderItem.teacherName);
                try {
                    // The live avatar asks for an image URL carrying a 60 dp width parameter and
                    // fetches it at that pixel size.
                    ImageFetcher3.getInstance().fetchImage(liveAvatar, BitmapUtils.addImageWidthParam(orderItem.pic, CommonUtils.dpToPx(60)), CommonUtils.dpToPx(60), -1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                packagePriceText.setText("￥"+CommonUtils.formatTwoDecimals(price));
                packageNameText.setText(orderItem.title);
                break;
        }
        // The paid-price label always shows the full price; the coupon's effect appears only in
        // totalPriceText through updateCoupon.
        payPriceText.setText("￥"+CommonUtils.formatTwoDecimals(price));

        // The coupon row gets its listener only here, so the picker cannot open before the order
        // data is bound.
        couponRoot.setOnClickListener(this);
        // The coupon proposed by the order is shown as the first choice; price must be set above
        // before this, because the no-coupon subtotal reads it.
        updateCoupon(orderCoupon);

        if(shareFreeId>0){
            giveShareRoot.setVisibility(View.VISIBLE);
        }

        // The course list appears only when the name list is non-empty and the order type is not
        // 2.
        if (courseNames != null && courseNames.length > 0 && (orderType != 2)) {
            subscribeTag.setVisibility(View.GONE);
            courseNumText.setText("共" + orderItem.count + "节课");
            courseNumText.setVisibility(View.VISIBLE);
            orderDescLayout.setVisibility(View.VISIBLE);
            orderDescText.setText("(共" + courseNames.length + "节课)");
            if(orderType == 8){
                orderDescText.setVisibility(View.INVISIBLE);
            }
            courseListView.setVisibility(View.VISIBLE);
            // count minus the number of names is the number already bought: count 10 with 7 names
            // gives 3 and shows the notice, while equal values hide it.
            if ((orderItem.count - courseNames.length) == 0) {
                priceDescLayout.setVisibility(View.GONE);
            } else {
                priceDescLayout.setVisibility(View.VISIBLE);
                priceDescText.setText("你已经购买该系列课程中的" + (orderItem.count - courseNames.length) + "节课，已购课程无需再次付费");
            }
            courseAdapter = new FoldableListAdapter(this, courseListView, courseNames);
            courseListView.setAdapter(courseAdapter);
            CommonUtils.setListViewHeightByChildren(courseListView);

        } else {
            courseNumText.setVisibility(View.GONE);
            orderDescLayout.setVisibility(View.GONE);
            courseListView.setVisibility(View.GONE);
            priceDescLayout.setVisibility(View.GONE);
            // Without a course list, the tag shows only for order type 3, with the group icon, or
            // type 2, with the image from the layout.
            if (orderType == 3) {
                subscribeTag.setVisibility(View.VISIBLE);
                subscribeTag.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_pay_group));
            } else if (orderType == 2) {
                subscribeTag.setVisibility(View.VISIBLE);
            } else {
                subscribeTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示选择的优惠券
     */
    private void updateCoupon(GetPayCouponListData.GivePayCouponListData.CouponResultListBean couponResultListBean) {
        // The choice is stored before drawing, so startPay sends exactly the coupon shown.
        selectedCoupon = couponResultListBean;
        if (selectedCoupon == null) {
            couponTipText.setVisibility(View.GONE);
            couponPriceText.setTextColor(Color.parseColor("#cccccc"));
            couponPriceText.setText("无优惠券可用");
            couponIcon.setImageResource(R.drawable.pay_coupon_uncheck);
            totalPriceText.setText("小计：¥ " + CommonUtils.formatTwoDecimals(price));
        } else {
            couponTipText.setVisibility(View.VISIBLE);
            couponPriceText.setTextColor(Color.BLACK);
            // The coupon price is in hundredths like totalFee: 500 passes the check and prints -￥5
            // through the integer cast, while other values print the quotient as computed.
            if (selectedCoupon.price % 100 == 0) {
                couponPriceText.setText("-￥" + (int) (selectedCoupon.price / 100));
            } else {
                couponPriceText.setText("-￥" + selectedCoupon.price / 100);
            }
            couponIcon.setImageResource(R.drawable.pay_coupon_check);
            // The subtotal is worked out in hundredths and clamped at zero: totalFee 1000 with a
            // coupon of 1500 gives -500, which is shown as 0.
            double payPrice = totalFee - selectedCoupon.price;
            if (payPrice < 0) {
                payPrice = 0d;
            }
            totalPriceText.setText("小计：¥ " + CommonUtils.formatTwoDecimals(payPrice / 100));
        }
    }

    /**
     * 开始支付
     */
    private void startPay(String orderId) {
        // method 1 means WeChat and 2 means Alipay; the WeChat box is checked first.
        int method = 1;
        HashMap<String, String> extras = new HashMap<>();
        if (wechatCheckBox.isChecked()) {
            method = 1;
            extras.put("source","weixin");
            boolean supported = false;
            // WeChat needs the app installed and a supported API level at least the SDK's build
            // level; otherwise a toast is shown and no request is made.
            supported = wxApi.isWXAppInstalled() && (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT);
            if (!supported) {
                showToast("微信客户端未安装", false);
                return;
            }
        } else if (aliCheckBox.isChecked()) {
            method = 2;
            extras.put("source","alipay");
        } else {
            showToast("请选择支付方式", false);
            return;
        }
        // The analytics event records the chosen source before the loading dialog opens.
        MobclickAgent.onEvent(this,"Purchase_pay",extras);
        showLoading();

        final int finalMethod = method;
        GetPayParamsData param = new GetPayParamsData();
        // The request's payType carries the pay method, not the activity's purchase type.
        param.payType = ("" + method);
        param.orderId = orderId;
        // couponId stays unset when no coupon is chosen.
        if (selectedCoupon != null) {
            param.couponId = String.valueOf(selectedCoupon.id);
        }
        addRequest(ApiService.getInstance().getPayParams(param,
                new BaseRequest.BaseResponseListener<GetPayParamsData.PayParamsData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message,
                                   BaseResponse<GetPayParamsData.PayParamsData> response) {
                // Code 0 carries the pay parameters, 6 means the item was opened without payment,
                // and any other code shows the server message and closes the page through
                // MSG_PAY_FAIL.
                if (code == 0) {
                    try {
                        // The pay parameters come back encrypted, and the pay method is part of
                        // the decryption. If decryption throws, the exception is printed and a
                        // failure message is sent to the handler.
                        String json = AesCrypto.decrypt(response.data.data, finalMethod);
                        Message msg = messageHandler.obtainMessage();
                        msg.obj = json;
                        msg.arg1 = finalMethod;
                        msg.what = MSG_PAY_SUCCESS;
                        messageHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = messageHandler.obtainMessage();
                        msg.what = MSG_PAY_FAIL;
                        msg.obj = "支付失败";
                        messageHandler.sendMessage(msg);
                    }
                } else if (code == 6) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_OPEN_SUCCESS;
                    msg.obj = message;
                    messageHandler.sendMessage(msg);
                } else {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_PAY_FAIL;
                    msg.obj = message;
                    messageHandler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * 加载订单
     */
    private void loadOrder() {
        // The server looks the order up by purchase type and item id; the loading dialog stays
        // open until handleMessage dismisses it.
        showLoading();
        GetOrderData param = new GetOrderData();
        param.type = payType;
        param.id = itemId;
        addRequest(ApiService.getInstance().getOrder(param,
                new BaseRequest.BaseResponseListener<GetOrderData.OrderData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message,
                                   BaseResponse<GetOrderData.OrderData> response) {
                // All fields are copied before MSG_GET_ORDER is sent, because bindOrderData reads
                // every one of them.
                if (code == 0) {
                    orderId = response.data.orderId;
                    totalFee = response.data.totalFee;
                    orderCoupon = response.data.coupon;
                    orderItem = response.data.obj;
                    // The item object is given the intent's id, which the give-one click later
                    // reports.
                    orderItem.id = itemId;
                    courseNames = response.data.courseNames;
                    orderType = response.data.type;
                    shareFreeId = response.data.shareFreeId;
                    messageHandler.sendEmptyMessage(MSG_GET_ORDER);
                } else if (code == 6) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_OPEN_SUCCESS;
                    msg.obj = message;
                    messageHandler.sendMessage(msg);
                } else if (code == 2) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_GIVE_ONE;
                    msg.obj = message;
                    messageHandler.sendMessage(msg);
                } else if (code == -1000) {
                    messageHandler.sendEmptyMessage(code);
                } else {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_PAY_FAIL;
                    msg.obj = message;
                    messageHandler.sendMessage(msg);
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ap_rl_coupon_root:
                // The picker receives the current coupon id, or -1 when none is chosen, and its
                // result comes back to onActivityResult under REQUEST_CODE_CHOOSE_COUPON; the
                // static instance is the launching context.
                SelectCouponActivity.launch(sInstance,payType,itemId,selectedCoupon == null ?-1 : selectedCoupon.id,REQUEST_CODE_CHOOSE_COUPON);
                break;
            case R.id.ap_tv_giveone:
                // Gifting opens only for type 1, reported as album, and type 5, reported as live;
                // other types ignore the tap. Each passes the order item and shareFreeId to
                // GiveShareActivity.
                switch (payType) {
                    case 1:
                        Intent intent = new Intent(this, GiveShareActivity.class);
                        intent.putExtra("type", "1_pay");
                        intent.putExtra("dec_obj",orderItem);
                        intent.putExtra("shareFreeId",shareFreeId);
                        startActivity(intent);
                        ActionReporter.getInstance().reportOne2OneClick(this, orderItem.id, "album");
                        break;
                    case 5:
                        Intent intent1 = new Intent(this, GiveShareActivity.class);
                        intent1.putExtra("type", "5_pay");
                        intent1.putExtra("dec_obj",orderItem);
                        intent1.putExtra("shareFreeId",shareFreeId);
                        startActivity(intent1);
                        ActionReporter.getInstance().reportOne2OneClick(this, orderItem.id, "live");
                        break;
                }
                break;
        }
    }

    /**
     * Shows the centered loading dialog; loadOrder and startPay open it, and handleMessage closes
     * it.
     */
    public void showLoading() {
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
