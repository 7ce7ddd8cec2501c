/*
 * Lists courses related to one course in a LoadingListView. A single ApiService request refills
 * the shared relatedCourses list with teacher recommendations and then machine recommendations,
 * each group preceded by a marker entry whose albumOrCourse is -11 or -12. The response listener
 * then posts a message code through a WeakHandler, and handleMessage updates the adapter, the
 * empty view and the load state. Two header views, a spacer of the full header height and a
 * divider, sit above the rows so they begin below a shared collapsible header. onScrollChanged
 * positions the list against that header's offset using shouldScrollHeader, list scrolls are
 * forwarded to an outside HeaderScrollListener, and cancelRequests resets paging and reloads.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.RelatedCourseAdapter;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.bean.CourseRelated.RelatedCourse;
import com.welrovex.jdxk.listener.ScrollListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCourseRelatedData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.LoadingListView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;

import java.util.ArrayList;

/**
 *<pre>
 * 课程相关Fragment
 * Name        : CourseRelatedFragment.
 * Description : 课程相关Fragment
 *</pre>
 */
public class CourseRelatedFragment extends BaseFragment implements MessageCallback, HeaderScrollListener {

    // 属性
    private long courseId;

    // 数据
    private int currentPage = 0; // 用来标记下一次拉去的页码
    /**
     * Increases by one on each successful response that yields rows; onLoadMore compares it with
     * currentPage.
     */
    private int pageCount = 0; // 当前总共多少页
    /**
     * Built with this fragment, which implements MessageCallback, to carry the codes 201 to 203
     * back to handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    // 控件
    private View rootView;
    private LoadingListView listView;
    private RelatedCourseAdapter adapter;
    /**
     * The same list instance is given to the adapter and is cleared and refilled in place by the
     * response listener and cancelRequests.
     */
    private ArrayList<RelatedCourse> relatedCourses;
    private LinearLayout headerView;
    private View dividerView;
    private LinearLayout emptyView;

    // 请求
    private BaseRequest request;
    private GetCourseRelatedData requestData;
    private Context context3;

    public CourseRelatedFragment() {

    }

