/*
 * Shows a loading screen for one course and decides how to enter it. The static start overloads
 * put the course id, update time, cache flag and an optional status into the intent and launch for
 * result. onCreate wires the option buttons and asks CourseManager to load the course, reporting
 * back to LoadingHandler; loadCourseDetail sends a detail request answered by
 * CourseDetailCallback. checkCourseStatus then either goes straight to ExerciseActivity in mode 16
 * or, for a completed course, shows an option panel whose buttons choose mode 18, mode 16 or the
 * report page. Each call to finish sets result code 17 with a success flag.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.CourseManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetCourseDetailData;
import com.welrovex.jdxk.thread.WorkerThread;

/**
 * 课程加载页
 */
public class LoadingCourseActivity extends BaseActivity implements
		View.OnClickListener {
	private long courseId;
	long updateTime;

	// 获取cache还是最新的数据
	boolean getCache;
	String courseStatus;
	private LinearLayout selectLayout;

	private BaseRequest<BaseResponseData> request;

	private WorkerThread worker;

	/**
	 * Reported back to the caller by finish; it starts out true.
	 */
	private boolean succeeded = true;

	/**
	 * Stamped by loadCourseDetail just before the request goes out.
	 */
	long requestStartTime = 0;
	// 获取到的请求响应的相隔时间
	long elapsedTime = 0;

	/**
	 * 是否可以点击屏幕关闭页面
	 */
	private boolean canDismiss = false;

	// 课程基本信息
	Course course;

	Handler handler = new LoadingHandler(this);

	/**
	 * Uses request code -1, update time -1 and getCache false; with a negative request code
	 * Android returns no result to the caller.
	 */
	public static void start(Activity context, long courseId) {
		start(context, courseId, -1, -1, false);
	}

	/**
	 * This overload turns the cache flag on.
	 */
	public static void start(Activity context, long courseId, int requestCode, long updateTime) {
		start(context, courseId, requestCode, updateTime, true);
	}

	public static void start(Activity context, long courseId, int requestCode,
			long updateTime, boolean getCache) {
		start(context, courseId, requestCode, updateTime, getCache, "");
	}

	public static void start(Activity context, long courseId, int requestCode, long updateTime, boolean getCache, String courseStatus) {
		Intent intent = new Intent(context, LoadingCourseActivity.class);
		intent.putExtra("courseId", courseId);
		intent.putExtra("updateTime", updateTime);
		intent.putExtra("getCache", getCache);
		intent.putExtra("courseStatus", courseStatus);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	* 未学完则直接开始课程，已学完则显示选项
	*/
	final void checkCourseStatus() {
		// course must already be loaded, with a non-null studyStatus. The option panel appears
		// when either the loaded course or the status passed in the intent says "COMPLETE".
		if (course.studyStatus.equals("COMPLETE") || (courseStatus != null && courseStatus.equals("COMPLETE"))) {
			canDismiss = true;
			selectLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			// The continue option is offered only when a relearn page above 0 is saved, meaning
			// there is a position to resume from.
			if (course.getReleanPage() <= 0) {
				findViewById(R.id.continuecourse).setVisibility(View.GONE);
			} else {
				findViewById(R.id.continuecourse).setVisibility(View.VISIBLE);
			}
		} else {
			// Unfinished courses skip the option panel and go straight to mode 16.
			startExercise(16);
		}
	}

	/**
	* 请求课程详情
	*/
	final void loadCourseDetail() {
		requestStartTime = System.currentTimeMillis();
		GetCourseDetailData args = new GetCourseDetailData();
		args.courseId = courseId;
		request = RequestManager.getInstance().sendRequest(args,
				new CourseDetailCallback(this));
	}

	/**
	 * 开始一堂课
	 */
	protected void startExercise(int mode) {
		// startExercise closes this page after launching, so finish also sends result code 17 to
		// the caller. Both transitions use anim_no_anim.
		Intent intent = new Intent(this, ExerciseActivity.class);
		intent.putExtra("course", course);
		intent.putExtra("mode", mode);
		intent.putExtra("getCache", getCache);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Once the option panel is visible, a touch anywhere above it closes the page, and the
		// event is not passed on to any view.
		if (canDismiss && ev.getY() < selectLayout.getTop()) {
			finish();
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		// "continuecourse" keeps the saved page and answers, while "relearn" resets the page to 0
		// and clears the answers before entering mode 18. "check_report" falls through to default,
		// and the cancel button only reaches the finish call after the switch.
		switch (view.getId()) {
		case R.id.continuecourse:
			// 继续学习
			startExercise(18);
			break;
		case R.id.relearn:
			course.setReleanPage(0);
			course.setRelearnAnswers(new Course.Answer[0]);
			startExercise(18);
			break;
		case R.id.review:
			startExercise(16);
			break;
		case R.id.check_report:
			intent = new Intent(this, ExerciseReportActivity.class);
			intent.putExtra("course", course);
			intent.putExtra("getCache", getCache);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		default:
			break;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = "课程加载页";
		pageType = 1;
		setContentView(R.layout.activity_loading_course);

		selectLayout = (LinearLayout) findViewById(R.id.select_layout);

		findViewById(R.id.continuecourse).setOnClickListener(this);
		findViewById(R.id.relearn).setOnClickListener(this);
		findViewById(R.id.review).setOnClickListener(this);
		findViewById(R.id.check_report).setOnClickListener(this);
		findViewById(R.id.cancle).setOnClickListener(this);
		// 读intent
		Intent intent = getIntent();
		courseId = intent.getLongExtra("courseId", -1);
		updateTime = intent.getLongExtra("updateTime", -1);
		// Without the extra the cache flag defaults to true. This differs from start(Activity,
		// long), which passes false explicitly.
		getCache = intent.getBooleanExtra("getCache", true);
		courseStatus = intent.getStringExtra("courseStatus");
		CourseManager.getInstance().loadCourse(handler, "" + courseId);
	}

	@Override
	protected void onDestroy() {
		// Cancels any detail request still pending when the page is destroyed, then interrupts the
		// worker thread if it is running.
		if (request != null) {
			request.cancelRequest();
		}
		if (worker != null && worker.isAlive()) {
			worker.interrupt();
			worker = null;
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		// Callers must read the flag under the key exactly as spelled here, "succeess".
		intent.putExtra("succeess", succeeded);
		setResult(17, intent);
		super.finish();
	}

}
