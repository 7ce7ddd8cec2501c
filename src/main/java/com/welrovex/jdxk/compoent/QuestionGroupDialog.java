/*
 * Builds its popup in the constructor: a card pager, a page counter, a close button and a next
 * button. Pages move forward through animateToNext, either from finishCurrentPage when the next
 * button is pressed or from onOutTouchChanged when time runs out. onItemDrag then updates the
 * counter and starts the new page's countdown. The submitted flag ties submit and close together,
 * so a close after a submission reports nothing more. endingPage keeps a timeout raised during
 * finishCurrentPage from advancing a second time.
 */
package com.welrovex.jdxk.compoent;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.adapter.CheckpointPageAdapter;
import com.welrovex.jdxk.compoent.compoentview.CompoentLayout;
import com.welrovex.jdxk.compoent.listener.AnswerListener;
import com.welrovex.jdxk.compoent.listener.ItemActionListener;
import com.welrovex.jdxk.compoent.listener.TimeListener;
import com.welrovex.jdxk.compoent.widget.JDXKSlideCardView;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;

import java.util.HashMap;

/**
 * Full-screen popup that runs a question group page by page (CheckpointPageAdapter cards): each
 * page counts down its own time and is finished by the "下一题" button or when its time ends.
 * After the last page the answers of all pages go to the AnswerListener as a submission, with
 * allRight when every answer is right. Opened with start false it shows the pages already
 * answered; closing it then reports no submission.
 */
