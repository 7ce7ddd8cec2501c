/*
 * Shows the courses attached to one coupon as a single list grouped into sections, and opens the
 * matching detail screen when a row is tapped. onCreate wires the title bar, footer and list
 * listeners, then initData builds the request from the "couponId" extra and starts the first load
 * through cancelRequests. The response callback appends a ListSection header and its entries to
 * the shared items list, in the order the server gives in itemOrder, and then signals the page's
 * handler. The footer and loading hooks inherited from RefreshListPage push items into
 * couponAdapter and dismiss the loading dialog, and a 1001 message shows an error toast and closes
 * the screen.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CouponAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCouponCourseRequest;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.GetTryStudyEntrenceData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;

public class CouponCoursesActivity extends RefreshListPage {

    /**
     * Mixed list of ListSection headers and Album, Group, live and package entries, shared by the
     * response callback and the adapter; it is only appended to here and never cleared.
     */
    private ArrayList items;
    private CouponAdapter couponAdapter;
    private int pageIndex = 1;

    private GetCouponCourseRequest couponRequest;
    /**
     * Null until the first load; cancelRequests uses that to decide between creating the request
     * and asking for more.
     */
    private BaseRequest request;

    /**
     * Header row placed before each non-empty group of results; it matches none of the click
     * branches, so tapping a header does nothing.
     */
    public static class ListSection {
        public String title;
        public int iconRes;
        public int type; //0-合辑，1-课单，2-学习群，3-直播课
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_courses);
        onFinish();
        onPopupDismissed();
        initData();
    }

    @Override
    protected void onDestroy() {
        // The in-flight request and the dialog are released here so neither outlives the activity.
        super.onDestroy();
        if(request != null){
            request.destory();
        }
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Despite its name, this sets up the title bar, the list views and the footer; it must run
     * before initData, which uses listView.
     */
    private void onFinish(){
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initViews();
        addFooter();
        ((TextView) findViewById(R.id.title_text)).setText("优惠课程列表");
    }

    @Override
    protected boolean isRefreshEnabled(){
        return false;
    }

    private void onPopupDismissed(){
        // Returning false lets every touch reach the list's normal scrolling and click handling.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                // The row id l, not the position, is used as the adapter index; ids outside
                // 0..count-1 are ignored so getItem is never called out of range.
                if (l < 0 || l >= couponAdapter.getCount()) {
                    return;
                }
                Object object = couponAdapter.getItem((int) l);
                // Each entry type opens its own screen under its own extra key; a live entry
                // passes its groupId as "liveId".
                if (object instanceof Album) {
                    Intent album = new Intent(CouponCoursesActivity.this, AlbumActivity.class);
                    album.putExtra("albumId", ((Album) object).id);
                    CouponCoursesActivity.this.startActivity(album);
                } else if (object instanceof Group) {
                    Intent group = new Intent(CouponCoursesActivity.this, GroupActivity.class);
                    group.putExtra("groupId", ((Group) object).id);
                    CouponCoursesActivity.this.startActivity(group);
                } else if (object instanceof GetLiveRecommedListData.LiveRecommedListData.LiveListBean) {
                    Intent it = new Intent(CouponCoursesActivity.this, LiveDetailActivity.class);
                    it.putExtra("liveId", ((GetLiveRecommedListData.LiveRecommedListData.LiveListBean) object).groupId);
                    CouponCoursesActivity.this.startActivity(it);
                } else if (object instanceof GetTryStudyEntrenceData.TryStudyEntrenceData) {
                    Intent intent = new Intent(CouponCoursesActivity.this, TryStudyEntrenceActivity.class);
                    intent.putExtra("packageId", ((GetTryStudyEntrenceData.TryStudyEntrenceData) object).id);
                    CouponCoursesActivity.this.startActivity(intent);
                }
            }
        });
    }

    private void initData(){
        couponRequest = new GetCouponCourseRequest();
        // -1 is sent when the caller gave no "couponId" extra.
        couponRequest.couponId = getIntent().getLongExtra("couponId", -1);
        items = new ArrayList();
        couponAdapter = new CouponAdapter(this, items);
        listView.setAdapter(couponAdapter);

        // Despite its name, this call sends the first request.
        cancelRequests();
    }

    /**
     * Loads or continues the coupon course list; onLoadMore, showLoading and onRefresh all route
     * through here as well.
     */
    public void cancelRequests() {
        if(request != null) {
            request.cancelRequest();
        }
        // The first call creates the request with its response listener; later calls reuse that
        // request through doGetMore with the same couponRequest.
        if(request == null){
            request = ApiService.getInstance().getCouponCourses(couponRequest, new BaseRequest.BaseResponseListener<GetCouponCourseRequest.CouponListResponse>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int type, String errorInfo,
                                       BaseResponse<GetCouponCourseRequest.CouponListResponse> response) {
                    if(type == BaseResponse.RESPONSE_CODE_OK){
                        // The server decides the section order, for example itemOrder {1, 0} with
                        // an empty packageResults gives a "课单" header and its albums, and no "合辑"
                        // section at all.
                        Integer[] itemOrder = response.data.itemOrder;
                        for (int o : itemOrder) {
                            if (o == 0) { //合辑
                                // A section is added only when its array is non-null and
                                // non-empty, so a header is never shown without rows under it.
                                if(response.data.packageResults != null && response.data.packageResults.length>0) {
                                    ListSection pack = new ListSection();
                                    pack.title = "合辑";
                                    pack.type = 0;
                                    pack.iconRes = R.drawable.islt_package;
                                    items.add(pack);

                                    for (GetTryStudyEntrenceData.TryStudyEntrenceData tys : response.data.packageResults) {
                                        items.add(tys);
                                    }
                                }

                            } else if (o == 1) { //课单
                                if(response.data.pubAlbumResults != null && response.data.pubAlbumResults.length>0) {
                                    ListSection album = new ListSection();
                                    album.title = "课单";
                                    album.type = 1;
                                    album.iconRes = R.drawable.islt_abulm;
                                    items.add(album);
                                    for (Album albumData : response.data.pubAlbumResults) {
                                        items.add(albumData);
                                    }
                                }

                            } else if (o == 2) { //学习群
                                if(response.data.pubGroups != null && response.data.pubGroups.length>0) {
                                    ListSection group = new ListSection();
                                    group.title = "学习群";
                                    group.type = 2;
                                    group.iconRes = R.drawable.islt_group;
                                    items.add(group);
                                    for (Group groupData : response.data.pubGroups) {
                                        items.add(groupData);
                                    }
                                }

                            } else if (o == 3) { //直播课
                                if(response.data.pubLiveResults != null && response.data.pubLiveResults.length>0) {
                                    ListSection live = new ListSection();
                                    live.title = "直播课";
                                    live.type = 3;
                                    live.iconRes = R.drawable.islt_live;
                                    items.add(live);
                                    for (GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveData : response.data.pubLiveResults) {
                                        items.add(liveData);
                                    }
                                }
                            }

                        }
                        // This code is left to the base page's handling, since dispatchMessage
                        // here acts only on 1001.
                        handler.sendEmptyMessage(105);

                    }else if(type == 1){
                        Message msg = handler.obtainMessage();
                        msg.what = 1001;
                        msg.obj = errorInfo != null && errorInfo.length() > 0 ? errorInfo : "加载失败";
                        handler.sendMessage(msg);

                    }else{
                        Message msg = handler.obtainMessage();
                        msg.what = 102;
                        msg.obj = errorInfo != null && errorInfo.length() > 0 ? errorInfo : "加载失败";
                        handler.sendMessage(msg);
                    }
                }
            });
        }else{
            request.doGetMore(couponRequest);
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // The adapter is refreshed only once something has been loaded, so an empty result leaves
        // it as it was.
        if (items.size() > 0) {
            couponAdapter.setItems(items);
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (items.size() > 0) {
            couponAdapter.setItems(items);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        cancelRequests();
    }

    @Override
    public void showLoading() {
        super.showLoading();
        cancelRequests();
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Unlike cancelTasks and hideFooter, this pushes items even when the list is empty.
        couponAdapter.setItems(items);
    }

    @Override
    protected void onRefresh(){
        super.onRefresh();
        cancelRequests();
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base page handles the message first; this adds the fatal-error case on top.
        super.dispatchMessage(msg);
        if(msg.what == 1001){
            ToastHelper.showToast(this, (String) msg.obj);
            // The 800 ms delay gives the toast time to appear before the activity closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 800);
        }
    }

}
