/*
 * Loads the collected courses through two chained requests that share the single request field.
 * requestCourses cancels any earlier request, and cancelTasks retries whichever request ran last.
 * Only the first album of the collection list is checked for the default flag. Results reach the
 * base class as MSG_RESET or MSG_FAIL handler messages. The footer hooks then hand courses to the
 * adapter and switch between the empty view and the refresh control, and every dispatched message
 * hides the loading and icon views.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.adapter.CollectCourseAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAlbumData;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * List of collected courses. A collected course is added to the student's default album, which
 * leads the collection list (AlbumAdapter2 drops it from the album tab). The collection list is
 * fetched first, then the default album's detail, whose course list is shown here.
 */
public class CollectCoursesFragment extends BaseLoadListFragment
{
    private CollectCourseAdapter courseAdapter;
    private ArrayList<Course> courses;
    private LinearLayout refreshView;
    private ImageView iconView;
    private LinearLayout loadingView;
    /**
     * pageSize is 12, and id is reset to 0 on each call.
     */
    private GetAlbumData albumRequestData;
    /**
     * pageSize is 20; albumId is set on each call and id is fixed at -1.
     */
    private GetAlbumDetailData detailRequestData;
    /**
     * Holds whichever request started last, either the album list or the album detail.
     */
    private BaseRequest<BaseResponseData> request;

    @Override
    public String getPageName()
    {
        return "收藏_课程列表页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_collect_course, null);
        initViews();
        // Views, list and adapter must exist before the request starts, because the response
        // callbacks fill courses.
        requestCourses();
        return rootView;
    }

    private void initViews() {
        initView();
        addFooter();

        // Blank footer adding a bottom margin below the last row.
        View view = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.compoent_layout_margin));
        view.setLayoutParams(params);
        listView.addFooterView(view);

        // The refresh control starts invisible, so it still takes space, and appears only after a
        // failure with no courses.
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        // Tapping refresh shows the loading view and starts the whole chain again.
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                requestCourses();
            }
        });

        iconView = (ImageView) rootView.findViewById(R.id.icon);
        iconView.setVisibility(View.INVISIBLE);

        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        // Created before the adapter, which receives this list.
        courses = new ArrayList<>();
        courseAdapter = new CollectCourseAdapter(getActivity(), courses);
        albumRequestData = new GetAlbumData();
        albumRequestData.pageSize = 12;
        detailRequestData = new GetAlbumDetailData();
        detailRequestData.pageSize = 20;
        listView.setAdapter(courseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the list index. Ids outside the list, such as the footer
                // rows' ids, are ignored.
                if (id < 0 || id >= courses.size())
                    return;
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra("courseId", courses.get((int) id).id);
                intent.putExtra("course", (Serializable) courses.get((int) id));
                // Started through the activity, so result 102 (uncollected) reaches it.
                getActivity().startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected boolean isRefreshEnabled()
    {
        return true;
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        // Paging is reset so the chain refills the list from scratch.
        pageCount = 0;
        pageIndex = 0;
        requestCourses();
    }

    /**
     * When logged out, no request is made: message 105 is sent and the empty view is shown.
     */
    private synchronized void requestCourses() {
        if (!AppConfig.getInstance().isLoggedIn())
        {
            handler.sendEmptyMessage(MSG_RESET);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }

        rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        // Any earlier request, album list or detail, is cancelled before the new one replaces it.
        if (request != null)
        {
            request.cancelRequest();
        }

        albumRequestData.id = 0;
        request = ApiService.getInstance().getCollectedAlbums(albumRequestData, new BaseRequest.BaseResponseListener<GetAlbumData.AlbumData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorId, String errorMsg, BaseResponse<GetAlbumData.AlbumData> response) {
                if (errorId == BaseResponse.RESPONSE_CODE_OK) {
                    Album defaultAlbum = null;
                    // Only the first album is checked. If it is missing or not flagged as default,
                    // the list is emptied and a reset is sent without a second request.
                    if (response.data != null && response.data.albumList != null && response.data.albumList.length > 0
                            && response.data.albumList[0].isDefault) {
                        defaultAlbum = response.data.albumList[0];
                    }
                    if (defaultAlbum == null) {
                        courses.clear();
                        handler.sendEmptyMessage(MSG_RESET);
                    } else {
                        requestDefaultAlbum(defaultAlbum.id);
                    }
                } else {
                    Message m = handler.obtainMessage();
                    m.what = MSG_FAIL;
                    // The failure carries the server's text unchanged, which may be null.
                    m.obj = errorMsg;
                    handler.sendMessage(m);
                }
            }});
        addRequest(request);
    }

    /**
     * The album detail carries the album's whole course list, so one page is all there is.
     */
    private void requestDefaultAlbum(long albumId) {
        detailRequestData.albumId = albumId;
        detailRequestData.id = -1;
        request = ApiService.getInstance().getAlbumDetail(detailRequestData, new BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorId, String errorMsg, BaseResponse<GetAlbumDetailData.AlbumDetailData> response) {
                if (errorId == BaseResponse.RESPONSE_CODE_OK) {
                    // The list is replaced rather than appended to, so a refresh never duplicates
                    // courses.
                    courses.clear();
                    if (response.data != null && response.data.album != null && response.data.album.courseList != null) {
                        courses.addAll(Arrays.asList(response.data.album.courseList));
                    }
                    // pageCount counts loaded pages; one detail response per chain takes it from 0
                    // to 1 after a refresh.
                    pageCount++;
                    handler.sendEmptyMessage(MSG_RESET);
                } else {
                    Message m = handler.obtainMessage();
                    m.what = MSG_FAIL;
                    m.obj = errorMsg;
                    handler.sendMessage(m);
                }
            }});
        addRequest(request);
    }

    /**
     * Runs after every dispatched message.
     */
    public void initHeader() {
        loadingView.setVisibility(View.GONE);
        iconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Retries the request that failed, or starts over if none exists.
     */
    @Override
    public void cancelTasks() {
        super.cancelTasks();

        if (request != null)
        {
            request.retry();
        } else {
            requestCourses();
        }
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        // The adapter gets the current list even after a failure, so courses loaded earlier stay
        // on screen.
        courseAdapter.setCourses(courses);
        courseAdapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        // After a failure, the refresh control appears only when there is nothing to show.
        if(courses!=null && courses.size()>0){
            refreshView.setVisibility(View.GONE);
        }else{
            refreshView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        courseAdapter.setCourses(courses);
        courseAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        // The empty view is shown only when loading ended with no courses.
        if(courses!=null && courses.size()>0){
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message message)
    {
        super.dispatchMessage(message);
        // Any message, success or failure, clears the loading view that the refresh tap showed.
        initHeader();
    }

    /**
     * Removes only the first course whose id matches. Nothing happens before the list and adapter
     * exist.
     */
    public void removeCourse(long courseId) {

        if (courses != null && courseAdapter != null) {
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).id == courseId) {
                    // Stopping right after the removal avoids stepping over the shifted indexes.
                    courses.remove(i);
                    courseAdapter.setCourses(courses);
                    courseAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Redraws the rows without changing the list, and does nothing before the adapter exists.
     */
    public void initFooter() {
        if (courseAdapter != null) {
            courseAdapter.notifyDataSetChanged();
        }
    }
}
