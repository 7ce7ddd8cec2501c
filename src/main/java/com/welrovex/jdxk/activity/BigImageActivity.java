/*
 * Shows a single image from the "url" extra in a zoomable PhotoView and keeps a file copy of it.
 * The cache location depends on the "courseId" extra: the default -1 selects a hashed bucket under
 * files/cache, and any other value asks FileUtil for a course-specific file. downloadRunnable runs
 * on a new thread and calls download(), which returns cached bytes, network bytes, or null after
 * writing a GIF to cacheFile. The handler, the runnables and the tap listener are separate
 * classes, each built with this activity.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.FileUtil;
import com.welrovex.jdxk.utils.PriceFormatter;
import com.welrovex.jdxk.widget.photo.PhotoView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 大图浏览页,负责下载和显示
 */
public class BigImageActivity extends BaseActivity {
    String url;
    private long courseId;
    private String preUrl;
    PhotoView photoView;
    Bitmap bitmap;
    File cacheFile;
    /**
     * This is false when the bytes came from cacheFile, and true after an HTTP 200 response.
     */
    boolean fromNetwork = false;
    boolean isGif = false;

    Runnable loadRunnable = new BigImageRunnable(this);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        pageTitle = "浏览大图页";
        pageType = 1;
        Intent intent = getIntent();
        preUrl = intent.getStringExtra("preUrl");
        url = intent.getStringExtra("url");
        // -1 is the default when the extra is absent, and it selects the generic cache instead of
        // a course file.
        courseId = intent.getLongExtra("courseId", -1);
        photoView = (PhotoView) findViewById(R.id.photoview);

        photoView.setOnViewTapListener(new BigImageTapListener(this));

        if (courseId == -1) {
            File rootCache = new File(MyApplication.getInstance().getFilesDir(), "cache");
            // The root folder is created first so that the single-level mkdir of the bucket below
            // can succeed.
            if (!rootCache.exists()) {
                rootCache.mkdir();
            }
            if (!PriceFormatter.isEmpty(url) && rootCache != null) {
                // The url's hash gives a bucket from 0 to 19. For example, a hash of 123 gives 123
                // % 20 = 3, which is the folder cache/3.
                int dir = Math.abs(url.hashCode()) % 20;
                File dirFile = new File(rootCache, String.valueOf(dir));
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
                cacheFile = new File(dirFile, PriceFormatter.toFileName(url));
            }
        } else {
            cacheFile = FileUtil.getCourseImageFile(courseId, url);
        }

        // The thread starts after cacheFile is chosen, because download() reads that field first.
        new Thread(downloadRunnable).start();
    }

    /**
     * Collects the whole stream in memory, closes both streams and returns the bytes. An empty
     * stream yields an empty array.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }

    Handler handler = new BigImageHandler(this);

    /**
     * Writes the bitmap as PNG over cacheFile, so the next download() call reads it from disk.
     */
    public void saveBitmap(Bitmap bm) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        bos.close();
    }

    private Runnable downloadRunnable = new BigImageDownloadRunnable(this);

    public byte[] download(String path) throws Exception {
        // An existing cache file is always used in place of the network.
        if (cacheFile.exists()) {
            fromNetwork = false;
            return readStream(new FileInputStream(cacheFile));
        }
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        //设置连接网络超时
        conn.setConnectTimeout(5000);
        //设置请求方式
        conn.setRequestMethod("GET");
        //得到请求的状态码，判断请求是否成功
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            //获得网络输入流
            InputStream inStream = conn.getInputStream();
            Map<String, List<String>> headers = conn.getHeaderFields();
            fromNetwork = true;
            // The header value is a List whose toString looks like "[image/gif]", and that is why
            // contains is used.
            if (headers.get("Content-Type") != null && headers.get("Content-Type").toString()
                    .contains("image/gif")) {
                // GIF bytes are copied straight into cacheFile and null is returned, so the caller
                // must check isGif and read the file.
                isGif = true;
                byte[] data = new byte[1024];
                int len = -1;
                FileOutputStream outStream = new FileOutputStream(cacheFile);
                while ((len = inStream.read(data)) != -1) {
                    outStream.write(data, 0, len);
                }
                outStream.flush();
                outStream.close();
                inStream.close();
                return null;
            }
            //返回网络流的byte格式
            return readStream(inStream);
        }
        // Only the non-200 path disconnects explicitly.
        conn.disconnect();
        return null;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (isGif) {
            // Only a GIF needs the PhotoView released when the page closes.
            photoView.release();
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }
}
