/*
 * Shows the albums (课单) of one group so the user can pick one, then opens TaskSelectCourseActivity
 * to choose a course and passes that result straight back to this page's caller. onCreate reads
 * groupId, builds the list with its footers and starts loadAlbums. loadAlbums cancels any earlier
 * request, fetches the list and posts 105 or 102 to the inherited handler. Messages pass through
 * dispatchMessage, which hides the spinner and empty icon before RefreshListPage reacts. The
 * overridden cancelTasks, hideFooter and showFooterFail hooks then rebind albums and decide
 * whether the empty icon or the retry view shows.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.GiftAlbumAdapter;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupGiftListData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 课单选择页
 **/
public class TaskSelectAlbumActivity  extends RefreshListPage implements MessageCallback,LoadListener
{
    /**
     * Group whose albums are requested. It stays 0 when the intent has no groupId extra, because
     * the field's own value is passed as the default.
     */
    private long groupId;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private ImageView iconView;
    private ArrayList<GiftAlbum> albums;
    private GiftAlbumAdapter adapter;


    /**
     * Last request built by loadAlbums. Refresh, the retry tap and showLoading call retry on it
     * instead of building a new one, and loadAlbums cancels it before replacing it.
     */
    private BaseRequest<BaseResponseData> request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "课单选择页";
        pendingState = 1;
        setContentView(R.layout.activity_task_select_album);
        // onFinish must run before loadAlbums: it creates albums and the adapter that the response
        // callback and the hooks write into.
        onFinish();
        onPopupDismissed();
        loadAlbums();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onFinish() {
        groupId = getIntent().getLongExtra("groupId", groupId);

        ((TextView) findViewById(R.id.title_text)).setText("选择课单");
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
        initViews();

        addFooter();

        // This blank view, added after the base footer, leaves index_list_padding of space at the
        // end of the list.
        View blank = new View(this);
        blank.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(blank);
        emptyView = (LinearLayout) findViewById(R.id.refresh);
        emptyView.setVisibility(View.INVISIBLE);
        // The retry view starts INVISIBLE and is revealed by showFooterFail when nothing has
        // loaded. Tapping it shows the spinner and reruns the stored request, or starts a first
        // load.
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                if (request != null) {
                    request.retry();
                } else {
                    loadAlbums();
                }
            }
        });
        iconView = (ImageView) findViewById(R.id.icon);
        // loadingView is looked up after the retry listener is attached, which works because the
        // listener only reads it when tapped.
        loadingView = (LinearLayout) findViewById(R.id.loading);
        albums = new ArrayList<GiftAlbum>();
        adapter = new GiftAlbumAdapter(this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into albums. Ids outside 0..size-1, such as the
                // -1 that ListView footer rows report, are ignored.
                if (id < 0 || id >= albums.size()) {
                    return;
                }
                Intent intent = new Intent(TaskSelectAlbumActivity.this, TaskSelectCourseActivity.class);
                intent.putExtra("album", (Serializable) albums.get((int) id));
                // Request code 10001 links the course page's result to onActivityResult.
                startActivityForResult(intent, 10001);
            }
        });
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Resets the paging counters from RefreshListPage before loading again, then reuses the
        // existing request when there is one.
        loadedCount = 0;
        totalCount = 0;
        if (request != null) {
            request.retry();
        } else {
            loadAlbums();
        }
    }

    private void onPopupDismissed() {
    }

    @Override
    public void onLoad() {

    }

    private synchronized void loadAlbums() {
        // The previous request is cancelled before a new one replaces it in request; synchronized
        // keeps two calls from building requests at the same time.
        if (request != null) {
            request.cancelRequest();
        }
        GetGroupGiftListData giftListData = new GetGroupGiftListData();
        giftListData.groupId = groupId;
        request = ApiService.getInstance().getGroupTaskCourse(giftListData, new BaseRequest.BaseResponseListener<GetGroupGiftListData.GroupGiftData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int respCode, String errMsg, BaseResponse<GetGroupGiftListData.GroupGiftData> resp) {
                if (respCode == BaseResponse.RESPONSE_CODE_OK) {
                    // A successful reply replaces the whole albums list. A null data or list still
                    // posts 105, but leaves albums as it was.
                    if (resp.data != null && resp.data.list != null) {
                        ArrayList<GiftAlbum> coursesList = new ArrayList<>(Arrays.asList(resp.data.list));
                        albums.clear();
                        albums.addAll(coursesList);
                        Message message = handler.obtainMessage();
                        message.what = 105;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(105);
                    }
                } else {
                    // Errors post 102 with errMsg as obj, which dispatchMessage shows as a toast.
                    handler.sendMessage(handler.obtainMessage(102, errMsg));
                }
            }
        });

        addRequest(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a course was chosen, its result Intent, carrying the course extra, is passed
        // unchanged to this page's caller and the page closes. A cancelled pick keeps the album
        // list open.
        if (requestCode == 10001 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
    }

    @Override
    public void showLoading() {
        // After the base loading state is shown, the stored request is retried, or a first load
        // starts if none exists.
        super.showLoading();
        if (request != null) {
            request.retry();
        } else {
            loadAlbums();
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // This hook redraws the list from albums and hides both the empty icon and the retry view.
        iconView.setVisibility(View.INVISIBLE);
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void hideFooter() {
        // Shows the empty icon only when albums is empty after the redraw; the retry view is set
        // to GONE.
        super.hideFooter();
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        if (albums == null || albums.size() <= 0) {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Every message first hides the spinner and the empty icon, so the hooks run by the base
        // class decide visibility from scratch.
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102:
                showToast((String)msg.obj,false);
                break;
            default:
                break;
        }
    }

    @Override
    public void showFooterFail() {
        // On failure the retry view is shown only when nothing is listed. If albums already has
        // entries, it stays hidden and the existing list remains visible.
        super.showFooterFail();
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        if (albums != null && albums.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);

        }
    }

}
