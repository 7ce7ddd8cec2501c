/*
 * Shows the study report after a learner finishes a course's exercises. It scores the answers
 * stored in the Course passed in the intent, then either submits the result to the server or
 * fetches an existing report, and fills in the score, accuracy, collect state and recommended
 * courses. onCreate and onNewIntent both run initData, computeReport and loadReport in that order,
 * because the submitted result carries the correctCount that computeReport produces. The network
 * callbacks do not touch views; they post REQUEST_REPORT_* messages to a handler, and
 * handleMessage does all the rendering. reportDatas, set by those callbacks, is shared state read
 * by handleMessage, the click listeners and the collect-state broadcast receiver.
 */
package com.welrovex.jdxk.activity.learn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.StudentTaskListActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.ReportDatas;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.FeedMyResultData;
import com.welrovex.jdxk.net.data.GetNewCourseReportData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomGridView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ReportSharePopup;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.welrovex.jdxk.widget.group.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the application's list of report screens for its whole lifetime, so exit, back
 * and failure can close every open report together through finishAllReports.
 */
public class ExerciseReportActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MessageCallback{

    /**
     * The four values below are Message.what codes that the request callbacks post to handler and
     * that handleMessage switches on.
     */
    private static final int REQUEST_REPORT_SUCCESS = 301;
    private static final int REQUEST_REPORT_FAIL = 302;
    private static final int REQUEST_REPORT_AGAIN = 303;
    private static final int REQUEST_REPORT_ERROR = 304;

    /**
     * Deserialized from the "course" extra, and replaced when ExerciseActivity returns an updated
     * course; its answers and pages are the input for scoring.
     */
    private Course course;
    /**
     * Pixel size of the 75dip dimension, used both as the requested image width and as the display
     * size of the avatar.
     */
    private int avatarSize;

    /**
     * Delivers messages back to this activity's handleMessage through the MessageCallback
     * interface, and also runs the delayed share-popup check.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Taken from course.answers in initData; getUserAnswer, findAnswer and isAnswerRight scan this
     * array linearly.
     */
    private Course.Answer[] answers;
    /**
     * Reset to zero and recomputed by every computeReport call; correctCount is sent to the server
     * in submitReport and both are shown as "correct/total".
     */
    private int correctCount, totalQuestions;

    private ImageView coverView,avatarView,collectImage,questionImage;
    private TextView scoreText,nameView, courseNameView, teacherNameView,accuracyText,
            collectText,scoreDescText,addStateText,studyCountText,questionDesc;
    private LinearLayout suggestLayout,collectLayout,loadingView, questionLayout, questionContent;
    private FrameLayout reportLayout;

    private ScrollView scrollView;

    private CustomGridView gridView;

    /**
     * Pages containing at least one question, in the order computeReport visits them; this order
     * gives the numbering of the answer grid.
     */
    private ArrayList<Course.CoursePage> questionPages;
    private int currentPage = 0;

    /**
     * Non-cancelable loading dialog, recreated on every initData call and dismissed in onDestroy
     * if it is still showing.
     */
    public LoadingDialog shareDialog;
    /**
     * Rating from the "star" extra, -1 when absent. Any value of 0 or more makes loadReport submit
     * a fresh result instead of fetching a report, and only 5 can trigger the share popup.
     */
    private int star;
    private String detail;
    /**
     * From the "getCache" extra, default true; decides whether the completed course is written to
     * CourseCache on success.
     */
    private boolean needCache;
    /**
     * Null until a request succeeds; click handlers check for null so that taps made before the
     * report arrives do nothing.
     */
    private ReportDatas reportDatas;

    private RelativeLayout accuracyLayout;

    /**
     * Maps sub-page id to page for the current course; rebuilt at the start of computeReport and
     * read by getPagesByIds.
     */
    private HashMap<Long, Course.CoursePage> pageMap;

    private AlbumCollectReceiver albumReceiver;
    private String[] shareTexts;//分享弹框的默认文案

