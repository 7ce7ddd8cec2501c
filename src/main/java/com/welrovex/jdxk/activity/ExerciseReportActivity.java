/*
 * Builds a learning report screen for a finished course exercise. onCreate and onNewIntent read
 * the course and an optional star rating and detail from the intent, then tally correct answers
 * across the course pages. They fill a grid with one numbered cell per question page, marked right
 * or wrong. When a star was passed, loadResultOrReport posts the user's result; otherwise it
 * requests the course report, and each request gets a callback holding this activity.
 * Recommendation rows for the next course, albums and courses are rebuilt into suggestLayout by
 * buildSuggestItems, and again when a purchase broadcast names a shown course or album.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Course.Answer;
import com.welrovex.jdxk.bean.Course.CoursePage;
import com.welrovex.jdxk.bean.Course.PageItem;
import com.welrovex.jdxk.bean.Course.RecommendAlbum;
import com.welrovex.jdxk.bean.Course.RecommendCourse;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.DownloadManager;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.FeedMyResultData;
import com.welrovex.jdxk.net.data.GetCourseReportData;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.widget.CustomGridView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewPager.OnPageChangeListener only to keep the selected page in pageIndex; the other
 * two callbacks do nothing.
 */
public class ExerciseReportActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    LinearLayout    loadingLayout;//加载页面
    FrameLayout     reportLayout;//报告显示区域

    TextView        scoreText;//分数
    TextView        scoreDescText;//评价
    TextView        addStateText;//状态
    TextView        studyCountText;//学习人数
    private LinearLayout suggestLayout;
    private ScrollView  scrollView;

    private CustomGridView gridView;

    private TextView   reportText;
    TextView           totalScoreText;
    ImageView          avatarView;
    TextView           userNameText;
    TextView           courseNameText;

    private ActionReceiver   receiver;

    /**
     * Handler tied to this activity; its message handling lives in ReportHandler.
     */
    Handler                  handler            = new ReportHandler(this);

    int                      pendingCount;
    int                      reserveCount;

    /**
     * Course read from the "course" extra; its answers and coursePages drive parseAnswers, and
     * onActivityResult can replace it.
     */
    Course                   course;

    /**当前选中页的位置*/
    private int              pageIndex          = 0;

    /**
     * Holds -1 when the intent has no "star" extra; any value above -1 makes loadResultOrReport
     * submit a result instead of fetching the report.
     */
    private int  star;
    private String detail;
    /**
     * Defaults to true when the intent lacks the "getCache" extra.
     */
    boolean    useCache;
    /**
     * Answers taken from course.answers, searched linearly by question id in findAnswerChoice and
     * isQuestionAnsweredRight.
     */
    private Answer[] answers;
    /**
     * Both counters are reset and recounted by each parseAnswers call; showScoreSummary turns them
     * into the correct-rate percentage.
     */
    private int      correctCount;
    private int      questionCount;
    /**
     * Pages holding at least one question item, in course order; the grid adapter numbers them
     * from 1.
     */
    private ArrayList<CoursePage> filteredPages;

    public LoadingDialog      loadingDialog;

    int           iconSize = 0;
    /**
     * Set from size_100dip at the start of buildSuggestItems, before the next-course cover is
     * loaded at that size.
     */
    private int   coverSize;

    long           timestamp;

    /**打败多少学生*/
    int             beatCount;
    double         ratio;

    /**
     * A null array counts as empty in updateSuggestVisibility, and buildSuggestItems replaces it
     * with an empty array.
     */
    RecommendCourse[]   recommendCourses;
    RecommendAlbum[]    recommendAlbums;

    /**下一节课推荐*/
    RecommendCourse     nextCourse;

    /**
     * Finishes the activities kept by the application instead of running the default back
     * handling; super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        MyApplication.getInstance().finishActivities();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the application's list only holds live
        // instances.
        MyApplication.getInstance().addActivity(this);
        pageName = "学习报告页";
        pageType = 1;
        setContentView(R.layout.activity_exercise_report);
        // Order matters: parseAnswers needs the grid views from findViews and the course from
        // readIntentExtras, and submitReport sends the correctCount that parseAnswers computes.
        findViews();
        readIntentExtras();
        parseAnswers();
        loadResultOrReport();
        scrollView.scrollTo(0, 0);
        // Registered once per creation and unregistered in onDestroy.
        registerActionReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing dialog before the activity goes away, so its window is not left
        // attached to a destroyed activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        MyApplication.getInstance().removeActivity(this);
        unregisterActionReceiver();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so readIntentExtras reads the new extras; views and the
        // receiver from onCreate are reused, not rebuilt.
        setIntent(intent);
        readIntentExtras();
        parseAnswers();
        loadResultOrReport();
    }

    /**
     * Appends text and colours from start to the new end with R.color.selected; callers pass
     * builder.length() taken before the append, so only the new text is coloured. If the colour
     * lookup throws, the trace is printed and the text stays uncoloured.
     */
    private SpannableStringBuilder appendColoredText(int start, SpannableStringBuilder builder, String text) {
        builder.append(text);
        try {
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.selected)), start, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * 找出用户在指定id的题目中所选择的答案
     */
    public int findAnswerChoice(long questionId) {
        // Returns 0 when no answer carries this id; parseAnswers compares the result with the
        // question's correctAnswer.
        int userChoice = 0;
        for (int i = 0; i < answers.length; i++) {
            Answer answer = answers[i];
            if (answer.questionId == questionId) {
                userChoice = answer.answer;
                break;
            }
        }
        return userChoice;
    }

    /**判断填空题是否正确*/
    public boolean isQuestionAnsweredRight(long questionId) {
        // True only when some non-null answer has this id and status 1; the stored text of the
        // answer is not looked at.
        boolean   isRight = false;
        for (int i =0;i<answers.length;i++) {
            Answer answer = answers[i];
            if (answer != null && answer.questionId == questionId && answer.status == 1) {
                isRight = true;
                break;
            }
        }
        return isRight;
    }

    private void readIntentExtras() {
        // Runs on every create and new intent, so a new non-cancelable LoadingDialog is made each
        // time.
        iconSize = (int) getResources().getDimension(R.dimen.size_75dip);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        Intent intent = getIntent();
        star = intent.getIntExtra("star", -1);
        detail = intent.getStringExtra("detail");
        useCache = intent.getBooleanExtra("getCache", true);
        // The course extra must be present, since its answers are read on the next line.
        course = (Course) intent.getSerializableExtra("course");
        answers = course.answers;
    }

    private void findViews() {
        loadingLayout = (LinearLayout) findViewById(R.id.loading);//加载页面
        reportLayout = (FrameLayout) findViewById(R.id.report_layout);//报告展示页面
        // The loading layout is visible from the moment views are found.
        loadingLayout.setVisibility(View.VISIBLE);

        scoreText = (TextView) findViewById(R.id.text_score);
        scoreDescText = (TextView) findViewById(R.id.text_score_desc);
        addStateText = (TextView) findViewById(R.id.text_add_state);
        studyCountText = (TextView) findViewById(R.id.study_count);
        suggestLayout = (LinearLayout) findViewById(R.id.course_suggest);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        gridView = (CustomGridView) findViewById(R.id.report_gridview);

        reportText = (TextView) findViewById(R.id.report_text);
        totalScoreText = (TextView) findViewById(R.id.total_score);
        avatarView = (ImageView) findViewById(R.id.avatar);
        userNameText = (TextView) findViewById(R.id.name);
        courseNameText = (TextView) findViewById(R.id.course_name);

        // Both exit controls get listeners holding this activity.
        findViewById(R.id.exit_icon).setOnClickListener(new ExitIconListener(this));
        findViewById(R.id.exit_text).setOnClickListener(new ExitTextListener(this));
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        pageIndex = arg0;
    }

    /**
     * Builds "答对 N 题 正确率 P%" plus "击败 B 位同学" when at least one answer is right, with each number
     * coloured. The rate is truncated, not rounded: 2 of 3 gives (int) 66.67 = 66%, and zero
     * questions give "100%".
     */
    final void showScoreSummary() {
        DecimalFormat df = new DecimalFormat("0.00");
        String str = "100%";
        if (questionCount <= 0) {
            str = "100%";
        } else {
            str = (int) (100.0 * correctCount / questionCount) + "%";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("答对 ");
        appendColoredText(builder.length(), builder, "" + correctCount);
        builder.append(" 题    正确率 ");
        appendColoredText(builder.length(), builder, "" + str);
        if (correctCount > 0) {
            builder.append("    击败 ");
            appendColoredText(builder.length(), builder, "" + beatCount);
            builder.append(" 位同学");
        }
        reportText.setText(builder);
    }

    private void loadResultOrReport() {
        DecimalFormat df = new DecimalFormat("0.00");
        // A star above -1 means the user has rated the course, so the result is posted; otherwise
        // only the report is requested.
        if (star > -1) {
            submitReport(star, detail);
        } else {
            loadCourseReport();
        }
    }

    /**提交testing获取report*/
    private void submitReport(int star, String detail) {
        // User id from the "last_login" preferences, or -1 when none is stored.
        long uid = PreferenceHelper.getInstance().getLong("last_login", "uid", (long) -1);
        FeedMyResultData data = new FeedMyResultData();
        data.userId = uid;
        data.courseId = course.id;
        data.costTime = course.getCostTime();
        // Relies on parseAnswers having run first, as onCreate and onNewIntent ensure.
        data.correctCount = correctCount;
        data.star = star;
        data.detail = detail;
        data.identifyId = MyApplication.identifyId;
        // The callback holds this activity so it can act on the server reply.
        RequestManager.getInstance().postMyResult(data, new ReportSubmitCallback(this));
    }

    /**
     * The layout is shown, and rows built, when any of the three sources has content; otherwise it
     * is GONE and buildSuggestItems is not run.
     */
    final void updateSuggestVisibility() {
        if ((recommendCourses != null && recommendCourses.length > 0) ||
            (recommendAlbums != null && recommendAlbums.length > 0) ||
            nextCourse != null) {
            suggestLayout.setVisibility(View.VISIBLE);
            buildSuggestItems();
        } else {
            suggestLayout.setVisibility(View.GONE);
        }
    }

    /**统计答题结果并筛选出含题目的页*/
    private void parseAnswers() {
        // Reset so a second run from onNewIntent does not add to the earlier counts.
        correctCount = 0;
        questionCount = 0;
        int count = course.coursePages.length;
        filteredPages = new ArrayList<CoursePage>();
        //记录题目总数
        for(int i = 0; i < count; i++) {
            CoursePage page = course.coursePages[i];
            // Null pages or pages without items are skipped entirely and count toward no total.
            if (page == null || page.items == null) {
                continue;
            }
            boolean hasQuestion = false;
            PageItem[] items = page.items;
            for (int j = 0; j < items.length; j++) {
                PageItem item = items[j];
                // A choice question stores JSON with "correctAnswer" and "id"; any one wrong
                // question marks the whole page wrong, and pages are only ever set to false here.
                if (item.type.equals("question")) {
                    hasQuestion = true;
                    questionCount++;
                    String content = item.content;
                    JSONObject tempJSON;
                    try {
                        tempJSON = new JSONObject(content);
                        int answer = tempJSON.getInt("correctAnswer");
                        long questionId = tempJSON.getLong("id");
                        if (findAnswerChoice(questionId) != answer) {
                            page.setRight(false);
                        }
                        if (findAnswerChoice(questionId) == answer) {
                            correctCount++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (item.type.equals("blank_question")) {
                    hasQuestion = true;
                    questionCount++;
                    String content = item.content;
                    JSONObject tempJSON;
                    try {
                        tempJSON = new JSONObject(content);
                        JSONArray array = tempJSON.getJSONArray("answers");
                        long questionId = tempJSON.getLong("id");
                        //获得正确答案数组
                        String[] textAnswerArray = new String[array.length()];
                        for (int index = 0; index < array.length(); index++) {
                            textAnswerArray[index] = array.getString(index);
                        }
                        if (textAnswerArray == null || textAnswerArray.length <= 0 || !isQuestionAnsweredRight(questionId)) {
                            page.setRight(false);
                        } else {
                            correctCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A page with several questions is still added only once.
            if (hasQuestion) {
                filteredPages.add(page);
            }
        }
        // With no question pages the whole question section is hidden and no adapter is set.
        if (filteredPages.size() <= 0) {
            findViewById(R.id.quesion_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.quesion_layout).setVisibility(View.VISIBLE);
            gridView.setAdapter(new CoursePageAdapter());
            gridView.setOnItemClickListener(new ReportGridItemClickListener(this));
        }
    }

    private void loadCourseReport() {
        GetCourseReportData data = new GetCourseReportData();
        data.courseId = course.id;
        // Fetches the report for this course id through a callback holding this activity.
        RequestManager.getInstance().getCourseReport(data, new ReportLoadCallback(this));
    }


    /**构建推荐项*/
    private void buildSuggestItems() {
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        // Clears earlier rows so a rebuild from a broadcast does not duplicate them.
        suggestLayout.removeAllViews();
        // Empty arrays replace nulls so the lengths below and the binders can index safely.
        if (recommendCourses == null) {
            recommendCourses = new RecommendCourse[0];
        }
        if (recommendAlbums == null) {
            recommendAlbums = new RecommendAlbum[0];
        }
        // Row count is courses plus albums, plus one when a next course exists; with a next
        // course, 2 albums and 3 courses this gives 6 rows.
        int count = nextCourse != null ? (recommendCourses == null ? 0 : recommendCourses.length) + (recommendAlbums == null ? 0 :
                recommendAlbums.length) + 1 : (recommendCourses == null ? 0 : recommendCourses.length) + (recommendAlbums == null ? 0 :
                recommendAlbums.length);
        for (int i = 0; i < count; i++) {
            // With a next course the first row maps to -1 and the rest shift down by one: in the
            // 6-row example, i=0 is -1, i=1..2 are albums 0..1, and i=3..5 become 2..4, which
            // bindCourseItem maps to courses 0..2.
            int index = nextCourse != null ? i - 1 : i;
            View itemLayout = LayoutInflater.from(this).inflate(R.layout.item_course_suggest, null);
            ViewHolder holder = new ViewHolder();
            holder.cover = (ImageView) itemLayout.findViewById(R.id.cover);
            holder.name = (TextView) itemLayout.findViewById(R.id.name);
            holder.recommendReason = (TextView) itemLayout.findViewById(R.id.recommend_content);
            // Max lines is the reason area height divided by one line's height, truncated.
            float textScale = PriceFormatter.getLineHeight(getResources().getDimension(R.dimen.suggest_reson_size));
            int maxLine = (int) (getResources().getDimension(R.dimen.suggest_reson_height) / textScale);
            holder.recommendReason.setMaxLines(maxLine);
            holder.actionButton = (Button) itemLayout.findViewById(R.id.course_stat);
            holder.titleText = (TextView) itemLayout.findViewById(R.id.recommend_title);
            holder.ratingBar = (RatingBar) itemLayout.findViewById(R.id.ratingbar);
            holder.watchedCountText = (TextView) itemLayout.findViewById(R.id.watched_count);
            holder.titleLayout = (LinearLayout) itemLayout.findViewById(R.id.recommend_title_layout);
            holder.viewLayout = (RelativeLayout) itemLayout.findViewById(R.id.view_layout);
            //课程推荐
            if (index == 0) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(getResources().getString(R.string.recommend_course));
            }
            // Albums come before courses, so an index below the album count is an album and the
            // rest are courses.
            if (index == -1) {
                bindNextCourseItem(holder);
                holder.viewLayout.setOnClickListener(new NextCourseItemClickListener(this));
            } else if (recommendAlbums != null && index < recommendAlbums.length) {
                bindAlbumItem(index, holder);
                holder.viewLayout.setOnClickListener(new AlbumItemClickListener(this, index));
            } else {
                bindCourseItem(index, holder);
                holder.viewLayout.setOnClickListener(new CourseItemClickListener(this, index));
            }
            suggestLayout.addView(itemLayout);
        }
    }

    /**
     * 绑定下一课推荐
     */
    private void bindNextCourseItem(ViewHolder holder) {
        // The next-course row always shows its own title and hides the recommend reason.
        holder.titleLayout.setVisibility(View.VISIBLE);
        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText.setText(getResources().getString(R.string.next_course));
        RecommendCourse course = nextCourse;
        holder.name.setText(course.name);
        try {
            // Cover URL is sized to coverSize; a load failure is printed and the row still binds.
            ImageLoader.getInstance().loadImage(holder.cover, ImageUrlUtil.getSizedUrl(course.cover, coverSize), coverSize,
                    R.drawable.course_item_bg, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.recommendReason.setText(course.recommendReason);
        holder.recommendReason.setVisibility(View.GONE);
        // The record time of the course's download, keyed by the course id as a string; compared
        // with updateTime below.
        long recordTime = DownloadManager.getInstance().getRecordTime("" + course.id);
        if (course.totalStudentNum > 0) {
            holder.watchedCountText.setText("(" + course.totalStudentNum + ")");
            holder.watchedCountText.setVisibility(View.VISIBLE);
        } else {
            holder.watchedCountText.setVisibility(View.INVISIBLE);
        }
        // Rating rounding from averageStar: 3.85 gives score 38 and star 3, remainder 8, so 4 full
        // stars; 3.5 gives remainder 5, so 3 stars and a half; 3.2 gives remainder 2, so 3 stars.
        // Below 1 star both the rating and the count are hidden, overriding the visibility set
        // above.
        int score = (int) (course.averageStar * 10.0);
        int star = (int) course.averageStar;
        if (star < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedCountText.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.watchedCountText.setVisibility(View.VISIBLE);
            if ((score - star * 10) >= 8) {
                holder.ratingBar.setStar(++star, false);
            } else if ((score - star * 10) > 2) {
                holder.ratingBar.setStar(star, true);
            } else {
                holder.ratingBar.setStar(star, false);
            }
        }
        // A record time of 0 or older than updateTime means online study or buying; a current
        // download shows offline study.
        if (recordTime == 0 || (recordTime != 0 && recordTime < course.updateTime)) {
            // Counts as bought when the course says so or BoughtCourseManager knows the key "c_"
            // plus the id.
            if (course.hasBought || BoughtCourseManager.getInstance().isBought(
                    "c_" + course.id)) {
                holder.actionButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
                holder.actionButton.setText("在线学习");
                holder.actionButton.setOnClickListener(new NextCourseOnlineListener(this, course));
            } else {
                holder.actionButton.setBackgroundResource(R.drawable.item_suggest_course_get);
                holder.actionButton.setClickable(true);
                // Price is stored in hundredths: 1990 becomes 19.9, formatted by PriceFormatter;
                // zero or less shows "免费".
                double coursePrice = course.price / 100.0;
                if (coursePrice <= 0) {
                    holder.actionButton.setText("免费");
                } else {
                    holder.actionButton.setText("￥" + PriceFormatter.formatPrice(coursePrice));
                }
                holder.actionButton.setOnClickListener(new NextCourseBuyListener(this, coursePrice, course, holder));
            }
        } else {
            holder.actionButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            holder.actionButton.setText("离线学习");
            holder.actionButton.setOnClickListener(new NextCourseOfflineListener(this, course));
        }
    }

    /**
     * 绑定课程推荐项
     */
    private void bindCourseItem(int position, ViewHolder holder) {
        // Only the first course row, at position equal to the album count, shows the "课程推荐" title.
        if (position == recommendAlbums.length) {
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText("课程推荐");
        } else {
            holder.titleLayout.setVisibility(View.GONE);
        }
        // Converts the shared row index to a course index: with 2 albums, position 2 reads
        // recommendCourses[0].
        RecommendCourse course = recommendCourses[position - recommendAlbums.length];
        holder.name.setText(course.name);
        try {
            // Cover loads from previewCover at a fixed size of 200.
            ImageLoader.getInstance().loadImage(holder.cover, course.previewCover, 200, R.drawable.course_item_bg, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.recommendReason.setText(course.recommendReason);

        long recordTime = DownloadManager.getInstance().getRecordTime("" + course.id);
        if (course.totalStudentNum > 0) {
            holder.watchedCountText.setText("(" + course.totalStudentNum + ")");
            holder.watchedCountText.setVisibility(View.VISIBLE);
        } else {
            holder.watchedCountText.setVisibility(View.INVISIBLE);
        }
        // Same star rounding as the next-course row, from averageStar.
        int score = (int) (course.averageStar * 10.0);
        int star = (int) course.averageStar;
        if (star < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedCountText.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.watchedCountText.setVisibility(View.VISIBLE);
            if ((score - star * 10) >= 8) {
                holder.ratingBar.setStar(++star, false);
            } else if ((score - star * 10) > 2) {
                holder.ratingBar.setStar(star, true);
            } else {
                holder.ratingBar.setStar(star, false);
            }
        }
        // Both a current download and a bought course show "离线学习" with the same listener.
        if (recordTime != 0 && recordTime >= course.updateTime) {
            holder.actionButton.setText("离线学习");
            holder.actionButton.setOnClickListener(new CourseOfflineClickListener(this, course));
        } else if (course.hasBought || BoughtCourseManager.getInstance().isBought("c_" + course.id)) {
            holder.actionButton.setText("离线学习");
            holder.actionButton.setOnClickListener(new CourseOfflineClickListener(this, course));
        } else {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setBackgroundResource(R.drawable.item_suggest_course_get);
            holder.actionButton.setClickable(true);
            double coursePrice = course.price / 100.0;
            // Unlike the next-course row, the price is shown as the raw double, so 1990 shows
            // "￥19.9"; a price of zero or less is then replaced by "免费".
            holder.actionButton.setText("￥" + coursePrice);
            if (coursePrice <= 0) {
                holder.actionButton.setText("免费");
            }
            holder.actionButton.setOnClickListener(new CourseBuyClickListener(this, coursePrice, course, holder));
        }
    }

    /**
     * 绑定课单推荐项
     */
    private void bindAlbumItem(int position, ViewHolder holder) {
        // Only the first album row shows the "课单推荐" title.
        if (position == 0) {
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText("课单推荐");
        } else {
            holder.titleLayout.setVisibility(View.GONE);
        }
        RecommendAlbum album = recommendAlbums[position];
        try {
            // Cover load failures are ignored without printing; 0 is passed as the placeholder
            // resource.
            ImageLoader.getInstance().loadImage(holder.cover, album.previewCover, 200, 0, false);
        } catch (Exception e) {
        }
        holder.name.setText(album.name);
        holder.recommendReason.setText(album.recommendReason);
        // Album rows always show a "查看" button, whatever their purchase state.
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText("查看");
        holder.actionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.item_suggest_course_collect_bg));
        holder.actionButton.setOnClickListener(new AlbumViewListener(this, album));
        if (album.feedbackNum > 0) {
            holder.watchedCountText.setText("(" + album.feedbackNum + ")");
            holder.watchedCountText.setVisibility(View.VISIBLE);
        } else {
            holder.watchedCountText.setVisibility(View.INVISIBLE);
        }
        // Same star rounding as the course rows, from feedbackStar; feedbackNum supplies the
        // count.
        int score = (int) (album.feedbackStar * 10);
        int star = (int) album.feedbackStar;
        if (star < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedCountText.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.watchedCountText.setVisibility(View.VISIBLE);
            if ((score - star * 10) >= 8) {
                holder.ratingBar.setStar(++star, false);
            } else if ((score - star * 10) > 2) {
                holder.ratingBar.setStar(star, true);
            } else {
                holder.ratingBar.setStar(star, false);
            }
        }
    }

    private void openOfflineCourse(RecommendCourse course) {
        LoadingCourseActivity.start(this, course.id, 0, course.updateTime, true, course.studyStatus);
    }

    private void openPayPage(RecommendCourse course, ViewHolder holder, boolean isNext) {
        HashMap<String, String> params = new HashMap<>();
        // The analytics source is "next" for the next-course row and "recommend" otherwise;
        // PayActivity then opens with the course id, type 2 and the author.
        if (isNext) {
            params.put("source", "next");
        } else {
            params.put("source", "recommend");
        }
        MobclickAgent.onEvent(this, "CoursePage_buy", params);
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("id", course.id);
        intent.putExtra("type", 2);
        intent.putExtra("teacherName", course.author);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with result 1 and a course extra replaces course; the report and grid are
        // not recomputed here.
        if (requestCode == 0 && resultCode == 1) {
            if (data == null || data.getSerializableExtra("course") == null) {
            } else {
                course = (Course) data.getSerializableExtra("course");
            }
        }
    }

    private void registerActionReceiver() {
        // The receiver is created once and reused on later registrations.
        if (receiver == null) {
            receiver = new ActionReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // Five actions are registered, but onReceive acts only on the course and album purchase
        // ones.
        filter.addAction("com.welrovex.jdxk.changeuser");
        filter.addAction("com.welrovex.jdxk.buynewcourse");
        filter.addAction("com.welrovex.jdxk.buynewalbum");
        filter.addAction("com.welrovex.jdxk.albumcollectstatechange");
        filter.addAction("com.welrovex.jdxk.coursecollectstatechange");
        registerReceiver(receiver, filter);
    }

    private void unregisterActionReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * Holds one suggestion row's views; a new holder is made for each row and not reused.
     */
    class ViewHolder {
        ImageView cover;
        TextView name;
        TextView recommendReason;
        Button actionButton;
        TextView titleText;
        RatingBar ratingBar;
        TextView watchedCountText;
        LinearLayout titleLayout;
        RelativeLayout viewLayout;

        private ViewHolder() {}
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A purchase matching a recommended or next course rebuilds every row, so the buttons
            // reflect the bought state.
            if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
                long courseId = intent.getLongExtra("courseId", -1);
                if (recommendCourses != null && courseId != -1) {
                    for (int i = 0; i < recommendCourses.length; i++) {
                        if (recommendCourses[i].id == courseId) {
                            buildSuggestItems();
                        }
                    }
                }
                if (nextCourse != null && nextCourse.id == courseId) {
                    buildSuggestItems();
                }
            } else if ("com.welrovex.jdxk.buynewalbum".equals(action)) {
                // Album purchases rebuild the rows only when the album id is among the recommended
                // albums.
                long albumId = intent.getLongExtra("albumId", -1);
                if (recommendAlbums != null && albumId != -1) {
                    for (int i = 0; i < recommendAlbums.length; i++) {
                        if (recommendAlbums[i].id == albumId) {
                            buildSuggestItems();
                        }
                    }
                }
            }
        }
    }


    /**Adapter 设置gridView*/
    private class CoursePageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredPages.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh cell on each call; convertView is not used.
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(ExerciseReportActivity.this).inflate(R
                .layout.item_report_gridview, null);
            TextView textView = (TextView) linearLayout.findViewById(R.id.number);
            textView.setText("" + (position + 1));
            if(filteredPages.get(position).isRight()) {
                textView.setBackgroundResource(R.drawable.report_right);
            } else {
                textView.setBackgroundResource(R.drawable.report_wrong);
            }
            return linearLayout;
        }

    }

}
