/*
 * Keeps the local collected state of courses and albums and asks the server to collect or
 * uncollect them. Each public request method starts an ApiService call. Its listener packs a
 * prefixed key and a result code into a Message for the shared handler. The handler then shows a
 * toast, moves the key between the two state maps and broadcasts the change. Callers read
 * isCollected and isUncollected to overlay these local changes on data they loaded earlier.
 */
package com.welrovex.jdxk.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.AddCourseToAlbumData;
import com.welrovex.jdxk.net.data.DeleteCollectAlbumData;
import com.welrovex.jdxk.net.data.DoCollectAlbumData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.group.CollectToast;

import java.util.HashMap;

public class CollectManager {
    /**
     * Lazily created single instance, so every screen sees the same two maps.
     */
    private static CollectManager instance;
    // Keys are "c_<courseId>" for courses and "a_<albumId>" for albums
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str;
            String key = msg.getData().getString("key");
            String reason = (String) msg.obj;
            // Codes 101, 102, 105 and 106 come from the course methods, and 103, 104, 107 and 108
            // from the album methods. Success codes update the maps; failure codes only show a
            // toast.
            switch (msg.what) {
                case 101:
                    ToastHelper.showToast(BaseActivity.currentActivity(), "收藏成功");
                    CollectManager.this.markCollected(key);
                    // The first argument picks the course broadcast action; album successes pass
                    // false.
                    CollectManager.this.broadcastStateChange(true, key);
                    return;
                case 102:
                case 104:
                    // A null or empty server reason falls back to the fixed failure text.
                    if (reason == null || reason.length() <= 0) {
                        str = "收藏失败";
                    } else {
                        str = reason;
                    }
                    new CollectToast(BaseActivity.currentActivity(), false, str);
                    return;
                case 103:
                    ToastHelper.showToast(BaseActivity.currentActivity(), "收藏成功");
                    CollectManager.this.markCollected(key);
                    CollectManager.this.broadcastStateChange(false, key);
                    return;
                case 105:
                    ToastHelper.showToast(BaseActivity.currentActivity(), "取消收藏成功");
                    CollectManager.this.markUncollected(key);
                    CollectManager.this.broadcastStateChange(true, key);
                    return;
                case 106:
                case 108:
                    if (reason == null || reason.length() <= 0) {
                        str = "取消收藏失败";
                    } else {
                        str = reason;
                    }
                    new CollectToast(BaseActivity.currentActivity(), false, str);
                    return;
                case 107:
                    ToastHelper.showToast(BaseActivity.currentActivity(), "取消收藏成功");
                    CollectManager.this.markUncollected(key);
                    CollectManager.this.broadcastStateChange(false, key);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * A key is put in one of these maps only by markCollected or markUncollected, and each of
     * those removes it from the other map first, so a key is never in both maps.
     */
    private HashMap<String, Boolean> collectedKeys = new HashMap<>();
    private HashMap<String, Boolean> uncollectedKeys = new HashMap<>();

    private CollectManager() {
    }

    public static synchronized CollectManager getInstance() {
        if (instance == null) {
            instance = new CollectManager();
        }
        return instance;
    }

    public void markCollected(String key) {
        this.uncollectedKeys.remove(key);
        this.collectedKeys.put(key, true);
    }

    public void markUncollected(String key) {
        this.collectedKeys.remove(key);
        this.uncollectedKeys.put(key, true);
    }

    /**
     * Only the collected map is cleared, so keys marked uncollected keep their state.
     */
    public void clearCollected() {
        this.collectedKeys.clear();
    }

    /**
     * A key that was never marked reads as false, not null.
     */
    public boolean isCollected(String key) {
        return this.collectedKeys.get(key) == null ? false : this.collectedKeys.get(key).booleanValue();
    }

    public boolean isUncollected(String key) {
        return this.uncollectedKeys.get(key) == null ? false : this.uncollectedKeys.get(key).booleanValue();
    }

    /**
     * For example, collectCourse(42) builds the key "c_42". On success the handler gets code 101,
     * puts "c_42" in the collected map and broadcasts the course action with that key.
     */
    public BaseRequest collectCourse(final long courseId) {
        AddCourseToAlbumData data = new AddCourseToAlbumData();
        data.courseId = courseId;
        return ApiService.getInstance().addCourseToAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorReason, BaseResponse<BaseResponseData> response) {
                Message msg = CollectManager.this.handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString("key", "c_" + courseId);
                msg.setData(data);
                // Error code 3 gets the same success path as RESPONSE_CODE_OK. Only failures
                // attach errorReason.
                if (errorCode == BaseResponse.RESPONSE_CODE_OK || errorCode == 3) {
                    msg.what = 101;
                    CollectManager.this.handler.sendMessage(msg);
                    return;
                }
                msg.obj = errorReason;
                msg.what = 102;
                CollectManager.this.handler.sendMessage(msg);
            }
        });
    }

    public BaseRequest collectAlbum(final long albumId) {
        DoCollectAlbumData data = new DoCollectAlbumData();
        data.albumId = albumId;
        return ApiService.getInstance().collectAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorReason, BaseResponse<BaseResponseData> response) {
                Message msg = CollectManager.this.handler.obtainMessage();
                // Unlike the course path, the reason is always attached, but the handler reads it
                // only for code 104.
                msg.obj = errorReason;
                Bundle data = new Bundle();
                data.putString("key", "a_" + albumId);
                msg.setData(data);
                if (errorCode == BaseResponse.RESPONSE_CODE_OK || errorCode == 3) {
                    msg.what = 103;
                } else {
                    msg.what = 104;
                }
                CollectManager.this.handler.sendMessage(msg);
            }
        });
    }

    public BaseRequest cancelAlbumCollect(final long albumId) {
        DeleteCollectAlbumData data = new DeleteCollectAlbumData();
        data.id = albumId;
        return ApiService.getInstance().deleteCollectAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorReason, BaseResponse<BaseResponseData> response) {
                Message msg = CollectManager.this.handler.obtainMessage();
                msg.obj = errorReason;
                Bundle data = new Bundle();
                data.putString("key", "a_" + albumId);
                msg.setData(data);
                // Code 3 is not treated as success here. Any code other than OK is a failure
                // unless it is -1000.
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    msg.what = 107;
                } else if (errorCode != -1000) {
                    msg.what = 108;
                }
                CollectManager.this.handler.sendMessage(msg);
            }
        });
    }

    public BaseRequest cancelCourseCollect(final long courseId) {
        // The same request data type as collectCourse is sent, but to the delete endpoint.
        AddCourseToAlbumData data = new AddCourseToAlbumData();
        data.courseId = courseId;
        return ApiService.getInstance().deleteCourseFromAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String errorReason, BaseResponse<BaseResponseData> response) {
                Message msg = CollectManager.this.handler.obtainMessage();
                msg.obj = errorReason;
                Bundle data = new Bundle();
                data.putString("key", "c_" + courseId);
                msg.setData(data);
                // OK leads to code 105, which removes "c_<courseId>" from the collected map, marks
                // it uncollected and sends the course broadcast.
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    msg.what = 105;
                } else if (errorCode != -1000) {
                    msg.what = 106;
                }
                CollectManager.this.handler.sendMessage(msg);
            }
        });
    }

    /**
     * Receivers tell course and album changes apart by the action string and read the changed item
     * from the "key" extra, which still has its "c_" or "a_" prefix.
     */
    private void broadcastStateChange(boolean isCourse, String key) {
        Intent intent = new Intent();
        if (isCourse) {
            intent.setAction("com.welrovex.jdxk.coursecollectstatechange");
        } else {
            intent.setAction("com.welrovex.jdxk.albumcollectstatechange");
        }
        intent.putExtra("key", key);
        // The application context sends the broadcast, so it does not depend on which activity is
        // in front.
        MyApplication.getInstance().getApplication().sendBroadcast(intent);
    }
}
