/*
 * Stand-in for the Qiniu cloud-upload SDK (com.qiniu:qiniu-android-sdk 7.3, under its real names),
 * written for this project from the app's calls; an upload stores the file in the app's files
 * folder (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.qiniu.android.storage;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The upload manager. An upload copies the file to uploads/<key> in the app's files folder; with no
 * key given, the key is the SHA-1 of the file's content in hex. Progress (1.0) and the completion
 * are told on the main thread.
 */
public class UploadManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UploadManager() {
    }

    /**
     * Qiniu's UploadManager sends the file to the cloud in the background. This stub hashes and
     * copies the file on the calling thread before returning, and only the callbacks go to the
     * main thread. It never reads the params, mime type, CRC flag or cancellation signal in the
     * options.
     */
    public void put(final File file, final String key, final String token, final UpCompletionHandler completionHandler, final UploadOptions options) {
        final ResponseInfo info;
        JSONObject response = null;
        String finalKey = key;
        if (token == null || token.length() == 0) {
            info = new ResponseInfo(401, "no upload token");
        } else if (file == null || !file.isFile()) {
            info = new ResponseInfo(-4, "file not found: " + file);
        } else {
            ResponseInfo result;
            try {
                String hash = sha1(file);
                if (finalKey == null) {
                    finalKey = hash;
                }
                File uploads = new File(filesDir(), "uploads");
                File target = new File(uploads, finalKey);
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                copy(file, target);
                response = new JSONObject();
                response.put("key", finalKey);
                // The hash here is the hex SHA-1 of the file, not the etag that Qiniu answers
                // with.
                response.put("hash", hash);
                result = new ResponseInfo(200, null);
            } catch (IOException e) {
                result = new ResponseInfo(-1, e.toString());
                response = null;
            } catch (JSONException e) {
                result = new ResponseInfo(-1, e.toString());
                response = null;
            }
            info = result;
        }
        final String answerKey = finalKey;
        final JSONObject answer = response;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (info.isOK() && options != null && options.progressHandler != null) {
                    // Progress is told only once, at 1.0, and only on success, whereas Qiniu
                    // reports it as the upload goes.
                    options.progressHandler.progress(answerKey, 1.0);
                }
                if (completionHandler != null) {
                    completionHandler.complete(answerKey, info, answer);
                }
            }
        });
    }

    private static File filesDir() throws IOException {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return application.getFilesDir();
            }
        } catch (Exception e) {
            throw new IOException("no application to store the upload in", e);
        }
        throw new IOException("no application to store the upload in");
    }

    private static String sha1(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
