/*
 * Sends form or query-string requests through a shared Volley queue and reports a typed
 * BaseResponse to a BaseResponseListener, handling session expiry and forced upgrade in one place.
 * The constructor wires the success and error listeners. sendRequest builds a StringRequest whose
 * URL carries the query string for GET and whose body carries getParams otherwise; its headers
 * also refresh the stored token at most once a day. Callbacks arrive off the main thread, so codes
 * -1000 and -1010 are posted to a main-looper handler that shows a login or update dialog.
 * sendRequest clears mFinished and either listener sets it; cancelRequest acts only while it is
 * false, and retry only when it is true.
 */
package com.welrovex.jdxk.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.data.RefreshTokenData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.LogUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.LoginDialog;
import com.welrovex.jdxk.widget.util.JSONHelper;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageCallback so the handler below can pass its messages to handleMessage.
 */
public class BaseRequest<T extends BaseResponseData> implements MessageCallback {

    private int method;
    private boolean mFinished = false;
    private String url = null;
    private BaseRequestData data = null;
    /**
     * Built on the main looper with this as callback, so handleMessage can show dialogs even
     * though the listeners run on worker threads.
     */
    private Handler mHandler = new WeakHandlers.WeakHandler(Looper.getMainLooper(), this);
    private BaseResponseListener<T> baseListener;
    private Response.Listener<String> listener;
    private Response.ErrorListener errorListener;
    /**
     * Shared by all instances of this class and started by the first sendRequest.
     */
    private static com.android.volley.RequestQueue queue = null;

