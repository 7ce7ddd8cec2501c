/*
 * Shows a group's ranking of members by consecutive check-in days: a paged list under a podium for
 * the first three entries and a card with the current user's own rank, plus a share button that
 * appears only once a separate request returns a share hash. onCreate binds views and reads the
 * group from the Intent, builds the paged request state, starts the list request, then the hash
 * request. Network callbacks post numbered messages to the handler, and dispatchMessage turns them
 * into UI changes. The base class's callbacks cancelTasks, hideFooter and showFooterFail re-bind
 * the podium and push items to the adapter. The fields loadedCount, totalCount,
 * requestData.orderId and rankData carry the paging state between these steps.
 */
package com.welrovex.jdxk.activity.punch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ClockContinuousAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.ClockContinuousItem;
import com.welrovex.jdxk.bean.ClockHistorySelfInfo;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetPunchOrderData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;
import com.welrovex.jdxk.widget.background.ViewBackgroundBuilder;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.ArrayList;

public class ClockContinousTopActivity extends RefreshListPage{
    private TextView rightTitleText;
    /**
     * Read from the Intent in onPopupDismissed, -1 when absent; copied into requestData in
     * initList and into the hash request in onFinish.
     */
    private long groupId;
    private String groupName;

    private RoundImageView avatarFirst;
    private TextView nameFirst;
    private TextView continuousCountFirst;
    private TextView likeCountFirst;
    private LinearLayout rootFirst;

    private RoundImageView avatarSecond;
    private TextView nameSecond;
    private TextView continuousCountSecond;
    private TextView likeCountSecond;
    private LinearLayout rootSecond;

    private RoundImageView avatarThird;
    private TextView nameThird;
    private TextView continuousCountThird;
    private TextView likeCountThird;
    private LinearLayout rootThird;

    private ImageView emptyIcon;
    private LinearLayout loadingView;
    private LinearLayout refreshView;

    private LinearLayout selfRankRoot;
    private TextView positionText;
    private RoundedImageView selfAvatar;
    private TextView nicknameText;
    private TextView continuousCountText;

    /**
     * Pixel size of a 60dip dimension, used both as the display size and as the width parameter
     * added to every avatar URL.
     */
    private int avatarSize;

    private BaseRequest<BaseResponseData> listRequest;
    /**
     * The one list shared with the adapter; the first page of a load clears it, and later pages
     * append to it.
     */
    private ArrayList<ClockContinuousItem> items;
    private ClockContinuousAdapter adapter;
    private GetPunchOrderData requestData;
    /**
     * Response data of the most recent successful list page; its selfInfo feeds the own-rank card
     * and the isSelf flag for every click.
     */
    private GetPunchOrderData.PunchOrderData rankData;

