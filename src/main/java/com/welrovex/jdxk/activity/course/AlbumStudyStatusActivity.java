/*
 * Shows one album's study page: a floating header with cover, name, author and either the price
 * with a buy button or a progress bar, above a list of the album's courses. The courses come from
 * an album-detail network request, and a database copy is used when a load fails with nothing
 * shown. Three broadcasts for album purchase, completion-count change and single-course purchase
 * update the header and the per-course bought flags in place. The title-bar pair switches between
 * normal mode and edit mode, and edit mode hands the adapter only the downloaded courses.
 * courseList is given to the adapter at creation and handed back through setCoursesAndFilter or
 * setModeAndCourses after each change.
 */
package com.welrovex.jdxk.activity.course;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CourseListAdapter2;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.NotesActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.db.CourseDao;
import com.welrovex.jdxk.listener.FinishListener;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;
import com.welrovex.jdxk.net.data.RemindAlbumData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.DbMapper;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.ChooseSortPopup;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Passes itself to the adapter as the FinishListener, so the adapter can call onFinish, which
 * restores the empty-cache icon while editing.
 */
public class AlbumStudyStatusActivity extends RefreshListPage implements View.OnClickListener,FinishListener
{
    /**
     * These mode values are stored in editMode and also passed to adapter.setModeAndCourses, so
     * the adapter must use the same meaning for 0 and 1.
     */
    private static final int EDITMODE_NORMAL = 0;
    private static final int EDITMODE_EDITING = 1;

    /**
     * Message codes posted to the base page's handler; dispatchMessage adds a toast for
     * loadErrorWhat, and remindTeacher uses 301 and 302 on the same handler.
     */
    public final int loadSuccessWhat = 101;
    public final int loadErrorWhat = 102;
    /**
     * Created once by loadAlbumDetail; later loads cancel it and call doGetMore on it, and
     * showLoading retries it, so it must exist before showLoading runs.
     */
    private BaseRequest detailRequest;
    /**
     * Built on the first reminder and reused by cancel plus retry on later taps, always for the
     * same albumId.
     */
    private BaseRequest remindRequest;
    /**
     * Request payload: albumId is set once in initData, and id is overwritten with the orderId of
     * the last course loaded, by loadCourses and loadCoursesFromDb.
     */
    private GetAlbumDetailData albumDetailData;
    private ImageView coverView;
    private TextView albumNameText;
    private TextView authorNameText;
    private TextView subscribeText;
    private TextView originalPriceText;
    private TextView boughtStatusCount;

    private Button getAllButton;
    private TextView getAllText;

    private LinearLayout noteLayout;
    private TextView noteCountText;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;

    private LinearLayout boughtStatusLayout;
    /**
     * Prefix of the subscribe footer text, followed by the course count and update frequency in
     * bindAlbumInfo.
     */
    private String subscribeDesc;
    /**
     * Pixel size of size_100dip, used both as the width parameter added to the cover URL and as
     * the fetch size.
     */
    private int coverSize;

    /**
     * Comes from the "jump" extra; when true, both back paths start MainActivity with a cleared
     * task before this page finishes.
     */
    private boolean jumpToMain = false;

    /**
     * May come from the "album" extra, and is then replaced by the detail response or by the
     * stored row in loadAlbumFromDb; several methods dereference it without a null check.
     */
    private Album album;

    private LinearLayout headerLayout;
    private LinearLayout tabLayout;
    /**
     * Screen Y of the header, measured on the first scroll while still 0; a header that really
     * sits at Y 0 is therefore measured again on every scroll.
     */
    private int headerOffsetTop = 0;

    private LinearLayout titleLeftLayout;
    private LinearLayout titleRightLayout;

    private CourseListAdapter2 adapter;
    private ArrayList<Course> courseList;
    /**
     * Full course array from the last successful detail response; loadCourses cuts pages of 20
     * from it into courseList.
     */
    private ArrayList<Course> allCourses;
    private LinearLayout sortLayout;
    private LinearLayout chooseLayout;
    private TextView sortText;
    private ImageView popupIcon;
    private ImageView sortIcon;
    /**
     * 专辑id
     */
    private long albumId;

    /**
     * Starts at 0, which is EDITMODE_NORMAL, because an int field defaults to zero.
     */
    private int editMode;

    private AlertDialog dialog;
    private TextView dialogMessage;
    private LinearLayout downloadDescLayout;
    private View footerSubscribeView;

    /**
     * Index in allCourses where the next page starts; after a page is appended it equals that
     * page's end index.
     */
    private int loadOffset;

    /**
     * Flipped by toggleSort; loadCourses reverses courseList after appending a page while it is
     * true.
     */
    private boolean sortReversed;

    private ImageView emptyView;
    private ImageView emptyIcon;
    private LinearLayout albumStatusLayout;
    private View headerSpaceView;
    private View footerSpaceView;
    private View headerCourseView;
    private View chooseHeaderView;
    /**
     * First visible list position saved by enterEditMode and restored by exitEditMode.
     */
    private int savedPosition = 0;