    public BaseRequest(int method, String url, BaseRequestData data, BaseResponseListener<T> baseListener) {
        this.method = method;
        this.url = url;
        this.data = data;
        this.baseListener = baseListener;
        listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String tempUrl = url;
                try {
                    // The body is parsed here only for pretty logging; a body that is not JSON
                    // just logs a stack trace, and processing goes on.
                    JSONObject js = new JSONObject(response);
                    LogUtils.debug("BaseRequest", "onResponse url = " + tempUrl + data.getStringParams());
                    LogUtils.debug("BaseRequest", js.toString(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mFinished = true;
                BaseResponse<T> baseResponse = new BaseResponse<T>();
                baseResponse = JSONHelper.fromJsonString(response, BaseResponse.class);
                // -1000 means login expired: the server message, or an empty string, goes to the
                // handler for the login prompt, and the listener still gets code -1000 with an
                // empty msg and the parsed envelope.
                if (baseResponse != null && baseResponse.code == -1000) {
                    Message message = mHandler.obtainMessage();
                    message.what = -1000;
                    if (baseResponse != null && baseResponse.msg != null && baseResponse.msg.length() > 0) {
                        message.obj = baseResponse.msg;
                    } else {
                        message.obj = "";
                    }
                    mHandler.sendMessage(message);
                    if (BaseRequest.this.baseListener != null) {
                        BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, baseResponse.code, "", baseResponse);
                    }
                } else if (baseResponse != null && baseResponse.code == -1010) {
                    // -1010 means an upgrade is required; it only posts to the handler, and the
                    // listener is called later from the update dialog's buttons.
                    mHandler.sendEmptyMessage(-1010);
                } else {
                    // A body that cannot be parsed as an envelope is reported as code -1 with no
                    // message and no body.
                    if (baseResponse == null) {
                        if (BaseRequest.this.baseListener != null) {
                            BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1, null, null);
                        }
                    } else {
                        // The envelope parse cannot know T, so the raw body is parsed again and
                        // its "data" object converted to the class named by the request data; a
                        // malformed "data" is logged and leaves data unset.
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.has("data")) {
                                baseResponse.data = (T) JSONHelper.fromJsonObject(json.getJSONObject("data"), data.getResponseDataClass());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (BaseRequest.this.baseListener != null) {
                            BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, baseResponse.code, baseResponse.msg, baseResponse);
                        }
                    }

                }

            }
        };
        errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mFinished = true;
                if (BaseRequest.this.baseListener != null) {
                    // Every HTTP error reply is reported as -2 with Volley's message; with no
                    // reply at all, such as a timeout or no connection, the code is -1 with a
                    // fixed timeout message.
                    if (error == null) {
                        BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1, null, null);
                    } else if (error.networkResponse != null) {
                        BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -2, error.getMessage(), null);
                    } else {
                        BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1, "网络访问超时", null);
                    }
                }
                LogUtils.error("BaseRequest", "onErrorResponse error = " + error.getMessage());
            }
        };
    }

    /**
     * Rebuilt on each send and kept so cancelRequest can reach the one in flight.
     */
    private com.android.volley.toolbox.StringRequest mRequest;

    private class NoCacheNoUICallbackRequestQueue extends com.android.volley.RequestQueue {
        private NoCacheNoUICallbackRequestQueue() {
            super(new NoCache(), new BasicNetwork(new HurlStack()), 4, new ExecutorDelivery(new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Work posted from the main thread goes to a thread pool; work posted from any
                    // other thread runs inline there, so listeners never run on the main thread
                    // through this path.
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
     * 说明:发送请求<br/>
     */
    public void sendRequest() {
        if (queue == null) {
            queue = new NoCacheNoUICallbackRequestQueue();
            queue.start();
        }
        String requestUrl = url;
        // For GET the query string from getStringParams is appended to the URL; other methods send
        // getParams as a form body instead.
        if (method == Request.Method.GET) {
            requestUrl = url + data.getStringParams();
        }
        mRequest = new com.android.volley.toolbox.StringRequest(method, requestUrl, listener, errorListener) {

            // Volley reads this only for methods that carry a body, such as POST and PUT.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return data.getParams();
            }

            // Headers are built for each request; the token written into the header is the one
            // stored now, even if this call starts a refresh.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<String, String>();
                String token = SharedPrefs.getInstance().getString("last_login", "token", "");
                header.put("token", token);
                header.put("version", CommonUtils.getVersionName());
                // The token is refreshed only when one is stored; an empty token skips the check.
                if (token != null && token.length() > 0) {
                    // 判断是否要刷新token
                    long temp = SharedPrefs.getInstance().getLong("last_login", "refresh_token_time", 0);
                    long day = 86400 * 1000;// 秒*毫秒
                    // Example: last refresh at time t and a request at t + 90,000,000 ms;
                    // 90,000,000 > 86,400,000, so a refresh starts.
                    if (System.currentTimeMillis() - temp > day) {
                        // The timestamp is written before the refresh is sent, so headers built
                        // while it is pending do not start another refresh.
                        SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
                        ApiService.getInstance().refreshToken(new RefreshTokenData(), new BaseRequest.BaseResponseListener<RefreshTokenData.RefreshToken>() {
                            // On success the new token and time are stored for later requests; on
                            // any failure the time is reset to 0, so the next request with a token
                            // tries again.
                            @Override
                            public void onResponse(BaseRequestData data, int code, String msg, BaseResponse<RefreshTokenData.RefreshToken> baseResponse) {
                                if (code == BaseResponse.RESPONSE_CODE_OK && baseResponse.data.token != null) {
                                    SharedPrefs.getInstance().putString2("last_login", "token", baseResponse.data.token);
                                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", System.currentTimeMillis());
                                } else {
                                    // 刷新失败记录的时间设置为0
                                    SharedPrefs.getInstance().putLong2("last_login", "refresh_token_time", 0);
                                }
                            }
                        });
                    }
                }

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
                // The devicetoken header is sent only once the push client has an id.
                String deviceToken = PushManager.getInstance().getClientid(MyApplication.getInstance().getApplication());
                if (deviceToken != null) {
                    header.put("devicetoken", deviceToken);
                }
                return header;
            }
        };
        mRequest.setShouldCache(false);//设置是否使用缓存
        // 8000 ms timeout and one retry with multiplier 1.0: the retry waits 16000 ms, about 24 s
        // in all.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
        // Cleared before queueing, so cancelRequest can reach this send until a callback sets it
        // again.
        mFinished = false;
        queue.add(mRequest);
    }

    /**
     * 说明:取消请求<br/>
     */
    public void cancelRequest() {
        // After a callback has run, cancelling has no effect, so a finished request is skipped.
        if (!mFinished && mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Cancels any pending send and clears the listener, so the null-checked callback paths and the
     * update dialog buttons stop reporting.
     */
    public void destory() {
        cancelRequest();
        baseListener = null;
    }

    /**
     * 说明:请求结束后重新发送<br/>
     */
    public void retry() {
        // Resending is refused while a send is still waiting for its callback.
        if (mFinished) {
            sendRequest();
        }
    }

    /**
     * 说明:更新请求数据并重新发送<br/>
     */
    public void doGetMore(BaseRequestData baseRequestData) {
        // Null data is ignored; otherwise it replaces the old data for this send and later ones,
        // such as the query string of a GET.
        if (baseRequestData != null) {
            data = baseRequestData;
            sendRequest();
        }
    }

    /**
     * Receives the request data back with a code: 0 for success, a server code, -1 when the reply
     * is unreadable or missing, -2 for HTTP errors, or -1010 from the update dialog; baseResponse
     * is null on the error and dialog paths.
     */
    public interface BaseResponseListener<T> {
        void onResponse(BaseRequestData data, int code, String msg, BaseResponse<T> baseResponse);
    }

    // 统一处理: -1000:登录过期, -1010:需要升级
    @Override
    public void handleMessage(Message msg) {
        // Runs on the main thread because the handler is bound to the main looper.
        switch (msg.what) {
            case -1000:
                // A logged-in user gets a login dialog with the server message; otherwise the
                // login screen is opened, but only if an activity is showing.
                if (AppConfig.getInstance().isLoggedIn()) {
                    String error_msg = (String) msg.obj;
                    new LoginDialog(BaseActivity.currentActivity(), error_msg);
                } else {
                    Activity current = BaseActivity.currentActivity();
                    if (current != null) {
                        Intent intent = new Intent(current, LoginFirstActivity.class);
                        current.startActivity(intent);
                    }
                }

                break;
            case -1010:
                initUpdateDialog(baseListener);
                break;
        }

    }

    /**
     * Without a current activity nothing is shown, and the listener never hears of the -1010.
     */
    private void initUpdateDialog(final BaseResponseListener<T> baseListener) {


        final Activity activity = BaseActivity.currentActivity();
        if (activity != null) {
            View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_need_update, null);
            TextView message = (TextView) layout.findViewById(R.id.message);
            final AlertDialog mDialog = new AlertDialog.Builder(activity).create();
            // The layout is set after show(), once the alert dialog has installed its own default
            // content, so that content does not replace it.
            mDialog.show();

            layout.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons report -1010 with no body to whichever listener is still set
                    // and dismiss the dialog; this one also opens the download page in a browser.
                    if (BaseRequest.this.baseListener != null) {
                        BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1010, "", null);
                    }
                    mDialog.dismiss();
                    Uri uri = Uri.parse("http://touch.app.example/download/origin");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(it);
                }
            });
            layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BaseRequest.this.baseListener != null) {
                        BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1010, "", null);
                    }
                    mDialog.dismiss();
                }
            });
            mDialog.setContentView(layout);


        }

    }
}
