/*
 * Keeps an in-memory, paged list of live entries for the app, with the server fetch as the main
 * source and a local database as the fallback. requestLiveList sends requestData through
 * ApiService, using orderId as the paging cursor: 0 asks for the first page and replaces the list,
 * and after each successful page it becomes the orderId of the last item. Successful pages are
 * appended, mirrored into the groupInfos price/member map and written to the database through
 * LiveDao. When a request fails with an empty list, the entries are read back from the database
 * instead. Results go to the StatusListener passed with each request; the listeners list is kept
 * separately.
 */
package com.welrovex.jdxk.manager;

import android.database.Cursor;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.db.LiveDao;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.GetMyLiveData;
import com.welrovex.jdxk.utils.DbMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 直播列表LiveListManager
 */
public class LiveListManager {

    /**
     * 直播的信息
     */
    public static class GroupInfo2 {
        /**
         * Only price and member count are kept per live entry, filled from list items in
         * cacheGroupInfos.
         */
        public float price;
        public int   memberCount;
    }

    private BaseRequest<BaseResponseData>                                         request;
    /**
     * One request object reused for every page; its orderId field is the paging cursor.
     */
    private final GetMyLiveData                                                     requestData;
    private static LiveListManager                                                instance;
    /**
     * The internal list; getLiveList hands out this same instance, so callers see later changes to
     * it.
     */
    private ArrayList<com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean> liveList;
    private ArrayList<StatusListener>                                             listeners;
    /**
     * 直播详情信息
     */
    private HashMap<Long, GroupInfo2>                                             groupInfos;

    /**
     * Set to false on a successful response and never set to true in this class.
     */
    public boolean loading     = false;
    /**
     * True when the last successful response was a first page that cleared the list first, false
     * after a later page.
     */
    public boolean listReset   = false;

    /**
     * Private: instances come only from getInstance.
     */
    private LiveListManager() {
        liveList = new ArrayList<>();
        listeners = new ArrayList<>();
        requestData = new GetMyLiveData();
        groupInfos = new HashMap<>();
    }

    public synchronized static LiveListManager getInstance() {
        if (instance == null) {
            instance = new LiveListManager();
        }
        return instance;
    }

    /**
     * 缓存直播信息
     */
    public void putGroupInfo(Long groupId , GroupInfo2 groupInfo2) {
        // A later entry for the same groupId replaces the earlier one.
        groupInfos.put(groupId , groupInfo2);
    }

    /**
     * 缓存直播信息
     */
    public void cacheGroupInfos(List<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> list) {
        // Null or empty input leaves the map untouched.
        if (list == null || list.size() == 0) {
            return;
        }

        for (GetLiveRecommedListData.LiveRecommedListData.LiveListBean bean : list) {
            GroupInfo2 groupInfo2 = new GroupInfo2();
            groupInfo2.price = bean.price;
            groupInfo2.memberCount = bean.memberCount;
            putGroupInfo(bean.groupId, groupInfo2);
        }
    }

    /**
     * 直播详情信息
     */
    public GroupInfo2 getGroupInfo(Long groupId) {
        GroupInfo2 groupInfo2;
        // Returns null for a groupId that was never cached.
        if (groupInfos.containsKey(groupId)) {
            groupInfo2 = groupInfos.get(groupId);
        } else {
            return null;
        }
        return groupInfo2;
    }

    /**
     * 获取直播列表
     */
    public ArrayList<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> getLiveList() {
        return liveList;
    }

    /**
     * 重置orderId并请求列表
     * @param listener 监听器
     */
    public void refresh(StatusListener listener) {
        // Setting the cursor to 0 makes the next successful response clear and replace the list.
        requestData.orderId = 0;
        requestLiveList(listener);
    }

    public void clearLiveList() {
        if (liveList != null) {
            liveList.clear();
            // The cursor is reset only together with the clear, so the next request fetches the
            // first page.
            requestData.orderId = 0;
        }
    }

