/*
 * Runs the paged exercise screen for one Course passed in the starting Intent. Each page becomes
 * an ExerciseFragment in a CustomViewPager, and the next, previous, swipe and pinch handlers move
 * between pages while keeping the progress bar, note button and navigation buttons in step.
 * Answers sit in a map keyed by question id, reached through getAnswer and putAnswer, and note
 * pages sit in a map keyed by page id; saveProgress, collectAnswers and the mode 17 paths copy
 * them back into the Course and store it with CourseCacheManager. The integer mode from the Intent
 * picks one of three flows: 17 shows only question pages and finishes with a result, 18 works on
 * the relearn answers and page, and any other value runs a study timer and ends at
 * ExerciseReportActivity or EvaluateActivity. The needSave flag ties these paths together, and
 * onDestroy saves only while it is still set and the getCache extra was true.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CoursePagerAdapter;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.ExerciseFragment;
import com.welrovex.jdxk.manager.AlbumImageLoader;
import com.welrovex.jdxk.manager.AlbumStatManager;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.manager.CourseCacheManager;
import com.welrovex.jdxk.manager.DownloadManager;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.PageLoadManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.manager.ResourceCacheManager;
import com.welrovex.jdxk.net.RequestData;
import com.welrovex.jdxk.net.RequestListener;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.net.data.DoAddNotebookData;
import com.welrovex.jdxk.net.data.PostStudyingCourseData;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.ToastUtil;
import com.welrovex.jdxk.widget.AnimProgressBar;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.CustomViewPager;
import com.welrovex.jdxk.widget.SwipeRelativeLayout;
import com.welrovex.jdxk.widget.dialog.GuideDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, scroll-border, swipe and pinch callbacks itself, so the layout widgets and
 * the fragments report straight to this activity.
 */
public class ExerciseActivity extends BaseActivity implements View.OnClickListener, CustomScorollView.BorderListener, SwipeRelativeLayout.SwipeListener, SwipeRelativeLayout.PinchListener
{
    /**
     * Returns the activity set in onCreate, or null before that and after onDestroy.
     */
    public static ExerciseActivity getInstance()
    {
        return instance;
    }

    /**
     * Assigned in onCreate and cleared in onDestroy, so at most the latest exercise screen is
     * reachable this way; a second onCreate overwrites it.
     */
    public static ExerciseActivity instance;
    /**
     * Static copy of course.id, set in initData and used for fragment creation, saving, requests
     * and stats.
     */
    public static long courseId;
    CustomViewPager viewPager;
    private Course course;
    /**
     * Taken straight from the course; in mode 17 its indexes no longer match pager positions,
     * because pages without a question are skipped.
     */
    private Course.CoursePage[] coursePages;

    ArrayList<Fragment> fragments;
    private CoursePagerAdapter pagerAdapter;
    long currentPageId;
    /**
     * Maps a page id, as a decimal string, to whether that page is currently in the notebook; a
     * delete stores false rather than removing the entry.
     */
    HashMap<String, Boolean> notePageMap;
    String title;
    ImageView addNoteButton;
    /**
     * True while there are changes not yet written to the course cache; putAnswer and goToNextPage
     * set it, saveProgress and the leaving paths clear it, and onDestroy tests it.
     */
    boolean needSave = true;
    ImageView outButton;

    private ImageView lastButton, nextButton, exitButton;
    AnimProgressBar progressBar;
    private LinearLayout bottomLayout;
    private ImageView bottomBackground;
    private SwipeRelativeLayout swipeLayout;
    int sequence = 0;
    private boolean useCache;

    // page mode passed in by the caller, 16 by default; 17 and 18 change the page flow
    public int mode;
    /**
     * Maps a question id, as a decimal string, to its answer; filled from the course in initData
     * and updated through putAnswer.
     */
    private HashMap<String, Course.Answer> answers;

