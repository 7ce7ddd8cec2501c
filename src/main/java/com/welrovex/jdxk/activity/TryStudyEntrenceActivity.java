/*
 * Shows a package detail screen for the id in the "packageId" extra. onCreate wires views and
 * listeners, registers a purchase broadcast receiver and calls onFinish, which requests the
 * package. The response callback stores detailData, flattens the package's teacher, album, group,
 * live, course and private album arrays into items, and posts a message to the inherited handler.
 * The hideFooter and showFooterFail overrides switch the empty view and bind the header, list and
 * buy button from detailData. updateBuyButton derives the bottom bar from status, hasBought and
 * prices, and runs again when the purchase broadcast arrives; onDestroy unregisters the receiver
 * and releases audio and video.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.SearchAllAdapter2;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.SearchListTitle;
import com.welrovex.jdxk.bean.Teacher;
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
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.GetTryStudyEntrenceData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.DynamicImageView;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.welrovex.jdxk.widget.video.JdxkVideoView;
import com.bluejamesbond.text.b.c_2;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryStudyEntrenceActivity extends RefreshListPage implements View.OnClickListener {
    /**
     * Set to view mode 1 and bound to the list view; onPopupDismissed hands it the same items list
     * the click handler indexes, so adapter positions and items indices match.
     */
    private SearchAllAdapter2 adapter;
    private TextView collectionTitle;
    private TextView descView;
    /**
     * Null until the first successful response; every method that reads it checks for null first,
     * so nothing happens before data arrives. A failed reload keeps the previous value.
     */
    private GetTryStudyEntrenceData.TryStudyEntrenceData detailData;
    private LinearLayout desLayout;
    private EmptyView emptyView;
    /**
     * Falls back to -1 when the extra is missing; it is sent as the request id and forwarded to
     * the pay, group-join and try-study screens.
     */
    private long packageId;
    private GetTryStudyEntrenceData requestData;
    private DynamicImageView bannerView = null;
    private View headerView = null;
    private ImageView shareButton = null;
    /**
     * When true the header is inflated and filled but never attached to the list, and the bottom
     * buy bar stays hidden.
     */
    private boolean fromOrder = false;
    /**
     * Holds SearchListTitle rows and bean objects in one list; the item click handler casts by the
     * adapter's view type at the same index, so its order must match what the adapter renders.
     */
    private ArrayList items = null;
    /**
     * Kept so that starting a new load cancels the request still in flight.
     */
    private BaseRequest<BaseResponseData> request = null;
    private TextView tryStudyView = null;
    private RelativeLayout buyButton = null;
    private TextView titleText = null;
    private LinearLayout bottomRoot = null;
    private LinearLayout titleLeft = null;
    private LinearLayout originPriceRoot = null;
    private TextView statusView = null;
    private TextView originPriceView = null;
    private BuyPackageReceiver buyReceiver = null;
    /**
     * Read from the "jump" extra; when true, leaving the screen relaunches MainActivity in a
     * cleared task instead of returning to the previous screen.
     */
    private boolean jumpToMain = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_try_entr);
        this.packageId = getIntent().getLongExtra("packageId", -1L);
        this.fromOrder = getIntent().getBooleanExtra("fromOrder", false);
        this.jumpToMain = getIntent().getBooleanExtra("jump", false);
        this.titleText = (TextView) findViewById(R.id.tv_title_text);
        this.shareButton = (ImageView) findViewById(R.id.iv_share_button);
        this.titleLeft = (LinearLayout) findViewById(R.id.title_left);
        this.bottomRoot = (LinearLayout) findViewById(R.id.ate_ll_bottom_root);
        this.originPriceRoot = (LinearLayout) findViewById(R.id.ate_ll_originprice_root);
        this.tryStudyView = (TextView) findViewById(R.id.ate_tv_try_study);
        this.statusView = (TextView) findViewById(R.id.ate_tv_status);
        this.originPriceView = (TextView) findViewById(R.id.ate_tv_origin_price);
        this.buyButton = (RelativeLayout) findViewById(R.id.ate_tv_try_buy);
        initViews();
        addFooter();
        // The header is inflated without a parent; it only joins the list in the non-order branch
        // below.
        this.headerView = View.inflate(this, R.layout.trystudyactivityheader, null);
        this.collectionTitle = (TextView) this.headerView.findViewById(R.id.tsah_tv_collection_title);
        this.bannerView = (DynamicImageView) this.headerView.findViewById(R.id.tsah_iv_collection_banner);
        this.descView = (TextView) this.headerView.findViewById(R.id.tsah_tv_collection_dec);
        this.desLayout = (LinearLayout) this.headerView.findViewById(R.id.tsah_ll_des_layout);
        // Order mode shows only the list under a different title; otherwise the header is added
        // and the bottom bar becomes visible.
        if (this.fromOrder) {
            this.titleText.setText("合辑详情");
            this.bottomRoot.setVisibility(View.GONE);
        } else {
            this.titleText.setText("合辑");
            this.listView.addHeaderView(this.headerView);
            this.bottomRoot.setVisibility(View.VISIBLE);
        }
        this.titleLeft.setOnClickListener(this);
        this.tryStudyView.setOnClickListener(this);
        this.buyButton.setOnClickListener(new ThrottledClickListener() {
            // Tag set in updateBuyButton: 0 = paid, 1 = free, 2 = already bought
            @Override
            public void onThrottledClick(View view) {
                // Until updateBuyButton tags the button after a successful load, the tag is null
                // and clicks do nothing. When status is 1 the button is disabled, so no tag is
                // acted on.
                if (view.getTag() == null) {
                    return;
                }
                int intValue = ((Integer) view.getTag()).intValue();
                if (intValue == 0) {
                    Intent intent = new Intent(TryStudyEntrenceActivity.this, PayActivity.class);
                    intent.putExtra("id", TryStudyEntrenceActivity.this.packageId);
                    intent.putExtra("type", 8);
                    TryStudyEntrenceActivity.this.startActivity(intent);
                } else if (intValue == 1) {
                    // The order key is "p_" plus the package id, so package 42 stores "p_42"
                    // before the group-join dialog subscribes with type 8.
                    PayManager.getInstance().setPayOrderKey("p_" + TryStudyEntrenceActivity.this.packageId);
                    new GroupJoinDialog(TryStudyEntrenceActivity.this).subscribe(TryStudyEntrenceActivity.this.packageId, 8);
                } else if (intValue != 2) {
                } else {
                    Intent intent2 = new Intent(TryStudyEntrenceActivity.this, MainActivity.class);
                    intent2.putExtra("fromTryStudy", 1);
                    TryStudyEntrenceActivity.this.startActivity(intent2);
                }
            }
        });
        this.shareButton.setOnClickListener(this);
        this.items = new ArrayList();
        this.requestData = new GetTryStudyEntrenceData();
        this.adapter = new SearchAllAdapter2(this);
        this.adapter.setViewMode(1);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // List positions include header rows: with the header attached, position 1 becomes
                // index 0. In order mode no header is added, so positions map directly.
                int headerViewsCount = i - TryStudyEntrenceActivity.this.listView.getHeaderViewsCount();
                // Negative indices (the header) and indices past the adapter count, such as footer
                // rows, are ignored.
                if (headerViewsCount < 0 || headerViewsCount >= TryStudyEntrenceActivity.this.adapter.getCount()) {
                    return;
                }
                // View type 1 opens a course, 0 an album, 2 a group, 3 a teacher and 6 a live
                // detail; any other type, such as a section title row, falls through with no
                // action.
                int itemViewType = TryStudyEntrenceActivity.this.adapter.getItemViewType(headerViewsCount);
                if (itemViewType == 1) {
                    Course course = (Course) TryStudyEntrenceActivity.this.items.get(headerViewsCount);
                    Intent intent = new Intent(TryStudyEntrenceActivity.this, CourseActivity.class);
                    intent.putExtra("courseId", course.id);
                    intent.putExtra("course", course);
                    TryStudyEntrenceActivity.this.startActivity(intent);
                } else if (itemViewType == 0) {
                    Album album = (Album) TryStudyEntrenceActivity.this.items.get(headerViewsCount);
                    Intent intent2 = new Intent(TryStudyEntrenceActivity.this, AlbumActivity.class);
                    intent2.putExtra("albumId", album.id);
                    intent2.putExtra("album", album);
                    TryStudyEntrenceActivity.this.startActivity(intent2);
                } else if (itemViewType == 2) {
                    Group group = (Group) TryStudyEntrenceActivity.this.items.get(headerViewsCount);
                    Intent intent3 = new Intent(TryStudyEntrenceActivity.this, GroupActivity.class);
                    intent3.putExtra("groupId", group.id);
                    TryStudyEntrenceActivity.this.startActivity(intent3);
                } else if (itemViewType == 3) {
                    Teacher teacher = (Teacher) TryStudyEntrenceActivity.this.items.get(headerViewsCount);
                    Intent intent4 = new Intent(TryStudyEntrenceActivity.this, TeacherActivity.class);
                    intent4.putExtra("teacherId", teacher.id);
                    intent4.putExtra("teacher", teacher);
                    TryStudyEntrenceActivity.this.startActivity(intent4);
                } else if (itemViewType == 6) {
                    GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveListBean = (GetLiveRecommedListData.LiveRecommedListData.LiveListBean) TryStudyEntrenceActivity.this.items.get(headerViewsCount);
                    Intent intent5 = new Intent(TryStudyEntrenceActivity.this, LiveDetailActivity.class);
                    // The live screen is keyed by the live entry's groupId, not by a separate live
                    // id.
                    intent5.putExtra("liveId", liveListBean.groupId);
                    TryStudyEntrenceActivity.this.startActivity(intent5);
                }
            }
        });
        // The empty view overlays the whole content area; its refresh button reruns onFinish, the
        // only reload path since pull-to-refresh is off.
        this.emptyView = new EmptyView(this);
        this.emptyView.attachTo(findViewById(android.R.id.content));
        this.emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        TryStudyEntrenceActivity.this.onFinish();
                        return;
                    default:
                        return;
                }
            }
        });
        // The receiver is registered on every create and unregistered in onDestroy, so the two
        // calls stay paired.
        if (this.buyReceiver == null) {
            this.buyReceiver = new BuyPackageReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.buynewpackage");
        registerReceiver(this.buyReceiver, intentFilter);
        // Starts the first load immediately after all views and listeners exist.
        onFinish();
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Loads the package: puts the empty view into state 3, cancels any earlier request, issues
     * getTryStudyEntrance with packageId and registers the request with the base class through
     * addRequest. On success the callback rebuilds items with a title row before each non-empty
     * section in a fixed order (teachers, albums, groups, live lessons, courses, private albums);
     * two teachers and one course give [老师, t1, t2, 课, c1], five entries. It then sends message
     * 105, or 102 with an error text on failure.
     */
    private void onFinish() {
        this.emptyView.setState(3);
        this.requestData.id = this.packageId;
        if (this.request != null) {
            this.request.cancelRequest();
        }
        this.request = ApiService.getInstance().getTryStudyEntrance(this.requestData, new BaseRequest.BaseResponseListener<GetTryStudyEntrenceData.TryStudyEntrenceData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int i, String str, BaseResponse<GetTryStudyEntrenceData.TryStudyEntrenceData> baseResponse) {
                // items is cleared before the result code is checked, so a failed reload leaves
                // the list data empty.
                TryStudyEntrenceActivity.this.items.clear();
                if (i != 0) {
                    Message obtainMessage = TryStudyEntrenceActivity.this.handler.obtainMessage();
                    obtainMessage.what = 102;
                    // A null or empty server message is replaced by the fixed "加载失败" text so the
                    // failure message always carries some text.
                    if (str == null || str.length() <= 0) {
                        obtainMessage.obj = "加载失败";
                    } else {
                        obtainMessage.obj = str;
                    }
                    TryStudyEntrenceActivity.this.handler.sendMessage(obtainMessage);
                    return;
                }
                TryStudyEntrenceActivity.this.detailData = baseResponse.data;
                if (TryStudyEntrenceActivity.this.detailData.teacherList != null && TryStudyEntrenceActivity.this.detailData.teacherList.length > 0) {
                    SearchListTitle searchListTitle = new SearchListTitle();
                    searchListTitle.title = "老师";
                    TryStudyEntrenceActivity.this.items.add(searchListTitle);
                    for (int i2 = 0; i2 < TryStudyEntrenceActivity.this.detailData.teacherList.length; i2++) {
                        TryStudyEntrenceActivity.this.items.add(TryStudyEntrenceActivity.this.detailData.teacherList[i2]);
                    }
                }
                if (TryStudyEntrenceActivity.this.detailData.albumList != null && TryStudyEntrenceActivity.this.detailData.albumList.length > 0) {
                    SearchListTitle searchListTitle2 = new SearchListTitle();
                    searchListTitle2.title = "课单";
                    TryStudyEntrenceActivity.this.items.add(searchListTitle2);
                    for (int i3 = 0; i3 < TryStudyEntrenceActivity.this.detailData.albumList.length; i3++) {
                        TryStudyEntrenceActivity.this.items.add(TryStudyEntrenceActivity.this.detailData.albumList[i3]);
                    }
                }
                if (TryStudyEntrenceActivity.this.detailData.groupList != null && TryStudyEntrenceActivity.this.detailData.groupList.length > 0) {
                    SearchListTitle searchListTitle3 = new SearchListTitle();
                    searchListTitle3.title = "学习群";
                    TryStudyEntrenceActivity.this.items.add(searchListTitle3);
                    for (int i4 = 0; i4 < TryStudyEntrenceActivity.this.detailData.groupList.length; i4++) {
                        TryStudyEntrenceActivity.this.items.add(TryStudyEntrenceActivity.this.detailData.groupList[i4]);
                    }
                }
                if (TryStudyEntrenceActivity.this.detailData.liveList != null && TryStudyEntrenceActivity.this.detailData.liveList.length > 0) {
                    // Live entries are cached in LiveListManager before being listed, so live
                    // screens opened from this list can look them up.
                    LiveListManager.getInstance().cacheGroupInfos(Arrays.asList(TryStudyEntrenceActivity.this.detailData.liveList));
                    SearchListTitle searchListTitle4 = new SearchListTitle();
                    searchListTitle4.title = "直播课";
                    TryStudyEntrenceActivity.this.items.add(searchListTitle4);
                    for (int i5 = 0; i5 < TryStudyEntrenceActivity.this.detailData.liveList.length; i5++) {
                        TryStudyEntrenceActivity.this.items.add(TryStudyEntrenceActivity.this.detailData.liveList[i5]);
                    }
                }
                if (TryStudyEntrenceActivity.this.detailData.courseList != null && TryStudyEntrenceActivity.this.detailData.courseList.length > 0) {
                    SearchListTitle searchListTitle5 = new SearchListTitle();
                    searchListTitle5.title = "课";
                    TryStudyEntrenceActivity.this.items.add(searchListTitle5);
                    for (int i6 = 0; i6 < TryStudyEntrenceActivity.this.detailData.courseList.length; i6++) {
                        TryStudyEntrenceActivity.this.items.add(TryStudyEntrenceActivity.this.detailData.courseList[i6]);
                    }
                }
                if (TryStudyEntrenceActivity.this.detailData.privateAlbumList != null && TryStudyEntrenceActivity.this.detailData.privateAlbumList.length > 0) {
                    SearchListTitle searchListTitle6 = new SearchListTitle();
                    searchListTitle6.title = "私密课单";
                    TryStudyEntrenceActivity.this.items.add(searchListTitle6);
                    for (int i7 = 0; i7 < TryStudyEntrenceActivity.this.detailData.privateAlbumList.length; i7++) {
                        TryStudyEntrenceActivity.this.items.add(TryStudyEntrenceActivity.this.detailData.privateAlbumList[i7]);
                    }
                }
                TryStudyEntrenceActivity.this.handler.sendEmptyMessage(105);
            }
        });
        addRequest(this.request);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        onPopupDismissed();
        this.emptyView.setState(2);
    }

    /**
     * Binds detailData to the adapter, header and buy button; it does nothing while detailData is
     * null. Title and banner are hidden when their strings are empty. The structured
     * descriptionJSON takes priority over the plain description: when it has entries, the plain
     * text view is hidden and desLayout is built instead.
     */
    private void onPopupDismissed() {
        if (this.detailData != null) {
            this.adapter.setItems(this.items);
            if (!TextUtils.isEmpty(this.detailData.title)) {
                this.collectionTitle.setText(this.detailData.title);
            } else {
                this.collectionTitle.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(this.detailData.bannerUrl)) {
                // Image loading failures are caught and logged so the rest of the binding,
                // including the buy button, still runs.
                try {
                    ImageFetcher3.getInstance().fetchImage(this.bannerView, this.detailData.bannerUrl, -1, -1, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.bannerView.setVisibility(View.GONE);
            }
            if (this.detailData.descriptionJSON != null && this.detailData.descriptionJSON.length > 0) {
                this.descView.setVisibility(View.GONE);
                buildDescription();
            } else if (!TextUtils.isEmpty(this.detailData.description)) {
                this.descView.setText(this.detailData.description);
            } else {
                this.descView.setVisibility(View.GONE);
            }
            updateBuyButton();
        }
    }

    /**
     * Rebuilds desLayout from the page items, clearing old children first so repeated binds don't
     * duplicate views. Each item's type comes from item.type, or from the "type" key of its
     * content JSON when that is null. Unknown types add nothing. A JSONException skips only the
     * item that threw it; any other exception reaches the outer catch and stops the remaining
     * items.
     */
    private void buildDescription() {
        if (this.detailData == null) {
            return;
        }
        Course.PageItem[] pageItemArr = this.detailData.descriptionJSON;
        if (pageItemArr == null || pageItemArr.length <= 0) {
            this.desLayout.setVisibility(View.GONE);
            return;
        }
        this.desLayout.setVisibility(View.VISIBLE);
        if (this.desLayout.getChildCount() > 0) {
            this.desLayout.removeAllViews();
        }
        try {
            for (int i = 0; i < pageItemArr.length; i++) {
                try {
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // childCount is read before this item adds anything, so the first view in the
                    // layout gets no top margin and every later view gets layout_topmargin,
                    // spacers included.
                    int childCount = this.desLayout.getChildCount();
                    layoutParams2.topMargin = childCount == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    String str = pageItemArr[i].type;
                    JSONObject jSONObject = new JSONObject(pageItemArr[i].content);
                    if (str == null) {
                        // A missing "type" key throws JSONException here, which skips the item.
                        str = jSONObject.getString("type");
                    }
                    if (str.equals("title")) {
                        TitleView titleView = ComponentFactory.createTitleView(this, jSONObject);
                        if (titleView != null) {
                            titleView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(titleView, layoutParams2);
                        }
                    } else if (str.equals("star")) {
                        RatingBar ratingBar = ComponentFactory.createRatingBar(this, jSONObject);
                        if (ratingBar != null) {
                            layoutParams2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            this.desLayout.addView(ratingBar, layoutParams2);
                        }
                    } else if (str.equals("image")) {
                        // The image view is created with android.R.attr.mode and the fixed ids
                        // -100 and -1 as arguments.
                        PhotoItemView photoItemView = ComponentFactory.createImageView(this, jSONObject, android.R.attr.mode, -100L, -1L, null);
                        if (photoItemView != null) {
                            layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            photoItemView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(photoItemView);
                        }
                    } else if (str.equals("video")) {
                        JdxkVideoView jdxkVideoView = new JdxkVideoView(this);
                        if (jdxkVideoView != null) {
                            // Width is 0.85 of the first value from getScreenSizeFromApp, e.g.
                            // 1080 gives 918 px; height is a fixed 159 dp converted to pixels.
                            layoutParams2.width = (int) (CommonUtils.getScreenSizeFromApp()[0] * 0.85d);
                            layoutParams2.height = CommonUtils.dpToPx(159.0f);
                            jdxkVideoView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(jdxkVideoView);
                            // url and previewUrl are read after the view is added, so a missing
                            // key leaves the view in the layout and skips only its setup.
                            jdxkVideoView.onSetUp(jSONObject.getString("url"), JdxkVideoView.SCREEN_NORMAL, jSONObject.getString("previewUrl"));
                        }
                    } else if (str.equals("voice")) {
                        MediaCompoentView mediaView = ComponentFactory.createMediaView(this, jSONObject, -1L);
                        if (mediaView != null) {
                            mediaView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(mediaView);
                            // The voice view is also stored as a tag on desLayout under voice_tag;
                            // a later voice item overwrites the earlier one.
                            this.desLayout.setTag(R.id.voice_tag, mediaView);
                        }
                    } else if (str.equals("text")) {
                        try {
                            // Each entry of the "data" array becomes a rich text paragraph with
                            // chat_loading_width side margins; a missing "data" array sends
                            // control to the fallback below.
                            JSONArray jSONArray = jSONObject.getJSONArray("data");
                            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                                RichTextView richTextView = ComponentFactory.createLeftRichText(this, jSONArray.getJSONObject(i2));
                                if (richTextView != null) {
                                    FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    // Instead of a top margin, a spacer view of layout_topmargin
                                    // height separates the first paragraph from views already in
                                    // the layout.
                                    if (i2 == 0 && childCount > 0) {
                                        View view = new View(this);
                                        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.layout_topmargin));
                                        view.setLayoutParams(layoutParams4);
                                        this.desLayout.addView(view, layoutParams4);
                                    }
                                    layoutParams3.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    layoutParams3.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    richTextView.setLayoutParams(layoutParams3);
                                    this.desLayout.addView(richTextView, layoutParams3);
                                    if (i2 != jSONArray.length() - 1) {
                                        // Spacer height averages this paragraph's and the next one's line multiplier
                                        float nextMultiplier = ComponentFactory.measureFontSize(jSONArray.getJSONObject(i2 + 1));
                                        float multiplier = nextMultiplier > 0.0f ? (richTextView.getMultiplier() + nextMultiplier) / 2.0f : richTextView.getMultiplier();
                                        View view2 = new View(this);
                                        // With a current multiplier of 20 and a next one of 30,
                                        // the average 25 gives a 20 px spacer; if the next measure
                                        // is not positive, 20 alone gives 16 px. No spacer follows
                                        // the last paragraph.
                                        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (0.8f * multiplier));
                                        view2.setLayoutParams(layoutParams5);
                                        this.desLayout.addView(view2, layoutParams5);
                                    }
                                }
                            }
                        } catch (Exception e2) {
                            // Any failure in the text branch adds an empty centered RichTextView
                            // with the usual margins, so a malformed text item still leaves a
                            // placeholder view.
                            ArrayList<Text> arrayList = new ArrayList<>();
                            RichTextView richTextView = new RichTextView(this, arrayList, c_2.CENTER);
                            FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams6.topMargin = childCount == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            layoutParams6.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            layoutParams6.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            this.desLayout.addView(richTextView, layoutParams6);
                        }
                    } else if (str.equals("rectangle")) {
                        try {
                            // text_align is optional: a missing key is swallowed and an empty
                            // value also falls back to "center". A missing "text" key is caught
                            // and logged right here.
                            String string = "";
                            try {
                                string = jSONObject.getString("text_align");
                            } catch (JSONException e3) {
                            }
                            if (string == null || string.length() <= 0) {
                                string = "center";
                            }
                            TextView rectangleView = ComponentFactory.createTextView(this, jSONObject.getString("text"), string);
                            layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            rectangleView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(rectangleView);
                        } catch (JSONException e4) {
                            e4.printStackTrace();
                        }
                    } else if (str.equals("circle")) {
                        // No null check here; a missing "text" key throws JSONException, which
                        // skips this item.
                        View circleView = ComponentFactory.createCircleTextView(this, jSONObject.getString("text"));
                        circleView.setLayoutParams(layoutParams2);
                        this.desLayout.addView(circleView);
                    } else if (str.equals("dialog")) {
                        ChatView chatView = ComponentFactory.createMessageView(this, jSONObject, -1L, -1L);
                        if (chatView != null) {
                            layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            layoutParams2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(chatView);
                        }
                    } else if (str.equals("group")) {
                        GroupItemView groupItemView = ComponentFactory.createGroupView(this, jSONObject);
                        if (groupItemView != null) {
                            layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            groupItemView.setLayoutParams(layoutParams2);
                            this.desLayout.addView(groupItemView);
                        }
                    }
                } catch (JSONException e5) {
                    e5.printStackTrace();
                }
            }
        } catch (Exception e6) {
            e6.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Pauses shared audio and every video view so playback stops while the screen is not in
        // front.
        super.onPause();
        MediaManager.getInstance().pause();
        JdxkVideoView.pauseAll();
    }

    @Override
    public void showFooterFail() {
        super.showFooterFail();
        this.emptyView.setState(4);
    }

    @Override
    public void onBackPressed() {
        // Without jumpToMain this only finishes; the base back handling is not called in either
        // case.
        if (this.jumpToMain) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The title bar's back area takes the same path as the system back key, including the
            // jumpToMain relaunch.
            case R.id.title_left:
                onBackPressed();
                return;
            case R.id.iv_share_button:
                if (this.detailData != null) {
                    // Sharing needs loaded data; the dialog gets share type 10 with the package
                    // cover, title and id.
                    new ShareDialog(this, 10, this.detailData.cover, this.detailData.title, this.detailData.id).showShare();
                    return;
                }
                return;
            case R.id.ate_tv_try_study:
                if (this.detailData == null) {
                    return;
                }
                // The try-study screen receives the current status, purchase flag and sale price
                // so it can show the same purchase state without another request.
                Intent intent = new Intent(this, TryStudyActivity.class);
                intent.putExtra("packageId", this.packageId);
                intent.putExtra("status", this.detailData.status);
                intent.putExtra("hasBought", this.detailData.hasBought);
                intent.putExtra("salePrice", this.detailData.salePrice);
                startActivity(intent);
                return;
            default:
                return;
        }
    }

    private class BuyPackageReceiver extends BroadcastReceiver {
        private BuyPackageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the purchase action and only after data has loaded; it marks the
            // package bought locally and re-renders the button without reloading from the server.
            if (intent != null && "com.welrovex.jdxk.buynewpackage".equals(intent.getAction())
                    && TryStudyEntrenceActivity.this.detailData != null) {
                TryStudyEntrenceActivity.this.detailData.hasBought = true;
                TryStudyEntrenceActivity.this.updateBuyButton();
            }
        }
    }

    /**
     * Derives the bottom bar from detailData in three exclusive states, checked in this order:
     * status 1 disables the button in grey with "活动已结束" whatever hasBought says. Otherwise, if not
     * bought, the button is orange and shows the sale price or the free label. If bought, it is
     * blue, tagged 2 and shows "查看已购". Prices are stored in hundredths, so 1990 is passed to
     * formatTwoDecimals as 19.9.
     */
    private void updateBuyButton() {
        if (this.detailData == null) {
            return;
        }
        int status = this.detailData.status;
        boolean hasBought = this.detailData.hasBought;
        if (status == 1) {
            this.buyButton.setEnabled(false);
            this.buyButton.setBackgroundColor(Color.parseColor("#CCCCCC"));
            this.originPriceRoot.setVisibility(8);
            this.statusView.setText("活动已结束");
        } else if (!hasBought) {
            this.buyButton.setEnabled(true);
            this.buyButton.setBackgroundColor(Color.parseColor("#FF7600"));
            // The original price row appears only for a positive originPrice and is hidden in the
            // two other states.
            if (this.detailData.originPrice > 0.0f) {
                this.originPriceRoot.setVisibility(0);
                this.originPriceView.setText(CommonUtils.formatTwoDecimals(this.detailData.originPrice / 100.0f));
                // Flag 16 is OR-ed into the paint's existing flags, so the flags already set stay
                // in place.
                this.originPriceView.getPaint().setFlags(this.originPriceView.getPaint().getFlags() | 16);
            } else {
                this.originPriceRoot.setVisibility(8);
            }
            // A positive sale price tags the button 0 and shows the price; zero or less tags it 1
            // and shows the free label, e.g. salePrice 0 leads to the group-join dialog on click.
            if (this.detailData.salePrice > 0.0f) {
                this.buyButton.setTag(0);
                this.statusView.setText("￥" + CommonUtils.formatTwoDecimals(this.detailData.salePrice / 100.0f) + " 立即订阅");
                return;
            }
            this.buyButton.setTag(1);
            this.statusView.setText("免费 立即订阅");
        } else {
            this.buyButton.setEnabled(true);
            this.buyButton.setTag(2);
            this.buyButton.setBackgroundColor(Color.parseColor("#47B3FF"));
            this.originPriceRoot.setVisibility(8);
            this.statusView.setText("查看已购");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is unregistered here, so no broadcast reaches this
        // activity after it is destroyed.
        if (this.buyReceiver != null) {
            unregisterReceiver(this.buyReceiver);
        }
        // Stops shared audio, releases every video view and clears the static current-video
        // reference in VideoCacheManager.
        MediaManager.getInstance().stopPlayback();
        JdxkVideoView.releaseAll();
        VideoCacheManager.currentVideoView = null;
    }
}
