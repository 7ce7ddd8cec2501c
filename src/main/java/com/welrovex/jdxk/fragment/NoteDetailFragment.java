/*
 * Shows one saved note page: a scrolling column of views built from the page's items, with a
 * header to leave, to switch the page between deleted and kept, and to slide open a course summary
 * panel. onCreateView reads the NotePage argument first, then initViews wires the buttons and
 * fills the course summary, and buildContent turns each page item into a view by its type string.
 * Tapping add_note sends a delete or restore request chosen by the deleted flag. The response
 * callback updates that flag and notePage.deleted, then posts a code to the handler, whose
 * handleMessage updates the caches and the button icon. bottomVisible tracks the course panel,
 * which expandView and collapseView animate by changing its height.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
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
import com.welrovex.jdxk.activity.NoteDetailActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.compoentview.BlankQuestionView;
import com.welrovex.jdxk.compoent.compoentview.BlankSelectView;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView;
import com.welrovex.jdxk.compoent.compoentview.ComposeCompoentView;
import com.welrovex.jdxk.compoent.compoentview.FlipCardLayout;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.QuestionGroupView;
import com.welrovex.jdxk.compoent.compoentview.SpeechAssessmentView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.GifAnimationManager;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.net.data.RestoreNotebookData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.video.JdxkVideoView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every clickable header and course view, and is passed to the weak
 * handler below as the MessageCallback that receives request results in handleMessage.
 */
public class NoteDetailFragment extends BaseFragment implements View.OnClickListener, MessageCallback {
    private ImageView exitButton;
    private ImageView addNoteButton;
    private ImageView showBottomButton;
    private TextView nameView;
    private Button learnButton;
    private TextView viewCountView;
    private RatingBar ratingBar;
    private ImageView coverImage;

    // 笔记页
    private NotePage notePage;

    // 是否已经删除笔记
    private boolean deleted = false;

    private ScrollView scrollView;

    // 课程信息
    private RelativeLayout courseLayout;

    // 底部
    private LinearLayout bottomLayout;
    // 展开收起详情
    private boolean bottomVisible = false;

    /**
     * Receives one child per page item from buildContent, plus spacer views at both ends and
     * between text paragraphs.
     */
    private LinearLayout contentLayout;

    private View rootView;

