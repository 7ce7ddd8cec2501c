/*
 * Order confirmation screen that starts payment. onCreate reads the item id, order type and
 * teacher name, and calls loadOrder only when a stored login token and uid exist; otherwise it
 * shows a login dialog and closes. fillOrderInfo renders priceInFen, orderItem, selectedCourseIds
 * and groupType, which are package-private and must be set before it runs. The pay button calls
 * requestPay, which picks WeChat or Alipay from the check boxes, logs an analytics event and
 * requests pay parameters. A static instance lets other classes finish this screen or refresh the
 * student's courses.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.PayCourseListAdapter;
import com.welrovex.jdxk.bean.OrderItemObj;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.GetOrderData;
import com.welrovex.jdxk.net.data.GetPayParamsData;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.widget.LoginRequiredDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class PayActivity extends BaseActivity implements View.OnClickListener
{
    private PayCourseListAdapter courseListAdapter;
    CheckBox                    wechatCheckBox;
    CheckBox                    aliCheckBox;
    long orderId;
    int priceInFen;
    OrderItemObj orderItem;
    String teacherName;
    String[]                    selectedCourseIds;
    Handler handler =           new PayHandler(this);
    private ImageView           avatar;
    private TextView            priceText;
    private TextView            payPriceText;
    private TextView            courseName;
    private TextView            authorName;
    private TextView            courseNumText;
    private RelativeLayout      wechatLayout;
    private RelativeLayout      aliLayout;
    private TextView            orderDescText;
    private LinearLayout        orderDescLayout;
    private LinearLayout        priceDescLayout;
    private TextView            priceDescText;
    private ImageView           subscribeTag;
    private Button              payButton;
    private ListView            courseListView;
    private IWXAPI              wxApi;
    /**
     * Set in onCreate and cleared in onDestroy, so the static helpers do nothing while no pay
     * screen is open.
     */
    private static PayActivity  instance;
    int groupType;
    int orderType;
    long itemId;
    private LinearLayout groupTipLayout;

    public static void finishActivity()
    {
        if(instance != null)
        {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_pay);
        pageTitle = "订单确认页";
        pageType = 1;
        initViews();
        // A missing id becomes -1, which refreshMyCourses treats as nothing to refresh; the type
        // defaults to 1.
        itemId = getIntent().getLongExtra("id",-1);
        orderType = getIntent().getIntExtra("type",1);
        teacherName = getIntent().getStringExtra("teacherName");

        // Type 3 orders show the group tip; all others hide it.
        if(orderType == 3)
            groupTipLayout.setVisibility(View.VISIBLE);
        else
            groupTipLayout.setVisibility(View.GONE);

        // The same app id is given to the API and registered with the WeChat SDK; requestPay uses
        // this object to check for the client.
        wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        wxApi.registerApp("WX_APP_ID_PLACEHOLDER");

        String token = PreferenceHelper.getInstance().getString("last_login", "token", "");
        long uid = PreferenceHelper.getInstance().getLong("last_login", "uid", -1);
        // Both a non-empty token and a uid other than -1 are required; otherwise the login dialog
        // is built on the current activity and this screen slides out.
        if(token.length() > 0 && uid != -1)
        {
            loadOrder();
        }
        else
        {
            LoginRequiredDialog dialog = new LoginRequiredDialog(BaseActivity.getCurrentActivity());
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        instance = null;
    }

    private void initViews()
    {
        subscribeTag = (ImageView) findViewById(R.id.subscribe_tag);
        avatar = (ImageView) findViewById(R.id.avatar);
        courseName = (TextView) findViewById(R.id.name);
        authorName = (TextView) findViewById(R.id.author_name);
        courseNumText = (TextView) findViewById(R.id.course_num);
        orderDescLayout = (LinearLayout) findViewById(R.id.order_desc_layout);
        orderDescText = (TextView) findViewById(R.id.order_desc);
        priceDescLayout = (LinearLayout) findViewById(R.id.price_desc_layout);
        priceDescText = (TextView) findViewById(R.id.price_desc);
        courseListView = (ListView) findViewById(R.id.list_pay_courses);
        wechatCheckBox = (CheckBox) findViewById(R.id.wechat_pay);
        wechatLayout = (RelativeLayout) findViewById(R.id.layout_weichat);
        aliCheckBox = (CheckBox) findViewById(R.id.ali_pay);
        aliLayout = (RelativeLayout) findViewById(R.id.layout_ali);
        priceText = (TextView) findViewById(R.id.tv_price);
        payPriceText = (TextView) findViewById(R.id.tv_price_pay);
        payButton = (Button) findViewById(R.id.pay);
        groupTipLayout = (LinearLayout)findViewById(R.id.layout_group_tip);

        aliCheckBox.setOnCheckedChangeListener(new AliCheckChangeListener(this));
        wechatCheckBox.setOnCheckedChangeListener(new WechatCheckChangeListener(this));
        aliLayout.setOnClickListener(new AliLayoutClickListener(this));
        wechatLayout.setOnClickListener(new WechatLayoutClickListener(this));
        payButton.setOnClickListener(PayActivity.this);
        View returnView = findViewById(R.id.title_left);
        returnView.setOnClickListener(new PayBackListener(this));
        ((TextView) findViewById(R.id.title_text)).setText("订单确认");
    }

    final void fillOrderInfo()
    {
        // Prices arrive in fen, e.g. 1990 becomes 19.9 before formatting, and both price labels
        // show the same amount.
        double price = priceInFen/100.0d;
        priceText.setText("￥"+PriceFormatter.formatPrice(price));
        payPriceText.setText("￥"+PriceFormatter.formatPrice(price));
        try
        {
            // Image load errors are swallowed so the text fields below are still filled.
            ImageLoader.getInstance().displayImage(avatar,orderItem.pic, 500, R.drawable.course_item_bg, false);
        }
        catch (Exception e){}

        //填充课程名称，作者
        courseName.setText(orderItem.title);
        authorName.setText(orderItem.teacherName);

        //如果选择了部分课程
        if(selectedCourseIds != null && selectedCourseIds.length > 0 && groupType != 2)
        {
            subscribeTag.setVisibility(View.GONE);
            courseNumText.setText("共" + orderItem.count + "节课");
            courseNumText.setVisibility(View.VISIBLE);
            orderDescLayout.setVisibility(View.VISIBLE);
            orderDescText.setText("(共" + selectedCourseIds.length + "节课)");
            courseListView.setVisibility(View.VISIBLE);

            //如果选择的课程和全部课程数相同
            if(orderItem.count - selectedCourseIds.length == 0)
            {
                priceDescLayout.setVisibility(View.GONE);
            }
            //如果选择的课程和全部课程数不同,破款描述
            else
            {
                priceDescLayout.setVisibility(View.VISIBLE);
                priceDescText.setText("你已经购买该系列课程中的"+(orderItem.count - selectedCourseIds.length)+"节课，已购课程无需再次付费");
            }

            courseListAdapter = new PayCourseListAdapter(this,courseListView,selectedCourseIds);
            courseListView.setAdapter(courseListAdapter);
            PriceFormatter.setListViewHeight(courseListView);
        }
        else
        {
            courseNumText.setVisibility(View.GONE);
            orderDescLayout.setVisibility(View.GONE);
            courseListView.setVisibility(View.GONE);
            priceDescLayout.setVisibility(View.GONE);

            // Group type 3 swaps in the group icon, type 2 shows the tag with the image it already
            // has, and any other type hides it.
            if(groupType == 3)
            {
                subscribeTag.setVisibility(View.VISIBLE);
                subscribeTag.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pay_group));
            }
            else
            {
                if(groupType == 2)
                {
                    subscribeTag.setVisibility(View.VISIBLE);
                }
                else
                {
                    subscribeTag.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Only sets the text and gravity of the inherited loadingDialog; nothing here calls show.
     */
    public void showLoading()
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    private void loadOrder()
    {
        showLoading();
        GetOrderData requestData = new GetOrderData();
        requestData.type = orderType;
        requestData.id = itemId;
        RequestManager.getInstance().sendRequest(requestData, new OrderDataCallback(this));
    }

    private void requestPay(String orderId)
    {
        // WeChat wins if both boxes are checked (payType 1, Alipay is 2); the WeChat path stops
        // with a message when the client is missing or its API is unsupported.
        int payType = 1;
        HashMap<String,String> map = new HashMap<String,String>();
        if(wechatCheckBox.isChecked())
        {
            map.put("source", "weixin");
            payType = 1;
            boolean isPaySupported = wxApi.isWXAppInstalled()
                    && wxApi.isWXAppSupportAPI();
            if(!isPaySupported)
            {
                showMessage("微信客户端未安装", false);
                return;
            }

        }
        else if(aliCheckBox.isChecked())
        {
            map.put("source", "alipay");
            payType = 2;
        }
        else
        {
            showMessage("请选择支付方式", false);
            return;
        }
        // The analytics event records the chosen source only after a method has passed the checks.
        com.umeng.analytics.MobclickAgent.onEvent(this,"Purchase_pay", map);
        showLoading();
        GetPayParamsData data = new GetPayParamsData();
        // The server gets payType as a string, while PayCallback receives the int.
        data.payType = ""+payType;
        data.orderId = orderId;
        RequestManager.getInstance().sendRequest(data, new PayCallback(this,payType));
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.pay:
            {
                // orderId is a long field that nothing in this class assigns, so it is sent as "0"
                // until something sets it.
                requestPay(orderId+"");
            }
            break;
            default:break;
        }
    }

    public static void refreshMyCourses()
    {
        // Nothing happens with no open pay screen or an id of -1; type 1 refreshes a single
        // course, and any other type refreshes a group.
        if(instance == null || instance.itemId == -1)
            return;
        else
        {
            if(instance.orderType == 1)
                MyCourseFragment.refreshCourse(instance.itemId);
            else
                MyCourseFragment.refreshGroup(instance.itemId);
        }
    }
}
