/*
 * Hosts a course's exercise pages in three stacked pagers: a main pager for the top-level pages, a
 * drag-resizable lower panel (moveLayout) whose pager shows the current page's sub-pages, and a
 * flip-card overlay pager opened from a tapped card. init must run first, because it builds
 * pageList from the course according to mode and creates mainAdapter. After that, the pagers call
 * back into onItemClick (forward), onItemLongClick (back) and onItemDrag (page shown), which
 * switch pages and update counters and panel size. finishOrNext checks answers, saves progress
 * and, on the last page, opens a report or evaluation screen or closes the activity, while release
 * writes unsaved state to CourseCache. Touch dispatch lets a drag near dragLayout resize the
 * panel, and in mode 0 a background thread counts elapsed seconds into costTime.
 */
package com.welrovex.jdxk.compoent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.learn.EvaluateActivity;
import com.welrovex.jdxk.activity.learn.ExerciseReportActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.adapter.CoursePageAdapter;
import com.welrovex.jdxk.compoent.bean.FlipCard;
import com.welrovex.jdxk.compoent.compoentview.CompoentLayout;
import com.welrovex.jdxk.compoent.factory.BlankParser;
import com.welrovex.jdxk.compoent.listener.CoursePageListener;
import com.welrovex.jdxk.compoent.listener.ItemActionListener;
import com.welrovex.jdxk.compoent.listener.ToggleListener;
import com.welrovex.jdxk.compoent.widget.answertext.FlipCardView;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.GifAnimationManager;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.video.JdxkVideoView;
import com.iflytek.cloud.SpeechEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文本习题布局
 */