    /**
     * 请求列表
     * @param listener 监听结束的listener
     */
    public synchronized void requestLiveList(final StatusListener listener) {
        // Only one request is active at a time; a new call cancels the previous one.
        if (request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getMyLives(requestData, new BaseRequest.BaseResponseListener<GetMyLiveData.MyLiveListData>() {
            @Override
            public void onResponse(BaseRequestData rdBase, int rcCode, String rmMessage, BaseResponse<GetMyLiveData.MyLiveListData> response) {
                // The response is ignored unless the orderId in the request data it belongs to
                // equals the current cursor.
                if(((GetMyLiveData)rdBase).orderId != requestData.orderId){
                    return;
                }
                if (rcCode == BaseResponse.RESPONSE_CODE_OK) {//请求成功
                    loading = false;
                    // A successful first-page response clears the list before appending, so
                    // refresh replaces rather than extends it.
                    if(requestData.orderId == 0 && liveList != null){
                        liveList.clear();
                        listReset = true;
                    }else {
                        listReset = false;
                    }
                    ArrayList<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> temp = null;
                    if (response.data != null && response.data.list != null) {
                        temp = new ArrayList<>(Arrays.asList(response.data.list));
                    }
                    // A success with no items calls onError and leaves the cursor unchanged.
                    if (temp != null && temp.size() > 0) {
                        liveList.addAll(temp);
                        // groupInfos and the database are updated from the whole list, not just
                        // the new page, so every earlier entry is rewritten as well.
                        cacheGroupInfos(liveList);
                        saveLiveList();//保存到数据库
                        if(liveList.size() > 0){
                            // Advances the cursor, e.g. if the last item has orderId 57 the next
                            // call asks for the page after 57.
                            requestData.orderId = liveList.get(liveList.size() - 1).orderId;
                        }
                        if (temp.size() <= 0) {
                            listener.onError();
                        } else {
                            listener.onComplete();
                        }
                    } else {//没有数据
                        listener.onError();
                    }
                } else {//请求失败
                    // On failure with items already present and cursor 0, the cursor is moved to
                    // the last item so later paging continues from there.
                    if(requestData.orderId == 0 && liveList != null && liveList.size() > 0){
                        requestData.orderId = liveList.get(liveList.size() - 1).orderId;
                    }
                    // With nothing in memory the database copy is used; with items present a zero
                    // cursor reports onComplete, and otherwise the server message is passed to
                    // showPermissionDialog.
                    if (liveList.size() <= 0) {//liveList为空
                        loadLiveListFromDb(listener);
                    } else if(requestData.orderId == 0){
                        listener.onComplete();
                    }else{
                        listener.showPermissionDialog(rmMessage);
                    }
                }
            }
        });
    }

    /**
     * 请求列表保存到数据库
     */
    public void saveLiveList() {
        LiveDao liveDao;
        liveDao = new LiveDao(MyApplication.getInstance().getApplication());
        for (int i = 0; i < liveList.size(); i++) {
            com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean live = liveList
                    .get(i);
            // Each entry is mapped to database values by DbMapper and written with updateOrInsert
            // under its groupId.
            liveDao.updateOrInsert(DbMapper.liveBeanToValues(live), live.groupId);
        }
    }


    /**
     * 数据库中读取列表，在请求列表数据失败使用
     *
     * @param listener 监听器
     */
    private void loadLiveListFromDb(StatusListener listener) {
        LiveDao liveDao = new LiveDao(MyApplication.getInstance().getApplication());
        // Reads every stored row; the cursor is closed once mapped to beans.
        Cursor cursor = liveDao.queryAll();
        ArrayList<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> list = DbMapper
                .cursorToLiveBeans(cursor);
        cursor.close();
        // Appends under the instance lock, the same lock requestLiveList holds, since this may run
        // from inside a response callback.
        synchronized (this) {
            liveList.addAll(list);
            if (liveList.size() > 0) {
                // Stored data found still reports onError, marking the request as failed while the
                // cached list is shown; no stored data leads to showPermissionDialog with an empty
                // message.
                listener.onError();
            } else {
                listener.showPermissionDialog("");
            }
        }
    }

    /**
     * 添加监听器
     */
    public void addListener(StatusListener listener) {
        if (listeners == null) {
            return;
        }
        // Duplicates, as judged by equals, are not added twice.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听器
     */
    public void removeListener(StatusListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
        // Also destroys the current request whether or not the listener was registered.
        if (request != null) {
            request.destory();
        }
    }
}
