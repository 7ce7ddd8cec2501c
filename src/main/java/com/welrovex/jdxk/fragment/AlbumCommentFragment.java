/*
 * Shows an album's comments page by page in a list placed under a header that the hosting activity
 * owns. onCreateView reads the album id and type from the arguments set by newInstance, adds an
 * empty spacer row and a divider row as list headers, and requests page 1. Each response updates
 * the shared comments list and the inherited paging fields (pageCount, currentPage, hasMore), then
 * posts a handler message. The refresh and reset hooks pass the list to the adapter.
 * onScrollChanged resizes the spacer to the visible header and positions the list at the given
 * offset, using isHeaderScrollable to choose which header row to pin.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.adapter.CommentListAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Comment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCommentsData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.viewpager.tabscroll.ScrollTabHolderFragment;

import java.util.ArrayList;

/**
 * 系列课/课单用户评价fragment: pages GET /api/album/comments?pageNo&pageSize&id under the album
 * header.
 */
public class AlbumCommentFragment extends ScrollTabHolderFragment {

    private long albumId;
    private int type;
    private Album album;
    private CommentListAdapter adapter;
    /**
     * Filled in place by each response and given to both the adapter's constructor and
     * replaceComments.
     */
    private ArrayList<Comment> comments;
    /**
     * The request from loadComments. onLoadMore and onRetry reuse it, so both need loadComments to
     * have run first.
     */
    private BaseRequest request;
    /**
     * Carries the album id and the page to fetch; onLoadMore advances pageNo before each further
     * page.
     */
    private GetCommentsData requestData;
    private View headerView;
    private View headerDivider;
    /**
     * Stays 0 until isHeaderScrollable first computes the visible height, and is then kept.
     */
    private int contentHeight = 0;
    /**
     * Cached height of the list content. isHeaderScrollable measures it again while the list may
     * still grow.
     */
    private int listHeight;
    /**
     * Set in onAttach. Each user falls back to the application context when it is null, so
     * resource lookups still work.
     */
    private Context context;

    /**
     * onCreateView reads the arguments back under these same keys.
     */
    public static AlbumCommentFragment newInstance(long albumId, int type) {
        AlbumCommentFragment f = new AlbumCommentFragment();
        Bundle args = new Bundle();
        args.putLong("albumId", albumId);
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    /**
     * Keeps the album the comments belong to; the rows are redrawn if they already exist.
     */
    public void setAlbum(Album album) {
        this.album = album;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getPageName() {
        return "课单详情_用户评价页";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity != null) {
            context = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_course, null);
        // getArguments must not be null here, so the fragment has to be created through
        // newInstance.
        albumId = getArguments().getLong("albumId");
        type = getArguments().getInt("type");
        setupListView();

        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        // An empty spacer reserving room for the activity's header; onScrollChanged resizes it.
        headerView = new LinearLayout(getActivity());
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.max_header_height));
        headerView.setLayoutParams(headerParams);
        listView.addHeaderView(headerView);

