/*
 * Shows the outcome of a purchase as one of several panels (waiting animation, failed, finished),
 * chosen by the "paystate" extra on the starting intent or on a new intent. The live activity is
 * kept in a static field from onCreate until onDestroy, so other code can switch its panel through
 * the static show and finish methods, which return false when no instance exists. For an ongoing
 * payment (state 1) it either hands the order to BoughtCourseManager (payType 1) or starts a
 * background poller (payType 2). queryOrderResult sends order-result requests, and once pollCount
 * reaches 10 it shows a dialog instead of sending one.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetOrderResultData;

public class PayingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy; the static methods below act on it only while it
	 * is non-null.
	 */
	private static PayingActivity instance = null;
	ImageView loadingView;
	LinearLayout successLayout;
	RelativeLayout failedLayout;
	RelativeLayout payingLayout;
	RelativeLayout finishLayout;
	private AnimationDrawable loadingAnimation;
	TextView successText;
	TextView successDescView;
	ImageView successImage;
	private TextView failedText;
	private LinearLayout backView;
	private TextView contactView;
	private Button finishButton;
	private Button cancelButton;
	private Button payButton;
	/**
	 * Compared against 10 in queryOrderResult; a negative value makes that method do nothing.
	 */
	int pollCount = 0;
	BaseRequest orderRequest;
	/**
	 * Panel state: 1 paying (the default), 0 waiting, -1 failed, -2 close at once; onResume uses 1
	 * to detect a return to this screen.
	 */
	private int payState;
	String orderId;
	double price;
	int payType;
	String title;
	String teacherName;
	int type;
	AlertDialog dialog;

	/**
	 * Receives message 104 from showLoadingState and is given this activity when built.
	 */
	Handler handler = new PayingHandler(this);

	public static boolean finishInstance() {
		boolean fin = false;
		if (instance != null) {
			instance.finish();
			fin = true;
		}
		return fin;
	}

	/**
	 * Sets state -1 and shows only the failed panel, hiding the back and contact links; does
	 * nothing and returns false when no activity is alive.
	 */
	public static boolean showFailedState() {
		boolean res = false;
		if (instance != null) {
			instance.payState = -1;
			instance.backView.setVisibility(View.GONE);
			instance.contactView.setVisibility(View.GONE);
			instance.failedLayout.setVisibility(View.VISIBLE);
			instance.payingLayout.setVisibility(View.GONE);
			instance.finishLayout.setVisibility(View.GONE);
			res = true;
		}
		return res;
	}

	/**
	 * Sets state 0, loads a fresh animation drawable from the application context on every call
	 * and starts it, hides the other panels, then posts message 104 to the handler.
	 */
	public static boolean showLoadingState() {
		boolean res = false;
		if (instance != null) {
			instance.payState = 0;
			instance.backView.setVisibility(View.GONE);
			instance.contactView.setVisibility(View.GONE);
			instance.payingLayout.setVisibility(View.VISIBLE);
			instance.failedLayout.setVisibility(View.GONE);
			instance.loadingView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.anim_pay_loading));
			instance.loadingAnimation = (AnimationDrawable) instance.loadingView.getDrawable();
			instance.loadingAnimation.start();
			instance.successLayout.setVisibility(View.GONE);
			instance.finishLayout.setVisibility(View.GONE);
			instance.handler.sendEmptyMessage(104);
			res = true;
		}
		return res;
	}

	/**
	 * Becomes true on the first resume in state 1; a later resume in that state shows the finish
	 * panel.
	 */
	private boolean wasPaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_pay_result);
		pageTitle = "支付结果／等待页";

		// Default for states other than 1, since only that branch reads payType from the intent.
		payType = 1;

		loadingView = (ImageView) findViewById(R.id.loading);
		successLayout = (LinearLayout) findViewById(R.id.layout_success);
		failedLayout = (RelativeLayout) findViewById(R.id.layout_failed);
		payingLayout = (RelativeLayout) findViewById(R.id.layout_paying);
		finishLayout = (RelativeLayout) findViewById(R.id.layout_finish);
		successText = (TextView) findViewById(R.id.text_success);
		successDescView = (TextView) findViewById(R.id.text_success_desc);
		successImage = (ImageView) findViewById(R.id.image_success);
		backView = (LinearLayout) findViewById(R.id.back);
		backView.setOnClickListener(new PayBackClickListener(this));

		contactView = (TextView) findViewById(R.id.contact);
		contactView.setOnClickListener(new ContactClickListener(this));

		failedText = (TextView) findViewById(R.id.failed_text);
		finishButton = (Button) findViewById(R.id.finish);

		cancelButton = (Button) findViewById(R.id.cancle);
		payButton = (Button) findViewById(R.id.pay);
		payButton.setOnClickListener(this);

		finishButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		final Intent intent = getIntent();
		// A missing extra means state 1, the paying branch. Example: paystate -1 skips every order
		// extra and shows the failed panel.
		payState = intent.getIntExtra("paystate", 1);
		findViewById(R.id.study).setOnClickListener(this);

		if (payState == 0) {
			PayingActivity.showLoadingState();
		} else if (payState == -1) {
			PayingActivity.showFailedState();
		} else if (payState == -2) {
			finish();
		} else if (payState == 1) {
			String orderJson = intent.getStringExtra("json");
			String payingKey = intent.getStringExtra("key");
			orderId = intent.getStringExtra("orderId");
			payType = intent.getIntExtra("payType", 1);
			title = intent.getStringExtra("title");
			teacherName = intent.getStringExtra("teacherName");
			price = intent.getDoubleExtra("price", 0);
			type = intent.getIntExtra("type", 1);

			// A payType other than 1 or 2 starts no loading and no polling.
			if (payType == 1) {
				BoughtCourseManager.getInstance().loadBoughtCourse(orderJson, payingKey, this);
			} else if (payType == 2) {
				startPolling(orderJson, payingKey);
			}
		}
	}

	/**
	 * Left empty so the back key does nothing; the screen closes only through its buttons, a -2
	 * state or finishInstance.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * The paying key is stored with BoughtCourseManager before the poller runs on its own thread,
	 * off the UI thread.
	 */
	private void startPolling(String orderJson, String payingKey) {
		BoughtCourseManager.getInstance().setPayingKey(payingKey);
		Runnable runnable = new PollOrderThread(this, orderJson);
		Thread thread = new Thread(runnable);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away so it is not leaked; clearing
		// instance makes later static calls return false.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
		instance = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike onCreate, only orderId and payType are refreshed here; title, teacherName, price
		// and type keep their earlier values.
		payState = intent.getIntExtra("paystate", 1);
		if (payState == 0) {
			PayingActivity.showLoadingState();
		} else if (payState == -1) {
			PayingActivity.showFailedState();
		} else if (payState == -2) {
			finish();
		} else if (payState == 1) {
			String orderJson = intent.getStringExtra("json");
			String payingKey = intent.getStringExtra("key");
			orderId = intent.getStringExtra("orderId");
			payType = intent.getIntExtra("payType", 1);
			if (payType == 1) {
				BoughtCourseManager.getInstance().loadBoughtCourse(orderJson, payingKey, this);
			} else if (payType == 2) {
				startPolling(orderJson, payingKey);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish:
			// Restarts the waiting panel, which posts message 104 again.
			showLoadingState();
			break;
		case R.id.cancle:
			// Records a Umeng analytics event before closing.
			com.umeng.analytics.MobclickAgent.onEvent(this, "Purchase_pay_cancle");
			finish();
			break;
		case R.id.pay:
			com.umeng.analytics.MobclickAgent.onEvent(this, "Purchase_pay_again");
			finish();
			break;
		case R.id.study:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Example: the first resume in state 1 only sets wasPaying; leaving and coming back makes
		// finishLayout visible. Any other state resets the flag.
		if (payState == 1) {
			if (wasPaying) {
				finishLayout.setVisibility(View.VISIBLE);
			}
			wasPaying = true;
		} else {
			wasPaying = false;
		}
	}

	final void queryOrderResult() {
		// Example: pollCount 3 shows the back and contact links and requests the result for
		// orderId, with the reply going to OrderResultCallback; pollCount 10 hides the links and
		// shows the dialog, reusing it if it was already built.
		if (pollCount >= 0) {
			if (pollCount == 10) {
				backView.setVisibility(View.GONE);
				contactView.setVisibility(View.GONE);
				if (dialog == null) {
					showUnconfirmedDialog();
				} else {
					dialog.show();
				}
			} else {
				backView.setVisibility(View.VISIBLE);
				contactView.setVisibility(View.VISIBLE);
				GetOrderResultData orderResultData = new GetOrderResultData();
				orderResultData.orderId = orderId;
				orderRequest = RequestManager.getInstance().getOrderResult(orderResultData, new OrderResultCallback(this));
			}
		}
	}

	/**
	 * Builds a non-cancelable two-button dialog (keep waiting / contact support) and keeps it in
	 * dialog so queryOrderResult can show it again. The custom layout is set after show(), and the
	 * width comes from the dialog_width dimension.
	 */
	private void showUnconfirmedDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
		TextView messageView = (TextView) layout.findViewById(R.id.message);
		((TextView) layout.findViewById(R.id.sure)).setText("继续等待");
		((TextView) layout.findViewById(R.id.cancle)).setText("联系客服");
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		layout.findViewById(R.id.sure).setOnClickListener(new SureClickListener(this));
		layout.findViewById(R.id.cancle).setOnClickListener(new CancelDialogClickListener(this));
		dialog.setContentView(layout);
		messageView.setText("暂时无法确认支付结果，联系客服反馈此问题。");
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
		dialogWindow.setAttributes(lp);
	}
}
