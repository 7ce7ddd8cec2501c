/*
 * Shows an album's description blocks and its free courses inside a scroll view that cooperates
 * with a collapsing header. onCreateView starts two requests, and their callbacks store the data
 * in fields and post message 101–104 to a handler. handleMessage renders each part and hides the
 * loading layer only when both flags are set; on failure it shows a retry view that reloads just
 * the missing part. onScrollChanged recomputes the top padding and scroll offset from the header
 * state and from contentHeight, which a pre-draw listener keeps updated. Collect icons read
 * CollectManager state when a row is built, and updateCollectIcon re-reads it later.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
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
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetAlbumDescData;
import com.welrovex.jdxk.net.data.GetAlbumFreeCourseData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.viewpager.tabscroll.ScrollTabHolderFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages sent to the handler come back through handleMessage from MessageCallback, so every
 * rendering step runs there rather than inside the network callbacks.
 */
public class AlbumDescriptionFragment extends ScrollTabHolderFragment implements MessageCallback
{
    private long albumId;//专辑的id

    private CustomScorollView scrollView;

    /**
     * Filled by the description response before message 101 is sent; renderDescription reads it.
     */
    private Course.PageItem[] items;//专辑描述信息

    /**
     * Filled by the free-course response before message 103 is sent; its order matches the rows in
     * freeCourseLayout, which updateCollectIcon relies on.
     */
    private Course[] courses;//专辑下的免费课程

    private LinearLayout descLayout;

    private LinearLayout freeCourseLayout;

    private LinearLayout scrollLayout;

    private View rootView;

    private TextView loadFailView;

    /**
     * Screen height minus the status bar, computed lazily on the first shouldScrollHeader call; 0
     * means not yet computed.
     */
    private int visibleHeight;

    /**
     * Largest measured height of the scroll view's content seen so far; it only grows.
     */
    private int contentHeight = 0;

    private Context context;

    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Chooses the label on each course's action button; changed through setOnlineStudy.
     */
    private boolean isOnlineStudy = false;

    /**
     * Both flags must be true before the loading layer is hidden, and the retry button uses them
     * to skip parts that already loaded.
     */
    private boolean descLoaded = false;

    private boolean freeCoursesLoaded = false;

