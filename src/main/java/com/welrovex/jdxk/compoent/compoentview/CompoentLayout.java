/*
 * Builds the content of a course page or a checkpoint page. Each page item's JSON becomes a view
 * made by ComponentFactory, stacked in a vertical list inside a scroll view; an update prompt
 * replaces the list when an item type is unknown. Question views built along the way are collected
 * so isAllAnswered can check an answer map against them. A per-page timer keeps its remaining time
 * per mode in the page attributes, a checkpoint timer runs on group pages, and both end in
 * onLimitEnd. Blank-select callbacks and the touch handlers share the selected views, the pending
 * answer and the last touch position to move a floating answer over an overlay into blanks.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Course.Answer;
import com.welrovex.jdxk.bean.Course.CoursePage;
import com.welrovex.jdxk.bean.Course.PageItem;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.bean.BaseQuestion;
import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.bean.BlankItem;
import com.welrovex.jdxk.compoent.bean.BlankQuestion;
import com.welrovex.jdxk.compoent.bean.BlankSelectQuestion;
import com.welrovex.jdxk.compoent.listener.BlankSelectListener;
import com.welrovex.jdxk.compoent.listener.CheckListener;
import com.welrovex.jdxk.compoent.listener.TimeListener;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.compoent.state.ItemAnimState;
import com.welrovex.jdxk.compoent.state.ItemState;
import com.welrovex.jdxk.compoent.widget.BlankTextView;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextItemView;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView;
import com.welrovex.jdxk.compoent.widget.answertext.FlipCardView.OnFlipCardClickListener;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.CustomScorollView.OnScrollOutTouchListener;
import com.welrovex.jdxk.widget.CustomScorollView.OnScrollStateChangeListener;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.video.JdxkVideoView;
import com.iflytek.cloud.SpeechEvaluator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the limit-end listener for both timers, and as the tag and blank callback target that
 * the blank-select views created in addItems receive as this.
 */
