/*
 * Sends one JSON-body request through a shared Volley queue and turns the reply into a typed
 * BaseResponse for a BaseRequest.BaseResponseListener. The constructor wires a success listener
 * and an error listener. sendRequest builds a fresh JsonObjectRequest with token, version,
 * user-agent and push-device headers and queues it. The reply envelope is parsed first, and its
 * "data" object is then parsed again into the class that the request data names. mFinished links
 * the calls: sendRequest clears it, either listener sets it, cancelRequest acts only while it is
 * false, and retry only once it is true.
 */
package com.welrovex.jdxk.net;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.net.data.BaseJsonRequestData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.LogUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.util.JSONHelper;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonRequest<T extends BaseResponseData> {


    /**
     * False from sendRequest until a success or error callback runs; cancelRequest and retry both
     * read it.
     */
    private boolean mFinished = false;
    private int method;
    private String url = null;
    private BaseJsonRequestData data = null;
    private BaseRequest.BaseResponseListener<T> baseListener;
    private Response.Listener<JSONObject> listener;
    private Response.ErrorListener errorListener;
    /**
     * One queue for every instance of this class, created and started lazily by the first
     * sendRequest.
     */
    private static com.android.volley.RequestQueue queue = null;
    private JsonObjectRequest mRequest;
    public BaseJsonRequest(int method, String url, BaseJsonRequestData data, BaseRequest.BaseResponseListener<T> baseListener) {
        this.method = method;
        this.url = url;
        this.data = data;
        this.baseListener = baseListener;
        listener = new Response.Listener<JSONObject>() {

            // Called through the queue's delivery executor, so it runs on a worker thread rather
            // than the main thread.
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.info("BaseRequest", "onResponse url = " + url + ", response = " + response);
                mFinished = true;
                BaseResponse<T> baseResponse = new BaseResponse<T>();
                baseResponse = JSONHelper.fromJsonObject(response, BaseResponse.class);
                // Code -1000 sends the user to the login screen, and the listener is never called
                // for this reply.
                if (baseResponse != null && baseResponse.code == -1000) {
                    logOut();
                } else {
                    // An envelope that cannot be parsed is reported as code -1 with no message and
                    // no body.
                    if (baseResponse == null) {
                        BaseJsonRequest.this.baseListener.onResponse(BaseJsonRequest.this.data, -1, null, null);
                    } else {
                        try {
                            // The envelope parse cannot type data, so the "data" object is parsed
                            // again into the class named by the request data; if the key is
                            // absent, data stays unset, and a malformed "data" is only logged
                            // while the envelope is still delivered.
                            if (response.has("data")) {
                                baseResponse.data =
                                        (T)JSONHelper.fromJsonObject(response.getJSONObject("data"), data.getResponseDataClass());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (BaseJsonRequest.this.baseListener != null && baseResponse != null) {
                        BaseJsonRequest.this.baseListener.onResponse(BaseJsonRequest.this.data, baseResponse.code, baseResponse.msg, baseResponse);
                    }
                }

            }
        };
        errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mFinished = true;
                if (BaseJsonRequest.this.baseListener != null) {
                    // A reply with an HTTP status passes that status as the code; no reply at all,
                    // such as a timeout or no connection, passes -1 with a fixed timeout message.
                    if (error == null) {
                        BaseJsonRequest.this.baseListener.onResponse(BaseJsonRequest.this.data, -1, null, null);
                    } else if (error.networkResponse != null) {
                        BaseJsonRequest.this.baseListener.onResponse(BaseJsonRequest.this.data, error.networkResponse.statusCode, error.getMessage(), null);
                    } else {
                        BaseJsonRequest.this.baseListener.onResponse(BaseJsonRequest.this.data, -1, "网络访问超时", null);
                    }
                }
                LogUtils.error("BaseRequest", "onErrorResponse error = " + error.getMessage());
            }
        };
    }

    /**
     * 说明:发送请求<br/>
     */
    public void sendRequest() {
        // The queue is static, so only the first send of any instance creates and starts it.
        if (queue == null) {
            queue = new NoCacheNoUICallbackRequestQueue();
            queue.start();
        }
        String requestUrl = url;
        // A new request object is built on every send, so data swapped in by doGetMore is read
        // here.
        mRequest = new JsonObjectRequest(method, requestUrl, data.jsonObject, listener, errorListener){
            // Headers are built for each request from the stored login token, the version name,
            // device fields and the push client id; devicetoken is left out while the push client
            // has no id.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<String, String>();
                header.put("token", SharedPrefs.getInstance().getString("last_login", "token", ""));
                header.put("version", CommonUtils.getVersionName());
                // For version code 12 on Android 10 this yields
                // JDXK-[12];[Android]([maker];[model];[10])-JDXK.
                StringBuilder sb = new StringBuilder();
                sb.append("JDXK-[").append(CommonUtils.getVersionCode()).append("];");
                sb.append("[Android]");
                sb.append("([").append(Build.MANUFACTURER).append("];");
                sb.append("[").append(Build.MODEL).append("];");
                sb.append("[").append(Build.VERSION.RELEASE).append("])");
                sb.append("-JDXK");
                header.put("User-Agent", sb.toString());
                String deviceToken = PushManager.getInstance().getClientid(MyApplication.getInstance().getApplication());
                if(deviceToken != null){
                    header.put("devicetoken",deviceToken);
                }
                return header;
            }
        };
        mRequest.setShouldCache(false);//设置是否使用缓存
        // 8000 ms timeout, one retry and multiplier 1.0: the retry waits 8000 + 8000 × 1.0 = 16000
        // ms, so an unanswered request fails after about 24 s.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
        if (mFinished) {
            mFinished = false;
        }
        queue.add(mRequest);
    }

    /**
     * 说明:取消请求<br/>
     */
    public void cancelRequest() {
        // Once a callback has run there is nothing left to cancel, so a finished request is left
        // alone.
        if (!mFinished && mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Cancels any pending send, then drops the listener reference.
     */
    public void destory() {
        cancelRequest();
        baseListener = null;
    }

    /**
     * 说明:请求结束后重新发送<br/>
     */
    public void retry(){
        // Resending is refused while a send is still waiting for its callback.
        if(mFinished){
            sendRequest();
        }
    }

    /**
     * 说明:更新请求数据并重新发送<br/>
     */
    public void doGetMore(BaseJsonRequestData baseRequestData) {
        // Null data is ignored and nothing is sent; otherwise the new data replaces the old for
        // this send and later ones.
        if (baseRequestData != null) {
            data = baseRequestData;
            sendRequest();
        }
    }

    /**
     * Queue with no response cache, four network threads, and a delivery executor that keeps
     * callbacks off the main thread.
     */
    private class NoCacheNoUICallbackRequestQueue extends com.android.volley.RequestQueue {
        private NoCacheNoUICallbackRequestQueue() {
            super(new NoCache(), new BasicNetwork(new HurlStack()), 4, new ExecutorDelivery(new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Work posted from the main thread goes to a thread pool; work posted from any
                    // other thread, such as a network dispatcher, runs inline on that thread.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        //call back on main thread
                        Executors.newCachedThreadPool().execute(command);
                    } else {
                        //call on worker thread
                        command.run();
                    }
                }
            }));
        }
    }

    /**
     * Does nothing when there is no current activity; otherwise it opens the login screen in a
     * new, cleared task and finishes the current activity.
     */
    private void logOut() {
        BaseActivity activity = BaseActivity.currentActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, LoginFirstActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
