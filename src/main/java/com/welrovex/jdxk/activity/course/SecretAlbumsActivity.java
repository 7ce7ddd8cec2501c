/*
 * Shows a paged list of albums fetched through ApiService, with a count label and tap-through to
 * AlbumActivity. onCreate binds the views, and initList builds the adapter and list listeners
 * before loadAlbums issues the first request. Each response appends to the shared albums list and
 * moves the requestData cursor. It then posts a code (201, 202 or 203) to the handler, and
 * handleMessage refreshes the adapter, label and list state. A load failure shows a toast and
 * closes the page one second later.
 */
package com.welrovex.jdxk.activity.course;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.adapter.SecretAlbumAdapter;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.SecretAlbumData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.list.SlideLoadingListView;
import com.welrovex.jdxk.widget.list.SlideOverscrollListView.SlideMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SecretAlbumsActivity extends BaseActivity implements MessageCallback {
    private SlideLoadingListView listView;
    private TextView totalCountView;
    private SecretAlbumAdapter adapter;
    private ArrayList<Album> albums;

    private BaseRequest<BaseResponseData> request;
    private SecretAlbumData requestData;

    /**
     * Index of the page most recently requested; it is compared with pageCount so that only one
     * next-page request is in flight at a time.
     */
    private int loadingPage = 0;
    /**
     * Incremented on every successful response once the accumulated list is non-empty. After the
     * first page it is 1 while loadingPage is still 0, which lets onLoadMore fire once.
     */
    private int pageCount = 0;

    private Handler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // 201 means new albums arrived, 202 means no further albums, 203 means the request failed
        // and 204 is the delayed close scheduled by 203.
        switch (msg.what) {
            case 201:
                // The adapter receives the same list instance the response callback appends to.
                adapter.setAlbums(albums);
                adapter.notifyDataSetChanged();
                // arg1 carries the server's totalCount, not the number of albums loaded so far.
                totalCountView.setText("共" + msg.arg1 + "个课单");
                hideLoading();
                break;
            case 202:
                hideLoading();
                // Reached for an empty page or a missing album list. In the second case the
                // message is sent without arg1, so the label shows 0.
                listView.setDataDone();
                totalCountView.setText("共" + msg.arg1 + "个课单");
                adapter.notifyDataSetChanged();
                break;
            case 203:
                // When there is no connectivity, a generic network error is shown instead of the
                // server or fallback text held in msg.obj.
                if(!CommonUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.net_work_error), false);
                } else {
                    showToast((String)msg.obj, false);
                }
                listView.setLoadFail();
                // close the page shortly after a load failure
                Message delayMsg = handler.obtainMessage();
                delayMsg.what = 204;
                handler.sendMessageDelayed(delayMsg, 1000);
                break;
            case 204:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_albums);
        pendingTag = "私密课单页";
        pendingState = 1;
        initViews();
        initList();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
    }

    private void initList() {
        CourseDownloader.getInstance().clearCoursePaths();
        listView.setSlideMode(SlideMode.NONE);
        albums = new ArrayList<>();
        adapter = new SecretAlbumAdapter(this, albums);
        listView.setAdapter(adapter);
        listView.setLoaderListener(new SlideLoadingListView.LoadingListener() {

            @Override
            public void onRetry() {
                request.retry();
            }

            @Override
            public void onLoadMore() {
                // only request the next page once the previous one has arrived
                if(loadingPage == pageCount - 1 && request != null) {
                    // Setting loadingPage before the request makes onLoadMore calls before the
                    // response fail the check. For example, with pageCount 1 this sets loadingPage
                    // to 1, and calls then compare 1 with 0 until the response raises pageCount to
                    // 2.
                    loadingPage = pageCount;
                    request.doGetMore(requestData);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SecretAlbumsActivity.this, AlbumActivity.class);
                // Both the whole album and its id are passed to the detail screen.
                intent.putExtra("album", (Serializable) albums.get(position));
                intent.putExtra("albumId", albums.get(position).id);
                startActivity(intent);
            }
        });
        requestData = new SecretAlbumData();
        // Pages hold 10 albums; the same requestData object is reused and mutated for every later
        // page.
        requestData.pageSize = 10;
        loadAlbums();
    }

    private void loadAlbums() {
        request = ApiService.getInstance().getPrivateAlbum(requestData, new BaseRequest.BaseResponseListener<SecretAlbumData.GetSecretAlbumData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int result, String msg, BaseResponse<SecretAlbumData.GetSecretAlbumData> response) {
                // A result of 0 is treated as success; any other value goes to the 203 failure
                // path.
                if(result == 0) {
                    if(response.data != null && response.data.albumList != null) {
                        ArrayList<Album> tmpList = new ArrayList<>(Arrays.asList(response.data.albumList));
                        albums.addAll(tmpList);
                        if(albums.size() > 0) {
                            // The orderId of the last album loaded becomes the cursor that
                            // doGetMore sends for the next page.
                            SecretAlbumsActivity.this.requestData.orderId = albums.get(albums.size() - 1).orderId;
                            pageCount++;
                        }
                        Message msgTmp = handler.obtainMessage();
                        msgTmp.arg1 = response.data.totalCount;
                        // A successful but empty page is reported as 202, which marks the list as
                        // finished rather than refreshing it.
                        if(tmpList.size() > 0) {
                            msgTmp.what = 201;
                            handler.sendMessage(msgTmp);
                        } else {
                            msgTmp.what = 202;
                            handler.sendMessage(msgTmp);
                        }
                    } else {
                        handler.sendEmptyMessage(202);
                    }
                } else {
                    Message msgTmp = handler.obtainMessage();
                    msgTmp.what = 203;
                    // Empty or null server text is replaced with the load_album_error string
                    // resource.
                    if(msg != null && msg.length() > 0) {
                        msgTmp.obj = msg;
                    } else {
                        msgTmp.obj = getResources().getString(R.string.load_album_error);
                    }
                    handler.sendMessage(msgTmp);
                }
            }
        });
        addRequest(request);
    }

    private void initViews() {
        totalCountView = (TextView) findViewById(R.id.total_count);
        listView = (SlideLoadingListView) findViewById(R.id.listview);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the title closes the page just as the back button does.
        findViewById(R.id.title_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
