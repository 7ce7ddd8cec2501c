/*
 * Form for reporting a payment problem: it shows the order id, title and price from the intent and
 * pre-fills the phone number saved at login. submitFeedback checks that both text fields are
 * filled, then sends a PayFeedbackData through RequestManager. Back closes this screen and any
 * open PayActivity too.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.PayFeedbackData;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.ToastUtil;

public class PayFeedActivity extends BaseActivity
{
    Handler handler = new PayFeedHandler(this);
    private TextView    nameText;//产品名称
    private TextView    orderNumberText;//订单编号
    private TextView    priceText;//价格
    private TextView    typeText;//支付方式
    private EditText    descriptionEdit;//问题描述
    private EditText    phoneEdit;//联系方式
    private Button      commitButton;
    private String orderId;
    private String title;
    private String price;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_pay_question);
        pageTitle = "支付问题反馈页";
        pageType =  1;
        initViews();
        commitButton.setOnClickListener(new PayFeedCommitListener(this));

        Intent intent = getIntent();
        orderId =   intent.getStringExtra("orderId");
        title =     intent.getStringExtra("title");
        price =     intent.getStringExtra("price");
        int payType = intent.getIntExtra("payType",1);

        nameText.setText(title);
        orderNumberText.setText(orderId);
        // The price extra is already a string and is shown as given after the label.
        priceText.setText("价格:￥"+price);
    }

    private void initViews()
    {
        nameText =          (TextView) findViewById(R.id.name);
        orderNumberText =   (TextView) findViewById(R.id.order_number);
        priceText =         (TextView) findViewById(R.id.price);
        typeText =          (TextView) findViewById(R.id.type);
        descriptionEdit =   (EditText) findViewById(R.id.question_description);
        phoneEdit =         (EditText) findViewById(R.id.phone);
        commitButton =      (Button) findViewById(R.id.commit);

        ((TextView) findViewById(R.id.title_text)).setText("问题上报");
        View returnView = findViewById(R.id.title_left);
        returnView.setOnClickListener(new PayFeedBackListener(this));

        // The phone number saved at the last login pre-fills the field, or it stays blank if none
        // was saved.
        String phoneNumber = PreferenceHelper.getInstance().getString("last_login", "phone", "");
        phoneEdit.setText(phoneNumber);
    }

    final void submitFeedback()
    {
        // The description is checked first, so at most one toast appears; whitespace alone passes
        // both checks.
        if(descriptionEdit.getText() == null || descriptionEdit.getText().toString().length() <= 0)
        {
            ToastUtil.showToast(this,"请输入问题描述");
        }
        else if(phoneEdit.getText() == null || phoneEdit.getText().toString().length() <= 0)
        {
            ToastUtil.showToast(this,"请输入手机号");
        }
        else
        {
            // The loading dialog text is set before the request goes out; the feedback type sent
            // is always 0.
            showSubmitDialog();
            PayFeedbackData requestData = new PayFeedbackData();
            requestData.objId = orderId;
            requestData.msg = descriptionEdit.getText().toString();
            requestData.phone = phoneEdit.getText().toString();
            requestData.type = 0;
            RequestManager.getInstance().sendRequest(requestData, new PayFeedCallback(this));
        }
    }

    public void showSubmitDialog()
    {
        loadingDialog.setMessage("正在发送反馈");
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Also closes the pay screen through its static hook, returning past both screens.
        PayActivity.finishActivity();
    }

    @Override
    protected void onDestroy()
    {
        // An open loading dialog is dismissed before super so its window is not leaked.
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        super.onDestroy();
    }
}
