/*
 * Shows the trial lessons of one package, plus a buy or subscribe button whose action depends on
 * the package's status, its price and whether it was bought. onCreate reads these from intent
 * extras, wires the views, registers a purchase broadcast receiver and starts the first request. A
 * successful response is flattened into album title rows, each followed by its courses, and then
 * message 105 is posted to the inherited handler; a failure posts 102 with a message. hideFooter
 * fills the adapter and refreshes the button through onFinish. onFinish stores the button's mode
 * in its tag, and onClick reads that tag.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.SearchResultAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.SearchListTitle;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetTryStudyData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;

import java.util.ArrayList;

public class TryStudyActivity extends RefreshListPage implements View.OnClickListener{
	private TextView titleText,buyButton;
	private LinearLayout backLayout;
	private EmptyView emptyView;
	private SearchResultAdapter adapter;
	private BuyReceiver buyReceiver;
	/**
	 * Mixed rows: a SearchListTitle for each album, then that album's Course objects. It stays
	 * null until a response with albums arrives, and a later response with no albums leaves the
	 * previous list in place.
	 */
	private ArrayList<Object> tryStudyItems;
	private long packageId;
	private GetTryStudyData tryStudyData;
	private BaseRequest<BaseResponseData> pendingRequest;
	private int status;
	private boolean hasBought;
	private float salePrice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_study);
        Intent intent = getIntent();
    	// The defaults apply when an extra is absent; status 1 is the state that disables the
    	// button as ended.
    	packageId = intent.getLongExtra("packageId", -1L);
    	status = intent.getIntExtra("status", 1);
    	hasBought = intent.getBooleanExtra("hasBought", false);
    	salePrice = intent.getFloatExtra("salePrice", 0f);
        titleText = (TextView) findViewById(R.id.tv_title_text);
        buyButton = (TextView) findViewById(R.id.ats_tv_study_buy);
        backLayout = (LinearLayout) findViewById(R.id.title_left);
        titleText.setText("试学课");
        initViews();
        addFooter();
        backLayout.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        adapter = new SearchResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter positions exclude list headers. For example, with one header, clicked
				// position 3 maps to adapter index 2, and the bounds check ignores clicks on
				// headers or the footer.
				int index = position - listView.getHeaderViewsCount();
				if (index < 0 || index >= adapter.getCount())
					return;
				Object obj = adapter.getItem(index);
				int type = adapter.getItemViewType(index);
				// View type 1 marks an album title row; every other non-null row is cast to Course
				// and opened.
				if (obj != null && type != 1) {
					Course course = (Course) obj;
	                LoadingCourseActivity.start(TryStudyActivity.this, course.id, 0, course.updateTime, false);
				}
			}
		});
        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        // The empty view's refresh area reloads through the same request path as
                        // the first load.
                        onPopupDismissed();
                        break;
                }
            }
        });
        // The receiver is registered here and unregistered in onDestroy, so it only updates the
        // button while the activity exists.
        if (buyReceiver == null) {
        	buyReceiver = new BuyReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.buynewpackage");
        registerReceiver(buyReceiver, filter);
        tryStudyData = new GetTryStudyData();
        onPopupDismissed();
    }
    
	// Button tag: 0 = paid subscription, 1 = free subscription, 2 = view purchased
	private void onFinish() {
		// Status 1 takes precedence over hasBought, so an ended activity stays disabled even after
		// a purchase broadcast.
		if (status == 1) {
			buyButton.setEnabled(false);
			buyButton.setBackgroundColor(Color.parseColor("#CCCCCC"));
			buyButton.setText("活动已结束");
		} else if (!hasBought){
			buyButton.setEnabled(true);
			buyButton.setBackgroundColor(Color.parseColor("#FF7600"));
			if (salePrice > 0f) {
				buyButton.setTag(0);
				// salePrice is given in cents
				buyButton.setText("￥" + CommonUtils.formatPrice((double) (salePrice / 100.0F)) + " 立即订阅");
			} else {
				buyButton.setTag(1);
				buyButton.setText("立即订阅");
			}
		} else {
			buyButton.setEnabled(true);
			buyButton.setTag(2);
			buyButton.setBackgroundColor(Color.parseColor("#47B3FF"));
			buyButton.setText("查看已购");
		}
	}
	
    private void onPopupDismissed() {
    	emptyView.setState(3);
    	// Sets the package id on each call, so a retry sends the same id as the first load.
    	tryStudyData.id = packageId;
        // Cancels any earlier request, so only the latest response fills tryStudyItems.
        if (pendingRequest != null)
        	pendingRequest.cancelRequest();
        pendingRequest = ApiService.getInstance().getTryStudy(tryStudyData,
        		new BaseRequest.BaseResponseListener<GetTryStudyData.TryStudyData>() {
					@Override
					public void onResponse(BaseRequestData requestData,
							int errcode, String errmsg,
							BaseResponse<GetTryStudyData.TryStudyData> response) {
						if (errcode == 0) {
							Album[] albums = response.data.albumList;
							if (albums != null && albums.length > 0) {
								// Builds a fresh list, so rows from an earlier response are
								// replaced rather than appended.
								tryStudyItems = new ArrayList<Object>();
								for (int i = 0; i < albums.length; i++) {
									Album album = albums[i];
									SearchListTitle title = new SearchListTitle();
									title.title = album.author + " · " + album.name;
									title.viewCount = album.viewCount;
									tryStudyItems.add(title);
									Course[] courses = album.courseList;
									if (courses != null && courses.length > 0) {
										for (int j = 0; j < courses.length; j++) {
											Course course = courses[j];
											tryStudyItems.add(course);
										}
									}
								}
							}
							// Sent on every success, including an empty album list, so the page
							// shows whatever tryStudyItems currently holds.
							handler.sendEmptyMessage(105);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 102;
							// A null or empty server message falls back to a generic load-failure
							// text.
							if (errmsg != null && errmsg.length() > 0) {
								msg.obj = errmsg;
							} else {
								msg.obj = "加载失败";
							}
							handler.sendMessage(msg);
						}
					}
		});
        addRequest(pendingRequest);
    }

	@Override
    public void hideFooter() {
        super.hideFooter();
        // Clearing first keeps rows from being duplicated when the load is retried. onFinish runs
        // after the rows are added, so the button's tag is set once data has loaded.
        adapter.clearItems();
        if (tryStudyItems != null && tryStudyItems.size() > 0)
        	adapter.addItems(tryStudyItems);
        onFinish();
        emptyView.setState(2);
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        emptyView.setState(4);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (buyReceiver != null)
			unregisterReceiver(buyReceiver);
	}
	
    @Override
	protected boolean isRefreshEnabled() {
		// Pull-to-refresh is off, so the empty view's retry is the only way to reload.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.ats_tv_study_buy:
			// The tag comes from onFinish: 0 opens payment with type 8, 1 starts a free join
			// dialog, 2 returns to MainActivity flagged as coming from this page.
			int type = (Integer) v.getTag();
			if (type == 0) {
				Intent intent = new Intent(this, PayActivity.class);
				intent.putExtra("id", packageId);
				intent.putExtra("type", 8);
				startActivity(intent);
			} else if (type == 1) {
				// Sets the pay order key from the package id before the dialog is shown, for
				// example "p_42" for package 42.
				PayManager.getInstance().setPayOrderKey("p_" + packageId);
				new GroupJoinDialog(this).show(packageId, 8);
			} else if (type == 2) {
				Intent intent = new Intent(this,MainActivity.class);
				intent.putExtra("fromTryStudy", 1);
				startActivity(intent);
			}
			break;
		}
	}
	
	private class BuyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.welrovex.jdxk.buynewpackage".equals(intent.getAction())) {
				// Receivers registered on a context run on the main thread, so updating the button
				// here directly is fine. Unless status is 1, the button switches to view-purchased
				// mode.
				hasBought = true;
				onFinish();
			}
		}
	}
}
