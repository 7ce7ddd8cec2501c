/*
 * Lets the user pick one payment coupon for an item and returns the choice to the launching
 * activity as an activity result. onCreate reads the intent extras, builds the request data and
 * calls onFinish, which fetches the coupon list, pre-checks the coupon whose id equals couponId
 * and posts handler message 105. hideFooter then copies the loaded coupons into the adapter and
 * sets the empty view state. Every exit (a row tap, the unuse button, the title back area or the
 * back key) goes through onBackPressed, which stores selectedCoupon as the result before the page
 * closes.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.PayCouponAdapter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetPayCouponListData;
import com.welrovex.jdxk.widget.EmptyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCouponActivity extends RefreshListPage implements View.OnClickListener{
    private LinearLayout titleLeft;
    private TextView unuseCouponView;
    private static SelectCouponActivity currentInstance;
    private PayCouponAdapter adapter;
    private EmptyView emptyView;
    private GetPayCouponListData couponListData;
    private BaseRequest<BaseResponseData> request;
    private ArrayList<GetPayCouponListData.GivePayCouponListData.CouponResultListBean> coupons;
    private int couponType;
    private long itemId;
    private long couponId;//已选优惠券id

    /**
     * Starts the picker for a result; onCreate reads the three extras back, and any missing value
     * becomes -1.
     */
    public static void launch(Activity activity,int type,long itemId,long couponId,int requestCode){
        Intent intent = new Intent(activity,SelectCouponActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("itemId",itemId);
        intent.putExtra("couponId",couponId);
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * Coupon returned to the caller; null means no coupon, which is also what the unuse button or
     * a second tap on the checked row produces.
     */
    private GetPayCouponListData.GivePayCouponListData.CouponResultListBean selectedCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_coupon_list);
        totalCount = 1;
        loadedCount = 1;
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        unuseCouponView = (TextView)findViewById(R.id.ascl_tv_unuse_coupon);
        Intent intent = getIntent();
        couponType = intent.getIntExtra("type",-1);
        itemId = intent.getLongExtra("itemId",-1);
        couponId = intent.getLongExtra("couponId",-1);
        initViews();
        addFooter();
        adapter = new PayCouponAdapter();
        listView.setAdapter(adapter);

        // Request body is built once from the intent values and reused on every reload, including
        // one started from the empty view.
        couponListData = new GetPayCouponListData();
        couponListData.type = couponType;
        couponListData.itemId = itemId;

        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(R.id.astl_ll_root));
        emptyView.noDataStyle = 2;
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                // Tapping the refresh area or the no-data icon repeats the whole load through
                // onFinish.
                switch (v.getId()){
                    case R.id.empty_ll_refresh_layout:
                    case R.id.empty_iv_no_data_icon:
                        onFinish();
                        break;
                }
            }
        });

        titleLeft.setOnClickListener(this);
        unuseCouponView.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted so the position indexes the adapter; taps on a header
                // or the footer fall outside 0..count-1 and are ignored.
                position -= listView.getHeaderViewsCount();
                if (position>=0&&position<adapter.getCount()){
                    GetPayCouponListData.GivePayCouponListData.CouponResultListBean data = (GetPayCouponListData.GivePayCouponListData.CouponResultListBean) adapter.getItem(position);
                    List<GetPayCouponListData.GivePayCouponListData.CouponResultListBean> coupons = adapter.getList();
                    // Single-choice toggle: every other coupon is unchecked and the tapped one
                    // flips. Example: ids 5 and 7 with 7 checked; tapping 5 leaves only 5 checked
                    // and selected, while tapping 7 unchecks it and clears the selection.
                    for (GetPayCouponListData.GivePayCouponListData.CouponResultListBean item:coupons){
                        if (item.id!=data.id){
                            item.isCheck = false;
                        }else {
                            item.isCheck = !item.isCheck;
                            if (item.isCheck){
                                selectedCoupon = item;
                            }else {
                                selectedCoupon = null;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The page closes after any valid tap, so the result is whatever this loop
                    // left in selectedCoupon.
                    onBackPressed();
                }
            }
        });

        onFinish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    private void onFinish(){
        // The empty view is put in state 3 while loading, and any earlier request is cancelled
        // before a new one is sent.
        emptyView.setState(3);
        if (request!=null){
            request.cancelRequest();
        }
        request = ApiService.getInstance().getPayCouponList(couponListData, new BaseRequest.BaseResponseListener<GetPayCouponListData.GivePayCouponListData>() {
            @Override
            public void onResponse(BaseRequestData request, int error, String errMsg, BaseResponse<GetPayCouponListData.GivePayCouponListData> response) {
                if (error == 0){
                    coupons = new ArrayList<GetPayCouponListData.GivePayCouponListData.CouponResultListBean>(Arrays.asList(response.data.couponResultList));
                    if (coupons!=null&&coupons.size()>0){
                        for (GetPayCouponListData.GivePayCouponListData.CouponResultListBean data:coupons){
                            // Re-marks the coupon the caller passed in, so backing out without a
                            // tap returns it unchanged. With the default -1, nothing is marked
                            // unless a coupon carries that id.
                            if (data.id==couponId){
                                data.isCheck = true;
                                selectedCoupon = data;
                            }
                        }
                        // The empty and non-empty cases post the same message 105; hideFooter
                        // later tells them apart by the adapter size.
                        handler.sendEmptyMessage(105);
                    }else {
                        handler.sendEmptyMessage(105);
                    }
                }else if (error==-1000){
                    onBackPressed();
                }else {
                    // Other failures post message 102 with the server text, or a fixed fallback
                    // when that text is null or empty.
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    if (errMsg!=null&&errMsg.length()>0){
                        msg.obj = errMsg;
                    }else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        emptyView.setState(2);
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        emptyView.setState(4);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        // Appends the last loaded coupons, then uses state 2 when the list has rows and state 5
        // when it is empty.
        adapter.addItems(coupons);
        List<GetPayCouponListData.GivePayCouponListData.CouponResultListBean> list = adapter.getList();
        if (list != null && list.size() > 0) {
            emptyView.setState(2);
        } else {
            emptyView.setState(5);
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.ascl_tv_unuse_coupon:
                // Clearing first makes the result carry null, the same as unchecking the chosen
                // row.
                selectedCoupon = null;
                onBackPressed();
                break;
        }
    }

    private void onPopupDismissed(){
        // The result is RESULT_OK even when the coupon is null; because the bean goes in as an
        // Intent extra, its class must be Serializable or Parcelable.
        Intent intent = new Intent();
        intent.putExtra("selectedCoupon",selectedCoupon);
        setResult(Activity.RESULT_OK,intent);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the superclass closes the activity, or the caller would
        // not receive it.
        onPopupDismissed();
        super.onBackPressed();
    }
}
