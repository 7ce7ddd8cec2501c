/*
 * Shows a course as a swipeable pager of exercise pages, built from the Course passed in the
 * launching intent. loadIntentData indexes the course's pages by id, and rebuildPages then walks
 * the ordered id array, making one fragment for each id that resolves. Swipe callbacks from the
 * layout drive goNextPage and goPreviousPage. Before moving, these stop the shared audio player,
 * hide input on the current page and show the bottom bar again. The refresh button sends a request
 * for the latest course data, and a child activity returning result 900 with "nextpage" set
 * schedules a move to the next page through the handler.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CoursePagerAdapter;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.ExerciseFragment;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoGetMirrorCourseData;
import com.welrovex.jdxk.widget.CustomViewPager;
import com.welrovex.jdxk.widget.SwipeRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class MirrorActivity extends BaseActivity implements View.OnClickListener, SwipeRelativeLayout.SwipeListener, SwipeRelativeLayout.PinchListener
{
    /**
     * Pages in pager order; rebuildPages replaces this list with a new object, so a reference
     * taken earlier goes stale.
     */
    ArrayList<Fragment>     fragments;
    CustomViewPager         viewPager;
    TextView                pageNoText;
    private Course          course;
    /**
     * Keyed by the decimal string of the page id, so page 12 is stored under "12"; the lookup in
     * rebuildPages builds the key the same way.
     */
    HashMap<String, Course.CoursePage> pageMap;
    private BaseRequest<BaseResponseData>       request;
    int pageIndex =         0;
    /**
     * Taken from the "time" extra and sent as last_time when refreshing.
     */
    long lastTime;
    /**
     * Page order for the pager comes from this array, not from the order of course.coursePages.
     */
    Integer[] pageIds;
    private AudioPlayerManager      exerciseManager;
    AlertDialog             exitDialog;
    /**
     * onActivityResult posts message 0 here with a 200 ms delay.
     */
    Handler handler =       new MirrorHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pageTitle = "课程预览页(Mirror)";
        pageType = 0;
        // The audio player is a shared instance, so its mode is set here and it is released in
        // onDestroy.
        exerciseManager = AudioPlayerManager.getInstance();
        exerciseManager.setMode(AudioPlayerManager.Mode.EXERCISE);
        setContentView(R.layout.actiity_mirror);
        // Must run before loadIntentData, which uses viewPager, swipeLayout and pageNoText.
        initViews();
        loadIntentData();
    }

    private void loadIntentData()
    {
        fragments = new ArrayList<Fragment>();

        Intent intent = getIntent();
        // The course extra is required: its pages and coursePages are read without null checks.
        course =    (Course) intent.getSerializableExtra("course");
        lastTime =  intent.getLongExtra("time", 0);
        codeTime =  intent.getLongExtra("codeTime", 0);
        int position = intent.getIntExtra("position", 0);
        pageIds =   course.pages;
        pageMap =   new HashMap<String, Course.CoursePage>();
        for (Course.CoursePage page : course.coursePages)
        {
            pageMap.put("" + page.id, page);
        }
        // courseId is static, so the last loaded activity's value is what every reader sees; it is
        // set before rebuildPages because each fragment is given it.
        courseId =          course.id;

        rebuildPages();

        pagerAdapter =      new CoursePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(0);
        swipeLayout.setSwipeListener(this);

        // A stored position past the end falls back to the first page, e.g. position 5 with 3
        // pages opens page 0.
        if(position >= fragments.size())
            position = 0;
        viewPager.setCurrentItem(position, true);
        // The label is one-based, so position 0 shows "1".
        pageNoText.setText(""+(position+1));
    }

    private void showExitDialog(String message)
    {
        // On the first call createExitDialog shows the dialog itself and also sets dialogMessage,
        // so the message can be set on either path.
        if(exitDialog == null)
            createExitDialog();
        else
            exitDialog.show();
        dialogMessage.setText(message);
    }

    /**
     * 填充pages
     */
    final void rebuildPages()
    {
        fragments.clear();
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < pageIds.length; i++)
        {
            Integer pageId = pageIds[i];
            Course.CoursePage page = pageMap.get("" + pageId.intValue());
            // Ids with no matching page are skipped, so the fragment count can be lower than
            // pageIds.length and pager positions then do not line up with array indexes.
            if (page != null)
            {
                ExerciseFragment fragment = ExerciseFragment.newInstance(page, true, courseId);
                fragments.add(fragment);
            }
        }
        pagerAdapter = new CoursePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initViews()
    {
        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);

        pageNoText =    (TextView) findViewById(R.id.pageNo);
        viewPager =     (CustomViewPager) findViewById(R.id.viewpager);
        swipeLayout =   (SwipeRelativeLayout)findViewById(R.id.layout);
        swipeLayout.setPinchListener(this);

        View exitView = findViewById(R.id.exit);
        exitView.setOnClickListener(this);

        bottomBg =  (ImageView) findViewById(R.id.bottom_bg);
        bottomLayout =	(RelativeLayout) findViewById(R.id.bottom);
        progressBar =   (ProgressBar) findViewById(R.id.progress);
        viewPager.setOnPageChangeListener(new MirrorPageChangeListener(this));
    }

    private void createExitDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        dialogMessage = (TextView) view.findViewById(R.id.message);
        // The dialog is shown before its content view and window width are set; the width is the
        // dialog_width dimension in pixels, truncated to int.
        exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.show();
        View okView = view.findViewById(R.id.sure);
        okView.setOnClickListener(new ExitDialogSureListener(this));
        View cancleView = view.findViewById(R.id.cancle);
        cancleView.setOnClickListener(new ExitDialogCancelListener(this));
        exitDialog.setContentView(view);
        Window window = exitDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.exit:
            {
                // The exit button closes at once, while Back asks first through the exit dialog.
                finish();
            }
            break;
            case R.id.refresh:
            {
                requestMirrorCourse();
            }
            break;
            default:
                break;
        }
    }

    /**
     * 获取课件最新数据
     */
    private void requestMirrorCourse()
    {
        DoGetMirrorCourseData requestData = new DoGetMirrorCourseData();
        requestData.id =          courseId;
        requestData.last_time =   lastTime;
        // The course id, the "time" extra as last_time and the "codeTime" extra as time form the
        // refresh request.
        requestData.time =        codeTime;
        request = RequestManager.getInstance().sendRequest(requestData, new MirrorCourseCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 0 with result 900 and a true "nextpage" extra advances, after a 200 ms
        // delay.
        if (requestCode == 0 && resultCode == 900)
        {
            boolean hasnext = data.getBooleanExtra("nextpage", false);
            if (hasnext)
            {
                handler.sendEmptyMessageDelayed(0, 200);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void goNextPage()
    {
        int currentIndex;
        try
        {
            currentIndex = viewPager.getCurrentItem();
        }
        catch (Exception e)
        {
            currentIndex = -1;
        }
        // Does nothing when there are no pages or when the current page is the last, e.g. with 3
        // pages and index 2, 3 equals 2 + 1.
        if (fragments.size() > 0 && fragments.size() != currentIndex + 1)
        {
            ExerciseFragment finst = (ExerciseFragment) fragments.get(currentIndex);
            if (finst != null)
            {
                finst.hideInput();
            }
            setBottomBarVisible(true);
            exerciseManager.stop();
            viewPager.setCurrentItem(currentIndex + 1, true);
        }
    }

    private void goPreviousPage()
    {
        int currentIndex;
        try
        {
            currentIndex = viewPager.getCurrentItem();
        }
        catch (Exception e)
        {
            currentIndex = -1;
        }
        // Unlike goNextPage, the audio is stopped and the border listener cleared even on the
        // first page, where no move follows.
        exerciseManager.stop();
        ExerciseFragment finst = (ExerciseFragment) fragments.get(currentIndex);
        if (finst != null)
        {
            finst.hideInput();
        }
        setBottomBarVisible(true);
        ((ExerciseFragment) fragments.get(currentIndex)).setBorderListener(null);
        if (currentIndex - 1 >= 0)
        {
            viewPager.setCurrentItem(currentIndex - 1, true);
        }
    }

    @Override
    public void onBackPressed()
    {
        this.showExitDialog(getResources().getString(R.string.exit_hint));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the page currently in view is told to pause; onResume likewise resumes only that
        // page.
        BaseFragment fragment = (BaseFragment) fragments.get(viewPager.getCurrentItem());
        fragment.onPauseFragment();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        BaseFragment fragment = (BaseFragment) fragments.get(viewPager.getCurrentItem());
        fragment.onResumeFragment();
    }

    @Override
    protected void onDestroy()
    {
        // The player is released and the field nulled, the pinch listener detached, and a visible
        // exit dialog dismissed before super so its window is not leaked.
        exerciseManager.release();
        exerciseManager = null;
        if (viewPager != null)
        {
            viewPager.setPinchListener(null);
        }
        if (exitDialog != null && exitDialog.isShowing())
        {
            exitDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSwipeExit()
    {
        // A swipe-to-exit gesture closes the screen without the confirmation that Back shows.
        finish();
    }

    @Override
    public void onSwipePrevious()
    {
        goPreviousPage();
    }

    @Override
    public void onSwipeNext()
    {
        goNextPage();
    }

    private ImageView           refreshButton;
    private SwipeRelativeLayout swipeLayout;
    private TextView dialogMessage;
    private CoursePagerAdapter  pagerAdapter;
    private RelativeLayout      bottomLayout;
    private ImageView           bottomBg;
    ProgressBar                 progressBar;
    /**
     * Public and static, so other classes can read the id of the course most recently opened here.
     */
    public static long courseId;
    private int pendingIndex    = -1;
    /**
     * Taken from the "codeTime" extra and sent as time in the refresh request.
     */
    private long codeTime =     0;

    /**
     * The bar and its background are toggled together; GONE means the hidden bar takes no layout
     * space.
     */
    public void setBottomBarVisible(boolean visible)
    {
        if(visible)
        {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomBg.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomLayout.setVisibility(View.GONE);
            bottomBg.setVisibility(View.GONE);
        }
    }
}
