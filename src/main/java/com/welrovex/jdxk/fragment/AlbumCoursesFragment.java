/*
 * Shows the course list of one album inside a scrolling-tab page. onCreateView builds the list
 * with a spacer header, a divider and a sort/choose header, then loadAlbumDetail fetches the album
 * and its courses through ApiService. Results reach the handler as MSG_CONTENT_LOADED or
 * MSG_LOAD_FAILED. The content callbacks (onContentReset, onContentRefresh, onPageShow) redraw the
 * header through updateHeaderViews and rebind courses to the adapter. The full response list is
 * kept in allCourses, and the range picker pages it into courses locally, 20 at a time.
 * onScrollChanged keeps the list aligned with the host activity's collapsing header, and when
 * hosted by AlbumActivity the fragment reports the loaded album back to it.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CourseListAdapter;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.ChooseSortPopup;
import com.welrovex.jdxk.widget.viewpager.tabscroll.ScrollTabHolderFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 系列课/课单课程列表fragment
 */
public class AlbumCoursesFragment extends ScrollTabHolderFragment {

    /**
     * Album to show; read from the arguments that newInstance set.
     */
    private long albumId;
    /**
     * Latest album from the server or from setAlbum; it is null until one arrives, and every
     * header update checks for that.
     */
    private Album album;
    private CourseListAdapter adapter;
    /**
     * List shown by the adapter: it is handed to CourseListAdapter in onCreateView and is also the
     * index base for item clicks.
     */
    private ArrayList<Course> courses;
    private LinearLayout chooseLayout, sortLayout, albumStatusLayout, priceDescLayout;
    private TextView sortTextView, courseCountView, updateTimeView, priceDesc;
    private ImageView sortIcon, choosePopupIcon;
    /**
     * Most recent album-detail request. loadAlbumDetail cancels the previous one before replacing
     * it, and onRetry and refreshCourseList reuse it, so both need onCreateView to have run.
     */
    private BaseRequest request;
    /**
     * Reused request parameters. Its id works as a paging cursor: -1 before the first page, then
     * the orderId of the last course loaded.
     */
    private GetAlbumDetailData requestData;
    /**
     * Whole course list of the last successful response, kept so loadCoursePage can slice it
     * without another request.
     */
    private ArrayList<Course> allCourses;
    /**
     * Start of the next slice in allCourses; it moves to the slice end after each local page.
     */
    private int startIndex;
    //排序
    private boolean sortReversed;
    /**
     * Spacer header at list position 0.
     */
    private View headerView;
    private View footerDivider, subscribeFooter;
    /**
     * Visible content height (screen minus status bar minus top bar), computed once by
     * isHeaderScrollable while it is still 0; not the same value as the local of the same name in
     * onScrollChanged.
     */
    private int contentHeight = 0;
    private Context context;
    private TextView subscribeText;
    private String subscribeDesc1;
    private String subscribeDesc2;
    private View headerDivider;
    /**
     * Cached measured height of the list content; it is re-measured only in the cases that
     * isHeaderScrollable checks.
     */
    private int listHeight;
    /**
     * Passed from the arguments through to CourseListAdapter.
     */
    private int type;

    /**
     * Stores the id and type in the fragment arguments so they survive recreation; onCreateView
     * reads them back under the same keys.
     */
    public static AlbumCoursesFragment newInstance(long albumId,int type) {
        AlbumCoursesFragment f = new AlbumCoursesFragment();
        Bundle args = new Bundle();
        args.putLong("albumId", albumId);
        args.putInt("type",type);
        f.setArguments(args);
        return f;
    }