    /**
     * The fragment must be created here, because onCreateView reads albumId from the arguments and
     * would fail if none were set.
     */
    public static AlbumDescriptionFragment newInstance(long albumId)
    {
        AlbumDescriptionFragment fragment = new AlbumDescriptionFragment();
        Bundle args = new Bundle();
        args.putLong("albumId", albumId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Codes come from the two request callbacks: 101 and 103 mean the description or the courses
     * loaded, 102 and 104 mean the matching request failed.
     */
    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what == 101)
        {
            descLoaded = true;
            renderDescription();
        }
        else if (msg.what == 103)
        {
            freeCoursesLoaded = true;
            renderFreeCourses();
        }
        else if (msg.what == 102 || msg.what == 104)
        {
            // Either failure brings back the loading layer with the retry text and hides the
            // spinner, even if the other part already loaded.
            rootView.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
            loadFailView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
        }
        // Only a success message can complete the pair. For example, if courses arrive first
        // (103), the layer stays up until 101 also arrives.
        if ((msg.what == 101 || msg.what == 103) && descLoaded && freeCoursesLoaded)
        {
            rootView.findViewById(R.id.load_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName()
    {
        return "课单详情_课单简介页";
    }

    /**
     * Sets up the layouts, starts both requests and forwards scroll offsets to the header
     * listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The top padding of max_header_height keeps the first content below the header;
        // onScrollChanged later recalculates it.
        rootView = inflater.inflate(R.layout.fragment_album_desc, null);
        scrollLayout = (LinearLayout) rootView.findViewById(R.id.scrollayout);
        //顶部留出header的高度
        scrollLayout.setPadding(scrollLayout.getPaddingLeft(),
                (int) context.getResources().getDimension(R.dimen.max_header_height),
                scrollLayout.getPaddingRight(), scrollLayout.getPaddingBottom());

        descLayout = (LinearLayout) rootView.findViewById(R.id.desc_layout);
        // Gives the description block equal side padding of about 7.35% of the screen width. For
        // example, a 1080 px wide screen gives 1080 × 0.147 / 2 = 79 px on each side.
        int padding = (int) ((CommonUtils.getScreenSizeFromApp()[0] * 0.14700001F) / 2.0F);
        descLayout.setPadding(padding, descLayout.getPaddingTop(), padding, descLayout.getPaddingBottom());

        freeCourseLayout = (LinearLayout) rootView.findViewById(R.id.free_course_layout);

        // This requires arguments set by newInstance.
        albumId = getArguments().getLong("albumId");
        loadFailView = (TextView) rootView.findViewById(R.id.load_fail);
        // The retry handler hides the failure text and shows the spinner before starting the
        // requests, so handleMessage can show the failure again if a request fails.
        loadFailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry reloads only the parts that have not loaded yet.
                loadFailView.setVisibility(View.GONE);
                rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
                if (!descLoaded)
                {
                    loadAlbumDesc();
                }
                if (!freeCoursesLoaded)
                {
                    loadFreeCourses();
                }
            }
        });

        scrollView = (CustomScorollView) rootView.findViewById(R.id.scrollview);
        // The pre-draw listener must be registered before content is added, so contentHeight
        // tracks the view as it grows.
        measureContentHeight();

        //请求专辑的简介、免费课程
        loadAlbumDesc();
        loadFreeCourses();

        // Each scroll passes the vertical offset to the header listener inherited from the parent
        // class, with state 0.
        scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener()
        {
            @Override
            public void onScrolled(int dx, int dy, int odx, int ody)
            {
                // The listener may be unset if no host has registered one yet; in that case
                // scrolling is not reported.
                if (headerScrollListener != null)
                {
                    headerScrollListener.onScrollChanged(dy, 0);
                }
            }
        });

        return rootView;
    }

    /**
     * A null context is ignored, so an earlier non-null value is kept.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context != null)
        {
            this.context = context;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Stops any audio that a voice block started.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MediaManager.getInstance().stopPlayback();
    }

    /**
     * Because the listener returns true, drawing is never cancelled. It stays registered, so every
     * frame re-checks the height.
     */
    private void measureContentHeight()
    {
        scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Only the first child is measured, since the scroll view holds one content
                // layout.
                int height = scrollView.getChildAt(0).getMeasuredHeight();
                if (height > contentHeight)
                {
                    contentHeight = height;
                }
                return true;
            }
        });
    }

