/*
 * Runs HTTP GET requests on AsyncTask background threads and reports the results on the main
 * thread. One shared instance owns a handler on the main looper. requestGet builds the query
 * string and reads a 200 response fully into memory. It posts onStart, then onSuccess or onError,
 * through that handler. A non-200 code also sends a what = -1 message that handleMessage logs, and
 * before each connection trustAllHttps replaces the process-wide default HTTPS socket factory.
 */
package com.welrovex.jdxk.utils;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class HttpUtils implements MessageCallback {
    /**
     * Bound to the main looper, so every runnable posted through it runs on the main thread.
     */
    private WeakHandlers.WeakHandler handler;
    private static HttpUtils instance;

    private HttpUtils() {
        if (handler == null) {
            handler = new WeakHandlers.WeakHandler(Looper.getMainLooper(), this);
        }
    }

    /**
     * Created lazily on the first call, and every request shares its one handler.
     */
    public static HttpUtils getInstance() {
        if (instance == null) {
            instance = new HttpUtils();
        }
        return instance;
    }
    public static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * The new factory becomes the default for every later HttpsURLConnection in the process. On
     * failure the error is logged and the previous default stays.
     */
    public static void trustAllHttps() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void handleMessage(Message message) {
        // Only what == -1 is handled. It is sent for non-200 responses and only logs the code; the
        // caller's onError is posted separately for those responses.
        switch (message.what) {
            case -1:
                Object obj = message.obj;
                if (obj instanceof Integer) {
                    int code = (Integer) obj;
                    AppLogger.log("请求失败，响应码:" + code);
                }
                break;
        }
    }


    /**
     * AsyncTask requires execute() to be called from the main thread, so the same holds for
     * requestGet. The started task is returned. With a non-null callback, each request posts
     * onStart, then exactly one onSuccess or onError.
     */
    public AsyncTask requestGet(final String url, final HashMap<String, String> params, final HttpCallback callback) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onStart is posted rather than called, so it runs on a later main-loop turn,
                // after requestGet has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params1) {
                HttpURLConnection conn = null;
                try {
                    String reqUrl = url;
                    // Only values are URL-encoded; keys are added as given, and parameter order
                    // follows HashMap iteration. For example, url "u" with {q: "a b"} becomes
                    // "u?q=a+b". A null value makes URLEncoder throw, and that error goes to
                    // onError.
                    if (params != null && params.size() > 0) {
                        int index = 0;
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (index == 0) {
                                reqUrl = reqUrl + "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
                            } else {
                                reqUrl = reqUrl + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                            }
                            index++;
                        }
                    }
                    URL urlImpl = new URL(reqUrl);

                    HttpUtils.trustAllHttps();
                    conn = (HttpURLConnection) urlImpl.openConnection();
                    conn.setRequestMethod("GET");
                    // Timeouts are in milliseconds: 5 s to connect and 8 s between reads. A
                    // timeout throws into the catch below and reaches onError.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(8000);
                    int code;
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // The whole body is buffered in memory before onSuccess receives it.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] bs = new byte[1024];
                        int len = -1;
                        while ((len = bis.read(bs)) != -1) {
                            bos.write(bs, 0, len);
                        }

                        bis.close();
                        is.close();
                        final byte[] data = bos.toByteArray();
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(data);
                                }
                            });
                        }
                        return null;
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = -1;
                        msg.obj = code;
                        handler.sendMessage(msg);
                        if (callback != null) {
                            final int respCode = code;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(new Exception("HTTP response code: " + respCode));
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                } finally {
                    // disconnect runs on every path, including after the early return on success.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        };
        task.execute();
        return task;
    }

    /**
     * requestGet calls all three methods on the main thread through the handler.
     */
    public interface HttpCallback {
        void onSuccess(byte[] resp);

        void onError(Exception e);

        void onStart();
    }
}
