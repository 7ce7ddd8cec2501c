/*
 * Builds a single-part multipart body by hand and sends it over HttpURLConnection. uploadFile and
 * uploadBitmap turn their input into a stream and a byte count, then both call upload. upload
 * writes the boundary, the part headers, the bytes and the closing boundary, and reads the reply
 * only on HTTP 200. The streams these methods open are closed here, while the File and Bitmap stay
 * owned by the caller.
 */
package com.welrovex.jdxk.utils;

import android.graphics.Bitmap;

import com.welrovex.jdxk.listener.IdsListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a file or a bitmap to the file server as a multipart/form-data POST (part "file"), with
 * the login token sent as cookie and header. Returns the server's answer text ({code, data=url}),
 * or "" when the upload fails. Runs on the calling thread.
 */
public class UploadUtils {

    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";

    /**
     * listener, when given, hears (total bytes, bytes sent so far) while the file is sent.
     */
    public static String uploadFile(File file, String url, String token, IdsListener listener) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // file.length() is read before sending and serves as the progress total.
            return upload(in, file.length(), file.getName(), "application/octet-stream", url, token, listener);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // The file stream is closed in finally whatever upload returns. A missing or
            // unreadable file throws from the constructor and yields "".
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends the bitmap as a JPEG at quality 90.
     */
    public static String uploadBitmap(Bitmap bitmap, String url, String token) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole JPEG is compressed into memory first, so data.length is the exact byte count.
        // The file name is the current time in milliseconds plus ".jpg".
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] data = bos.toByteArray();
        return upload(new java.io.ByteArrayInputStream(data), data.length,
                System.currentTimeMillis() + ".jpg", "image/jpeg", url, token, null);
    }

    private static String upload(InputStream in, long total, String fileName, String contentType,
                                 String url, String token, IdsListener listener) {
        HttpURLConnection conn = null;
        // A random UUID makes it unlikely that the boundary occurs inside the file bytes, where it
        // would end the part early.
        String boundary = UUID.randomUUID().toString();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // With a null token, neither the cookie nor the header is sent.
            if (token != null) {
                conn.setRequestProperty("Cookie", "token=" + token);
                conn.setRequestProperty("token", token);
            }
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // The part is laid out as "--boundary", then the Content-Disposition line, then the
            // Content-Type line, then a blank line, then the raw bytes.
            out.write((PREFIX + boundary + LINE_END).getBytes("UTF-8"));
            out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END).getBytes("UTF-8"));
            out.write(("Content-Type: " + contentType + LINE_END + LINE_END).getBytes("UTF-8"));
            byte[] buffer = new byte[4096];
            long sent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sent += len;
                if (listener != null) {
                    // The listener fires after each chunk is written to the connection's stream,
                    // so sent counts bytes handed to the connection rather than bytes the server
                    // has confirmed.
                    listener.onIds(total, sent);
                }
            }
            out.write(LINE_END.getBytes("UTF-8"));
            // The trailing "--" after the boundary marks the end of the multipart body.
            out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // Any code other than 200, including other 2xx codes, returns "" without reading the
            // body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream is = conn.getInputStream();
            byte[] response = CommonUtils.readStream(is);
            is.close();
            return new String(response, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on the success, error and
                // exception paths alike.
                conn.disconnect();
            }
        }
    }
}