    /**
     * Request callbacks never touch views directly; they post codes 1001 to 1004 here, and the
     * handler routes them to handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * onCreateView reads the page back from the arguments under the same "notePage" key, so the
     * fragment has to be created through this method.
     */
    public static NoteDetailFragment newInstance(NotePage notePage) {
        NoteDetailFragment fragment = new NoteDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("notePage", notePage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Codes 1001 and 1003 mirror each other. A delete removes the page from the downloader's note
     * set and from every NotePageLoaderCache list, and shows the plain add_note icon. A restore
     * adds the page back and shows the highlighted icon. The failure codes show msg.obj, which the
     * callbacks always set to a non-empty string.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1001:// 删除笔记成功
                CourseDownloader.getInstance().removeInNotePage(notePage.courseId, notePage.coursePageId);
                showMessage("删除笔记成功", R.drawable.wipe_success_icon);
                addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note));
                NotePageLoaderCache.getInstance().deletePageInAll(notePage.coursePageId, notePage.courseId);
                break;
            case 1002:// 删除笔记失败
                showErrorMessage((String) msg.obj);
                break;
            case 1003:// 恢复到我的笔记成功
                CourseDownloader.getInstance().addInNotePage(notePage.courseId, notePage.coursePageId);
                showMessage("恢复笔记成功", R.drawable.icon_collect_toast);
                addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note_hl));
                NotePageLoaderCache.getInstance().restorePageInAll(notePage.coursePageId);
                break;
            case 1004:// 恢复到我的笔记失败
                showErrorMessage((String) msg.obj);
                break;
        }
    }

    @Override
    public String getPageName() {
        return "笔记详情页(fragment)";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // notePage must be read before initViews and buildContent, because both dereference it.
        rootView = inflater.inflate(R.layout.fragment_note_detail, null);
        notePage = (NotePage) getArguments().getSerializable("notePage");
        initViews();
        buildContent();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same courseId + "_" + id key goes to startGifs in onPause, so both calls act on this
        // page's GIFs only.
        GifAnimationManager.getInstance().stopGifs(notePage.courseId + "_" + notePage.id);

        // Re-syncs the icon and the local flag from the shared page object on every resume. A
        // successful request updates notePage.deleted too, so the state survives the fragment
        // going to the background.
        if (notePage.deleted) {
            addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note));
            deleted = true;
        } else {
            addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note_hl));
            deleted = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GifAnimationManager.getInstance().startGifs(notePage.courseId + "_" + notePage.id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        // Horizontal padding is (1 - 0.853) / 2 of the screen width on each side, which leaves the
        // content about 85.3% of the width. For example, on a 1080 px screen: 1080 * 0.147 / 2 =
        // 79.38, truncated to 79 px per side.
        int padding = (int) (CommonUtils.getScreenSizeFromApp()[0] * (1 - 0.853f) / 2);
        scrollView.setPadding(padding, scrollView.getPaddingTop(), padding, scrollView.getPaddingBottom());
        contentLayout = (LinearLayout) rootView.findViewById(R.id.layout);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom);
        courseLayout = (RelativeLayout) rootView.findViewById(R.id.course_layout);
        exitButton = (ImageView) rootView.findViewById(R.id.exit);
        exitButton.setOnClickListener(this);
        addNoteButton = (ImageView) rootView.findViewById(R.id.add_note);
        addNoteButton.setOnClickListener(this);
        showBottomButton = (ImageView) rootView.findViewById(R.id.show_bottom);
        showBottomButton.setOnClickListener(this);

        coverImage = (ImageView) rootView.findViewById(R.id.cover);
        coverImage.setOnClickListener(this);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingbar);
        ratingBar.setOnClickListener(this);
        nameView = (TextView) rootView.findViewById(R.id.name);
        nameView.setOnClickListener(this);
        viewCountView = (TextView) rootView.findViewById(R.id.viewcount);
        viewCountView.setOnClickListener(this);

        learnButton = (Button) rootView.findViewById(R.id.learn);
        learnButton.setOnClickListener(this);

        Course course = notePage.course;
        // Without a course, the show_bottom button is hidden, so the course panel can never be
        // opened.
        if (course != null) {
            // Below one star, the rating stays invisible and the view count text is left unset.
            if (course.averageStar < 1) {
                ratingBar.setVisibility(View.INVISIBLE);
            } else {
                // The student count is shown in brackets and capped: 10000 or more is displayed as
                // "(9,999+)".
                if (course.totalStudentNum >= 10000) {
                    viewCountView.setText("(9,999+)");
                } else {
                    viewCountView.setText("(" + course.totalStudentNum + ")");
                }
                ratingBar.setVisibility(View.VISIBLE);
                // d keeps one decimal digit and s is the whole-star part, so d - s * 10 is the
                // first decimal digit. A digit of 8 or 9 rounds up to s + 1 full stars. A digit of
                // 3 to 7 shows s stars plus a half star. A digit of 0 to 2 shows s stars. For
                // example, 2.875 gives 28 - 20 = 8, so 3 stars; 3.5 gives 5, so 3 and a half; 4.25
                // gives 2, so 4.
                int d = (int) (course.averageStar * 10);
                int s = (int) course.averageStar;
                if (s < 1) {
                    ratingBar.setVisibility(View.INVISIBLE);
                } else {
                    ratingBar.setVisibility(View.VISIBLE);
                    if (d - s * 10 >= 8) {
                        ratingBar.setRating(s + 1, false);
                    } else if (d - s * 10 > 2) {
                        ratingBar.setRating((int) course.averageStar, true);
                    } else {
                        ratingBar.setRating((int) course.averageStar, false);
                    }
                }
            }
            // Any exception from the image fetch is only logged, so the name and panel are still
            // set up below.
            try {
                ImageFetcher3.getInstance().fetchImage(coverImage, course.previewCover, 500, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            nameView.setText(course.name);
            showBottomButton.setVisibility(View.VISIBLE);
        } else {
            showBottomButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                // A NoteDetailActivity host first hands the current page back as its result. Any
                // other host is just finished.
                if (getActivity() instanceof NoteDetailActivity) {
                    ((NoteDetailActivity) getActivity()).finishWithResult();
                }
                // Runs for every host, after the optional finishWithResult call.
                getActivity().finish();
                break;
            case R.id.add_note:
                // The loading indicator starts before the request. The current deleted flag
                // decides the direction: a deleted page is restored, a kept one is deleted.
                showLoading();
                if (deleted) {
                    restoreNote();
                } else {
                    deleteNote();
                }
                break;
            case R.id.show_bottom:
                // bottomVisible must flip together with each animation, because
                // collapseBottomIfScrolled and the learn button rely on it to know whether the
                // panel is open.
                if (bottomVisible) {
                    collapseView(courseLayout);
                    bottomVisible = false;
                } else {
                    expandView(courseLayout, R.dimen.note_course_layout_height);
                    bottomVisible = true;
                }
                break;
            // All four course summary views open the course screen with the same courseId extra.
            case R.id.cover:
            case R.id.ratingbar:
            case R.id.name:
            case R.id.viewcount:
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra("courseId", notePage.courseId);
                startActivity(intent);
                break;
            case R.id.learn:
                // courseId is narrowed to int for this call. The panel is then collapsed and
                // bottomVisible cleared, so the panel starts closed when the user comes back.
                LoadingCourseActivity.start(getActivity(), (int) notePage.courseId, 0, 0);
                collapseView(courseLayout);
                bottomVisible = false;
                break;
        }
    }

    /**
     * Grows v from 0 to the pixel size of resId over 400 ms by rewriting its layout height on each
     * frame. For example, with a 200 px target at interpolatedTime 0.5, the height is 100 px. The
     * measure call also gives the measured height that collapseView later starts from.
     * clearAnimation cancels a collapse that is still running before the new animation starts.
     */
    public void expandView(final View v, final int resId) {
        final int targetHeight = getResources().getDimensionPixelSize(resId);
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight);
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = 0 + (int) ((targetHeight + 0) * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(400L);
        bottomLayout.invalidate();
        v.clearAnimation();
        v.startAnimation(a);
    }

    /**
     * Shrinks v linearly from its measured height to 0 over 400 ms. For example, from 200 px at
     * interpolatedTime 0.25, the height is 200 - 50 = 150 px. The view keeps VISIBLE and ends at
     * zero height, because the listener does nothing at the end.
     */
    public void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        a.setDuration(400L);
        v.startAnimation(a);
    }

    /**
     * 生成依次添加组件
     */
    private void buildContent() {
        // A leading spacer of scrollview_vertical_margin height is added before any item, matching
        // the trailing one at the end. Because of it, count is at least 1 for every item, so each
        // item gets the layout_topmargin top margin.
        View view = new View(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(view, params);

        // The outer catch stops the remaining items on any non-JSON exception, such as a null
        // pageContent or a null type. The trailing spacer is still added afterwards.
        try {
            Course.PageItem[] items = notePage.pageContent;
            for (int i = 0; i < items.length; i++) {
                // The inner catch handles only JSONException. A malformed item is logged and
                // skipped, and the loop moves on to the next item.
                try {
                    LinearLayout.LayoutParams params_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int count = contentLayout.getChildCount();
                    params_.topMargin = count == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    // The item's own type field wins. If it is null, the type is read from the
                    // content JSON, and a missing "type" there throws, so the item is skipped.
                    String type = items[i].type;
                    JSONObject itemObj = new JSONObject(items[i].content);
                    if (type == null) {
                        type = itemObj.getString("type");
                    }
                    // Each recognised type builds its view through ComponentFactory, and the view
                    // is added only when the factory returns non-null. A type with no matching
                    // branch adds nothing.
                    if (type.equals("title")) {
                        TitleView titleView = ComponentFactory.createTitleView(getActivity(), itemObj);
                        if (titleView != null) {
                            titleView.setLayoutParams(params_);
                            contentLayout.addView(titleView);
                        }
                    } else if (type.equals("star")) {
                        RatingBar ratingBar = ComponentFactory.createRatingBar(getActivity(), itemObj);
                        if (ratingBar != null) {
                            params_.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            contentLayout.addView(ratingBar, params_);
                        }
                    } else if (type.equals("image")) {
                        PhotoItemView photoItemView = ComponentFactory.createImageView(getActivity(), itemObj, 1, notePage.courseId, notePage.id);
                        if (photoItemView != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            photoItemView.setLayoutParams(params_);
                            contentLayout.addView(photoItemView);
                        }
                    } else if (type.equals("video")) {
                        JdxkVideoView jdxkVideoView = new JdxkVideoView(getActivity());
                        if (jdxkVideoView != null) {
                            // The video player is sized explicitly to 85% of the screen width by
                            // 159 dp. For example, 1080 px gives a width of 918 px. Both "url" and
                            // "previewUrl" are read from the item for setup.
                            params_.width = (int) (CommonUtils.getScreenSizeFromApp()[0] * 0.85);
                            params_.height = CommonUtils.dpToPx(159);
                            jdxkVideoView.setLayoutParams(params_);
                            contentLayout.addView(jdxkVideoView);
                            jdxkVideoView.onSetUp(itemObj.getString("url"), JdxkVideoView.SCREEN_NORMAL, new Object[]{itemObj.getString("previewUrl"), notePage.courseId});
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView mediaCompoentView = ComponentFactory.createMediaView(getActivity(), itemObj, notePage.courseId);
                        if (mediaCompoentView != null) {
                            mediaCompoentView.setLayoutParams(params_);
                            contentLayout.addView(mediaCompoentView);
                            // The voice view is stored as a tag on contentLayout. With several
                            // voice items, the tag ends up holding the last one added.
                            contentLayout.setTag(R.id.voice_tag, mediaCompoentView);
                        }
                    } else if (type.equals("text")) {
                        // Each element of the "data" array becomes a left-aligned rich text
                        // paragraph, with chat_loading_width margins on both sides. Only the first
                        // paragraph gets the top margin.
                        JSONArray items_ = null;
                        try {
                            items_ = itemObj.getJSONArray("data");
                            for (int p = 0; p < items_.length(); p++) {
                                JSONObject obj = items_.getJSONObject(p);
                                RichTextView panelView;
                                panelView = ComponentFactory.createLeftRichText(getActivity(), obj);
                                if (panelView != null) {
                                    LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    if (p == 0) {
                                        params0.topMargin = count == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                                    }
                                    params0.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    params0.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    contentLayout.addView(panelView, params0);
                                }

                                // Between two paragraphs, a blank view is inserted whose height is
                                // 0.8 times the average of the next paragraph's font size and this
                                // paragraph's multiplier, or 0.8 times the multiplier alone when
                                // the next size is not positive. For example, size 20 and
                                // multiplier 16 give 18 * 0.8 = 14.4, truncated to 14 px.
                                if (panelView != null && p != items_.length() - 1) {
                                    float size = ComponentFactory.measureFontSize(items_.getJSONObject(p + 1));
                                    float multiplier = size > 0 ? (size + panelView.getMultiplier()) / 2 : (panelView.getMultiplier());
                                    View review = new View(getContext());
                                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (multiplier * 0.8f));
                                    review.setLayoutParams(params1);
                                    contentLayout.addView(review, params1);
                                }
                            }
                        } catch (Exception e) {
                            // If anything in the text branch throws, for example a missing "data"
                            // array, one empty centered paragraph is added so the slot still keeps
                            // its margins. Any paragraphs already added before the failure stay in
                            // place.
                            ArrayList<Text> texts = new ArrayList<>();
                            RichTextView panelView = new RichTextView(getActivity(), texts, com.bluejamesbond.text.b.c_2.CENTER);
                            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params0.topMargin = count == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            params0.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            params0.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            contentLayout.addView(panelView, params0);
                        }
                    } else if (type.equals("rectangle")) {
                        try {
                            // A missing or empty "text_align" falls back to "center". A missing
                            // "text" is logged and skips only this item.
                            String align = "";
                            try {
                                align = itemObj.getString("text_align");
                            } catch (JSONException e) {
                            }
                            if (align == null || align.length() <= 0) {
                                align = "center";
                            }
                            TextView textView = ComponentFactory.createTextView(getActivity(), itemObj.getString("text"), align);
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(params_);
                            contentLayout.addView(textView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("circle")) {
                        // Reads "text" directly, so a missing key throws JSONException and the
                        // outer per-item catch skips the item.
                        View view1 = ComponentFactory.createCircleTextView(getActivity(), itemObj.getString("text"));
                        view1.setLayoutParams(params_);
                        contentLayout.addView(view1);
                    } else if (type.equals("dialog")) {
                        ChatView chatView = ComponentFactory.createMessageView(getActivity(), itemObj, notePage.courseId, notePage.id);
                        if (chatView != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params_.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(params_);
                            contentLayout.addView(chatView);
                        }
                    } else if (type.equals("question")) {
                        ChoiceQuestionView choiceQuestionView = ComponentFactory.createChoiceView(getActivity(), itemObj, 0, notePage.courseId);
                        if (choiceQuestionView != null) {
                            // In note mode, a saved non-zero "myAnswer" is shown on the question.
                            // A value of 0 leaves the question unanswered.
                            choiceQuestionView.setIsNote(true);
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params_.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            choiceQuestionView.setLayoutParams(params_);
                            if (itemObj.has("myAnswer")) {
                                int myAnswer = itemObj.getInt("myAnswer");
                                if (myAnswer != 0) {
                                    choiceQuestionView.setAnswer(myAnswer);
                                }
                            }
                            contentLayout.addView(choiceQuestionView);
                        }
                    } else if (type.equals("blank_question")) {
                        BlankQuestionView blankQuestionView = ComponentFactory.createBlankView(getActivity(), itemObj, 0, notePage.courseId, null);
                        if (blankQuestionView != null) {
                            blankQuestionView.setIsNote(true);
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params_.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            blankQuestionView.setLayoutParams(params_);
                            contentLayout.addView(blankQuestionView);
                        }
                    } else if (type.equals("voice_review")) {
                        SpeechAssessmentView view1 = ComponentFactory.createLinkView(getActivity(), itemObj, notePage.courseId);
                        if (view1 != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            view1.setLayoutParams(params_);
                            contentLayout.addView(view1);
                        }
                    } else if (type.equals("group")) {
                        GroupItemView departmentView = ComponentFactory.createGroupView(getActivity(), itemObj);
                        if (departmentView != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            departmentView.setLayoutParams(params_);
                            contentLayout.addView(departmentView);
                        }
                    } else if (type.equals("blank_select_question")) {
                        BlankSelectView blankSelectView = ComponentFactory.createBlankSelectView(getActivity(), itemObj, 3, -1, null, null, null, null);
                        if (blankSelectView != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            blankSelectView.setLayoutParams(params_);
                            contentLayout.addView(blankSelectView);
                        }
                    } else if (type.equals("sub_pages")) {
                        FlipCardLayout flipCardLayout = ComponentFactory.createFlipCardView(getActivity(), itemObj, null, null);
                        if (flipCardLayout != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            flipCardLayout.setLayoutParams(params_);
                            contentLayout.addView(flipCardLayout);
                        }
                    } else if (type.equals("question_group")) {
                        QuestionGroupView questionGroupView = ComponentFactory.createRandomPageView(getActivity(), itemObj, 3, null, null, items[i]);
                        if (questionGroupView != null) {
                            // Unlike the other items, the question group gets fresh params with
                            // fixed 20 dp side margins and a 30 dp top margin, instead of params_.
                            // Elevation is applied only on Lollipop and later, where setElevation
                            // exists.
                            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params0.leftMargin = CommonUtils.dpToPx(20);
                            params0.rightMargin = CommonUtils.dpToPx(20);
                            params0.topMargin = CommonUtils.dpToPx(30);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                questionGroupView.setElevation(CommonUtils.dpToPx(5));
                            }
                            questionGroupView.setLayoutParams(params0);
                            contentLayout.addView(questionGroupView);
                        }
                    } else if (type.equals("composing")) {
                        ComposeCompoentView composeCompoentView = ComponentFactory.createComposeView(getActivity(), itemObj, android.R.attr.mode, -1, null, null);
                        if (composeCompoentView != null) {
                            params_.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            composeCompoentView.setLayoutParams(params_);
                            contentLayout.addView(composeCompoentView);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The trailing spacer gives the end of the list the same margin as the start.
        view = new View(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(view, params);
    }

    /**
     * contentlayout滑动的时候回收
     *
     * @param y
     */
    public boolean collapseBottomIfScrolled(float y) {
        boolean flag = false;
        // Collapses the panel only while it is open and y lies above the top of bottomLayout, and
        // returns true only in that case.
        if (bottomVisible && y < bottomLayout.getTop()) {  // 向上
            if (bottomVisible) {
                collapseView(courseLayout);
                bottomVisible = false;
            } else {
                collapseView(courseLayout);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * 删除我的笔记
     */
    private void deleteNote() {
        // Sends the delete request. The callback flips deleted and notePage.deleted before posting
        // 1001, so the next tap on add_note restores the page, also after a resume. On failure,
        // the flags keep their values.
        DeleteNotebookData data = new DeleteNotebookData();
        data.coursePageId = notePage.coursePageId;
        addRequest(ApiService.getInstance().deleteNotebook(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errCode, String errMsg, BaseResponse<BaseResponseData> response) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    deleted = true;
                    notePage.deleted = true;
                    handler.sendEmptyMessage(1001);
                } else {
                    // A null or empty server message is replaced with a default text, so the
                    // failure toast always has something to show.
                    if (errMsg == null || errMsg.length() <= 0) {
                        errMsg = "删除笔记失败";
                    }

                    // obtainMessage takes a Message from the pool. The error text travels in obj,
                    // and handleMessage casts it back to String.
                    Message message = handler.obtainMessage();
                    message.obj = errMsg;
                    message.what = 1002;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * 恢复到我的笔记
     */
    private void restoreNote() {
        // Mirrors deleteNote. Success clears deleted and notePage.deleted and then posts 1003.
        // Failure posts 1004 with the server message, or a default text if it is empty, and leaves
        // both flags unchanged.
        RestoreNotebookData data = new RestoreNotebookData();
        data.coursePageId = notePage.coursePageId;
        addRequest(ApiService.getInstance().restoreNotebook(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errCode, String errMsg, BaseResponse<BaseResponseData> response) {
                if (errCode == BaseResponse.RESPONSE_CODE_OK) {
                    // Both flags are cleared before the message is posted, so a tap that arrives
                    // right after this sends a delete, and onResume's re-sync from notePage agrees
                    // with the result.
                    deleted = false;
                    notePage.deleted = false;
                    handler.sendEmptyMessage(1003);
                } else {
                    if (errMsg == null || errMsg.length() <= 0) {
                        errMsg = "恢复笔记失败";
                    }

                    Message message = handler.obtainMessage();
                    message.obj = errMsg;
                    message.what = 1004;
                    handler.sendMessage(message);
                }
            }
        }));
    }
}
