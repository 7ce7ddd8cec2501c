/*
 * Shows one teacher's albums in a paging list and moves the list in step with a header offset
 * passed in from outside. onCreateView builds the list, its blank header and footer spacers and
 * its listeners, then calls loadAlbums for the first page. The response callback appends each page
 * to the albums list that the adapter also holds, moves requestData.orderId forward as a cursor,
 * counts loaded pages, and posts a code to the handler so that the views change only in
 * handleMessage. onLoadMore compares pendingPage with loadedPages so that only one further page is
 * in flight at a time. onScrollChanged asks isHeaderExpanded which of two ways to position the
 * list.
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
import com.welrovex.jdxk.adapter.TeacherAlbumAdapter;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.listener.ScrollListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetTeacherAlbumData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.LoadingListView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

public class TeacherAlbumFragment extends BaseFragment implements MessageCallback,HeaderScrollListener {
    /**
     * These codes are posted from the response callback and switched on in handleMessage.
     * GET_ALBUMS_FAIL reposts its text as GET_MORE_ALBUMS_FAIL so that the toast is shown by a
     * second message.
     */
    private static final int GET_ALBUMS_DONE = 202;//加载完成
    private static final int GET_ALBUMS_FAIL = 203;//加载失败
    private static final int GET_MORE_ALBUMS_FAIL = 204;//加载更多失败
    private static final int GET_NEXT_ALBUMS = 201;

    private GetTeacherAlbumData requestData;
    private BaseRequest request;
    /**
     * Together these fields gate paging. Both start at 0. The first non-empty response sets
     * loadedPages to 1, so the test pendingPage == loadedPages - 1 (0 == 0) passes and onLoadMore
     * sets pendingPage to 1. Until the next response raises loadedPages to 2, the test is 1 == 0
     * and further load-more calls are ignored.
     */
    private int pendingPage = 0;
    private int loadedPages = 0;
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private View rootView;
    private LoadingListView listView;
    private TeacherAlbumAdapter adapter;
    private ArrayList<Album> albums;
    private LinearLayout emptyView;
    private long teacherId;
    private HeaderScrollListener scrollListener;
    private View headerView;
    /**
     * Holds the list's content height between calls. isHeaderExpanded measures it again only under
     * the conditions it checks.
     */
    private int cachedScrollHeight;
    private Context context;
    /**
     * A value of 0 means the viewport height has not been computed yet. isHeaderExpanded fills it
     * in on first use.
     */
    private int viewportHeight = 0;

    /**
     * The id is stored in the arguments bundle and read back in onCreateView.
     */
    public static TeacherAlbumFragment newInstance(long id){
        TeacherAlbumFragment fragment = new TeacherAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teacherId",id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case GET_ALBUMS_DONE:
                try {
                    listView.setDataDone();
                    adapter.notifyDataSetChanged();
                    // The empty view is shown only when the whole accumulated list is empty, not
                    // when just the latest page is.
                    if (albums != null && albums.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case GET_ALBUMS_FAIL:
                try {
                    listView.setLoadFail();
                    // The list is marked as failed first, then the same text object (the server
                    // message or the fallback string) is forwarded to the toast case.
                    handler.obtainMessage(GET_MORE_ALBUMS_FAIL, msg.obj).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case GET_NEXT_ALBUMS:
                emptyView.setVisibility(View.GONE);
                adapter.setAlbums(albums);
                adapter.notifyDataSetChanged();
                break;
            case GET_MORE_ALBUMS_FAIL:
                // msg.obj is always a String here, because the failure branch in loadAlbums sets
                // it from msg or from a string resource.
                ToastHelper.showToast(context, (String) msg.obj);
                break;
        }
    }

    @Override
    public String getPageName() {
        return "教师详情_课单页";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The stored context is used for resource lookups after attach. The scroll methods fall
        // back to the application context while it is still null.
        if (context != null) {
            this.context = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_teacher_album,null);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        teacherId = getArguments().getLong("teacherId");
        listView = (LoadingListView) rootView.findViewById(R.id.listview);
        // This list is shared by reference with the adapter and the response callback. Pages are
        // appended to it and never cleared.
        albums = new ArrayList<>();
        adapter = new TeacherAlbumAdapter(albums,getActivity(),listView);
        listView.setAdapter(adapter);

        // This blank header is teacher_max_header_height tall and reserves space at the top of the
        // list. onScrollChanged positions either this header (position 0) or the first row after
        // it (position 1).
        headerView = new View(getActivity());
        int height = (int)getResources().getDimension(R.dimen.teacher_max_header_height);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
        headerView.setLayoutParams(layoutParams);
        listView.addHeaderView(headerView);

        View footerView = new View(getActivity());
        int height1 = (int)getResources().getDimension(R.dimen.index_list_padding);
        AbsListView.LayoutParams layoutParams1 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height1);
        footerView.setLayoutParams(layoutParams1);
        footerView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        listView.addFooterView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "Teacher_album");
                Album album = albums.get(position);
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                intent.putExtra("title", "教师课单");
                intent.putExtra("albumId", album.id);
                intent.putExtra("albumtype", 0);
                intent.putExtra("album", album);
                startActivity(intent);
            }
        });

        listView.setLoaderListener(new LoadingListView.LoadListener() {
            @Override
            public void onRetry() {
                request.retry();
            }

            @Override
            public void onLoadMore() {
                // This passes only when the last requested page has arrived and a request object
                // exists. Requests reuse the same requestData, whose orderId now holds the cursor.
                if (pendingPage == loadedPages - 1 && request != null) {
                    pendingPage = loadedPages;
                    request.doGetMore(requestData);
                }
            }
        });

        listView.setmOverScrollListener(new ScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null){
                    // The list has no scroll offset of its own to report, so 0 is passed as
                    // scrollY.
                    scrollListener.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount,0);
                }
            }
        });

        // A single requestData object serves every page. Its orderId is the paging cursor that the
        // callback advances, and each page asks for 10 albums.
        requestData = new GetTeacherAlbumData();
        requestData.teacherId = teacherId;
        requestData.pageSize = 10;
        loadAlbums();
        return rootView;
    }

    private void loadAlbums(){
        // Any earlier request is cancelled before a new one replaces it, so only one callback
        // stays registered.
        if (request != null){
            request.cancelRequest();
        }
        request = ApiService.getInstance().getTeacherAlbums(requestData, new BaseRequest.BaseResponseListener<GetTeacherAlbumData.AlbumData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int type, String msg, BaseResponse<GetTeacherAlbumData.AlbumData> baseResponse) {
                // The response is acted on only if its orderId still equals the current cursor. A
                // reply for a cursor that has since moved is dropped without any message.
                if (((GetTeacherAlbumData)requestData).orderId == TeacherAlbumFragment.this.requestData.orderId){
                    if (type == BaseResponse.RESPONSE_CODE_OK){
                        if (baseResponse.data != null&&baseResponse.data.albumList != null){
                            ArrayList<Album> albumList = new ArrayList<Album>(Arrays.asList(baseResponse.data.albumList));
                            albums.addAll(albumList);
                            if (albums.size() > 0) {
                                // The cursor becomes the orderId of the last accumulated album.
                                // loadedPages rises whenever the accumulated list is non-empty,
                                // even when this page added nothing.
                                TeacherAlbumFragment.this.requestData.orderId = albums.get(albums.size() - 1).orderId;
                                loadedPages++;
                            }
                            // An empty page means there is nothing more, so DONE lets the list
                            // stop loading. A non-empty page posts NEXT, which refreshes the
                            // adapter.
                            if (albumList.size() <= 0) {
                                handler.sendEmptyMessage(GET_ALBUMS_DONE);
                            } else {
                                //展示加载更多
                                handler.sendEmptyMessage(GET_NEXT_ALBUMS);
                            }
                        }else{
                            handler.sendEmptyMessage(GET_ALBUMS_DONE);
                        }
                    }else{
                        // On a non-OK type, the server message is used if it is non-empty;
                        // otherwise the load_course_error string is used.
                        Message message = handler.obtainMessage();
                        message.what = GET_ALBUMS_FAIL;
                        if (msg != null && msg.length() > 0) {
                            message.obj = msg;
                        } else {
                            message.obj = getResources().getString(R.string.load_course_error);
                        }
                        handler.sendMessage(message);
                    }

                }
            }
        });
        // Registers the request with the base fragment's addRequest.
        addRequest(request);
    }

    public void setScrollListener(HeaderScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollY) {

    }

    @Override
    public void onScrollChanged(int offset, int scrollY) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        int originalHeight;
        // Both branches set originalHeight to teacher_max_header_height, so scrollY does not
        // change the result here.
        if (scrollY == 8) {// listview Head 偏移位置，完全展开状态
            int dimen = (int) context.getResources().getDimension(R.dimen.teacher_max_header_height);
            originalHeight = dimen;
        } else {
            int dimen = (int) context.getResources().getDimension(R.dimen.teacher_max_header_height);
            originalHeight = dimen;
        }
        if (isHeaderExpanded(offset, scrollY, originalHeight)) {// 头部展开状态
            int dimen = (int) context.getResources().getDimension(R.dimen.teacher_header_height);
            // This is the expanded case. If offset is within 3 px of max header minus
            // teacher_header_height (for example 300 - 100 = 200 with offset 199), row 1 is pinned
            // at offset plus scroll bar height only while the first visible position is 3 or less.
            // Any other offset pins it every time.
            if (Math.abs(originalHeight - (dimen + offset)) < 3) {
                if (listView.getFirstVisiblePosition() <= 3) {
                    dimen =(int) context.getResources().getDimension(R.dimen.scroll_bar_height);
                    listView.setSelectionFromTop(1, offset + dimen);
                }
            } else {
                dimen = (int) context.getResources().getDimension(R.dimen.scroll_bar_height);
                listView.setSelectionFromTop(1, offset + dimen);
            }
        } else {// 头部收缩状态
            // This is the collapsed case. It cancels the activity's requests when hosted in
            // TeacherActivity, then places the blank header at the offset.
            if (getActivity() instanceof TeacherActivity) {
                ((TeacherActivity) getActivity()).cancelRequests();
            }
            listView.setSelectionFromTop(0, offset);
        }
    }

    /**
     * 判断是否展示List顶部
     */
    private boolean isHeaderExpanded(int offset, int scrollY, int originalHeight) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        if (viewportHeight == 0){
            // The viewport is the screen height minus the status bar minus the top bar. It is
            // computed once.
            viewportHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(context)
                    - (int)context.getResources().getDimension(R.dimen.top_bar_height);
        }
        // The content height is measured again while it is below the viewport and more pages can
        // load, or while it is no taller than the blank header.
        if ((cachedScrollHeight < viewportHeight && listView.ismHasMore()) || (cachedScrollHeight <= headerView.getHeight())) {
            cachedScrollHeight = CommonUtils.getListViewContentHeight(listView);
        }
        if (cachedScrollHeight == 0) {//the content height might have not measured yet
            cachedScrollHeight = CommonUtils.getListViewContentHeight(listView);
        }
        int dimen = (int) context.getResources().getDimension(R.dimen.teacher_header_height);
        int teacherHeaderHeight = dimen;

        // This is true when content plus scroll bar height exceeds the viewport. For example, 1200
        // + 40 > 1000. Otherwise, the offset must be at least 3 px away from originalHeight -
        // teacherHeaderHeight and the content must be taller than the viewport minus
        // originalHeight. The overflow must also reach originalHeight - offset. For example,
        // content 500, original 300, viewport 1000 gives 500 > 700, which is false.
        return (cachedScrollHeight + (int)context.getResources().getDimension(R.dimen.scroll_bar_height) > viewportHeight) || (Math.abs(originalHeight
                - teacherHeaderHeight - offset) >= 3 && cachedScrollHeight > (viewportHeight - originalHeight) && cachedScrollHeight
                + originalHeight - viewportHeight >= originalHeight - offset);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is dropped on destroy.
        listView = null;
    }
}