    /**
     * @return CourseRelatedFragment
     */
    public static CourseRelatedFragment newInstance(long courseId) {
        CourseRelatedFragment fragment = new CourseRelatedFragment();
        Bundle args = new Bundle();
        args.putLong("courseId", courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPageName() {
        return "课程详情_课程相关页";
    }

    /**
     * The adapter is created in onCreateView, which the lifecycle runs before onResume, so the
     * refresh finds it set.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Rows are refreshed when the page is shown again, so changes made meanwhile show.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept for resource lookups, including the header height in onCreateView, which runs after
        // attach.
        this.context3 = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 获取根布局View
        rootView = inflater.inflate(R.layout.fragment_teacher_album, null);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);

        courseId = getArguments().getLong("courseId");

        // 获取ListView
        listView = (LoadingListView) rootView.findViewById(R.id.listview);

        relatedCourses = new ArrayList<>();
        adapter = new RelatedCourseAdapter(getActivity(), relatedCourses);

        headerView = new LinearLayout(getActivity());
        // The spacer has the full header height so the first row starts below the header.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context3.getResources().getDimensionPixelSize(R.dimen.course_max_header_height));
        headerView.setLayoutParams(layoutParams);
        listView.addHeaderView(headerView);

        dividerView = new View(getActivity());
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.size_10dip));
        dividerView.setLayoutParams(layoutParams);
        dividerView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        listView.addHeaderView(dividerView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra("courseId", relatedCourses.get(position).id);
                intent.putExtra("pvid", relatedCourses.get(position).pvid);
                startActivity(intent);
            }
        });
        // onRetry uses the request that requestData() creates at the end of onCreateView.
        listView.setLoaderListener(new LoadingListView.LoadListener() {
            @Override
            public void onRetry() {
                request.retry();
            }

            // Loads more only when currentPage equals pageCount - 1, then advances currentPage so
            // each page is requested once. Example: after the first response pageCount is 1 and
            // currentPage 0, so one load fires and currentPage becomes 1; later calls do nothing
            // until pageCount reaches 2.
            @Override
            public void onLoadMore() {
                // 判断是否有权限获取后续页
                if (currentPage == pageCount - 1 && request != null) {
                    currentPage = pageCount;
                    request.doGetMore(requestData);
                }
            }
        });
        // List scrolls are passed on together with the stored scrollOffset.
        listView.setmOverScrollListener(new ScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount, scrollOffset);
				}
			}
		});

        // requestData must be filled before requestData() builds the request from it.
        requestData = new GetCourseRelatedData();
        requestData.courseId = courseId;
        requestData();

        return rootView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Hides the empty view, rebinds the list and ends the loading state.
            case 201:
                emptyView.setVisibility(View.GONE);
                adapter.setCourses(relatedCourses);
                adapter.notifyDataSetChanged();
                listView.setDataDone();
                break;
            // Sent after every successful response; the empty view shows only when no rows
            // arrived.
            case 202:
                listView.setDataDone();
                adapter.setCourses(relatedCourses);
                adapter.notifyDataSetChanged();
                if (relatedCourses == null || relatedCourses.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            // Sent on error; the list switches to its failure state, from which onRetry re-sends
            // the request.
            case 203:
                listView.setLoadFail();
                handler.obtainMessage().what = 204;
                break;
            default:
                break;
        }
    }

    /**
     * 请求数据，获取相关课程列表
     */
    private void requestData() {
        request = ApiService.getInstance().getCourseRelated(requestData,
                new BaseRequest.BaseResponseListener<GetCourseRelatedData.RelatedCourseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage,
                                           BaseResponse<GetCourseRelatedData.RelatedCourseData> response) {
                        // The list is cleared first, so each response replaces the rows instead of
                        // appending to them.
                        if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                            relatedCourses.clear();
                            if (response.data != null && response.data.courseRelatedResult != null) {
                                if (response.data.courseRelatedResult.teacherRecommendCourses != null
                                        && response.data.courseRelatedResult.teacherRecommendCourses.length > 0) {
                                    RelatedCourse[] courses = response.data.courseRelatedResult.teacherRecommendCourses;
                                    // Marker entry with only albumOrCourse set, placed ahead of
                                    // the teacher group; -12 marks the machine group below.
                                    RelatedCourse tcourse = new RelatedCourse();
                                    tcourse.albumOrCourse = -11;
                                    relatedCourses.add(tcourse);
                                    for (RelatedCourse course : courses) {
                                        relatedCourses.add(course);
                                    }
                                }
                                if (response.data.courseRelatedResult.machineRecommendCourses != null
                                        && response.data.courseRelatedResult.machineRecommendCourses.length > 0) {
                                    RelatedCourse[] courses = response.data.courseRelatedResult.machineRecommendCourses;
                                    RelatedCourse tcourse = new RelatedCourse();
                                    tcourse.albumOrCourse = -12;
                                    relatedCourses.add(tcourse);
                                    for (RelatedCourse course : courses) {
                                        relatedCourses.add(course);
                                    }
                                }
                            }
                            // Counts a page only when the response produced rows, so an empty
                            // result leaves onLoadMore idle.
                            if (relatedCourses.size() > 0) {
                                pageCount += 1;
                            }
                            handler.sendEmptyMessage(202);
                        } else {
                            // The message carries the server's text, or the load_course_error
                            // string when that text is empty.
                            Message msg = handler.obtainMessage();
                            msg.what = 203;
                            if (errorMessage != null && errorMessage.length() > 0) {
                                msg.obj = errorMessage;
                            } else {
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
     * Resets paging, empties the list and asks for data again: doGetMore on the existing request,
     * or a new request if none exists. Before onCreateView the adapter is null and nothing
     * happens.
     */
    public void cancelRequests() {
        currentPage = 0;
        pageCount = 0;
        if (adapter != null && relatedCourses != null) {
            relatedCourses.clear();
            adapter.setCourses(relatedCourses);
            if (request != null) {
                request.doGetMore(requestData);
            } else {
                requestData();
            }
        }
    }

    /**
     * Only redraws the rows.
     */
    public void cancelTasks() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the list can move the header, position 1, the divider after the spacer, is placed top
     * px from the list top. At the default header offset, within 3 px, this happens only while the
     * first visible row is 3 or less, so a list scrolled further down isn't pulled back. Otherwise
     * a CourseActivity host is told to cancelRequests and the spacer is aligned at top.
     */
    @Override
    public void onScrollChanged(int top, int scrollY) {
        if (context3 == null) {
            context3 = MyApplication.getInstance().getApplication();
        }
        int height = (int) context3.getResources().getDimension(R.dimen.course_max_header_height);
        if (shouldScrollHeader(top, scrollY, height)) {
            int defaultHeight = (int) context3.getResources().getDimension(R.dimen.course_header_height);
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

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                         int scrollState) {

    }

    private int listHeight;
    private int threshold = 0;

    private boolean shouldScrollHeader(int top, int scrollY, int height) {

        if (context3 == null) {
            context3 = MyApplication.getInstance().getApplication();
        }
        // Computed once: screen height minus the status bar and top_bar_height, minus a second
        // top_bar_height unless scrollY is 8.
        if (threshold == 0) {
            threshold = CommonUtils.getScreenSizeFromApp()[1]
                    - CommonUtils.getStatusBarHeight(context3)
                    - (int) context3.getResources().getDimension(R.dimen.top_bar_height)
                    - (scrollY == 8 ? 0 : (int) context3.getResources().getDimension(R.dimen.top_bar_height));
        }
        // The content height is measured again while it is below threshold and more can load, or
        // while it covers no more than the two header views; after that the cached value is used.
        if ((listHeight < threshold && listView.ismHasMore()) || listHeight <= headerView.getHeight() + dividerView.getHeight()) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        if (listHeight == 0) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }

        int defaultHeight = (int) context3.getResources().getDimension(R.dimen.course_header_height);
        // Same test as the description page, using list height. Example: threshold 1400,
        // listHeight 1000, scroll bar 10, height 300, default 150, top 100. Then 1010 ≤ 1400 fails
        // the first part; |300 - 150 - 100| = 50 ≥ 3 holds, but 1000 > 1100 fails, so the result
        // is false.
        return listHeight + (int) context3.getResources().getDimension(R.dimen.scroll_bar_height) > threshold
                || (Math.abs(height - defaultHeight - top) >= 3 && listHeight > threshold - height && listHeight + height
                - threshold >= height - top);
    }

    // 滚动监听器
    private HeaderScrollListener scrollListener;
    /**
     * Set by the host and passed as the last argument of forwarded onScroll calls.
     */
    private int scrollOffset;

    public void setScrollListener(HeaderScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

}
