/*
 * Builds a scrollable course description from the Course.PageItem array passed in the fragment
 * arguments, turning each item's JSON into a view through ComponentFactory and stacking the views
 * in a vertical LinearLayout between a top and a bottom spacer. onCreateView reads the arguments,
 * pads the content, registers a pre-draw listener that tracks the tallest content ever measured,
 * and builds the views. Scroll events from the CustomScorollView go to an outside
 * HeaderScrollListener. In the other direction, onScrollChanged uses the tracked height in
 * shouldScrollHeader to either line the scroll view up with a shared collapsible header or call
 * cancelRequests on an AlbumActivity host. Media playback through the MediaManager singleton is
 * paused when the page is hidden and stopped on destroy.
 */
package com.welrovex.jdxk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.bluejamesbond.text.b.c_2;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *
 * 课程描述详情Fragment
 * Description : 课程描述详情Fragment
 *
 * </pre>
 */
public class CourseDescriptionFragment extends BaseFragment implements HeaderScrollListener {

    // 根布局View
    private View rootView;
    /**
     * Set in onAttach(Context) and used to create every content view; onScrollChanged falls back
     * to the application context when it is still null.
     */
    private Context context2;
    /**
     * Largest measured height of the scroll view's child so far; it only grows, and
     * shouldScrollHeader reads it to judge whether the content is tall enough to push the header.
     */
    private int contentHeight = 0;
    private TextView loadFailView;
    private long courseId;
    private LinearLayout contentLayout;
    /**
     * Computed once, on the first shouldScrollHeader call; 0 means not computed yet.
     */
    private int topBarHeight;
    private CustomScorollView scrollView;
    private int scrollOffset;
    /**
     * 需要显示的描述信息
     */
    private Course.PageItem[] pageItems;

    public CourseDescriptionFragment() {

    }

    /**
     * Stores the id and the description array in the arguments so they survive fragment
     * recreation; onCreateView casts the description back to Course.PageItem[].
     */
    public static CourseDescriptionFragment newInstance(Course course) {
        CourseDescriptionFragment fragment = new CourseDescriptionFragment();
        Bundle args = new Bundle();
        args.putLong("courseId", course.id);
        args.putSerializable("courseDesc", course.descJSON);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A null context is ignored, so an earlier non-null value is kept.
        if (null != activity) {
            context2 = activity;
        }
    }