        headerDivider = new View(getActivity());
        // The divider is 8dip high, truncated to whole pixels. It is the second header, so it sits
        // at list position 1 and the spacer at position 0.
        AbsListView.LayoutParams headerDividerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size_8dip));
        headerDivider.setLayoutParams(headerDividerParams);
        headerDivider.setBackgroundColor(context.getResources().getColor(R.color.page_bg_color));
        listView.addHeaderView(headerDivider);

        setupTabHolder();

        comments = new ArrayList<Comment>();
        adapter = new CommentListAdapter(getActivity(), comments);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (headerScrollListener != null) {
                    // Forwards every scroll, together with this page's position.
                    headerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getPosition());
                }
                // The next page is asked for only when the last row is on screen, more pages
                // exist and nothing is loading.
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !loading) {
                    // This also requires the last page received to be the current one; every
                    // successful response sets currentPage to pageCount - 1.
                    if (currentPage == pageCount - 1) {
                        onLoadMore();
                    }
                }
            }
        });

        // Paging starts at page 1, with 10 comments per page.
        requestData = new GetCommentsData();
        requestData.id = albumId;
        requestData.pageNo = 1;
        requestData.pageSize = 10;
        loadComments();
        return rootView;
    }

    private void loadComments() {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        loading = true;
        request = ApiService.getInstance().getAlbumComments(requestData, new BaseRequest.BaseResponseListener<GetCommentsData.CommentData>() {
            @Override
            public void onResponse(BaseRequestData data, int errorCode, String errorMsg, BaseResponse<GetCommentsData.CommentData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // The page number comes from the request data passed back with the response.
                    // Page 1 or lower replaces the list, and later pages append to it.
                    int pageNo = ((GetCommentsData) data).pageNo;
                    if (pageNo <= 1) {
                        comments.clear();
                    }
                    int serverPageCount = 0;
                    if (response.data != null) {
                        if (response.data.data != null) {
                            for (Comment comment : response.data.data) {
                                comments.add(comment);
                            }
                        }
                        serverPageCount = response.data.pageCount;
                    }
                    // pageCount records the last page received, so after page 2 pageCount is 2 and
                    // currentPage is 1. Page 2 of 3 leaves hasMore true. A missing data block
                    // gives a server total of 0, which ends paging.
                    pageCount = pageNo;
                    currentPage = pageCount - 1;
                    hasMore = pageNo < serverPageCount;
                    handler.sendEmptyMessage(MSG_CONTENT_LOADED);
                } else {
                    // On failure, message 102 carries the server's text, or the generic load
                    // error when that text is null or empty.
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_LOAD_FAILED;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = context.getResources().getString(R.string.load_course_error);
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Asks for the page after the last one received, reusing the first request object.
        requestData.pageNo = pageCount + 1;
        request.doGetMore(requestData);
    }

    @Override
    public void onRetry() {
        super.onRetry();
        // Repeats the last request through the stored request object.
        request.retry();
    }

    @Override
    public void onContentRefresh() {
        super.onContentRefresh();
        // Both refresh and reset hand the same comments list to the adapter.
        adapter.replaceComments(comments);
    }

    @Override
    public void onContentReset() {
        super.onContentReset();
        adapter.replaceComments(comments);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_LOAD_FAILED:
                // Without a network, the generic network error replaces the message the failure
                // carried.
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

    @Override
    public void onScrollChanged(int offset, int priceHeight) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        // The spacer starts at the full header height. It loses the price strip's height when that
        // strip is GONE, and the share strip's height when cancelTasks returns false.
        int maxHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.max_header_height);
        // priceHeight carries the price strip's visibility, as for the course list page.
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
        // This local shadows the contentHeight field and is passed to isHeaderScrollable as
        // contentHeight1. When the price strip is GONE, both strip heights are subtracted whatever
        // cancelTasks returns.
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

        // When the list can scroll under the header, the divider row (position 1) is placed at the
        // offset; otherwise the spacer row (position 0) is.
        if (isHeaderScrollable(offset, priceHeight, contentHeight)) {
            // Within 3 px of the fully collapsed header, the list is only repositioned while its
            // first visible position is at most 3, so a list scrolled further down keeps its
            // place.
            if (Math.abs(contentHeight - offset - (int) context.getResources().getDimension(R.dimen.album_header_height)) < 3) {
                if (listView.getFirstVisiblePosition() <= 3) {
                    listView.setSelectionFromTop(1, offset);
                }
            } else {
                listView.setSelectionFromTop(1, offset);
            }
        } else {
            if (getActivity() instanceof AlbumActivity) {
                ((AlbumActivity) getActivity()).cancelRequests();
            }
            listView.setSelectionFromTop(0, offset);
        }
    }

    /**
     * True when the list content, plus the scroll bar and the price strip when it is shown, is
     * taller than the visible area. It is also true when the offset is more than 3 px from the
     * collapsed position and the list is longer than the space below the header by at least the
     * header part still showing (contentHeight1 - offset).
     */
    private boolean isHeaderScrollable(int offset, int priceHeight, int contentHeight1) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        if (contentHeight == 0) {
            // Computed once as screen height minus status bar and top bar, for example 1920 - 75 -
            // 144 = 1701.
            contentHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(context) - (int) context.getResources().getDimension(R.dimen.top_bar_height);
        }
        // The height is measured again while it is below the visible area and more pages may come,
        // or while it holds no more than the two header rows. Once the list is tall enough, the
        // cached value stays. The && binds before the ||.
        if (listHeight < contentHeight && hasMore || listHeight <= headerView.getHeight() + headerDivider.getHeight()) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        // A height of 0, such as before any row is laid out, is measured again.
        if (listHeight == 0) {
            listHeight = CommonUtils.getListViewContentHeight(listView);
        }
        int hiddenHeightSize = (int) context.getResources().getDimension(R.dimen.album_header_height);
        // With a visible area of 1701, a list of 1500, a scroll bar of 48 and a price strip of
        // 120, the total 1668 is not above 1701, so the second test decides.
        return (listHeight + (int) context.getResources().getDimension(R.dimen.scroll_bar_height) + (priceHeight == View.GONE ? 0 : (int) context.getResources().getDimension(R.dimen.album_price_layout_height)) > contentHeight) ||
            (Math.abs(contentHeight - hiddenHeightSize - offset) >= 3 && listHeight > contentHeight - contentHeight1 &&
                                                    listHeight + contentHeight1 - contentHeight >= contentHeight1 - offset);
    }
}
