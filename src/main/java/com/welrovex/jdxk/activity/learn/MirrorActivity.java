/*
 * Shows a preview of the course passed in the intent, paging through it in an ExercisePagerView in
 * mode 3. Pages and sub-pages are indexed by id in two maps, and buildPageArrays turns them into
 * arrays, ordering main pages by the course's pages id list. The refresh button fetches newer
 * pages from the mirror-course API, merges them into the same maps and reinitialises the pager
 * through the GET_SUCCESS message. A global layout listener infers soft-keyboard visibility from
 * the root view's height and drives the reply input bar opened by onReply, and typed text goes to
 * the current ResultListener. Card evaluation in the pager starts when the screen pauses or the
 * exit dialog appears, and stops when the screen resumes or the dialog closes.
 */
package com.welrovex.jdxk.activity.learn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.ExercisePagerView;
import com.welrovex.jdxk.compoent.listener.CoursePageListener;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.listener.ResultListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoGetMirrorCourseData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.video.JdxkVideoView;

import java.util.HashMap;

/** 课程预览页 */
public class MirrorActivity extends BaseActivity implements TextWatcher, View.OnClickListener ,
        MessageCallback, CommentListener, CustomScorollView.OnScrollOutTouchListener{
    private ExercisePagerView pagerView;
    private AlertDialog dialog;
    private TextView pageNoView, dialogMessage;

    /**
     * Main pages in display order as built by buildPageArrays; a slot stays null when an id in
     * course.pages has no matching page.
     */
    private Course.CoursePage[] pages;
    /**
     * Keyed by page id as a string; refresh responses add or overwrite entries but never remove
     * any.
     */
    private HashMap<String, Course.CoursePage> pagesById;
    /**
     * Sub-pages in HashMap iteration order, which need not match the order they arrived in.
     */
    private Course.CoursePage[] subPages;
    private HashMap<String, Course.CoursePage> subPagesById;

    private ImageView refreshButton;
    /**
     * Static, so it outlives this screen; set from the intent's course and sent as the id of
     * refresh requests.
     */
    public static long currentCourseId;
    /**
     * lastTime starts from the "time" extra and is replaced by this_time after each successful
     * refresh, so the next refresh sends it as last_time; codeTime is always sent unchanged as
     * time.
     */
    private long lastTime, codeTime;

    private ImageView bottomBg;
    private RelativeLayout bottomLayout;
    private Course course;

    private RelativeLayout inputLayout;
    private EditText editText;
    private InputMethodManager inputMethodManager;
    private TextView finishView;
    /**
     * keyboardHeight holds the first nonzero hidden height seen, used as a baseline, and
     * lastKeyboardDiff holds the hidden height from the previous layout pass.
     */
    private int keyboardHeight = 0, lastKeyboardDiff = 0;
    private RelativeLayout rootLayout;
    private static final int NEXT_PAGE = 0;
    private static final int GET_SUCCESS = 2;
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Lets onResume skip stopping evaluation on the first resume, before any onPause has started
     * it.
     */
    private boolean firstResume = true;
    /**
     * Receives typed text and keyboard shown or hidden callbacks; each onReply replaces it.
     */
    private ResultListener inputListener;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case NEXT_PAGE:
                // Sent 200 ms after a 900 result asking for the next page.
                pagerView.finishOrNext(false);
                break;
            case GET_SUCCESS:
                // The response callback already rebuilt the arrays; reinitialising the pager here
                // restarts it at page 0, which is why the label shows "1".
                course.coursePages = pages;
                course.courseSubPages = subPages;
                pagerView.init(this, course, 3, this, 0, false, this);
                pageNoView.setText("1");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both image caches are emptied before the preview loads its pages.
        ImageFetcher3.getInstance().clearMemoryCache();
        ImageFetcher.getInstance().clearCache();
        pendingTag = "课程预览页(Mirror)";
        pendingState = 0;
        setContentView(R.layout.actiity_mirror);
        // findViews must run first, because setListeners and loadCourseFromIntent both use the
        // views it looks up.
        findViews();
        setListeners();
        loadCourseFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pagerView != null && !firstResume) {
            pagerView.stopCardEvaluation();
        }
        firstResume = false;
        // Only below API 14 is the current video resumed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && VideoCacheManager.currentVideoView != null) {
            VideoCacheManager.currentVideoView.resumePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pagerView != null) {
            pagerView.startCardEvaluation();
        }
        JdxkVideoView.pauseCurrent();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadCourseFromIntent() {
        Intent intent = getIntent();
        // The intent must carry a Course whose coursePages is non-null; sub-pages are optional.
        course = (Course) intent.getSerializableExtra("course");
        lastTime = intent.getLongExtra("time", 0);
        codeTime = intent.getLongExtra("codeTime", 0);
        int position = intent.getIntExtra("position", 0);
        // The learn status is replaced with a new empty one before paging starts.
        course.setLearnStatus(new Course.LearnStatus());
        pagesById = new HashMap<String, Course.CoursePage>();
        subPagesById = new HashMap<String, Course.CoursePage>();
        for (int i = 0, len = course.coursePages.length; i < len; i++) {
            Course.CoursePage page = course.coursePages[i];
            pagesById.put("" + page.id, page);
        }
        if(course.courseSubPages != null) {
            for (int i = 0, len = course.courseSubPages.length; i < len; i++) {
                Course.CoursePage page = course.courseSubPages[i];
                subPagesById.put("" + page.id, page);
            }
        }
        // The course's page arrays are swapped for the rebuilt ones before the pager sees them.
        buildPageArrays();
        course.coursePages = pages;
        course.courseSubPages = subPages;
        currentCourseId = course.id;
        // The pager gets the raw position, and the clamp below affects only the label; with
        // position 5 and 3 pages the label shows "1".
        pagerView.init(this, course, 3, this, position, false, this);
        position = position < pages.length ? position : 0;
        pageNoView.setText("" + (position + 1));
    }

    private void setListeners() {
        finishView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This only hides the keyboard; the layout listener collapses the input bar once
                // the height drops.
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {
                // Height of the window not covered by rootLayout, which grows when the soft
                // keyboard shrinks the layout.
                int rootInvisibleHeight = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                // The first nonzero value is kept as a baseline, so later differences measure only
                // the extra space the keyboard takes.
                if (rootInvisibleHeight != 0 && keyboardHeight == 0) {
                    keyboardHeight = rootInvisibleHeight;
                }
                int diff = rootInvisibleHeight - keyboardHeight;

                // Example: with a baseline of 75 px, a keyboard that raises the hidden height to
                // 820 gives a diff of 745, which is over 100 and counts as shown; 100 or less
                // counts as hidden.
                if (diff > 100) {
                    if (inputListener != null) {
                        inputListener.onSuccess(true);
                    }
                    if (inputLayout.getVisibility() == View.VISIBLE) {
                        if (!editText.hasFocus()) {
                            editText.requestFocus();
                        }
                    }
                } else {
                    // Runs only when the hidden height changed since the last pass, so repeated
                    // layouts while the keyboard is down do not re-collapse; the collapse runs 50
                    // ms later instead of inside this layout callback.
                    if (rootInvisibleHeight != lastKeyboardDiff) {
                        editText.clearFocus();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                collapseInputLayout();
                            }
                        }, 50);
                    }
                    if (inputListener != null) {
                        inputListener.onSuccess(false);
                    }
                }
                // Saved so the next pass can tell whether the height changed.
                lastKeyboardDiff = rootInvisibleHeight;
            }
        });
        pagerView.setListener(new CoursePageListener() {

            @Override
            public void onReset() {
                MirrorActivity.this.cancelTasks();
            }

            @Override
            public void onPageClick(int totalCount, int current, Course.CoursePage page, View sender) {
                // current is zero-based, so one is added for the label.
                pageNoView.setText("" + (current + 1));
            }
        });
    }

    private void collapseInputLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
        // Height 0 hides the bar while keeping it in the layout; expandInputLayout restores
        // wrap_content.
        layoutParams.height = 0;
        inputLayout.setLayoutParams(layoutParams);
    }

    private void expandInputLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        inputLayout.setLayoutParams(layoutParams);
    }

    private void buildPageArrays() {
        // When course.pages is null, pages is left as it was.
        if (course != null && course.pages != null && pagesById != null) {
            pages = new Course.CoursePage[course.pages.length];
            for (int i = 0; i < course.pages.length; i++) {
                // Each entry of course.pages is a page id looked up by its string key, so the
                // array length always equals course.pages.length.
                long pageId = course.pages[i].intValue();
                Course.CoursePage page = pagesById.get("" + pageId);
                if (page != null) {
                    pages[i] = page;
                }
            }
        }
        if (subPagesById != null) {
            // The array is sized to the whole map and filled in whatever order the map yields its
            // values.
            subPages = new Course.CoursePage[subPagesById.size()];
            int index = 0;
            for (Course.CoursePage page : subPagesById.values()) {
                if (page != null) {
                    subPages[index] = page;
                    index++;
                }
            }
        }
    }

    private void requestMirrorCourse() {
        DoGetMirrorCourseData data = new DoGetMirrorCourseData();
        data.id = currentCourseId;
        data.last_time = lastTime;
        data.time = codeTime;
        addRequest(ApiService.getInstance().getMirrorCourse(data, new BaseRequest.BaseResponseListener<DoGetMirrorCourseData.MirrorCourseDetailData>() {
            @Override
            public void onResponse(BaseRequestData req, int code, String msg, BaseResponse<DoGetMirrorCourseData.MirrorCourseDetailData> res) {
                // Only OK responses are applied; any other code leaves the preview unchanged with
                // no message.
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    // The new page order replaces the old, while the pages are merged into the
                    // existing map, so earlier pages stay resolvable if the new order still lists
                    // them.
                    course.pages = res.data.course.pages;
                    for (int i = 0; i < res.data.course.coursePages.length; i++) {
                        Course.CoursePage page = res.data.course.coursePages[i];
                        if (page != null) {
                            pagesById.put("" + page.id, page);
                        }
                    }
                    lastTime = res.data.this_time;
                    if (res.data.course.courseSubPages != null) {
                        for (int i = 0; i < res.data.course.courseSubPages.length; i++) {
                            Course.CoursePage page = res.data.course.courseSubPages[i];
                            if (page != null) {
                                subPagesById.put("" + page.id, page);
                            }
                        }
                    }
                    buildPageArrays();
                    // The pager is updated from handleMessage rather than from this callback.
                    handler.sendEmptyMessage(GET_SUCCESS);
                }
            }
        }));
    }

    private void findViews() {
        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);

        pageNoView = (TextView) findViewById(R.id.pageNo);
        rootLayout = (RelativeLayout) findViewById(R.id.layout);
        findViewById(R.id.exit).setOnClickListener(this);

        bottomBg = (ImageView) findViewById(R.id.bottom_bg);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
        pagerView = (ExercisePagerView) findViewById(R.id.pager_exercise);

        inputLayout = (RelativeLayout) findViewById(R.id.input_layout);
        editText = (EditText) findViewById(R.id.edittext);
        editText.addTextChangedListener(this);
        inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(INPUT_METHOD_SERVICE);

        finishView = (TextView) findViewById(R.id.finish);
    }

    public void cancelTasks() {

    }

    public void onPageLongTap() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        pagerView.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                finish();
                break;
            case R.id.refresh:
                requestMirrorCourse();
                break;
        }
    }

    private void showPermissionDialog(String message) {
        // The first call builds the dialog, which also shows it, and later calls re-show the same
        // one; dialogMessage exists only after createExitDialog, so this must come first.
        if (dialog == null) {
            createExitDialog();
        } else {
            dialog.show();
        }
        dialogMessage.setText(message);

        if (pagerView != null) {
            pagerView.startCardEvaluation();
        }

        // The listener is replaced on every call; dismissing stops card evaluation again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.keepLooperAlive(handler.getLooper());
                if (pagerView != null) {
                    pagerView.stopCardEvaluation();
                }
            }
        });
    }

    private void createExitDialog() {
        View mView = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        dialogMessage = (TextView) mView.findViewById(R.id.message);
        dialog = new AlertDialog.Builder(this).create();
        // Shown before setContentView because AlertDialog installs its own content when first
        // shown, so the custom view set afterwards replaces it; the width is likewise applied
        // after showing.
        dialog.show();
        mView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(mView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(lp);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks for confirmation in the exit dialog.
        showPermissionDialog(getResources().getString(R.string.exit_hint));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with result 900 is handled, and then data must be non-null.
        if (requestCode == 0 && resultCode == 900) {
            boolean isNextPage = data.getBooleanExtra("nextpage", false);
            if (isNextPage) {
                handler.sendEmptyMessageDelayed(NEXT_PAGE, 200);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onOutTouchChanged(boolean isOut) {
        // Tells the pager whether the touch has moved outside the scroll view.
        pagerView.onPageSelectedState(isOut);
    }

    @Override
    public void onReachBottom() {

    }

    @Override
    public void onScrolling() {
        cancelTasks();
    }

    @Override
    public void onReply(ResultListener listener, String placeHolder) {
        // The previous listener is told input ended before being replaced, so only the newest one
        // believes the input bar is active.
        cancelTasks();
        if (inputListener != null) {
            inputListener.onSuccess(false);
        }
        inputListener = listener;
        if (inputListener != null) {
            inputListener.onSuccess(true);
        }
        if (placeHolder != null) {
            editText.setText(placeHolder);
            // The placeholder is prefilled with the cursor placed at its end.
            editText.setSelection(editText.getText().length());
        } else {
            editText.setText("");
        }
        // The bar is expanded before focusing and showing the keyboard; the layout listener then
        // reports the keyboard as shown.
        expandInputLayout();
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, 0);
    }

    @Override
    public void cancelRequests() {
        // Here this only hides the soft keyboard.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onTap() {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            cancelTasks();
        } else {
            onPageLongTap();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change forwards the full current text, not only the edit.
        if (inputListener != null) {
            inputListener.onResult(s + "");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
