/*
 * Loads a course by id before opening its exercise screen, either from the course cache or from
 * the course-detail API, and then either starts the exercise directly or shows a choice panel for
 * finished courses. The static start overloads pack id, update time, cache flag, study status and
 * choice flag into the intent, and onCreate reads them back. Cache and network results arrive as
 * numbered messages on a weak handler, and handleMessage dispatches them: 104 and 105 choose
 * between cache and network, 101 and 102 carry the network outcome, and 103 closes the screen.
 * Every exit goes through finish, which reports the succeeded flag to the caller under result code
 * 17.
 */
package com.welrovex.jdxk.activity.learn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.download.CourseReader;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetCourseDetailData;
import com.welrovex.jdxk.utils.CommonUtils;

/** 课程加载页 */
public class LoadingCourseActivity extends BaseActivity implements View.OnClickListener, MessageCallback{
    private CourseReader loadThread;
    /**
     * Course-detail request created by cancelTasks, kept so onDestroy can destroy it.
     */
    private BaseRequest<BaseResponseData> request;
    private Course course;
    /**
     * When true, a cached copy may be used and a freshly fetched course is saved back to the
     * cache; onCreate defaults it to true when the extra is missing.
     */
    private boolean getCache;
    /**
     * Reported to the caller by finish; it starts true and only message 102 clears it, so leaving
     * before any response still reports success.
     */
    private boolean succeeded = true;
    private long courseId;

    /**
     * Minimum updateTime a cached course needs to be used; the -1 passed by the short start
     * overloads accepts any cached copy whose updateTime is -1 or more.
     */
    private long updateTime;
    private LinearLayout selectLayout;
    /**
     * Set once the choice panel is visible; dispatchTouchEvent then treats touches above the panel
     * as a dismissal.
     */
    private boolean choiceShown = false;
    /**
     * Millisecond timestamps used to report how long the course-detail request took.
     */
    private long requestStartTime = 0, responseTime = 0;
    /**
     * Study status from the caller; "COMPLETE" here also opens the choice panel, but only when the
     * loaded course has a non-null studyStatus.
     */
    private String courseStatus;
    /**
     * Receives cache and network results as numbered messages, forwarded to handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    private boolean showChoiceDialog = true;

    /**
     * @param courseId 课程ID
     */
    public static void start(Activity activity, long courseId) {
        // getCache is false here, so this route always fetches from the network; a negative
        // request code means no result is delivered back to the caller.
        start(activity, courseId, -1, -1, false);
    }

    /**
     * @param courseId 课程ID
     * @param showChoiceDialog 是否显示选择框
     */
    public static void start(Activity activity, long courseId, boolean showChoiceDialog) {
        start(activity, courseId, -1, -1, false, "", showChoiceDialog);
    }

    /**
     * @param courseId 课程ID
     * @param requestCode 回调号
     */
    public static void start(Activity activity, long courseId, int requestCode, long updateTime) {
        // The only short overload that turns the cache on.
        start(activity, courseId, requestCode, updateTime, true);
    }

    /**
     * @param courseId 课程ID
     * @param requestCode 回调号
     * @param updateTime 更新时间
     */
    public static void start(Activity activity, long courseId, int requestCode, long updateTime, boolean getCache) {
        start(activity, courseId, requestCode, updateTime, getCache, "");
    }

    /**
     * @param courseId 课程ID
     * @param requestCode 回调号
     * @param updateTime 更新时间
     *  @param getCache 是否获取缓存
     * @param courseStatus 学习状态
     */
    public static void start(Activity activity, long courseId, int requestCode, long updateTime, boolean getCache, String courseStatus) {
        start(activity, courseId, requestCode, updateTime, getCache, courseStatus, true);
    }

