/*
 * Shows a paged list of courses recommended for one course, inside a list that scrolls in step
 * with a tab pager. onCreateView reads the course id from the arguments, builds the list with two
 * header views and sends the first request. Each successful response appends to the shared courses
 * list, moves the page number kept in recommendData forward and posts 201 to the handler, which
 * rebinds the adapter on the main thread; failures post 203. onTabScroll uses shouldScrollToHeader
 * to decide whether the list is tall enough to keep the header in place, and positions the list to
 * match.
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
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.adapter.CourseListAdapter;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.handler.FragmentHandler;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetCourseRecommendData;
import com.welrovex.jdxk.utils.NetworkUtil;
import com.welrovex.jdxk.widget.LoadingListView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.TabScrollListener;

import java.util.ArrayList;
import java.util.List;

public class CourseAboutFragment extends BaseFragment implements MessageCallback, TabScrollListener{
    private View rootView;
    private LoadingListView listView;
    private CourseListAdapter courseAdapter;
    /**
     * The one list shared with courseAdapter. It is created in onCreateView and afterwards only
     * cleared or appended to, so the adapter and the request callback work on the same instance.
     */
    ArrayList<Course> courses;
    private LinearLayout headerView;
    private View footerView;

    private long courseId;
    BaseRequest request;
    /**
     * Next page to ask for. It is 0 until the first successful load, so pageNo > 0 means at least
     * one page has arrived.
     */
    int pageNo = 0;
    int pageOffset = 0;
    Context context;
    GetCourseRecommendData recommendData;
    private LinearLayout emptyView;
    TabScrollListener scrollListener;

    /**
     * FragmentHandler passes messages to handleMessage, so network callbacks change the UI by
     * posting a message code instead of touching views directly.
     */
    Handler handler = new FragmentHandler(this);


    /**
     * The course id is stored in the arguments Bundle, and onCreateView reads it back under the
     * same "courseId" key, so the fragment must be built through this method.
     */
    public static CourseAboutFragment newInstance(long courseId) {
        CourseAboutFragment fragment = new CourseAboutFragment();
        Bundle args = new Bundle();
        args.putLong("courseId",courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPageName() {
        return "课程详情_课程相关页";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows each time the fragment resumes; the data list itself is not reloaded.
        courseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the adapter's countdown timers together with the view, because its rows no
        // longer exist after this point.
        courseAdapter.cancelCountDownTimers();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            courseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // 201 means a page was loaded: hide the empty view and rebind. 202 means loading finished:
        // show the empty view only when there are no courses. 203 means the request failed: mark
        // the list as failed.
        switch (msg.what) {
            case 201:
                emptyView.setVisibility(View.GONE);
                courseAdapter.setCourses(courses);
                courseAdapter.notifyDataSetChanged();
                listView.setDataDone();
                break;
            case 202:
                listView.setDataDone();
                courseAdapter.notifyDataSetChanged();
                // For example, with 0 courses the empty view becomes visible, and with 3 it is
                // hidden.
                if (courses == null || courses.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case 203:
                listView.setLoadFail();
                handler.obtainMessage().what = 204;
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_teacher_album, null);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        Bundle bundle = getArguments();
        courseId = bundle.getLong("courseId");

        listView = (LoadingListView) rootView.findViewById(R.id.listview);
        courses = new ArrayList<Course>();
        courseAdapter = new CourseListAdapter(getActivity(), courses, -1L, -3);

        // A blank header course_max_header_height tall, so the first course row starts below that
        // much empty space.
        headerView = new LinearLayout(getActivity());
        AbsListView.LayoutParams headLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.course_max_header_height));
        headerView.setLayoutParams(headLayoutParams);
        listView.addHeaderView(headerView);

        // An 8dip strip in the page background colour. It is added as the second header, which
        // makes the header count two.
        footerView = new View(getActivity());
        AbsListView.LayoutParams footLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.size_8dip));
        footerView.setLayoutParams(footLayoutParams);
        footerView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        listView.addHeaderView(footerView);

        listView.setAdapter(courseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the two headers so that list positions map to indexes in courses;
                // tapping position 2 opens courses index 0. A null item launches nothing.
                Course course = (Course) courseAdapter.getItem(position - listView.getHeaderViewsCount());
                if (course == null)
                    return;
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra("courseId", course.id);
                intent.putExtra("courseType", course.type);
                intent.putExtra("offline",0);
                CourseActivity.launchMe(intent);
            }
        });
        // Pull-to-refresh restarts from page 0 through resetList. Reaching the end of the list
        // asks for the next page with the paging state already stored in recommendData.
        listView.setLoaderListener(new LoadingListView.LoaderListener() {
            @Override
            public void onRefresh() {
                resetList();
            }

            @Override
            public void onLoad() {
                requestData();
            }
        });
        listView.setmOverScrollListener(new LoadingListView.OverScrollListener() {
            @Override
            public void OnListViewOverScroll(int deltaY) {
                // Only after every page is in (no more to load) and at least one page was loaded
                // does a downward overscroll stretch the footer label. It moves half the distance,
                // capped at 150: deltaY 120 gives 60, and deltaY 400 gives 150.
                if (!listView.ismHasMore() && pageNo > 0 && deltaY > 0) {
                    if (Math.abs(deltaY)/2 > 150)
                        listView.updateFooterLabel(150);
                    else
                        listView.updateFooterLabel(deltaY/2);
                }
            }
        });
        // recommendData is reused for every page. Its pageNo and courseOffset carry the paging
        // state from one request to the next.
        recommendData = new GetCourseRecommendData();
        recommendData.courseId = courseId;
        requestData();
        return rootView;
    }

    private void requestData() {
        request = RequestManager.getInstance().sendRequest(recommendData, new BaseRequest.ResponseCallback<List<Course>>() {
            @Override
            public void onSuccess(String requestMethod, List<Course> result, int httpCode) {
                // Requires a non-null result and HTTP 200. The courses appended are taken from
                // recommendData.getCourses(), not from result.
                if (result != null && httpCode == 200) {
                    courses.addAll(recommendData.getCourses());
                    // Advances the page stored in the request object; after page 0 loads, the next
                    // request asks for page 1.
                    pageNo = recommendData.pageNo + 1;
                    recommendData.pageNo = pageNo;
                    pageOffset = recommendData.courseOffset;
                    recommendData.courseOffset = pageOffset;

                    // hasMore of 1 or more keeps load-more enabled. Otherwise load-more is turned
                    // off and the footer is hidden.
                    if (recommendData.hasMore >= 1) {
                        listView.ismHasMore(true);
                    } else {
                        listView.ismHasMore(false);
                        listView.hideFooterView();
                    }
                    handler.sendEmptyMessage(201);
                } else {
                    handler.sendEmptyMessage(203);
                }
            }

            @Override
            public void onFailure(String requestMethod, String errMsg, int statusCode) {
                handler.sendEmptyMessage(203);
            }
        });
    }

    /**
     * Resets paging to 0 and empties courses in place, keeping the adapter's reference valid, then
     * requests page 0. Nothing happens if the adapter or list has not been created yet.
     */
    public void resetList() {
        pageNo = 0;
        pageOffset = 0;
        if (courseAdapter != null && courses != null) {
            courses.clear();
            courseAdapter.setCourses(courses);
            recommendData.pageNo = pageNo;
            recommendData.courseOffset = pageOffset;
            requestData();
        }
    }

    public void refreshAdapter() {
        if (courseAdapter != null) {
            courseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabScroll(int num, int margin) {
        if (context == null) {
            context = MyApplication.getInstance().getApplicationContext();
        }
        // headerHeight is the full header height. num is used as the top offset when a row is
        // selected.
        int headerHeight = (int) context.getResources().getDimension(R.dimen.course_max_header_height);
        if (shouldScrollToHeader(num, margin, headerHeight)) {
            // Checks whether headerHeight equals course_header_height + num within 3px. For
            // example, 300, 200 and 100 give a difference of 0, so the list is moved only if its
            // first visible position is 3 or less.
            if (Math.abs(headerHeight - ((int) context.getResources().getDimension(R.dimen.course_header_height) + num)) < 3) {
                if (listView.getFirstVisiblePosition() <= 3) {
                    // Position 2 is the first course row, after the blank header and the strip.
                    listView.setSelectionFromTop(2, num);
                }
            } else {
                listView.setSelectionFromTop(2, num);
            }
        } else {
            // When the list is too short, the activity header is reset and the list goes back to
            // its top row.
            if (getActivity() instanceof CourseActivity) {
                ((CourseActivity) getActivity()).resetHeader();
            }
            listView.setSelectionFromTop(0, num);
        }
    }

    /**
     * scrollDistance caches the measured list height. scrollThreshold caches the visible height,
     * where 0 means it has not been computed yet.
     */
    private int scrollDistance;
    private int scrollThreshold = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int state) {
    }

    private boolean shouldScrollToHeader(int num,int margin,int headerHeight) {
        if (context == null) {
            context = MyApplication.getInstance().getApplicationContext();
        }
        if (scrollThreshold == 0) {
            // Screen height minus the status bar and one top bar, minus a second top bar unless
            // margin equals View.GONE. For example, 1920 - 60 - 150 - 150 = 1560.
            scrollThreshold = NetworkUtil.getScreenSize()[1]
                    - NetworkUtil.getStatusBarHeight(getActivity())
                    - (int) context.getResources().getDimension(R.dimen.top_bar_height)
                    - (margin == View.GONE ? 0 : (int) getResources().getDimension(R.dimen.top_bar_height));
        }

        /**列表高度小于可显示高度且还有更多，或不超过头部高度时，重新计算列表高度*/
        if ((scrollDistance < scrollThreshold && listView.ismHasMore()) || scrollDistance <= headerView.getHeight() + footerView.getHeight()) {
            scrollDistance = NetworkUtil.getListHeight(listView);

        }
        /**列表高度仍为0时再计算一次*/
        if (scrollDistance == 0) {
            scrollDistance = NetworkUtil.getListHeight(listView);
        }

        int headerOffset = (int) context.getResources().getDimension(R.dimen.course_header_height);
        // True when the list plus the scroll bar is taller than the threshold, or when the second
        // test passes. Example with threshold 1560, headerHeight 300, headerOffset 200 and num 50:
        // the offset check |300-200-50| = 50 ≥ 3 passes, and 1400 > 1260 passes, but 1400 + 300 -
        // 1560 = 140 < 250, so a list of 1400 gives false.
        return scrollDistance + (int) context.getResources().getDimension(R.dimen.scroll_bar_height) > scrollThreshold
                || (Math.abs(headerHeight - headerOffset - num) >= 3
                    && scrollDistance > scrollThreshold - headerHeight
                    && scrollDistance + headerHeight - scrollThreshold >= headerHeight - num);
    }

    public void setScrollListener(TabScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