    /**
     * Only delegates; the context itself is captured by the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public String getPageName() {
        return "课程详情_课程简介页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取根布局View
        rootView = inflater.inflate(R.layout.fragment_coruse_desc, null);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.desc_layout);

        // Side padding is 7.35% of the screen width on each side, e.g. width 1080 gives 1080 *
        // 0.147 / 2 = 79.38, cast to 79 px. The top padding equals the full header height so the
        // first item starts below the header.
        int[] screenSize = CommonUtils.getScreenSizeFromApp();
        int padding = (int) (screenSize[0] * 0.14700001F / 2.0F);
        contentLayout.setPadding(padding, (int) getResources().getDimension(R.dimen.course_max_header_height),
                padding, contentLayout.getPaddingBottom());
        scrollView = (CustomScorollView) rootView.findViewById(R.id.scrollview);
        loadFailView = (TextView) rootView.findViewById(R.id.load_fail);
        // Tapping the failure text only swaps it for the progress indicator.
        loadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailView.setVisibility(View.GONE);
                rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
            }
        });
        // Needs scrollView, so it must follow its lookup above; it registers the listener that
        // feeds contentHeight.
        cancelTasks();
        courseId = getArguments().getLong("courseId");
        Serializable serializable = getArguments().getSerializable("courseDesc");
        if (null != serializable) {
            try {
                // A wrong argument type throws ClassCastException, and any exception escaping
                // buildContent lands here too; either way pageItems becomes empty, and views
                // already added stay in the layout.
                pageItems = (Course.PageItem[]) serializable;
                buildContent();
            } catch (Exception exception) {
                pageItems = new Course.PageItem[0];
            }
        } else {
            pageItems = new Course.PageItem[0];
        }
        // The content comes from the arguments rather than the network, so the loading layout is
        // hidden straight away.
        rootView.findViewById(R.id.load_layout).setVisibility(View.GONE);
        // Only the new vertical offset is forwarded, as top, with scrollY fixed at 0.
        scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                if (scrollListener != null) {
                    scrollListener.onScrollChanged(t, 0);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
        MediaManager.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaManager.getInstance().stopPlayback();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private HeaderScrollListener scrollListener;

    public void setScrollListener(HeaderScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    // 记录滚动内容出现过的最大高度
    private void cancelTasks() {
        // Runs before every frame while registered and keeps the maximum height of the first
        // child, which must exist. Returning true lets the frame draw.
        scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = 0;
                height = scrollView.getChildAt(0).getMeasuredHeight();
                if (height > contentHeight) {
                    contentHeight = height;
                }
                return true;
            }
        });
    }

    public void cancelRequests() {
    }

    /**
     * 创建课程描述内容
     */
    private void buildContent() {
        // Without an attached host getResources would throw, so nothing is built.
        if (!isAdded()) {
            return;
        }

        // 上边距
        View topDistanceView = new View(context2);
        // Top spacer of scrollview_vertical_margin; a matching bottom spacer is appended after the
        // loop.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(topDistanceView, params);

        try {
            for (int i = 0; i < pageItems.length; i++) {
                try {
                    // 每个类型之间的间隔
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Child count before this item is added. Since the top spacer is already in
                    // place, it is at least 1, so every item gets the layout_topmargin gap.
                    int length = contentLayout.getChildCount();
                    layoutParams.topMargin = length == 0 ? 0 : (int) getResources().getDimension(
                            R.dimen.layout_topmargin);

                    // The item's own type wins; when it is null the type is read from the content
                    // JSON, and a missing "type" key throws JSONException, which skips only this
                    // item.
                    String itemType = pageItems[i].type;
                    JSONObject pageItem = new JSONObject(pageItems[i].content);
                    if (null == itemType) {
                        itemType = pageItem.getString("type");
                    }
                    // Types matching none of the branches add no view.
                    if (itemType.equals("title")) {
                        // 标题类型
                        TitleView titleView = ComponentFactory.createTitleView(context2, pageItem);
                        if (titleView != null) {
                            titleView.setLayoutParams(layoutParams);
                            contentLayout.addView(titleView, layoutParams);
                        }

                    } else if (itemType.equals("star")) {
                        RatingBar ratingBar = ComponentFactory.createRatingBar(context2, pageItem);
                        if (ratingBar != null) {
                            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            contentLayout.addView(ratingBar, layoutParams);
                        }
                    } else if (itemType.equals("image")) {
                        // A null image view skips to the next page item.
                        PhotoItemView photoItemView = ComponentFactory.createImageView(context2, pageItem,
                                android.R.attr.mode, -100, -1, null);
                        if (photoItemView == null) {
                            continue;
                        }
                        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        photoItemView.setLayoutParams(layoutParams);
                        contentLayout.addView(photoItemView);
                    } else if (itemType.equals("voice")) {
                        MediaCompoentView mediaView = ComponentFactory
                                .createMediaView(context2, pageItem, -1);
                        if (mediaView != null) {
                            mediaView.setLayoutParams(layoutParams);
                            contentLayout.addView(mediaView);
                            // The tag holds the voice view; with several voice items, only the
                            // last one stays tagged.
                            contentLayout.setTag(R.id.voice_tag, mediaView);
                        }
                    } else if (itemType.equals("text")) {
                        try {
                            // Each entry of "data" becomes its own RichTextView with
                            // chat_loading_width side margins. Any exception here, including a
                            // missing "data" array, adds one empty centred RichTextView instead,
                            // and text views added before the failure remain.
                            JSONArray textArr = pageItem.getJSONArray("data");
                            for (int j = 0; j < textArr.length(); j++) {
                                JSONObject textItem = textArr.getJSONObject(j);
                                RichTextView textView = ComponentFactory.createLeftRichText(context2, textItem);
                                if (textView == null) {
                                    continue;
                                }
                                android.widget.FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
                                // An extra gap is added before the first text line when the layout
                                // already has children.
                                if (j == 0 && length > 0) {
                                    View topView = new View(getContext());
                                    android.widget.FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                            (int) getResources().getDimension(R.dimen.layout_topmargin));
                                    topView.setLayoutParams(params3);
                                    contentLayout.addView(topView, params3);
                                }
                                params2.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                params2.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                textView.setLayoutParams(params2);
                                contentLayout.addView(textView, params2);
                                // Between consecutive lines a spacer is added. Its height is 0.8
                                // times the average of this view's multiplier and the next entry's
                                // measured size, or 0.8 times the multiplier alone when that size
                                // is not positive. Example: 40 and 30 give (40 + 30) / 2 = 35, so
                                // 28 px; with 0 it is 40 * 0.8 = 32 px.
                                if (j != textArr.length() - 1) {
                                    float tempRe = ComponentFactory.measureFontSize(textArr
                                            .getJSONObject(j + 1));
                                    float fontMultiplier = textView.getMultiplier();
                                    if (tempRe > 0.0f) {
                                        tempRe = (fontMultiplier + tempRe) / 2.0f;
                                        fontMultiplier = tempRe;
                                    }
                                    View view = new View(getContext());
                                    android.widget.FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(
                                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                            (int) (fontMultiplier * 0.8f));
                                    view.setLayoutParams(params4);
                                    contentLayout.addView(view, params4);
                                }
                            }

                        } catch (Exception exception) {
                            ArrayList<Text> labelTexts = new ArrayList<>();
                            RichTextView textView = new RichTextView(context2, labelTexts, c_2.CENTER);
                            android.widget.FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
                            param.topMargin = length == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            param.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            param.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            contentLayout.addView(textView, param);

                        }
                    } else if (itemType.equals("rectangle")) {
                        // 矩形
                        try {
                            // "text_align" is optional: a missing key keeps the empty string,
                            // which then becomes "center".
                            String align = "";
                            try {
                                align = pageItem.getString("text_align");
                            } catch (JSONException exception) {
                            }
                            if (align == null || align.length() <= 0) {
                                align = "center";
                            }
                            // A missing "text" key throws JSONException, caught just below, so the
                            // rectangle is skipped.
                            TextView textView = ComponentFactory.createTextView(context2,
                                    pageItem.getString("text"), align);
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(layoutParams);
                            contentLayout.addView(textView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (itemType.equals("circle")) {
                        // 圆形
                        View circleTextView = ComponentFactory.createCircleTextView(context2,
                                pageItem.getString("text"));
                        circleTextView.setLayoutParams(layoutParams);
                        contentLayout.addView(circleTextView);
                    } else if (itemType.equals("dialog")) {
                        // Dialog, group, title and rating views are added only when the factory
                        // returns non-null.
                        ChatView chatView = ComponentFactory.createMessageView(context2, pageItem, -1, -1);
                        if (chatView != null) {
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(layoutParams);
                            contentLayout.addView(chatView);
                        }
                    } else if (itemType.equals("group")) {
                        GroupItemView groupItemView = ComponentFactory.createGroupView(context2, pageItem);
                        if (groupItemView != null) {
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            groupItemView.setLayoutParams(layoutParams);
                            contentLayout.addView(groupItemView);
                        }
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Bottom spacer matching the top one, so the last item isn't flush with the scroll edge.
        View bottomView = new View(context2);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(bottomView, params);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                         int scrollState) {

    }

    /**
     * Called by the host with the header's current offset. Both branches of the scrollY == 8 test
     * use course_max_header_height.
     */
    @Override
    public void onScrollChanged(int top, int scrollY) {
        if (context2 == null) {
            context2 = MyApplication.getInstance().getApplication();
        }
        // Header updates are switched off around the programmatic scroll and back on afterwards.
        // When top is within 3 px of the full header height, the view scrolls to the negative of
        // its current offset. Otherwise it moves to height - top only if it is above height + top;
        // e.g. height 300 and top 120 scroll it to 180.
        if (shouldScrollHeader(top, scrollY)) {
            scrollView.setUpdateHeader(false);
            int height;
            if (scrollY == 8) {
                height = (int) context2.getResources().getDimension(R.dimen.course_max_header_height);
            } else {
                height = (int) context2.getResources().getDimension(R.dimen.course_max_header_height);
            }

            if (Math.abs(top - height) < 3) {
                scrollView.scrollTo(0, 0 - scrollView.getScrollY());
            } else {

                if (scrollView.getScrollY() < height + top) {
                    scrollView.scrollTo(0, height - top);
                }
            }
            scrollView.setUpdateHeader(true);
        } else {
            // Content too short to move the header: an AlbumActivity host is told to
            // cancelRequests.
            if (getActivity() instanceof AlbumActivity) {
                ((AlbumActivity) getActivity()).cancelRequests();
            }
        }
    }

    /**
     * 设置滚动时是否更新标题栏高度
     */
    private boolean shouldScrollHeader(int top, int scrollY) {
        // Usable height is the screen height minus the status bar, minus top_bar_height unless
        // scrollY is 8. The value is cached, so the scrollY of the first call decides it for good.
        if (topBarHeight == 0) {
            topBarHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(getActivity())
                    - (scrollY == 8 ? 0 : (int) context2.getResources().getDimension(R.dimen.top_bar_height));
        }
        int height = (int) context2.getResources().getDimension(R.dimen.course_max_header_height);
        int defaultHeight = (int) context2.getResources().getDimension(R.dimen.course_header_height);
        // True when the content, less the header and plus the scroll bar, overflows the usable
        // height. It is also true when the header is at least 3 px from its default position and
        // the content can still cover the remaining distance. Example: usable 1500, header 300,
        // scroll bar 10, content 1900 gives 1900 - 300 + 10 = 1610 > 1500, so true.
        return contentHeight - (int) context2.getResources().getDimension(R.dimen.course_max_header_height)
                + (int) context2.getResources().getDimension(R.dimen.scroll_bar_height) > topBarHeight
                || (Math.abs(height - defaultHeight - top) >= 3 && contentHeight > topBarHeight - height && contentHeight
                + height - topBarHeight >= height - top);
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }
}