    /**
     * Runs every UI update that follows a network result, so view changes stay in one place
     * however the request finished.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case REQUEST_REPORT_SUCCESS:
                loadingView.setVisibility(View.GONE);
                reportLayout.setVisibility(View.VISIBLE);
                // The report has arrived, so the loading view is swapped for the report layout
                // before the fields are filled in.
                EvaluateActivity.finishInstance();
                scoreText.setText(reportDatas.credit + "分");
                // firstStudyComplete switches the label to the reward-credit wording and shows the
                // extra state text; otherwise the plain credit label is used and the state text is
                // hidden.
                if (reportDatas.firstStudyComplete){
                    scoreDescText.setText("奖励学分");
                    addStateText.setVisibility(View.VISIBLE);
                }else {
                    scoreDescText.setText("学分");
                    addStateText.setVisibility(View.GONE);
                }
                // Display name fallback: the saved name is used unless it is null or at most one
                // character long. In that case e_mail is read first, and a saved phone value
                // replaces it when present, because the e-mail is passed as the phone default.
                String name = SharedPrefs.getInstance(). getString("last_login", "name", "");
                if (name == null || name.length() <= 1) {
                    name = SharedPrefs.getInstance(). getString("last_login", "e_mail", "");
                    name = SharedPrefs.getInstance(). getString("last_login", "phone", name);
                    // Names longer than four characters get four middle characters masked, from
                    // index len/2-2 up to len/2+1. Example: "abcdefghij" (length 10, start 5)
                    // masks indexes 3 to 6 and gives "abc****hij"; a five-character value masks
                    // indexes 0 to 3 and keeps only the last character.
                    if (name.length() > 4) {
                        StringBuilder buffer = new StringBuilder();
                        char[] chars = name.toCharArray();
                        int start = chars.length/2;
                        int len = 2;
                        for (int i = 0; i < chars.length; i++) {
                            if (i >= start - len && i < start + len) {
                                buffer.append("*");
                            } else {
                                buffer.append(chars[i]);
                            }
                        }
                        name = buffer.toString();
                    }
                }
                nameView.setText(name);
                String avatar = SharedPrefs.getInstance(). getString("last_login", "avatar", "");
                courseNameView.setText(course.name);
                teacherNameView.setText(reportDatas.currentCourseTeacherName);
                // Image loading errors are caught here so that a bad cover URL cannot stop the
                // rest of the report from rendering; the cover is requested at full screen width.
                try{
                    ImageFetcher3.getInstance().fetchImage(
                            coverView,
                            BitmapUtils.addImageWidthParam(reportDatas.currentCourseCover, CommonUtils.getScreenSizeFromApp()[0]),
                            CommonUtils.getScreenSizeFromApp()[0],
                            R.drawable.album_default_icon,
                            false);
                }catch (Exception e){
                    e.printStackTrace();
                }

                try{
                    ImageFetcher3.getInstance().fetchImage(
                            avatarView,
                            BitmapUtils.addImageWidthParam(avatar, avatarSize),
                            avatarSize,
                            R.drawable.avatar_default,
                            true);
                }catch (Exception e){
                }

                // The accuracy row is hidden when the course had no question items, so it never
                // shows "0/0".
                if (totalQuestions > 0){
                    accuracyLayout.setVisibility(View.VISIBLE);
                    accuracyText.setText(correctCount + "/" + totalQuestions);
                }else {
                    accuracyLayout.setVisibility(View.GONE);
                }
                studyCountText.setText(reportDatas.completeCourseCount + "课");

                // Marks the course complete in memory, in the downloader's path record and, when
                // needCache is set, in CourseCache. MyCourseFragment is notified only on the
                // submit path (star >= 0).
                course.studyStatus = "COMPLETE";
                if (star >= 0) MyCourseFragment.onCourseCompleted(course.id);

                CourseDownloader.getInstance().setCoursePath(course.id, "COMPLETE");
                if (needCache) CourseCache.getInstance().save("" + course.id, course);

                showSuggestions();

                // The share popup is deferred by one second, and the isFinishing check inside
                // skips it if the screen is already closing by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (star == 5){
                            // The preference key combines the logged-in uid (-1 when none) and the
                            // album id, so a five-star rating shows the popup at most once per
                            // user and album; the flag is written before the popup is built.
                            String key = "show_report_share_" + SharedPrefs.getInstance().getLong("last_login", "uid", -1L) + "_" + reportDatas.currentAlbumId;
                            boolean showReportShare = SharedPrefs.getInstance().getBoolean("share_album_report", key, false);
                            if (!showReportShare){
                                SharedPrefs.getInstance().putBoolean2("share_album_report", key, true);
                                MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_share_popup");
                                String defaultShareText = "";
                                teacherNameView.setText(reportDatas.currentCourseTeacherName);
                                // Chooses one of the share texts at random; an empty or missing
                                // array leaves the default text empty.
                                if (shareTexts != null && shareTexts.length > 0){
                                    int random = new Random().nextInt(shareTexts.length);
                                    defaultShareText = shareTexts[random];
                                }

                                if(!isFinishing()){
                                    new ReportSharePopup(ExerciseReportActivity.this, reportDatas, defaultShareText).show();
                                }
                            }
                        }
                    }
                }, 1000);
                // Run last so that the collect button reflects both the server's albumInCollection
                // flag and any local collect or uncollect already recorded by CollectManager.
                updateCollectState();
                break;

            // On either failure code, any non-empty server message is shown, the result code -1000
            // is set and every report screen is closed. The only difference between the two codes
            // is which request produced them.
            case REQUEST_REPORT_FAIL:
                String msgObj = (String) msg.obj;
                if (msgObj != null && msgObj.length() > 0){
                    ToastHelper.showToast(this, msgObj);
                }
                setResult(-1000);
                MyApplication.getInstance().finishAllReports();
                break;

            case REQUEST_REPORT_ERROR:
                msgObj = (String) msg.obj;
                if (msgObj != null && msgObj.length() > 0){
                    ToastHelper.showToast(this, msgObj);
                }
                setResult(-1000);
                MyApplication.getInstance().finishAllReports();
                break;

            // Falls back to fetching the report for this course without submitting a result.
            case REQUEST_REPORT_AGAIN:
                loadNewCourseReport();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be paired with removeReports in onDestroy; otherwise the application keeps a
        // reference to a finished activity.
        MyApplication.getInstance().addReports(this);

        pendingTag = "学习报告页";
        pendingState = 1;

        // Views must exist before initData and computeReport, since computeReport toggles the
        // question layout and sets the grid adapter.
        setContentView(R.layout.activity_exercise_report);

        initViews();
        initData();
        // initData has already called finish() when the intent had no course, so scoring and
        // loading are skipped.
        if (course == null) return;
        computeReport();
        loadReport();

        // Makes sure the report opens scrolled to the top.
        scrollView.scrollTo(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and unregistered only in onDestroy.
        registerCollectReceiver();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a showing dialog before destruction prevents Android from reporting a leaked
        // window.
        if(shareDialog!=null && shareDialog.isShowing()){
            shareDialog.dismiss();
        }
        unregisterCollectReceiver();
        MyApplication.getInstance().removeReports(this);
        super.onDestroy();
        // Runs after super.onDestroy and only when a course was loaded, recording the course id as
        // a finished task for the student task list.
        if (course != null) StudentTaskListActivity.markTaskFinished(course.id);
    }

    /**
     * The receiver instance is created once and reused, and it listens only for the album
     * collect-state broadcast action.
     */
    private void registerCollectReceiver(){
        if (albumReceiver == null){
            albumReceiver = new AlbumCollectReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.albumcollectstatechange");
        registerReceiver(albumReceiver, filter);
    }

    private void unregisterCollectReceiver() {
        if (albumReceiver != null){
            unregisterReceiver(albumReceiver);
        }
    }

    /**
     * A report screen that is reused receives the new intent here. setIntent must come first,
     * because initData reads its extras through getIntent; the scoring and loading steps are then
     * repeated for the new course.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
        if (course == null) return;
        computeReport();
        loadReport();
    }

    /**
     * The album counts as collected when the server says so or CollectManager has recorded a
     * collect for "a_" plus the album id, unless CollectManager has also recorded an uncollect for
     * that key. The outcome is stored back into albumInCollection, which the collect button reads
     * to choose between collect and cancel.
     */
    private void updateCollectState() {
        if (reportDatas.albumInCollection || CollectManager.getInstance().isCollected("a_" + reportDatas.currentAlbumId)){
            if (!CollectManager.getInstance().isUncollected("a_" + reportDatas.currentAlbumId)){
                reportDatas.albumInCollection = true;
                collectImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collected));
                collectText.setTextColor(getResources().getColor(R.color.black));
                collectText.setText("课单已收藏");
                return;
            }
        }
        reportDatas.albumInCollection = false;
        collectImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collects));
        collectText.setTextColor(getResources().getColor(R.color.text_black));
        collectText.setText("收藏本课单");
    }

    private void initViews() {
        loadingView = (LinearLayout) findViewById(R.id.loading);
        reportLayout = (FrameLayout) findViewById(R.id.report_layout);
        loadingView.setVisibility(View.VISIBLE);

        questionContent = (LinearLayout) findViewById(R.id.layout_export_question_content);
        coverView = (ImageView) findViewById(R.id.course_cover);
        // The cover is one third of the screen width after subtracting two 10dip margins; for
        // example, a 1080px screen with 30px margins gives (1080 - 60) / 3 = 340px.
        int coverHeight = (CommonUtils.getScreenSizeFromApp()[0] - (int) getResources().getDimension(R.dimen.size_10dip)*2)/3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, coverHeight);
        coverView.setLayoutParams(params);
        scoreText = (TextView) findViewById(R.id.text_score);
        scoreDescText = (TextView) findViewById(R.id.text_score_desc);
        addStateText = (TextView) findViewById(R.id.text_add_state);
        studyCountText = (TextView) findViewById(R.id.study_count);
        suggestLayout = (LinearLayout) findViewById(R.id.course_suggest);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        gridView = (CustomGridView) findViewById(R.id.report_gridview);
        questionLayout = (LinearLayout) findViewById(R.id.report_question_layout);
        questionImage = (ImageView) findViewById(R.id.report_question_image);
        questionDesc = (TextView) findViewById(R.id.text_report_question_desc);

        avatarView = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        courseNameView = (TextView) findViewById(R.id.course_name);
        teacherNameView = (TextView) findViewById(R.id.teacher_name);
        accuracyLayout = (RelativeLayout) findViewById(R.id.layout_accuracy);
        accuracyText = (TextView) findViewById(R.id.text_accuracy);
        collectLayout = (LinearLayout) findViewById(R.id.layout_collect);
        collectImage = (ImageView) findViewById(R.id.image_collect);
        collectText = (TextView) findViewById(R.id.text_collect);
        // Toggles the album's collect state through CollectManager. The button itself is redrawn
        // later, when the collect-state broadcast reaches AlbumCollectReceiver.
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(reportDatas != null) {
                    if(reportDatas.albumInCollection) {
                        CollectManager.getInstance().cancelAlbumCollect(reportDatas.currentAlbumId);
                    }else{
                        MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_album_like");
                        CollectManager.getInstance().collectAlbum(reportDatas.currentAlbumId);
                    }
                }
            }
        });
        //分享
        findViewById(R.id.layout_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event tagged with the course name and opens the share dialog
                // with type 6 and the cover, name and id of the current course.
                if(reportDatas != null) {
                    //统计 分享报告
                    HashMap<String, String> map = new HashMap<>();
                    map.put("source", course.name);
                    MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_report_share", map);
                    new ShareDialog(ExerciseReportActivity.this, 6, reportDatas.currentCourseCover, reportDatas.currentCourseName, reportDatas.currentCourseId).show();
                }
            }
        });
        //退出
        findViewById(R.id.exit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit closes every open report screen, not only this one.
                MyApplication.getInstance().finishAllReports();
            }
        });
        //题目列表
        questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands or collapses the answer grid and flips the arrow icon to match.
                if (questionContent.getVisibility() == View.GONE){
                    questionContent.setVisibility(View.VISIBLE);
                    questionImage.setImageDrawable(ContextCompat.getDrawable(ExerciseReportActivity.this, R.drawable.icon_question_up));
                }else {
                    questionContent.setVisibility(View.GONE);
                    questionImage.setImageDrawable(ContextCompat.getDrawable(ExerciseReportActivity.this, R.drawable.icon_question_down));
                }
            }
        });

    }

    /**
     * Reads the intent extras into fields and prepares the share texts and loading dialog. Callers
     * must check course afterwards, because a missing course only calls finish() and leaves
     * answers unchanged.
     */
    private void initData(){
        shareTexts = new String[]{
                getResources().getString(R.string.report_share_text1),
                getResources().getString(R.string.report_share_text2),
                getResources().getString(R.string.report_share_text3),
                getResources().getString(R.string.report_share_text4),
                getResources().getString(R.string.report_share_text5),
                getResources().getString(R.string.report_share_text6)};

        avatarSize = (int) getResources().getDimension(R.dimen.size_75dip);
        shareDialog= new LoadingDialog(this);
        shareDialog.setCancelable(false);

        Intent intent = getIntent();
        star = intent.getIntExtra("star", -1);
        detail = intent.getStringExtra("detail");
        needCache = intent.getBooleanExtra("getCache", true);
        course = (Course) intent.getSerializableExtra("course");
        if(course == null) {
            finish();
        }else {
            answers = course.answers;
        }
    }

    /**
     * Clears earlier rows first so that onNewIntent does not stack duplicates. Because && binds
     * before ||, the section shows when recommends is non-empty or when a next course exists.
     */
    private void showSuggestions(){
        suggestLayout.removeAllViews();
        if(reportDatas.recommends != null && reportDatas.recommends.length > 0 || reportDatas.nextCourse != null) {
            suggestLayout.setVisibility(View.VISIBLE);
            addRecommendViews();
        }else {
            suggestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scores every question in the course and builds questionPages. Sub-pages are indexed by id
     * first, because each top-level page lists its children only by id. Each non-null page is
     * checked, followed by its resolved sub-pages, so a parent's questions are numbered before its
     * children's.
     */
    private void computeReport() {
        pageMap = new HashMap<>();
        Course.CoursePage[] subPages = course.courseSubPages;
        if (subPages != null && subPages.length > 0){
            for (Course.CoursePage subPage : subPages) {
                pageMap.put(subPage.id, subPage);
            }
        }
        correctCount = 0;
        totalQuestions = 0;

        int count = course.coursePages.length;

        questionPages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Course.CoursePage coursePage = course.coursePages[i];
            if (coursePage == null) continue;
            checkPage(coursePage);

            ArrayList<Course.CoursePage> subPagesSource = getPagesByIds(coursePage.getSubPages());
            if (subPagesSource != null && subPagesSource.size() > 0){
                for (Course.CoursePage subPageSource : subPagesSource) {
                    checkPage(subPageSource);
                }
            }
        }
        // With no question pages the whole question section is hidden; otherwise the grid is bound
        // to questionPages.
        if (questionPages.size() <= 0){
            findViewById(R.id.report_question_layout).setVisibility(View.GONE);
        }else {
            findViewById(R.id.report_question_layout).setVisibility(View.VISIBLE);
            gridView.setAdapter(new ReportGridAdapter());
            // A grid tap opens ExerciseActivity in mode 1 at the tapped position, with request
            // code 0, which onActivityResult matches to receive an updated course.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(ExerciseReportActivity.this, ExerciseActivity.class);
                    intent.putExtra("position", i);
                    intent.putExtra("course", course);
                    intent.putExtra("mode", 1);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                }
            });
        }
    }

    /**
     * Resolves child page ids against pageMap and returns an empty list, not null, when there are
     * no ids. Unknown ids are skipped. Pages that have items are given the learn-status answers
     * through initQuestions before they are returned, when the course has a learn status.
     */
    private ArrayList<Course.CoursePage> getPagesByIds(Long[] subPageIds){
        ArrayList<Course.CoursePage> subPages = new ArrayList<Course.CoursePage>();
        if(subPageIds == null) {
            return subPages;
        }
        Course.CoursePage coursePage;
        for(Long subPageIdObject : subPageIds){
            long subPageId = subPageIdObject;
            coursePage = pageMap.get(subPageId);
            if(coursePage != null) {
                if (coursePage.items != null && course.getLearnStatus() != null) {
                    coursePage.initQuestions(course.getLearnStatus().getAnswers());
                }
                subPages.add(coursePage);
            }
        }
        return subPages;
    }

    /**
     *
     * @param coursePage 要统计的课程页
     * @return 该页是否包含题目
     */
    private boolean checkPage(Course.CoursePage coursePage){
        boolean hasQuestion = false;
        boolean rightQuestion = true;
        if (!coursePage.isNeedSupport()){
            if (coursePage != null && coursePage.items != null){
                Course.PageItem[] items = coursePage.items;
                for (int k = 0; k < items.length; k++) {
                    Course.PageItem item = items[k];
                    // Single-choice question: the user's stored answer (0 when none is found) must
                    // equal the item's correctAnswer. If the JSON cannot be parsed, the item still
                    // counts toward the total but not toward correctCount, and the page's right
                    // flag is not touched.
                    if (item.type.equals("question")){
                        totalQuestions ++;
                        String content = item.content;
                        try {
                            JSONObject json = new JSONObject(content);
                            int correctAnswer = json.getInt("correctAnswer");
                            long id = json.getLong("id");
                            if (getUserAnswer(id) != correctAnswer){
                                rightQuestion = false;
                                coursePage.setRight(rightQuestion);
                            }
                            if (getUserAnswer(id) == correctAnswer){
                                correctCount ++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        hasQuestion = true;
                    } else if (item.type.equals("blank_question")){
                        totalQuestions ++;
                        String content = item.content;
                        try {
                            JSONObject json = new JSONObject(content);
                            JSONArray answers = json.getJSONArray("answers");
                            long id = json.getLong("id");
                            String[] userAnswers = new String[answers.length()];
                            for (int i=0 ; i<answers.length() ; i++) {
                                userAnswers[i] = answers.getString(i);
                            }
                            if (null == userAnswers || 0 >= userAnswers.length || !isAnswerRight(id)) {
                                rightQuestion = false;
                                coursePage.setRight(rightQuestion);
                            } else {
                                correctCount ++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hasQuestion = true;
                    }else if (item.type.equals("blank_select_question")){
                        totalQuestions ++;
                        String content = item.content;
                        try {
                            JSONObject json = new JSONObject(content);
                            long id = json.getLong("id");
                            boolean right = isAnswerRight(id);
                            if (right) {
                                correctCount ++;
                            } else {
                                rightQuestion = false;
                                coursePage.setRight(rightQuestion);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hasQuestion = true;
                    }else if (item.type.equals("question_group")){
                        totalQuestions ++;
                        String content = item.content;
                        try {
                            JSONObject json = new JSONObject(content);
                            long id = json.getLong("id");
                            Course.Answer answer = findAnswer("" + id);
                            if (answer == null || !answer.isRight) {
                                rightQuestion = false;
                                coursePage.setRight(rightQuestion);
                            }
                            if (answer != null && answer.isRight) {
                                correctCount ++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        hasQuestion = true;
                    }
                }
            }
            // Adds the page once per call, whatever the number of question items on it.
            if (hasQuestion) questionPages.add(coursePage);
        }
        return hasQuestion;
    }

    /**
     * Returns the answer of the first entry whose questionId matches, or 0 when no entry matches.
     */
    public int getUserAnswer(long questionId){
        int answer = 0;
        Course.Answer answerobj;
        for (int i = 0; i < answers.length; i++){
            answerobj = answers[i];
            if (answerobj.questionId == questionId){
                answer = answerobj.answer;
                break;
            }
        }
        return answer;
    }

    /**
     * Compares ids as strings, so the caller passes the numeric id already converted with ""+id;
     * returns null when nothing matches.
     */
    public Course.Answer findAnswer(String id){
        Course.Answer answer = null;
        Course.Answer answerobj;
        for (int i = 0; i < answers.length; i++){
            answerobj = answers[i];
            String answerId = String.valueOf(answerobj.questionId);
            if (answerId.equals(id)){
                answer = answerobj;
                break;
            }
        }
        return answer;
    }

    /**
     * Null entries are skipped and the loop does not stop at a match with another status, so the
     * result is true when any entry for this id has status 1.
     */
    public boolean isAnswerRight(long id) {
        boolean right = false;
        for (int i=0 ; i<answers.length ; ++i) {
            if (null != answers[i]) {
                Course.Answer answer = answers[i];
                if (answer.questionId == id) {
                    int status = answer.status;
                    if (1 == status) {
                        right = true;
                        break;
                    }
                }
            }
        }
        return right;
    }

    /**
     * Sends the learner's result, which includes correctCount and so depends on computeReport
     * having run. The uid is read from preferences and is -1 when not logged in.
     */
    private void submitReport(int star, String detail){
        long userId = SharedPrefs.getInstance(). getLong("last_login", "uid", -1L);
        FeedMyResultData data = new FeedMyResultData();
        data.userId = userId;
        data.courseId = course.id;
        data.costTime = course.getCostTime();
        data.correctCount = correctCount;
        data.star = star;
        data.detail = detail;
        data.identifyId = MyApplication.identifyId;
        addRequest(ApiService.getInstance().feedMyResult(data, new BaseRequest.BaseResponseListener<FeedMyResultData.FeedMyResultResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String errorMsg, BaseResponse<FeedMyResultData.FeedMyResultResponseData> response) {
                // Success requires a non-null response, code OK and a non-null data body; any
                // other outcome posts REQUEST_REPORT_ERROR with the server message.
                if (response != null && response.code == BaseResponse.RESPONSE_CODE_OK && response.data != null){
                    reportDatas = response.data.studyReportResult;
                    Message message = handler.obtainMessage();
                    message.what = REQUEST_REPORT_SUCCESS;
                    handler.sendMessage(message);
                }else {
                    Message msg = handler.obtainMessage();
                    msg.what = REQUEST_REPORT_ERROR;
                    msg.obj = errorMsg;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Fetches the report for the course without submitting anything; used when no star rating came
     * in the intent. A non-OK status posts REQUEST_REPORT_FAIL with the error message.
     */
    private void loadNewCourseReport(){
        GetNewCourseReportData data = new GetNewCourseReportData();
        data.courseId = course.id;
        addRequest(ApiService.getInstance().getNewCourseReport(data, new BaseRequest.BaseResponseListener<GetNewCourseReportData.NewCourseReportResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int statusCode, String errorMsg, BaseResponse<GetNewCourseReportData.NewCourseReportResponseData> response) {
                if (statusCode == BaseResponse.RESPONSE_CODE_OK) {
                    reportDatas = response.data.studyReportResult;
                    handler.sendEmptyMessage(REQUEST_REPORT_SUCCESS);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = REQUEST_REPORT_FAIL;
                    message.obj = errorMsg;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * A star of 0 or more means the learner just rated the course, so the result is submitted; the
     * default of -1 fetches an existing report instead.
     */
    private void loadReport() {
        if (star > -1) {
            submitReport(star, detail);
        }else {
            loadNewCourseReport();
        }
    }

    /**
     * Builds the suggestion list: a "next course" row first when one exists, then one row for each
     * recommendation.
     */
    private void addRecommendViews() {
        int count =  reportDatas.recommends == null ? 0 : reportDatas.recommends.length;
        int screenW = CommonUtils.getScreenSizeFromApp()[0];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(reportDatas.nextCourse != null) {
            final Course nextCourse = reportDatas.nextCourse;
            View itemNextView = LayoutInflater.from(this).inflate(R.layout.item_course_next, null);
            TextView nameView = (TextView) itemNextView.findViewById(R.id.text_course_name);
            final TextView statusView = (TextView) itemNextView.findViewById(R.id.course_status);
            nameView.setText(nextCourse.name);

            // Tapping the next-course row opens a bought course directly. An unbought free course
            // (price 0 or less) stores the "c_" order key and opens the join dialog with mode 2; a
            // paid course opens its detail page.
            itemNextView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {

                    HashMap<String,String> map = new HashMap<>();
                    map.put("source", "next");
                    MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_report_recommand");

                    //直接进入
                    if(nextCourse.hasBought){
                        LoadingCourseActivity.start(ExerciseReportActivity.this, nextCourse.id);
                    }else {
                        if(nextCourse.price <= 0){//免费购买
                            PayManager.getInstance().setPayOrderKey("c_" + nextCourse.id);
                            new GroupJoinDialog(ExerciseReportActivity.this).show(nextCourse.id, 2);
                        }else {//跳转课程详情
                            Intent intent = new Intent(ExerciseReportActivity.this, CourseActivity.class);
                            intent.putExtra("courseId", nextCourse.id);
                            intent.putExtra("course", nextCourse);
                            startActivity(intent);
                        }
                    }
                }
            });
            // The status label always opens the course detail page, whether or not the course has
            // been bought.
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HashMap<String,String> map = new HashMap<>();
                    map.put("source", "next");
                    MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_report_recommand");

                    //跳转课程详情
                    Intent intent = new Intent(ExerciseReportActivity.this, CourseActivity.class);
                    intent.putExtra("courseId", nextCourse.id);
                    intent.putExtra("course", nextCourse);
                    startActivity(intent);
                }
            });
            suggestLayout.addView(itemNextView, params);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final int coverSize = (int) getResources().getDimension(R.dimen.size_50dip);
        for (int i = 0; i < count; i++) {
            View convertView = LayoutInflater.from(this).inflate(R.layout.item_course_suggest, null);

            TextView titleView = (TextView) convertView.findViewById(R.id.text_recommend_title);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_recommend_cover);
            TextView nameView = (TextView) convertView.findViewById(R.id.text_recommend_name);
            TextView teacherNameView = (TextView) convertView.findViewById(R.id.text_teacher_name);
            TextView priceView = (TextView) convertView.findViewById(R.id.text_price);
            TextView courseCountView = (TextView) convertView.findViewById(R.id.text_course_count);
            TextView evaluateView = (TextView) convertView.findViewById(R.id.text_recommend_evaluate);
            RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            LinearLayout recLayout = (LinearLayout) convertView.findViewById(R.id.layout_rec);
            TextView recNameView = (TextView) convertView.findViewById(R.id.rec_student_name);
            RatingBar recRatingBar = (RatingBar) convertView.findViewById(R.id.ratingbar_rec);
            TextView recTimeView = (TextView) convertView.findViewById(R.id.text_rec_time);
            TextView recContentView = (TextView) convertView.findViewById(R.id.recommend_content);
            ImageView ivTeacherTag = (ImageView) convertView.findViewById(R.id.image_teacher_tag);
            TextView tvStudentTag = (TextView) convertView.findViewById(R.id.text_student_tag);
            TextView tvDesc = (TextView) convertView.findViewById(R.id.text_recommend_desc);
            View divide = convertView.findViewById(R.id.divide_rec);

            final ReportDatas.Recommend recommend = reportDatas.recommends[i];

            nameView.setText(recommend.name);
            teacherNameView.setText(recommend.teacherName);
            tvDesc.setText(recommend.recTitleText);

            // Prices are divided by 100 before formatting, so 1990 becomes 19.9 before
            // formatTwoDecimals; 0 or less shows the free label.
            if(recommend.price > 0){
                priceView.setText("￥" + CommonUtils.formatTwoDecimals(recommend.price / 100.0));
            }else{
                priceView.setText("免费");
            }
            try {
                ImageFetcher3.getInstance().fetchImage(
                        imageView,
                        BitmapUtils.addImageWidthParam(recommend.cover, coverSize),
                        coverSize,
                        R.drawable.album_default_icon,
                        false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Turns a decimal rating into star calls using its first decimal digit. For 3.85,
            // feedbackStar is 38 and star is 3: a remainder of 8 or more rounds up to 4. A
            // remainder of 3 to 7 (for example 3.5) keeps 3 with the second argument true, and 2
            // or less (for example 3.2) keeps 3 with it false. Ratings below 1 hide the bar and
            // its text.
            int feedbackStar = (int) (recommend.feedbackStar * 10.0);
            int star = (int) recommend.feedbackStar;
            if(star < 1) {
                ratingBar.setVisibility(View.INVISIBLE);
                evaluateView.setVisibility(View.INVISIBLE);
            }else{
                evaluateView.setText("评分" + CommonUtils.formatDecimal(recommend.feedbackStar) + " (" + recommend.feedbackNum + ")");
                ratingBar.setVisibility(View.VISIBLE);
                if(feedbackStar - star * 10 >= 8) {
                    ratingBar.setRating(star + 1, false);
                }else if(feedbackStar - star * 10 > 2) {
                    ratingBar.setRating(star, true);
                }else {
                    ratingBar.setRating(star, false);
                }
            }

            // Only the first recommendation row carries the section title.
            if (i == 0) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // When a reason or feedback is flagged for display, teacher and album sources show a
            // teacher recommendation with the tag icon. Any other source shows a user's rating,
            // its date as yyyy-MM-dd and the user's name, using the same rounding as the main
            // rating.
            if (recommend.showRecReasonOrFeedback == 1) {
                recLayout.setVisibility(View.VISIBLE);
                divide.setVisibility(View.VISIBLE);
                if ("TEACHER".equals(recommend.source) || "ALBUM".equals(recommend.source)) {
                    recNameView.setText(recommend.teacherName + "老师推荐:");
                    ivTeacherTag.setVisibility(View.VISIBLE);
                    tvStudentTag.setText("");
                    recRatingBar.setVisibility(View.GONE);
                    recTimeView.setVisibility(View.GONE);
                } else {
                    int feedbackStar1 = (int) (recommend.recFeedbackStar * 10.0);
                    int star1 = (int) recommend.recFeedbackStar;
                    if (star1 < 1) {
                        recRatingBar.setVisibility(View.INVISIBLE);
                    } else {
                        recRatingBar.setVisibility(View.VISIBLE);
                        if (feedbackStar1 - star1 * 10 >= 8) {
                            recRatingBar.setRating(star1 + 1, false);
                        } else if (feedbackStar1 - star1 * 10 > 2) {
                            recRatingBar.setRating(star1, true);
                        } else {
                            recRatingBar.setRating(star1, false);
                        }
                    }
                    recTimeView.setVisibility(View.VISIBLE);
                    recTimeView.setText(simpleDateFormat.format(new Date(recommend.recFeedbackTime)));

                    ivTeacherTag.setVisibility(View.GONE);
                    tvStudentTag.setText("用户");
                    recNameView.setText(recommend.recUserName);
                }
                recContentView.setText(recommend.recReasonOrFeedback);
            } else {
                recLayout.setVisibility(View.GONE);
                divide.setVisibility(View.GONE);
            }

            teacherNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ExerciseReportActivity.this, TeacherActivity.class);
                    intent.putExtra("teacherId", recommend.teacherId);
                    startActivity(intent);
                }
            });

            // Only ALBUM and COURSE recommendations are added to the layout; rows of any other
            // type are inflated and filled but never shown.
            if ("ALBUM".equals(recommend.type)) {
                courseCountView.setText("(" + recommend.courseNum + "课)");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String,String> map = new HashMap<>();
                        map.put("source", "parent_album");
                        MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_report_recommand", map);

                        Intent intent = new Intent(ExerciseReportActivity.this, AlbumActivity.class);
                        intent.putExtra("title", "教师课单");
                        intent.putExtra("albumId", recommend.id);
                        intent.putExtra("albumtype", 0);
                        intent.putExtra("pvid", recommend.pvid);
                        startActivity(intent);
                    }
                });
                suggestLayout.addView(convertView, params);
            } else if ("COURSE".equals(recommend.type)) {
                courseCountView.setText("");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        HashMap<String,String> map = new HashMap<>();
                        map.put("source", "recommend");
                        MobclickAgent.onEvent(ExerciseReportActivity.this, "CoursePage_report_recommand", map);

                        Intent intent = new Intent(ExerciseReportActivity.this, CourseActivity.class);
                        intent.putExtra("courseId", recommend.id);
                        intent.putExtra("pvid", recommend.pvid);
                        startActivity(intent);
                    }
                });
                suggestLayout.addView(convertView, params);
            }
        }
    }

    /**
     * Records the selected page index required by the ViewPager listener interface.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Request code 0 is the grid's ExerciseActivity launch. Result 1 with a course extra replaces
     * the held course, but nothing is rescored until computeReport runs again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0){
            if (resultCode == 1){
                if (data != null && data.getSerializableExtra("course") != null){
                    course = (Course) data.getSerializableExtra("course");
                }
            }
        }
    }

    /**
     * Back behaves like exit and closes every report screen through the application instead of
     * only this activity.
     */
    @Override
    public void onBackPressed() {
        MyApplication.getInstance().finishAllReports();
    }

    /**
     * Adapter for the answer grid: one cell per question page, numbered from 1, with a right or
     * wrong background taken from the page's isRight flag.
     */
    private class ReportGridAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return questionPages.size();
        }

        @Override
        public Object getItem(int position) {
            return questionPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated for every position, and convertView is not used.
            LinearLayout view = (LinearLayout) LayoutInflater.from(ExerciseReportActivity.this).inflate(R.layout.item_report_gridview, null);
            TextView textView = (TextView) view.findViewById(R.id.number);
            textView.setText("" + (position+1));
            if (questionPages.get(position).isRight()){
                textView.setBackgroundResource(R.drawable.report_right);
            } else {
                textView.setBackgroundResource(R.drawable.report_wrong);
            }
            return view;
        }
    }

    /**
     * 收藏课单状态变化广播Receiver
     */
    private class AlbumCollectReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the collect-state action whose "key" extra equals "a_" plus the
            // current album id, and only once reportDatas is loaded.
            if ("com.welrovex.jdxk.albumcollectstatechange".equals(intent.getAction())){
                String liveKey = intent.getStringExtra("key");
                if (liveKey != null){
                    if (reportDatas != null && liveKey.equals("a_" + reportDatas.currentAlbumId)){
                        updateCollectState();
                    }
                }
            }
        }
    }

}
