/*
 * Lists the user's collected albums as a paged list with pull-to-refresh, built on
 * BaseLoadListFragment, whose handler messages drive the footer states. Paging uses a cursor:
 * albumRequestData.id holds the orderId of the last loaded album and is set to 0 for a fresh load,
 * while pageCount 0 marks that the next successful response replaces the list instead of
 * appending. requestAlbums creates the request object, and later loads mostly go through doGetMore
 * on it with the current cursor. State saved by onSaveInstanceState is restored in onCreateView
 * without any network call.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.adapter.AlbumAdapter2;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAlbumData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CollectAlbumsFragment extends BaseLoadListFragment
{
    private AlbumAdapter2 albumAdapter;
    /**
     * The adapter receives this list at creation, and the list is changed in place. Each
     * footer-state method hands it back to the adapter and notifies it.
     */
    private ArrayList<Album> albums;
    private LinearLayout refreshView;
    private ImageView iconView;
    private LinearLayout loadingView;
    /**
     * Holds the shared request parameters, with a page size of 12 and id as the paging cursor.
     */
    private GetAlbumData albumRequestData;
    /**
     * Only one request is kept. requestAlbums cancels the old one before creating another.
     */
    private BaseRequest<BaseResponseData> request;

    @Override
    public String getPageName()
    {
        return "收藏_课单列表页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_collect_course, null);
        initViews();

        // The restore path runs only when albums were saved, which onSaveInstanceState does only
        // for a non-empty list.
        if(savedInstanceState != null && savedInstanceState.getSerializable("albums") != null)
        {
            if (request != null)
            {
                request.cancelRequest();
            }

            try
            {
                albums = (ArrayList<Album>) savedInstanceState.getSerializable("albums");
                albumAdapter.setAlbums(albums);
                albumAdapter.notifyDataSetChanged();
                pageIndex = savedInstanceState.getInt("curPage");
                // Setting pageCount above 0 makes the next response append rather than clear. For
                // example, a saved curPage of 2 gives pageIndex 2 and pageCount 3.
                pageCount = pageIndex+1;
                // The list is non-empty here, so the cursor resumes after the last restored album.
                albumRequestData.id = albums.get(albums.size() - 1).orderId;
                initHeader();
                hasMore = savedInstanceState.getBoolean("hasMore");
                // When no more pages were left, the footer is hidden, which also sets the empty
                // view by list size.
                if (!hasMore)
                {
                    hideFooter();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            requestAlbums();
        }
        return rootView;
    }

    private void initViews() {
        initView();
        addFooter();

        // Adds a blank spacer with the height of compoent_layout_margin after the footer that
        // addFooter adds.
        View view = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.compoent_layout_margin));
        view.setLayoutParams(params);
        listView.addFooterView(view);

        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        // Tapping the refresh layout shows the loading view and resends the current cursor. Before
        // any request exists, the tap only shows the loading view.
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                if (request != null)
                {
                    request.doGetMore(albumRequestData);
                }
            }
        });

        iconView = (ImageView) rootView.findViewById(R.id.icon);
        iconView.setVisibility(View.INVISIBLE);

        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        albums = new ArrayList<>();
        albumAdapter = new AlbumAdapter2(getActivity(), albums);
        albumRequestData = new GetAlbumData();
        albumRequestData.pageSize=12;
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks whose id falls outside the album list, such as on footer rows, are
                // ignored.
                if (id < 0 || id >= albums.size())
                    return;
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                intent.putExtra("title", getResources().getString(R.string.my_album));
                // The item with id 0 gets albumtype 2, and every other item gets 4.
                intent.putExtra("albumtype", id == 0 ? 2 : 4);
                intent.putExtra("albumId", albums.get((int) id).id);
                intent.putExtra("album", (Serializable) albums.get((int) id));
                // Started through the activity, so the result goes to the activity's
                // onActivityResult.
                getActivity().startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected boolean isRefreshEnabled()
    {
        return true;
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        pageCount=0;
        pageIndex = 0;
        albumRequestData.id = 0;
        if (request != null)
        {
            request.doGetMore(albumRequestData);
        } else {
            requestAlbums();
        }
    }

    /**
     * When logged out, this only sends MSG_RESET and shows the empty view; no request is made.
     */
    private synchronized void requestAlbums() {
        if (!AppConfig.getInstance().isLoggedIn())
        {
            handler.sendEmptyMessage(MSG_RESET);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }

        rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        if (request != null)
        {
            request.cancelRequest();
        }

        request = ApiService.getInstance().getCollectedAlbums(albumRequestData, new BaseRequest.BaseResponseListener<GetAlbumData.AlbumData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorId, String errorMsg, BaseResponse<GetAlbumData.AlbumData> response) {
                // Only a response whose request id matches the current cursor is handled; any
                // other returns without effect.
                if( ((GetAlbumData)requestData).id!=albumRequestData.id ){
                    return;
                }

                if (errorId == BaseResponse.RESPONSE_CODE_OK) {
                    // A pageCount of 0 means this response starts a fresh list.
                    if (pageCount == 0) {
                        albums.clear();
                    }
                    // The cursor is kept from before the append to detect whether this page moved
                    // it forward.
                    long tmpAlbumId = albumRequestData.id;
                    ArrayList<Album> tempList = null;

                    if (response.data.albumList != null) {
                        tempList = new ArrayList<>(Arrays.asList(response.data.albumList));
                        if(tempList!=null){
                            albums.addAll(tempList);
                            if (albums.size() > 0)
                                albumRequestData.id = albums.get(albums.size() - 1).orderId;
                        }
                    }
                    pageCount++;
                    Message m = handler.obtainMessage();
                    // MSG_END is sent only when the page had albums and the cursor moved. A null
                    // list, an empty page or an unchanged last orderId sends MSG_RESET.
                    if (tempList != null && tempList.size() > 0 && tmpAlbumId!=albumRequestData.id){
                        m.what = MSG_END;
                    } else {
                        m.what = MSG_RESET;
                    }

                    handler.sendMessage(m);
                } else {
                    Message m = handler.obtainMessage();
                    m.what = MSG_FAIL;
                    m.obj = errorMsg;

                    // If a first-page load fails while albums are still shown, the cursor goes
                    // back to the last loaded album. A retry then continues after the visible list
                    // instead of starting from 0, keeps the shown albums, and paging goes on after
                    // it.
                    if(pageCount == 0 && albums!=null && albums.size()>0) {
                        albumRequestData.id = albums.get(albums.size() - 1).orderId;
                        // For example, with pageIndex 1, pageCount becomes 2 and pageIndex becomes
                        // 2.
                        pageCount = pageIndex + 1;
                        pageIndex = pageCount;
                    }

                    handler.sendMessage(m);
                }
            }});
        // Registers the request with the base class.
        addRequest(request);
    }

    /**
     * Hides the loading view and the icon. It runs after every dispatched message and after a
     * state restore.
     */
    public void initHeader() {
        loadingView.setVisibility(View.GONE);
        iconView.setVisibility(View.INVISIBLE);
    }

    /**
     * After the base call, this resends the current cursor through the existing request, or makes
     * the first request if none exists.
     */
    @Override
    public void cancelRequests()
    {
        super.cancelRequests();
        if (request != null)
        {
            request.doGetMore(albumRequestData);
        } else {
            requestAlbums();
        }
    }

    /**
     * After the base call, this retries the existing request, or makes the first request if none
     * exists.
     */
    @Override
    public void cancelTasks() {
        super.cancelTasks();

        if (request != null)
        {
            request.retry();
        } else {
            requestAlbums();
        }
    }

    /**
     * Rebinds the list to the adapter and hides the refresh view while more items load.
     */
    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        albumAdapter.setAlbums(albums);
        albumAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        albumAdapter.setAlbums(albums);
        albumAdapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        // The retry view appears only when nothing is listed. With albums shown, it is removed
        // with GONE.
        if(albums!=null && albums.size()>0){
            refreshView.setVisibility(View.GONE);
        }else{
            refreshView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        albumAdapter.setAlbums(albums);
        albumAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        // The empty view appears only when the list has no albums.
        if(albums!=null && albums.size()>0){
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message message)
    {
        // The base class handles the message first, then the loading views are hidden.
        super.dispatchMessage(message);
        initHeader();
        int what = message.what;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved. An empty one leaves nothing to restore, so a recreated
        // fragment requests again.
        if(albums!=null && albums.size()>0) {
            outState.putSerializable("albums", albums);
            outState.putInt("curPage", pageIndex);
            outState.putBoolean("hasMore", hasMore);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the first album whose id matches and refreshes the list. It does nothing if no album
     * matches or the adapter is not yet built.
     */
    public void removeAlbum(long albumId) {

        if (albums != null && albumAdapter != null) {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).id == albumId) {
                    albums.remove(i);
                    albumAdapter.setAlbums(albums);
                    albumAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until initViews has created the adapter.
     */
    public void initFooter() {
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
    }
}