    /**
     * Requests the description blocks for albumId and reports the result through message 101 or
     * 102.
     */
    private void loadAlbumDesc()
    {
        GetAlbumDescData albumDescData = new GetAlbumDescData();
        albumDescData.albumId = albumId;
        BaseRequest request = ApiService.getInstance().getAlbumDesc(albumDescData, new BaseRequest.BaseResponseListener<GetAlbumDescData.GetAlbumDescReponse>()
        {
            @Override
            public void onResponse(BaseRequestData originData, int errorCode, String errorMessage, BaseResponse<GetAlbumDescData.GetAlbumDescReponse> response)
            {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK)
                {
                    // Items are stored before the message is sent, so renderDescription sees them
                    // when message 101 is handled.
                    items = response.data.items;
                    handler.sendEmptyMessage(101);
                }
                else
                {
                    handler.sendEmptyMessage(102);
                }
            }
        });
        // Registering the request lets the base class destroy it in onDestroy.
        addRequest(request);
    }

    private void loadFreeCourses()
    {
        GetAlbumFreeCourseData getAlbumFreeCourseData = new GetAlbumFreeCourseData();
        getAlbumFreeCourseData.albumId = albumId;
        BaseRequest request = ApiService.getInstance().getAlbumFreeCourses(getAlbumFreeCourseData, new BaseRequest.BaseResponseListener<GetAlbumFreeCourseData.AlbumFreeCourseResponseData>()
        {
            @Override
            public void onResponse(BaseRequestData originData, int errorCode, String errorMessage, BaseResponse<GetAlbumFreeCourseData.AlbumFreeCourseResponseData> response)
            {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK)
                {
                    // The course list is stored before message 103, which triggers
                    // renderFreeCourses.
                    courses = response.data.list;
                    handler.sendEmptyMessage(103);
                }
                else
                {
                    handler.sendEmptyMessage(104);
                }
            }
        });
        addRequest(request);
    }

    /**
     * Called with the header's offset y and its state. It first sets the content's top padding to
     * match the header's current height, then scrolls this page so its position lines up with the
     * header.
     */
    @Override
    public void onScrollChanged(int y, int state)
    {
        if (context == null)
        {
            context = MyApplication.getInstance().getApplication();
        }

        // The padding starts at the full header height. It loses the price bar's height when state
        // is 8, and the share bar's height when the host is an AlbumActivity whose cancelTasks()
        // returns false.
        int paddingTop = (int) context.getResources().getDimension(R.dimen.max_header_height);
        if (state == 8)
        {
            paddingTop = paddingTop - (int) context.getResources().getDimension(R.dimen.album_price_layout_height);
        }
        if (getActivity() != null && getActivity() instanceof AlbumActivity && !((AlbumActivity) getActivity()).cancelTasks())
        {
            paddingTop = paddingTop - (int) context.getResources().getDimension(R.dimen.album_give_share_layout);
        }
        scrollLayout.setPadding(scrollLayout.getPaddingLeft(), paddingTop,
                scrollLayout.getPaddingRight(), scrollLayout.getPaddingBottom());

        // When scrolling is not needed, the else branch asks an AlbumActivity host to cancel its
        // requests.
        if (shouldScrollHeader(y, state))
        {
            // Header updates are switched off while this fragment moves the scroll view itself and
            // switched back on afterwards.
            scrollView.setUpdateHeader(false);
            int headerHeight = (int) context.getResources().getDimension(R.dimen.max_header_height);
            if (state == 8)
            {
                headerHeight -= context.getResources().getDimension(R.dimen.album_price_layout_height);
                headerHeight -= (int) context.getResources().getDimension(R.dimen.album_give_share_layout);
            }
            else if (getActivity() != null && getActivity() instanceof AlbumActivity && !((AlbumActivity) getActivity()).cancelTasks())
            {
                headerHeight -= (int) context.getResources().getDimension(R.dimen.album_give_share_layout);
            }

            // When y is within 3 px of the header height, the view scrolls to the negative of its
            // current offset. Otherwise it scrolls to headerHeight − y only if it is currently
            // above that point.
            if (Math.abs(y - headerHeight) < 3)
            {
                scrollView.scrollTo(0, 0 - scrollView.getScrollY());
            }
            else if (scrollView.getScrollY() < (headerHeight + y))
            {
                scrollView.scrollTo(0, headerHeight - y);
            }
            scrollView.setUpdateHeader(true);
        }
        else
        {
            if (getActivity() instanceof AlbumActivity)
            {
                ((AlbumActivity) getActivity()).cancelRequests();
            }
        }
    }

    /**
     * Decides whether the page has enough content, or the right offset, to follow the header.
     */
    private boolean shouldScrollHeader(int y, int state)
    {
        // The visible height is cached on first use. A result of 0 would trigger another
        // calculation on the next call.
        if (visibleHeight == 0)
        {
            visibleHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(getActivity());
        }

        int headerMiniHeight = (int) context.getResources().getDimension(R.dimen.max_header_height);
        if (state == 8)
        {
            headerMiniHeight = (int) (context.getResources().getDimension(R.dimen.max_header_height) - context.getResources().getDimension(R.dimen.album_price_layout_height));
        }
        int headerHeight = (int) context.getResources().getDimension(R.dimen.album_header_height);
        // The padding added for the header is removed from the measured height and the scroll bar
        // height is added. The result is compared with the visible height after adding the price
        // bar height when state is not 8. The other branch applies when y is not within 3 px of
        // headerMiniHeight − headerHeight and the content overflows the space below the small
        // header.
        int realContentHeight = contentHeight - (int) context.getResources().getDimension(R.dimen.max_header_height);
        realContentHeight += (int) context.getResources().getDimension(R.dimen.scroll_bar_height);
        //如果内容高度加上header的高度+tab的高度超过了屏幕，或者滚动的距离
        return realContentHeight + (state == 8 ? 0 : (int) context.getResources().getDimension(R.dimen.album_price_layout_height)) > visibleHeight || (Math.abs(headerMiniHeight - headerHeight - y) >= 3 && contentHeight > visibleHeight - headerMiniHeight && contentHeight + headerMiniHeight - visibleHeight >= headerMiniHeight - y);
    }

    /**
     * Returns true when sourceId matches a course in the form "c_" plus the course id, even if no
     * row could be updated. Returns false when there are no courses, sourceId is null, or nothing
     * matches.
     */
    public boolean updateCollectIcon(final String sourceId)
    {
        if (courses == null || sourceId == null)
        {
            return false;
        }

        // The index i is used as a child index, which works because rows are added in courses
        // order and the trailing spacer comes after them.
        for (int i = 0; i < courses.length; i++)
        {
            if (sourceId.equals("c_" + courses[i].id))
            {
                if (freeCourseLayout != null && freeCourseLayout.getChildCount() > 0 && i < freeCourseLayout.getChildCount())
                {
                    View courseItem = freeCourseLayout.getChildAt(i);
                    if (courseItem.getTag() != null)
                    {
                        Course useCourse = (Course) courseItem.getTag();
                        ImageView collection = (ImageView) courseItem.findViewById(R.id.collect);

                        // && binds tighter than ||. The empty icon is shown when the course is
                        // neither marked collected by the server nor collected locally, or when
                        // CollectManager records it as uncollected. For example, hasCollect=true
                        // with isUncollected=true still shows the empty icon.
                        if (!useCourse.hasCollect && !CollectManager.getInstance().isCollected("c_" + useCourse.id) || CollectManager.getInstance().isUncollected("c_" + useCourse.id))
                        {
                            collection.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collects));
                        }
                        else
                        {
                            collection.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collected));
                        }
                    }
                }
                // The first match ends the search, so a duplicate id affects only the first
                // matching row.
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole free-course list from courses; null courses leaves the list empty.
     */
    private void renderFreeCourses()
    {
        // Clearing first lets setOnlineStudy call this again without duplicating rows.
        freeCourseLayout.removeAllViews();
        int icon_width = (int) context.getResources().getDimension(R.dimen.size_75dip);
        if (courses != null)
        {
            for (Course course : courses)
            {
                View course_layout = LayoutInflater.from(context).inflate(R.layout.item_course_free, null);
                course_layout.setTag(course);
                ImageView cover = (ImageView) course_layout.findViewById(R.id.cover);
                TextView course_name = (TextView) course_layout.findViewById(R.id.course_name);
                RatingBar ratingBar = (RatingBar) course_layout.findViewById(R.id.ratingbar);//评分
                TextView watched_count = (TextView) course_layout.findViewById(R.id.watched_count);//观看人数
                ImageView collect = (ImageView) course_layout.findViewById(R.id.collect);
                TextView status_text = (TextView) course_layout.findViewById(R.id.status_text);
                TextView text_free_study = (TextView) course_layout.findViewById(R.id.text_free_study);

                // The "free study" label is shown only on the first row, because the row is
                // checked before it is added.
                if (freeCourseLayout.getChildCount() <= 0)
                {
                    text_free_study.setVisibility(View.VISIBLE);
                }
                else
                {
                    text_free_study.setVisibility(View.GONE);
                }

                //封面加载
                try
                {
                    // A failed cover fetch is caught so one bad cover does not stop the rest of
                    // the list.
                    ImageFetcher3.getInstance().fetchImage(cover, BitmapUtils.addImageWidthParam(course.cover, icon_width), icon_width, R.drawable.avatar_default, false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (!course.hasCollect && !CollectManager.getInstance().isCollected("c_" + course.id) || CollectManager.getInstance().isUncollected("c_" + course.id))
                {
                    collect.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collects));
                }
                else
                {
                    collect.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collected));
                }

                // Click handlers capture course from the for-each loop, so each row acts on its
                // own course.
                collect.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The same rule as the icon picks collect or cancel; this handler only
                        // calls CollectManager and leaves the icon unchanged.
                        if (!course.hasCollect && !CollectManager.getInstance().isCollected("c_" + course.id) || CollectManager.getInstance().isUncollected("c_" + course.id))
                        {
                            CollectManager.getInstance().collectCourse(course.id);
                        }
                        else
                        {
                            CollectManager.getInstance().cancelCourseCollect(course.id);
                        }
                    }
                });

                // The rating uses the first decimal digit of averageStar. For 3.85: scoreMulti 38,
                // whole part 3, remainder 8 → 4 full stars. For 3.5: remainder 5 → 3 stars plus a
                // half. For 3.2: remainder 2 → 3 stars. Averages below 1 hide both the rating and
                // the watch count.
                int scoreMulti = (int) (course.averageStar * 10.0);

                int startPart=(int)course.averageStar;

                if (startPart < 1)
                {
                    ratingBar.setVisibility(View.INVISIBLE);
                    watched_count.setVisibility(View.INVISIBLE);
                }
                else
                {
                    ratingBar.setVisibility(View.VISIBLE);
                    watched_count.setVisibility(View.VISIBLE);

                    if ((scoreMulti - startPart * 10) >= 8)
                    {
                        ratingBar.setRating(startPart + 1, false);
                    }
                    else if ((scoreMulti - startPart * 10) > 2)
                    {
                        ratingBar.setRating(startPart, true);
                    }
                    else
                    {
                        ratingBar.setRating(startPart, false);
                    }
                }

                // The label comes from isOnlineStudy. Both buttons open LoadingCourseActivity with
                // the course id and update time; a click also logs the "Album_try" event.
                if (isOnlineStudy)
                {
                    status_text.setText("在线学习");
                }
                else
                {
                    status_text.setText("免费试学");
                }
                course_name.setText(course.name);

                status_text.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MobclickAgent.onEvent(getActivity(), "Album_try");
                        LoadingCourseActivity.start(getActivity(), course.id, 0, course.updateTime, false);
                    }
                });

                // Tapping the row opens CourseActivity with both the course object and its id.
                course_layout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), CourseActivity.class);
                        intent.putExtra("course", course);
                        intent.putExtra("courseId", course.id);
                        startActivity(intent);
                    }
                });

                LinearLayout.LayoutParams course_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                course_layout.setLayoutParams(course_layout_params);

                // Every row gets the same 10dip margin on the top, left and right.
                int topMargin = (int) context.getResources().getDimension(R.dimen.size_10dip);
                course_layout_params.topMargin = topMargin;
                course_layout_params.leftMargin = topMargin;
                course_layout_params.rightMargin = topMargin;
                freeCourseLayout.addView(course_layout, course_layout_params);
            }

            // A 10dip spacer ends the list only when at least one row was added.
            if (freeCourseLayout.getChildCount() > 0)
            {
                Space space = new Space(context);
                LinearLayout.LayoutParams paramsSpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size_10dip));
                freeCourseLayout.addView(space, paramsSpace);
            }
        }
    }

    /**
     * Leaving the page pauses any playing audio; page analytics end in the parent class.
     */
    @Override
    public void onPageHidden()
    {
        super.onPageHidden();
        MediaManager.getInstance().pause();
    }

    //渲染不同组件
    private void renderDescription()
    {
        // A message may arrive after the fragment is detached, so rendering stops when it is no
        // longer added.
        if (!isAdded())
        {
            return;
        }

        // This falls back to the application context when onAttach never supplied one.
        if (context == null)
        {
            context = MyApplication.getInstance().getApplication();
        }

        // Spacers of scrollview_vertical_margin height frame the description, one before the
        // blocks and one after.
        View viewTop = new View(context);
        FrameLayout.LayoutParams topTopParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) context.getResources().getDimension(R.dimen.scrollview_vertical_margin));
        descLayout.addView(viewTop, topTopParams);

        try
        {
            // Each block is built by ComponentFactory according to its type, and unknown types are
            // ignored. A factory that returns null skips that block.
            for (int i = 0; i < items.length; i++)
            {
                // A JSON error inside one block skips only that block. Any other exception reaches
                // the outer catch and stops the remaining blocks, but the bottom spacer is still
                // added.
                try
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int childCount = descLayout.getChildCount();
                    int topMargin = childCount == 0 ? 0 : (int) context.getResources().getDimension(R.dimen.layout_topmargin);
                    params.topMargin = topMargin;

                    // Items without a type use the "type" key of their content JSON; if that key
                    // is missing, the block is skipped.
                    String type = items[i].type;
                    JSONObject content = new JSONObject(items[i].content);
                    //type有可能为空，为空时从content中读取
                    if (type == null)
                    {
                        type = content.getString("type");
                    }

                    //title
                    if (type.equals("title"))
                    {
                        TitleView title = ComponentFactory.createTitleView(context, content);
                        if (title == null)
                        {
                            continue;
                        }
                        title.setLayoutParams(params);
                        descLayout.addView(title, params);
                    }
                    //star
                    else if (type.equals("star"))
                    {
                        RatingBar ratingBar = ComponentFactory.createRatingBar(context, content);
                        if (ratingBar == null)
                        {
                            continue;
                        }
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        descLayout.addView(ratingBar, params);
                    }
                    //image
                    else if (type.equals("image"))
                    {
                        // Image blocks fill the width so the photo scales to the padded column.
                        PhotoItemView itemView = ComponentFactory.createImageView(context, content, android.R.attr.mode, -100, -1, null);
                        if (itemView == null)
                        {
                            continue;
                        }

                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        itemView.setLayoutParams(params);
                        descLayout.addView(itemView);
                    }
                    //voice
                    else if (type.equals("voice"))
                    {
                        // Voice blocks use the media view produced by ComponentFactory.
                        MediaCompoentView mediaView = ComponentFactory.createMediaView(context, content, -1);
                        if (mediaView == null)
                        {
                            continue;
                        }
                        mediaView.setLayoutParams(params);
                        descLayout.addView(mediaView);
                        // The tag holds the most recent voice view, so a later voice block
                        // replaces an earlier one.
                        descLayout.setTag(R.id.voice_tag, mediaView);
                    }
                    //text
                    else if (type.equals("text"))
                    {
                        try
                        {
                            // Each entry of the "data" array becomes its own left-aligned rich
                            // text view.
                            JSONArray data = content.getJSONArray("data");
                            for (int j = 0; j < data.length(); j++)
                            {
                                JSONObject child = data.getJSONObject(j);

                                RichTextView textView = ComponentFactory.createLeftRichText(context, child);
                                if (textView == null)
                                {
                                    continue;
                                }

                                FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                // The gap before the first entry appears only when the layout
                                // already has children.
                                if (j == 0 && childCount > 0)
                                {
                                    View lineGap = new View(getContext());
                                    FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.layout_topmargin));
                                    lineGap.setLayoutParams(lineParams);
                                    descLayout.addView(lineGap, lineParams);
                                }

                                childParams.leftMargin = (int) context.getResources().getDimension(R.dimen.chat_loading_width);
                                childParams.rightMargin = (int) context.getResources().getDimension(R.dimen.chat_loading_width);
                                textView.setLayoutParams(childParams);
                                descLayout.addView(textView, childParams);
                                // After each entry except the last, a spacer is added: 0.8 times
                                // the average of this entry's multiplier and the next one's. For
                                // example, 40 and 50 give 45 × 0.8 = 36 px. A next value of 0 or
                                // less uses this entry's multiplier alone.
                                if (j != data.length() - 1)
                                {
                                    float internalWidth;
                                    float nextMultiplier = ComponentFactory.measureFontSize(data.getJSONObject(j + 1));

                                    if (nextMultiplier > 0)
                                    {
                                        internalWidth = (textView.getMultiplier() + nextMultiplier) / 2;
                                    }
                                    else
                                    {
                                        internalWidth = textView.getMultiplier();
                                    }
                                    View view = new View(getContext());

                                    FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (internalWidth * 0.8F));
                                    view.setLayoutParams(lineParams);
                                    descLayout.addView(view, lineParams);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure while building text adds one empty rich text view with
                            // the same margins, so the block keeps its place.
                            ArrayList<Text> texts = new ArrayList<Text>();
                            RichTextView textView = new RichTextView(context, texts, com.bluejamesbond.text.b.c_2.CENTER);
                            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            int top = childCount == 0 ? 0 : (int) context.getResources().getDimension(R.dimen.layout_topmargin);
                            childParams.topMargin = top;
                            childParams.leftMargin = (int) context.getResources().getDimension(R.dimen.chat_loading_width);
                            childParams.rightMargin = (int) context.getResources().getDimension(R.dimen.chat_loading_width);
                            descLayout.addView(textView, childParams);
                        }
                    }
                    //矩形框
                    else if (type.equals("rectangle"))
                    {
                        try
                        {
                            // A missing or empty text_align defaults to center. A missing "text"
                            // key drops the block through the JSONException catch.
                            String align = "";
                            try
                            {
                                align = content.getString("text_align");
                            }
                            catch (JSONException e)
                            {
                            }
                            if (align == null || align.length() <= 0)
                            {
                                align = "center";
                            }
                            TextView textView = ComponentFactory.createTextView(context, content.getString("text"), align);
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(params);
                            descLayout.addView(textView);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    //圆形框
                    else if (type.equals("circle"))
                    {
                        // Circle blocks have no null check, so a null view lands in the outer
                        // catch and stops the remaining blocks.
                        View circleView = ComponentFactory.createCircleTextView(context, content.getString("text"));
                        circleView.setLayoutParams(params);
                        descLayout.addView(circleView);
                    }
                    //会话
                    else if (type.equals("dialog"))
                    {
                        // Dialog blocks are stretched to full width with wrapped height.
                        ChatView chatView = ComponentFactory.createMessageView(context, content, -1, -1);
                        if (chatView == null)
                        {
                            continue;
                        }

                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        chatView.setLayoutParams(params);
                        descLayout.addView(chatView);
                    }
                    //分组
                    else if (type.equals("group"))
                    {
                        // Group blocks are stretched to full width like images.
                        GroupItemView groupView = ComponentFactory.createGroupView(context, content);
                        if (groupView == null)
                        {
                            continue;
                        }

                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        groupView.setLayoutParams(params);
                        descLayout.addView(groupView);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        View viewBottom = new View(context);
        FrameLayout.LayoutParams topbottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) context.getResources().getDimension(R.dimen.scrollview_vertical_margin));
        descLayout.addView(viewBottom, topbottomParams);
    }

    /**
     * The list is rebuilt only when courses already exist. Otherwise the flag waits for
     * renderFreeCourses on message 103.
     */
    public void setOnlineStudy(boolean value)
    {
        isOnlineStudy = value;
        if (courses != null && courses.length > 0)
        {
            renderFreeCourses();
        }
    }
}
