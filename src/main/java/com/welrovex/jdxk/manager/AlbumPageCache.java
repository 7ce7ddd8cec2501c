/*
 * Keeps paged album lists per category query and loads further pages through ApiService, reporting
 * each outcome to a Handler. Each query's PageState sits in a static map shared by every instance
 * and is keyed by one expression over categoryId, order, column and labelList. requestPage finds
 * or creates the state and sets request.lastId to the last cached orderId, where 0 means start
 * over. fetchAlbums then sends the request, and its callback appends albums, advances pageIndex
 * and posts msgLoaded, msgEnd or msgFailed. getState lets the UI read the same state that the
 * callbacks fill.
 */
package com.welrovex.jdxk.manager;

import android.os.Handler;
import android.os.Message;

import com.welrovex.jdxk.bean.Advert;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCategoryAlbumData;
import com.welrovex.jdxk.utils.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AlbumPageCache {
    /**
     * Message what codes posted to the handler: a page was taken in, the request failed, or no
     * further albums came back.
     */
    public final int msgLoaded = 101;
    public final int msgFailed = 102;
    public final int msgEnd = 105;
    /**
     * Static, so clear() and every instance see the same states; an entry lives until clear() is
     * called.
     */
    private static HashMap<String, PageState> pageStates = new HashMap<>();
    private Handler handler;

    public AlbumPageCache(Handler handler) {
        this.handler = handler;
    }

    /**
     * pageIndex and lastPageIndex are stored only when a state is created or when justClear is
     * set; otherwise the state keeps its own counters and the request continues after the last
     * cached album.
     */
    public void requestPage(final GetCategoryAlbumData request, int pageIndex, int lastPageIndex, boolean justClear) {
        synchronized (this) {
            PageState pageState = pageStates.get(request.categoryId + request.order + request.column + request.labelList);
            if (pageState == null) {
                pageState = new PageState();
                pageState.setPageIndex(pageIndex);
                pageState.setLastPageIndex(lastPageIndex);
                pageState.setRequestData(request);
                // A fresh state has no albums, so lastId becomes 0, which makes the callback clear
                // the list and take the ads as for a first page.
                request.lastId = pageState.getLastOrderId();
            } else {
                // With justClear the existing state is kept, and request.lastId is not overwritten
                // from the cached albums. The caller passes its counters taken from the state as
                // (lastPageIndex, pageIndex), so they are stored back crosswise.
                if (justClear) {
                    pageState.setLastPageIndex(pageIndex);
                    pageState.setPageIndex(lastPageIndex);
                } else {
                    // Continues paging: when the cached albums end at orderId 42, the server is
                    // asked for what follows 42.
                    request.lastId = pageState.getLastOrderId();
                }
            }
            // Stores the state under the same key it was looked up by, which also registers a
            // newly created one.
            pageStates.put(request.categoryId + request.order + request.column + request.labelList, pageState);
            fetchAlbums(request, pageState);
        }
    }

    /**
     * Drops the states of all queries for every instance; callbacks still in flight keep updating
     * the state objects they captured, which are then no longer reachable through the map.
     */
    public void clear() {
        pageStates.clear();
    }

    /**
     * Creates an empty state with both counters at 0 when the query has none yet, so the result is
     * never null; unlike requestPage it takes no lock.
     */
    public PageState getState(GetCategoryAlbumData request) {
        if (pageStates.get(request.categoryId + request.order + request.column + request.labelList) == null) {
            PageState pageState = new PageState();
            pageState.setRequestData(request);
            pageState.setPageIndex(0);
            pageState.setLastPageIndex(0);
            pageStates.put(request.categoryId + request.order + request.column + request.labelList, pageState);
        }
        return pageStates.get(request.categoryId + request.order + request.column + request.labelList);
    }

    private synchronized void fetchAlbums(final GetCategoryAlbumData request, final PageState state) {
        ApiService.getInstance().getCategoryAlbums(request, new BaseRequest.BaseResponseListener<GetCategoryAlbumData.CategoryAlbumData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int status, String error, BaseResponse<GetCategoryAlbumData.CategoryAlbumData> response) {
                // Locks on the state so two responses for the same query don't interleave their
                // updates.
                synchronized (state) {
                    // Returns without touching the state when the reply's request data holds a
                    // lastId other than the one request now holds, so only a reply matching the
                    // current paging cursor is applied.
                    if (((GetCategoryAlbumData) baseRequestData).lastId != request.lastId) {
                        return;
                    }
                    if (status == BaseResponse.RESPONSE_CODE_OK) {
                        // lastId 0 marks a first page, so the old list is replaced rather than
                        // extended.
                        if (request.lastId == 0) {
                            state.albums.clear();
                        }
                        // lastPageIndex records the page just loaded, before pageIndex moves on
                        // below.
                        state.lastPageIndex = state.pageIndex;
                        state.attrVoList = response.data == null ? null : response.data.attrVoList;
                        AppLogger.log("???"+"===="+ Arrays.toString(state.attrVoList));
                        // Ads are taken only from a first-page reply; later pages leave the stored
                        // ads in place.
                        if (request.lastId == 0 && response.data != null) {
                            state.setDoubleAds(response.data.doubleAdList);
                            state.setSingleAds(response.data.singleAdList);
                            state.setSortedAdIds(response.data.sortedAdIdList);
                        }
                        // A reply without albums counts as the end of the list, and pageIndex
                        // stays unchanged.
                        if (response.data == null || response.data.category == null || response.data.category.albums == null) {
                            handler.sendEmptyMessage(msgEnd);
                        } else {
                            ArrayList<Album> list = new ArrayList<>(Arrays.asList(response.data.category.albums));
                            // The server returned a page ending at the album already cached last,
                            // so nothing is appended and lastPageIndex steps back: with pageIndex
                            // 3 it becomes 2, while pageIndex stays 3.
                            if (state.getLastOrderId() > 0 && list.size() > 0 && list.get(list.size() - 1).orderId == state.getLastOrderId()) {
                                state.lastPageIndex = state.pageIndex - 1;
                                handler.sendEmptyMessage(msgLoaded);
                            } else {
                                state.albums.addAll(list);
                                if (state.albums.size() > 0) {
                                    // The next request for this query then starts after the newest
                                    // album.
                                    request.lastId = state.albums.get(state.albums.size() - 1).orderId;
                                }
                                // pageIndex advances even for an empty page, which is then
                                // reported as msgEnd.
                                state.pageIndex++;
                                Message msg = handler.obtainMessage();
                                if (list.size() <= 0) {
                                    msg.what = msgEnd;
                                } else {
                                    msg.what = msgLoaded;
                                }
                                handler.sendMessage(msg);
                            }
                        }
                    } else {
                        // A failed first page leaves no stale albums behind; a later failure keeps
                        // what was already loaded.
                        if (state.pageIndex == 0) {
                            state.albums.clear();
                        }
                        handler.sendEmptyMessage(msgFailed);
                    }
                }
            }
        });
    }

    /**
     * Non-static inner class, so each state holds a reference to the AlbumPageCache that created
     * it; the fetch callback changes its albums and counters directly.
     */
    public class PageState {
        private GetCategoryAlbumData requestData;
        private int pageIndex;
        private int lastPageIndex;
        private ArrayList<Album> albums = new ArrayList<>();
        private Advert[] doubleAds;
        private Advert[] singleAds;
        private String[] sortedAdIds;
        public GetCategoryAlbumData.CategoryAlbumData.AttrVoListBean[] attrVoList;

        public ArrayList<Album> getAlbums() {
            return albums;
        }

        public void setRequestData(GetCategoryAlbumData requestData) {
            this.requestData = requestData;
        }

        /**
         * orderId of the last cached album, or 0 when there are none, which requestPage uses as
         * the paging cursor.
         */
        public long getLastOrderId() {
            return albums.size() > 0 ? albums.get(albums.size() - 1).orderId : 0;
        }

        public int getLastPageIndex() {
            return lastPageIndex;
        }

        public void setLastPageIndex(int lastPageIndex) {
            this.lastPageIndex = lastPageIndex;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public Advert[] getDoubleAds() {
            return doubleAds;
        }

        public void setDoubleAds(Advert[] doubleAds) {
            this.doubleAds = doubleAds;
        }

        public Advert[] getSingleAds() {
            return singleAds;
        }

        public void setSingleAds(Advert[] singleAds) {
            this.singleAds = singleAds;
        }

        public String[] getSortedAdIds() {
            return sortedAdIds;
        }

        public void setSortedAdIds(String[] sortedAdIds) {
            this.sortedAdIds = sortedAdIds;
        }
    }
}
