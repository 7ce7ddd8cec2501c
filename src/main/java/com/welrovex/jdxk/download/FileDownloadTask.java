/*
 * Downloads one URL to a target path in the background, writing into a sibling ".cache" file and
 * renaming it only after the whole body is written, so an interrupted download never sits at the
 * target path. An existing target counts as done and is not fetched again. onPostExecute reports
 * the result on the UI thread to the ToggleListener and, if set, to a RequestCallback.
 */
package com.welrovex.jdxk.download;

import android.os.AsyncTask;

import com.welrovex.jdxk.listener.ToggleListener;

import com.netease.nimlib.sdk.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, Long, Boolean> {
    private String targetPath;
    private String url;
    private ToggleListener listener;

    private RequestCallback callback;

    public FileDownloadTask(String url, String targetPath, ToggleListener listener) {
        this.url = url;
        this.targetPath = targetPath;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // getList is called on the background thread before any file or network work.
        if (listener != null) {
            listener.getList();
        }
        File target = new File(targetPath);
        // E.g. a target of /x/a.mp3 downloads into /x/a.mp3.cache.
        File cacheTarget = new File(target.getAbsolutePath() + ".cache");
        // An existing target returns true without any network access.
        if (!target.exists()) {
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = null;
            try {
                URL fileUrl = new URL(url);
                conn = (HttpURLConnection) fileUrl.openConnection();
                // 30 seconds each for connecting and for each read; a timeout throws and returns
                // false.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                in = conn.getInputStream();
                // A stale cache file from an earlier attempt is removed before writing.
                if (cacheTarget.exists()) {
                    cacheTarget.delete();
                }
                out = new FileOutputStream(cacheTarget);
                byte[] arrayOfByte = new byte[1024];
                for (; ; ) {
                    int i = in.read(arrayOfByte);
                    if (i == -1) {
                        break;
                    }
                    out.write(arrayOfByte, 0, i);
                }
                out.flush();
                //下载完成重命名
                cacheTarget.renameTo(target);
                // After a successful rename the cache file no longer exists, so this delete only
                // acts when renameTo failed.
                cacheTarget.delete();
            } catch (Exception e) {
                e.printStackTrace();
                // The finally block still closes the streams and connection and removes the leftover cache file
                // before false is returned.
                return false;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    // Runs after both success and failure, clearing any cache file still left.
                    if (cacheTarget.exists()) {
                        cacheTarget.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }

            }
        }
        return true;
    }

    protected void onProgressUpdate(Long... progress) {
        super.onProgressUpdate(progress);
        if (listener != null) {
            // Only progress[0] is used, narrowed to int by keeping its low 32 bits, as the id
            // passed to removeItem.
            int pId = (int) progress[0].longValue();
            listener.removeItem(pId);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onTextChanged(url, result.booleanValue());
        }
        // The callback gets the URL on success and -1 on failure.
        if (callback != null) {
            if (result) {
                callback.onSuccess(url);
            } else {
                callback.onFailed(-1);
            }
        }
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

}
