/*
 * Shows the user's collected albums in a paged grid built on BaseLoadFragment, requesting 12 per
 * call. onCreateView inflates the layout and runs initViews, then either restores albums, page and
 * hasMore from the saved bundle or calls loadAlbums. loadAlbums sends the request through
 * ApiClient with an AlbumRequestCallback. The show* overrides push albums into the adapter and
 * switch between the no-data layout and the empty image. onResume reloads from the first page when
 * MyApplication.needRefreshCollect is set, and registers a receiver for the
 * "com.welrovex.jdxk.changeuser" action, guarded by a flag and removed in onDestroy.
 */
package com.welrovex.jdxk.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.adapter.AlbumAdapter;
import com.welrovex.jdxk.api.ApiClient;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAlbumData;

import java.util.ArrayList;

/**
 * 我的收藏
 */
public class CollectFragment extends BaseLoadFragment {
	private LinearLayout noDataLayout;
	private ImageView emptyImage;
	LinearLayout loadingLayout;
	AlbumAdapter adapter;
	ArrayList<Album> albums;
	GetAlbumData albumData;
	private UserChangeReceiver userChangeReceiver;
	/**
	 * Tracks registration so repeated onResume calls register the receiver only once, and
	 * onDestroy unregisters only when it was registered.
	 */
	private boolean userReceiverRegistered;
	private BaseRequest<BaseResponseData> request;

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// Must run first because it assigns gridView and refreshGridView, which are used below.
		initRefreshView();
		// 无数据状态
		noDataLayout = (LinearLayout) rootView.findViewById(R.id.no_data_layout);
		noDataLayout.setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.recover_layout).setOnClickListener(new RefreshClickListener(this));
		emptyImage = (ImageView) rootView.findViewById(R.id.empty_image);
		emptyImage.setVisibility(View.INVISIBLE);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.GONE);
		ImageView splitLine1 = new ImageView(getActivity());
		LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getActivity().getResources().getDimension(2131165215));
		splitLine1.setBackgroundColor(getResources().getColor(2131427339));
		splitLine1.setLayoutParams(lpImage);
		// splitLine1 is a full-width coloured strip passed to gridView.a, and line2 is a blank
		// full-width view passed to gridView.b.
		gridView.a(splitLine1);
		View line2 = new View(getActivity());
		line2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(2131165198)));
		gridView.b(line2);
		albums = new ArrayList<Album>();
		adapter = new AlbumAdapter(getActivity(), albums, 1);
		albumData = new GetAlbumData();
		albumData.pageSize = 12;
		// Cleared here because onCreateView loads anyway. If it were left set, the following
		// onResume would clear the list and load the first page a second time.
		MyApplication.needRefreshCollect = false;
		refreshGridView.setOnRefreshListener(new RefreshListener(this));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ItemClickListener(this));
	}

	/**
	 * 注册用户信息修改广播
	 */
	private void registerUserReceiver() {
		if (userReceiverRegistered) {
			// Already registered, so nothing to do.
			return;
		}
		if (userChangeReceiver == null) {
			userChangeReceiver = new UserChangeReceiver(this);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrovex.jdxk.changeuser");
		getActivity().registerReceiver(userChangeReceiver, intentFilter);
		userReceiverRegistered = true;
	}

	private void unregisterUserReceiver() {
		if (!userReceiverRegistered) {
			// Skips unregistering a receiver that was never registered, which Android rejects with
			// an IllegalArgumentException.
			return;
		}
		getActivity().unregisterReceiver(userChangeReceiver);
		userReceiverRegistered = false;
	}

	/**
	 * 加载专辑
	 */
	final synchronized void loadAlbums() {
		// Keeps the latest request so onCreateView can cancel it before replacing the list with
		// saved state.
		request = ApiClient.getInstance().getAlbums(albumData, new AlbumRequestCallback(this));
	}

	/**
	 * HANDLER 处理器
	 * 
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		// The base class updates the footer first, and then the loading layout and empty image are
		// hidden for every message code.
		super.handleMessage(msg);
		hideEmptyViews();
		int what = msg.what;
	}

	/**
	 * 显示LOADING状态
	 */
	@Override
	public void showLoadingState() {
		super.showLoadingState();
		// Beyond updating the footer, this override also starts a request.
		loadAlbums();
	}

	/**
	 * 加载完毕
	 */
	@Override
	public void showDataLoaded() {
		super.showDataLoaded();
		adapter.setData(albums);
		adapter.notifyDataSetChanged();
		noDataLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * 加载错误显示界面
	 */
	@Override
	public void showLoadFailed() {
		super.showLoadFailed();
		adapter.setData(albums);
		adapter.notifyDataSetChanged();
		emptyImage.setVisibility(View.INVISIBLE);
		// A null or empty list shows the no-data layout. Otherwise it is GONE, so loaded albums
		// stay visible under the retry footer.
		if (albums == null || albums.size() <= 0) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 没有更多数据显示界面
	 */
	@Override
	public void showNoMoreData() {
		super.showNoMoreData();
		adapter.setData(albums);
		adapter.notifyDataSetChanged();
		noDataLayout.setVisibility(View.INVISIBLE);
		// The empty image appears only when there are zero albums.
		if (albums == null || albums.size() <= 0) {
			emptyImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示LOADING页（加载更多）
	 */
	@Override
	public void showLoadingMore() {
		super.showLoadingMore();
		loadAlbums();
	}

	/**
	 * 隐藏加载中和空数据视图
	 */
	public void hideEmptyViews() {
		loadingLayout.setVisibility(View.GONE);
		emptyImage.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "我的_收藏页";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(2130903090, null);
		initViews();
		// Restores only when albums were saved, which onSaveInstanceState does only for a
		// non-empty list.
		if (savedInstanceState != null && savedInstanceState.getSerializable("albums") != null) {
			if (request != null) {
				// Cancels an earlier request before the saved albums replace the adapter data.
				request.cancelRequest();
			}
			try {
				albums = (ArrayList<Album>) savedInstanceState.getSerializable("albums");
				adapter.setData(albums);
				adapter.notifyDataSetChanged();
				curPage = savedInstanceState.getInt("curPage");
				// The next page follows the saved one, so a saved curPage of 2 gives nextPage 3.
				nextPage = curPage + 1;
				// Later requests are built from the orderId of the last restored album.
				albumData.id = albums.get(albums.size() - 1).orderId;
				hideEmptyViews();
				isLoaded = savedInstanceState.getBoolean("hasMore");
				// A saved hasMore of false puts the footer straight into its no-more state.
				if (!isLoaded) {
					showNoMoreData();
				}
			} catch (Exception e) {
				// A failure here is only printed, and this branch starts no load.
				e.printStackTrace();
			}
		} else {
			loadAlbums();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterUserReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		onUserInvisible();
	}

	@Override
	public void onResume() {
		super.onResume();
		onUserVisible();
		// A full reset: clears the list, zeroes both page counters and albumData.id, requests
		// again, then clears the flag.
		if (MyApplication.needRefreshCollect) {
			albums.clear();
			adapter.notifyDataSetChanged();
			nextPage = 0;
			curPage = 0;
			albumData.id = 0;
			loadAlbums();
			MyApplication.needRefreshCollect = false;
		}
		adapter.notifyDataSetChanged();
		registerUserReceiver();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An empty list is not saved, so a recreated fragment loads from scratch.
		if (albums != null && albums.size() > 0) {
			outState.putSerializable("albums", albums);
			outState.putInt("curPage", curPage);
			outState.putBoolean("hasMore", isLoaded);
		}
		super.onSaveInstanceState(outState);
	}
}