    /**
     * Syncs the list chrome with album. It hides course actions once the album is bought and adds
     * or removes the subscription footer. Only when hosted by AlbumActivity does it fill the price
     * note and status row and report the album back. It uses the application context when none was
     * attached.
     */
    private void updateHeaderViews() {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        if (album != null && album.hasBought) {
            adapter.setHideActions(true);
        }

        // Footers are removed before being added back, so repeated calls do not stack duplicates.
        // Re-adding them in this order keeps the subscription note above the divider and the
        // load-more footer last.
        if (album != null && album.type == 2) { //订阅系列课
            listView.removeFooterView(subscribeFooter);
            listView.removeFooterView(footerDivider);
            listView.removeFooterView(loadMoreFooter);
            listView.addFooterView(subscribeFooter);
            listView.addFooterView(footerDivider);
            listView.addFooterView(loadMoreFooter);

            adapter.setSuggestMode(true);
        } else {
            listView.removeFooterView(subscribeFooter);
            adapter.setSuggestMode(false);
        }

        if (getActivity() instanceof AlbumActivity) {
            AlbumActivity activity = (AlbumActivity) getActivity();
            if (album != null) {
                // Partly bought: the note shows how many courses are owned, and the divider
                // collapses to zero height so the note takes its place. For example,
                // hasBoughtCount 3 with hasBought false shows the note.
                if (album.hasBoughtCount > 0 && !album.hasBought) { //部分购买过价格
                    priceDescLayout.setVisibility(View.VISIBLE);
                    AbsListView.LayoutParams headerDividerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,0);
                    headerDivider.setLayoutParams(headerDividerParams);
                    headerDivider.setVisibility(View.GONE);
                    priceDesc.setText("你已经购买该系列课程中" + album.hasBoughtCount + "节课，已购课程无需再次付费");
                } else {
                    priceDescLayout.setVisibility(View.GONE);
                    AbsListView.LayoutParams headerDividerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size_8dip));
                    headerDivider.setLayoutParams(headerDividerParams);
                    headerDivider.setVisibility(View.VISIBLE);
                }

                if (album.type == 2) { // 订阅系列课
                    albumStatusLayout.setVisibility(View.VISIBLE);
                    courseCountView.setText(album.updateFrequence);
                    // newCourseTime is read by Date as epoch milliseconds and shown as
                    // year-month-day only.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date d = new Date(album.newCourseTime);
                    updateTimeView.setText("最近更新 " + sdf.format(d));

                    // Builds the footer text from two resource strings placed around the planned
                    // course count and the update frequency.
                    subscribeText.setText(subscribeDesc1 + album.planCourseCount + "课," + album.updateFrequence + "." + subscribeDesc2);
                    subscribeFooter.setVisibility(View.VISIBLE);
                } else if (album.courseCount > 0) {
                    updateTimeView.setText("");
                    albumStatusLayout.setVisibility(View.VISIBLE);
                    courseCountView.setText("共" + album.courseCount + "节课");
                } else {
                    albumStatusLayout.setVisibility(View.GONE);
                }

