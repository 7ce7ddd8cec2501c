/*
 * Shows a course's comments as a paged list beneath a spacer header as tall as the course header.
 * onCreateView builds the list, then requestData asks for page 1. The response listener fills the
 * shared comments list and posts message 202, or 203 on error, through handler; handleMessage then
 * updates the adapter, the end-of-list state and the empty view. Load-more raises
 * requestData.pageNo by one and reuses the same request, while pageCount records the last page
 * that came back. onScrollChanged follows the host's header movement and uses shouldScrollHeader
 * to pick which header row to pin at the header's offset.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.adapter.CourseCommentAdapter;
import com.welrovex.jdxk.bean.Comment;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.listener.ScrollListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCommentsData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.LoadingListView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;

import java.util.ArrayList;

/**
 *<pre>
 * 课程评价Fragment
 * Name        : CourseCommentFragment.
 * Description : 课程评价Fragment, pages GET /api/course/comments?pageNo&pageSize&id under the
 *               course header.
 *</pre>
 */
public class CourseCommentFragment extends BaseFragment implements MessageCallback, HeaderScrollListener {

    // 属性
    private long courseId;
    private Course course;

    // 数据
    private ArrayList<Comment> comments;
    /**
     * Page number of the last successful response, 0 until page 1 arrives; onLoadMore compares it
     * with requestData.pageNo to tell whether a page is still in flight.
     */
    private int pageCount = 0;
    /**
     * handleMessage receives the 202 and 203 messages posted here, so adapter and view updates run
     * through the handler rather than inside the response listener.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    // 控件
    private View rootView;
    private LoadingListView listView;
    private CourseCommentAdapter adapter;
    private LinearLayout headerView;
    private View dividerView;
    private LinearLayout emptyView;

    // 请求
    private BaseRequest request;
    private GetCommentsData requestData;
    /**
     * Context used for resources, set in onAttach; several methods fall back to the application
     * context while it is still null.
     */
    private Context context3;

    public CourseCommentFragment() {

    }

