/*
 * Shows a list of albums that a server request returns in pages. onCreate sets the layout, then
 * bindViews looks up the views and hooks up the back and title clicks. After that, initList builds
 * an empty list behind the adapter and sends the first request. The request callback, the loader
 * listener and the click listeners each receive this activity, so they can reach its list,
 * adapter, request data and page counters.
 */
package com.welrovex.jdxk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.AlbumAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.manager.DownloadManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.SecretAlbumData;
import com.welrovex.jdxk.widget.list.SlideLoadingListView;
import com.welrovex.jdxk.widget.list.SlideOverscrollListView;

import java.util.ArrayList;

public class SecretAlbumsActivity extends BaseActivity {
    Handler handler = new SecretAlbumsHandler(this);
    BaseRequest<BaseResponseData> albumRequest;
    SlideLoadingListView listView;
    ArrayList<Album> albums;
    AlbumAdapter albumAdapter;
    TextView totalCountView;
    /**
     * Both page counters start at zero, and nothing in this class changes them afterwards.
     */
    int pageIndex = 0;
    int pageTotal = 0;
    SecretAlbumData albumData;

    private void initList() {
        DownloadManager.getInstance().refresh();
        listView.setSlideMode(SlideOverscrollListView.SlideMode.NONE);
        albums = new ArrayList<>();
        albumAdapter = new AlbumAdapter(this, albums);
        listView.setAdapter(albumAdapter);
        listView.setLoaderListener(new SecretAlbumsLoaderListener(this));
        listView.setOnItemClickListener(new SecretAlbumsItemClickListener(this));

        // albumData holds the request parameters and is reused by every loadAlbums call, so any
        // value set on it carries into later requests; each request asks for 10 items.
        albumData = new SecretAlbumData();
        albumData.pageSize = 10;
        loadAlbums();
    }

    private void loadAlbums(){
        // Each call replaces albumRequest with the new handle; an earlier request is not cancelled
        // here.
        albumRequest = RequestManager.getInstance().sendRequest(albumData, new SecretAlbumsRequestCallback(this));
    }

    private void bindViews() {
        totalCountView = (TextView) findViewById(R.id.total_count);
        listView = (SlideLoadingListView) findViewById(R.id.listview);
        findViewById(R.id.back).setOnClickListener(new SecretAlbumsBackClickListener(this));
        findViewById(R.id.title_text).setOnClickListener(new SecretAlbumsTitleClickListener(this));
    }

    @Override
    public void onLoadingFinished() {
        super.onLoadingFinished();
        // Hides the loading view with INVISIBLE rather than GONE, so it still takes its space in
        // the layout.
        View loading = findViewById(R.id.loading);
        loading.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_albums);
        pageName = "私密课单页";
        pageType = 1;

        // bindViews must come first, because initList calls methods on listView and would fail
        // while it is still null.
        bindViews();
        initList();

    }
}
