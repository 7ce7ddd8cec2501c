/*
 * Loads notes from ApiService six at a time, using order_id as the paging cursor. requestPage
 * cancels any request still running before it sends a new one. The response handler drops replies
 * whose order_id no longer matches, replaces the list when the cursor is 0, appends otherwise, and
 * moves the cursor to the last page's orderId. refresh resets the cursor. deletePage and
 * restorePage only set a flag, and removeDeletedPages drops the flagged pages and recomputes the
 * cursor. The listener gets onComplete, onError when a page comes back empty, or
 * showPermissionDialog on a failed response.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoGetNotesData;

import java.util.ArrayList;
import java.util.Arrays;

public class NotePageLoader {
    private ArrayList<NotePage> pages;
    private DoGetNotesData requestData;
    private boolean loading = false;
    private BaseRequest request;
    private boolean reachedEnd;
    private StatusListener listener;

    public NotePageLoader(long objId, int type) {
        pages = new ArrayList<>();
        requestData = new DoGetNotesData();
        requestData.page_size = 6;
        requestData.type = type;
        // For type 0 the object id is not put in the request.
        if (type != 0) {
            requestData.objId = objId + "";
        }
    }

    public void requestPage() {
        if (request != null) {
            request.cancelRequest();
        }
        loading = true;
        request = ApiService.getInstance().getNotes(requestData, new BaseRequest.BaseResponseListener<DoGetNotesData.GetNotesData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<DoGetNotesData.GetNotesData> response) {
                loading = false;
                //判断orderId是否和请求中orderId一致，不一致则抛弃当前请求
                DoGetNotesData request = (DoGetNotesData) requestData;
                if (request.order_id != NotePageLoader.this.requestData.order_id) {
                    return;
                }
                if (code == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                    // A cursor of 0 means a first-page request, so any pages already loaded are
                    // replaced rather than appended to.
                    if (NotePageLoader.this.requestData.order_id == 0l) {
                        pages.clear();
                    }
                    ArrayList<NotePage> dps = new ArrayList<>(Arrays.asList(response.data.pages));
                    if (dps != null && dps.size() > 0) {
                        pages.addAll(dps);
                        // The next request continues after the last loaded item.
                        NotePageLoader.this.requestData.order_id = pages.get(pages.size() - 1).orderId;
                    }
                    if (listener != null) {
                        // An empty page is treated as the end of the list and reported through
                        // onError.
                        if (dps.size() <= 0) {
                            reachedEnd = true;
                            listener.onError();
                        } else {
                            listener.onComplete();
                        }
                    }
                } else {
                    if (listener != null) {
                        // A non-OK code or missing data passes the server message to
                        // showPermissionDialog.
                        listener.showPermissionDialog(message);
                    }
                }
            }
        });
    }

    public ArrayList<NotePage> getPages() {
        return pages;
    }

    /**
     * Cursor 0 makes the next response replace the whole list.
     */
    public void refresh() {
        requestData.order_id = 0l;
        reachedEnd = false;
        requestPage();
    }

    /**
     * Only the flag of the first page with this coursePageId is cleared; the list is not reloaded.
     */
    public void restorePage(long pageId) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).coursePageId == pageId) {
                pages.get(i).deleted = false;
                break;
            }
        }
    }

    public void deletePage(long pageId) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).coursePageId == pageId) {
                pages.get(i).deleted = true;
                break;
            }
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void removeDeletedPages() {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).deleted) {
                pages.remove(i);
                // Steps back so that the element shifted into index i is also checked.
                i--;
            }
        }
        if (pages != null && pages.size() > 0) {
            // The cursor follows the last remaining page, so paging continues from there; for
            // example, with orderIds 10, 9, 8 and the last one removed, the cursor becomes 9.
            requestData.order_id = pages.get(pages.size() - 1).orderId;
        } else {
            requestData.order_id = 0l;
        }
    }

    public boolean isReachedEnd() {
        return reachedEnd;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is cleared first, so a reply that still arrives after cancelRequest notifies no
     * one.
     */
    public void cancel() {
        listener = null;
        loading = false;
        if (request != null) {
            request.cancelRequest();
        }
    }

}