    /**
     * @return CourseCommentFragment
     */
    public static CourseCommentFragment newInstance(long courseId) {
        // courseId travels in the arguments Bundle, and onCreateView reads it back from there.
        CourseCommentFragment fragment = new CourseCommentFragment();
        Bundle args = new Bundle();
        args.putLong("courseId", courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPageName() {
        return "课程详情_课程评价页";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context3 = activity;
    }

    /**
     * Keeps the course the page belongs to; the rows are redrawn if they already exist.
     */
    public void setCourse(Course course) {
        this.course = course;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_teacher_album, null);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);

        // Requires the Bundle from newInstance: a fragment made with the bare constructor has null
        // arguments and fails here.
        courseId = getArguments().getLong("courseId");

        listView = (LoadingListView) rootView.findViewById(R.id.listview);

        // The adapter is built over this same list, which the response listener later clears or
        // appends to.
        comments = new ArrayList<>();
        adapter = new CourseCommentAdapter(getActivity(), comments);

        if (context3 == null) {
            context3 = MyApplication.getInstance().getApplication();
        }
        headerView = new LinearLayout(getActivity());
        // The first header reserves the full course header height above the rows.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context3.getResources().getDimensionPixelSize(R.dimen.course_max_header_height));
        headerView.setLayoutParams(layoutParams);
        listView.addHeaderView(headerView);

        // Second header row: a 10dip strip in the page background colour; onScrollChanged pins
        // this row (position 1) to the header's offset.
        dividerView = new View(getActivity());
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.size_10dip));
        dividerView.setLayoutParams(layoutParams);
        dividerView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        listView.addHeaderView(dividerView);

        listView.setAdapter(adapter);
        listView.setLoaderListener(new LoadingListView.LoadListener() {
            @Override
            public void onRetry() {
                request.retry();
            }

            @Override
            public void onLoadMore() {
                // The next page is asked for only after the current one has come back.
                if (requestData.pageNo == pageCount && request != null) {
                    // E.g. after page 1 returns, pageCount and pageNo are both 1, so this sets
                    // pageNo to 2; repeated calls while page 2 is out see 2 against 1 and send
                    // nothing.
                    requestData.pageNo = pageCount + 1;
                    request.doGetMore(requestData);
                }
            }
        });
        // List scrolls are relayed to the listener from setScrollListener; with none set they are
        // dropped.
        listView.setmOverScrollListener(new ScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount, scrollOffset);
                }
            }
        });

        // Page 1 of 10 comments; pageNo 1 against pageCount 0 keeps onLoadMore idle until this
        // first page returns.
        requestData = new GetCommentsData();
        requestData.id = courseId;
        requestData.pageNo = 1;
        requestData.pageSize = 10;
        requestData();

        return rootView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 202:
                // comments already holds every page received so far, so the whole list is handed
                // to the adapter again.
                adapter.setComments(comments);
                // arg1 0 means the last page has arrived, so the list stops offering more.
                if (msg.arg1 == 0) {
                    listView.setDataDone();
                }
                if (comments.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case 203:
                // On failure pageNo stays one ahead of pageCount, so onLoadMore sends nothing
                // further; onRetry's request.retry() is the remaining way on.
                listView.setLoadFail();
                // The toast is shown only while the fragment is attached to an activity and a
                // message text is present.
                if (getActivity() != null && msg.obj != null) {
                    ToastHelper.showToast(getActivity(), (String) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 请求数据，获取课程评价列表
     */
    private void requestData() {
        // The listener's requestData parameter shadows the field; it is the data this response
        // belongs to, and its pageNo tells the first page from later ones.
        request = ApiService.getInstance().getCourseComments(requestData,
                new BaseRequest.BaseResponseListener<GetCommentsData.CommentData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage,
                                           BaseResponse<GetCommentsData.CommentData> response) {
                        if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                            int pageNo = ((GetCommentsData) requestData).pageNo;
                            // Page 1 (or lower) replaces the list, so a reload does not duplicate
                            // rows; later pages append.
                            if (pageNo <= 1) {
                                comments.clear();
                            }
                            // With no data object serverPageCount stays 0, so arg1 becomes 0 and
                            // the list is marked done. E.g. pageNo 2 of 3 gives arg1 1; pageNo 3
                            // of 3 gives 0.
                            int serverPageCount = 0;
                            if (response.data != null) {
                                if (response.data.data != null) {
                                    for (Comment comment : response.data.data) {
                                        comments.add(comment);
                                    }
                                }
                                serverPageCount = response.data.pageCount;
                            }
                            pageCount = pageNo;
                            Message msg = handler.obtainMessage();
                            msg.what = 202;
                            // arg1 is 1 while the server has further pages.
                            msg.arg1 = pageNo < serverPageCount ? 1 : 0;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 203;
                            if (errorMessage != null && errorMessage.length() > 0) {
                                msg.obj = errorMessage;
                            } else {
                                // Without a server message the error text falls back to the
                                // load_course_error string.
                                if (context3 == null) {
                                    context3 = MyApplication.getInstance().getApplication();
                                }
                                msg.obj = context3.getResources().getString(R.string.load_course_error);
                            }
                            handler.sendMessage(msg);
                        }
                    }
                });
        addRequest(request);
    }

    /**
     * Called as the course header moves, with top as the header's offset. When shouldScrollHeader
     * holds, the divider row is placed at top so the rows follow the header; otherwise the spacer
     * row is placed at top and the activity's requests are cancelled.
     */
    @Override
    public void onScrollChanged(int top, int scrollY) {
        if (context3 == null) {
            context3 = MyApplication.getInstance().getApplication();
        }
        int height = (int) context3.getResources().getDimension(R.dimen.course_max_header_height);
        if (shouldScrollHeader(top, scrollY, height)) {
            int defaultHeight = (int) context3.getResources().getDimension(R.dimen.course_header_height);
            // Within 3px of the default header position (top near height minus defaultHeight) the
            // list moves only when its first visible row is among the first four, so a list
            // scrolled further keeps its place.
            if (Math.abs(height - (defaultHeight + top)) < 3) {
                if (listView.getFirstVisiblePosition() <= 3) {
                    listView.setSelectionFromTop(1, top);
                }
            } else {
                listView.setSelectionFromTop(1, top);
            }
        } else {
            if (getActivity() instanceof CourseActivity) {
                ((CourseActivity) getActivity()).cancelRequests();
            }
            listView.setSelectionFromTop(0, top);
        }
    }

    /**
     * This fragment's own onScroll ignores events; list scrolls are relayed by the listener set in
     * onCreateView.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                         int scrollState) {

    }

    /**
     * Measured height of the list content, cached between calls and remeasured in
     * shouldScrollHeader as more rows arrive.
     */
    private int listHeight;
    /**
     * Height left for the list below the status bar and top bar; 0 means not yet computed, and it
     * is computed only once.
     */
    private int threshold = 0;

    /**
     * True when the list content is tall enough to scroll under the header at offset top.
     */
    private boolean shouldScrollHeader(int top, int scrollY, int height) {
        if (context3 == null) {
            context3 = MyApplication.getInstance().getApplication();
        }
        if (threshold == 0) {
            // A second top bar height is subtracted unless scrollY is 8; whichever value the first
            // call produces is kept.
            threshold = CommonUtils.getScreenSizeFromApp()[1]
                    - CommonUtils.getStatusBarHeight(context3)
                    - (int) context3.getResources().getDimension(R.dimen.top_bar_height)
                    - (scrollY == 8 ? 0 : (int) context3.getResources().getDimension(R.dimen.top_bar_height));
        }
        // Remeasure while the list is short and more pages may still come, or while only the two
        // header rows have been measured.
        if ((listHeight < threshold && listView.ismHasMore()) || listHeight <= headerView.getHeight() + dividerView.getHeight()) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        if (listHeight == 0) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }

        int defaultHeight = (int) context3.getResources().getDimension(R.dimen.course_header_height);
        // E.g. threshold 1500, height 600, top 200 with top away from the default position: the
        // second clause needs listHeight above 900 and listHeight minus 900 at least 400, so
        // listHeight of 1300 or more.
        return listHeight + (int) context3.getResources().getDimension(R.dimen.scroll_bar_height) > threshold
                || (Math.abs(height - defaultHeight - top) >= 3 && listHeight > threshold - height && listHeight + height
                - threshold >= height - top);
    }

    // 滚动监听器
    private HeaderScrollListener scrollListener;
    private int scrollOffset;

    public void setScrollListener(HeaderScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Passed as the last argument of every forwarded onScroll.
     */
    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

}