public class ExercisePagerView extends LinearLayout implements ItemActionListener, FlipCardView.OnFlipCardClickListener
        , CustomScorollView.OnScrollStateChangeListener {

    private Context context;
    private FrameLayout flipCardLayout;
    /**
     * flipCardPager shows a tapped card's pages inside flipCardLayout, mainPager shows pageList,
     * and assistPager shows the current main page's sub-pages inside moveLayout.
     */
    private CompoentLayoutView flipCardPager;
    private CompoentLayoutView mainPager;
    private CompoentLayoutView assistPager;

    private CoursePageListener pagerListener;

    /**
     * Collapsed height of moveLayout in pixels, also the lower bound while the panel is dragged.
     */
    private int minMoveHeight;

    private LinearLayout dragLayout;
    private LinearLayout moveLayout;
    private TextView pageNumText;
    private TextView titleText;
    private ImageView flipOutButton;
    private ImageView flipNextButton;
    private ImageView flipLastButton;
    private TextView flipPageNumText;

    /**
     * Set on ACTION_DOWN inside the drag area and cleared 50 ms after ACTION_UP or ACTION_CANCEL.
     * While it is set, dispatchTouchEvent consumes the gesture and onScrollStateChanged leaves
     * intercepting unchanged.
     */
    boolean touchLocked = false;
    private Handler handler = new Handler();
    /**
     * running and costTime are volatile because PageTimerThread writes them in the background
     * while the UI thread reads and writes them.
     */
    private volatile boolean running = true;
    private volatile int costTime = 0;

    private MediaManager playerManager;
    /**
     * Cases the code treats apart: 0 starts the timer, 1 is the notes page, 2 is relearning, 3
     * skips answer checks and page-selection handling, and 4 opens the report once the course is
     * complete.
     */
    private int mode;
    private Course course;
    private Course.LearnStatus learnStatus;
    private ArrayList<Course.CoursePage> pageList;
    private ArrayList<Course.CoursePage> flipPageList;
    /**
     * Sub-pages keyed by id. It is filled in preparePages, read by getSubPageList and passed to
     * every adapter.
     */
    private HashMap<Long, Course.CoursePage> coursePageMap;
    /**
     * The main pager's bottom margin is set to the panel height minus this, so the two views
     * overlap by this many pixels.
     */
    private int dragButtonHeight;
    /**
     * True while a child scroll view reports a user scroll. Panel dragging and interception are
     * skipped then, and every DOWN or UP resets it.
     */
    private boolean intercepting = false;
    /**
     * When true, progress is also written to CourseCache under the course id.
     */
    private boolean fromCache;
    private Activity activity;
    private ToggleListener cardPageListener;
    private CommentListener cacheStore;
    private CoursePageAdapter mainAdapter;
    private CoursePageAdapter assistAdapter;
    private CoursePageAdapter flipCardAdapter;

    private PageTimerThread pageTimer;
    private boolean forcePagerHeight = true;
    private FrameLayout swipeLayout;

    private CustomScorollView.OnScrollOutTouchListener scrollListener;

    public ExercisePagerView(Context context){
    	this(context, null);
    }

    public ExercisePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // getDimension returns pixels, truncated here to int.
        minMoveHeight = (int) context.getResources().getDimension(R.dimen.exercise_drag_screen_min_height);
        dragButtonHeight = (int) getResources().getDimension(R.dimen.exercise_drag_button_height);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_exercise_pages, this, true);
        flipCardLayout = (FrameLayout) view.findViewById(R.id.layout_flipcard);
        flipCardPager = (CompoentLayoutView) view.findViewById(R.id.layout_compoent_flipcard);
        mainPager = (CompoentLayoutView) view.findViewById(R.id.layout_compoent_main);
        assistPager = (CompoentLayoutView) view.findViewById(R.id.layout_compoent_assist);

        dragLayout = (LinearLayout) view.findViewById(R.id.layout_drag);
        moveLayout = (LinearLayout) view.findViewById(R.id.layout_move);
        pageNumText = (TextView) view.findViewById(R.id.text_splite_page_num);
        titleText = (TextView) view.findViewById(R.id.text_spplite_title);
        flipOutButton = (ImageView) view.findViewById(R.id.flip_out);
        flipNextButton = (ImageView) view.findViewById(R.id.flip_next);
        flipLastButton = (ImageView) view.findViewById(R.id.flip_last);
        flipPageNumText = (TextView) view.findViewById(R.id.flip_page_num);
        // Shared singleton switched to exercise playback. release() releases it and drops this
        // reference.
        playerManager = MediaManager.getInstance();
        playerManager.setMode(MediaManager.PlayMode.EXERCISE);

        swipeLayout = (FrameLayout) view.findViewById(R.id.layout_swipe);

        initClickListeners();
    }

    private void initClickListeners() {
        flipOutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Closing the overlay hides it with the hide animation, stops all videos and
                // reports the overlay as closed through cardPageListener.
                flipCardLayout.setVisibility(View.GONE);
                flipCardLayout.setBackgroundColor(ExercisePagerView.this.getResources()
                        .getColor(R.color.transparent_100));
                Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.scale_hide_anim);
                flipCardLayout.startAnimation(alphaAnimation);
                JdxkVideoView.stopAll();

                if (cardPageListener != null)
                    cardPageListener.onToggle(false);
            }
        });

        flipNextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                playerManager.stopPlayback();
                JdxkVideoView.stopAll();

                // currentItem stays -1 if reading the position throws.
                int currentItem = -1;
                try {
                    currentItem = flipCardPager.getCurrentItem();
                } catch (Exception e) {
                }
                if (currentItem < flipCardAdapter.getCount() - 1) {
                    flipCardPager.nextPage();
                    // The counter is 1-based and shows the page being moved to. From index 0 of 3
                    // the next page is index 1, shown as "2/3".
                    flipPageNumText.setText((currentItem + 2) + "/" + flipCardAdapter.getCount());
                }
            }
        });

        flipLastButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                playerManager.stopPlayback();
                JdxkVideoView.stopAll();

                int currentItem = -1;
                try {
                    currentItem = flipCardPager.getCurrentItem();
                } catch (Exception e) {
                }
                // On the first page nothing happens, and the back button is hidden there by
                // onItemDrag.
                if (currentItem > 0) {
                    flipCardPager.previousPage();
                    // Moving back from index currentItem lands on index currentItem - 1, whose
                    // 1-based number is currentItem. From index 2 of 3 this shows "2/3".
                    flipPageNumText.setText((currentItem) + "/" + flipCardAdapter.getCount());
                }
            }
        });
    }

    /**
     * Stores the course and callbacks, builds pageList through preparePages and binds mainAdapter
     * at the chosen page. It returns the page actually selected, which may differ from the
     * argument.
     */
    public int init(Activity activity, Course course, int mode, CommentListener cacheStore
            , int currentPage, boolean fromCache, CustomScorollView.OnScrollOutTouchListener scrollListener) {
        this.course = course;
        this.mode = mode;
        this.activity = activity;
        learnStatus = course.getLearnStatus();
        this.cacheStore = cacheStore;
        this.fromCache = fromCache;
        this.scrollListener = scrollListener;
        pageList = new ArrayList<>();
        flipPageList = new ArrayList<>();

        // For every mode except 1, preparePages replaces the requested page with the one stored in
        // the course.
        currentPage = preparePages(currentPage);

        mainPager.setListener(this);
        assistPager.setListener(this);
        flipCardPager.setListener(this);

        // An out-of-range page falls back to the first one. A stored page 7 with five pages gives
        // 0, and an empty list also gives 0.
        if (currentPage >= pageList.size()) {
            currentPage = 0;
        }
        // The main pager uses BlankParser.bitFlags, while the assist and flip-card adapters use
        // singleFlag. This view is passed as both the item and card listener.
        mainAdapter = new CoursePageAdapter(context, course, mode, cacheStore, pageList, BlankParser.bitFlags
                , scrollListener, true, coursePageMap, this, this);
        mainPager.setPageAdapter(mainAdapter, currentPage);

        return currentPage;
    }




    /**
     * Always collapses the panel. In mode 3 nothing more happens. With reset it hides the overlay
     * and runs the same checks and advance as a forward swipe, but without pagerListener.onReset.
     */
    public void onPageSelectedState(boolean reset) {
        setMoveLayoutVisible(false);
        if (mode == 3) {
            return;
        }
        if (reset) {
            if (flipCardLayout.getVisibility() == View.VISIBLE) {
                flipCardLayout.setVisibility(View.GONE);
            }
            finishOrNext(false);
        }
    }

    /**
     * @return 经过换页筛选过的页码
     */
    private int preparePages(int currentPage) {
        // Indexes every sub-page by id so getSubPageList can resolve the id arrays on top-level
        // pages.
        coursePageMap = new HashMap<Long, Course.CoursePage>();
        Course.CoursePage[] coursePages = course.courseSubPages;
        if (coursePages != null) {
            for (Course.CoursePage coursePage : coursePages) {
                coursePageMap.put(coursePage.id, coursePage);
            }
        }
        // Notes mode flattens the course: each top-level page and each of its sub-pages is kept
        // only if it holds a question item, and sub-pages then appear in the main pager
        // themselves.
        if (mode == 1) {// 笔记页
            for (int i = 0; i < course.coursePages.length; i++) {
                Course.CoursePage coursePage = course.coursePages[i];
                if (coursePage != null && coursePage.items != null) {
                    addPageIfQuestion(coursePage);
                    ArrayList<Course.CoursePage> subPages = getSubPageList(coursePage.getSubPages());
                    if (subPages != null) {
                        for (Course.CoursePage subPage : subPages) {
                            addPageIfQuestion(subPage);
                        }
                    }
                }
            }
        } else if (mode == 2) {// 重新学习
            // Relearning starts from the stored relearn page and keeps every non-null top-level
            // page, with its resolved sub-pages attached for the assist panel.
            currentPage = course.getReleanPage();
            for (int i = 0; i < course.coursePages.length; i++) {
                Course.CoursePage coursePage = course.coursePages[i];
                if (coursePage != null) {
                    coursePage.setPageList(getSubPageList(coursePage.getSubPages()));
                    pageList.add(coursePage);
                }
            }
        } else {
            if (mode == 0) {
                if (mode == 0) {
                    // Elapsed time resumes from the stored cost time, and the timer thread adds
                    // one per second until running is cleared.
                    costTime = course.getCostTime();
                    pageTimer = new PageTimerThread();
                    pageTimer.start();
                }
            }

            // Opening a course that is READY_STUDY moves it to STUDY, both on the course and
            // through CourseDownloader.
            if (course.studyStatus != null && course.studyStatus.equals("READY_STUDY")) {
                course.studyStatus = "STUDY";
                CourseDownloader.getInstance().setCoursePath(course.id, "STUDY");
            }
            // Other modes start from the stored current page and keep all non-null top-level pages
            // with their sub-page lists.
            currentPage = course.getCurrentPage();
            for (int i = 0; i < course.coursePages.length; i++) {
                Course.CoursePage coursePage = course.coursePages[i];
                if (coursePage != null) {
                    coursePage.setPageList(getSubPageList(coursePage.getSubPages()));
                    pageList.add(coursePage);
                }
            }
        }
        return currentPage;
    }

    /**
     * A page is added when at least one item has a question, blank question, blank-select question
     * or question-group type. items and each item's type must be non-null here.
     */
    private void addPageIfQuestion(Course.CoursePage coursePage) {
        boolean isQuestionPage = false;
        Course.PageItem[] items = coursePage.items;
        for (int i = 0; i < items.length; i++) {
            Course.PageItem pageItem = items[i];
            if (pageItem.type.equals("question") || pageItem.type.equals("blank_question")
                    || pageItem.type.equals("blank_select_question") || pageItem.type.equals("question_group")
                    ) {
                isQuestionPage = true;
                break;
            }
        }
        if (isQuestionPage) {
            pageList.add(coursePage);
        }
    }

    /**
     * Resolves ids to pages in the given order and skips ids missing from coursePageMap. Pages
     * with items get their questions initialised from the saved answers. A null array gives an
     * empty list, never null.
     */
    private ArrayList<Course.CoursePage> getSubPageList(Long[] pageIds) {
        ArrayList<Course.CoursePage> subPages = new ArrayList<>();
        if (pageIds != null) {
            for (long pageId : pageIds) {
                Course.CoursePage coursePage = coursePageMap.get(pageId);
                if (coursePage != null) {
                    if (coursePage.items != null && course.getLearnStatus() != null) {
                        coursePage.initQuestions(course.getLearnStatus().getAnswers());
                    }
                    subPages.add(coursePage);
                }
            }
        }
        return subPages;
    }

    @Override
    public void onCardClick(TextView currentTextView, FlipCard card) {

        // Cards without pages are ignored. Each tap builds a new adapter and opens the overlay at
        // page 0.
        if (card.getCoursePages() != null && card.getCoursePages().size() > 0) {
            if (cardPageListener != null)
                cardPageListener.onToggle(true);
            // scrollListener is used without a null check, so init must have received a listener
            // before a card can be tapped.
            scrollListener.onScrolling();
            flipCardAdapter = new CoursePageAdapter(context, course, mode, cacheStore
                    , card.getCoursePages(), BlankParser.singleFlag, null, false, coursePageMap, null, this);

            flipCardPager.setPageAdapter(flipCardAdapter, 0);

            flipCardLayout.setVisibility(View.VISIBLE);
            flipCardLayout.requestFocus();
            flipCardLayout.setBackgroundColor(ExercisePagerView.this.getResources().getColor(R.color.transparent_100));
            // Videos are paused here rather than stopped, while the close button stops them.
            JdxkVideoView.pauseAll();

            Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_show_anim);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The overlay keeps the transparent_100 background while scaling in, then
                    // switches to transparent when the animation ends.
                    flipCardLayout.setBackgroundColor(ExercisePagerView.this.getResources().getColor(R.color.transparent));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            flipCardLayout.startAnimation(alphaAnimation);

            flipPageNumText.setText("1/" + card.getCoursePages().size());
            // The back arrow starts hidden, and the next arrow shows only when the card has more
            // than one page.
            flipLastButton.setVisibility(View.INVISIBLE);
            if (card.getCoursePages().size() > 1) {
                flipNextButton.setVisibility(View.VISIBLE);
            } else {
                flipNextButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCardLongClick(TextView currentTextView, FlipCard flipCard) {

    }

    /**
     * Forward gesture from any of the three pagers, told apart by the view's id. It also records
     * an analytics event with destination "next".
     */
    @Override
    public void onItemClick(View view, int position) {
        int currentItem;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("destination", "next");
        MobclickAgent.onEvent(context, "Swipe_coursepage", map);
        if (view.getId() == R.id.layout_compoent_main) {
            finishOrNext(true);
        } else if (view.getId() == R.id.layout_compoent_assist) {

            // Moving between sub-pages is refused while recording, with a toast.
            if (MediaManager.getInstance().isRecording()) {
                ToastHelper.showToast(context, "正在录音,请先完成录音");
                return;
            }

            playerManager.stopPlayback();
            JdxkVideoView.stopAll();

            currentItem = -1;
            try {
                currentItem = assistPager.getCurrentItem();
            } catch (Exception e) {
            }
            // Past the last sub-page the forward gesture continues to the next main page through
            // finishOrNext(true).
            if (currentItem >= assistAdapter.getCount() - 1) {
                finishOrNext(true);
            } else {
                assistPager.nextPage();
            }
        } else if (view.getId() == R.id.layout_compoent_flipcard) {
            playerManager.stopPlayback();
            JdxkVideoView.stopAll();

            currentItem = -1;
            try {
                currentItem = flipCardPager.getCurrentItem();
            } catch (Exception e) {

            }
            // On the last flip-card page the gesture does nothing, since the overlay has no
            // finishing step.
            if (currentItem < flipCardAdapter.getCount() - 1) {
                flipCardPager.nextPage();
                flipPageNumText.setText((currentItem + 2) + "/" + flipCardAdapter.getCount());
            }

        }

    }

    /**
     * Backward gesture, dispatched by view id like onItemClick, and recorded with destination
     * "previous".
     */
    @Override
    public void onItemLongClick(View view, int position) {
        int currentItem;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("destination", "previous");
        MobclickAgent.onEvent(context, "Swipe_coursepage", map);
        if (view.getId() == R.id.layout_compoent_main) {
            goPreviousPage();
        } else if (view.getId() == R.id.layout_compoent_assist) {
            playerManager.stopPlayback();
            JdxkVideoView.stopAll();

            currentItem = -1;
            try {
                currentItem = assistPager.getCurrentItem();
            } catch (Exception e) {
            }
            // Playback has already been stopped before the recording check, so a refused gesture
            // still stops media.
            if (MediaManager.getInstance().isRecording()) {
                ToastHelper.showToast(context, "正在录音,请先完成录音");
            } else if (currentItem > 0) {
                assistPager.previousPage();
            } else {
                // From the first sub-page the backward gesture moves to the previous main page.
                goPreviousPage();
            }
        } else if (view.getId() == R.id.layout_compoent_flipcard) {
            playerManager.stopPlayback();
            JdxkVideoView.stopAll();

            currentItem = -1;
            try {
                currentItem = flipCardPager.getCurrentItem();
            } catch (Exception e) {
            }
            if (currentItem > 0) {
                flipCardPager.previousPage();
                flipPageNumText.setText((currentItem) + "/" + flipCardAdapter.getCount());
            }
        }
    }

    /**
     * Called with the position a pager has moved to. On the main pager it stops speech evaluation,
     * notifies pagerListener and opens or collapses the sub-page panel. The assist and flip-card
     * branches only refresh their title, counter or arrows.
     */
    @Override
    public void onItemDrag(View view, int position) {
        if (view.getId() == R.id.layout_compoent_main) {
            if (position >= 0 && position < pageList.size()) {
                SpeechEvaluator evaluator = SpeechEvaluator.createEvaluator(context, null);
                evaluator.stopEvaluating();
                View currentView = mainPager.getCurrentView();
                if (pagerListener != null) {
                    if (position >= 0 && position < pageList.size()) {
                        pagerListener.onPageClick(pageList.size(), position, pageList.get(position), currentView);
                    }
                }

                // This local pageList, the current page's sub-pages, shadows the field for the
                // rest of the block.
                ArrayList<Course.CoursePage> pageList = this.pageList.get(position).getPageList();
                if (pageList != null && pageList.size() > 0 && mode != 1) {
                    // The panel opens only outside notes mode, for a page with sub-pages that has
                    // not timed out, or in mode 4 even if it has.
                    if (!this.pageList.get(position).isTimeOut(mode) || mode == 4) {
                        setMoveLayoutVisible(true);
                        assistAdapter = new CoursePageAdapter(context, course, mode, cacheStore, pageList
                                , BlankParser.singleFlag, scrollListener, false, coursePageMap, this, this);
                        assistPager.setPageAdapter(assistAdapter, 0);
                        titleText.setText(pageList.get(0).name);
                        pageNumText.setText("1/" + pageList.size());
                        return;
                    }
                }
                // Any main page without an openable sub-page list gets the collapsed panel.
                setMoveLayoutVisible(false);
            }
        } else if (view.getId() == R.id.layout_compoent_assist) {
            Course.CoursePage coursePage = (Course.CoursePage) assistAdapter.getItem(position);
            if (coursePage != null) {
                titleText.setText(coursePage.name);
                // 1-based counter: position 1 of 4 shows "2/4".
                pageNumText.setText((position + 1) + "/" + assistAdapter.getCount());
            }
        } else if (view.getId() == R.id.layout_compoent_flipcard) {
            // Hides the back arrow on the first card page and the next arrow on the last.
            if (position == 0) {
                flipLastButton.setVisibility(View.INVISIBLE);
            } else {
                flipLastButton.setVisibility(View.VISIBLE);
            }

            if (position >= flipCardAdapter.getCount() - 1) {
                flipNextButton.setVisibility(View.INVISIBLE);
            } else {
                flipNextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sizes the panel: collapsed it is minMoveHeight and GONE. Open it takes 0.382 of this view's
     * height, or of the screen height before layout. With a height of 1000 the panel gets 382 and
     * the main pager a bottom margin of 382 minus dragButtonHeight.
     */
    private void setMoveLayoutVisible(boolean visible) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) moveLayout.getLayoutParams();
        if (!visible) {
            params.height = minMoveHeight;
        } else if (getHeight() == 0) {
            params.height = (int) (CommonUtils.getScreenSizeFromApp()[1] * 0.382f);
        } else {
            params.height = (int) (getHeight() * 0.382f);
        }
        moveLayout.setLayoutParams(params);

        FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) mainPager.getLayoutParams();
        if (visible) {
            moveLayout.setVisibility(View.VISIBLE);
            mainParams.bottomMargin = params.height - dragButtonHeight;
        } else {
            moveLayout.setVisibility(View.GONE);
            mainParams.bottomMargin = 0;
        }
        mainPager.setLayoutParams(mainParams);
    }

    /**
     * Public forward step for the sub-page panel. It goes to the next main page only when an
     * assist adapter exists and its last page is showing, and otherwise asks assistPager for its
     * next page.
     */
    public void goNextPage() {
        int currentItem = -1;
        try {
            currentItem = assistPager.getCurrentItem();
        } catch (Exception e) {
        }
        if (assistAdapter != null && currentItem >= assistAdapter.getCount() - 1) {
            finishOrNext(true);
        } else {
            assistPager.nextPage();
        }
    }

    /**
     * Forward step on the main pager. It refuses while recording and, unless the page is exempt,
     * requires all answers first. On the last page it saves and leaves or resets, and otherwise
     * stops media and advances. When check is true and the pager moved, pagerListener.onReset is
     * called.
     */
    public void finishOrNext(boolean check) {

        if (MediaManager.getInstance().isRecording()) {
            ToastHelper.showToast(context, "正在录音,请先完成录音");
            return;
        }

        // needSave is raised in every case except a completed course outside relearning.
        if ("COMPLETE".equals(course.studyStatus) && this.mode != 2) {
        } else {
            learnStatus.setNeedSave(true);
        }

        int currentItem = -1;
        try {
            currentItem = mainPager.getCurrentItem();
        } catch (Exception e) {
        }

        // Answer checks are skipped for an empty pager, for modes 3 and 1, and for a page whose
        // time has run out.
        if (mainAdapter.getCount() <= 0 || mode == 3 || mode == 1) {
        } else {
            View currentView = mainPager.getCurrentView();
            if (currentItem >= 0 && currentItem < pageList.size()) {
                Course.CoursePage coursePage = pageList.get(currentItem);
                if (coursePage != null && !coursePage.isTimeOut(mode)) {
                    if (currentView != null && currentView instanceof CompoentLayout) {
                        CompoentLayout layout = (CompoentLayout) currentView;
                        // Both the page's own answers and each attached sub-page must be finished.
                        // Otherwise a toast is shown and the method returns without moving.
                        if (!layout.isAllAnswered(learnStatus.getAnswers()) && mode != 1 && mode != 3) {
                            ToastHelper.showToast(context, getResources().getString(R.string.need_commit_answer));
                            return;
                        }
                    }

                    if (coursePage != null && course.getLearnStatus() != null) {
                        ArrayList<Course.CoursePage> subList = coursePage.getPageList();
                        if (subList != null) {
                            for (Course.CoursePage subPage : subList) {
                                if (!subPage.checkFinished(course.getLearnStatus().getAnswers())) {
                                    ToastHelper.showToast(context, getResources().getString(R.string.need_commit_answer));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // True on the last two pages. With 10 pages, currentItem 8 or 9 resets the relearn page to
        // 0 and flags the relearn answers for clearing in release().
        if (mainAdapter.getCount() - 2 <= currentItem && mode == 2) {// 重新学习最后一页，默认回到第一页
            course.setReleanPage(0);
            learnStatus.setClearRelearn(true);
        }

        // The last-page test: with 10 pages, currentItem 9 matches. An empty pager also matches,
        // but mode 3 never does.
        if ((mainAdapter.getCount() <= 0 || mainAdapter.getCount() == currentItem + 1) && mode != 3) {
            course.setCurrentPage(0);
            // In mode 2 the activity is not finished here. Only the cached relearn answers are
            // cleared when fromCache.
            if (mode == 2) {
                if (fromCache) {
                    course.setRelearnAnswers(new Course.Answer[0]);
                    CourseCache.getInstance().save(course.id + "", course);
                    learnStatus.setNeedSave(true);
                }
            } else {
                // A completed course in mode 4 saves if needed, then opens the report screen with
                // the course and the cache flag.
                if ("COMPLETE".equals(course.studyStatus) && mode == 4) {
                    if (learnStatus.isNeedSave()) {
                        saveProgress();
                    }
                    Intent intent = new Intent(context, ExerciseReportActivity.class);
                    intent.putExtra("course", course);
                    intent.putExtra("getCache", fromCache);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    if (!"COMPLETE".equals(course.studyStatus) && mode != 1) {
                        // Stops the timer loop before the final costTime is copied into the
                        // course, then saves and opens the evaluation screen.
                        running = false;
                        course.setCostTime(costTime);
                        saveProgress();
                        Intent intent = new Intent(context, EvaluateActivity.class);
                        intent.putExtra("course", course);
                        intent.putExtra("getCache", fromCache);
                        context.startActivity(intent);
                    } else {
                        // Otherwise, with unsaved changes, notes are saved and the course is
                        // returned to the caller as RESULT_FIRST_USER.
                        if (learnStatus.isNeedSave()) {
                            course.saveNotes();
                            if (fromCache) {
                                CourseCache.getInstance().save(course.id + "", course);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("course", course);
                            activity.setResult(Activity.RESULT_FIRST_USER, intent);
                        }
                    }
                }
                // Clearing the flag keeps release() from saving the same progress again.
                learnStatus.setNeedSave(false);
                activity.finish();
                if (mode == 1) {
                    activity.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
            }
        } else {
            if (playerManager != null) {
                playerManager.stopPlayback();
            }
            JdxkVideoView.stopAll();
            // nextPage reports whether the pager moved, and only then are the panel and listener
            // reset.
            if (mainPager.nextPage()) {
                setMoveLayoutVisible(false);
                if (check && pagerListener != null) {
                    pagerListener.onReset();
                }
            }
        }
    }

    public void goPreviousPage() {
        int currentItem = -1;
        try {
            currentItem = mainPager.getCurrentItem();
        } catch (Exception e) {
        }
        // Index 0 becomes -1 and returns, so the first page ignores the gesture. An unreadable
        // position (-1) also returns.
        currentItem--;
        if (currentItem < 0) {
            return;
        }
        if (MediaManager.getInstance().isRecording()) {
            ToastHelper.showToast(context, "正在录音,请先完成录音");
        } else {
            playerManager.stopPlayback();
            JdxkVideoView.stopAll();

            if (mainPager.previousPage()) {
                setMoveLayoutVisible(false);
            }
        }
    }

    /**
     * 保存进度
     */
    private void saveProgress() {
        // Answers are saved per mode, and the cache copy is refreshed only for cached courses.
        course.saveAnswers(mode);
        course.saveNotes();
        if (fromCache) {
            CourseCache.getInstance().save(course.id + "", course);
        }
        learnStatus.setNeedSave(false);
    }

    /**
     * When false, both height-adjusting methods return at once.
     */
    public void setForcePagerHeght(boolean forcePagerHeght) {
        this.forcePagerHeight = forcePagerHeght;
    }

    /**
     * Pins this view's layout height to its current measured height. If the panel is open it is
     * collapsed to minMoveHeight, and the same params are applied again after 200 ms.
     */
    public void adjustHeightOnResize() {
        if (!forcePagerHeight)
            return;
        int newHeight = getHeight();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Nothing changes when there are no params or the height already matches.
        if (layoutParams == null || layoutParams.height == newHeight) {
            return;
        }
        layoutParams.height = newHeight;
        if (moveLayout.getVisibility() == View.VISIBLE) {
            final FrameLayout.LayoutParams moveParams = (FrameLayout.LayoutParams) moveLayout.getLayoutParams();
            moveParams.bottomMargin = 0;
            moveParams.height = minMoveHeight;
            moveLayout.setLayoutParams(moveParams);

            final FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) mainPager.getLayoutParams();
            mainParams.bottomMargin = minMoveHeight - dragButtonHeight;
            mainPager.setLayoutParams(mainParams);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveLayout.setLayoutParams(moveParams);
                    mainPager.setLayoutParams(mainParams);
                }
            }, 200);
        }
    }

    /**
     * Sets this view's layout height to the screen height, skipping MATCH_PARENT or WRAP_CONTENT
     * heights (negative), zero, or an unchanged value. An open panel is resized 200 ms later so
     * getHeight reflects the new layout.
     */
    public synchronized void adjustHeightDelayed() {
        if (!forcePagerHeight)
            return;
        int newHeight = CommonUtils.getScreenSizeFromApp()[1];
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null || layoutParams.height <= 0 || layoutParams.height == newHeight) {
            return;
        }
        layoutParams.height = newHeight;
        if (moveLayout.getVisibility() == View.VISIBLE) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams moveParams = (FrameLayout.LayoutParams) moveLayout.getLayoutParams();
                    moveParams.bottomMargin = 0;
                    // The panel goes back to 0.382 of the current height, the same ratio
                    // setMoveLayoutVisible uses.
                    moveParams.height = (int) (getHeight() * 0.382f);
                    FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) mainPager.getLayoutParams();
                    mainParams.bottomMargin = (int) (getHeight() * 0.382f) - dragButtonHeight;
                    mainPager.setLayoutParams(mainParams);

                    moveLayout.setLayoutParams(moveParams);
                }
            }, 200);
        }
    }

    /**
     * 隐藏翻卡页面
     *
     * @return 翻卡页面原先是否可见
     */
    public boolean hideFlipCard() {
        // Unlike the close button, this neither stops videos nor notifies cardPageListener.
        boolean visible = flipCardLayout.getVisibility() == View.VISIBLE;
        if (visible) {
            flipCardLayout.setVisibility(View.GONE);
            flipCardLayout.setBackgroundColor(getResources().getColor(R.color.transparent_100));
            Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_hide_anim);
            flipCardLayout.startAnimation(alphaAnimation);
        }
        return visible;
    }

    /**
     * Acts only when the current main page is a CompoentLayout, calling resumeTimeLimit.
     * startCardEvaluation calls saveTimeLimit the same way.
     */
    public void stopCardEvaluation() {
        View currentView = mainPager.getCurrentView();
        if (currentView != null && currentView instanceof CompoentLayout) {
            CompoentLayout layout = (CompoentLayout) currentView;
            layout.resumeTimeLimit();
        }
    }

    public void startCardEvaluation() {
        View currentView = mainPager.getCurrentView();
        if (currentView != null && currentView instanceof CompoentLayout) {
            CompoentLayout layout = (CompoentLayout) currentView;
            layout.saveTimeLimit();
        }
    }

    /**
     * Frees media, videos and GIF animations, then writes unsaved progress to CourseCache only for
     * cached courses. No navigation should follow, because playerManager is null afterwards.
     */
    public void release() {
        try {
            playerManager.release();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        JdxkVideoView.stopAll();
        VideoCacheManager.currentVideoView = null;
        playerManager = null;

        GifAnimationManager.getInstance().releaseAll();

        if (fromCache) {
            if (mode == 2 && learnStatus.isNeedSave()) {
                // clearRelearn is set by finishOrNext on the last two relearn pages, so leaving
                // there discards the relearn answers and page.
                if (learnStatus.isClearRelearn()) {
                    course.setRelearnAnswers(new Course.Answer[0]);
                    course.setReleanPage(0);
                    course.clearLimitRelearnTime();
                } else {
                    course.saveAnswers(mode);
                    course.setReleanPage(mainPager.getCurrentItem());
                }
                course.saveNotes();
                CourseCache.getInstance().save(course.id + "", course);
            }else if (mode != 1  && learnStatus.isNeedSave()) {
                course.saveAnswers(mode);
                course.saveNotes();
                course.setCurrentPage(mainPager.getCurrentItem());
                CourseCache.getInstance().save(course.id + "", course);
            }else if( learnStatus.isNeedSave()){
                // 针对笔记模式
                Integer[] inNotePages = new Integer[learnStatus.getNotes().size()];
                int index = 0;
                // Notes mode stores every note key parsed as a page number, whatever its Boolean
                // value. The keys "3" and "7" give [3, 7] in map iteration order, and a
                // non-numeric key throws.
                for (Map.Entry<String, Boolean> entry : learnStatus.getNotes().entrySet()) {
                    inNotePages[index] = Integer.parseInt(entry.getKey());
                    index ++;
                }
                course.inNotePages = inNotePages ;
                CourseCache.getInstance().save(course.id + "", course);
            }
        }

        // interrupt wakes the sleeping thread, and running = false ends its loop on the next
        // check.
        if (pageTimer != null) {
            pageTimer.interrupt();
            pageTimer = null;
            running = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN) {
            intercepting = false;
        }
        // Steals the gesture from children only when it starts in the drag area or a drag is
        // locked, no child is scrolling, the panel is open and the overlay is hidden. Otherwise
        // the default decision applies.
        return (!(isTouchInMoveArea(ev) || touchLocked) || intercepting || moveLayout.getVisibility() != View.VISIBLE || flipCardLayout.getVisibility() == View.VISIBLE)
                ? super.onInterceptTouchEvent(ev) : true;
    }

    /**
     * Y of the previous event, so each MOVE resizes by the step since the last one.
     */
    private float touchStartY;
    float swipeOffset;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN) {
            intercepting = false;
            swipeOffset = 0;
        }
        // The same conditions as onInterceptTouchEvent decide whether this event resizes the
        // panel.
        if ((isTouchInMoveArea(ev) || touchLocked) && !intercepting
                && moveLayout.getVisibility() == View.VISIBLE
                && flipCardLayout.getVisibility() != View.VISIBLE) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = ev.getY();
                    intercepting = false;
                    touchLocked = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scrollListener != null) {
                        scrollListener.onScrolling();
                    }
                    // Moving up grows the panel: going from y 600 to 550 gives diff 50, and the
                    // panel becomes 50 px taller.
                    float diff = touchStartY - ev.getY();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) moveLayout.getLayoutParams();
                    // The float is truncated into the int height, so a diff of 12.7 adds 12.
                    params.height += diff;
                    // Clamped between the collapsed height and this view's full height, and the
                    // main pager's margin follows.
                    if (params.height < minMoveHeight) {
                        params.height = minMoveHeight;
                    } else if (params.height > getHeight()) {
                        params.height = getHeight();
                    }
                    FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) mainPager.getLayoutParams();
                    mainParams.bottomMargin = params.height - dragButtonHeight;
                    mainPager.setLayoutParams(mainParams);

                    touchStartY = ev.getY();
                    moveLayout.setLayoutParams(params);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    intercepting = false;
                    // The lock is cleared 50 ms later, so events arriving just after release are
                    // still consumed here.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            touchLocked = false;
                        }
                    }, 50);
                    break;
            }
            // While locked, children never see the event.
            if (touchLocked) {
                return true;
            }
        }
        boolean result = false;
        try {
            // Exceptions from children's dispatch are caught and the event reported as unhandled.
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True inside a band around the drag bar's on-screen top. With top 800, bar height 40 and an
     * offset of 10 px, y must lie between 750 and 810, and the panel must be visible.
     */
    private boolean isTouchInMoveArea(MotionEvent ev) {
        float y = ev.getY();
        int[] location = new int[2];
        dragLayout.getLocationOnScreen(location);
        int offset = (int) getResources().getDimension(R.dimen.size_10dip);
        return y < location[1] + offset && y > location[1] - dragLayout.getHeight() - offset
                && moveLayout.getVisibility() == View.VISIBLE;
    }

    public void setListener(CoursePageListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    public void setOnCardpageListener(ToggleListener cardPageListener) {
        this.cardPageListener = cardPageListener;
    }

    /**
     * Ignored during a panel drag, so a child's scroll cannot clear or set intercepting mid-drag.
     */
    @Override
    public void onScrollStateChanged(boolean userScroll) {
        if (!touchLocked) {
            intercepting = userScroll;
        }
    }

    public int getCurrentPagePosition() {
        return mainPager.getCurrentItem();
    }

    /**
     * mainAdapter exists only after init.
     */
    public int getPageCount() {
        return mainAdapter.getCount();
    }

    /**
     * Counts seconds of study into costTime. It is started only in mode 0, each pass sleeps 1000
     * ms and adds 1, and a pass interrupted during sleep adds nothing.
     */
    private class PageTimerThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    Thread.sleep(1000);
                    costTime++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public CompoentLayoutView getMainCompoentLayout() {
        return mainPager;
    }

}
