/*
 * Stand-in for the Qiniu cloud-upload SDK (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; an upload stores the file in the app's files folder
 * (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.d.a.e;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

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
public class k {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public k() {
    }

    public void a(final File file, final String key, final String token, final h completionHandler, final l options) {
        final com.d.a.d.h info;
        JSONObject response = null;
        String finalKey = key;
        if (token == null || token.length() == 0) {
            info = new com.d.a.d.h(401, "no upload token");
        } else if (file == null || !file.isFile()) {
            info = new com.d.a.d.h(-4, "file not found: " + file);
        } else {
            com.d.a.d.h result;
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
                response.put("hash", hash);
                result = new com.d.a.d.h(200, null);
            } catch (IOException e) {
                result = new com.d.a.d.h(-1, e.toString());
                response = null;
            } catch (JSONException e) {
                result = new com.d.a.d.h(-1, e.toString());
                response = null;
            }
            info = result;
        }
        final String answerKey = finalKey;
        final JSONObject answer = response;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (info.b() && options != null && options.d != null) {
                    options.d.a(answerKey, 1.0);
                }
                if (completionHandler != null) {
                    completionHandler.a(answerKey, info, answer);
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
