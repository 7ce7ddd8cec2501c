/*
 * Shows the category tab of the discovery screen as a list of categories, with an extra group of
 * up to six cached categories pinned at the top. onCreateView builds the list and its loading,
 * refresh and empty views, fills the pinned group from CategoryCache and starts the category-tree
 * request. onPageShown refreshes the pinned group each time the page becomes visible. The request
 * callback rewrites the shared categories list and signals the handler. Only handleMessage changes
 * the views: message 101 shows the list and 102 shows the refresh state.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.CategoryAdapter;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CategoryCache;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCategoryTreeData;
import com.welrovex.jdxk.widget.EmptyView;

import java.util.ArrayList;

public class RecommendCategoryFragment extends BaseFragment implements MessageCallback {

	private ListView listView;
	private ArrayList<Category> categories;
	CategoryAdapter categoryAdapter;
	private Category recentCategory;
	private View loadingView;
	private LinearLayout refreshLayout;
	private FrameLayout loadingLayout;
	private EmptyView emptyView;
	
	/**
	 * The handler passes the request outcome to handleMessage through MessageCallback, so the
	 * codes 101 and 102 here must match the ones sent from cancelRequests.
	 */
	private Handler handler = new WeakHandlers.WeakHandler(this);
	/**
	 * Static, so the last result code is shared by every instance and outlives the view;
	 * handleMessage compares it with -1 to pick the empty view state.
	 */
	private static int lastResultCode;
	
	@Override
	public String getPageName() {
		return "发现_分类页";
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 101:
				emptyView.setState(2);
				loadingView.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				categoryAdapter.setCategories(categories);
				break;
			case 102:
				loadingView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				// For example, an errorType of -1 sets state 1, and any other failure code sets
				// state 2.
				if (lastResultCode == -1) {
					emptyView.setState(1);
				} else {
					emptyView.setState(2);
				}
				break;
		}
	}
	
	@Override
	public void onPageShown() {
		super.onPageShown();
		updateRecentCategories(CategoryCache.getInstance().getCategories());
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_recommend_category, null);
		
		listView = (ListView) view.findViewById(R.id.listview);
		categories = new ArrayList<>();
		categoryAdapter = new CategoryAdapter(getActivity());
		View footer = new View(getActivity());
		// A blank footer as tall as index_category_bottom_padding leaves space below the last
		// category row.
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_category_bottom_padding)));
		listView.addFooterView(footer);
		
		listView.setAdapter(categoryAdapter);
		
		//初始化loading
		loadingView = view.findViewById(R.id.loading);
		loadingView.setVisibility(View.GONE);
		refreshLayout = (LinearLayout) view.findViewById(R.id.refresh_layout);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout = (FrameLayout) view.findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starts the category request again and swaps the refresh prompt for the loading
				// layout until handleMessage hides it.
				cancelRequests();
				refreshLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
			}
		});

		emptyView = new EmptyView(getContext());
		emptyView.attachTo(view.findViewById(R.id.fl_recommend_cate_root));
		emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
			@Override
			public void onEmptyViewClick(View v) {
				// The settings button opens Wi-Fi settings, while the refresh button only repeats
				// the category request.
				switch(v.getId()){
					case R.id.empty_bt_setting:
						getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						break;
					case R.id.empty_bt_refresh:
						cancelRequests();
						break;
				}
			}
		});

		recentCategory = new Category();
		recentCategory.name = "最近查看";
		// The id -1 sets this group apart from server categories. It is built before the first
		// updateRecentCategories call, which writes its children.
		recentCategory.id = -1L;
		updateRecentCategories(CategoryCache.getInstance().getCategories());

		// A successful load refills categories and keeps the recent group at the top.
		cancelRequests();
		
		return view;
	}

	/**
	 * Copies at most the first six cached categories into the pinned group; for example, a cache
	 * of 10 gives 6 children and a cache of 3 gives 3. A null or empty cache changes nothing, so
	 * earlier children stay. Any earlier entry of the group is removed before it is inserted at
	 * index 0, so the list holds it once.
	 */
	private void updateRecentCategories(ArrayList<Category> categoryCache) {
		if (categoryCache != null && categoryCache.size() > 0) {
			int size = categoryCache.size() < 6 ? categoryCache.size() : 6;
			Category[] cates = new Category[size];
			for (int i = 0; i < size; i++) {
				cates[i] = categoryCache.get(i);
			}
			recentCategory.children = cates;
			categories.remove(recentCategory);
			categories.add(0, recentCategory);
			categoryAdapter.setCategories(categories);
		}
	}
	
	private void cancelRequests() {
		// Requests the category tree from ApiService and records the reply's errorType in
		// lastResultCode before branching on it.
		ApiService.getInstance().getCategoryTree(new GetCategoryTreeData(), new BaseRequest.BaseResponseListener<GetCategoryTreeData.CategoryTreeData>() {
			@Override
			public void onResponse(BaseRequestData requestData, int errorType, String errorMsg, BaseResponse<GetCategoryTreeData.CategoryTreeData> response) {
				lastResultCode = errorType;
				if (errorType == BaseResponse.RESPONSE_CODE_OK) {
					// A successful reply with no category array sends no message, so the views
					// keep their current state.
					if (response.data.categories != null) {
						categories.clear();
						for (Category category : response.data.categories) {
							categories.add(category);
						}
						// The pinned group is put back at index 0 only after
						// updateRecentCategories has given it children.
						if (recentCategory.children != null) {
							categories.add(0, recentCategory);
						}
						// The views are not touched here; the handler carries the change to
						// handleMessage.
						handler.sendEmptyMessage(101);
					}
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 102;
					// A null or empty message is replaced with a default text before it is
					// attached to message 102.
					if (errorMsg == null || errorMsg.length() <= 0) {
						errorMsg = "加载失败";
					}
					msg.obj = errorMsg;
					handler.sendMessage(msg);
				}
			}
		});
	}
}