    /**
     * Creates the receiver once and registers it for three actions; onCreate calls this and
     * onDestroy calls the matching unregister.
     */
    private void registerStatusReceiver()
    {
        if(statusReceiver==null)
        {
            statusReceiver = new StatusReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.buynewalbum");
        intentFilter.addAction("com.welrovex.jdxk.albumcompletecountchange");
        //监听买了一节课
        intentFilter.addAction("com.welrovex.jdxk.buynewcourse");
        registerReceiver(statusReceiver,intentFilter);
    }

    /**
     * The receiver is always created before registerReceiver, so after onCreate this guard passes.
     */
    private void unregisterStatusReceiver()
    {
        if(statusReceiver!=null)
        {
            unregisterReceiver(statusReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pendingTag = "课单学习页";
        setContentView(R.layout.activity_album_study);
        // Views come first because initData sets the adapter on listView and bindAlbumInfo writes
        // to these views; the receiver is registered last so its callbacks find the fields set.
        initViews4();
        initData();
        registerStatusReceiver();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-binds the visible rows when the page returns to the front; adapter is null only if
        // onCreate did not reach initData.
        if(adapter!=null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterStatusReceiver();
        if(adapter!=null)
        {
            adapter.unregisterListeners();
        }
        // Clears the static popup instance that showChoosePopup obtains through
        // ChooseSortPopup.getInstance(this).
        ChooseSortPopup.instance = null;
    }

    @Override
    protected boolean isRefreshEnabled()
    {
        // Returns false to the base page's refresh switch, so the list is filled by
        // loadAlbumDetail and the database fallback.
        return false;
    }

    private StatusReceiver statusReceiver;

    private void initViews4()
    {

        // The base initViews runs first; listView, which is used later in this method, is taken
        // from the base page.
        initViews();

        // Built with AbsListView params because bindAlbumInfo adds it as a list footer, and only
        // for type 2 albums.
        footerSubscribeView = LayoutInflater.from(this).inflate(R.layout.footer_album_study_subscribe, null);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerSubscribeView.setLayoutParams(lp);
        // The "thirst" button in the subscribe footer sends the reminder request through
        // remindTeacher.
        footerSubscribeView.findViewById(R.id.thirst).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                remindTeacher();
            }
        });
        subscribeText = (TextView) footerSubscribeView.findViewById(R.id.subscribe_text);

        headerLayout = (LinearLayout) findViewById(R.id.header);
        tabLayout = (LinearLayout) findViewById(R.id.tab);
        coverView = (ImageView) findViewById(R.id.cover);
        albumNameText = (TextView) findViewById(R.id.album_name);
        authorNameText = (TextView) findViewById(R.id.author_name);
        noteLayout = (LinearLayout) findViewById(R.id.note_layout);
        noteCountText = (TextView) findViewById(R.id.note_count);
        getAllText = (TextView) findViewById(R.id.get_all_text);
        originalPriceText = (TextView) findViewById(R.id.original_price);
        // ORs the strike-through bit into the existing paint flags, so the flags already set are
        // kept.
        originalPriceText.getPaint().setFlags(originalPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        getAllButton = (Button) findViewById(R.id.get_all);
        // buyAlbum runs from onThrottledClick rather than plain onClick.
        getAllButton.setOnClickListener(new ThrottledClickListener(){
            @Override
            public void onThrottledClick(View v){
                buyAlbum();
            }
        });
        boughtStatusCount = (TextView) findViewById(R.id.bought_status_count);
        titleLeftLayout = (LinearLayout) findViewById(R.id.titlebar_left);
        titleRightLayout = (LinearLayout) findViewById(R.id.titlebar_right);
        boughtStatusLayout = (LinearLayout) findViewById(R.id.bought_status_layout);

        progressBar = (ProgressBar)findViewById(R.id.progress);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);//进度条
        progressText = (TextView)findViewById(R.id.progress_text);

        titleLeftLayout.setOnClickListener(this);
        titleRightLayout.setOnClickListener(this);

        // Title-left acts as back and does the same as onBackPressed.
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(jumpToMain)
                {
                    Intent intent = new Intent();
                    intent.setClass(AlbumStudyStatusActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });

        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Does nothing until an album has been bound; the share dialog gets type 1 with
                // the cover, name and id.
                if(album != null){
                    new ShareDialog(AlbumStudyStatusActivity.this,
                                    1,
                                    album.cover,
                                    album.name,
                                    album.id).show();
                }
            }
        });

        // Headers and footers are added here, before initData calls setAdapter, since older
        // ListView versions only accept headers added before an adapter is set.
        addListHeaders();
        addFooter();

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i){
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                // Moves the header up by the scroll amount, capped at
                // album_study_header_offset_dis. Example: a scroll of 50 with a cap of 120 gives
                // max(-50, -120) = -50, while a scroll of 300 gives -120.
                int dis = Math.max(-getScrollY(absListView), -getResources().getDimensionPixelSize(R.dimen.album_study_header_offset_dis));
                ViewHelper.setTranslationY(headerLayout, dis);
                int[] tabLocation = new int[2];
                tabLayout.getLocationOnScreen(tabLocation);
                int tabX = tabLocation[0];
                int tabY = tabLocation[1];

                if(headerOffsetTop  == 0){
                    int[] headerLocation = new int[2];
                    headerLayout.getLocationOnScreen(headerLocation);
                    headerOffsetTop = headerLocation[1];
                }
                // When the tab has risen above the header's first measured top, the header is
                // moved up by the full album_header_height, which overrides the capped value set
                // above.
                if(tabY < headerOffsetTop){
                    ViewHelper.setTranslationY(headerLayout,  -getResources().getDimension(R.dimen.album_header_height));
                }
            }
        });

        emptyIcon = (ImageView) findViewById(R.id.icon);
    }

    /**
     * Estimates how far the list has scrolled in pixels, and returns 0 when the list has no
     * children yet.
     */
    public int getScrollY(AbsListView absList){

        View c = absList.getChildAt(0);
        if(c == null){
            return 0;
        }

        int firstVisiblePosition = absList.getFirstVisiblePosition();
        int top = c.getTop();

        // While row 0 is the first visible row, the negated top of the first child gives the exact
        // scroll distance.
        if(firstVisiblePosition == 0){
            return -top;
        }
        else{
            // Past row 0 the estimate assumes every row is as tall as the first visible child and
            // adds the spacer height. Example: first visible 4, top -30, child height 100, spacer
            // H gives 30 + 300 + H.
            return -top + (firstVisiblePosition - 1) * c.getHeight() + getResources().getDimensionPixelSize(R.dimen.album_study_header_height);
        }
    }

    /**
     * Adds three headers in order: a spacer of album_study_header_height that keeps room under the
     * floating header, the course header holding the download note and empty view, and the
     * choose/sort bar. It then adds a spacer footer. Because of these header rows, list positions
     * do not match course indexes, and the item click handler works from the item id instead.
     */
    private void addListHeaders(){

        headerSpaceView = new LinearLayout(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.album_study_header_height));
        headerSpaceView.setLayoutParams(lp);
        listView.addHeaderView(headerSpaceView);

        headerCourseView = LayoutInflater.from(this).inflate(R.layout.header_study_course_list, null);
        downloadDescLayout = (LinearLayout) headerCourseView.findViewById(R.id.downmanager_desc_layout);
        emptyView = (ImageView) headerCourseView.findViewById(R.id.empty_view);
        // The download note stays hidden until enterEditMode shows it.
        downloadDescLayout.setVisibility(View.GONE);
        listView.addHeaderView(headerCourseView);

        chooseHeaderView = LayoutInflater.from(this).inflate(R.layout.header_study_album_course_list, null);
        sortText = (TextView) chooseHeaderView.findViewById(R.id.hacl_tv_choose_sort);
        popupIcon = (ImageView) chooseHeaderView.findViewById(R.id.hacl_iv_choose_popup);
        sortIcon = (ImageView) chooseHeaderView.findViewById(R.id.hacl_iv_choose_sort);

        chooseLayout = (LinearLayout) chooseHeaderView.findViewById(R.id.hacl_tv_choose);
        chooseLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showChoosePopup();
            }
        });

        sortLayout = (LinearLayout) chooseHeaderView.findViewById(R.id.hacl_tv_sort);
        sortLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                toggleSort();
            }
        });
        albumStatusLayout = (LinearLayout) chooseHeaderView.findViewById(R.id.album_status);
        // Stays hidden until bindAlbumInfo finds a course count above zero.
        albumStatusLayout.setVisibility(View.GONE);
        listView.addHeaderView(chooseHeaderView);

        footerSpaceView = new View(this);
        AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.compoent_layout_margin));
        footerSpaceView.setLayoutParams(lp1);
        listView.addFooterView(footerSpaceView);
    }

    /**
     * Appends one page of up to 20 courses from allCourses, starting at start, which must lie in
     * 0..allCourses.size(). Example: with 45 courses and start 40, end becomes 45, five courses
     * are appended, loadOffset becomes 45 and id takes the orderId of the 45th course. A start
     * equal to the size gives an empty page.
     */
    private void loadCourses(int start)
    {
        loadOffset = start;
        if(allCourses!=null&&allCourses.size()>0)
        {
            int end = loadOffset + 20;
            if(end>allCourses.size()){
                end = allCourses.size();
            }
            AppLogger.log("???===="+loadOffset+"==="+end);
            List<Course> subCourseList = allCourses.subList(loadOffset,end);
            // An empty page leaves courseList and the counters unchanged, but the success message
            // is still posted on every branch.
            if(subCourseList!=null&&subCourseList.size()>0&&loadOffset!=allCourses.size())
            {
                albumDetailData.id = subCourseList.get(subCourseList.size()-1).orderId;
                loadOffset = end;
                // Each appended page adds one to totalCount, and loadedCount is kept one below it.
                totalCount++;
                loadedCount = totalCount - 1;
                courseList.addAll(subCourseList);
                if(sortReversed)
                {
                    // The whole list, old rows and new page together, is reversed after appending
                    // while the reversed sort is on.
                    Collections.reverse(courseList);
                }
                handler.sendEmptyMessage(loadSuccessWhat);
            }else
            {
                handler.sendEmptyMessage(loadSuccessWhat);
            }
        }else
        {
            handler.sendEmptyMessage(loadSuccessWhat);
        }
    }

    /**
     * 排序
     */
    private void toggleSort()
    {
        // Rebuilds courseList from the adapter's current courses in reverse, so two toggles give
        // the first order back; album must not be null, because its type is passed to the adapter.
        sortReversed = !sortReversed;
        courseList.clear();
        courseList.addAll(adapter.getCourses());
        Collections.reverse(courseList);
        if(sortReversed)
        {
            // The blue icon marks the reversed order and the gray one the normal order.
            sortIcon.setImageResource(R.drawable.choose_sort_blue);
        }else
        {
            sortIcon.setImageResource(R.drawable.choose_sort_gray);
        }
        adapter.setCoursesAndFilter(courseList,album.type);
    }

    private void showChoosePopup()
    {
        // The popup is a shared instance: its page ranges are rebuilt from album.courseCount and
        // its listener is set again on every open.
        final ChooseSortPopup popup = ChooseSortPopup.getInstance(this);
        PopupWindow p = popup.popupWindow;
        popup.buildPageRanges(album.courseCount);
        popup.setListener(new ChooseSortPopup.OnSortListener(){
            @Override
            public void onItemSelected(int position){
                ChooseSortPopup.PageRange pageRange = popup.adapter.getItem(position);
                //开始加载分页课程
                if(pageRange!=null)
                {
                    courseList.clear();
                    // Page ranges start at 1, so a range starting at 21 loads from index 20;
                    // courseList is cleared first, so the page replaces the list instead of adding
                    // to it.
                    loadCourses(pageRange.start-1);
                }
            }

            @Override
            public void onDismissed(){
                sortLayout.setEnabled(true);
                sortText.setTextColor(Color.parseColor("#333333"));
                popupIcon.setImageResource(R.drawable.choose__popup_gray);
            }
        });

        // A second tap while the popup is showing closes it, and onDismissed then restores the
        // sort bar.
        if(p.isShowing()){
            p.dismiss();
        }
        else{
            p.showAsDropDown(albumStatusLayout,0,0);
            sortLayout.setEnabled(false);
            sortText.setTextColor(Color.parseColor("#cccccc"));
            popupIcon.setImageResource(R.drawable.choose__popup_blue);
        }
    }

    private void initData(){
        // Reads the intent: "album" may be absent (null), "albumId" defaults to -1, and "jump"
        // defaults to false.
        subscribeDesc = getResources().getString(R.string.album_subscribe_desc1);
        Intent intent = getIntent();
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        album = (Album) intent.getSerializableExtra("album");
        albumId = intent.getLongExtra("albumId", -1);
        jumpToMain = intent.getBooleanExtra("jump", false);
        ActionReporter.getInstance().reportViewAlbumDetail(albumId);
        // Clears the album's new-course flag 500 ms later, through the base page's handler.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                MyCourseFragment.clearNewCourseFlag(albumId);
            }
        }, 500);

        albumDetailData = new GetAlbumDetailData();
        albumDetailData.albumId = albumId;

        courseList = new ArrayList<>();
        // This activity is passed as the adapter's FinishListener.
        adapter = new CourseListAdapter2(this, courseList, this);
        listView.setAdapter(adapter);

        // An album passed in the intent is shown at once; the detail request that follows replaces
        // it when it succeeds.
        if(album != null){
            bindAlbumInfo();
        }

        loadAlbumDetail();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                // l is the row id, which the header wrapping adapter reports as -1 for header and
                // footer rows. Those rows and any id past the end of courseList are ignored, and
                // the id is then used directly as the index into courseList.
                if(courseList == null || l < 0 || l >= courseList.size()){
                    return;
                }

                // Row taps are ignored while editing.
                if(editMode != EDITMODE_NORMAL){
                    return;
                }

                Course course = courseList.get((int) l);
                if(course == null){
                    return;
                }

                Intent intent = new Intent();
                // A course counts as bought if its own flag is set or the pay manager reports its
                // "c_" key as paid. Bought courses open CourseStudyStatusActivity; the others open
                // CourseActivity with an extra "courseId".
                boolean isSingleBuy = course.hasBought || PayManager.getInstance().isPaid("c_" + course.id);

                if(isSingleBuy){
                    intent.setClass(AlbumStudyStatusActivity.this, CourseStudyStatusActivity.class);
                }
                else{
                    intent.setClass(AlbumStudyStatusActivity.this, CourseActivity.class);
                    intent.putExtra("courseId", course.id);
                }

                intent.putExtra("course", course);
                startActivity(intent);

                // After opening a course, its new flag is cleared here and the list is filtered
                // again and redrawn, so the row's new mark goes away.
                if(course.newCourse){
                    course.newCourse = false;
                    adapter.setCoursesAndFilter(courseList, album.type);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void bindAlbumInfo(){

        // For type 2 the three footers are removed and added again, so the subscribe footer sits
        // above the spacer and the base page's footer, and a repeat call adds nothing twice.
        // bindAlbumInfo runs from initData, cancelTasks and the purchase broadcast.
        if(album.type == 2){
            listView.removeFooterView(footerSubscribeView);
            listView.removeFooterView(footerSpaceView);
            listView.removeFooterView(footerLayout);
            listView.addFooterView(footerSubscribeView);
            listView.addFooterView(footerSpaceView);
            listView.addFooterView(footerLayout);
            adapter.setHideActions(true);
        }
        else{
            listView.removeFooterView(footerSubscribeView);
            adapter.setHideActions(false);
        }

        albumNameText.setText(album.name);
        authorNameText.setText(album.author);
        if(album.courseCount>0)
        {
            albumStatusLayout.setVisibility(View.VISIBLE);
        }else
        {
            albumStatusLayout.setVisibility(View.GONE);
        }
        // A cover load that throws is swallowed, so the remaining header fields are still bound.
        try{

            ImageFetcher.getInstance().fetchImage(coverView, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, 0, false);
        }
        catch(Exception e){
        }

        subscribeText.setText(subscribeDesc + album.courseCount + "课," + album.updateFrequence + ".");

        // With notes, the count opens NotesActivity with the album id and type 1; without notes
        // the layout turns INVISIBLE and keeps its space.
        if(album.noteCount > 0){
            noteLayout.setVisibility(View.VISIBLE);
            noteCountText.setText(album.noteCount + "");
            noteLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intent = new Intent(AlbumStudyStatusActivity.this, NotesActivity.class);
                    intent.putExtra("id", album.id);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            });
        }
        else{
            noteLayout.setVisibility(View.INVISIBLE);
        }

        // A bought album shows progress with max courseCount and value completeCount, but the
        // label shows completeCount over hasBoughtCount; the buy controls are hidden.
        if(album.hasBought){
            boughtStatusLayout.setVisibility(View.GONE);
            getAllButton.setVisibility(View.GONE);
            originalPriceText.setVisibility(View.GONE);
            getAllText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(album.courseCount);
            progressBar.setProgress(album.completeCount);
            progressText.setText(album.completeCount + "/" + album.hasBoughtCount);
        }
        else{
            boughtStatusLayout.setVisibility(View.VISIBLE);
            getAllButton.setVisibility(View.VISIBLE);
            originalPriceText.setVisibility(View.VISIBLE);
            getAllText.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // Prices are stored in hundredths: a totalPrice of 1990 becomes 19.90 in the label.
            double originalPrice = album.totalPrice / 100d;
            originalPriceText.setText("原价￥" + CommonUtils.formatTwoDecimals(originalPrice));
            boughtStatusCount.setText(album.hasBoughtCount + "/" + album.courseCount);

            // Any payPrice of 0 or below counts as free: the button shows the free label and the
            // original-price row turns INVISIBLE.
            boolean isAlbumFree = (album.payPrice / 100d <= 0);
            double albumPrice = album.payPrice / 100d;
            if(isAlbumFree){
                getAllButton.setText("免费");
                getAllText.setVisibility(View.INVISIBLE);
                originalPriceText.setVisibility(View.INVISIBLE);
            }
            else{
                getAllText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                getAllButton.setText("￥" + CommonUtils.formatTwoDecimals(albumPrice));
            }
        }

        // Only when userType is exactly "TEACHER" does tapping the author name open
        // TeacherActivity with the album's userId.
        if("TEACHER".equals(album.userType))
        {
            authorNameText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(album!=null)
                    {
                        MobclickAgent.onEvent(AlbumStudyStatusActivity.this,"Album_teacher");
                        Intent intent = new Intent(AlbumStudyStatusActivity.this,TeacherActivity.class);
                        intent.putExtra("teacherId",album.userId);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * 购买课单
     */
    private void buyAlbum(){
        // The analytics event is sent before the guard, so it is sent even when the purchase goes
        // no further.
        MobclickAgent.onEvent(this, "MyCourse_album_buy");
        // No purchase starts while the album is unknown, has no previewCover, or is private.
        if(album == null || album.previewCover == null || album.isPrivate){
            return;
        }

        boolean isAlbumFree = (album.payPrice / 100d <= 0);
        // A free album stores the "a_" order key and opens the group-join dialog with type 1. A
        // paid album opens PayActivity with the intent's albumId, not album.id, and the author
        // name.
        if(isAlbumFree){
            PayManager.getInstance().setPayOrderKey("a_" + album.id);
            new GroupJoinDialog(this).show(album.id, 1);
        }
        else{
            Intent intent = new Intent( AlbumStudyStatusActivity.this, PayActivity.class);
            intent.putExtra("id", albumId);
            intent.putExtra("type", 1);
            intent.putExtra("teacherName", album.author);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

                    /**
                     * 提醒课程
                     */
    private void remindTeacher()
    {
        MobclickAgent.onEvent(this, "MyCourse_course_remind");
        // Later taps cancel the stored request and retry it with the albumId it was built with.
        if(remindRequest != null){
            remindRequest.cancelRequest();
            remindRequest.retry();
        }
        else{
            RemindAlbumData albumData = new RemindAlbumData();
            albumData.albumId = albumId;
            remindRequest = ApiService.getInstance().remindAlbum(albumData,
                                                                  new BaseRequest.BaseResponseListener<BaseResponseData>(){
                                                                      @Override
                                                                      public void onResponse(BaseRequestData requestData,
                                                                                             int error,
                                                                                             String errorMsg,
                                                                                             BaseResponse<BaseResponseData> response){
                                                                          // The result is sent to the handler: 301 on success,
                                                                          // or 302 with the server message, or a default text
                                                                          // when that message is empty; dispatchMessage shows
                                                                          // both as toasts.
                                                                          if(error == BaseResponse.RESPONSE_CODE_OK){
                                                                              handler.sendEmptyMessage(301);
                                                                          }
                                                                          else{
                                                                              Message message = handler.obtainMessage();
                                                                              message.obj = (errorMsg!=null&&errorMsg.length()>0)?errorMsg:"催课失败";
                                                                              message.what = 302;
                                                                              handler.sendMessage(message);
                                                                          }
                                                        }
                                                    });
            // Only the newly built request is registered with the base page; the retry path above
            // reuses the one registered before.
            addRequest(remindRequest);
        }
    }

    @Override
    public void onClick(View v){
        // The same two title-bar buttons mean different actions in each mode: left downloads all
        // or asks to clear the cache, right enters or leaves edit mode.
        switch(v.getId()){
            case R.id.titlebar_left:
                if(editMode == EDITMODE_NORMAL){
                    downloadAll();
                }
                else{
                    showClearCacheDialog();
                }
                break;
            case R.id.titlebar_right:
                if(editMode == EDITMODE_NORMAL){
                    enterEditMode();

                }
                else{
                    exitEditMode();
                }
                break;
        }
    }

    /**
     * 下载全部
     */
    private void downloadAll(){
        if(adapter != null){
            MobclickAgent.onEvent(this, "MyCourse_course_download_all");
            int networkType = CommonUtils.getNetworkType(this);
            // The network type picks the action: 1 starts the pending downloads, 2 first asks
            // through the no-Wi-Fi dialog, -1 shows an error toast, and any other value does
            // nothing.
            switch(networkType){
                case 1:
                    adapter.startPendingDownloads();
                    break;
                case 2:
                    showNoWifiDialog();
                    break;
                case -1:
                    ToastHelper.showToast(this, "网络链接错误");
                    break;
                default:
                    break;
            }
        }
    }

    private void deleteAllCache(){
        if(adapter != null){
            MobclickAgent.onEvent(this, "MyCourse_course_delete_all");
            // After the adapter clears its courses, the empty-cache icon is shown at once, without
            // checking what was left.
            adapter.clearCourses();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.empty_cache_icon));
        }
    }

    @SuppressWarnings("deprecation")
    private void enterEditMode(){
        // Saves the scroll position and jumps to the top, so the edit list starts at the top and
        // exitEditMode can return to the old place.
        footerSubscribeView.setVisibility(View.GONE);
        savedPosition = listView.getFirstVisiblePosition();
        listView.setSelectionFromTop(0, 0);
        ((ImageView) titleLeftLayout.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_delete_all_icon));
        ((TextView) titleLeftLayout.getChildAt(1)).setText("删除全部");
        ((TextView) titleLeftLayout.getChildAt(1)).setTextColor(Color.parseColor("#FF6262"));
        ((ImageView) titleRightLayout.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finish_icon));
        ((TextView) titleRightLayout.getChildAt(1)).setText("完成");
        // editMode is set before the adapter gets the downloaded subset, so item clicks are
        // already blocked. The title-bar children are read by index, 0 as ImageView and 1 as
        // TextView, so the layout must keep that order.
        editMode = EDITMODE_EDITING;
        ArrayList<Course> courses = getDownloadedCourses();
        adapter.setModeAndCourses(EDITMODE_EDITING, courses);
        emptyView.setVisibility(View.GONE);
        downloadDescLayout.setVisibility(View.VISIBLE);
        albumStatusLayout.setVisibility(View.GONE);
        // The empty icon turns invisible when any downloaded course exists and shows the
        // empty-cache image when none does.
        if(courses!=null&&courses.size()>0)
        {
            emptyIcon.setVisibility(View.INVISIBLE);
        }else
            {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
            emptyIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.empty_cache_icon));
        }
    }

    /**
     * A course counts as downloaded when the downloader has a saved update time above 0 for its id
     * as a string. Only courses already in courseList are checked, not the rest of allCourses.
     */
    private ArrayList<Course> getDownloadedCourses(){
        ArrayList<Course> downloadedCourses = new ArrayList<>();
        for(int i = 0;i<courseList.size();i++)
        {
            long updateTime = CourseDownloader.getInstance().getSavedUpdateTime(courseList.get(i).id+"");
            if(updateTime>0)
            {
                downloadedCourses.add(courseList.get(i));
            }
        }
        return downloadedCourses;
    }

    @SuppressWarnings("deprecation")
    private void exitEditMode(){
        // Reverses enterEditMode: the normal title bar comes back, courseList goes back to the
        // adapter and the saved position is restored after the headers are shown again.
        footerSubscribeView.setVisibility(View.VISIBLE);
        ((ImageView) titleLeftLayout.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_all_icon));
        ((TextView) titleLeftLayout.getChildAt(1)).setText("下载全部");
        ((TextView) titleLeftLayout.getChildAt(1)).setTextColor(getResources().getColor(R.color.selected));
        ((ImageView) titleRightLayout.getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_manager_icon));
        ((TextView) titleRightLayout.getChildAt(1)).setText("下载管理");
        editMode = EDITMODE_NORMAL;
        adapter.setModeAndCourses(EDITMODE_NORMAL, courseList);
        emptyView.setVisibility(View.VISIBLE);
        downloadDescLayout.setVisibility(View.GONE);
        // album is used without a null check here, so it must have been bound before edit mode
        // ends.
        if(album.courseCount>0){
            albumStatusLayout.setVisibility(View.VISIBLE);
        }else
            {
            albumStatusLayout.setVisibility(View.GONE);
        }
        listView.setSelectionFromTop(savedPosition,0);
        // The empty icon depends on the full courseList, not on the downloaded subset.
        if(courseList.size()<=0)
        {
            emptyIcon.setVisibility(View.VISIBLE);
        }else
        {
            emptyIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void loadAlbumDetail()
    {
        // Later calls cancel the pending request and call doGetMore with albumDetailData, whose id
        // holds the last loaded orderId.
        if(detailRequest != null){
            detailRequest.cancelRequest();
            detailRequest.doGetMore(albumDetailData);
        }
        else{
            detailRequest = ApiService.getInstance().getAlbumDetailStudy(albumDetailData, new BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailData>(){
                @Override
                public void onResponse(BaseRequestData requestData,
                                       int error,
                                       String errorMsg,
                                       BaseResponse<GetAlbumDetailData.AlbumDetailData> response){
                    // On success the shown list is cleared and album is replaced by the response's
                    // album. allCourses is replaced only when that album has a course array, and
                    // ids are saved after the success message is posted.
                    if(error == BaseResponse.RESPONSE_CODE_OK){
                        courseList.clear();
                        if(response.data!=null)
                        {
                            album = response.data.album;
                            if(album.courseList!=null)
                            {
                                allCourses = new ArrayList<>(Arrays.asList(album.courseList));
                                courseList.addAll(allCourses);
                            }
                        }
                        handler.sendEmptyMessage(loadSuccessWhat);
                        saveCourseIds(allCourses);
                    }
                    else{
                        // On error, the server message or the load_course_error string goes in
                        // message.obj, and dispatchMessage shows it as a toast.
                        Message message = handler.obtainMessage();
                        message.what = loadErrorWhat;
                        if(errorMsg != null && errorMsg.length() > 0){
                            message.obj = errorMsg;
                        }
                        else{
                            message.obj = getResources().getString(R.string.load_course_error);
                        }
                        handler.sendMessage(message);
                    }
                }
            });
            addRequest(detailRequest);
        }
    }

    /**
     * Ids used by loadCoursesFromDb: added by saveCourseIds, or parsed from the stored album's
     * courseids when no save happened in this session.
     */
    private ArrayList<Long> courseIds;

    /**
     * 保存最新的课程id用来查询
     */
    private void saveCourseIds(ArrayList<Course> courses){

        try{
            CourseDao courseDao = new CourseDao(this);
            for(int i = 0; i < courses.size(); i++){
                if(courseIds == null){
                    courseIds = new ArrayList<>();
                }

                Course c = courses.get(i);
                courseDao.updateOrInsert(DbMapper.courseToValues(c), c.id);
                courseIds.add(c.id);
            }
        }
        catch(Exception e){
        }
    }

    private void loadCoursesFromDb()
    {
        // Without saved ids, the album row is read first, which may set courseIds; if it does not,
        // nothing more is loaded.
        if(courseIds==null)
        {
            loadAlbumFromDb();
        }
        CourseDao courseDao = new CourseDao(this);
        if(courseIds != null){
            for(int i = 0; i < courseIds.size(); i++){
                // Each id is queried on its own, and ids whose row cannot be mapped to a course
                // are skipped; every cursor is closed right after mapping.
                Cursor cursor = courseDao.queryById(courseIds.get(i).longValue());
                Course course = DbMapper.cursorToCourse(cursor);
                if(course!=null)
                {
                    courseList.add(course);
                }
                if(cursor!=null)
                {
                    try{
                        cursor.close();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if(courseList!=null&&courseList.size()>0)
            {
                // Sets the request id to the last loaded orderId, as loadCourses does, so a later
                // doGetMore continues from there.
                albumDetailData.id = courseList.get(courseList.size()-1).orderId;
            }
            if(album != null){
                adapter.setCoursesAndFilter(courseList, album.type);
            }
            else{
                // Filter type 0 is used when no album has been loaded from either the network or
                // the database.
                adapter.setCoursesAndFilter(courseList, 0);
            }
            adapter.notifyDataSetChanged();
            if(courseList.size()>0)
            {
                hideFooter();
            }
        }
    }

    /**
     * album is replaced only when a stored row exists, but message 205 is posted either way,
     * before courseIds is set.
     */
    private void loadAlbumFromDb(){

        AlbumDao albumDao = new AlbumDao(this);
        Album stored = albumDao.queryById(albumId);
        if(stored != null){
            album = stored;
        }
        handler.sendEmptyMessage(205);
        if(stored != null){
            courseIds = DbMapper.splitToLongs(album.courseids);
        }
    }

    /**
     * 标记订阅课程已经购买
     */
    public boolean markCourseBought(long courseId)
    {
        boolean updated = false;
        if(courseList!=null&&courseId!=-1)
        {
            for(int i = 0; i<courseList.size(); i++)
            {
                if(courseList.get(i).id==courseId)
                {
                    courseList.get(i).hasBought = true;
                    album.hasBoughtCount+=1;
                    progressBar.setProgress(album.completeCount);
                    progressText.setText(album.completeCount+"/"+album.hasBoughtCount);
                    boughtStatusCount.setText(album.hasBoughtCount + "/" + album.courseCount);
                    adapter.notifyDataSetChanged();
                    updated = true;
                    break;
                }
            }
        }
        return updated;
    }

    @Override
    public void onFinish()
    {
        // Only in edit mode does this callback show the empty-cache icon; it ignores the adapter's
        // state.
        if(editMode == EDITMODE_EDITING)
        {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
            emptyIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_cache_icon));
        }
    }

    @Override
    public void showLoading()
    {
        super.showLoading();
        // Retries the detail request after the base loading UI is shown; this relies on initData
        // having created detailRequest.
        detailRequest.retry();
    }

    /**
     * After the base cancel, rebinds the header and list from the current album and courseList and
     * sets the empty icon from the list size; album must not be null.
     */
    @Override
    public void cancelTasks()
    {
        super.cancelTasks();
        hideFooter();
        bindAlbumInfo();
        adapter.setCoursesAndFilter(courseList, album.type);
        if(courseList.size()<=0)
        {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_cache_icon));
        }else
        {
            emptyIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showFooterFail()
    {
        super.showFooterFail();
        // The database copy is loaded only when nothing is shown, so a failed load does not add
        // cached rows to a list already on screen.
        if(courseList.size()<=0)
        {
            //显示缓存数据
            loadCoursesFromDb();
        }
    }

    @Override
    public void dispatchMessage(Message msg)
    {
        // The base handling runs first; this adds toasts for load errors (102) and for reminder
        // success (301) and failure (302), which carries its text in obj.
        super.dispatchMessage(msg);
        if(msg.what == loadErrorWhat)
        {
            showToast((String) msg.obj,false);
        }
        else if(msg.what == 301){
            ToastHelper.showToast(this, "已经成功提醒老师更新课程");
        }
        else if(msg.what == 302){
            ToastHelper.showToast(this, (String) msg.obj);
        }
    }

    @SuppressWarnings("deprecation")
    private void showClearCacheDialog(){

        View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        dialogMessage = (TextView) view.findViewById(R.id.message);
        TextView titleText = (TextView) view.findViewById(R.id.sure);
        titleText.setText("删除缓存");
        // show() comes before setContentView so the custom view replaces the default alert
        // content; the width is then set through the dialog window.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                MobclickAgent.onEvent(AlbumStudyStatusActivity.this, "MyCourse_album_delete");
                // Confirming deletes every cached course through deleteAllCache and then closes
                // the dialog; cancel only closes it.
                deleteAllCache();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialogMessage.setText("确认删除全部下载的课程缓存？");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
    }

    private void showNoWifiDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_dialog_withought_wifi, null);
        // A fresh local dialog is built on each call, with the same show-then-setContentView order
        // and width change as the clear-cache dialog.
        final AlertDialog tempDialog = new AlertDialog.Builder(this).create();
        tempDialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Confirming starts the pending downloads anyway, the same call that downloadAll
                // makes directly for network type 1.
                adapter.startPendingDownloads();
                tempDialog.dismiss();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                tempDialog.dismiss();
            }
        });
        tempDialog.setContentView(view);
        Window window = tempDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
    }

    @Override
    public void onBackPressed()
    {
        // With the jump flag, MainActivity is started with a cleared task before this page
        // finishes; without it the page just finishes.
        if(jumpToMain)
        {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Updates this page from purchase and progress broadcasts; it runs on the main thread, so it
     * can change views directly.
     */
    private class StatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            //购买专辑
            if("com.welrovex.jdxk.buynewalbum".equals(action))
            {
                long id = intent.getLongExtra("albumId",-1);
                // Acts only on this page's album: the buy button is hidden, the album becomes
                // bought with hasBoughtCount equal to courseCount, the header is rebound and every
                // loaded course is marked bought.
                if(albumId==id)
                {
                    getAllButton.setVisibility(View.INVISIBLE);
                    if(album!=null)
                    {
                        album.hasBought = true;
                        album.hasBoughtCount = album.courseCount;
                        progressBar.setMax(album.hasBoughtCount);
                        bindAlbumInfo();
                    }
                    if(courseList!=null)
                    {
                        for(int i = 0;i<courseList.size();i++)
                        {
                            courseList.get(i).hasBought = true;
                        }
                    }
                    if(adapter!=null&&album!=null)
                    {
                        adapter.setCoursesAndFilter(courseList,album.type);
                        if(courseList.size()<=0)
                        {
                            emptyIcon.setVisibility(View.VISIBLE);
                            emptyIcon.setVisibility(View.VISIBLE);
                            emptyIcon.setImageDrawable(ContextCompat.getDrawable(AlbumStudyStatusActivity.this, R.drawable.empty_cache_icon));
                        }else
                        {
                            emptyIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            else if("com.welrovex.jdxk.albumcompletecountchange".equals(action))
            {
                //更新progressbar
                long id = intent.getLongExtra("albumId",-1);
                int count = intent.getIntExtra("count",0);
                // Ignores a missing id, another album, a count of 0, or an album that is not
                // loaded yet; the labels are updated before completeCount is stored.
                if(id!=-1&&id==albumId&&count!=0&&album!=null)
                {
                    progressBar.setProgress(count);
                    progressText.setText(count+"/"+album.hasBoughtCount);
                    album.completeCount = count;
                }
            }
            //监听购买一节课
            else if("com.welrovex.jdxk.buynewcourse".equals(action))
            {
                long id = intent.getLongExtra("courseId",-1);
                // A missing courseId gives -1, which markCourseBought ignores, and it does nothing
                // when the course is not in the loaded list.
                markCourseBought(id);
            }
        }
    }
}