    private AudioPlayerManager recorder;
    /**
     * Loop condition of StudyTimerThread; once it is false the thread stops counting.
     */
    private boolean timerRunning = true;
    /**
     * Seconds of study, seeded from course.getCostTime() outside modes 17 and 18 and written back
     * with setCostTime when the last page of an unfinished course is passed.
     */
    private int studyTime = 0;
    private StudyTimerThread timerThread;
    /**
     * Once set, it keeps onDestroy from storing a relearn page and answers for mode 18.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Clears both shared image loaders before this screen builds its pages.
        ImageLoader.getInstance().clear();
        AlbumImageLoader.getInstance().clear();
        pageName = "做题页";
        pageType = 0;
        instance = this;
        recorder = AudioPlayerManager.getInstance();
        // Puts the audio manager into exercise mode before any fragment can play or record.
        recorder.setMode(AudioPlayerManager.Mode.EXERCISE);
        setContentView(R.layout.actiity_exercise);
        // Stores the current time in milliseconds, as a string, under the last_login preferences.
        PreferenceHelper.getInstance().putString("last_login", "latest_study_time", System.currentTimeMillis() + "");
        // Views must be found first because initData and setupFragments use them directly.
        initViews();
        initData();
    }

    /**
     * Fills fragments according to mode and returns the pager position to open: the caller's
     * position in mode 17, course.getReleanPage() in mode 18, course.getCurrentPage() otherwise.
     * It also builds notePageMap and reports the course as being studied.
     */
    private int setupFragments(int position)
    {
        if (mode == 17)
        {
            // Mode 17 shrinks the whole swipe layout to 80% and, unlike the other modes, does not
            // force the exit button visible or change the out button icon.
            com.nineoldandroids.view.ViewHelper.setScaleX(swipeLayout, 0.8f);
            com.nineoldandroids.view.ViewHelper.setScaleY(swipeLayout, 0.8f);
            // only pages holding a question get a fragment
            for (int i = 0; i < coursePages.length; i++)
            {
                Course.CoursePage page = coursePages[i];
                if (null != page && page.items != null)
                {
                    for (Course.PageItem item : page.items)
                    {
                        // The break after the first matching item means a page yields at most one
                        // fragment, even when it holds several questions.
                        if (item.type.equals("question") || item.type.equals("blank_question"))
                        {
                            ExerciseFragment fm = ExerciseFragment.newInstance(page, false, courseId);
                            fragments.add(fm);
                            break;
                        }
                    }
                }
            }
        }
        else if (mode == 18)
        {
            findViewById(R.id.exit).setVisibility(View.VISIBLE);
            outButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.scroll_icon));
            // Mode 18 resumes at the stored relearn page and starts no timer.
            position = course.getReleanPage();
            for (int i = 0; i < coursePages.length; i++)
            {
                ExerciseFragment fm = ExerciseFragment.newInstance(coursePages[i], false, courseId);
                fragments.add(fm);
            }
        }
        else
        {
            findViewById(R.id.exit).setVisibility(View.VISIBLE);
            outButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.scroll_icon));
            // The first entry into a READY_STUDY course moves it to STUDY, both in memory and
            // through DownloadManager.
            if (course.studyStatus.equals("READY_STUDY"))
            {
                course.studyStatus = "STUDY";
                DownloadManager.getInstance().updateStudyStatus(courseId, "STUDY");
            }
            position = course.getCurrentPage();
            // The timer continues from the time already spent; with a cost time of 120 the first
            // tick makes studyTime 121.
            studyTime = course.getCostTime();
            timerThread = new StudyTimerThread();
            timerThread.start();
            for (int i = 0; i < coursePages.length; i++)
            {
                ExerciseFragment fm = ExerciseFragment.newInstance(coursePages[i], false, courseId);
                fragments.add(fm);
            }
        }

        // Rebuilt from course.inNotePages, with every listed page id marked true; a null
        // inNotePages leaves the map empty.
        notePageMap = new HashMap<>();
        if (null != course.inNotePages)
        {
            for (int i = 0; i < course.inNotePages.length; i++)
            {
                notePageMap.put(course.inNotePages[i] + "", true);
            }
        }
        progressBar.setMax(100);
        // Sent in every mode.
        postStudyingCourse();
        return position;
    }

    /**
     * Reads the Intent and builds the answer map. It then sets up the pager and the initial state
     * of the progress bar, note button and navigation buttons for the opening page.
     */
    private void initData()
    {
        answers = new HashMap<>();
        fragments = new ArrayList<>();
        Intent intent = getIntent();
        // getCache defaults to true, so onDestroy saves unless the caller passes false.
        useCache = intent.getBooleanExtra("getCache", true);
        course = (Course) intent.getSerializableExtra("course");
        // Any mode other than 17 or 18, including the default 16, takes the general study flow.
        mode = intent.getIntExtra("mode", 16);
        int p = intent.getIntExtra("position", 0);
        coursePages = course.coursePages;
        courseId = course.id;

        Course.Answer[] ans;
        if (mode == 18)
        {
            ans = course.getRelearnAnswers();
        }
        else
        {
            ans = course.answers;
        }
        // A course with no stored answers gets an empty array, so the loop below runs zero times.
        if (ans == null)
        {
            ans = new Course.Answer[]{};
        }
        for (int i = 0; i < ans.length; i++)
        {
            Course.Answer answer = ans[i];
            // blankAnswers holds a JSON array string, and each element becomes one entry of
            // blankAnswer, so ["a","b"] gives {"a","b"}. A parse failure leaves blankAnswer
            // untouched, and the answer is still added to the map.
            if (answer.blankAnswers != null)
            {
                try
                {
                    JSONArray array = new JSONArray(answer.blankAnswers);
                    String[] blankAnswer = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        blankAnswer[j] = array.getString(j);
                    }
                    answer.blankAnswer = blankAnswer;
                }
                catch (Exception e)
                {

                }
            }
            // A later answer with the same questionId replaces the earlier one.
            answers.put(ans[i].questionId + "", ans[i]);
        }

        p = setupFragments(p);
        pagerAdapter = new CoursePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        swipeLayout.setSwipeListener(this);
        // A passed or stored position past the last fragment falls back to the first page.
        if (p >= fragments.size())
        {
            p = 0;
        }
        viewPager.setCurrentItem(p, true);
        // With no fragments the bar shows full. Otherwise it shows the share of pages reached, so
        // position 2 of 5 gives (2+1)*100/5 = 60, and integer division gives 33 for position 0 of
        // 3.
        if (fragments.size() == 0)
        {
            progressBar.setMyProgress(100);
        }
        else
        {
            progressBar.setMyProgress((p + 1) * 100 / fragments.size());
        }
        // With no fragments, currentPageId keeps its default of 0.
        if (fragments.size() > p)
        {
            currentPageId = ((ExerciseFragment) fragments.get(p)).getPageId();
        }
        // The note icon is highlighted only when the map holds true for this page; a missing entry
        // or false shows the plain icon.
        if (null != notePageMap.get(currentPageId + ""))
        {
            if (notePageMap.get(currentPageId + ""))
            {
                addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.add_note_hl));
            }
            else
            {
                addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.add_note));
            }
        }
        else
        {
            addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.add_note));
        }
        // Mode 17 hides the note button entirely, so notes can't be toggled there.
        if (mode == 17)
        {
            addNoteButton.setVisibility(View.INVISIBLE);
        }
        if (p == 0)
        {
            lastButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            lastButton.setVisibility(View.VISIBLE);
        }
        // Records a study event for the course in AlbumStatManager.
        AlbumStatManager.getInstance().recordStudy(courseId);
        // The opening page gets this activity as border listener here. Its out button is updated
        // only once the fragment reports that its content has loaded.
        if (fragments.size() > p && mode != 17)
        {
            ((ExerciseFragment) fragments.get(p)).setBorderListener(this);
            ((ExerciseFragment) fragments.get(p)).setOnContentLoadedListener(new ExerciseFragment.OnContentLoadedListener()
            {
                @Override
                public void onContentLoaded()
                {
                    // Looks up the fragment at the pager's item at callback time, which can differ
                    // from p if the user has already moved.
                    if (((ExerciseFragment) fragments.get(viewPager.getCurrentItem())).isScrollable())
                    {
                        outButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        outButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        else if (mode != 17)
        {
            // With no fragment at p the out button is hidden, except in mode 17, where it is left
            // as laid out.
            outButton.setVisibility(View.INVISIBLE);
        }
    }


    // moves on to the next page when requested from onActivityResult
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            goToNextPage();
        }
    };


    /**
     * Notifies the server that this course is being studied; both the success and the failure
     * callbacks are empty.
     */
    private void postStudyingCourse()
    {
        PostStudyingCourseData data = new PostStudyingCourseData();
        data.courseId = courseId;
        RequestManager.getInstance().sendRequest(data, new RequestListener()
        {
            @Override
            public void onFailure(RequestData requestData, int errorCode, String errorMsg)
            {

            }

            @Override
            public void onSuccess(RequestData data)
            {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 0 with result code 900 and a true nextpage extra advances, 200 ms
        // later through handler; every result still reaches the superclass.
        if (requestCode == 0 && resultCode == 900)
        {
            boolean reredo = data.getBooleanExtra("nextpage", false);
            if (reredo)
            {
                handler.sendEmptyMessageDelayed(0, 200);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the views and wires their clicks to onClick. It then installs the page-change listener
     * that keeps the controls in step with the pager.
     */
    private void initViews()
    {
        addNoteButton = (ImageView) findViewById(R.id.add_note);
        addNoteButton.setOnClickListener(this);
        viewPager = (CustomViewPager) findViewById(R.id.exercise_viewpager);
        swipeLayout = (SwipeRelativeLayout) findViewById(R.id.layout);
        // Pinches on the layout reach onPinch, which closes the screen.
        swipeLayout.setPinchListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        bottomBackground = (ImageView) findViewById(R.id.bottom_bg);
        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        lastButton = (ImageView) findViewById(R.id.last);
        lastButton.setOnClickListener(this);
        outButton = (ImageView) findViewById(R.id.out);
        outButton.setOnClickListener(this);
        exitButton = (ImageView) findViewById(R.id.exit);
        exitButton.setOnClickListener(this);
        progressBar = (AnimProgressBar) findViewById(R.id.animprogress);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Uses the same formula as initData, so position 3 of 4 pages gives 100. The newly
                // selected fragment then gets this activity as border listener, so
                // onScrollToBorder can hide the out button.
                progressBar.setMyProgress((position + 1) * 100 / fragments.size());
                ((ExerciseFragment) fragments.get(position)).setBorderListener(ExerciseActivity.this);
                if (position == 0)
                {
                    lastButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    lastButton.setVisibility(View.VISIBLE);
                }
                // The note icon follows the new page's entry in notePageMap.
                currentPageId = ((ExerciseFragment) fragments.get(position)).getPageId();
                if (null != notePageMap.get(currentPageId + "") && notePageMap.get(currentPageId + ""))
                {
                    addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.add_note_hl));
                }else{
                    addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.add_note));
                }
                if (((ExerciseFragment) fragments.get(position)).isScrollable() && mode != 17)
                {
                    outButton.setVisibility(View.VISIBLE);
                }
                else if (mode != 17)
                {
                    outButton.setVisibility(View.INVISIBLE);
                }
                // In modes 17 and 18 the next button disappears on the last page. In other modes
                // it stays, because next leads on to the report or evaluation screen.
                if ((mode == 17 || mode == 18) && position == fragments.size() - 1)
                {
                    nextButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    /**
     * Created once by createExitDialog and reused by showDialog; onDestroy dismisses it if it is
     * still showing.
     */
    AlertDialog exitDialog;
    private TextView dialogMessage;

    /**
     * Builds the confirm-exit dialog from a custom layout and sizes its window from
     * R.dimen.dialog_width.
     */
    private void createExitDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        dialogMessage = (TextView) view.findViewById(R.id.message);
        exitDialog = new AlertDialog.Builder(this).create();
        // show() runs before setContentView, so the custom layout replaces the AlertDialog's
        // default content instead of being overwritten when the dialog is first created.
        exitDialog.show();
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitDialog.dismiss();
                // Confirming in mode 18 drops the relearn answers and clears needSave, so
                // onDestroy stores nothing for this pass. Other modes save progress first when
                // needed.
                if (mode == 18)
                {
                    course.setRelearnAnswers(new Course.Answer[]{});
                    needSave = false;
                }
                else
                {
                    if (needSave)
                    {
                        saveProgress();
                    }
                }
                finish();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitDialog.dismiss();
            }
        });
        exitDialog.setContentView(view);
        Window window = exitDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(lp);
    }

    /**
     * Shows the shared exit dialog with msg, creating it on first use; dialogMessage only exists
     * after creation, hence the order.
     */
    private void showDialog(String msg)
    {
        if (null == exitDialog)
        {
            createExitDialog();
        }
        else
        {
            exitDialog.show();
        }
        dialogMessage.setText(msg);
    }

    /**
     * Writes the note pages and all answers back into the course, stores it in CourseCacheManager
     * under the course id, then clears needSave. HashMap iteration order is unspecified, so the
     * array order need not match the order in which answers were given.
     */
    private void saveProgress()
    {
        Integer[] pageIds = new Integer[notePageMap.size()];
        Iterator<String> iterator = notePageMap.keySet().iterator();
        int temp = 0;
        while (iterator.hasNext())
        {
            // Every key is converted back, including pages whose value is false.
            pageIds[temp] = Integer.parseInt(iterator.next());
            temp++;
        }
        course.inNotePages = pageIds;
        Iterator answerIterator = answers.entrySet().iterator();
        temp = 0;
        Course.Answer[] ans = new Course.Answer[answers.size()];
        while (answerIterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) answerIterator.next();
            Course.Answer answer = (Course.Answer) entry.getValue();
            ans[temp] = answer;
            temp++;
        }
        // Mode 18 keeps its answers apart through setRelearnAnswers, while other modes replace
        // course.answers.
        if (mode == 18)
        {
            course.setRelearnAnswers(ans);
        }
        else
        {
            course.answers = ans;
        }
        CourseCacheManager.getInstance().saveCourse(courseId + "", course);
        needSave = false;
    }

    // copies note pages and answers into the course without saving it
    private void collectAnswers()
    {
        // Unlike saveProgress, this neither stores the course nor clears needSave; onDestroy calls
        // it right before saving together with the page position.
        Integer[] pageIds = new Integer[notePageMap.size()];
        Iterator<String> iterator = notePageMap.keySet().iterator();
        int temp = 0;
        while (iterator.hasNext())
        {
            pageIds[temp] = Integer.parseInt(iterator.next());
            temp++;
        }
        course.inNotePages = pageIds;
        Iterator answerIterator = answers.entrySet().iterator();
        Course.Answer[] ans = new Course.Answer[answers.size()];
        int ansNum = 0;
        while (answerIterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) answerIterator.next();
            Course.Answer answer = (Course.Answer) entry.getValue();
            ans[ansNum] = answer;
            ansNum++;
            // The course field is reassigned with the same array on each pass, so after the loop
            // it holds every answer; with an empty map it is left unchanged.
            if (mode == 18)
            {
                course.setRelearnAnswers(ans);
            }
            else
            {
                course.answers = ans;
            }
        }
    }

    /**
     * Returns null when no answer exists for the id or the map has not been built yet.
     */
    public Course.Answer getAnswer(long id)
    {
        return answers == null ? null : answers.get(id + "");
    }

    /**
     * Ignores null answers. A new answer for an existing questionId replaces the old one and marks
     * the course for saving.
     */
    public void putAnswer(Course.Answer answer)
    {
        if (answers == null || answer == null) return;
        needSave = true;
        answers.put(answer.questionId + "", answer);
    }

    /**
     * Advances one page, or on the last page ends the pass in the way the mode and study status
     * require. It refuses while audio is recording and, outside mode 17, while the current
     * fragment is not fully answered.
     */
    final void goToNextPage()
    {
        if (AudioPlayerManager.getInstance().isRecording())
        {
            ToastUtil.show(ExerciseActivity.this, "正在录音,请先完成录音");
            return;
        }
        // Passing a page of an unfinished course, or any page in mode 18, counts as a change to
        // save.
        if (!"COMPLETE".equals(course.studyStatus) || mode == 18)
        {
            needSave = true;
        }
        // If getCurrentItem throws, p stays -1.
        int p = -1;
        try
        {
            p = viewPager.getCurrentItem();
        }
        catch (Exception ex)
        {
        }
        if (p == fragments.size() - 1 && (mode == 17 || mode == 18))
        {
            nextButton.setVisibility(View.INVISIBLE);
        }
        // Outside mode 17, an incomplete page stops navigation with a toast; otherwise input is
        // hidden before moving on.
        if (fragments.size() > 0)
        {
            ExerciseFragment fragment = (ExerciseFragment) fragments.get(p);
            if (fragment != null && !fragment.allAnswered() && mode != 17)
            {
                ToastUtil.show(ExerciseActivity.this, getResources().getString(R.string.need_commit_answer));
                return;
            }
            if (fragment != null)
            {
                fragment.hideInput();
            }
            // Leaving a page restores the bottom bar, which setBottomBarVisible(false) may have
            // hidden.
            setBottomBarVisible(true);
        }
        if (fragments.size() == p && mode == 18)
        {
            course.setReleanPage(0);
            finished = true;
        }
        // When this is not the last page, the border listener moves from the old fragment to the
        // new one and playback stops before the pager moves; at p 2 of 5 the pager goes to 3.
        if (fragments.size() > 0 && fragments.size() != p + 1)
        {
            ((ExerciseFragment) fragments.get(p)).setBorderListener(null);
            ((ExerciseFragment) fragments.get(p + 1)).setBorderListener(this);
            recorder.stop();
            viewPager.setCurrentItem(p + 1, true);
            lastButton.setVisibility(View.VISIBLE);
            if (mode != 17)
            {
                if (((ExerciseFragment) fragments.get(viewPager.getCurrentItem())).isScrollable())
                {
                    outButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    outButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // On the last page, or with no fragments at all, the saved current page resets to 0,
            // so the next entry starts from the beginning.
            course.setCurrentPage(0);
            // Mode 18 clears its relearn answers and saves the course, but stays on this screen.
            if (mode == 18)
            {
                course.setRelearnAnswers(new Course.Answer[]{});
                CourseCacheManager.getInstance().saveCourse(courseId + "", course);
                needSave = false;
            }
            else
            {
                // A COMPLETE course outside mode 17 saves if needed, then opens
                // ExerciseReportActivity with the course and the getCache flag.
                if (course.studyStatus.equals("COMPLETE") && mode != 17)
                {
                    if (needSave)
                    {
                        saveProgress();
                    }
                    Intent intent = new Intent(ExerciseActivity.this, ExerciseReportActivity.class);
                    intent.putExtra("course", course);
                    intent.putExtra("getCache", useCache);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                else if (!course.studyStatus.equals("COMPLETE") && mode != 17)
                {
                    // An unfinished course stops the timer and stores studyTime as its cost time.
                    // It then saves unconditionally and opens EvaluateActivity.
                    timerRunning = false;
                    course.setCostTime(studyTime);
                    saveProgress();
                    Intent intent = new Intent(ExerciseActivity.this, EvaluateActivity.class);
                    intent.putExtra("course", course);
                    intent.putExtra("getCache", useCache);
                    startActivity(intent);
                }
                else
                {
                    // Mode 17 stores only the note pages, not answers, and returns the course with
                    // result code 1; without pending changes no result is set.
                    if (needSave)
                    {
                        Integer[] pageIds = new Integer[notePageMap.size()];
                        Iterator<String> iterator = notePageMap.keySet().iterator();
                        int temp = 0;
                        while (iterator.hasNext())
                        {
                            pageIds[temp] = Integer.parseInt(iterator.next());
                            temp++;
                        }
                        course.inNotePages = pageIds;
                        CourseCacheManager.getInstance().saveCourse(courseId + "", course);
                        Intent intent = new Intent();
                        intent.putExtra("course", course);
                        setResult(1, intent);
                    }
                }
                // Cleared before finish, so onDestroy does not save again.
                needSave = false;
                lastButton.setVisibility(View.VISIBLE);
                finish();
                if (mode == 17)
                {
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
            }
        }
    }

    /**
     * Moves back one page, refusing while audio is recording.
     */
    private void goToPreviousPage()
    {
        if (AudioPlayerManager.getInstance().isRecording())
        {
            ToastUtil.show(ExerciseActivity.this, "正在录音,请先完成录音");
            return;
        }
        int p = -1;
        try
        {
            p = viewPager.getCurrentItem();
        }
        catch (Exception ex)
        {
        }
        // Leaving position 1 lands on the first page, so the last button hides ahead of the move.
        if (p == 1)
        {
            lastButton.setVisibility(View.INVISIBLE);
        }
        // Failures reaching the current fragment, such as a p of -1, are printed, and the rest of
        // the method still runs.
        try
        {
            ((ExerciseFragment) fragments.get(p)).setBorderListener(null);
            ExerciseFragment fragment = (ExerciseFragment) fragments.get(p);
            // Outside mode 17, the bottom bar is restored and input hidden before the page
            // changes.
            if (fragment != null && mode != 17)
            {
                setBottomBarVisible(true);
                fragment.hideInput();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (p - 1 >= 0)
        {
            recorder.stop();
            ((ExerciseFragment) fragments.get(p - 1)).setBorderListener(this);
            viewPager.setCurrentItem(p - 1, true);
            // Going back always leaves a later page, so next becomes visible again.
            nextButton.setVisibility(View.VISIBLE);
            if (mode != 17)
            {
                if (((ExerciseFragment) fragments.get(viewPager.getCurrentItem())).isScrollable())
                {
                    outButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    outButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // sends the current page, with the answers given so far, to the notebook
    final void addNotebook(String preview)
    {
        // preview carries the Base64 JPEG from takeScreenshot, noteBookId is 0 and pageTime is
        // course.updateTime. Each page item's content is parsed as a JSON object, and question
        // items also get myAnswer.
        int currentItem = viewPager.getCurrentItem();
        Course.CoursePage page = ((ExerciseFragment) fragments.get(currentItem)).getPage();
        JSONObject object = new JSONObject();
        try
        {
            object.put("noteBookId", 0);
            object.put("coursePageId", page.id);
            object.put("preview", preview);
            object.put("pageTime", course.updateTime);
            JSONArray array = new JSONArray();
            for (int i = 0; i < page.items.length; i++)
            {
                Course.PageItem item = page.items[i];
                if (item.type.equals("question"))
                {
                    JSONObject question = new JSONObject(item.content);
                    // Answers are matched by the id inside the question JSON, looked up as a
                    // string key like the rest of the map.
                    long id = question.getLong("id");
                    Course.Answer answer = answers.get(id + "");
                    // An answer value of 0 is treated as no answer, and myAnswer is left out.
                    if (answer != null && answer.answer != 0)
                    {
                        question.put("myAnswer", answer.answer);
                    }
                    array.put(question);
                }
                else
                {
                    array.put(new JSONObject(item.content));
                }
            }
            object.put("coursePageContent", array);
            DoAddNotebookData data = new DoAddNotebookData();
            data.jsonObject = object;
            // Both outcomes dismiss the loading dialog opened in onClick; only success marks the
            // page as noted and highlights the icon.
            RequestManager.getInstance().sendRequest(data, new RequestListener()
            {
                @Override
                public void onFailure(RequestData requestData, int errorCode, String errorMsg)
                {
                    dismissLoading();
                }

                @Override
                public void onSuccess(RequestData data)
                {
                    dismissLoading();
                    notePageMap.put(currentPageId + "", true);
                    addNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.add_note_hl));
                    ToastUtil.show(ExerciseActivity.this, "成功添加到笔记本,请到\"我的笔记\"中查看");
                }
            });
        }
        catch (JSONException e)
        {
            // Content that is not valid JSON ends the method here, before any request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Captures the pager's drawing cache on a worker thread and shrinks it with scaleBitmap. It
     * encodes the result as JPEG at quality 100, then as Base64 without line breaks, and hands the
     * text to addNotebook as the preview.
     */
    private void takeScreenshot()
    {
        viewPager.setDrawingCacheEnabled(true);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = viewPager.getDrawingCache();
                bitmap = scaleBitmap(bitmap);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                addNotebook(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
            }
        }).start();
    }

    /**
     * Shows the inherited loading dialog centred; the notebook request callbacks dismiss it.
     */
    public void showLoading()
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }

    /**
     * Removes the current page from the notebook by its page id. Only success sets the map entry
     * to false, while both outcomes reset the icon and show the same toast.
     */
    private void deleteNotebook()
    {
        DeleteNotebookData data = new DeleteNotebookData();
        data.coursePageId = currentPageId;
        RequestManager.getInstance().sendRequest(data, new RequestListener()
        {
            @Override
            public void onFailure(RequestData requestData, int errorCode, String errorMsg)
            {
                dismissLoading();
                addNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.add_note));
                ToastUtil.show(MyApplication.getInstance(), "已从笔记本中删除");
            }

            @Override
            public void onSuccess(RequestData requestData)
            {
                dismissLoading();
                notePageMap.put(currentPageId + "", false);
                addNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.add_note));
                ToastUtil.show(MyApplication.getInstance(), "已从笔记本中删除");
            }
        });
    }

    /**
     * Shows or hides the bottom bar and its background together; GONE also frees their layout
     * space.
     */
    public void setBottomBarVisible(boolean isVisible)
    {
        if (isVisible)
        {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomBackground.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomLayout.setVisibility(View.GONE);
            bottomBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the pause to the current page only, cast to BaseFragment; onResume does the same
     * for resuming.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (fragments.size() > 0)
        {
            ((BaseFragment) fragments.get(viewPager.getCurrentItem())).onActivityPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (fragments.size() > 0)
        {
            ((BaseFragment) fragments.get(viewPager.getCurrentItem())).onActivityResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Shows the guide each time the window gains focus while first_in is true, which is also
        // the value when the preference is unset.
        if (hasFocus && PreferenceHelper.getInstance().getBoolean("last_login", "first_in", true))
        {
            GuideDialog dialog = new GuideDialog(this);
            dialog.showGuide();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Mode 17 closes at once with the slide-down animation and saves nothing here; other modes
        // ask for confirmation first.
        if (mode == 17)
        {
            finish();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
        else
        {
            showDialog(getResources().getString(R.string.exit_hint));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Passes touches straight to the superclass.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v)
    {
        // Each button logs an analytics event before acting, except out.
        switch (v.getId())
        {
            case R.id.last:
                com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_previous");
                goToPreviousPage();
                break;
            case R.id.exit:
                com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_close");
                // In mode 17, exit stores the note pages, returns the course with result code 1
                // and closes; other modes show a confirmation.
                if (mode == 17)
                {
                    Integer[] pageIds = new Integer[notePageMap.size()];
                    Iterator<String> iterator = notePageMap.keySet().iterator();
                    int temp = 0;
                    while (iterator.hasNext())
                    {
                        pageIds[temp] = Integer.parseInt(iterator.next());
                        temp++;
                    }
                    course.inNotePages = pageIds;
                    CourseCacheManager.getInstance().saveCourse(courseId + "", course);
                    needSave = false;
                    Intent intent = new Intent();
                    intent.putExtra("course", course);
                    setResult(1, intent);
                    finish();
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
                else
                {
                    showDialog("确定退出?");
                }
                break;
            case R.id.out:
                // The out button acts only in mode 17, where it does the same as exit; in other
                // modes this click does nothing.
                if (mode == 17)
                {
                    Integer[] pageIds = new Integer[notePageMap.size()];
                    Iterator<String> iterator = notePageMap.keySet().iterator();
                    int temp = 0;
                    while (iterator.hasNext())
                    {
                        pageIds[temp] = Integer.parseInt(iterator.next());
                        temp++;
                    }
                    course.inNotePages = pageIds;
                    CourseCacheManager.getInstance().saveCourse(courseId + "", course);
                    needSave = false;
                    Intent intent = new Intent();
                    intent.putExtra("course", course);
                    setResult(1, intent);
                    finish();
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
                break;
            case R.id.next:
                com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_next");
                goToNextPage();
                break;
            case R.id.add_note:
                com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_note");
                // The loading dialog opens before either request, and their callbacks dismiss it;
                // the page's notePageMap entry decides between deleting and adding.
                showLoading();
                if (null != notePageMap.get(currentPageId + "") && notePageMap.get(currentPageId + ""))
                {
                    deleteNotebook();
                }
                else
                {
                    takeScreenshot();
                }
                break;
        }
    }

    /**
     * A pinch closes the screen without confirmation, leaving any saving to onDestroy.
     */
    @Override
    public void onPinch()
    {
        com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "Pinch_coursepage");
        finish();
        if (mode == 17)
        {
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
    }

    /**
     * Swipes log the direction for analytics and reuse the button navigation, so the same
     * recording and answer checks apply.
     */
    @Override
    public void onSwipePrevious()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("destination", "previous");
        com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "Swipe_coursepage", params);
        goToPreviousPage();
    }

    @Override
    public void onSwipeNext()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("destination", "next");
        com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "Swipe_coursepage", params);
        goToNextPage();
    }

    /**
     * Reached through the border listener set on the current fragment; outside mode 17 it hides
     * the out button.
     */
    @Override
    public void onScrollToBorder()
    {
        if (mode != 17)
        {
            outButton.setVisibility(View.INVISIBLE);
        }
    }

    // counts the study time in seconds while timerRunning is set
    private class StudyTimerThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // Each pass sleeps about a second and adds one. An interrupt skips that increment, and
            // the loop then re-checks timerRunning.
            while (timerRunning)
            {
                try
                {
                    Thread.sleep(1000);
                    studyTime = studyTime + 1;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells callers whether the getCache extra was true.
     */
    public boolean isUseCache()
    {
        return useCache;
    }

    /**
     * Releases the audio manager and clears resources. When getCache was true and needSave is set,
     * it saves: mode 18 stores answers and the relearn page unless the pass is finished, other
     * modes except 17 store answers and the current page, and the remaining cases store only note
     * pages.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        instance = null;
        recorder.release();
        recorder = null;
        ResourceCacheManager.getInstance().clear();
        if (viewPager != null)
        {
            viewPager.setPinchListener(null);
        }
        if (exitDialog != null && exitDialog.isShowing())
        {
            exitDialog.dismiss();
        }
        if (useCache)
        {
            if (mode == 18 && needSave && !finished)
            {
                collectAnswers();
                course.setReleanPage(viewPager.getCurrentItem());
                CourseCacheManager.getInstance().saveCourse(courseId + "", course);
            }
            else if (mode != 17 && needSave)
            {
                collectAnswers();
                // The pager position becomes the resume point that setupFragments reads through
                // getCurrentPage next time.
                course.setCurrentPage(viewPager.getCurrentItem());
                CourseCacheManager.getInstance().saveCourse(courseId + "", course);
            }
            else
            {
                if (needSave)
                {
                    Integer[] pageIds = new Integer[notePageMap.size()];
                    Iterator<String> iterator = notePageMap.keySet().iterator();
                    int temp = 0;
                    while (iterator.hasNext())
                    {
                        pageIds[temp] = Integer.parseInt(iterator.next());
                        temp++;
                    }
                    course.inNotePages = pageIds;
                    CourseCacheManager.getInstance().saveCourse(courseId + "", course);
                }
            }
        }
        instance = null;
        // The interrupt wakes the sleeping thread, and the cleared flag ends its loop at the next
        // check.
        if (null != timerThread)
        {
            timerThread.interrupt();
            timerThread = null;
            timerRunning = false;
        }
        // Cancels any page loading still running in PageLoadManager.
        PageLoadManager.getInstance().cancel();
    }

    /**
     * Re-encodes the bitmap as JPEG, reads its size and decodes it again with a sample size taken
     * from the quarter-screen limits. The stored screen size defaults to 800 by 480, which gives
     * limits of 200 for width and 120 for height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight, without
        // allocating pixels.
        BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), opts);
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inJustDecodeBounds = false;
        int outWidth = opts.outWidth;
        int outHeight = opts.outHeight;
        int screenW = PreferenceHelper.getInstance().getInt("last_login", "screen_width", 800);
        int screenH = PreferenceHelper.getInstance().getInt("last_login", "screen_height", 480);
        // screenH / 4 is integer division done before the float conversion, so 1001 gives 250.0.
        float scaleHeight = screenH / 4;
        float scaleWidth = screenW / 4;
        int x = 0;
        // A 1080 by 700 capture with the default limits is wider than tall and over 200, so x =
        // (int)(1080/200) = 5. A 600 by 900 capture gives (int)(900/120) = 7. Equal sides, or a
        // capture within its limit, keep x at 1.
        if (outWidth > outHeight && outWidth > scaleWidth)
        {
            x = (int) (opts.outWidth / scaleWidth);
        }
        else if (outWidth < outHeight && outHeight > scaleHeight)
        {
            x = (int) (opts.outHeight / scaleHeight);
        }
        else
        {
            x = 1;
        }
        opts.inSampleSize = x > 0 ? x : 1;
        // Decodes a second stream over the same JPEG bytes with the chosen sample size, in
        // ARGB_8888.
        Bitmap myBitmap = BitmapFactory.decodeStream(
                new ByteArrayInputStream(baos.toByteArray()), null, opts);
        return myBitmap;
    }

}
