/*
 * Runs a paged search for one result type and shows the results in a loading list. search starts a
 * new query: it clears results, cancels the earlier request, stamps requestTime and sends page 1.
 * The list's onLoad then sends later pages through the same searchData. Both paths put results
 * into the shared results list and settle the view by posting 101, 102 or 103 to the handler.
 * loadState is 1 from the start of a new search until a callback resets it to 0, and onLoad uses
 * it to tell a pending new search from paging.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.course.CourseAlbumActivity;
import com.welrovex.jdxk.adapter.SearchResultAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.handler.FragmentHandler;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DoSearchData;
import com.welrovex.jdxk.widget.list.SlideLoadingListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends BaseFragment implements MessageCallback {
    private SlideLoadingListView listView;
    private RelativeLayout emptyLayout;

    /**
     * Next page to request. It starts at 1 and is set back to 1 by each new search.
     */
    int pageNo = 1;
    private SearchResultAdapter resultAdapter;
    private String pendingQuery;
    /**
     * Set to the current time on each search and copied into searchData along with it.
     */
    long requestTime;
    String query = "";
    /**
     * 1 while a new search awaits its reply, 0 otherwise.
     */
    int loadState = 0;
    /**
     * Untyped list that holds Album, Course or Teacher items depending on searchType.
     */
    ArrayList results;
    DoSearchData searchData;
    int searchType;
    BaseRequest<BaseResponseData> searchRequest;
    private RelativeLayout emptyView;

    Handler handler = new FragmentHandler(this);

    /**
     * The search type is kept in the arguments and read back in onCreateView. The values 1, 2 and
     * 4 get their own handling; any other value is treated like 1.
     */
    public static SearchFragment newInstance(int searchType) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("searchType", searchType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPageName() {
        getArguments().getInt("searchType");
        if (searchType == 1) {
            pageName = "搜索_课单页";
        } else if (searchType == 2) {
            pageName = "搜索_课程页";
        } else if (searchType == 4) {
            pageName = "搜索_老师页";
        } else {
            pageName = "搜索_课单页";
        }
        return pageName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchData = new DoSearchData();
        // Both objects are created again in onCreateView, so those versions are the ones that take
        // part in searches.
        results = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, null);
        searchType = getArguments().getInt("searchType");
        listView = (SlideLoadingListView) view.findViewById(R.id.listview);

        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.empty_layout);
        emptyLayout.setVisibility(View.GONE);

        results = new ArrayList();

        int resultType;
        // Maps searchType to the adapter's result type: 1 → 0, 2 → 1, 4 → 2, anything else → 0.
        if (searchType == 1) {
            resultType = 0;
        } else if (searchType == 2) {
            resultType = 1;
        } else if (searchType == 4) {
            resultType = 2;
        } else {
            resultType = 0;
        }
        resultAdapter = new SearchResultAdapter(getActivity(), results, resultType);

        // The refresh button runs the current query again from page 1.
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(query);
            }
        });
        listView.setAdapter(resultAdapter);
        listView.setLoaderListener(new SlideLoadingListView.LoaderListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoad() {
                // Copies the current paging state into searchData before asking for the next page
                // of 10.
                searchData.pageNo = pageNo;
                searchData.requestTime = requestTime;
                searchData.type = searchType;
                searchData.pageSize = 10;
                //request search
                searchRequest = RequestManager.getInstance().sendRequest(searchData, new BaseRequest.ResponseCallback<List>() {
                    @Override
                    public void onSuccess(String requestMethod, List result, int httpCode) {
                        if (requestTime != searchData.requestTime) {
                            return;
                        }
                        searchRequest = null;
                        if (result != null && httpCode == 200) {
                            boolean newResult = searchData.isNewQuery();
                            if (result.size() > 0) {
                                // If a new search has started, the reply only posts 101 and
                                // appends nothing.
                                if (loadState == 1) {
                                    handler.sendEmptyMessage(101);
                                } else {
                                    // Appends only when pageNo ≤ the page just fetched, so a
                                    // repeated reply is not added twice. After page 2, pageNo is
                                    // 3, and a second reply for page 2 fails 3 ≤ 2.
                                    if (pageNo <= searchData.pageNo) {
                                        results.addAll(result);
                                    }
                                    pageNo = searchData.pageNo + 1;
                                    listView.setDataDone();
                                    resultAdapter.setResults(results);
                                    resultAdapter.notifyDataSetChanged();
                                    // Only for a new query is MobclickAgent.onEvent called, with the keyword and
                                    // the adapter's count.
                                    if (newResult) {
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("keyword", query);
                                        if (resultAdapter != null) {
                                            map.put("resultCount", "" + resultAdapter.getCount());
                                        }
                                        MobclickAgent.onEvent(getActivity(), "Search_resultCount", map);
                                    }
                                }
                            } else {
                                // For an empty page, 103 is posted while loadState is 1 and 102
                                // otherwise. Either way, load-more is turned off.
                                if (loadState == 1) {
                                    handler.sendEmptyMessage(103);
                                } else if (result.size() == 0 && pageNo > 1) {
                                    handler.sendEmptyMessage(102);
                                } else if (loadState != 1) {
                                    handler.sendEmptyMessage(102);
                                } else {
                                    handler.sendEmptyMessage(103);
                                }
                                listView.ismHasMore(false);
                            }
                            // loadState is reset only for a non-null 200 reply; any other reply
                            // leaves it unchanged.
                            loadState = 0;
                        }
                    }

                    @Override
                    public void onFailure(String requestMethod, String errMsg, int statusCode) {
                        if (requestTime != searchData.requestTime) {
                            return;
                        }
                        searchRequest = null;
                        loadState = 0;
                        handler.sendEmptyMessage(103);
                    }
                });
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header count, then casts the item to the type that matches
                // searchType.
                Object item = resultAdapter.getItem(position - listView.getHeaderViewsCount());
                if (searchType == 1) {
                    Album album = (Album) item;
                    if (album == null)
                        return;
                    if (album.courses != null && album.courses.size() == 1) {
                        // An album with exactly one course opens that course directly, with type
                        // 1.
                        CourseActivity.launchMe(album.courses.get(0).id, 1, 0);
                    } else {
                        album.actionType = CourseAlbumActivity.ACTION_ORDER;
                        album.actionUpdate = true;
                        CourseAlbumActivity.launchMe(album);
                    }

                } else if (searchType == 2) {
                    Course course = (Course) item;
                    if (course == null)
                        return;
                    CourseActivity.launchMe(course.id, course.type, 0);
                } else if (searchType == 4) {
                    Teacher teacher = (Teacher) item;
                    if (teacher == null)
                        return;
                    TeacherActivity.launchMe(teacher.id);
                }
            }
        });
        listView.setVisibility(View.INVISIBLE);
        // A fresh request object filled with the current paging state; the one from onCreate is
        // replaced.
        searchData = new DoSearchData();
        searchData.requestTime = requestTime;
        searchData.pageNo = pageNo;
        searchData.type = searchType;
        searchData.pageSize = 10;
        // Runs a query that updateQuery received before the view existed.
        if (pendingQuery != null) {
            search(pendingQuery);
        }
        return view;
    }

    @Override
    public void handleMessage(Message msg) {
        // The empty view shows only when there are no results and the query is non-empty. The list
        // stays invisible while results is empty.
        if (loadingDialog.isShowing())
            loadingDialog.hide();
        if (results.size() <= 0 && searchData.qw != null && searchData.qw.length() > 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (results.size() <= 0) {
            listView.setVisibility(View.INVISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        switch (msg.what) {
            case 101:
                emptyLayout.setVisibility(View.INVISIBLE);
                resultAdapter.setResults(results);
                resultAdapter.notifyDataSetChanged();
                break;
            case 102:
                emptyLayout.setVisibility(View.INVISIBLE);
                resultAdapter.setResults(results);
                listView.setDataDone();
                resultAdapter.notifyDataSetChanged();
                break;
            case 103:
                // On failure the empty view is hidden and the error layout is shown instead.
                emptyView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setLoadFail();
                break;
            default:
                break;
        }
    }

    public void search(String query) {
        // Returns before onCreateView has built the adapter; updateQuery keeps such queries in
        // pendingQuery.
        if (searchData == null || resultAdapter == null)
            return;
        HashMap<String, String> map = new HashMap<>();
        if (query != null) {
            map.put("query", query);
        }
        MobclickAgent.onEvent(getActivity(), "Search_search", map);
        // The loading dialog is shown only when no results are on screen, so searching again over
        // shown results does not cover them.
        if (results == null || results.size() <= 0) {
            if (loadingDialog != null)
                showLoading();
        }
        if (results != null) {
            results.clear();
        }
        if (searchRequest != null) {
            searchRequest.cancelRequest();
        }
        // The adapter is rebound to the emptied list before the request goes out.
        resultAdapter.setResults(results);
        resultAdapter.notifyDataSetChanged();
        loadState = 1;
        pageNo = 1;
        listView.resetData();
        this.query = query;
        searchData.qw = this.query;
        searchData.pageNo = pageNo;
        // The fresh stamp goes into both requestTime and searchData.
        requestTime = System.currentTimeMillis();
        searchData.requestTime = requestTime;
        searchRequest = RequestManager.getInstance().sendRequest(searchData, new BaseRequest.ResponseCallback<List>() {
            @Override
            public void onSuccess(String requestMethod, List result, int httpCode) {
                if (requestTime != searchData.requestTime) {
                    return;
                }
                // For a null result or a non-200 code nothing is posted, and loadState stays 1.
                if (result != null && httpCode == 200) {
                    boolean newSearch = searchData.isNewQuery();
                    if (result.size() > 0) {
                        results.addAll(result);
                        resultAdapter.setResults(results);
                        // After page 1 arrives, pageNo becomes 2 and load-more is enabled.
                        pageNo = searchData.pageNo + 1;
                        listView.ismHasMore(true);
                        listView.setDataDone();
                        resultAdapter.notifyDataSetChanged();
                        loadState = 0;
                        handler.sendEmptyMessage(101);
                        if (newSearch) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("keyword", query);
                            if (resultAdapter != null)
                                map.put("resultCount", resultAdapter.getCount() + "");
                            MobclickAgent.onEvent(getActivity(), "Search_resultCount", map);
                        }
                    } else {
                        // With zero results, paging stays at 1, load-more is turned off and 101 is
                        // posted, so handleMessage can show the empty view.
                        pageNo = 1;
                        listView.ismHasMore(false);
                        loadState = 0;
                        handler.sendEmptyMessage(101);
                    }
                }
            }

            @Override
            public void onFailure(String requestMethod, String errMsg, int statusCode) {
                if (requestTime != searchData.requestTime) {
                    return;
                }
                loadState = 0;
                handler.sendEmptyMessage(103);
            }
        });
    }

    /**
     * Searches only when the query differs from the last one sent. A null query with no previous
     * query still searches. Before onCreateView, the query is kept in pendingQuery.
     */
    public void updateQuery(String query) {
        if (searchData != null && resultAdapter != null) {
            if (searchData.qw == null || !searchData.qw.equals(query)) {
                search(query);
            }
        } else {
            pendingQuery = query;
        }
    }
}