public class QuestionGroupDialog implements TimeListener, ItemActionListener,
        CustomScorollView.OnScrollOutTouchListener {

    private final Context context;
    private final CheckpointPage[] pages;
    private final boolean finished;
    private final int sourceType;
    private final boolean shuffle;
    private final long questionId;
    private final Course course;
    private final boolean start;
    private AnswerListener listener;
    private PopupWindow popup;
    private View contentView;
    private JDXKSlideCardView slideCardView;
    private CheckpointPageAdapter cardAdapter;
    private TextView pageText;
    private TextView nextButton;
    private boolean submitted;
    /**
     * True only while finishCurrentPage ends a page itself; onOutTouchChanged ignores timeouts
     * during that time.
     */
    private boolean endingPage;

    public QuestionGroupDialog(Context context, CheckpointPage[] pages, boolean finished, int sourceType, boolean shuffle,
                               long questionId, Course course, boolean start) {
        this.context = context;
        this.pages = pages;
        this.finished = finished;
        this.sourceType = sourceType;
        this.shuffle = shuffle;
        this.questionId = questionId;
        this.course = course;
        this.start = start;
        initView();
    }

    public void setListener(AnswerListener listener) {
        this.listener = listener;
    }

    private void initView() {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.parseColor("#CC000000"));
        contentView = root;

        slideCardView = new JDXKSlideCardView(context);
        // Dragging is turned off for the cards; this class moves them with animateToNext.
        slideCardView.setDragable(false);
        slideCardView.setCardMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(60), CommonUtils.dpToPx(20),
                CommonUtils.dpToPx(80));
        slideCardView.setVerticalOffset(CommonUtils.dpToPx(20));
        slideCardView.setListener(this);
        root.addView(slideCardView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        pageText = createText(16);
        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        pageParams.leftMargin = CommonUtils.dpToPx(20);
        pageParams.topMargin = CommonUtils.dpToPx(20);
        root.addView(pageText, pageParams);

        TextView closeButton = createText(16);
        closeButton.setText("关闭");
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        closeParams.rightMargin = CommonUtils.dpToPx(20);
        closeParams.topMargin = CommonUtils.dpToPx(20);
        root.addView(closeButton, closeParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        nextButton = createText(16);
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setBackgroundResource(R.drawable.login_button_bg);
        nextButton.setPadding(0, CommonUtils.dpToPx(12), 0, CommonUtils.dpToPx(12));
        FrameLayout.LayoutParams nextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        nextParams.leftMargin = CommonUtils.dpToPx(40);
        nextParams.rightMargin = CommonUtils.dpToPx(40);
        nextParams.bottomMargin = CommonUtils.dpToPx(20);
        root.addView(nextButton, nextParams);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentPage();
            }
        });

        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The adapter gets this dialog twice as a listener, together with the course id, or 0 when
        // there is no course.
        cardAdapter = new CheckpointPageAdapter(context, pages, this, this, true, course != null ? course.id : 0);
        slideCardView.setAdapter(cardAdapter, 0);
        // The counter is set for the first page right away instead of waiting for an onItemDrag
        // report.
        updatePageText(0);
    }

    private TextView createText(int sizeDip) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
        return textView;
    }

    public void show() {
        popup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    private void updatePageText(int position) {
        // Position 2 of 5 pages reads "3/5". With no pages the text is "1/0" and the button shows
        // its last-page label.
        pageText.setText((position + 1) + "/" + pages.length);
        boolean last = position >= pages.length - 1;
        if (start) {
            nextButton.setText(last ? "提交" : "下一题");
        } else {
            nextButton.setText(last ? "完成" : "下一题");
        }
    }

    private CompoentLayout currentLayout() {
        View card = slideCardView.getCurrentView();
        // A card counts only if its first child is a CompoentLayout. Otherwise null comes back and
        // callers skip the page's own steps.
        if (card instanceof ViewGroup && ((ViewGroup) card).getChildAt(0) instanceof CompoentLayout) {
            return (CompoentLayout) ((ViewGroup) card).getChildAt(0);
        }
        return null;
    }

    /**
     * Ends the page on view (left unanswered, it is given up as when its time ends; answered, it
     * keeps its answers) and goes to the next one; after the last page the group is submitted, or,
     * for a report, closed.
     */
    private void finishCurrentPage() {
        int position = slideCardView.getCurrentItem();
        CompoentLayout layout = currentLayout();
        // Only a run with start true ends the page here. A page already finished, or a position
        // past the array, is left as it is.
        if (start && layout != null && position < pages.length && !pages[position].isFinished()) {
            // endingPage brackets both calls, so any timeout they report back through
            // onOutTouchChanged does not also move to the next card. The move below is then the
            // only one.
            endingPage = true;
            // A page with none of the user's own answers is treated as timed out before it is
            // finished.
            if (pages[position].getMyAnswers().isEmpty()) {
                layout.onLimitEnd();
            }
            layout.finishCheckpoint();
            endingPage = false;
        }
        // With 5 pages, positions 0 to 3 move on. Position 4 submits when start is true and closes
        // when it is false.
        if (position < cardAdapter.getCount() - 1) {
            slideCardView.animateToNext();
        } else if (start) {
            submit();
        } else {
            close();
        }
    }

    private void submit() {
        HashMap<String, Course.Answer> answers = new HashMap<String, Course.Answer>();
        for (CheckpointPage page : pages) {
            // Answers are merged by key; if two pages use the same key, the later page's answer
            // wins.
            answers.putAll(page.getMyAnswers());
        }
        // allRight starts false when there are no answers, so an empty group is never reported as
        // all right. One null or wrong answer among three also gives false.
        boolean allRight = answers.size() > 0;
        for (Course.Answer answer : answers.values()) {
            if (answer == null || !answer.isRight) {
                allRight = false;
                break;
            }
        }
        // Flagged before the dismiss so a later close does not report again. Playback is stopped
        // before the listener hears of the submission.
        submitted = true;
        popup.dismiss();
        MediaManager.getInstance().stopPlayback();
        if (listener != null) {
            listener.onAnswerUpdated(true, answers, allRight);
        }
    }

    private void close() {
        popup.dismiss();
        MediaManager.getInstance().stopPlayback();
        // A close after a submission reports nothing. Otherwise it sends each page's getAnswers,
        // not the user's own getMyAnswers, with the submitted and allRight flags both false.
        if (listener != null && !submitted) {
            HashMap<String, Course.Answer> answers = new HashMap<String, Course.Answer>();
            for (CheckpointPage page : pages) {
                answers.putAll(page.getAnswers());
            }
            listener.onAnswerUpdated(false, answers, false);
        }
    }

    /**
     * A question of the page on view was answered; the page stays until it is finished.
     */
    @Override
    public void onTimeChanged(long questionId) {
        // With no course or no learn status, there is nothing to mark.
        if (course != null && course.getLearnStatus() != null) {
            course.getLearnStatus().setNeedSave(true);
        }
    }

    /**
     * A page came to the front: its countdown starts (or shows as finished).
     */
    @Override
    public void onItemDrag(View view, int position) {
        updatePageText(position);
        CompoentLayout layout = currentLayout();
        if (layout != null) {
            layout.refreshTimeLimit();
            // The hint follows the new page: it is shown when the page's content overflows and
            // hidden when it does not.
            if (layout.isContentOverflowing()) {
                layout.showScrollHint();
            } else {
                layout.hideScrollHint();
            }
        }
    }

    @Override
    public void onItemClick(View v, int tag) {
    }

    @Override
    public void onItemLongClick(View view, int tag) {
    }

    @Override
    public void onTap() {
    }

    @Override
    public void onReachBottom() {
        // Reaching the bottom of the page on view removes its scroll hint.
        CompoentLayout layout = currentLayout();
        if (layout != null) {
            layout.hideScrollHint();
        }
    }

    /**
     * True when the time of the page on view ran out: the page is done and the next one comes.
     */
    @Override
    public void onOutTouchChanged(boolean timeOut) {
        // Ignored when start is false and while finishCurrentPage is ending the page. On the last
        // page a timeout does not submit; the page waits for the button.
        if (timeOut && start && !endingPage) {
            int position = slideCardView.getCurrentItem();
            if (position < cardAdapter.getCount() - 1) {
                slideCardView.animateToNext();
            }
        }
    }

    @Override
    public void onScrolling() {
    }
}