                activity.onAlbumLoaded(album);
            } else {
                // No album yet, but the activity's loading state is still cleared.
                activity.hideLoading();
            }
        }

    }

    /**
     * Before onCreateView the adapter is null, so the album is only stored and the header is drawn
     * by a later content callback.
     */
    public void setAlbum(Album album) {
        this.album = album;
        if (adapter != null) {
            updateHeaderViews();
        }
    }

    @Override
    public String getPageName() {
        return "课单详情_课程列表页";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on every resume so they reflect the current course state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter's countdown timers together with the views they update.
        adapter.cancelCountDownTimers();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws the rows each time the fragment becomes visible again.
        if (!hidden) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context activity) {
        // Kept so resource lookups work; the other methods fall back to the application context
        // when this has not run.
        super.onAttach(activity);
        if (activity != null) {
            context = activity;
        }
    }

    /**
     * Marks the album and every loaded course as bought, hides the course actions and restores the
     * normal divider. Each step checks for null, so it can be called before the views exist.
     */
    public void onAlbumBought() {
        if (album != null) {
            album.hasBought = true;
        }
        if (courses != null) {
            for (int i = 0; i < courses.size(); i++) {
                courses.get(i).hasBought = true;
            }
        }
        if (adapter != null) {
            adapter.setHideActions(true);
            adapter.setCourses(courses);
            adapter.notifyDataSetChanged();
        }
        if (headerDivider != null && priceDescLayout != null) {
            if (context == null) {
                context = MyApplication.getInstance().getApplication();
            }
            priceDescLayout.setVisibility(View.GONE);
            if (context != null) {
                AbsListView.LayoutParams headerDividerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size_8dip));
                headerDivider.setLayoutParams(headerDividerParams);
            }
            headerDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the list must exist before headers are added, and headers go in before
        // setAdapter, which older ListView versions require. The request is sent last, once the
        // adapter can receive results.
        rootView = inflater.inflate(R.layout.fragment_album_course, null);
        subscribeDesc1 = getActivity().getResources().getString(R.string.album_subscribe_desc1);
        subscribeDesc2 = getActivity().getResources().getString(R.string.album_subscribe_desc2);
        albumId = getArguments().getLong("albumId");
        type = getArguments().getInt("type");
        setupListView();

        initHeaderViews();

        setupTabHolder();

        courses = new ArrayList<Course>();

        adapter = new CourseListAdapter(getActivity(), courses, -1L, type);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (courses != null) {
                    // ListView's header wrapper reports id -1 for header and footer rows, so this
                    // range check drops them; the id is then used as an index into courses.
                    if (id >= 0 && id <= courses.size() - 1) {
                        MobclickAgent.onEvent(getActivity(), "Album_course");
                        Intent intent = new Intent(getActivity(), CourseActivity.class);
                        intent.putExtra("course", (Serializable) courses.get((int) id));
                        intent.putExtra("courseId", courses.get((int) id).id);
                        startActivity(intent);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (headerScrollListener != null) {
                    // Passes the scroll to the shared header listener together with this tab's
                    // position.
                    headerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getPosition());
                }
                // Loads more only when the last row is visible, more pages exist, nothing is
                // loading, and the latest page is the current one. For example, pageCount 2 needs
                // currentPage 1.
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !loading) {
                    if (currentPage == pageCount - 1) {
                        onLoadMore();
                    }
                }
            }
        });

        // Initial request: a page size of 20 and cursor -1 for the first page.
        requestData = new GetAlbumDetailData();
        requestData.albumId = albumId;
        requestData.pageSize = 20;
        requestData.id = -1;
        loadAlbumDetail();
        return rootView;
    }

    /**
     * Adds three headers in this order: the spacer at position 0, the divider at 1 and the
     * sort/choose header at 2. onScrollChanged relies on this order when it selects position 0 or
     * 1.
     */
    private void initHeaderViews() {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }

        // This header is an empty spacer, initially max_header_height tall, reserving room for the
        // activity's header. onScrollChanged resizes it.
        headerView = new LinearLayout(getActivity());
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.max_header_height));
        headerView.setLayoutParams(headerParams);
        listView.addHeaderView(headerView);

        headerDivider = new View(getActivity());
        AbsListView.LayoutParams headerDividerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size_8dip));
        headerDivider.setLayoutParams(headerDividerParams);
        headerDivider.setBackgroundColor(context.getResources().getColor(R.color.page_bg_color));
        listView.addHeaderView(headerDivider);

        // Inflated with the list as parent but not attached, so the list's layout params apply.
        View albumListHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_album_course_list, listView, false);
        priceDescLayout = (LinearLayout) albumListHeader.findViewById(R.id.price_desc_layout);
        priceDesc = (TextView) albumListHeader.findViewById(R.id.price_desc);
        priceDescLayout.setVisibility(View.GONE);

        courseCountView = (TextView) albumListHeader.findViewById(R.id.course_count);
        sortTextView = (TextView) albumListHeader.findViewById(R.id.hacl_tv_choose_sort);
        choosePopupIcon = (ImageView) albumListHeader.findViewById(R.id.hacl_iv_choose_popup);
        sortIcon = (ImageView) albumListHeader.findViewById(R.id.hacl_iv_choose_sort);
        chooseLayout = (LinearLayout) albumListHeader.findViewById(R.id.hacl_tv_choose);
        chooseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoosePopup();
            }
        });
        sortLayout = (LinearLayout) albumListHeader.findViewById(R.id.hacl_tv_sort);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        });
        albumStatusLayout = (LinearLayout) albumListHeader.findViewById(R.id.album_status);
        albumStatusLayout.setVisibility(View.GONE);
        updateTimeView = (TextView) albumListHeader.findViewById(R.id.update_time);
        listView.addHeaderView(albumListHeader);

        // Built here, but added as a footer only by updateHeaderViews, and only for type 2 albums.
        subscribeFooter = LayoutInflater.from(getActivity()).inflate(R.layout.footer_album_subscribe, null);
        subscribeText = (TextView) subscribeFooter.findViewById(R.id.subscribe_text);
        AbsListView.LayoutParams subFooterParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        subscribeFooter.setLayoutParams(subFooterParam);

        // Footer gap in the page background color, sized by compoent_layout_margin.
        footerDivider = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.compoent_layout_margin));
        footerDivider.setLayoutParams(params);
        footerDivider.setBackgroundColor(context.getResources().getColor(R.color.page_bg_color));
        listView.addFooterView(footerDivider);
    }

    /**
     * Flips the order flag and swaps the icon: blue for reversed, gray for the original order.
     * loadCoursePage reads the flag, so later slices keep the reversed order.
     */
    private void toggleSortOrder() {
        sortReversed = !sortReversed;

        courses.clear();
        List<Course> reverseList = adapter.getCourses();
        Collections.reverse(reverseList);
        courses.addAll(reverseList);

        if (sortReversed) {
            sortIcon.setImageResource(R.drawable.choose_sort_blue);
        } else {
            sortIcon.setImageResource(R.drawable.choose_sort_gray);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the range picker. It needs album to be loaded, because the ranges come from
     * album.courseCount.
     */
    private void showChoosePopup() {
        final ChooseSortPopup popup = ChooseSortPopup.getInstance(getActivity());
        PopupWindow popupWindow = popup.popupWindow;
        popup.buildPageRanges(album.courseCount);
        popup.setListener(new ChooseSortPopup.OnSortListener() {
            @Override
            public void onItemSelected(int index) {
                ChooseSortPopup.PageRange popupRangeItem = popup.adapter.getItem(index);
                if (popupRangeItem != null) {
                    courses.clear();
                    // Range starts are 1-based while loadCoursePage takes a list index, hence the
                    // minus one. For example, a range starting at 21 loads allCourses from index
                    // 20 up to 40.
                    loadCoursePage(popupRangeItem.start - 1);
                }
            }

            @Override
            public void onDismissed() {
                // Dismissal undoes the disabled look that was set when the popup was shown.
                sortLayout.setEnabled(true);
                sortTextView.setTextColor(Color.parseColor("#333333"));
                choosePopupIcon.setImageResource(R.drawable.choose__popup_gray);
            }
        });
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(albumStatusLayout, 0, 0);
            // While the popup is open, the sort toggle is disabled and grayed out.
            sortLayout.setEnabled(false);
            sortTextView.setTextColor(Color.parseColor("#cccccc"));
            choosePopupIcon.setImageResource(R.drawable.choose__popup_blue);
        }
    }

    /**
     * Cancels any earlier request and sends a new one built from requestData.
     */
    private void loadAlbumDetail() {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }

        // Cursor 0 is turned into -1, the value used for the first page.
        if (requestData.id == 0) {
            requestData.id = -1;
        }
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getAlbumDetail(requestData, new BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<GetAlbumDetailData.AlbumDetailData> response) {
                // Drops responses whose request cursor no longer matches the current one, for
                // example an older page that arrives after a refresh.
                if (((GetAlbumDetailData) requestData).id == AlbumCoursesFragment.this.requestData.id) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        if (response.data != null) {
                            album = response.data.album;
                            allCourses = new ArrayList<Course>(Arrays.asList(album.courseList));
                            courses.addAll(allCourses);
                        }
                        if (courses != null && courses.size() > 0) {
                            // Advances the cursor to the last course's orderId and counts one more
                            // page.
                            AlbumCoursesFragment.this.requestData.id = courses.get(courses.size() - 1).orderId;
                            AlbumCoursesFragment.this.pageCount++;
                        }
                        // Both branches post MSG_CONTENT_LOADED, so an empty album is also handled
                        // as loaded content.
                        if (allCourses != null && allCourses.size() > 0) {
                            handler.sendEmptyMessage(MSG_CONTENT_LOADED);
                        } else {
                            handler.sendEmptyMessage(MSG_CONTENT_LOADED);
                        }
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_LOAD_FAILED;
                        if (errorMsg != null && errorMsg.length() > 0) {
                            msg.obj = errorMsg;
                        } else {
                            // Uses the default error string when the server sends none;
                            // handleMessage replaces it with the network message when there is no
                            // network.
                            msg.obj = context.getResources().getString(R.string.load_course_error);
                        }
                        handler.sendMessage(msg);
                    }
                }
            }
        });
        addRequest(request);
    }

    /**
     * Serves a 20-course slice of allCourses without a network call. For example, with 45 courses
     * and pageStart 40, endIndex 60 is clamped to 45 and courses 40 to 44 are appended. startIndex
     * then becomes 45, and pageCount and currentPage each advance by one.
     */
    private void loadCoursePage(int pageStart) {
        startIndex = pageStart;
        if (allCourses != null && allCourses.size() > 0) {
            int endIndex = startIndex + 20;
            if (endIndex > allCourses.size()) {
                endIndex = allCourses.size();
            }
            AppLogger.log("???===="+startIndex+"==="+endIndex);
            List<Course> list = allCourses.subList(startIndex, endIndex);
            // An empty slice, where the start equals the size, only posts MSG_CONTENT_LOADED and
            // leaves the cursor and the page counters unchanged.
            if (list != null && list.size() > 0 && startIndex != allCourses.size()) {
                requestData.id = list.get(list.size() - 1).orderId;
            } else {
                handler.sendEmptyMessage(MSG_CONTENT_LOADED);
                return;
            }
            startIndex = endIndex;
            AlbumCoursesFragment.this.pageCount++;
            currentPage = pageCount - 1;
            courses.addAll(list);
            // In reversed order, the whole list is reversed after appending, not only the new
            // slice.
            if (sortReversed) {
                Collections.reverse(courses);
            }

            handler.sendEmptyMessage(MSG_CONTENT_LOADED);
        } else {
            handler.sendEmptyMessage(MSG_CONTENT_LOADED);
        }
    }

    /**
     * Clears the list, rewinds paging to the first page and re-sends the stored request with
     * cursor -1. It needs the request created by loadAlbumDetail.
     */
    public void refreshCourseList() {
        courses.clear();
        adapter.setCourses(courses);
        requestData.id = -1;
        pageCount = 0;
        currentPage = 0;
        request.doGetMore(requestData);
    }

    /**
     * Only checks that the course is loaded; if so, the whole list is redrawn. Returns false for
     * -1 or for an id that is not in the list.
     */
    public boolean refreshCourseById(long courseId) {
        boolean success = false;
        if (courses != null && courseId != -1) {
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).id == courseId) {
                    success = true;
                    break;
                }
            }
        }
        if (success) {
            adapter.notifyDataSetChanged();
        }
        return success;
    }

    /**
     * Tags take the form "c_" plus the course id, so course 57 matches "c_57". It searches the
     * adapter's list, and the local name hides the field.
     */
    public boolean refreshCourseByTag(String tag) {
        boolean success = false;
        ArrayList<Course> courses = adapter.getCourses();
        if (courses != null && tag != null) {
            for (int i = 0; i < courses.size(); i++) {
                if (tag.equals("c_" + courses.get(i).id)) {
                    success = true;
                    break;
                }
            }
        }
        if (success) {
            adapter.notifyDataSetChanged();
        }
        return success;
    }

    /**
     * Keeps the list aligned with the activity's header. priceHeight is compared with View.GONE,
     * so it carries the price bar's visibility. The spacer loses the price bar height when that
     * bar is gone, and the share bar height when cancelTasks() returns false.
     */
    @Override
    public void onScrollChanged(int offset, int priceHeight) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        int maxHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.max_header_height);
        if (priceHeight == View.GONE) {
            maxHeaderHeight -= (int) context.getResources().getDimension(R.dimen.album_price_layout_height);
        }
        if (getActivity() != null && getActivity() instanceof AlbumActivity) {
            if (!((AlbumActivity) getActivity()).cancelTasks()) {
                maxHeaderHeight -= (int) getResources().getDimension(R.dimen.album_give_share_layout);
            }
        }
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, maxHeaderHeight);
        headerView.setLayoutParams(headerParams);
        // The height used for the scroll check subtracts the share bar unconditionally when the
        // price bar is gone, unlike the spacer above.
        int contentHeight = (int) context.getResources().getDimension(R.dimen.max_header_height);
        if (priceHeight == View.GONE) {
            contentHeight -= context.getResources().getDimension(R.dimen.album_price_layout_height);
            contentHeight -= (int) getResources().getDimension(R.dimen.album_give_share_layout);
        } else {
            if (getActivity() != null && getActivity() instanceof AlbumActivity) {
                if (!((AlbumActivity) getActivity()).cancelTasks()) {
                    contentHeight -= (int) getResources().getDimension(R.dimen.album_give_share_layout);
                }
            }
        }

        if (isHeaderScrollable(offset, priceHeight, contentHeight)) {
            // Within 3 px of the fully collapsed point, the list is repositioned only near the top
            // (first visible position 3 or less), so a list scrolled further down is not pulled
            // back.
            if (Math.abs(contentHeight - offset - (int) context.getResources().getDimension(R.dimen.album_header_height)) < 3) {
                if (listView.getFirstVisiblePosition() <= 3) {
                    // Position 1 is the divider, so the spacer scrolls out and the divider sits at
                    // offset.
                    listView.setSelectionFromTop(1, offset);
                }
            } else {
                listView.setSelectionFromTop(1, offset);
            }
        } else {
            // When the content is too short to scroll, cancelRequests() is called on the activity
            // and the spacer at position 0 is placed at offset.
            if (getActivity() instanceof AlbumActivity) {
                ((AlbumActivity) getActivity()).cancelRequests();
            }
            listView.setSelectionFromTop(0, offset);
        }
    }

    /**
     * Decides whether the list is tall enough to scroll the header. contentHeight here is the
     * field (the visible height), while contentHeight1 is the header height passed in by
     * onScrollChanged.
     */
    private boolean isHeaderScrollable(int offset, int priceHeight, int contentHeight1) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        if (contentHeight == 0) {
            contentHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(context) - (int) context.getResources().getDimension(R.dimen.top_bar_height);
        }
        // Re-measures while the list is shorter than the view and more can load, or while it is no
        // taller than the header rows above it.
        if (listHeight < contentHeight && hasMore || listHeight <= ((priceHeight == View.GONE ? 0 : priceDescLayout.getHeight()) +
                headerView.getHeight() + headerDivider.getHeight())) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        if (listHeight == 0) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        int hiddenHeightSize = (int) context.getResources().getDimension(R.dimen.album_header_height); //最小顶部滑出距离
        // True if the content plus the scroll bar plus a visible price bar exceeds the view. It is
        // also true if the offset is away from the collapsed point and listHeight + offset >=
        // contentHeight. For example, with view 1600, header 500, offset 200 and list 1450: 1450 >
        // 1100 and 1650 >= 1600, so the second test passes.
        return (listHeight + (int) context.getResources().getDimension(R.dimen.scroll_bar_height) + (priceHeight == View.GONE ? 0 : (int) context.getResources().getDimension(R.dimen.album_price_layout_height)) > contentHeight) ||
            (Math.abs(contentHeight - hiddenHeightSize - offset) >= 3 && listHeight > contentHeight - contentHeight1 &&
                                                    listHeight + contentHeight1 - contentHeight >= contentHeight1 - offset);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
    }

    @Override
    public void onRetry() {
        super.onRetry();
        // Re-sends the stored request.
        request.retry();
    }

    @Override
    public void onContentReset() {
        super.onContentReset();
        // The header is updated first, then the current list is rebound.
        updateHeaderViews();
        adapter.setCourses(courses);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        updateHeaderViews();
        // With nothing loaded yet, MSG_CHECK_CONTENT is posted after one second.
        if (courses == null || courses.size() <= 0) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_CHECK_CONTENT;
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    public void onContentRefresh() {
        super.onContentRefresh();
        updateHeaderViews();
        adapter.setCourses(courses);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_LOAD_FAILED:
                // Without a network connection, the generic network message replaces the server
                // text.
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    if (context == null) {
                        context = MyApplication.getInstance().getApplication();
                    }
                    showToastMessage(context.getResources().getString(R.string.net_work_error));
                } else {
                    showToastMessage((String) msg.obj);
                }
                break;
        }
    }
}