public class CompoentLayout extends FrameLayout implements CourseLimitView.OnLimitEndListener, BlankSelectListener, AnswerTextView.OnTagClickListener {
    /**
     * scrollview
     */
    private CustomScorollView scrollView;
    /**
     * 内容布局
     */
    private FrameLayout contentLayout;
    /**
     * 布局
     */
    private LinearLayout itemLayout;
    /**
     * 更新布局
     */
    private LinearLayout updateLayout;
    /**
     * 时间限制提示布局
     */
    private RelativeLayout timeoutLayout;
    /**
     * 主上下文
     */
    private Context context;
    /**
     * 选项集合
     */
    private ArrayList<BaseQuestion> baseQuestions = new ArrayList<>();
    /**
     * 填空集合
     */
    private ArrayList<BlankQuestion> blankQuestions = new ArrayList<>();
    /**
     * 选择填空题的集合
     */
    private ArrayList<BlankSelectQuestion> blankSelectQuestions = new ArrayList<>();
    /**
     * 是否提示更新
     */
    private boolean needUpdate = false;
    /**
     * 是否是题目组页面
     */
    private boolean questionGroup = false;
    //课程详情
    private Course course;
    //当前页面
    private CoursePage currentPage;
    //检查点页面
    private CheckpointPage checkpointPage;
    //录音id
    private long recordId;
    //计时器
    private CourseLimitView courseLimitView;
    /**
     * Timer shown instead of courseLimitView when questionGroup is set; its length comes from
     * checkpointPage.duration, not from the page attributes.
     */
    private QuestionGroupLimitView groupLimitView;
    //课内问答控制器
    private CommentListener courseSession;
    //当前模式
    private int mode;
    //上滑监听
    private OnScrollOutTouchListener scrollOutListener;
    /**
     * Calls onTap on scrollOutListener for any message it receives, so scrollOutListener has to be
     * bound through bindPage or bindCheckpoint before a message is sent here.
     */
    private Handler tapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            scrollOutListener.onTap();
        }
    };
    //飞入动画答案项
    private AnswerTextItemView floatingAnswer;
    //动画集合布局
    private LinearLayout answerTextLayout;
    /**
     * Told onChecked(true) when a long-press drag starts and onChecked(false) on a release while a
     * pending answer is shown; it may be null, and every use here checks it first.
     */
    private CheckListener blankSelectListener;
    /**
     * Blank text view, its owning blank-select view and the answer list of the question last
     * tapped, long-pressed or animated back; highlightAnswerAt and dropAnswerAt work on these and
     * return early while either of the first two is null.
     */
    private BlankTextView selectedTextView;
    private BaseBlankSelectCompoentView selectedView;
    private AnswerTextView selectedAnswerView;
    /**
     * Passed unchanged to the flip card layouts built for sub_pages items.
     */
    private OnFlipCardClickListener flipListener;
    /**
     * Set 50 ms after a long-press, once the new floating answer exists, and cleared on release;
     * move events drag only while it is true.
     */
    private boolean isDragging;
    /**
     * Hold the down position for tap detection in onTouchEvent, but while the answer overlay is
     * visible onInterceptTouchEvent overwrites them with each event's position, so during a drag
     * they mean the previous pointer position; 0 in both means nothing is recorded.
     */
    private float touchDownX, touchDownY = 0;
    /**
     * Field initialisers run after the FrameLayout constructor, so getContext() already returns
     * the context here; the value is subtracted from event y when deciding auto-scroll during a
     * drag.
     */
    private int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
    /**
     * Answer being carried after a long-press; dropAnswerAt places it and sets its state, and the
     * drag code in onInterceptTouchEvent does nothing while it is null. It keeps its value after a
     * drop.
     */
    private BlankAnswer pendingAnswer;
    //主页面
    private boolean mainPage = true;
    //滚动提示
    private ImageView scrollHintView;
    //当前页面各项就绪的标识
    private boolean itemsReady;
    //检查点回调
    private TimeListener checkpointCallback;
    /**
     * Page map by id handed to the flip card factory for sub_pages items; setPages has to run
     * before the page is bound, otherwise the factory receives null.
     */
    HashMap<Long, CoursePage> pages;

    public CompoentLayout(Context context) {
        this(context, null);
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public CompoentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //布局加载
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_compoent, this, true);

        scrollView = (CustomScorollView) contentView.findViewById(R.id.scrollview);
        // Horizontal padding is half of 14.7% of the screen width minus 5 dp: on a 1080 px wide
        // screen with 5 dp at 15 px that is (int)(158.76 / 2) - 15 = 79 - 15 = 64 px per side. The
        // bottom padding grows by 2 px over the inflated value.
        int padding = (int) (((float) CommonUtils.getScreenSizeFromApp()[0] * 0.14700001F) / 2) - CommonUtils.dpToPx(5);
        scrollView.setPadding(padding, scrollView.getPaddingTop(), padding, scrollView.getPaddingBottom() + 2);

        contentLayout = (FrameLayout) contentView.findViewById(R.id.content_layout);
        //题目容器
        itemLayout = (LinearLayout) contentView.findViewById(R.id.layout);

        //更新提示布局
        updateLayout = (LinearLayout) contentView.findViewById(R.id.update);

        //时间提示布局
        timeoutLayout = (RelativeLayout) contentView.findViewById(R.id.layout_timeout);

        //动画view及其容器
        floatingAnswer = (AnswerTextItemView) contentView.findViewById(R.id.answertextview);
        // A single floating answer view and its linear overlay; the overlay's visibility doubles
        // as the busy flag, since the tag and blank callbacks ignore new input while it is
        // visible.
        answerTextLayout = (LinearLayout) contentView.findViewById(R.id.layout_answertext);

        //计时器
        courseLimitView = (CourseLimitView) contentView.findViewById(R.id.course_limit);
        // Both timers are inflated with the layout; refreshTimeLimit chooses which one is visible
        // from questionGroup.
        groupLimitView = (QuestionGroupLimitView) contentView.findViewById(R.id.question_group_limit);

        //可点击
        setClickable(true);
    }

    /**
     * When the bounds changed, every direct child, including the scroll hint once added, is asked
     * to lay out and redraw again and gets its own params set back through updateViewLayout; a
     * pass with unchanged bounds adds nothing to the normal layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).requestLayout();
                getChildAt(i).invalidate();
                getChildAt(i).postInvalidate();
                final ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
                updateViewLayout(getChildAt(i), params);
            }
        }
    }

    /**
     * Stored by reference and read only while addItems builds sub_pages items.
     */
    public void setPages(HashMap<Long, CoursePage> pages) {
        this.pages = pages;
    }

    /**
     * 刷新时间限制状态
     */
    public void refreshTimeLimit() {
        // Group pages use only the checkpoint duration; needUpdate and mode are not consulted on
        // this branch.
        if (questionGroup) {
            if (checkpointPage != null && checkpointPage.duration > 0) {
                groupLimitView.setVisibility(VISIBLE);
                // A finished checkpoint shows the full duration and its finished look; otherwise
                // the countdown starts again from the full duration on each call, because no
                // remaining time for the checkpoint is kept in this class.
                if (checkpointPage.isFinished()) {
                    groupLimitView.setTimeLimit((int) checkpointPage.duration, checkpointPage.duration, -1);
                    groupLimitView.showFinished();
                } else {
                    groupLimitView.setTimeLimit((int) checkpointPage.duration, checkpointPage.duration, -1);
                    groupLimitView.startCountdown(checkpointPage.duration);
                }
            } else {
                groupLimitView.setVisibility(GONE);
            }

        } else {
            // The page timer runs only when the update prompt is hidden, the page has a positive
            // timeLimit and mode is neither 1 nor 4; in every other case it is hidden.
            if (!needUpdate && currentPage != null && currentPage.attr != null && currentPage.attr.timeLimit > 0 && mode != 1
                    && mode != 4) {
                courseLimitView.setVisibility(VISIBLE);
                //每道题重新开始计时(等待动画)
                if (currentPage.attr.getLastTime(mode) == -1) {
                    // A stored remaining time of -1 means this mode has not started the page, so
                    // the full limit is stored first and the alarm starts after a 300 ms delay;
                    // because timeLimit is positive, a later call finds a positive value and
                    // resumes instead.
                    currentPage.attr.setLastTime(currentPage.attr.timeLimit, mode);
                    courseLimitView.setTimeLimit(currentPage.attr.timeLimit, currentPage.attr.getLastTime(mode), currentPage.id);
                    //等待消失动画
                    courseLimitView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            courseLimitView.startAlarm();
                        }
                    }, 300);
                } else if (currentPage.attr.getLastTime(mode) == 0) {
                    //已经消费完毕
                    courseLimitView.setTimeLimit(currentPage.attr.timeLimit, 0, currentPage.id);
                    // A stored 0 means the limit was used up earlier, so no countdown starts and
                    // the listener is told false.
                    if (scrollOutListener != null) {
                        scrollOutListener.onOutTouchChanged(false);
                    }
                } else {
                    //从内存获取
                    courseLimitView.setTimeLimit(currentPage.attr.timeLimit, currentPage.attr.getLastTime(mode), currentPage.id);
                    // Any other stored value resumes the countdown from it, e.g. a stored 12 of a
                    // 30 limit continues from 12.
                    courseLimitView.startCountdown(currentPage.attr.getLastTime(mode));
                }
            } else {
                courseLimitView.setVisibility(GONE);
            }
        }
    }

    /**
     * 暂停时间限制
     */
    public void pauseTimeLimit() {
        // Only pages with a positive timeLimit have a page timer to pause; the checkpoint timer is
        // not touched here.
        if (currentPage != null && currentPage.attr != null && currentPage.attr.timeLimit > 0) {
            float lastTime = courseLimitView.pauseCountdown();
            // A stored 0 stays 0, so a page whose limit ran out stays exhausted whatever value the
            // paused countdown reports.
            if (currentPage.attr.getLastTime(mode) != 0)
                currentPage.attr.setLastTime(lastTime, mode);
            //剩余时间为0
            if (lastTime == 0 && mode != 1 && mode != 3
                    && mode != 4) {
                // With nothing left the timer's timeout look and the timeout overlay are shown,
                // except in modes 1, 3 and 4; bindPage applies the same mode exclusion to the
                // overlay.
                courseLimitView.showTimeout();
                timeoutLayout.setVisibility(VISIBLE);

            }
        }
    }

    /**
     * 暂停并保存时间限制
     */
    public void saveTimeLimit() {
        if (currentPage != null && currentPage.attr != null && currentPage.attr.timeLimit > 0) {
            // Unlike pauseTimeLimit, the remaining time is written even over a stored 0, and no
            // timeout overlay is shown.
            float lastTime = courseLimitView.pauseCountdown();
            currentPage.attr.setLastTime(lastTime, mode);
        }
    }

    /***
     * 恢复时间限制
     */
    public void resumeTimeLimit() {
        // Only a positive stored value resumes, so a page that has not started (-1) or has run out
        // (0) stays as it is.
        if (currentPage != null && currentPage.attr != null && currentPage.attr.timeLimit > 0 && currentPage.attr.getLastTime(mode) > 0) {
            courseLimitView.startCountdown(currentPage.attr.getLastTime(mode));
        }
    }

    /**
     * 绑定页面
     *
     * @param page           页面信息
     * @param recordId       录音id
     * @param mode           当前模式
     * @param session        问答控制器
     * @param course         课程信息
     * @param scrollListener 上滑监听
     */
    public void bindPage(CoursePage page, long recordId, int mode, CommentListener session, Course course,
                         OnScrollOutTouchListener scrollListener, CheckListener listener,
                         OnFlipCardClickListener flipListener, OnScrollStateChangeListener onScrollStateChangeListener) {
        // Each call rebinds this view to a page: listeners and mode are replaced, the item list
        // and the three question lists are emptied, and addItems rebuilds the views from
        // page.items.
        this.currentPage = page;
        this.recordId = recordId;
        this.mode = mode;
        this.course = course;
        this.courseSession = session;
        this.blankSelectListener = listener;
        this.flipListener = flipListener;
        this.scrollView.setOnScrollStateChangeListener(onScrollStateChangeListener);
        this.setTag(page.id);
        //移除所有view,滚动条可见,更新容器不可见
        itemLayout.removeAllViews();
        scrollView.setVisibility(VISIBLE);
        updateLayout.setVisibility(GONE);
        // needUpdate is cleared before addItems, which sets it again through showUpdatePrompt when
        // it meets an unknown item type; the timeout check below reads that fresh value.
        needUpdate = false;
        baseQuestions.clear();
        blankQuestions.clear();
        blankSelectQuestions.clear();
        this.scrollOutListener = scrollListener;
        scrollView.setOnScrollOutTouchListener(scrollListener);
        // The page timer's end is handled by this layout in onLimitEnd.
        courseLimitView.setOnLimitEndListener(this);
        if (page != null)
            addItems(page.items);
        // At bind time the timeout overlay appears only for a page whose stored remaining time for
        // this mode is 0; modes 1, 3 and 4 and pages without a limit keep it hidden.
        if (!needUpdate && page.attr != null && page.attr.timeLimit > 0 && mode != 1
                && mode != 3 && mode != 4) {
            if (page.attr.getLastTime(mode) == 0) {

                timeoutLayout.setVisibility(VISIBLE);
            } else {
                timeoutLayout.setVisibility(GONE);
            }
        } else {
            timeoutLayout.setVisibility(GONE);
        }
    }

    public void bindCheckpoint(final CheckpointPage page, OnScrollOutTouchListener scrollListener, TimeListener timeListener,
                               boolean animation, long recordId) {
        // Rebinding is skipped when the same page object is passed again (compared by reference),
        // so repeated calls keep the built views, listeners and record id. Unlike bindPage, the
        // three question lists are not emptied here.
        if (checkpointPage == null || checkpointPage != page) {
            this.checkpointPage = page;
            this.checkpointCallback = timeListener;
            this.scrollOutListener = scrollListener;
            this.recordId = recordId;
            scrollView.setOnScrollOutTouchListener(scrollListener);
            timeoutLayout.setVisibility(GONE);
            needUpdate = false;
            scrollView.setVisibility(VISIBLE);
            updateLayout.setVisibility(GONE);
            groupLimitView.setOnLimitEndListener(this);
            // With animation the rebuild waits 50 ms; until then the previous page's views stay in
            // itemLayout while the new checkpoint fields are already set.
            if (animation) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemLayout.removeAllViews();
                        addItems(page.items);
                    }
                }, 50);
            } else {
                itemLayout.removeAllViews();
                addItems(page.items);
            }

        }
    }

    /**
     * Starts false, becomes true when addItems runs, and goes false again if a group page contains
     * a choice view whose isInstantAnswer is false.
     */
    public boolean isItemsReady() {
        return itemsReady;
    }

    /**
     * 添加集合
     *
     * @param items 集合项
     */
    private void addItems(PageItem[] items) {
        // Set optimistically; only a question-group choice view that is not instantly answered
        // clears it below.
        itemsReady = true;
        // A blank spacer of scrollview_vertical_margin height opens the list; a matching one
        // closes it after the loop, even when the loop stopped early or threw.
        View v = new View(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(
                R.dimen.scrollview_vertical_margin));
        itemLayout.addView(v, params);
        try {
            // items must not be null: items.length would throw, the outer catch logs it, and only
            // the two spacers remain.
            for (int i = 0; i < items.length; i++) {
                try {
                    //布局参数
                    android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    // count already includes the leading spacer, so it is at least 1 and every
                    // item built here gets layout_topmargin as its top margin.
                    int count = itemLayout.getChildCount();
                    layoutParams.topMargin = count == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    //获取类型
                    String type = items[i].type;
                    // content is parsed for every item, and its type key is read only when the
                    // item itself carries no type; a parse failure throws JSONException, which
                    // skips just this item.
                    JSONObject json = new JSONObject(items[i].content);
                    if (type == null)
                        type = json.getString("type");
                    if (type.equals("title")) {
                        //标题
                        TitleView titleView = ComponentFactory.createTitleView(context, json);
                        if (titleView != null) {
                            titleView.setLayoutParams(layoutParams);
                            itemLayout.addView(titleView, layoutParams);
                        }
                    } else if (type.equals("star")) {
                        //评分项
                        RatingBar star = ComponentFactory.createRatingBar(context, json);
                        if (star != null) {
                            layoutParams.width = LayoutParams.WRAP_CONTENT;
                            itemLayout.addView(star, layoutParams);
                        }

                    } else if (type.equals("image")) {
                        //图片
                        int photoMode = mode;
                        PhotoItemView photoView;

                        // Photos on group pages are created with mode 5 in place of the page mode.
                        if (questionGroup)
                            photoMode = 5;
                        // The page id falls back to -1 when no course page is bound, as on a
                        // checkpoint.
                        photoView = ComponentFactory.createImageView(context, json, photoMode, recordId, currentPage == null ? -1 : currentPage.id,
                                scrollOutListener);
                        if (photoView != null) {
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            photoView.setLayoutParams(layoutParams);
                            itemLayout.addView(photoView);
                        }
                    } else if (type.equals("video")) {
                        //视频
                        JdxkVideoView videoView = new JdxkVideoView(context);
                        if (videoView != null) {
                            // The player takes 85% of the screen width and a fixed 159 dp height,
                            // so a 1080 px wide screen gives a 918 px wide player. A missing url
                            // or previewUrl key throws after the view is already added, so it
                            // stays in the list without being set up.
                            layoutParams.width = (int) (CommonUtils.getScreenSizeFromApp()[0] * 0.85);
                            layoutParams.height = CommonUtils.dpToPx(159);
                            videoView.setLayoutParams(layoutParams);
                            itemLayout.addView(videoView);
                            videoView.onSetUp(json.getString("url"), JdxkVideoView.SCREEN_NORMAL,
                                    new Object[]{json.getString("previewUrl"), recordId});
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView voiceView = ComponentFactory.createMediaView(context, json, recordId);
                        if (voiceView != null) {
                            voiceView.setLayoutParams(layoutParams);
                            itemLayout.addView(voiceView);
                            // The voice view is also stored as an itemLayout tag under voice_tag;
                            // with several voice items the last one built is the one kept.
                            itemLayout.setTag(R.id.voice_tag, voiceView);
                        }

                    } else if (type.equals("text")) {
                        //文本
                        try {
                            // Each entry of the data array becomes its own rich text view with
                            // chat_loading_width side margins; a missing or malformed array drops
                            // to the catch below.
                            JSONArray array = json.getJSONArray("data");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                RichTextView textView = ComponentFactory.createLeftRichText(context, obj);
                                if (textView != null) {
                                    LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    // Before the first text view a spacer of layout_topmargin
                                    // height gives the space these views' own params do not set;
                                    // since count is at least 1, it is added every time.
                                    if (j == 0 && count > 0) {
                                        View view = new View(getContext());
                                        LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                (int) getResources().getDimension(R.dimen.layout_topmargin));
                                        view.setLayoutParams(params3);
                                        itemLayout.addView(view, params3);
                                    }
                                    params2.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    params2.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    textView.setLayoutParams(params2);
                                    itemLayout.addView(textView);

                                    // Between two entries a spacer is sized from the average line
                                    // multiplier of both: multipliers 40 and 30 give (40 + 30) / 2
                                    // * 0.8 = 28 px. When the next entry measures 0 or less, only
                                    // the current multiplier counts, e.g. 40 * 0.8 = 32 px. No
                                    // spacer follows the last entry.
                                    if (j != array.length() - 1) {
                                        float mult = ComponentFactory.measureFontSize(array.getJSONObject(j + 1));
                                        float realMult;
                                        if (mult > 0) {
                                            realMult = (textView.getMultiplier() + mult) / 2;
                                        } else {
                                            realMult = textView.getMultiplier();
                                        }
                                        View view = new View(context);
                                        LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (realMult * 0.8f));
                                        view.setLayoutParams(params4);
                                        itemLayout.addView(view, params4);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the loop, including one from a later entry, lands
                            // here and appends one empty rich text view after whatever entries
                            // were already added.
                            e.printStackTrace();
                            //空数据的时候兼容
                            ArrayList<Text> texts = new ArrayList<>();
                            RichTextView textView = new RichTextView(context, texts, com.bluejamesbond.text.b.c_2.CENTER);
                            LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            layoutParams1.topMargin = count == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            layoutParams1.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            layoutParams1.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            itemLayout.addView(textView, layoutParams1);

                        }


                    } else if (type.equals("rectangle")) {
                        //矩形
                        try {
                            // text_align falls back to center when absent or empty; a missing text
                            // key is caught and skips only this item.
                            String align = "";
                            try {
                                align = json.getString("text_align");
                            } catch (JSONException e) {
                                align = "";
                            }

                            if (align == null || align.length() <= 0) {
                                align = "center";
                            }
                            TextView textView = ComponentFactory.createTextView(context, json.getString("text"), align);
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(layoutParams);
                            itemLayout.addView(textView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (type.equals("circle")) {
                        //圆角
                        View textView = ComponentFactory.createCircleTextView(context, json.getString("text"));
                        textView.setLayoutParams(layoutParams);
                        itemLayout.addView(textView);
                    } else if (type.equals("dialog")) {
                        //对话
                        ChatView chatView = ComponentFactory.createMessageView(context, json, recordId, currentPage == null ? -1 : currentPage.id);
                        if (chatView != null) {
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            layoutParams.height = LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(layoutParams);
                            itemLayout.addView(chatView);
                        }
                    } else if (type.equals("question")) {
                        //选择题
                        if (questionGroup) {
                            ChoiceQuestionView2 choiceQuestionView = ComponentFactory.createPageChoiceView(context, json, mode, recordId,
                                    checkpointPage, course, checkpointCallback);
                            if (choiceQuestionView != null) {
                                layoutParams.width = LayoutParams.MATCH_PARENT;
                                layoutParams.height = LayoutParams.WRAP_CONTENT;
                                choiceQuestionView.setLayoutParams(layoutParams);
                                itemLayout.addView(choiceQuestionView);
                                //未作答，不可继续
                                if (!choiceQuestionView.isInstantAnswer()) {
                                    itemsReady = false;
                                }
                            }
                        } else {
                            // Course pages record the question so isAllAnswered can look up its
                            // answer by id; mainPage is passed on before the view is added.
                            ChoiceQuestionView choiceQuestionView = ComponentFactory.createChoiceView(context, json, mode, recordId, course);
                            if (choiceQuestionView != null) {
                                choiceQuestionView.setIsMainPage(mainPage);
                                baseQuestions.add(choiceQuestionView.getQuestion());
                                layoutParams.width = LayoutParams.MATCH_PARENT;
                                layoutParams.height = LayoutParams.WRAP_CONTENT;
                                choiceQuestionView.setLayoutParams(layoutParams);
                                itemLayout.addView(choiceQuestionView);
                            }
                        }
                    } else if (type.equals("blank_question")) {
                        //填空题
                        BlankQuestionView blankQuestionView = ComponentFactory.createBlankView(context, json, mode, recordId, courseSession, course);
                        if (blankQuestionView != null) {
                            blankQuestionView.setIsMainPage(mainPage);
                            blankQuestions.add(blankQuestionView.getQuestion());
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            layoutParams.height = LayoutParams.WRAP_CONTENT;
                            blankQuestionView.setLayoutParams(layoutParams);
                            itemLayout.addView(blankQuestionView);
                        }
                    } else if (type.equals("voice_review")) {
                        //语音测评
                        SpeechAssessmentView linkView = ComponentFactory.createLinkView(context, json, recordId, course);
                        if (linkView != null) {
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            linkView.setLayoutParams(layoutParams);
                            itemLayout.addView(linkView);
                        }
                    } else if (type.equals("group")) {
                        //分组
                        GroupItemView groupItemView = ComponentFactory.createGroupView(context, json);
                        if (groupItemView != null) {
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            groupItemView.setLayoutParams(layoutParams);
                            itemLayout.addView(groupItemView);
                        }
                    } else if (type.equals("blank_select_question")) {
                        //选择填空
                        if (questionGroup) {
                            BlankSelectView2 blankSelectView2 = ComponentFactory.createPageBlankSelectView(context, json, mode, recordId,
                                    checkpointPage,
                                    blankSelectListener, this, this, checkpointCallback);
                            if (blankSelectView2 != null) {
                                blankSelectView2.setIsMainPage(mainPage);
                                blankSelectQuestions.add(blankSelectView2.getmBlankSelectQuestion());
                                layoutParams.width = LayoutParams.MATCH_PARENT;
                                blankSelectView2.setLayoutParams(layoutParams);
                                itemLayout.addView(blankSelectView2);
                            }
                        } else {
                            BlankSelectView blankSelectView = ComponentFactory.createBlankSelectView(context, json, mode, recordId,
                                    course,
                                    blankSelectListener, this, this);
                            if (blankSelectView != null) {
                                blankSelectView.setIsMainPage(mainPage);
                                blankSelectQuestions.add(blankSelectView.getmBlankSelectQuestion());
                                layoutParams.width = LayoutParams.MATCH_PARENT;
                                blankSelectView.setLayoutParams(layoutParams);
                                itemLayout.addView(blankSelectView);
                            }
                        }

                    } else if (type.equals("sub_pages")) {
                        //翻页卡片
                        FlipCardLayout flipCardLayout = ComponentFactory.createFlipCardView(context, json, pages, flipListener);
                        if (flipCardLayout != null) {
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            flipCardLayout.setLayoutParams(layoutParams);
                            itemLayout.addView(flipCardLayout);
                        }
                    } else if (type.equals("composing")) {
                        //写句
                        ComposeCompoentView composeCompoentView = ComponentFactory.createComposeView(context, json, mode, recordId, currentPage,
                                scrollOutListener);
                        if (composeCompoentView != null) {
                            layoutParams.width = LayoutParams.MATCH_PARENT;
                            composeCompoentView.setLayoutParams(layoutParams);
                            itemLayout.addView(composeCompoentView);
                        }
                    } else if (type.equals("question_group")) {
                        //随机组
                        QuestionGroupView section = ComponentFactory.createRandomPageView(context, json, mode, course, currentPage, items[i]);
                        if (section != null) {
                            android.widget.LinearLayout.LayoutParams params1 = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            params1.leftMargin = CommonUtils.dpToPx(20);
                            params1.rightMargin = CommonUtils.dpToPx(20);
                            params1.topMargin = CommonUtils.dpToPx(30);
                            baseQuestions.add(section.getBaseQuestion());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                section.setElevation(CommonUtils.dpToPx(5));
                            }
                            section.setLayoutParams(params1);
                            itemLayout.addView(section);
                        }
                    } else if (type.equals("link_question")) {
                        // Word link cards use the same boxed margins and elevation but add no
                        // question to the tracked lists.
                        CheckpointPageView pageView = ComponentFactory.createWordLinkView(context, json, mode, course, currentPage);
                        if (pageView != null) {
                            android.widget.LinearLayout.LayoutParams params1 = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            params1.leftMargin = CommonUtils.dpToPx(20);
                            params1.rightMargin = CommonUtils.dpToPx(20);
                            params1.topMargin = CommonUtils.dpToPx(30);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                pageView.setElevation(CommonUtils.dpToPx(5));
                            }
                            pageView.setLayoutParams(params1);
                            itemLayout.addView(pageView);
                        }
                    } else if (type.equals("voice_test_group_question")) {
                        //复述
                        CheckpointItemView pageView = ComponentFactory.createSpokenVoiceView(context, json, 0, course);
                        if (pageView != null) {
                            android.widget.LinearLayout.LayoutParams params1 = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            params1.leftMargin = CommonUtils.dpToPx(20);
                            params1.rightMargin = CommonUtils.dpToPx(20);
                            params1.topMargin = CommonUtils.dpToPx(30);
                            pageView.setLayoutParams(params1);
                            itemLayout.addView(pageView);
                        }
                    } else if (type.equals("voice_dialog_question")) {
                        //对话
                        CheckpointItemView pageView = ComponentFactory.createSpokenVoiceView(context, json, 1, course);
                        if (pageView != null) {
                            android.widget.LinearLayout.LayoutParams params1 = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            params1.leftMargin = CommonUtils.dpToPx(20);
                            params1.rightMargin = CommonUtils.dpToPx(20);
                            params1.topMargin = CommonUtils.dpToPx(30);
                            pageView.setLayoutParams(params1);
                            itemLayout.addView(pageView);
                        }
                    } else {
                        //其他不支持的类型，需要更新
                        if (currentPage != null)
                            currentPage.setNeedSupport(true);
                        // An unknown type marks the page as needing support, swaps the list for
                        // the update prompt and stops the loop, so later items are not built;
                        // items added before it stay in the hidden list.
                        showUpdatePrompt();
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        View view = new View(context);
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        itemLayout.addView(view, params1);
    }

    /**
     * 提示版本更新
     */
    public void showUpdatePrompt() {
        // Hiding the scroll view hides every built item; needUpdate then makes isAllAnswered
        // return true and keeps refreshTimeLimit and onLimitEnd from acting on the page timer.
        scrollView.setVisibility(GONE);
        updateLayout.setVisibility(VISIBLE);
        needUpdate = true;
        // The button opens a fixed download address through an ACTION_VIEW intent started from
        // this view's context.
        findViewById(R.id.button_update).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://touch.app.example/download/origin");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * 是否全部作答
     *
     * @param answers 答案集合
     * @return 是否全部作答
     */
    public boolean isAllAnswered(HashMap<String, Answer> answers) {
        // While the update prompt is shown nothing is checked and the page counts as answered.
        if (!needUpdate) {
            //检查所有选择题
            for (BaseQuestion question : baseQuestions) {
                // Answers are keyed by the question id as a string, e.g. id 42 looks up "42".
                Answer answer = answers.get(question.getQuestionId() + "");
                // A choice answer of 0 counts as unanswered unless its type is 5.
                if (answer == null || (answer.answer == 0 && answer.type != 5)) {
                    return false;
                }
            }
            //检查所有填空题
            for (BlankQuestion question : blankQuestions) {
                Answer answer = answers.get(question.getQuestionId() + "");
                // A blank question needs at least as many filled blanks as it has answers: 3
                // answers with 2 blanks filled returns false.
                if (answer == null || answer.blankAnswer == null || answer.blankAnswer.length < question.getAnswers().length) {
                    return false;
                }
            }
            //检查选择填空题
            for (BlankSelectQuestion question : blankSelectQuestions) {
                Answer answer = answers.get(question.getQuestionId() + "");
                // Blank-select questions only need an answer with a non-null blank array; how many
                // of its blanks are filled is not checked.
                if (answer == null || answer.blankAnswer == null) {
                    return false;
                }
            }
            // Empty lists pass straight through, so a page without tracked questions counts as
            // answered.
            return true;
        }

        return true;
    }

    /**
     * 内容是否超过屏幕
     *
     * @return 是否超过屏幕
     */
    public boolean isContentOverflowing() {
        // As a side effect the content scrolls back to the top. The check compares itemLayout's
        // last measured height with this view's height, so it gives false before the first measure
        // pass; any exception is swallowed and also gives false.
        boolean overflow = false;
        try {
            //恢复位置
            scrollView.scrollTo(0, 0);
            if (itemLayout.getMeasuredHeight() > this.getHeight()) {
                overflow = true;
            }
        } catch (Exception e) {
        }
        return overflow;
    }

    /**
     * 创建滚动提示view
     */
    public void createScrollHint() {
        // Created at most once and added as the last child, so it draws above the scroll view at
        // the bottom centre, 5 dp up; it starts hidden.
        if (scrollHintView == null) {
            scrollHintView = new ImageView(getContext());
            scrollHintView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_checkpoints_page_scroll));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = CommonUtils.dpToPx(5);
            scrollHintView.setLayoutParams(params);
            this.addView(scrollHintView);
            scrollHintView.setVisibility(GONE);
        }
    }

    /**
     * Does nothing until createScrollHint has run.
     */
    public void showScrollHint() {
        if (scrollHintView != null) {
            scrollHintView.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing until createScrollHint has run.
     */
    public void hideScrollHint() {
        if (scrollHintView != null) {
            scrollHintView.setVisibility(GONE);
        }
    }

    @Override
    public void onLimitEnd() {
        // Group pages end on the checkpoint timer: playback, recording and speech evaluation are
        // stopped, every group choice view saves its answer and every group blank-select view
        // gives up, then the checkpoint is marked finished.
        if (questionGroup && !needUpdate) {
            MediaManager.getInstance().stopPlayback();
            MediaManager.getInstance().setRecording(false);
            //如果正在评测停止评测
            SpeechEvaluator mIse = SpeechEvaluator.createEvaluator(context, null);
            mIse.stopEvaluating();
            int count = itemLayout.getChildCount();
            // Only direct children of itemLayout are visited; views nested inside other items are
            // not reached.
            for (int i = 0; i < count; i++) {
                if (itemLayout.getChildAt(i) instanceof ChoiceQuestionView2) {
                    ((ChoiceQuestionView2) itemLayout.getChildAt(i)).saveAnswer();
                } else if (itemLayout.getChildAt(i) instanceof BlankSelectView2) {
                    ((BlankSelectView2) itemLayout.getChildAt(i)).giveUp();
                }
            }
            checkpointPage.setFinished(true);
            // The listener is told true once time is over, the reverse of the false sent by
            // refreshTimeLimit for an exhausted page.
            if (scrollOutListener != null) {
                scrollOutListener.onOutTouchChanged(true);
            }
        } else {
            // Course page timeouts are ignored while the update prompt shows and in modes 3 and 4.
            if (!needUpdate && mode != 3 && mode != 4) {
                MediaManager.getInstance().stopPlayback();
                MediaManager.getInstance().setRecording(false);
                //如果正在评测停止评测
                SpeechEvaluator mIse = SpeechEvaluator.createEvaluator(context, null);
                mIse.stopEvaluating();
                // Storing 0 makes later refreshTimeLimit calls show the exhausted state, bindPage
                // show the timeout overlay, and resumeTimeLimit leave the timer stopped.
                currentPage.attr.setLastTime(0, mode);
                timeoutLayout.setVisibility(View.VISIBLE);
                if (scrollOutListener != null) {
                    scrollOutListener.onOutTouchChanged(true);
                }

                // The course's learn status is flagged as needing a save after the remaining time
                // changed.
                if (course != null && course.getLearnStatus() != null) {
                    course.getLearnStatus().setNeedSave(true);
                }

            }
        }
    }


    /**
     * Static, so the press time is shared by every CompoentLayout instance rather than kept per
     * view.
     */
    private static long touchDownTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down press is ignored while a previous press position is still recorded; the earlier
        // start position is kept until the next up or cancel resets it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //按下
            if (touchDownX > 0 || touchDownY > 0) {
                return super.onTouchEvent(event);
            }
            // The down time and position are recorded only when no earlier position is pending.
            touchDownTime = System.currentTimeMillis();
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            //抬起来
            if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - touchDownTime < 500 &&
                    Math.abs(event.getX() - touchDownX) < 50
                    && Math.abs(event.getY() - touchDownY) < 50) {
                // A tap is an up within 500 ms of the down and less than 50 px away on both axes,
                // e.g. down at (100, 200) and up at (130, 240) after 300 ms counts; a cancel never
                // counts as a tap.
                if (scrollOutListener != null)
                    scrollOutListener.onTap();
            }
            // Up and cancel both clear the stored press so the next down is recorded.
            touchDownX = 0;
            touchDownY = 0;
            touchDownTime = 0;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Read by addItems and handed to the choice, blank and blank-select views, so it has to be set
     * before the page is bound.
     */
    public void setIsMainPage(boolean b) {
        mainPage = b;
    }

    /**
     * 点击选择填空项
     *
     * @param view
     * @param blankTextView
     * @param answerTextView
     * @param blankAnswer
     */
    @Override
    public void onTagClick(final BaseBlankSelectCompoentView view, final BlankTextView blankTextView,
                           final AnswerTextView answerTextView, final AnswerTextItemView itemView, final BlankAnswer blankAnswer, int textSize) {
        //如果已经选择
        synchronized (answerTextLayout) {
            // Synchronised on the overlay; the call is refused when the answer is already placed,
            // or when another animation or drag has the overlay visible.
            if (blankAnswer.getState() == ItemAnimState.selected || answerTextLayout.getVisibility() == VISIBLE) {
                return;
            }
            // These are set before fillNextBlank, so they change even when no free blank is found
            // and the method returns below.
            selectedView = view;
            selectedTextView = blankTextView;
            selectedAnswerView = answerTextView;


            //设置动画view
            floatingAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // fillNextBlank picks the blank the answer goes into and reports its rectangle inside
            // the blank text view; without a blank or a rectangle nothing is animated and the
            // answer's state is left as it was.
            final BlankItem item = blankTextView.fillNextBlank(blankAnswer);
            if (item == null || item.rectf == null) {
                return;
            }
            final RectF rectf = item.rectf;

            floatingAnswer.setText(blankAnswer.getContent());
            // The answer is marked selected before the animation starts, so a second tap during
            // the 200 ms is refused; the source tag is greyed at once.
            blankAnswer.setState(ItemAnimState.selected);
            itemView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_selected));
            itemView.setTextColor(Color.parseColor("#EFEFEF"));
            floatingAnswer.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                floatingAnswer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            } else {
                floatingAnswer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            }
            // The overlay is emptied and the floating answer is placed over the tapped tag,
            // relative to this layout, at the tag's size and scaled to 110%.
            answerTextLayout.removeAllViews();
            int[] itemCorrd = new int[2];
            //题目坐标
            itemView.getLocationOnScreen(itemCorrd);
            int[] parentCoord = new int[2];
            getLocationOnScreen(parentCoord);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            params.leftMargin = itemCorrd[0] - parentCoord[0];
            params.topMargin = itemCorrd[1] - parentCoord[1];
            params.width = itemView.getWidth();
            params.height = itemView.getHeight();
            floatingAnswer.setLayoutParams(params);
            answerTextLayout.addView(floatingAnswer, params);

            com.nineoldandroids.view.ViewHelper.setScaleX(floatingAnswer, 1.1f);
            com.nineoldandroids.view.ViewHelper.setScaleY(floatingAnswer, 1.1f);

            int left, top;


            // The start point used by the animation is taken in screen coordinates and shifted by
            // fixed offsets: 20 dp left and 70 dp up on group pages, 20 dp up otherwise.
            if (questionGroup) {
                left = itemCorrd[0] - CommonUtils.dpToPx(20);
                top = itemCorrd[1] - CommonUtils.dpToPx(70);
            } else {
                left = itemCorrd[0];
                top = itemCorrd[1] - CommonUtils.dpToPx(20);
            }
            int[] blankCoord = new int[2];
            blankTextView.getLocationOnScreen(blankCoord);
            //水平移动距离
            final float dx;
            //垂直移动距离
            final float dy;

            // The travel runs from that start to the blank's rectangle, plus 10 size_1dip right
            // and minus 5 size_1dip up, less 10 dp on both axes; group pages subtract a further 20
            // dp on x and 50 dp on y. Course page example with size_1dip at 3 px and 10 dp at 30
            // px: blank view at x 100, rect left 50, tag at x 300 give dx = 100 + 50 - 300 + 30 -
            // 30 = -150.
            if (questionGroup) {
                dx = blankCoord[0] + rectf.left - left + +getResources().getDimension(R.dimen.size_1dip) * 10 - CommonUtils.dpToPx(20) - CommonUtils.dpToPx(10);
                dy = blankCoord[1] + rectf.top - top - getResources().getDimension(R.dimen.size_1dip) * 5 - CommonUtils.dpToPx(50) - CommonUtils.dpToPx(10);
            } else {
                dx = blankCoord[0] + rectf.left - left + +getResources().getDimension(R.dimen.size_1dip) * 10 - CommonUtils.dpToPx(10);
                dy = blankCoord[1] + rectf.top - top - getResources().getDimension(R.dimen.size_1dip) * 5 - CommonUtils.dpToPx(10);
            }

            final int startLeft = left;
            final int startTop = top;


            // Each frame moves the floating answer by setting its margins linearly between the
            // start and the end; the transformation itself is left unchanged.
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    params.leftMargin = startLeft + (int) (dx * interpolatedTime);
                    params.topMargin = startTop + (int) (dy * interpolatedTime);
                    floatingAnswer.setLayoutParams(params);
                }
            };
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // On landing the overlay hides again, which frees the tag and blank callbacks,
                    // and the blank item is marked selected before both views redraw.
                    answerTextLayout.setVisibility(GONE);
                    blankAnswer.setState(ItemAnimState.selected);
                    view.refreshContent();
                    item.state = ItemState.selected;
                    blankTextView.refresh();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            floatingAnswer.startAnimation(animation);
            answerTextLayout.setVisibility(VISIBLE);
        }

    }

    @Override
    public void onTagLongClick(final BaseBlankSelectCompoentView view, final BlankTextView blankTextView,
                               final AnswerTextView answerTextView, AnswerTextItemView itemView,
                               final BlankAnswer blankAnswer, final int textsize) {
        //如果已经选择
        if (blankAnswer.getState() == ItemAnimState.selected || answerTextLayout.getVisibility() == VISIBLE) {
            return;
        }


        //重置事件坐标
        touchDownX = 0;
        // The stored position is cleared so the drag starts from the next recorded event instead
        // of a position from before the press.
        touchDownY = 0;
        //停止自动滚动
        if (scrollOutListener != null)
            scrollOutListener.onScrolling();

        // The targets and the pending answer are stored at once, but the draggable view appears
        // only after 50 ms; the overlay is already visible meanwhile and blocks further taps.
        selectedView = view;
        selectedTextView = blankTextView;
        selectedAnswerView = answerTextView;
        if (blankSelectListener != null)
            blankSelectListener.onChecked(true);
        //保留待放入答案
        pendingAnswer = blankAnswer;
        // The start position copies the pressed tag's place relative to this layout and its size.
        answerTextLayout.removeAllViews();
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        //参考坐标
        int[] itemCorrd = new int[2];
        itemView.getLocationOnScreen(itemCorrd);
        int[] parentCoord = new int[2];
        getLocationOnScreen(parentCoord);
        params.leftMargin = itemCorrd[0] - parentCoord[0];
        params.topMargin = itemCorrd[1] - parentCoord[1];
        params.width = itemView.getWidth();
        params.height = itemView.getHeight();
        //显示动画容器
        answerTextLayout.setVisibility(VISIBLE);
        // A new AnswerTextItemView replaces floatingAnswer on each long-press, so the floating
        // view from the inflated layout is no longer used after the first one.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                //设置动画view
                floatingAnswer = new AnswerTextItemView(getContext());
                floatingAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
                floatingAnswer.setLayoutParams(params);
                floatingAnswer.setText(blankAnswer.getContent());
                answerTextLayout.addView(floatingAnswer, params);
                //禁用滚动，clear focus,取消按下状态
                scrollView.setScrollEnable(false);
                scrollView.clearFocus();
                floatingAnswer.requestFocus();
                answerTextLayout.requestFocus();
                //标识拖动
                isDragging = true;
                floatingAnswer.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    floatingAnswer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
                } else {
                    floatingAnswer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
                }
                // The answer goes into the animing state and its tag is redrawn to match while it
                // is carried.
                blankAnswer.setState(ItemAnimState.animing);
                answerTextView.updateTagState(blankAnswer);
            }
        }, 50);


    }

    /**
     * 拖动选择填至文本
     *
     * @param view
     * @param answerTextView
     * @param blankTextView
     * @param blankAnswer
     * @param rect
     * @param state
     */
    @Override
    public void onBlankSelected(final BaseBlankSelectCompoentView view, final AnswerTextView answerTextView, final BlankTextView blankTextView,
                                final BlankAnswer blankAnswer, final RectF rect, final int textSize, boolean state) {
        //正在执行初始动画或者添加状态
        if (answerTextLayout.getVisibility() == VISIBLE && state)
            return;

        //拖动取消填入
        if (!state) {
            // A false state means a drag put the answer back: it is unselected and its tag
            // redrawn, with no animation and regardless of the overlay.
            blankAnswer.setState(ItemAnimState.unselect);
            answerTextView.updateTagState(blankAnswer);
        } else {
            // A true state animates a placed answer from its blank back to its tag; it is refused
            // while the overlay is visible.
            selectedView = view;
            selectedTextView = blankTextView;
            selectedAnswerView = answerTextView;
            //编辑选择答案
            floatingAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            //显示动画容器
            answerTextLayout.setVisibility(VISIBLE);
            answerTextLayout.removeAllViews();
            floatingAnswer.setText(blankAnswer.getContent());
            // findTagView locates this answer's tag in the answer list; its size sets the floating
            // view's size and its screen position the end point.
            final View textView = answerTextView.findTagView(blankAnswer);
            floatingAnswer.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                floatingAnswer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            } else {
                floatingAnswer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            }
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            //参考坐标
            int[] start = new int[2];
            blankTextView.getLocationOnScreen(start);
            // The first margins use the blank's raw screen coordinates, not coordinates relative
            // to this layout.
            params.leftMargin = start[0] + (int) rect.left;
            params.topMargin = start[1] + (int) rect.top;
            params.width = textView.getWidth();
            params.height = textView.getHeight();
            floatingAnswer.setLayoutParams(params);
            answerTextLayout.addView(floatingAnswer, params);
            int startLeft, startTop;


            // The start point gets the same fixed offsets as in onTagClick: 20 dp left and 70 dp
            // up on group pages, 20 dp up otherwise.
            if (questionGroup) {
                startLeft = start[0] + (int) rect.left - CommonUtils.dpToPx(20);
                startTop = start[1] + (int) rect.top - CommonUtils.dpToPx(70);
            } else {
                startLeft = start[0] + (int) rect.left;
                startTop = start[1] + (int) rect.top - CommonUtils.dpToPx(20);
            }


            int[] end = new int[2];
            textView.getLocationOnScreen(end);
            int[] parentCoord = new int[2];
            getLocationOnScreen(parentCoord);
            // The travel ends at the tag relative to this layout; e.g. tag at screen (400, 900),
            // layout at (0, 60) and start (150, 500) give dx = 250 and dy = 340.
            final float dx = end[0] - parentCoord[0] - startLeft;
            final float dy = end[1] - parentCoord[1] - startTop;

            final int finalStartLeft = startLeft;
            final int finalStartTop = startTop;

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    params.leftMargin = finalStartLeft + (int) (dx * interpolatedTime);
                    params.topMargin = finalStartTop + (int) (dy * interpolatedTime);
                    floatingAnswer.setLayoutParams(params);
                }
            };
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // On landing the answer returns to unselect, its tag is redrawn, the overlay
                    // hides and the blank-select view refreshes its content.
                    blankAnswer.setState(ItemAnimState.unselect);

                    answerTextView.updateTagState(blankAnswer);

                    answerTextLayout.setVisibility(GONE);

                    view.refreshContent();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            // The animation is started on this layout, not on the floating view; only the margin
            // updates in applyTransformation move the floating answer.
            startAnimation(animation);
        }


    }

    /**
     * Moves the floating answer to the given place and size while keeping its bottom inside this
     * layout: with a height of 1800, a 100 px tall view asked for top 1750 is placed at 1700. Left
     * is not limited, and floatingAnswer must already carry LinearLayout params.
     */
    private void layoutFloatingAnswer(int left, int top, int width, int height) {
        synchronized (this) {
            if (top + height > getHeight()) {
                top = getHeight() - height;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatingAnswer.getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            params.width = width;
            params.height = height;
            floatingAnswer.setLayoutParams(params);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the overlay is visible each move may auto-scroll the content by 5 px: up when the
        // pointer, less the status bar height, is within one floating-view height of the top or
        // the view's top is above its own height; down when the pointer is within one view height
        // of the overlay's bottom.
        if (event.getAction() == MotionEvent.ACTION_MOVE && answerTextLayout.getVisibility() == VISIBLE) {
            //容器自动滚动
            if (event.getY() - statusBarHeight <= floatingAnswer.getHeight() || floatingAnswer.getTop() < floatingAnswer.getHeight()) {
                scrollView.scrollBy(0, -5);
            } else if ((answerTextLayout.getHeight() - floatingAnswer.getHeight() < event.getY() - statusBarHeight)
                    || (event.getY() - statusBarHeight > answerTextLayout.getHeight() - floatingAnswer.getHeight())) {
                scrollView.scrollBy(0, 5);
            }
        }
        //检查面板高亮
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            // Any release turns scrolling back on, not only the end of a drag.
            case MotionEvent.ACTION_UP:
                //恢复scrollview滚动
                scrollView.setScrollEnable(true);
                // The listener is told the check ended whenever the overlay is visible and a
                // pending answer exists, which also covers the overlay shown for a tap or return
                // animation.
                if (answerTextLayout.getVisibility() == VISIBLE && pendingAnswer != null) {
                    if (blankSelectListener != null)
                        blankSelectListener.onChecked(false);
                    // The drop point is the last stored position, the previous event's
                    // coordinates, because the fields are updated only after this switch; the
                    // overlay then hides and the drag state is cleared, so the update below is
                    // skipped.
                    if (isDragging) {
                        //如果有拖动
                        dropAnswerAt((int) touchDownX, (int) touchDownY);
                        answerTextLayout.setVisibility(GONE);
                        touchDownX = 0;
                        touchDownY = 0;
                        isDragging = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //拖动
                if (answerTextLayout.getVisibility() == VISIBLE && pendingAnswer != null && isDragging &&
                        floatingAnswer.getWidth() > 0 && floatingAnswer.getHeight() > 0 && (touchDownX > 0 || touchDownY > 0)) {
                    // The move is the step since the previous event added to the view's current
                    // left and top, e.g. (+8, -3) from (120, 400) places it at (128, 397); the
                    // highlight is checked at the previous position.
                    int deltaX = (int) (event.getX() - touchDownX);
                    int deltaY = (int) (event.getY() - touchDownY);
                    //移动动画view
                    layoutFloatingAnswer(deltaX + floatingAnswer.getLeft(), deltaY + floatingAnswer.getTop(), floatingAnswer.getWidth()
                            , floatingAnswer.getHeight());
                    //检测高亮
                    highlightAnswerAt((int) touchDownX, (int) touchDownY);
                }
                break;
        }
        // Recording the position here, after the switch, is what makes touchDownX and touchDownY
        // hold the previous event during the next move or release.
        if (answerTextLayout.getVisibility() == VISIBLE) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        return super.onInterceptTouchEvent(event);
    }


    /**
     * 寻找指定位置可放入答案
     *
     * @param x
     * @param y
     */
    private void highlightAnswerAt(int x, int y) {
        // The point is converted from this layout's coordinates to the selected blank text view's
        // by subtracting the view's screen position and adding the status bar height back, e.g. y
        // 400, view top 300 on screen and a 60 px status bar give 160.
        if (selectedTextView == null || selectedView == null) {
            return;
        }
        int[] coord = new int[2];
        selectedTextView.getLocationOnScreen(coord);
        x -= coord[0];
        y -= coord[1];
        y += CommonUtils.getStatusBarHeight(getContext());
        if (x >= 0 && y >= 0 && x < selectedTextView.getWidth() && y < selectedTextView.getHeight()) {
            // selectBlankAt reports whether the point is over a blank that can take the pending
            // answer; a hit tints the floating answer, anything else restores its normal
            // background.
            if (selectedTextView.selectBlankAt(x, y, pendingAnswer)) {
                //高亮
                floatingAnswer.setBackgroundColor(Color.parseColor("#3d00ff00"));
            } else {
                //重置背景色
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    floatingAnswer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
                } else
                    floatingAnswer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            }
        } else {
            //重置背景色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                floatingAnswer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            } else
                floatingAnswer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
        }

    }

    /**
     * 寻找指定位置放入答案
     *
     * @param x
     * @param y
     */
    private void dropAnswerAt(int x, int y) {
        // Needs a drag target and a pending answer; without them nothing changes.
        if (selectedTextView == null || selectedView == null || pendingAnswer == null)
            return;
        int[] coord = new int[2];
        selectedTextView.getLocationOnScreen(coord);
        x -= coord[0];
        y -= coord[1];
        y += CommonUtils.getStatusBarHeight(getContext());
        if (x >= 0 && y >= 0 && x < selectedTextView.getWidth() && y < selectedTextView.getHeight()) {
            // A successful fill marks the answer selected and refreshes the question view; a miss,
            // inside or outside the text view, returns it to unselect.
            if (selectedTextView.fillBlankAt(x, y, pendingAnswer)) {
                pendingAnswer.setState(ItemAnimState.selected);
                selectedView.refreshContent();
            } else {
                pendingAnswer.setState(ItemAnimState.unselect);
            }
        } else {
            pendingAnswer.setState(ItemAnimState.unselect);
        }
        // The tag is redrawn in all cases, so the carried tag leaves its animing look.
        selectedAnswerView.updateTagState(pendingAnswer);

    }

    /**
     * 设置背景色
     *
     * @param color
     */
    public void setBackColor(int color) {
        // Only the content container is coloured; this view keeps its own background.
        contentLayout.setBackgroundColor(color);
    }

    /**
     * Must run before binding, because addItems and the tag callbacks read questionGroup. The
     * padding uses 85.3% of the screen width: on 1080 px with 5 dp at 15 px, (int)(1080 * 0.853 *
     * 0.147 / 2) - 15 = 67 - 15 = 52 px per side. Each call adds another 2 px to the bottom
     * padding.
     */
    public void setQuestionGroup(boolean group) {
        questionGroup = group;
        int padding = (int) (((float) CommonUtils.getScreenSizeFromApp()[0] * 0.853F * 0.14700001F) / 2) - CommonUtils.dpToPx(5);
        scrollView.setPadding(padding, scrollView.getPaddingTop(), padding, scrollView.getPaddingBottom() + 2);
    }

    /**
     * Marks the bound checkpoint finished and hides its timer; with no checkpoint bound nothing
     * happens.
     */
    public void finishCheckpoint() {
        if (checkpointPage != null) {
            checkpointPage.setFinished(true);
            groupLimitView.setVisibility(GONE);
        }
    }
}
