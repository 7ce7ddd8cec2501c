/*
 * Shows one gift-share record. It loads the record for the "shareId" intent extra, fills the
 * header, cover, quote, expiry and recipient list from it, and lets the user go back or start
 * another share. onPopupDismissed sends the request, stores the returned record in shareRecord,
 * and posts 101 on success or 102 with an error text to the inherited handler. cancelTasks renders
 * shareRecord through onFinish and then, after layout, sizes the no-share placeholder to fill the
 * space under the header. showFooterFail sets the empty view to state 4, and retries from the
 * empty view go back through onPopupDismissed.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GiveShareDetailAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGiveShareRecordDetailData;
import com.welrovex.jdxk.net.data.GetGiveShareRecordListData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;
import com.welrovex.jdxk.widget.viewpager.CustomListView;

import java.util.Arrays;

public class GiveShareDetailActivity extends RefreshListPage implements View.OnClickListener {
    private LinearLayout titleLeftView, shareCountLayout, topRootLayout;
    private RoundedImageView liveCoverView;
    private ImageView albumCoverView;
    private TextView shareTimeView, objNameView, shareLanguageView, continueShareButton, shareEndTimeView, noShareView, haveShareCountView;
    private CustomListView shareListView;
    /**
     * Record returned by the detail request; it is null until the first successful response, and
     * onFinish draws nothing while it is null.
     */
    private GetGiveShareRecordListData.GiveShareRecordListData.DataBean shareRecord;
    private EmptyView emptyView;
    private GiveShareDetailAdapter recordAdapter;
    private BaseRequest<BaseResponseData> detailRequest;
    private GetGiveShareRecordDetailData shareDetailData;
    private long shareId;
    private ScrollView rootScrollView;
    /**
     * Height left below the status bar and the 45dp title area; it is computed once in onCreate
     * and used to size noShareView.
     */
    private int contentHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give_share_detail);
        // A missing extra yields -1, which is still sent as the request id.
        shareId = getIntent().getLongExtra("shareId", -1);
        titleLeftView = (LinearLayout)findViewById(R.id.title_left);
        shareCountLayout = (LinearLayout)findViewById(R.id.agsd_ll_share_count);
        topRootLayout = (LinearLayout)findViewById(R.id.agsd_ll_top_root);
        shareTimeView = (TextView)findViewById(R.id.agsd_tv_share_time);
        objNameView = (TextView)findViewById(R.id.agsd_tv_objname);
        shareLanguageView = (TextView)findViewById(R.id.agsd_tv_share_language);
        continueShareButton = (TextView)findViewById(R.id.agsd_tv_continu_share);
        continueShareButton.setBackgroundDrawable(CommonUtils.createRoundedBackground("#47b3ff", 30f));
        shareEndTimeView = (TextView)findViewById(R.id.agsd_tv_share_end_time);
        noShareView = (TextView) findViewById(R.id.agsd_tv_no_share);
        haveShareCountView = (TextView) findViewById(R.id.agsd_tv_have_share_count);
        liveCoverView = (RoundedImageView)findViewById(R.id.agsd_riv_live_cover);
        albumCoverView = (ImageView)findViewById(R.id.agsd_iv_album_cover);
        shareListView = (CustomListView)findViewById(R.id.agsd_cl_share_list);
        rootScrollView = (ScrollView) findViewById(R.id.agsd_sv_root);
        // Screen height minus status bar minus 45dp; e.g. a 1920 px screen, a 60 px status bar and
        // 45dp = 135 px at density 3 give 1725 px.
        contentHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(this) - CommonUtils.dpToPx(45f);
        topRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //在布局完成后，移除监听器
                topRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        recordAdapter = new GiveShareDetailAdapter();
        shareListView.setAdapter(recordAdapter);
        // Reused request body; only its id is set, on every load.
        shareDetailData = new GetGiveShareRecordDetailData();
        emptyView = new EmptyView(this);
        // Attached to the window content root so it can cover the whole page, not just the list.
        emptyView.attachTo(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View view) {
                switch (view.getId()) {
                    // 重新加载
                    case R.id.empty_ll_refresh_layout:
                    case R.id.empty_iv_no_data_icon:
                        // Both the refresh area and the no-data icon reload the same record.
                        onPopupDismissed();
                        break;
                    default:
                        break;
                }
            }
        });
        titleLeftView.setOnClickListener(this);
        continueShareButton.setOnClickListener(this);
        // Initial load; the views stay unfilled until a response arrives.
        onPopupDismissed();
    }

    @Override
    public void cancelTasks() {
        // Views are filled first so that topRootLayout's height reflects the new content before
        // the posted measurement below.
        onFinish();
        emptyView.setState(2);
        // Posting defers the work until after the pending layout pass, so getHeight() returns the
        // laid-out header height instead of a stale or zero value.
        rootScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Reset to the top because a reload may happen after the user has scrolled.
                rootScrollView.scrollTo(0,0);
                // The placeholder fills the rest of the screen: with contentHeight 1725, a header
                // of 900 and 25dp = 75 px, it is 1725 - 900 - 75 - 1 = 749 px.
                int height = contentHeight - topRootLayout.getHeight() - CommonUtils.dpToPx(25f)-1;
                // The cast requires noShareView's parent in the layout to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noShareView.getLayoutParams();
                params.height = height;
                noShareView.setLayoutParams(params);
            }
        });

    }

    /**
     * Copies shareRecord into the views; it does nothing when no record has loaded yet.
     */
    private void onFinish(){
        if (shareRecord != null) {
            shareTimeView.setText("赠送时间" + "  " + CalendarUtils.formatTime(shareRecord.createTime, "yyyy年MM月dd日 HH:mm"));
            // Type 1 uses the square album cover and type 2 the rounded live cover; any other type
            // keeps both views at their layout visibility and loads no image.
            if (shareRecord.type == 1){ //专辑
                liveCoverView.setVisibility(View.GONE);
                albumCoverView.setVisibility(View.VISIBLE);
                try {
                    // The URL gets a width parameter matching the 100dp view; a failure here is
                    // only logged, so the remaining fields are still filled.
                    ImageFetcher3.getInstance().fetchImage(albumCoverView, BitmapUtils.addImageWidthParam(shareRecord.cover, CommonUtils.dpToPx(100f)),
                            CommonUtils.dpToPx(100f), -1, false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (shareRecord.type == 2) {//直播
                liveCoverView.setVisibility(View.VISIBLE);
                albumCoverView.setVisibility(View.GONE);
                try {
                    ImageFetcher3.getInstance().fetchImage(liveCoverView, BitmapUtils.addImageWidthParam(shareRecord.cover, CommonUtils.dpToPx(102f)),
                            CommonUtils.dpToPx(102f), -1, false);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            objNameView.setText(shareRecord.name);
            shareLanguageView.setText("赠言：" + shareRecord.quote);
            shareEndTimeView.setText("赠送有效期至: " + CalendarUtils.formatTime(shareRecord.expireDate, "yyyy年MM月dd日"));
            // The button appears only when there is a positive shareFreeId to pass on to the next
            // share.
            if (shareRecord.shareFreeId <= 0) {
                continueShareButton.setVisibility(View.GONE);
            } else {
                continueShareButton.setVisibility(View.VISIBLE);
            }

            // The list shows only when records is non-empty and count is positive; e.g. three
            // records with count 0 still show noShareView.
            if (shareRecord.records != null && shareRecord.records.length > 0 && shareRecord.count > 0) {
                shareCountLayout.setVisibility(View.VISIBLE);
                noShareView.setVisibility(View.GONE);
                haveShareCountView.setText("已赠出" + shareRecord.count + "课");
                // Clearing first keeps a reload from appending the same recipients twice.
                recordAdapter.clearItems();
                recordAdapter.addItems(Arrays.asList(shareRecord.records));
            } else {
                shareCountLayout.setVisibility(View.GONE);
                noShareView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void showFooterFail() {
        emptyView.setState(4);
    }

    private void onPopupDismissed(){
        // The empty view is put into state 3 while the request is in flight.
        emptyView.setState(3);
        shareDetailData.id = shareId;
        // An earlier request is cancelled before a new one replaces it in detailRequest.
        if (detailRequest != null) {
            detailRequest.cancelRequest();
        }
        detailRequest = ApiService.getInstance().getGiveShareRecordDetail(shareDetailData, new BaseRequest.BaseResponseListener<GetGiveShareRecordListData.GiveShareRecordListData.DataBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String desc, BaseResponse<GetGiveShareRecordListData.GiveShareRecordListData.DataBean> baseResponse) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    // The record is stored before 101 is posted, so the handler side sees the new
                    // record.
                    shareRecord = baseResponse.data;
                    handler.sendEmptyMessage(101);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    // The server text is used when non-empty, otherwise a fixed load-failure
                    // message.
                    if (desc != null && desc.length() > 0) {
                        message.obj = desc;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(detailRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.agsd_tv_continu_share:
                // Type 1 maps to "1_detail", type 2 to "5_detail" and any other type to an empty
                // string; shareRecord is read here, so a detail response must already have been
                // stored.
                String type = "";
                if (shareRecord.type == 1) {
                    type = "1_detail";
                }else if (shareRecord.type == 2){
                    type = "5_detail";
                }
                Intent intent = new Intent(this, GiveShareActivity.class);
                intent.putExtra("type", type);
                // The record itself and its shareFreeId go to GiveShareActivity along with the
                // type.
                intent.putExtra("dec_obj", shareRecord);
                intent.putExtra("shareFreeId", shareRecord.shareFreeId);
                startActivity(intent);
                break;
            default:
        }
    }

}