    /**
     * @param courseId 课程ID
     * @param requestCode 回调号
     * @param updateTime 更新时间
     *  @param getCache 是否获取缓存
     * @param courseStatus 学习状态
     */
    public static void start(Activity activity, long courseId,
                             int requestCode, long updateTime, boolean getCache, String courseStatus, boolean showChoiceDialog) {
        // Every overload ends here; the extra keys must match the ones onCreate reads.
        Intent intent = new Intent(activity, LoadingCourseActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("updateTime", updateTime);
        intent.putExtra("getCache", getCache);
        intent.putExtra("courseStatus", courseStatus);
        intent.putExtra("showChoiceDialog", showChoiceDialog);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:// 获取网络课程信息成功
                // The response callback assigned course before sending 101, so cancelRequests sees
                // the fetched course.
                cancelRequests();
                if(getCache){
                    // This save still runs even if cancelRequests has already started the exercise
                    // and called finish, since finish does not stop this method.
                    CourseCache.getInstance().save("" + course.id, course);
                }
                break;
            case 102: {
                // Offline, the generic network error is shown instead of the server or fallback
                // text in msg.obj.
                if (!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    showToast(((String) msg.obj), false);
                }
                succeeded = false;
                // The one-second delay leaves the toast visible before 103 closes the screen with
                // a failure result.
                handler.sendEmptyMessageDelayed(103, 1000);
                break;
            }
            case 103:
                finish();
                break;
            case 104:// 从缓存获取课程信息
                Course tempCourse = (Course) msg.obj;
                // Example: with updateTime 1000, a cached copy stamped 1200 is used, while one
                // stamped 900, or a null result, falls back to the network.
                if (tempCourse != null && tempCourse.updateTime >= updateTime) {// 本地课程为最新，无需从网络加载
                    Log.e("LoadingCourse", "Load form  cache");
                    course = tempCourse;
                    cancelRequests();
                } else {// 从网络获取
                    Log.e("LoadingCourse", "Load form net");
                    cancelTasks();
                }
                break;
            case 105:// 从网络获取数据
                Log.e("LoadingCourse", "Load form net");
                cancelTasks();
                break;
            case 106:
                // Unlike 102, this only shows the message; it neither marks failure nor closes the
                // screen.
                if (!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    showToast(((String) msg.obj), false);
                }
                break;
            case 107:
                cancelTasks();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "课程加载页";
        pendingState = 1;
        setContentView(R.layout.activity_loading_course);
        selectLayout = (LinearLayout) findViewById(R.id.select_layout);
        findViewById(R.id.continuecourse).setOnClickListener(this);
        findViewById(R.id.relearn).setOnClickListener(this);
        findViewById(R.id.review).setOnClickListener(this);
        findViewById(R.id.check_report).setOnClickListener(this);
        // The cancel button has no case in onClick and reaches only its closing finish().
        findViewById(R.id.cancle).setOnClickListener(this);
        Intent intent = getIntent();
        courseId = intent.getLongExtra("courseId", -1);
        updateTime = intent.getLongExtra("updateTime", -1);
        getCache = intent.getBooleanExtra("getCache", true);
        courseStatus = intent.getStringExtra("courseStatus");
        showChoiceDialog = intent.getBooleanExtra("showChoiceDialog", true);
        // Despite its name, cancelTasks sends the course-detail request.
        if (!getCache) {
            cancelTasks();
        } else {
            // The handler is passed so the cache can answer with a message; 104 carries the cached
            // Course, possibly null.
            CourseCache.getInstance().load(handler, "" + courseId);
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Callers must read this exact key to learn whether loading succeeded.
        data.putExtra("succeess", succeeded);
        // Result code 17 is set on every finish, whether loading succeeded or failed.
        setResult(17, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.destory();
        }
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
            loadThread = null;
        }
        if (loadingDialog != null) {
            loadingDialog.release();
        }
        super.onDestroy();
    }

    /**
     * Modes used here: 0 for a normal start, 2 for continue or relearn, 4 for review. This screen
     * finishes right after launching so it leaves the back stack, and the no-op transition
     * suppresses the switch animation.
     */
    protected void startExercise(int mode) {
        Intent extra = new Intent(this, ExerciseActivity.class);
        extra.putExtra("course", course);
        extra.putExtra("mode", mode);
        extra.putExtra("getCache", getCache);
        startActivity(extra);
        finish();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }

    private void cancelRequests() {
        // By the parentheses, the panel needs showChoiceDialog and a non-null course.studyStatus,
        // plus either that status or courseStatus equal to "COMPLETE". Example: studyStatus
        // "LEARNING" with courseStatus "COMPLETE" shows the panel, while a null studyStatus goes
        // straight to mode 0 whatever courseStatus says.
        if (showChoiceDialog &&(course.studyStatus != null && (course.studyStatus.equals("COMPLETE") ||
                (courseStatus != null && courseStatus.equals("COMPLETE")))) ) {
            choiceShown = true;
            selectLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            // Continue is offered only when a relearn page above zero was saved.
            if (course.getReleanPage() <= 0) {
                findViewById(R.id.continuecourse).setVisibility(View.GONE);
            } else {
                findViewById(R.id.continuecourse).setVisibility(View.VISIBLE);
            }
        } else {
            startExercise(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean retValue;
        // Touches above the panel's top edge close the screen and are consumed without reaching
        // any view.
        if (choiceShown && ev.getY() < selectLayout.getTop()) {
            finish();
            retValue = false;
        } else {
            retValue = super.dispatchTouchEvent(ev);
        }
        return retValue;
    }

    private void cancelTasks() {
        // The start time is taken before the request is built, so the reported cost covers the
        // whole round trip.
        requestStartTime = System.currentTimeMillis();
        GetCourseDetailData requestData = new GetCourseDetailData();
        requestData.courseId = courseId;
        request = ApiService.getInstance().getCourseDetail(requestData, new BaseRequest.BaseResponseListener<GetCourseDetailData.CourseDetailData>() {
            @Override
            public void onResponse(BaseRequestData req, int code, String msg, BaseResponse<GetCourseDetailData.CourseDetailData> res) {
                responseTime = System.currentTimeMillis();
                ActionReporter.getInstance().reportCourseCost(responseTime - requestStartTime);
                // Success needs an OK code and a non-null course; anything else, including OK with
                // empty data, goes down the 102 failure path.
                if (code == BaseResponse.RESPONSE_CODE_OK && res.data != null && res.data.course != null) {
                    course = res.data.course;
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg1 = handler.obtainMessage();
                    msg1.what = 102;
                    // The server message is preferred; a null or empty one falls back to the
                    // load_course_error string.
                    if (msg != null && msg.length() > 0) {
                        msg1.obj = msg;
                    } else {
                        msg1.obj = getResources().getString(R.string.load_course_error);
                    }
                    handler.sendMessage(msg1);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continuecourse:
                startExercise(2);
                break;
            case R.id.relearn:
                // Relearn clears the saved page, answers and time limit, so mode 2 starts from the
                // beginning.
                course.setReleanPage(0);
                course.setRelearnAnswers(new Course.Answer[0]);
                course.clearLimitRelearnTime();
                startExercise(2);
                break;
            case R.id.review:
                startExercise(4);
                break;
            case R.id.check_report:
                // The report opens instead of an exercise; this screen still finishes below.
                Intent intent = new Intent(this, ExerciseReportActivity.class);
                intent.putExtra("course", course);
                intent.putExtra("getCache", getCache);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
        // Every button, cancel included, closes this screen after its action.
        finish();
    }
}
