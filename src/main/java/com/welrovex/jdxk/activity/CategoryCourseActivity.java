/*
 * Lists the albums of one category named in the intent, with pull-to-refresh and load-more driven
 * by BaseListActivity, which calls the overrides here. Every refresh or load-more request goes
 * through loadAlbums, which sends the same GetCategoryAlbumData and hands the reply to
 * CategoryAlbumResponseHandler. The finish and failure callbacks then rebind the adapter to the
 * albums list and choose among the list, the empty layout and the empty icon.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.AlbumListAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetCategoryAlbumData;

import java.util.ArrayList;

public class CategoryCourseActivity extends BaseListActivity {
	/**
	 * Zero unless the intent supplies categoryId; copied into albumData when the views are set up.
	 */
	private long categoryId = 0;

	private AlbumListAdapter albumAdapter;
	private LinearLayout emptyLayout;
	LinearLayout loadingLayout;
	private ImageView emptyIcon;

	ArrayList<Album> albums;
	GetCategoryAlbumData albumData;

	private BaseRequest<BaseResponseData> request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pageName = "发现_课程页";
		this.pageMode = 1;
		setContentView(R.layout.activity_category_course);
		initViews();

		loadAlbums();
	}

	private void initViews() {
		Intent intent = getIntent();
		categoryId = intent.getLongExtra("categoryId", categoryId);
		String name = intent.getStringExtra("name");
		((TextView) findViewById(R.id.title_text)).setText(name);

		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

		initListView();
		initRefreshView();
		// Blank spacer of index_list_padding height, added as a list footer to pad the end of the
		// list.
		View headerView = new View(this);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
		listView.addFooterView(headerView);
		emptyLayout = (LinearLayout) findViewById(R.id.refresh);
		// Hidden until a refresh finishes; onRefreshFinished decides whether it shows.
		emptyLayout.setVisibility(View.INVISIBLE);
		findViewById(R.id.refresh_layout).setOnClickListener(new RefreshLayoutClickListener(this));
		emptyIcon = (ImageView) findViewById(R.id.icon);
		loadingLayout = (LinearLayout) findViewById(R.id.loading);
		albums = new ArrayList<Album>();
		albumAdapter = new AlbumListAdapter(this, albums);
		albumData = new GetCategoryAlbumData();
		albumData.categoryId = categoryId;
		refreshListView.setOnRefreshListener(new AlbumRefreshListener(this));
		listView.setAdapter(albumAdapter);
		listView.setOnItemClickListener(new AlbumItemClickListener(this));
	}

	/**
	 * Keeps the latest request in a field; synchronized on the activity, so a refresh and a
	 * load-more cannot run this method at the same time.
	 */
	final synchronized void loadAlbums() {
		request = RequestManager.getInstance().getCategoryAlbums(albumData, new CategoryAlbumResponseHandler(this));
	}

	@Override
	public void handleMessage(Message msg) {
		// Both indicators are hidden for every message before the base class handles it; message
		// 102 carries an error string that is passed to showError.
		loadingLayout.setVisibility(View.INVISIBLE);
		emptyIcon.setVisibility(View.INVISIBLE);
		super.handleMessage(msg);
		switch (msg.what) {
		case 102:
			showError((String) msg.obj, false);
			break;
		}
	}

	@Override
	public void onRefreshData() {
		super.onRefreshData();
		loadAlbums();
	}

	@Override
	public void onLoadMoreFinished() {
		super.onLoadMoreFinished();
		emptyIcon.setVisibility(View.INVISIBLE);
		albumAdapter.setAlbums(albums);
		albumAdapter.notifyDataSetChanged();
		refreshListView.refreshComplete();
		emptyLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onRefreshFinished() {
		super.onRefreshFinished();
		albumAdapter.setAlbums(albums);
		albumAdapter.notifyDataSetChanged();
		emptyIcon.setVisibility(View.INVISIBLE);
		// After a refresh, the empty layout is shown only when no albums are present; otherwise it
		// is removed from the layout with GONE.
		if (albums != null && albums.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadFailed() {
		super.onLoadFailed();
		albumAdapter.setAlbums(albums);
		albumAdapter.notifyDataSetChanged();
		refreshListView.refreshComplete();
		emptyLayout.setVisibility(View.INVISIBLE);
		// On failure the empty layout stays hidden and the icon appears only when there is nothing
		// to show, so a list loaded earlier stays visible after a failed load.
		if (albums == null || albums.size() <= 0) {
			emptyIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadMoreData() {
		super.onLoadMoreData();
		loadAlbums();
	}
}
