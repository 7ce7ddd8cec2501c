/*
 * Shows one album's study page: a header with cover, name, author and note count, then either
 * purchase controls or a study-progress bar, above a list of the album's courses. onCreate builds
 * the views, then initData reads the intent extras, binds the adapter, shows any album passed in
 * and asks the network for album details; the base-class callbacks onDataRefresh and onDataEmpty
 * then either redraw from the loaded data or fall back to the local album and course caches.
 * editMode switches the two title-bar buttons and the adapter between the full list and the
 * downloaded-only list. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, applies purchase and completion changes to the shown album and courses in place.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.StudyCourseAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.db.AlbumCacheDb;
import com.welrovex.jdxk.db.CourseCacheDb;
import com.welrovex.jdxk.listener.EmptyStateListener;
import com.welrovex.jdxk.manager.AlbumRecordManager;
import com.welrovex.jdxk.manager.BoughtRecordManager;
import com.welrovex.jdxk.manager.CourseDownloadManager;
import com.welrovex.jdxk.manager.ImageLoadManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;
import com.welrovex.jdxk.net.data.RemindAlbumData;
import com.welrovex.jdxk.util.CommonUtil;
import com.welrovex.jdxk.util.CourseJsonUtil;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.ToastUtil;
import com.welrovex.jdxk.widget.pay.FreeGetHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

public class AlbumStudyStatusActivity
        extends BaseListActivity
        implements View.OnClickListener, EmptyStateListener {
    /**
     * 0 for the normal list, 1 for edit mode, where the adapter shows only downloaded courses;
     * onClick branches on it for both title-bar buttons.
     */
    int                 editMode;
    private TextView    subscribeText;
    private String      subscribeDesc;
    /**
     * Taken from the "albumId" intent extra, -1 when absent; used for the detail and reminder
     * requests, the read mark, the cache lookup and for matching incoming broadcasts.
     */
    long                albumId;
    Album               album;
    ArrayList<Course>   courses;
    StudyCourseAdapter  courseAdapter;
    LinearLayout        headerLayout;
    LinearLayout        tabLayout;
    private ImageView   coverImage;
    private TextView    albumNameText;
    private TextView    authorNameText;
    private LinearLayout    noteLayout;
    private TextView    noteCountText;
    private Button      getAllButton;
    private TextView    getAllText;
    private TextView    originalPriceText;
    private TextView    boughtStatusCount;
    private LinearLayout    titlebarLeft;
    private LinearLayout    titlebarRight;
    private LinearLayout    boughtStatusLayout; // 购买状态
    private RelativeLayout  progressLayout;
    private ProgressBar progressBar;            // 学习进度条
    private TextView progressText;              // 学习进度文案
    private View headerView;
    private View        footerView;
    private View        headerSpacer;
    private View footerSpacer;                  // 底部间距
    private ImageView iconView;
    private BaseRequest albumDetailRequest;
    private GetAlbumDetailData  albumDetailData;

    private TextView    messageText;    // 删除缓存提示框
    private LinearLayout        downloadManagerDescLayout;
    private ImageView emptyView;

    public final int MSG_ALBUM_PAGE = 101;
    /**
     * Handled in handleMessage, which shows msg.obj as a String message.
     */
    public final int MSG_SHOW_MESSAGE = 102;
    boolean jumpToMain          = false;
    int     pendingScrollOffset = 0;
    /**
     * First visible row saved by enterEditMode before it scrolls to the top, and restored by
     * exitEditMode.
     */
    private int savedFirstPosition = 0;
    private BaseRequest       remindRequest;
    private ArrayList<Long> courseIds;          // 专辑下的课程id
    private CacheStatusReceiver cacheStatusReceiver;
    private int coverSize;
    /**
     * Kept as a field, unlike the no-wifi dialog, which is handed directly to its listeners.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData, because initData uses listView and the header views;
        // the receiver is registered last, once the views it updates exist.
        super.onCreate(savedInstanceState);
        pageName = "课单学习页";
        setContentView(R.layout.activity_album_study);
        initViews();
        initData();
        registerCacheReceiver();
    }

    /**
     * 删除专栏下的所有课程提示框
     */
    private void showClearCacheDialog() {
        // Inflated with a null parent, so the root's layout size is not applied; the width is set
        // afterwards through the window attributes.
        View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        messageText = (TextView) view.findViewById(R.id.message);
        TextView sureText = (TextView) view.findViewById(R.id.sure);
        sureText.setText("删除缓存");
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new ClearCacheSureListener(this));
        view.findViewById(R.id.cancle).setOnClickListener(new ClearCacheCancelListener(this));

        // The view is set only after show(), so it replaces the dialog's own built content instead
        // of being overwritten when the dialog is first created.
        dialog.setContentView(view);
        messageText.setText("确认删除全部下载的课程缓存？");
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Only the width is forced from a dimension resource; the height keeps the window's
        // current value.
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(params);
    }

    /**
     * 手机没有连接wifi的提示框
     */
    private void showNoWifiDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_dialog_withought_wifi, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new NoWifiSureListener(this, dialog));
        view.findViewById(R.id.cancle).setOnClickListener(new NoWifiCancelListener(this, dialog));

        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_all:
                buyAlbum();
                break;
            case R.id.titlebar_left:
                // The left button downloads every course in normal mode and offers to delete all
                // caches in edit mode; the right button toggles the mode itself.
                if (editMode == 0) {
                    downloadAllCourses();
                } else {
                    showClearCacheDialog();
                }
                break;
            case R.id.titlebar_right:
                if (editMode == 0) {
                    enterEditMode();
                } else {
                    exitEditMode();
                }
                break;
        }
    }


    /**
     * 将课程写入本地缓存，并记录课程id
     *
     * @param course
     */
    private void cacheCourses(ArrayList<Course> course) {
        // Saves each course's JSON keyed by its id and appends the id to courseIds, creating the
        // list on first use; any exception ends the loop silently, so ids are kept only for
        // courses written before the failure. For three courses failing on the second, courseIds
        // gains only the first id.
        try {
            CourseCacheDb courseCacheDb = new CourseCacheDb(this);
            for (int i = 0; i < course.size(); i++) {
                if (courseIds == null){
                    courseIds = new ArrayList<>();
                }
                Course c = course.get(i);
                courseCacheDb.saveCourse(CourseJsonUtil.toJson(c), c.id);
                courseIds.add(c.id);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 注册购买和学习进度的广播监听
     */
    private void registerCacheReceiver() {
        // The receiver object is created once and reused for every registration.
        if (cacheStatusReceiver == null) {
            cacheStatusReceiver = new CacheStatusReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.buynewalbum");
        intentFilter.addAction("com.welrovex.jdxk.albumcompletecountchange");
        intentFilter.addAction("com.welrovex.jdxk.buynewcourse");
        registerReceiver(cacheStatusReceiver, intentFilter);
    }

    /**
     * 反注册广播监听
     */
    private void unregisterCacheReceiver() {
        // Pairs with registerCacheReceiver in onCreate; it is called from onDestroy.
        unregisterReceiver(cacheStatusReceiver);
    }

    /**
     * 初始化所有view
     */
    private void initViews() {
        // Called first; the steps below use listView and pullToRefreshListView.
        initListView();
        // The subscribe footer is only inflated here; refreshAlbumInfo attaches it to the list for
        // albums of type 2.
        footerView = LayoutInflater.from(this).inflate(R.layout.footer_album_study_subscribe,null);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(params);
        footerView.findViewById(R.id.thirst).setOnClickListener(new RemindClickListener(this));
        subscribeText = (TextView) footerView.findViewById(R.id.subscribe_text);

        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED); // 禁用上拉和下拉事件
        headerLayout = (LinearLayout) findViewById(R.id.header);
        tabLayout = (LinearLayout) findViewById(R.id.tab);
        coverImage = (ImageView) findViewById(R.id.cover);
        albumNameText = (TextView) findViewById(R.id.album_name);
        authorNameText = (TextView) findViewById(R.id.author_name);
        noteLayout = (LinearLayout) findViewById(R.id.note_layout);
        noteCountText = (TextView) findViewById(R.id.note_count);
        getAllText = (TextView) findViewById(R.id.get_all_text);
        originalPriceText = (TextView) findViewById(R.id.original_price); // 删除线
        // ORs the strike-through flag into the existing paint flags so the others stay set.
        originalPriceText.getPaint().setFlags(originalPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        getAllButton = (Button) findViewById(R.id.get_all);
        getAllButton.setOnClickListener(this);
        boughtStatusCount = (TextView) findViewById(R.id.bought_status_count);
        titlebarLeft = (LinearLayout) findViewById(R.id.titlebar_left);
        titlebarRight = (LinearLayout) findViewById(R.id.titlebar_right);
        boughtStatusLayout = (LinearLayout) findViewById(R.id.bought_status_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressText = (TextView) findViewById(R.id.progress_text);
        titlebarLeft.setOnClickListener(this);
        titlebarRight.setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(new TitleBackClickListener(this));
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new TitleRightClickListener(this));
        addListHeadersAndFooters();

        setupListFooter();
        listView.setOnScrollListener(new ListScrollListener(this));
        iconView = (ImageView) findViewById(R.id.icon);
    }

    /**
     * 添加ListView的header和footer
     */
    private void addListHeadersAndFooters(){
        // List rows are laid out as: position 0 this spacer, album_study_header_height pixels
        // tall, leaving room under the header layout; position 1 headerView; courses from position
        // 2. getScrollY depends on this order.
        headerSpacer = new LinearLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.album_study_header_height));
        headerSpacer.setLayoutParams(params);
        listView.addHeaderView(headerSpacer);

        headerView = LayoutInflater.from(this).inflate(R.layout.header_study_course_list,null);
        downloadManagerDescLayout = (LinearLayout) headerView.findViewById(R.id.downmanager_desc_layout);
        emptyView = (ImageView)headerView.findViewById(R.id.empty_view);
        // The download-manager description is shown only in edit mode.
        downloadManagerDescLayout.setVisibility(View.GONE);
        listView.addHeaderView(headerView);

        footerSpacer = new View(this);
        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int) getResources().getDimension(R.dimen.compoent_layout_margin));
        footerSpacer.setLayoutParams(params);
        listView.addFooterView(footerSpacer);
    }

    /**
     * 初始化数据，获取专栏信息和课程下的数据
     */
    private void initData() {
        subscribeDesc = getResources().getString(R.string.album_subscribe_desc1);
        Intent intent = getIntent();
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        album = (Album) intent.getSerializableExtra("album");
        albumId = intent.getLongExtra("albumId", -1);
        jumpToMain = intent.getBooleanExtra("jump", false);
        AlbumRecordManager.getInstance().markAlbumRead(albumId);
        handler.postDelayed(new DelayedTask(this), 500);
        // Carries albumId for loadAlbumDetail; its id is later set to the last cached course's
        // orderId in loadCoursesFromCache.
        albumDetailData = new GetAlbumDetailData();
        albumDetailData.albumId = albumId;
        courses = new ArrayList<>();
        // The adapter works on the same courses list this activity fills and also receives this
        // activity, which implements EmptyStateListener.
        courseAdapter = new StudyCourseAdapter(this, courses, this);
        listView.setAdapter(courseAdapter);
        // An album passed in the intent is shown at once; the detail request is sent either way.
        if (album != null) {
            refreshAlbumInfo();
        }
        loadAlbumDetail();
        listView.setOnItemClickListener(new CourseItemClickListener(this));
    }

    /**
     * 刷新专栏信息
     */
    private void refreshAlbumInfo(){
        // For type 2, the three footers are removed and added again in a fixed order (subscribe
        // footer, spacer, loading footer), so repeated refreshes neither duplicate them nor
        // reorder them; other types only lose the subscribe footer.
        if (album.type == 2){
            listView.removeFooterView(footerView);
            listView.removeFooterView(footerSpacer);
            listView.removeFooterView(loadingFooter);
            listView.addFooterView(footerView);
            listView.addFooterView(footerSpacer);
            listView.addFooterView(loadingFooter);
            courseAdapter.setSubscribeMode(true);
        } else {
            listView.removeFooterView(footerView);
            courseAdapter.setSubscribeMode(false);
        }
        // 基本信息
        albumNameText.setText(album.name);
        authorNameText.setText(album.author);
        // Any error while loading the cover is ignored so the rest of the header still gets
        // filled.
        try {
            ImageLoadManager.getInstance().displayImage(coverImage, ImageUrlUtil.getSizedUrl(album.cover, coverSize), coverSize, 0, false);
        } catch (Exception e) {
        }
        // For a courseCount of 12 this reads subscribeDesc, then "12课,", then updateFrequence and
        // a period.
        subscribeText.setText(subscribeDesc + album.courseCount + "课," + album.updateFrequence + ".");

        // 笔记入口
        if (album.noteCount > 0) {
            noteLayout.setVisibility(LinearLayout.VISIBLE);
            noteCountText.setText("" + album.noteCount);
            noteLayout.setOnClickListener(new NoteClickListener(this));
        } else {
            noteLayout.setVisibility(LinearLayout.INVISIBLE);
        }

        // Bought albums show progress instead of prices: the bar runs from 0 to courseCount and
        // the text is completeCount/hasBoughtCount; with 10 courses, 3 complete and 10 bought the
        // bar is at 3 of 10 and the text reads "3/10".
        if (album.hasBought) {
            boughtStatusLayout.setVisibility(View.GONE);
            getAllButton.setVisibility(View.GONE); // 购买按钮
            originalPriceText.setVisibility(View.GONE); // 原价控件
            getAllText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(album.courseCount);
            progressBar.setProgress(album.completeCount);
            progressText.setText(album.completeCount + "/" + album.hasBoughtCount);
        } else {
            boughtStatusLayout.setVisibility(View.VISIBLE);
            getAllButton.setVisibility(View.VISIBLE); // 购买按钮
            originalPriceText.setVisibility(View.VISIBLE); // 原价控件
            getAllText.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // Prices are stored in cents: a totalPrice of 1990 becomes 19.9 before formatting.
            double total = album.totalPrice / 100.0;
            originalPriceText.setText("原价￥" + CommonUtil.formatPrice(total));
            boughtStatusCount.setText(album.hasBoughtCount + "/" + album.courseCount);
            double payPrice = album.payPrice / 100.0;
            // A pay price of zero or less labels the button "免费" and hides the original price and
            // its label with INVISIBLE.
            if (payPrice <= 0) {
                getAllButton.setText("免费");
                getAllText.setVisibility(View.INVISIBLE);
                originalPriceText.setVisibility(View.INVISIBLE);
            } else {
                getAllText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                getAllButton.setText("￥" + CommonUtil.formatPrice(payPrice));
            }
        }

        // Only a "TEACHER" userType gets a click listener on the author name here.
        if ("TEACHER".equals(album.userType)) {
            authorNameText.setOnClickListener(new AuthorClickListener(this));
        }
    }

    /**
     * 购买整个专栏
     */
    private void buyAlbum() {
        MobclickAgent.onEvent(this, "MyCourse_album_buy");
        // Does nothing until an album is loaded, has a previewCover and is not private. Free
        // albums are recorded under "a_" plus the id and claimed through FreeGetHelper; paid ones
        // open PayActivity. Type 1 is the value used for the album in both paths.
        if (album != null && album.previewCover != null && ! album.isPrivate) {
            double price = album.payPrice / 100.0;
            if (price <= 0) {
                BoughtRecordManager.getInstance().add("a_" + album.id);
                FreeGetHelper freeGetHelper = new FreeGetHelper(this);
                freeGetHelper.getFree(album.id, 1);
            } else {
                Intent intent = new Intent(this, PayActivity.class);
                intent.putExtra("id", albumId);
                intent.putExtra("type", 1);
                intent.putExtra("teacherName", album.author);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    /**
     * 提醒老师更新课程
     */
    final void remindUpdate() {
        // Cancels any request still pending, so only the latest reminder request is kept in
        // remindRequest.
        MobclickAgent.onEvent(this, "MyCourse_course_remind");
        if (this.remindRequest != null) {
            remindRequest.cancelRequest();
        }
        RemindAlbumData remindAlbumData = new RemindAlbumData();
        remindAlbumData.albumId = albumId;
        this.remindRequest = RequestManager.getInstance().remindAlbum(remindAlbumData, new RemindCallback(this));
    }

    /**
     * 下载全部课程到本地
     */
    private void downloadAllCourses() {
        // Network type -1 shows an error toast, 1 downloads everything at once, 2 asks for
        // confirmation first; any other value does nothing.
        if (courseAdapter != null) {
            MobclickAgent.onEvent(this, "MyCourse_course_download_all");
            switch (CommonUtil.getNetworkType(this)) {
                case -1:
                    ToastUtil.show(this, "网络链接错误");
                    break;
                case 1: // wifi
                     courseAdapter.downloadAll();
                    break;
                case 2: // 流量
                    showNoWifiDialog();
                    break;
            }
        }
    }

    /**
     * 删除专栏下的全部课程
     */
    final void deleteAllCache() {
        if (courseAdapter != null) {
            MobclickAgent.onEvent(this, "MyCourse_course_delete_all");
             // After the adapter deletes the caches nothing downloaded remains, so the empty-cache
             // icon is shown without checking the list.
             courseAdapter.deleteAll();
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_cache_icon));
        }
    }

    /**
     * 进入编辑状态
     */
    private void enterEditMode() {
        // Hides the subscribe footer, saves the first visible row, then scrolls to the top. The
        // title-bar swaps below cast child 0 to ImageView and child 1 to TextView, so both
        // title-bar layouts must keep that child order.
        footerView.setVisibility(View.GONE);
        savedFirstPosition = listView.getFirstVisiblePosition();
        listView.setSelectionFromTop(0, 0);
        ((ImageView) titlebarLeft.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_delete_all_icon));
        ((TextView) titlebarLeft.getChildAt(1)).setText("删除全部");
        ((TextView) titlebarLeft.getChildAt(1)).setTextColor(Color.parseColor("#FF6262"));
        ((ImageView) titlebarRight.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finish_icon));
        ((TextView) titlebarRight.getChildAt(1)).setText("完成");
        // The flag is set before the adapter switches to the downloaded courses; the icon then
        // shows the empty-cache image when none are downloaded.
        editMode = 1;
        ArrayList<Course> cacheCourses = getDownloadedCourses();
        courseAdapter.setMode(1, cacheCourses);
        emptyView.setVisibility(View.GONE);
        downloadManagerDescLayout.setVisibility(View.VISIBLE);
        if (cacheCourses != null && cacheCourses.size() > 0) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_cache_icon));
        }
    }

    /**
     * 获取本地已缓存的课程信息
     *
     * @return 本地已缓存的课程信息
     */
    private ArrayList<Course> getDownloadedCourses() {
        // Keeps every course whose downloaded size, looked up by its id as a string, is above
        // zero, so partly downloaded courses count; for ids 5, 6, 7 with sizes 0, 1024, 0 only
        // course 6 is returned. The result may be empty but is never null.
        ArrayList<Course> arrayList = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            if (CourseDownloadManager.getInstance().getDownloadedSize("" + courses.get(i).id) > 0) {
                arrayList.add(courses.get(i));
            }
        }
        return arrayList;
    }

    /**
     * 退出编辑状态
     */
    private void exitEditMode() {
        // Reverses enterEditMode; the saved position is restored only after the adapter is back on
        // the full list, so it points into the same rows as when it was saved.
        footerView.setVisibility(View.VISIBLE);
        ((ImageView) titlebarLeft.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_all_icon));
        ((TextView) titlebarLeft.getChildAt(1)).setText("下载全部");
        ((TextView) titlebarLeft.getChildAt(1)).setTextColor(getResources().getColor(R.color.selected));
        ((ImageView) titlebarRight.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_manager_icon));
        ((TextView) titlebarRight.getChildAt(1)).setText("下载管理");
        editMode = 0;
        courseAdapter.setMode(0, courses);
        emptyView.setVisibility(View.VISIBLE);
        downloadManagerDescLayout.setVisibility(View.GONE);
        listView.setSelectionFromTop(savedFirstPosition, 0);
        if (courses.size() > 0) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载专栏详情
     */
    private void loadAlbumDetail() {
        // Cancels any pending detail request first, so only the newest one is kept; called from
        // initData and onNetworkRestored.
        if (this.albumDetailRequest != null) {
            albumDetailRequest.cancelRequest();
        }
        albumDetailRequest = RequestManager.getInstance().getAlbumDetail(albumDetailData, new AlbumDetailCallback(this));
    }

    /**
     * 从专栏信息中获取课程id，然后遍历读取本地缓存的课程
     */
    private void loadCoursesFromCache() {
        // When no ids are known yet, loadAlbumFromCache replaces album and fills courseIds from
        // the album cache. Courses whose cached JSON yields null are skipped. Courses are appended
        // to the existing list, which is why onDataEmpty calls this only while the list is empty.
        if (courseIds == null){
            loadAlbumFromCache();
        }
        CourseCacheDb courseCacheDb = new CourseCacheDb(this);
        for (int i = 0; i < courseIds.size(); i++) {
            Course c = CourseJsonUtil.fromJson(courseCacheDb.getCourseJson(courseIds.get(i)));
            if (c != null) {
                courses.add(c);
            }
        }
        // The last course's orderId goes into the detail request data; cached courses with
        // orderIds 3, 7, 9 give an id of 9.
        if (courses != null && courses.size() > 0) {
            albumDetailData.id = courses.get(courses.size() - 1).orderId;
        }
        courseAdapter.setCourses(courses, album.type);
        courseAdapter.notifyDataSetChanged();
        // The content view is shown only when at least one course came from the cache.
        if (courses.size() > 0) {
            showContent();
        }
    }

    /**
     * 加载本地缓存的专辑详情
     */
    private void loadAlbumFromCache() {
        // Replaces album with the cached copy and sends message 205 before parsing the course ids
        // out of it.
        album = new AlbumCacheDb(this).getAlbum(albumId);
        handler.sendEmptyMessage(205);
        courseIds = CourseJsonUtil.parseCourseIds(album.courseids);
    }

    /**
     * Estimates the list's vertical scroll offset from the first visible child. Position 0 (the
     * spacer) gives -top; position 1 adds the spacer height; later positions also add (position -
     * 2) times the first visible child's height. With a 300 px spacer, position 4, top -20 and
     * rows of 100 px, the result is 20 + 200 + 300 = 520. Returns 0 when the list has no children.
     */
    public int getScrollY(AbsListView absListView) {
        View child = absListView.getChildAt(0);
        if (child != null) {
            int firstVisiblePosition = absListView.getFirstVisiblePosition();
            int top = child.getTop();
            if (firstVisiblePosition == 0) {
                return -top;
            } else if (firstVisiblePosition == 1){
                return -top + getResources().getDimensionPixelSize(R.dimen.album_study_header_height);
            } else {
                return -top + (firstVisiblePosition - 2) * child.getHeight() + getResources().getDimensionPixelSize(R.dimen.album_study_header_height);
            }
        }
        return 0;
    }



    @Override
    public void showEmptyIcon() {
        // Reacts only in edit mode, where an empty list means no downloaded courses.
        if (editMode == 1) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_cache_icon));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The base class handles the message first; msg.obj must be a String for MSG_SHOW_MESSAGE
        // and 302, or the casts fail.
        super.handleMessage(msg);
        if (msg.what == MSG_SHOW_MESSAGE) {
            showMessage((String)msg.obj, false);
        } else if (msg.what == 301) {
            ToastUtil.show(this, "已经成功提醒老师更新课程");
        } else if (msg.what == 302) {
            ToastUtil.show(this, (String) msg.obj);
        }
    }


    /**
     * 更新购买过的课程
     */
    public boolean onCourseBought(long courseId) {
        // Marks the first course with the given id as bought, adds one to hasBoughtCount and
        // redraws the progress text and list, returning true; an id of -1, a null list or no match
        // returns false. With 2 completed and 4 bought, a match changes the text to "2/5".
        if (courses != null && courseId != -1) {
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).id == courseId) {
                    courses.get(i).hasBought = true;
                    album.hasBoughtCount ++;
                    progressBar.setProgress(album.completeCount);
                    progressText.setText(album.completeCount + "/" + album.hasBoughtCount);
                    courseAdapter.notifyDataSetChanged();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onNetworkRestored() {
        super.onNetworkRestored();
        // The detail request is sent again once the network is back.
        loadAlbumDetail();
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
        // Redraws the header from album and rebinds the adapter; album must be non-null here.
        showContent();
        refreshAlbumInfo();
        courseAdapter.setCourses(courses, album.type);
        if (courses.size() <= 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_cache_icon));
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDataEmpty() {
        super.onDataEmpty();
        // The cache is used only when nothing has been loaded, so cached courses are not appended
        // after loaded ones.
        if (courses.size() <= 0) {
            loadCoursesFromCache();
        }
    }

    @Override
    public void onBackPressed() {
        // When opened with the "jump" extra, going back starts MainActivity in a fresh, cleared
        // task; the activity finishes in both cases.
        if (jumpToMain) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerCacheReceiver in onCreate.
        unregisterCacheReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws every row on return, so they show whatever state changed while another screen
        // was in front.
        if (courseAdapter != null) {
            courseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 接收购买整个专栏、学习完成课程数变化、购买课程的广播
     */
    private class CacheStatusReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrovex.jdxk.buynewalbum".equals(action)){
                // This local albumId shadows the field, so the comparison names the activity's
                // field explicitly.
                long albumId = intent.getLongExtra("albumId" ,-1);
                if (AlbumStudyStatusActivity.this.albumId == albumId){
                    // 修改数据
                    getAllButton.setVisibility(View.INVISIBLE); // 购买按钮
                    if (album != null){
                        album.hasBought = true;
                        album.hasBoughtCount = album.courseCount;
                        progressBar.setMax(album.hasBoughtCount);
                        refreshAlbumInfo();
                    }
                    if (courses != null){
                        for (int i = 0; i < courses.size(); i ++){
                            courses.get(i).hasBought = true;
                        }
                    }
                    if (courseAdapter != null && album != null){
                        courseAdapter.setCourses(courses, album.type);
                        if (courses.size() <= 0) {
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageDrawable(ContextCompat.getDrawable(AlbumStudyStatusActivity.this, R.drawable.empty_cache_icon));
                        } else {
                            iconView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else if ("com.welrovex.jdxk.albumcompletecountchange".equals(action)){
                long albumId = intent.getLongExtra("albumId",-1);
                int completedCount = intent.getIntExtra("count", 0);
                // Requires a real id equal to this page's album and a non-zero count; the progress
                // is updated only when album is loaded.
                if (albumId != -1 && albumId == AlbumStudyStatusActivity.this.albumId && completedCount != 0){
                    if (album != null){
                        progressBar.setProgress(completedCount);
                        progressText.setText(completedCount + "/" + album.hasBoughtCount);
                        album.completeCount = completedCount;
                    }
                }
            } else if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
               long courseId = intent.getLongExtra("courseId", -1);
                onCourseBought(courseId);
            }
        }
    }
}
