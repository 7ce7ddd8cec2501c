/*
 * Shows one live course's detail page and routes the user into its chat room, free sign-up or
 * payment. loadDetail fetches the detail and caches member count and price in LiveListManager.
 * refreshViews then fills the header, status badge, recommendations and description, and records
 * the current state as an Integer tag on the bottom button. onBottomButtonClick switches on that
 * tag to choose the action. A broadcast receiver, edit results from MineLiveEditActivity and
 * onResume all re-run refreshViews. The static instance and detailResult fields expose the page's
 * current data to other classes.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.LiveRecommendAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.live.LiveChatActivity;
import com.welrovex.jdxk.activity.live.MineLiveEditActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;
import com.welrovex.jdxk.widget.viewpager.CustomListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDetailActivity extends RefreshListPage implements View.OnClickListener {
    /**
     * Set in onCreate and again in onResume, so it points at whichever detail page was created or
     * resumed most recently. It is cleared in onDestroy only if it still points at the page being
     * destroyed. The description views are built with this static instance as their Context.
     */
    private static LiveDetailActivity instance;

    /**
     * Returns the detail result that refreshViews last stored in the static detailResult field. It
     * is null until some detail page has rendered loaded data, and it still holds the last value
     * after that page is destroyed.
     */
    public static GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean cancelRequests() {
        return LiveDetailActivity.detailResult;
    }

    /**
     * Returns the descStr of the live page instance, or an empty string when no page is alive. It
     * reads detailData directly, so it expects the detail to have loaded.
     */
    public static String onFinish() {
        if (instance != null) {
            return LiveDetailActivity.instance.detailData.pubLiveDetailResult.descStr;
        }
        return "";
    }

    /**
     * Taken from the "liveId" extra and -1 when it is absent. Every request, share, pay, chat and
     * join call uses this id.
     */
    private long            liveId;
    /**
     * Request payload reused for every load and reload. Its groupId is reset from liveId on each
     * call to loadDetail.
     */
    private GetLiveDetailData detailRequestData;
    /**
     * Holds the in-flight detail request so a new load can cancel the previous one before
     * starting.
     */
    private BaseRequest<BaseResponseData> detailRequest;
    private EmptyView       emptyView;
    private LinearLayout    titleLeftView, descLayout, startRemindLayout, descContainer, giveOneLayout, teacherBottomLayout;
    private LinearLayout    signSuccessLayout;
    private LinearLayout    liveVirtualLayout;
    private TextView        titleView, teacherNameView, timeView, priceView, memberCountView, categoryView, studyStatusView;
    private TextView        complainView, teacherEditView, teacherGotoButton, remindButton;
    private TextView        bottomButton, startRemindButton, giveOneButton;
    private RoundedImageView avatarView;
    private ImageView       studyIconView, shareView;
    private RelativeLayout  startStudyLayout;
    private LiveRecommendAdapter liveAdapter;
    private CustomListView  relatedListView;
    private ScrollView      scrollView;
    /**
     * Latest server response. It is patched locally by applyMembership and onActivityResult, so it
     * can differ from the server until the next reload.
     */
    private GetLiveDetailData.LiveDetailData detailData;
    /**
     * Price of the course as last rendered; the cached GroupInfo2 value wins over the server
     * value. It is divided by 100 for display. A value of 0 or less is treated as free, both for
     * the button states and for the sign-success dialog.
     */
    private float           price;

    private LiveReceiver    receiver;
    private ShareDialog     shareDialog;
    /**
     * True when the page was opened with the "jump" extra. It turns on the automatic bottom-button
     * action in cancelTasks, and back navigation then goes to MainActivity.
     */
    private boolean         fromJump;
    /**
     * Account id expected by the jump launch, -1 when absent. cancelTasks compares it with
     * lastLoginUid.
     */
    private long            jumpUid;
    /**
     * Read from SharedPrefs group "last_login" on each refreshViews. It decides whether the
     * teacher controls show and whether a jump launch auto-enters. It is -1 when nothing is
     * stored.
     */
    private long            lastLoginUid;
    private String          lastLoginUnionId;
    /**
     * Keeps the one-to-one share exposure report to a single send per page, even though
     * refreshViews runs many times.
     */
    private boolean         shareFreeShown;
    /**
     * Guard so renderDescription builds the description views only once. onActivityResult resets
     * it after an edit so the new description is rebuilt.
     */
    private boolean         descriptionRendered;
    /**
     * Static copy of the last rendered result, returned by cancelRequests.
     */
    private static GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean detailResult;


    /**
     * Reads the launch extras, binds views and listeners, registers the receiver and empty view,
     * then starts the first load. The views must be bound before the listeners are attached, or
     * the setOnClickListener calls would hit null fields.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        setContentView(R.layout.activity_live_detail);

        liveId = getIntent().getLongExtra("liveId", -1);
        detailRequestData = new GetLiveDetailData();
        fromJump = getIntent().getBooleanExtra("jump", false);
        jumpUid = getIntent().getLongExtra("jumpUid", -1);

        onPopupDismissed();

        // The bottom button goes through ThrottledClickListener, which presumably damps rapid
        // repeat taps so a purchase or join is not started twice. It runs the tag action with
        // neither the purchase flag nor the remind flag.
        bottomButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onBottomButtonClick(false, false);
            }
        });
        complainView.setOnClickListener(this);
        teacherEditView.setOnClickListener(this);
        teacherGotoButton.setOnClickListener(this);
        shareView.setOnClickListener(this);
        startRemindButton.setOnClickListener(this);
        giveOneButton.setOnClickListener(this);
        titleLeftView.setOnClickListener(this);
        remindButton.setOnClickListener(this);

        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list can carry header views, so the raw position is shifted before indexing
                // the adapter. For example, with 1 header, position 3 maps to item 2; a header tap
                // gives a negative value and is ignored.
                int realPosition = position - relatedListView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition < liveAdapter.getCount()) {
                    GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveListBean = liveAdapter.getItem(realPosition);
                    // Each recommended course opens a new detail page on top of this one, passing
                    // that item's groupId as its liveId.
                    Intent intent = new Intent(LiveDetailActivity.this, LiveDetailActivity.class);
                    intent.putExtra("liveId", liveListBean.groupId);
                    startActivity(intent);
                }
            }
        });

        // Listens for the purchase broadcast, which marks this course as bought, and for the
        // account-switch broadcast, which reloads the page. onDestroy unregisters the receiver.
        if (receiver == null) {
            receiver = new LiveReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.buynewlive");// 购买直播课
        filter.addAction("com.welrovex.jdxk.changeuser");// 用户切换
        registerReceiver(receiver, filter);

        // Overlay over the whole content view. Tapping its refresh area retries loadDetail after a
        // failed load.
        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        loadDetail();
                        break;
                    default:
                        break;
                }
            }
        });

        loadDetail();
    }

    /**
     * Releases what onCreate and the page acquired: the broadcast receiver, any open share dialog
     * and shared media playback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (shareDialog != null) {
            shareDialog.dismiss();
        }

        MediaManager.getInstance().stopPlayback();

        // A newer detail page opened from the related list may already own the static instance.
        // Clearing it only when it matches keeps that newer page reachable.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Despite its name, this is only called from onCreate. It looks up every view, attaches the
     * recommendation adapter and sets the side padding of the description column.
     */
    private void onPopupDismissed() {
        titleView = (TextView) findViewById(R.id.ald_live_title);
        teacherNameView = (TextView) findViewById(R.id.ald_live_teachername);
        timeView = (TextView) findViewById(R.id.ald_tv_live_time);
        priceView = (TextView) findViewById(R.id.ald_tv_live_price);
        memberCountView = (TextView) findViewById(R.id.ald_tv_member_count);
        categoryView = (TextView) findViewById(R.id.ald_tv_category_name);
        studyStatusView = (TextView) findViewById(R.id.ald_tv_study_tv);
        bottomButton = (TextView) findViewById(R.id.ald_tv_bottom);
        complainView = (TextView) findViewById(R.id.ald_tv_complain);
        teacherEditView = (TextView) findViewById(R.id.ald_tv_teacher_edit);
        teacherGotoButton = (TextView) findViewById(R.id.ald_tv_teacher_goto);
        startRemindButton = (TextView) findViewById(R.id.ald_tv_start_remind);
        giveOneButton = (TextView) findViewById(R.id.aa_tv_give_one);
        remindButton = (TextView) findViewById(R.id.ald_tv_live_remind);
        // Gives the remind button a rounded green background built in code, with a 30f radius,
        // instead of one from a drawable resource.
        remindButton.setBackgroundDrawable(CommonUtils.createRoundedBackground("#00cc00", 30f));
        avatarView = (RoundedImageView) findViewById(R.id.clli_riv_avatar);
        startStudyLayout = (RelativeLayout) findViewById(R.id.ald_tv_start_study);
        studyIconView = (ImageView) findViewById(R.id.ald_iv_study_iv);
        shareView = (ImageView) findViewById(R.id.ald_iv_live_share);
        relatedListView = (CustomListView) findViewById(R.id.ald_cl_relative);
        signSuccessLayout = (LinearLayout) findViewById(R.id.ald_ll_sign_success);
        titleLeftView = (LinearLayout) findViewById(R.id.title_left);
        liveVirtualLayout = (LinearLayout) findViewById(R.id.ald_ll_live_virtual);
        teacherBottomLayout = (LinearLayout) findViewById(R.id.ald_ll_teacher_bottom);
        descContainer = (LinearLayout) findViewById(R.id.ald_ll_live_dec);
        startRemindLayout = (LinearLayout) findViewById(R.id.ald_ll_startremind_bottom);
        giveOneLayout = (LinearLayout) findViewById(R.id.ald_ll_give_one_root);
        scrollView = (ScrollView) findViewById(R.id.ald_sll_scroot);

        liveAdapter = new LiveRecommendAdapter();
        relatedListView.setAdapter(liveAdapter);

        descLayout = (LinearLayout) findViewById(R.id.ald_ll_des_layout);

        int[] wh = CommonUtils.getScreenSizeFromApp();
        // Each side gets 7.35% of the first entry of the screen-size array. For example, 1080 *
        // 0.147 = 158.76, halved to 79.38, then truncated to 79 px on the left and right.
        int parentPadding = (int) (wh[0] * 0.14700001F / 2f);
        descLayout.setPadding(parentPadding, descLayout.getPaddingTop(), parentPadding, descLayout.getPaddingBottom());
    }

    /**
     * Starts a fresh detail request for liveId. Any earlier request is cancelled first, so only
     * the newest response writes detailData. Results go to the inherited handler as message 101 on
     * success and 102 with an error text on failure.
     */
    private void loadDetail() {
        // Puts the overlay into state 3 before the request goes out. cancelTasks later sets state
        // 2 and showFooterFail sets state 4.
        emptyView.setState(3);
        detailRequestData.groupId = liveId;
        if (detailRequest != null) {
            detailRequest.cancelRequest();
        }
        detailRequest = ApiService.getInstance().getLiveDetail(detailRequestData, new BaseRequest.BaseResponseListener<GetLiveDetailData.LiveDetailData>() {

            @Override
            public void onResponse(BaseRequestData reqData, int errorType, String errorMessage, BaseResponse<GetLiveDetailData.LiveDetailData> response) {
                if (errorType == BaseResponse.RESPONSE_CODE_OK) {
                    detailData = response.data;
                    // Member count and price are written into the shared LiveListManager cache.
                    // Later refreshes read that cache first, so local changes from applyMembership
                    // and onActivityResult survive a redraw.
                    if (detailData != null && detailData.pubLiveDetailResult != null) {
                        LiveListManager.GroupInfo2 info = new LiveListManager.GroupInfo2();
                        info.memberCount = detailData.pubLiveDetailResult.memberCount;
                        info.price = detailData.pubLiveDetailResult.price;
                        LiveListManager.getInstance().putGroupInfo(detailData.pubLiveDetailResult.groupId, info);
                        // Related courses are cached too, so detail pages opened from the
                        // recommendation list can reuse their entries.
                        GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] related = detailData.pubLiveDetailResult.relatedPubLiveList;
                        if (related != null && related.length > 0) {
                            LiveListManager.getInstance().cacheGroupInfos(Arrays.asList(related));
                        }
                        // Message 101 is sent only when a usable detail arrived. A successful
                        // response with no detail result sends no message.
                        handler.sendEmptyMessage(101);
                    }
                } else {
                    // When the server gives no message, the failure message falls back to the
                    // fixed text "加载失败".
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    if (errorMessage != null && errorMessage.length() > 0) {
                        msg.obj = errorMessage;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(detailRequest);
    }

    /**
     * Override of the base page that renders the loaded detail. It also handles a jump launch,
     * sets the overlay to state 2 and scrolls back to the top.
     */
    @Override
    public void cancelTasks() {
        // Must run first, because it reads lastLoginUid and lastLoginUnionId from preferences, and
        // the jump check below depends on them.
        refreshViews();

        // Runs only for a jump launch with a logged-in user and a jumpUid. If the stored uid
        // equals jumpUid, the bottom button's current action runs at once. Otherwise, if no WeChat
        // union id is stored, a dialog tells the user the accounts differ. If a union id is
        // stored, nothing happens.
        if (fromJump && AppConfig.getInstance().isLoggedIn() && jumpUid != -1) {
            if (lastLoginUid == jumpUid) {
                onBottomButtonClick(false, false);
            } else if (TextUtils.isEmpty(lastLoginUnionId)) {
                CommonUtils.showReloginDialog(this, "您当前已经使用手机号登录示例应用，与微信直播间中收听直播的账号不同，您可以使用微信登录将账号切换到同一个账号。");
            }
        }

        emptyView.setState(2);

        // The scroll is posted so it runs after the new content has been laid out. Scrolling at
        // once would act on the old layout height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Redraws the whole page from detailData. Member count and price come from the LiveListManager
     * cache when it has an entry. The bottom button gets its text, color, visibility and an
     * Integer tag from 1 to 10, chosen by price, live state, membership and the 10-minute window.
     * The creator or an admin then get teacher controls instead. Nothing happens until a detail
     * result exists.
     */
    private void refreshViews() {
        if (detailData != null && detailData.pubLiveDetailResult != null) {
            LiveDetailActivity.detailResult = this.detailData.pubLiveDetailResult;
            LiveListManager.GroupInfo2 info = LiveListManager.getInstance().getGroupInfo(detailData.pubLiveDetailResult.groupId);
            // The uid is read from preferences on every refresh, so an account switch is picked up
            // without restarting the page.
            lastLoginUid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
            lastLoginUnionId = SharedPrefs.getInstance().getString("last_login", "wxUnionId", "");

            // Failures while loading the cover image are caught and printed, so a bad cover URL
            // does not stop the rest of the page from rendering. The URL gets a 60dp width
            // parameter to match the avatar size.
            try {
                ImageFetcher.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(detailData.pubLiveDetailResult.cover, CommonUtils.dpToPx(60)), CommonUtils.dpToPx(60), -1, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            titleView.setText(detailData.pubLiveDetailResult.name);
            teacherNameView.setText("主讲：" + detailData.pubLiveDetailResult.teacherName);
            // Shows month, day and start time, then only the end's hour and minute. For example
            // "03月05日 20:00-21:30".
            timeView.setText("时间：" + CalendarUtils.formatTime(detailData.pubLiveDetailResult.startTime, "MM月dd日 HH:mm") + "-" + CalendarUtils.formatTime(detailData.pubLiveDetailResult.endTime, "HH:mm"));
            AppLogger.log("???===="+CalendarUtils.formatTime(detailData.pubLiveDetailResult.endTime, "MM月dd日 HH:mm"));
            // The cached count wins over the server's, so the +1 from applyMembership shows
            // without reloading.
            int memberCount = info == null ? detailData.pubLiveDetailResult.memberCount : info.memberCount;
            memberCountView.setText("· " + memberCount + "人已报名");
            categoryView.setText(detailData.pubLiveDetailResult.categoryName);
            // Live type 1 hides the complaint link but keeps its space in the layout (INVISIBLE,
            // not GONE).
            complainView.setVisibility(detailData.pubLiveDetailResult.type == 1 ? View.INVISIBLE : View.VISIBLE);

            // The give-one offer shows only when a share-free id exists (greater than 0) and the
            // user is neither a member nor a buyer. applyMembership sets shareFreeId to -1 so the
            // offer disappears after joining.
            if (detailData.pubLiveDetailResult.shareFreeId > 0 && detailData.pubLiveDetailResult.isMember != 1 && detailData.pubLiveDetailResult.isBought != 1) {
                giveOneLayout.setVisibility(View.VISIBLE);
                if (!shareFreeShown) {
                    ActionReporter.getInstance().reportOne2OneShow(this, detailData.pubLiveDetailResult.groupId, "live");
                    shareFreeShown = true;
                }
            } else {
                giveOneLayout.setVisibility(View.GONE);
            }

            // Updates the status badge as a side effect and returns the state string. The price
            // branches below compare it against "live_end" and "live_ing".
            String liveState = updateStudyStatus();

            // Builds the description only on the first successful refresh, or again after an edit
            // resets the guard.
            renderDescription();

            // The adapter is cleared and refilled each refresh, so repeated refreshes do not
            // duplicate the recommended items.
            List<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> recommendList = detailData.pubLiveDetailResult.relatedPubLiveList == null ? null : Arrays.asList(detailData.pubLiveDetailResult.relatedPubLiveList);
            if (recommendList != null && recommendList.size() >= 0) {
                liveAdapter.clearItems();
                liveAdapter.addItems(recommendList);
            }

            price = info == null ? detailData.pubLiveDetailResult.price : info.price;
            // Free branch, tags 1 to 5: ended gives 1 (replay), running gives 2 (enter), not
            // started gives 3 (signed up) or 4 (sign up), then possibly 5.
            if (price <= 0) {
                priceView.setText("价格：免费");

                if ("live_end".equalsIgnoreCase(liveState)) {
                    signSuccessLayout.setVisibility(View.GONE);
                    startRemindLayout.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.VISIBLE);
                    bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                    bottomButton.setText("查看直播回放");
                    // This tag is the only link between this rendering and onBottomButtonClick. A
                    // new state must be set here and handled there under the same number.
                    bottomButton.setTag(1);
                } else if ("live_ing".equalsIgnoreCase(liveState)) {
                    signSuccessLayout.setVisibility(View.GONE);
                    startRemindLayout.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.VISIBLE);
                    bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                    bottomButton.setText("立即进入");
                    bottomButton.setTag(2);
                } else {
                    // Before the start, a member or buyer sees a grey button with the start date
                    // and tag 3. Everyone else gets a sign-up button with tag 4.
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        signSuccessLayout.setVisibility(View.VISIBLE);
                        bottomButton.setVisibility(View.VISIBLE);
                        bottomButton.setBackgroundColor(Color.parseColor("#cccccc"));
                        bottomButton.setText(CalendarUtils.formatTime(detailData.pubLiveDetailResult.startTime, "MM月dd日") + " 可进入");
                        bottomButton.setTag(3);
                    } else {
                        signSuccessLayout.setVisibility(View.GONE);
                        startRemindLayout.setVisibility(View.GONE);
                        bottomButton.setVisibility(View.VISIBLE);
                        bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                        bottomButton.setText("立即报名");
                        bottomButton.setTag(4);
                    }
                    // 免费，开课离现在小于10min
                    if ((detailData.pubLiveDetailResult.startTime - System.currentTimeMillis()) <= 600000L) {
                        // This overrides tag 3 or 4 when the start is at most 600000 ms (10
                        // minutes) away. For example, a start 9 minutes ahead gives 540000 and tag
                        // 5. A start 11 minutes ahead gives 660000 and keeps 3 or 4. The remind
                        // bar is also hidden here, even for a member.
                        startRemindLayout.setVisibility(View.GONE);
                        bottomButton.setVisibility(View.VISIBLE);
                        bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                        bottomButton.setText("立即进入");
                        bottomButton.setTag(5);
                    }
                }
            } else {
                // Paid branch, tags 6 to 10. The stored price is divided by 100 before formatting,
                // so 1990 becomes 19.9, shown as "￥19.90" if the helper pads to two places.
                // Non-members see the price inside the button text in orange.
                priceView.setText("价格: ￥" + CommonUtils.formatTwoDecimals((double) (price / 100.0F)));

                if ("live_end".equalsIgnoreCase(liveState)) {
                    signSuccessLayout.setVisibility(View.GONE);
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                        bottomButton.setText("查看直播回放");
                    } else {
                        bottomButton.setBackgroundColor(Color.parseColor("#FF7600"));
                        bottomButton.setText("￥" + CommonUtils.formatTwoDecimals((double) (price / 100.0F)) + "  查看直播回放");
                    }
                    startRemindLayout.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.VISIBLE);
                    // Tag 6 is used for both members and non-members. onBottomButtonClick
                    // re-checks membership to choose between the replay and payment.
                    bottomButton.setTag(6);
                } else if ("live_ing".equalsIgnoreCase(liveState)) {
                    signSuccessLayout.setVisibility(View.GONE);
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                        bottomButton.setText("立即进入");
                    } else {
                        bottomButton.setBackgroundColor(Color.parseColor("#FF7600"));
                        bottomButton.setText("￥" + CommonUtils.formatTwoDecimals((double) (price / 100.0F)) + "  立即进入");
                    }
                    startRemindLayout.setVisibility(View.GONE);
                    bottomButton.setVisibility(View.VISIBLE);
                    bottomButton.setTag(7);
                } else {
                    // Paid and not started: a member or buyer gets tag 8 and the grey date button.
                    // Others get the priced sign-up button with tag 9.
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        signSuccessLayout.setVisibility(View.VISIBLE);
                        bottomButton.setVisibility(View.VISIBLE);
                        bottomButton.setBackgroundColor(Color.parseColor("#cccccc"));
                        bottomButton.setText(CalendarUtils.formatTime(detailData.pubLiveDetailResult.startTime, "MM月dd日") + " 可进入");
                        bottomButton.setTag(8);
                    } else {
                        startRemindLayout.setVisibility(View.GONE);
                        bottomButton.setVisibility(View.VISIBLE);
                        signSuccessLayout.setVisibility(View.GONE);
                        bottomButton.setBackgroundColor(Color.parseColor("#FF7600"));
                        bottomButton.setText("￥" + CommonUtils.formatTwoDecimals((double) (price / 100.0F)) + "  立即报名");
                        bottomButton.setTag(9);
                    }
                    // 开课离现在小于10min
                    if ((detailData.pubLiveDetailResult.startTime - System.currentTimeMillis()) <= 600000L) {
                        // Within 10 minutes of start, tag 10 replaces 8 or 9. Members get the blue
                        // enter button and non-members the priced enter button.
                        if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                            bottomButton.setBackgroundColor(Color.parseColor("#47B3FF"));
                            bottomButton.setText("立即进入");
                        } else {
                            bottomButton.setBackgroundColor(Color.parseColor("#FF7600"));
                            bottomButton.setText("￥" + CommonUtils.formatTwoDecimals((double) (price / 100.0F)) + "  立即进入");
                        }
                        startRemindLayout.setVisibility(View.GONE);
                        bottomButton.setVisibility(View.VISIBLE);
                        bottomButton.setTag(10);
                    }
                }
            }

            // Teacher view: the creator, or a uid listed in adminIdList (compared as a string),
            // gets the teacher bar. In that case every learner button is hidden, though the bottom
            // button keeps its tag. Others see the purchase-promotion layout only when they are
            // neither members nor buyers.
            List<String> adminList = Arrays.asList(detailData.pubLiveDetailResult.adminIdList);
            if (detailData.pubLiveDetailResult.creatorId != lastLoginUid && !adminList.contains(String.valueOf(lastLoginUid))) {
                teacherBottomLayout.setVisibility(View.GONE);
                if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                    liveVirtualLayout.setVisibility(View.GONE);
                } else {
                    liveVirtualLayout.setVisibility(View.VISIBLE);
                }
            } else {
                teacherBottomLayout.setVisibility(View.VISIBLE);
                liveVirtualLayout.setVisibility(View.GONE);
                signSuccessLayout.setVisibility(View.GONE);
                bottomButton.setVisibility(View.GONE);
                startRemindLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parses the description JSON array and builds one view per element, in order, inside
     * descLayout. Spacer views go at the top and bottom. Any parse failure hides the description
     * container instead.
     */
    private void renderDescription() {
        // The guard also needs a live static instance, because every built view uses it as its
        // Context.
        if (detailData != null && detailData.pubLiveDetailResult != null && !descriptionRendered && instance != null) {
            JSONArray descArray;
            try {
                // A description that is not a JSON array, including null or an empty string, ends
                // up as null and takes the hide branch below.
                descArray = new JSONArray(detailData.pubLiveDetailResult.description);
            } catch (JSONException e) {
                descArray = null;
                e.printStackTrace();
            }
            if (descArray != null && descArray.length() > 0) {
                descContainer.setVisibility(View.VISIBLE);
                // Old children are cleared before a rebuild, such as after an edit.
                if (descLayout.getChildCount() > 0) {
                    descLayout.removeAllViews();
                }
                View topPaddingView = new View(instance);
                FrameLayout.LayoutParams topPaddingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) instance.getResources().getDimension(R.dimen.scrollview_vertical_margin));
                descLayout.addView(topPaddingView, topPaddingParams);
                try {
                    // Each element is handled in its own try block, so one element with a missing
                    // "type" or bad fields is skipped. Any other exception stops the loop at the
                    // outer catch, but the bottom spacer is still added and the description is
                    // still marked rendered.
                    for (int index = 0; index < descArray.length(); index++) {
                        try {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The child count already includes the top spacer added above.
                            int nextIndex = descLayout.getChildCount();
                            params.topMargin = nextIndex == 0 ? 0 : (int) instance.getResources().getDimension(R.dimen.layout_topmargin);
                            JSONObject obj = descArray.optJSONObject(index);
                            // Supported types are title, star, image, voice, text, rectangle,
                            // circle, dialog and group. Any other type adds no view.
                            String type = obj.getString("type");
                            if (type.equals("title")) {
                                TitleView v = ComponentFactory.createTitleView(instance, obj);
                                if (v != null) {
                                    v.setLayoutParams(params);
                                    descLayout.addView(v, params);
                                }
                            } else if (type.equals("star")) {
                                RatingBar rb = ComponentFactory.createRatingBar(instance, obj);
                                if (rb != null) {
                                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    descLayout.addView(rb, params);
                                }
                            } else if (type.equals("image")) {
                                // The image view is stretched to the full column width after the
                                // factory builds it.
                                PhotoItemView m = ComponentFactory.createImageView(instance, obj, android.R.attr.mode, -100,
                                        -1, null);
                                if (m != null) {
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    m.setLayoutParams(params);
                                    descLayout.addView(m);
                                }
                            } else if (type.equals("voice")) {
                                MediaCompoentView mediaView = ComponentFactory.createMediaView(instance, obj, -1);
                                if (mediaView != null) {
                                    mediaView.setLayoutParams(params);
                                    descLayout.addView(mediaView);
                                    // The voice view is also stored on descLayout under
                                    // R.id.voice_tag. With several voice elements, only the last
                                    // one built remains reachable through that tag.
                                    descLayout.setTag(R.id.voice_tag, mediaView);
                                }
                            } else if (type.equals("text")) {
                                try {
                                    // A "text" element holds a "data" array, and each entry
                                    // becomes its own left-aligned rich text view with side
                                    // margins of chat_loading_width.
                                    JSONArray dataArray = obj.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject o = dataArray.getJSONObject(i);
                                        RichTextView tv = ComponentFactory.createLeftRichText(instance, o);
                                        if (tv != null) {
                                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            // Before the first line of a text block that follows
                                            // other content, a spacer of
                                            // scrollview_vertical_margin height separates it from
                                            // what came before.
                                            if (i == 0 && nextIndex > 0) {
                                                View dummyView = new View(instance);
                                                FrameLayout.LayoutParams dummyLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) instance.getResources().getDimension(R.dimen.scrollview_vertical_margin));
                                                dummyView.setLayoutParams(dummyLp);
                                                descLayout.addView(dummyView, dummyLp);
                                            }
                                            lp.leftMargin = (int) instance.getResources().getDimension(R.dimen.chat_loading_width);
                                            lp.rightMargin = (int) instance.getResources().getDimension(R.dimen.chat_loading_width);
                                            tv.setLayoutParams(lp);
                                            descLayout.addView(tv, lp);

                                            // Between consecutive lines, the gap is 0.8 times the
                                            // average of this line's multiplier and the next
                                            // line's measured size. For example, 30 and 40 average
                                            // to 35, giving a 28 px gap. When the next size is 0
                                            // or less, only this line's 30 is used, giving 24 px.
                                            if (i != dataArray.length() - 1) {
                                                JSONObject nextObj = dataArray.getJSONObject(i + 1);
                                                float nodeSize = ComponentFactory.measureFontSize(nextObj);
                                                float textSize = nodeSize > 0 ? (tv.getMultiplier() + nodeSize) / 2f : tv.getMultiplier();
                                                View dummyView = new View(instance);
                                                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (textSize * 0.8F));
                                                dummyView.setLayoutParams(lp);
                                                descLayout.addView(dummyView, lp);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // If any entry of the text block fails, an empty centered rich
                                    // text view with the same side margins is added in its place.
                                    // Lines already added before the failure stay.
                                    ArrayList<Text> spanfirst = new ArrayList<Text>();
                                    RichTextView m = new RichTextView(instance, spanfirst, com.bluejamesbond.text.b.c_2.CENTER);
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    int marginTop = nextIndex == 0 ? 0 : (int) instance.getResources().getDimension(R.dimen.layout_topmargin);
                                    lp.topMargin = marginTop;
                                    lp.leftMargin = (int) instance.getResources().getDimension(R.dimen.chat_loading_width);
                                    lp.rightMargin = (int) instance.getResources().getDimension(R.dimen.chat_loading_width);
                                    descLayout.addView(m, lp);
                                }
                            } else if (type.equals("rectangle")) {
                                try {
                                    String text = null;
                                    try {
                                        text = obj.getString("text_align");
                                    } catch (JSONException e) {
                                    }
                                    // A missing or empty "text_align" falls back to "center". A
                                    // missing "text" throws and is caught just below, so the
                                    // rectangle is skipped.
                                    text = (text == null || text.length() <= 0) ? "center" : text;
                                    View v = ComponentFactory.createTextView(instance, obj.getString("text"), text);
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    v.setLayoutParams(params);
                                    descLayout.addView(v);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (type.equals("circle")) {
                                View m = ComponentFactory.createCircleTextView(instance, obj.getString("text"));
                                m.setLayoutParams(params);
                                descLayout.addView(m);
                            } else if (type.equals("dialog")) {
                                ChatView m = ComponentFactory.createMessageView(instance, obj, -1, -1);
                                if (m != null) {
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    m.setLayoutParams(params);
                                    descLayout.addView(m);
                                }
                            } else if (type.equals("group")) {
                                GroupItemView g = ComponentFactory.createGroupView(instance, obj);
                                if (g != null) {
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    g.setLayoutParams(params);
                                    descLayout.addView(g);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The bottom spacer mirrors the top one, and the flag set next stops later
                // refreshes from rebuilding the views.
                View bottomPaddingView = new View(instance);
                FrameLayout.LayoutParams bottomPaddingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) instance.getResources().getDimension(R.dimen.scrollview_vertical_margin));
                descLayout.addView(bottomPaddingView, bottomPaddingParams);
                descriptionRendered = true;
            } else {
                // An empty or unparsable description hides the whole description block, and the
                // flag stays false.
                descContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pauses the shared MediaManager so a description voice clip does not keep playing while the
     * page is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaManager.getInstance().pause();
    }

    /**
     * Returns the state from CalendarUtils.getLiveState for the start and end times and styles the
     * status badge to match. It returns "" when no detail has loaded. For a state other than ended
     * or running, "即将开始" is shown as is; any other text, presumably a time, gets " 开始上课" appended.
     */
    private String updateStudyStatus() {
        String liveState = "";
        if (detailData != null && detailData.pubLiveDetailResult != null) {
            liveState = CalendarUtils.getLiveState(detailData.pubLiveDetailResult.startTime, detailData.pubLiveDetailResult.endTime);
            if ("live_end".equalsIgnoreCase(liveState)) {
                studyIconView.setVisibility(View.GONE);
                startStudyLayout.setBackgroundResource(R.drawable.ald_tv_bg_end);
                studyStatusView.setTextColor(Color.parseColor("#9B9B9B"));
                studyStatusView.setText("直播已结束");
            } else if ("live_ing".equalsIgnoreCase(liveState)) {
                studyIconView.setVisibility(View.VISIBLE);
                startStudyLayout.setBackgroundResource(R.drawable.ald_tv_bg_ing);
                studyStatusView.setTextColor(Color.parseColor("#0096FF"));
                studyStatusView.setText("直播中");
            } else {
                studyIconView.setVisibility(View.GONE);
                startStudyLayout.setBackgroundResource(R.drawable.ald_tv_bg_nostart);
                studyStatusView.setTextColor(Color.parseColor("#0096FF"));
                if ("即将开始".equalsIgnoreCase(liveState)) {
                    studyStatusView.setText(liveState);
                } else {
                    studyStatusView.setText(liveState + " 开始上课");
                }
            }
        }
        return liveState;
    }

    /**
     * Marks the current user as joined, without a server round trip. Both isMember and isBought
     * take the same value, the give-one offer is removed, and the cached member count goes up by
     * 1. The view is then redrawn. The groupId is only used for the cache lookup; detailData is
     * patched whatever id is passed.
     */
    private void applyMembership(int isMember, long groupId) {
        detailData.pubLiveDetailResult.isMember = isMember;
        detailData.pubLiveDetailResult.isBought = isMember;
        detailData.pubLiveDetailResult.shareFreeId = -1;
        LiveListManager.GroupInfo2 info = LiveListManager.getInstance().getGroupInfo(groupId);
        if (info != null) {
            // The increment only happens when a cache entry exists for groupId. With no entry, the
            // page keeps showing the server count.
            info.memberCount = info.memberCount + 1;
            LiveListManager.getInstance().putGroupInfo(groupId, info);
        }
        // Redrawing recomputes the bottom button tag. That is why the purchase receiver can call
        // onBottomButtonClick right after and get the joined-state action.
        refreshViews();
    }

    /**
     * Reclaims the static instance and redraws, so the time-based states (10-minute window,
     * running, ended) update when the user comes back. Before the first load this does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        refreshViews();
    }

    /**
     * Failure path from the base page: the overlay switches to state 4, which carries the refresh
     * area that onCreate wired to loadDetail.
     */
    @Override
    public void showFooterFail() {
        emptyView.setState(4);
    }

    @Override
    public void hideFooter() {
        emptyView.setState(2);
    }

    /**
     * Handles every tap except the bottom button and the related list. Most branches read
     * detailData.pubLiveDetailResult directly and so expect a loaded detail.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logged-in users open the give-one share screen with the detail object and
            // shareFreeId. Others are sent to LoginFirstActivity. The click is reported in both
            // cases.
            case R.id.aa_tv_give_one:
                if (AppConfig.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, GiveShareActivity.class);
                    intent.putExtra("type", "5");
                    intent.putExtra("dec_obj", detailData);
                    intent.putExtra("shareFreeId", detailData.pubLiveDetailResult.shareFreeId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, LoginFirstActivity.class);
                    startActivity(intent);
                }
                ActionReporter.getInstance().reportOne2OneClick(this, detailData.pubLiveDetailResult.groupId, "live");
                break;
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.ald_iv_live_share:
                // Sharing is skipped until the detail has loaded. The dialog is kept in a field so
                // onDestroy can dismiss it.
                if (detailData != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("type", "detail");
                    MobclickAgent.onEvent(LiveDetailActivity.this, "Live_share", map);
                    shareDialog = new ShareDialog(LiveDetailActivity.this, 7, detailData.pubLiveDetailResult.cover, detailData.pubLiveDetailResult.name, liveId);
                    shareDialog.setTeacherName(detailData.pubLiveDetailResult.teacherName);
                    shareDialog.showDialog();
                }
                break;
            case R.id.ald_tv_live_remind:
                // The remind button runs the current tag action with showStartRemind set. It only
                // does something for tags 3 and 8, where it opens StartRemindActivity.
                onBottomButtonClick(false, true);
                break;
            case R.id.ald_tv_complain:
                Intent intent = new Intent(this, LiveComplainActivity.class);
                intent.putExtra("liveListBean", detailData.pubLiveDetailResult);
                startActivity(intent);
                break;
            case R.id.ald_tv_teacher_edit:
                // Request code 101 brings the edited name, end time, price and description back
                // through onActivityResult.
                MineLiveEditActivity.start(this, detailData.pubLiveDetailResult, 101);
                break;
            case R.id.ald_tv_teacher_goto:
                LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                break;
            default:
                break;
        }
    }

    /**
     * A jump launch has no app screen underneath. MainActivity is therefore started in a new
     * cleared task before this page finishes, so back lands on the main screen instead of leaving
     * the app.
     */
    @Override
    public void onBackPressed() {
        if (fromJump) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Runs the action for the state that refreshViews stored as the button's tag. Entering a live
     * room updates membership first when the user bought the course but is not yet a member.
     * buySuccess makes tags 3 and 8 show the sign-up success dialog for free courses.
     * showStartRemind makes them open the reminder screen. With no tag, nothing happens.
     */
    private void onBottomButtonClick(boolean buySuccess, boolean showStartRemind) {
        Object value = bottomButton.getTag();
        if (value != null) {
            // The tag is always an Integer from refreshViews. The default branch covers any other
            // number.
            switch ((Integer) value) {
                case 1: // 免费直播已结束
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        // A buyer who is not yet a member is promoted first. applyMembership
                        // redraws the page, then the chat room opens with the event type "review".
                        if (detailData.pubLiveDetailResult.isBought == 1 && detailData.pubLiveDetailResult.isMember == 0) {
                            applyMembership(1, liveId);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "review");
                        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_enter", map);
                        LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                    } else { // 免费和没有报名
                        enrollFree();
                    }
                    break;
                case 2: // 免费直播进行中
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        if (detailData.pubLiveDetailResult.isBought == 1 && detailData.pubLiveDetailResult.isMember == 0) {
                            applyMembership(1, liveId);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "live");
                        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_enter", map);
                        LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                    } else { // 免费和没有报名
                        enrollFree();
                    }
                    break;
                case 3: // 未开课, 有报名
                    // Only reached from the purchase receiver. The success dialog shows only for
                    // free courses (price 0 or less). For paid courses nothing more happens here.
                    if (buySuccess) { // 已报名, 报名成功
                        if (price <= 0) {
                            showSignSuccessDialog();
                        }
                    } else {
                        // Opens the reminder screen and reports the source "detail". For tags 3
                        // and 8, showStartRemind is the only way to get an action.
                        if (showStartRemind) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("source", "detail");
                            MobclickAgent.onEvent(LiveDetailActivity.this, "Live_remind", map);
                            Intent intent = new Intent(LiveDetailActivity.this, StartRemindActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
                case 4: // 免费和没有报名
                    enrollFree();
                    break;
                case 5: // 免费直播提前10min内进入 （不显示开始提醒）
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        if (detailData.pubLiveDetailResult.isBought == 1 && detailData.pubLiveDetailResult.isMember == 0) {
                            applyMembership(1, liveId);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "prepare");
                        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_enter", map);
                        LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                    } else { // 免费和没有报名
                        enrollFree();
                    }
                    break;
                case 6: // 开课以后（结束）
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        if (detailData.pubLiveDetailResult.isBought == 1 && detailData.pubLiveDetailResult.isMember == 0) {
                            applyMembership(1, liveId);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "review");
                        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_enter", map);
                        LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                    } else {
                        // Paid courses whose user has not bought go to payment instead of the
                        // room.
                        goToPay();
                    }
                    break;
                case 7: // 开课以后（进行中）
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        if (detailData.pubLiveDetailResult.isBought == 1 && detailData.pubLiveDetailResult.isMember == 0) {
                            applyMembership(1, liveId);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "live");
                        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_enter", map);
                        LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                    } else {
                        goToPay();
                    }
                    break;
                case 8: // 开课以前（已付款）
                    if (buySuccess) { // 已报名, 报名成功
                        if (price <= 0) {
                            showSignSuccessDialog();
                        }
                    } else {
                        if (showStartRemind) {

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("source", "detail");
                            MobclickAgent.onEvent(LiveDetailActivity.this, "Live_remind", map);
                            Intent intent = new Intent(LiveDetailActivity.this, StartRemindActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
                case 9: // 付款
                    // Tag 9 is only set for non-members, so payment starts with no membership
                    // check.
                    goToPay();
                    break;
                case 10: // 付费提前10min进入(同上)
                    if (detailData.pubLiveDetailResult.isMember == 1 || detailData.pubLiveDetailResult.isBought == 1) {
                        if (detailData.pubLiveDetailResult.isBought == 1 && detailData.pubLiveDetailResult.isMember == 0) {
                            applyMembership(1, liveId);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "prepare");
                        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_enter", map);
                        LiveChatActivity.start(LiveDetailActivity.this, liveId, 0);
                    } else {
                        goToPay();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only request 101, the teacher edit, is handled. The returned fields overwrite the local
     * detail; the page is redrawn and scrolled to the top without reloading from the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    String name = data.getStringExtra("name");
                    long endTime = data.getLongExtra("endTime", -1);
                    long price = data.getIntExtra("price", 0);
                    String desc = data.getStringExtra("desc");
                    Log.e("result", name + " " + endTime + " " + price + " " + desc);
                    detailData.pubLiveDetailResult.name = name;
                    detailData.pubLiveDetailResult.endTime = endTime;
                    detailData.pubLiveDetailResult.price = price;
                    // The cached price has to be updated too, because refreshViews prefers the
                    // cache. Otherwise the old price would still show.
                    LiveListManager.GroupInfo2 info = LiveListManager.getInstance().getGroupInfo(detailData.pubLiveDetailResult.groupId);
                    if (info != null) {
                        info.price = detailData.pubLiveDetailResult.price;
                    }
                    // Resetting the guard lets renderDescription rebuild the views from the new
                    // description text.
                    descriptionRendered = false;
                    detailData.pubLiveDetailResult.description = desc;
                    refreshViews();
                    // Posted so the scroll happens after the rebuilt description is laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 0);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shown after a successful free sign-up. It states the start time and offers a start reminder.
     * Both buttons dismiss the dialog; only the remind button goes on to StartRemindActivity.
     */
    private void showSignSuccessDialog() {
        if (instance != null) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            View.OnClickListener buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    switch (v.getId()) {
                        case R.id.tv_live_start_remind:
                            HashMap<String, String> map = new HashMap<String, String>();
                            // The reported source is "popup" for free courses and "purchase"
                            // otherwise.
                            if (price <= 0) {
                                map.put("source", "popup");
                            } else {
                                map.put("source", "purchase");
                            }
                            MobclickAgent.onEvent(LiveDetailActivity.this, "Live_remind", map);
                            Intent intent = new Intent(LiveDetailActivity.this, StartRemindActivity.class);
                            startActivity(intent);
                            break;

                        default:
                            break;
                    }
                }
            };

            View v_group = View.inflate(this, R.layout.dialog_live_sign_success, null);
            TextView message = (TextView) v_group.findViewById(R.id.live_message);
            TextView cancel = (TextView) v_group.findViewById(R.id.tv_live_cancel);
            TextView start_remind = (TextView) v_group.findViewById(R.id.tv_live_start_remind);
            String start_time = CalendarUtils.formatTime(detailData.pubLiveDetailResult.startTime, "MM月dd日 HH:mm");
            message.setText("直播课将于" + start_time + "准时开始，你可以提前10分钟进入直播间。设置开课提醒，以免错过直播课哦~");
            cancel.setOnClickListener(buttonClickListener);
            start_remind.setOnClickListener(buttonClickListener);

            // The custom view and the width are applied after show(), once the dialog's window
            // exists. The width comes from R.dimen.dialog_width.
            dialog.show();
            dialog.setContentView(v_group);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) instance.getResources().getDimension(R.dimen.dialog_width);
            window.setAttributes(lp);
        }
    }

    /**
     * Reports a paid purchase attempt and opens PayActivity for this live id with type 5, using a
     * slide-in animation.
     */
    private void goToPay() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "paid");
        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_buy", map);
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("id", liveId);
        intent.putExtra("type", 5);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Reports a free sign-up, stores the pay order key, then joins through GroupJoinDialog with
     * type 5. For liveId 42 the key is "l_42". Completion is expected to come back as the purchase
     * broadcast that LiveReceiver handles.
     */
    private void enrollFree() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "free");
        MobclickAgent.onEvent(LiveDetailActivity.this, "Live_buy", map);
        PayManager.getInstance().setPayOrderKey("l_" + liveId);
        new GroupJoinDialog(LiveDetailActivity.this).joinGroup(liveId, 5);
    }

    /**
     * Inner receiver registered in onCreate. It keeps the page in sync with purchases and account
     * switches that happen elsewhere in the app.
     */
    private class LiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Acts only on a purchase for this course, and only while isMember and isBought
                // are not both 1. detailData must already be loaded for this check.
                if ("com.welrovex.jdxk.buynewlive".equals(action) && intent.getLongExtra("groupId", -1) == liveId
                        && (detailData.pubLiveDetailResult.isMember != 1 || detailData.pubLiveDetailResult.isBought != 1)) {
                    long groupId = intent.getLongExtra("groupId", -1);
                    applyMembership(1, groupId);
                    // After applyMembership the tag is usually 3 or 8 if the course has not
                    // started. buySuccess then shows the success dialog for free courses. For
                    // example, a free course two days away starts with tag 4; the broadcast turns
                    // it into tag 3, and case 3 opens showSignSuccessDialog.
                    onBottomButtonClick(true, false);
                } else if ("com.welrovex.jdxk.changeuser".equals(action)) {
                    // An account switch changes membership and teacher rights, so the detail is
                    // fetched again instead of patched.
                    loadDetail();
                }
            }
        }
    }
}
