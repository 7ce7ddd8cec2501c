/*
 * Shows recommended live classes for one category in a paged list, and opens LiveDetailActivity
 * for a tapped row after logging an analytics event with the tab name. Unlike GroupsFragment, it
 * keeps no running list. Each response stores only its own page in liveList, caches it in
 * LiveListManager and posts MSG_END, and showFooterLoading later clears the adapter on a refresh
 * and then appends that page. isRefresh, recorded by the last loadLives call, decides whether the
 * clear happens.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.ChoiceLiveAdapter;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LiveRecommendFragment extends BaseLoadListFragment {
    private GetLiveRecommedListData liveRequestData;
    private BaseRequest<BaseResponseData> liveRequest;
    private boolean isRefresh;
    private ChoiceLiveAdapter liveAdapter;
    /**
     * Holds only the most recent response page. It is null or empty when that page had no lives,
     * and it is read by showFooterLoading.
     */
    private List<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> liveList;
    private LiveRecommendFragment instance;
    /**
     * An int here, read with getInt, and sent as the request's category.
     */
    private int category = 0;
    private String categoryName;

    public static LiveRecommendFragment newInstance(Bundle bundle) {
        LiveRecommendFragment liveRecommendFragment = new LiveRecommendFragment();
        liveRecommendFragment.setArguments(bundle);
        return liveRecommendFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getInt("category", 0);
            categoryName = bundle.getString("categoryName");
        }
        pageCount = 1;
        pageIndex = 1;
        liveRequestData = new GetLiveRecommedListData();
        liveAdapter = new ChoiceLiveAdapter();
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(context, R.layout.fragment_live_recommend, null);
        initView();
        addFooter();
        listView.setAdapter(liveAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the list position to an adapter index by subtracting the header views,
                // and positions outside the adapter, such as the footers, return early. With one
                // header, position 3 maps to item 2.
                int pos = i - listView.getHeaderViewsCount();
                if (pos < 0 || pos >= liveAdapter.getCount()) {
                    return;
                }
                GetLiveRecommedListData.LiveRecommedListData.LiveListBean live = liveAdapter.getItem(pos);

                HashMap<String, String> attributes = new HashMap<>();
                // categoryName is null when the argument was missing, and the tab attribute is
                // then null too.
                attributes.put("tab", categoryName);
                MobclickAgent.onEvent(getActivity(), "Home_live", attributes);

                Intent intent = new Intent(context, LiveDetailActivity.class);
                // The id passed to LiveDetailActivity as liveId is the item's groupId field.
                intent.putExtra("liveId", live.groupId);
                context.startActivity(intent);
            }
        });

        View footerView = new View(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(15.0F)));
        listView.addFooterView(footerView);

        loadLives(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (instance != null) {
            // The list is re-sorted each time the page resumes or is shown again, as long as the
            // fragment has not been destroyed.
            liveAdapter.resortList();
        }
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        if (instance != null && liveAdapter != null) {
            liveAdapter.resortList();
        }
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        loadLives(true);
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Same paging as GroupsFragment: a refresh restarts at page 1, and otherwise pageNo is
     * pageCount, which each non-empty response advances by one.
     */
    private void loadLives(boolean isRefresh) {
        this.isRefresh = isRefresh;
        // Fixed at 1 on every request, alongside the category.
        liveRequestData.typeList = 1;
        liveRequestData.category = category;
        if (isRefresh) {
            pageCount = 1;
            pageIndex = 1;
        } else {
            pageIndex = pageCount;
        }
        liveRequestData.pageNo = pageIndex;
        if (liveRequest != null) {
            liveRequest.cancelRequest();
        }
        liveRequest = ApiService.getInstance().getLiveRecommendList(liveRequestData, new BaseRequest.BaseResponseListener<GetLiveRecommedListData.LiveRecommedListData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int code, String s, BaseResponse<GetLiveRecommedListData.LiveRecommedListData> baseResponse) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    // A missing liveList in the response becomes null instead of throwing. Both
                    // null and empty count as no data and post MSG_RESET.
                    liveList = baseResponse.data.liveList == null ? null : Arrays.asList(baseResponse.data.liveList);
                    if (liveList != null && liveList.size() > 0) {
                        // Only non-empty pages are cached and advance pageCount.
                        LiveListManager.getInstance().cacheGroupInfos(liveList);
                        pageCount++;
                        handler.sendEmptyMessage(MSG_END);
                    } else {
                        handler.sendEmptyMessage(MSG_RESET);
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_FAIL;
                    // Uses the server message when it is non-empty, otherwise a fixed load-failed
                    // text.
                    if (s != null && s.length() > 0) {
                        message.obj = s;
                    } else {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(liveRequest);
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // After the base behavior, loads the next page.
        loadLives(false);
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        // A refresh clears the adapter before adding, so the first page replaces the old rows;
        // later pages append. After a refresh followed by one more page load, the adapter holds
        // the page 1 rows followed by the page 2 rows.
        if (isRefresh) {
            liveAdapter.clearItems();
        }
        liveAdapter.addItems(liveList);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // liveRequest is first set by loadLives, called from onCreateView, so this depends on the
        // view having been created.
        liveRequest.retry();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that the instance checks in onResume and onPageShown skip re-sorting once the
        // fragment is destroyed.
        instance = null;
    }

    @Override
    public String getPageName() {
        return "精选直播课";
    }
}
