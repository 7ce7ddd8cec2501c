/*
 * Shows the course discovery page: a grid of categories in the list header, and a paged list of
 * recommended albums below it. requestAlbums sends the reused albumData request. On success it
 * fills the shared albums and categories lists, rebuilds positions (banner categories keyed by a
 * running index) and reports success, empty or failure through sendLoadMessage. The overridden
 * load callbacks then rebind both adapters and switch the refresh views. The lists and paging
 * flags are saved in onSaveInstanceState, so a re-created view can restore them without a network
 * call.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.course.CourseAlbumActivity;
import com.welrovex.jdxk.activity.course.CourseCategoryActivity;
import com.welrovex.jdxk.adapter.CategoryAdapter;
import com.welrovex.jdxk.adapter.RecommendAlbumAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetRecommendAlbumData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendCourseFragment extends BaseLoadListFragment {
    private GridView categoryGrid;
    ArrayList<Album> albums;
    /**
     * Maps a running index 0, 1, 2… to each category that has a banner. It is cleared and rebuilt
     * on every successful load.
     */
    HashMap<Integer,Category> positions;
    ArrayList<Category> categories;
    private CategoryAdapter categoryAdapter;
    private RecommendAlbumAdapter albumAdapter;
    /**
     * One request object reused for every call; any state it holds carries over between requests.
     */
    GetRecommendAlbumData albumData;
    private BaseRequest<BaseResponseData> request;
    private LinearLayout refreshView;
    private ImageView refreshIcon;

    LinearLayout loadingView;

    @Override
    public String getPageName() {
        return "发现_课程页";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recommend_course, null);
        initViews();
        // Restores only when "albums" was saved; onSaveInstanceState writes it only for a
        // non-empty list. Any other case fetches from the network.
        if (savedInstanceState != null && savedInstanceState.getSerializable("albums") != null) {
            // Cancels an in-flight request so it cannot overwrite the restored lists.
            if (request != null)
                request.cancelRequest();
            try {
                positions = (HashMap<Integer, Category>) savedInstanceState.getSerializable("positions");
                albums = (ArrayList<Album>) savedInstanceState.getSerializable("albums");
                albumAdapter.setData(albums,positions);
                albumAdapter.notifyDataSetChanged();
                curPage = savedInstanceState.getInt("curPage");
                // Sets nextPage to curPage + 1, the same relation that a successful load leaves
                // behind.
                nextPage = curPage + 1;

                if (!categories.isEmpty())
                    albumData.lastId = categories.get(categories.size() - 1).id;

                hideLoading();
                hasMore = savedInstanceState.getBoolean("hasMore");
                // When the saved state says no more pages, the end state is shown at once through
                // onLoadEmpty.
                if (!hasMore)
                    onLoadEmpty();
            } catch (Exception e) {
                // On a failed cast or read the error is only printed. No request is sent, and the
                // empty lists from initViews stay.
                e.printStackTrace();
            }
        } else {
            requestAlbums();
        }
        return rootView;
    }

    private void initViews() {
        initBaseViews();
        initListView();
        // Only pulling down from the start triggers refresh on this list.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        // Tapping the refresh layout re-runs the whole album request.
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAlbums();
            }
        });
        refreshIcon = (ImageView) rootView.findViewById(R.id.icon);
        refreshIcon.setVisibility(View.INVISIBLE);

        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_recommend_course, null);

        categoryGrid = (GridView)headerView.findViewById(R.id.gridview);
        categoryGrid.setVisibility(View.VISIBLE);
        categories = new ArrayList<Category>();
        categoryAdapter = new CategoryAdapter(getActivity(), categories);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = (Category) categoryAdapter.getItem(position);
                if (category == null)
                    return;
                CourseCategoryActivity.launchMe(getActivity(), category.id, -1,1001);
            }
        });
        // The category grid sits in the list header, so album positions are shifted by the header
        // count.
        listView.addHeaderView(headerView);

        View footerView = new View(getActivity());
        AbsListView.LayoutParams footLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT
                , (int) getResources().getDimension(R.dimen.index_fragment_bottom_padding));
        footerView.setLayoutParams(footLayoutParams);
        listView.addFooterView(footerView);

        positions = new HashMap<Integer,Category>();
        albums = new ArrayList<Album>();
        albumAdapter = new RecommendAlbumAdapter(getActivity(), albums,positions);

        albumData = new GetRecommendAlbumData();
        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshBase) {
                requestAlbums();
            }
        });

        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header count to turn a list position into an index in albums.
                Album album = (Album) albumAdapter.getItem(position - listView.getHeaderViewsCount());
                if (album == null)
                    return;
                // An album with exactly one course opens that course directly. Any other album
                // opens the album page with ACTION_ORDER_CORE and actionUpdate set.
                if (album.courses != null && album.courses.size() == 1) {
                    CourseActivity.launchMe(album.courses.get(0).id,album.courses.get(0).type,0);
                } else {
                    album.actionType = CourseAlbumActivity.ACTION_ORDER_CORE;
                    album.actionUpdate = true;
                    CourseAlbumActivity.launchMe(album);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the previous request before sending a new one with the shared albumData.
     */
    final synchronized void requestAlbums() {
        if (request != null)
            request.cancelRequest();

        request = RequestManager.getInstance().sendRequest(albumData, new BaseRequest.ResponseCallback<BaseResponseData>() {
            @Override
            public void onSuccess(String requestMethod, BaseResponseData result, int httpCode) {
                // When curPage < nextPage, both lists are cleared before the result is checked, so
                // a failed response still leaves them empty.
                if (curPage < nextPage) {
                    albums.clear();
                    categories.clear();
                }
                if (result != null) {
                    // If the result, its albums or its categories are null, the load is reported
                    // as failed.
                    if (albumData.getAlbums() != null && albumData.courseCategories != null) {
                        if (curPage < nextPage) {
                            categories.addAll(albumData.courseCategories);
                            if (albums == null) {
                                albums = new ArrayList<Album>();
                            }

                        }
                        albums.addAll(albumData.getAlbums());
                        // positions is rebuilt from the current categories on every success.
                        positions.clear();
                        /**记录带横幅的分类位置*/
                        int correctPos = 0;
                        if (categories != null) {
                            for (int i = 0; i < categories.size(); i++) {
                                Category category = categories.get(i);
                                if (category == null || category.id < 1)
                                    continue;
                                if (category.bannerUrl != null && !category.bannerUrl.equals("")) {
                                    positions.put(correctPos, category);
                                    correctPos++;
                                }
                            }
                        }
                        nextPage = curPage + 1;
                        // Counts as success if there is any banner category, any album, or the
                        // server reports more. Only when all three are absent is the load reported
                        // as empty.
                        if (correctPos > 0 || albums.size() > 0 || albumData.hasMore >= 1) {
                            sendLoadMessage(R.id.msg_load_success);
                        } else {
                            sendLoadMessage(R.id.msg_load_empty);
                        }
                    } else {
                        sendLoadMessage(R.id.msg_load_fail);
                    }
                } else {
                    sendLoadMessage(R.id.msg_load_fail);
                }
            }
            @Override
            public void onFailure(String requestMethod, String errMsg, int statusCode) {
                sendLoadMessage(R.id.msg_load_fail);
            }
        });
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        requestAlbums();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        requestAlbums();
    }

    @Override
    public void onRefreshStart() {
        super.onRefreshStart();
        // Rebinds both adapters to the current lists and hides the refresh view.
        albumAdapter.setData(albums,positions);
        albumAdapter.notifyDataSetChanged();

        categoryAdapter.setCategories(categories);
        categoryAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadEmpty() {
        super.onLoadEmpty();
        albumAdapter.setData(albums,positions);
        albumAdapter.notifyDataSetChanged();

        categoryAdapter.setCategories(categories);
        categoryAdapter.notifyDataSetChanged();
        pullRefreshListView.j();
        refreshView.setVisibility(View.INVISIBLE);
        // The refresh icon appears only when no album is shown.
        if (albums == null || albums.size() <= 0)
            refreshIcon.setVisibility(View.VISIBLE);

    }

    @Override
    public void onLoadMessage(Message msg) {
        super.onLoadMessage(msg);
        hideLoading();
        int what = msg.what;
    }

    @Override
    public void onLoadSuccess() {
        super.onLoadSuccess();
        albumAdapter.setData(albums,positions);
        albumAdapter.notifyDataSetChanged();
        refreshIcon.setVisibility(View.INVISIBLE);
        // The refresh view is hidden when albums exist and shown when the list is empty.
        if (albums != null && albums.size() > 0) {
            refreshView.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves nothing for an empty list, which makes onCreateView request fresh data on
        // re-creation.
        if(albums != null && albums.size() > 0){
            outState.putSerializable("albums",albums);
            outState.putSerializable("positions",positions);
            outState.putInt("curPage",curPage);
            outState.putBoolean("hasMore",hasMore);
        }
        super.onSaveInstanceState(outState);
    }
}