    /**
     * Separate request for the share hash; kept so that a second onFinish call cancels the first.
     */
    private BaseRequest<BaseResponseData> hashRequest;
    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "打卡排行榜页";
        pendingState = 1;
        setContentView(R.layout.activity_clock_continous_top);
        // Order matters: onPopupDismissed sets groupId before initList copies it into requestData,
        // and initList must create requestData before loadList sends it.
        onPopupDismissed();
        initList();
        loadList();
        onFinish();
    }

    private void onFinish(){
        if(hashRequest != null){
            hashRequest.cancelRequest();
        }
        // A fresh request object carrying only groupId, so it is independent of the list's paging
        // cursor.
        GetPunchOrderData getPunchOrderData = new GetPunchOrderData();
        getPunchOrderData.groupId = groupId;
        hashRequest = ApiService.getInstance().getPunchOrder(getPunchOrderData, new BaseRequest.BaseResponseListener<GetPunchOrderData.PunchOrderData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int result, String error, BaseResponse<GetPunchOrderData.PunchOrderData> response) {
                if (result == BaseResponse.RESPONSE_CODE_OK) {
                    // The hash is not handled on this callback; it is posted as message 1012 so
                    // dispatchMessage can show the share button.
                    String hash = response.data.hash;
                    Message message = handler.obtainMessage();
                    message.obj = hash;
                    message.what = 1012;
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(hashRequest);
    }

    private void onPopupDismissed(){
        // Both extras are read here because initList and onFinish need groupId, and the share
        // dialog needs groupName.
        groupId = getIntent().getLongExtra("groupId", -1);
        groupName = getIntent().getStringExtra("groupName");
        ((TextView)findViewById(R.id.title_text)).setText("连续打卡排行榜");
        rightTitleText = (TextView) findViewById(R.id.title_right);
        rightTitleText.setText("晒榜单");
        rightTitleText.setVisibility(View.INVISIBLE);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initViews();
        addFooter();
        // An empty footer view as tall as the index_list_padding dimension, added after the base
        // footer to leave space at the bottom of the list.
        View v = new View(this);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(v);

        refreshView = (LinearLayout)findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the failure view restarts at the first page; requestData already
                // exists by the time this click can fire because initList runs right after this
                // method.
                requestData.orderId = 0;
                loadingView.setVisibility(View.VISIBLE);;
                if(listRequest != null){
                    listRequest.doGetMore(requestData);
                }
                else {
                    loadList();
                }
            }
        });

        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);
        avatarFirst = (RoundImageView)findViewById(R.id.avatar1);
        avatarSecond = (RoundImageView)findViewById(R.id.avatar2);
        avatarThird = (RoundImageView)findViewById(R.id.avatar3);
        nameFirst = (TextView)findViewById(R.id.name1);
        nameSecond = (TextView)findViewById(R.id.name2);
        nameThird = (TextView)findViewById(R.id.name3);
        continuousCountFirst = (TextView)findViewById(R.id.continuouscount1);
        continuousCountSecond = (TextView)findViewById(R.id.continuouscount2);
        continuousCountThird = (TextView)findViewById(R.id.continuouscount3);
        likeCountFirst = (TextView)findViewById(R.id.likecount1);
        likeCountSecond = (TextView)findViewById(R.id.likecount2);
        likeCountThird = (TextView)findViewById(R.id.likecount3);
        rootFirst = (LinearLayout)findViewById(R.id.ll_root1);
        rootSecond = (LinearLayout)findViewById(R.id.ll_root2);
        rootThird = (LinearLayout)findViewById(R.id.ll_root3);
        selfRankRoot = (LinearLayout)findViewById(R.id.ll_self_rank_root);

        // White background with a 3dp shadow and 5dp rounded corners for the own-rank card.
        ViewBackgroundBuilder.Builder.of(selfRankRoot).setBackgroundColor(Color.parseColor("#ffffff"))
                .setShadowColor(Color.parseColor("#25000000"))
                .setShadowRadius(CommonUtils.dpToPx(3.0F))
                .setCornerRadius((float) CommonUtils.dpToPx(5.0F))
                .build();

        positionText = (TextView)findViewById(R.id.position);
        selfAvatar = (RoundedImageView)findViewById(R.id.avatar);
        nicknameText = (TextView)findViewById(R.id.nickname);
        continuousCountText = (TextView)findViewById(R.id.text_continus_count);

    }

    private void initList(){
        avatarSize = (int)getResources().getDimension(R.dimen.size_60dip);
        items = new ArrayList<ClockContinuousItem>();
        adapter = new ClockContinuousAdapter(this, items);
        requestData = new GetPunchOrderData();
        // Pages hold 10 entries; orderId 0 means "from the start", and it is later replaced by the
        // last received item's orderId as a cursor.
        requestData.pageSize = 10;
        requestData.orderId = 0;
        requestData.groupId = groupId;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks arrive with header rows counted in; subtracting them and checking against
                // adapter.getCount() ignores headers and footers.
                position -= listView.getHeaderViewsCount();
                if(position >= 0 && position < adapter.getCount()){
                    ClockContinuousItem item = (ClockContinuousItem)adapter.getItem(position);
                    // rankData is set whenever items exist, because items are only filled inside a
                    // successful response that first stores rankData.
                    openPunchHistory(item, rankData.selfInfo);
                }
            }
        });
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Resetting both counters makes the next response count as page 0, so it clears the old
        // items and re-binds the podium.
        loadedCount = 0;
        totalCount = 0;
        requestData.orderId = 0;
        if(listRequest != null){
            listRequest.doGetMore(requestData);
        }
        else{
            loadList();
        }
    }

    /**
     * Builds the single listRequest whose listener handles every later page; other methods only
     * call loadList when listRequest is still null.
     */
    private synchronized void loadList(){
        listRequest = ApiService.getInstance().getPunchOrder(requestData, new BaseRequest.BaseResponseListener<GetPunchOrderData.PunchOrderData>(){
            @Override
            public void onResponse(BaseRequestData baseRequestData, int result, String error, BaseResponse<GetPunchOrderData.PunchOrderData> response) {
                if(result == BaseResponse.RESPONSE_CODE_OK){
                    rankData = response.data;
                    // loadedCount becomes the index of the page just received: after a reset, the
                    // first response gives loadedCount 0 and totalCount 1, and the next gives 1
                    // and 2.
                    loadedCount = totalCount;
                    totalCount++;
                    // Only page 0 replaces the list; later pages append to what is shown.
                    if(loadedCount == 0) {
                        items.clear();
                    }

                    if(response.data.list != null && response.data.list.length > 0){
                        for(ClockContinuousItem item : response.data.list){
                            items.add(item);

                            // Ends as the orderId of the last item in this page, e.g. 57 after ten
                            // items, so the next doGetMore starts after that entry.
                            requestData.orderId = item.orderId;
                        }
                        handler.sendEmptyMessage(101);
                    }
                    else{
                        // A successful but empty page posts 105 instead of 101; the base class
                        // decides what each code means for the footer.
                        handler.sendEmptyMessage(105);
                    }
                }
                else{
                    // Failure posts 102 with the server's error text, which dispatchMessage shows
                    // as a toast.
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    message.obj = error;
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(listRequest);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // requestData keeps the orderId cursor from the last page, so the existing request is
        // handed the next-page parameters.
        if(listRequest != null){
            listRequest.doGetMore(requestData);
        }
        else{
            loadList();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // Retries the existing request as it stands rather than building a new one.
        if(listRequest != null){
            listRequest.retry();
        }
        else{
            loadList();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // Each of the three callbacks re-binds the podium and the adapter; bindTopThree itself
        // does nothing unless the latest response was page 0.
        bindTopThree();
        adapter.setItems(items);
        emptyIcon.setVisibility(View.INVISIBLE);
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        bindTopThree();
        adapter.setItems(items);
        refreshView.setVisibility(View.GONE);
        // Empty state: with no items after loading ends, the empty icon is shown and the retry
        // view stays hidden.
        if(items == null || items.size() <= 0){
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Runs for every list message, but not the share-hash message, before the base class
        // handles it.
        if (msg.what != 1012) {
            // Every list message ends the loading state before the base class handles it; 1012
            // comes from the hash request and must not touch the list views.
            loadingView.setVisibility(View.INVISIBLE);
            emptyIcon.setVisibility(View.INVISIBLE);
        }
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102: {
                showToast((String) msg.obj, false);
                break;
            }
            // share hash loaded: enable sharing the rank list
            case 1012 :
                final String hash = (String)msg.obj;
                // With a null or empty hash the share button stays invisible, as set in
                // onPopupDismissed.
                if(hash != null && hash.length() > 0){
                    rightTitleText.setVisibility(View.VISIBLE);
                    rightTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareDialog = new ShareDialog(ClockContinousTopActivity.this, 12, "http://img3.cdn.example/lADOWkcaX8yWzJY_150_150.jpg", groupName + "连续打卡排行榜", groupId);
                            shareDialog.setShareHash(hash);
                            shareDialog.showDialog();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        bindTopThree();
        adapter.setItems(items);
        emptyIcon.setVisibility(View.INVISIBLE);
        // With items already shown, a failed page only affects the footer; the full retry view
        // appears only when the list is empty.
        if(items != null && items.size() > 0) {
            refreshView.setVisibility(View.GONE);
        }
        else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }

    private void bindTopThree(){
        // Binding happens only on page 0 and only when selfInfo is present; if selfInfo is null,
        // the podium and own-rank card keep their previous contents.
        if(loadedCount == 0 && rankData != null && items.size() > 0 && rankData.selfInfo != null){

            if(items.size()>0){
                final ClockContinuousItem item = items.get(0);
                // Each avatar load is wrapped so that a failure while building the URL or fetching
                // does not stop the names, counts and click handlers from being set.
                try{
                    ImageFetcher3.getInstance().fetchImage(avatarFirst, BitmapUtils.addImageWidthParam(item.avatar, avatarSize), avatarSize, R.drawable.avatar_default, false);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                rootFirst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPunchHistory(item, rankData.selfInfo);
                    }
                });
                nameFirst.setText(item.nickname);
                continuousCountFirst.setText("连续打卡：" + item.punchContinuousCount + "天");
                likeCountFirst.setText(item.punchLikeCount +"赞");
            }
            // With fewer than three items, the unused podium slots are left as they were.
            if(items.size()>1){
                final ClockContinuousItem item = items.get(1);
                try{
                    ImageFetcher3.getInstance().fetchImage(avatarSecond, BitmapUtils.addImageWidthParam(item.avatar, avatarSize), avatarSize, R.drawable.avatar_default, false);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                rootSecond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPunchHistory(item, rankData.selfInfo);
                    }
                });
                nameSecond.setText(item.nickname);
                continuousCountSecond.setText("连续打卡：" + item.punchContinuousCount + "天");
                likeCountSecond.setText(item.punchLikeCount +"赞");
            }
            if(items.size()>2){
                final ClockContinuousItem item = items.get(2);
                try{
                    ImageFetcher3.getInstance().fetchImage(avatarThird, BitmapUtils.addImageWidthParam(item.avatar, avatarSize), avatarSize, R.drawable.avatar_default, false);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                rootThird.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPunchHistory(item, rankData.selfInfo);
                    }
                });
                nameThird.setText(item.nickname);
                continuousCountThird.setText("连续打卡：" + item.punchContinuousCount + "天");
                likeCountThird.setText(item.punchLikeCount +"赞");
            }

            // The own-rank card is bound from selfInfo even when the user is not among the first
            // three items.
            try{
                ImageFetcher3.getInstance().fetchImage(selfAvatar, BitmapUtils.addImageWidthParam(rankData.selfInfo.avatar, avatarSize), avatarSize, R.drawable.avatar_default, false);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Concatenating with an empty string turns the number into text, so setText does not
            // treat it as a resource id.
            positionText.setText(rankData.selfInfo.order+"");
            nicknameText.setText(rankData.selfInfo.nickname);
            continuousCountText.setText("连续打卡：" + rankData.selfInfo.punchContinuousCount);
            selfRankRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPunchHistory(rankData.selfInfo, rankData.selfInfo);
                }
            });
        }
    }

    /**
     * Accepts either a list item or the self info because both open the same history screen with
     * group, user and an isSelf flag; any other object is ignored.
     */
    private void openPunchHistory(Object obj, ClockHistorySelfInfo selfInfo){
        if(obj instanceof ClockContinuousItem){
            ClockContinuousItem item = (ClockContinuousItem)obj;
            Intent intent = new Intent(this, MemberPunchHistoryActivity.class);
            intent.putExtra("groupId", item.groupId);
            intent.putExtra("studentId", item.userId);
            // A null selfInfo yields isSelf false instead of failing.
            intent.putExtra("isSelf", selfInfo != null && item.userId == selfInfo.userId);
            startActivity(intent);
        }
        else if(obj instanceof ClockHistorySelfInfo) {
            ClockHistorySelfInfo info = (ClockHistorySelfInfo) obj;
            Intent intent = new Intent(this, MemberPunchHistoryActivity.class);
            intent.putExtra("groupId", info.groupId);
            intent.putExtra("studentId", info.userId);
            // From the own-rank card the same selfInfo is passed as both arguments, so isSelf is
            // true there.
            intent.putExtra("isSelf", info.userId == selfInfo.userId);
            startActivity(intent);
        }
    }
}
