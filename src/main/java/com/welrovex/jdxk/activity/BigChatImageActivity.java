/*
 * Shows one chat image full screen in a zoomable PhotoView and offers to save it after a long
 * press. When the "path" extra names an existing file, onCreate loads that file at once. Otherwise
 * it derives a cache file from the "url" extra and starts downloadRunnable on a new thread. The
 * download() method then either reads that cache file or fetches the URL, and sets fromNetwork and
 * isGif for its caller. The handler, the runnables and the listeners are separate classes, each
 * built with this activity. The touch overrides record the last touch position, and showSavePopup
 * uses clampPopupPosition to keep the save panel on screen.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.utils.PriceFormatter;
import com.welrovex.jdxk.utils.ToastUtil;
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

public class BigChatImageActivity extends BaseActivity {
    String imagePath;
    String imageUrl;
    PhotoView photoView;
    Bitmap bitmap;
    /**
     * This field is only assigned when the url extra is non-empty. The download() method reads it
     * or writes it, and saveBitmap() overwrites it.
     */
    File cacheFile;
    /**
     * This is false when download() served the bytes from cacheFile, and true once an HTTP 200
     * response arrived.
     */
    boolean fromNetwork = false;
    /**
     * This is set when the response Content-Type mentions image/gif, and onDestroy then releases
     * the PhotoView.
     */
    boolean isGif = false;

    Runnable chatRunnable = new ChatImageRunnable(BigChatImageActivity.this);

    private FrameLayout rootView;
    PopupWindow popupWindow; // 长按弹窗
    private TextView saveButton;
    private ImageView topImage;
    private ImageView bottomImage;
    private View panelView;
    /**
     * The popup width and height stay 0 until initPopup reads them from dimension resources, and
     * every later positioning uses them.
     */
    private int popupWidth;
    private int popupHeight;

    /**
     * The touch coordinates are overwritten by every event that passes through dispatchTouchEvent,
     * so they hold the latest position seen by the window.
     */
    float touchX = 0;
    float touchY = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        pageTitle = "聊天图片大图页";
        pageType = 1;
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("path");
        imageUrl = intent.getStringExtra("url");

        rootView = (FrameLayout) findViewById(R.id.root_view);
        photoView = (PhotoView) findViewById(R.id.photoview);

        photoView.setOnViewTapListener(new PhotoTapListener(this));
        photoView.setOnLongClickListener(new PhotoLongClickListener(this));

        // Only a path to an existing file is shown directly. A null path, or one whose file is
        // gone, falls through to the cache-or-download route.
        if (imagePath != null) {
            File f = new File(imagePath);
            if (f.exists()) {
                try {
                    // The image is requested at the screen width. Any exception is swallowed, so
                    // the page still opens even without an image.
                    ImageLoader.getInstance()
                        .loadImage(photoView, imagePath, PriceFormatter.getScreenSize()[0], 0, false);
                } catch (Exception e) {
                }
                // The spinner is hidden here because no download will follow.
                findViewById(R.id.progress).setVisibility(View.GONE);
            } else {
                File rootCache = new File(MyApplication.getInstance().getFilesDir(), "cache");
                if (!PriceFormatter.isEmpty(imageUrl) && rootCache != null) {
                    // Math.abs of the url's hash, modulo 20, spreads cache files over buckets 0 to
                    // 19. For example, a hash of -47 gives 47 % 20 = 7, which is the folder
                    // cache/7.
                    int dir = Math.abs(imageUrl.hashCode()) % 20;
                    File dirFile = new File(rootCache, String.valueOf(dir));
                    if (!dirFile.exists()) {
                        // mkdir creates only this last level, so it relies on files/cache already
                        // existing.
                        dirFile.mkdir();
                    }
                    // The same url always maps to the same file, so a later visit finds it in
                    // download() and skips the network.
                    cacheFile = new File(dirFile, PriceFormatter.toFileName(imageUrl));
                }
                // The download goes to its own thread because download() does blocking network
                // I/O.
                new Thread(downloadRunnable).start();
            }
        } else {
            File rootCache = new File(MyApplication.getInstance().getFilesDir(), "cache");
            if (!PriceFormatter.isEmpty(imageUrl) && rootCache != null) {
                int dir = Math.abs(imageUrl.hashCode()) % 20;
                File dirFile = new File(rootCache, String.valueOf(dir));
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
                cacheFile = new File(dirFile, PriceFormatter.toFileName(imageUrl));
            }
            new Thread(downloadRunnable).start();

        }
    }

    /* 保存 */
    final void showSavePopup(View mView, float x, float y) {
        // The first long press builds the popup, and later presses only move and show the existing
        // window.
        if (popupWindow == null) {
            initPopup(mView, x, y);
        } else {
            int[] p = clampPopupPosition(x, y);
            // The clamped point is the bottom centre of the panel: left = x - width/2 and top = y
            // - height, so the panel sits centred just above the touch.
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, p[0] - popupWidth / 2,
                    p[1] - popupHeight);
        }
        // The label and listener are reset on every show, so both paths through the if end up
        // wired the same way.
        saveButton.setText("保存图片");
        saveButton.setOnClickListener(new SaveImageClickListener(this));
    }

    /**
     * Keeps the panel inside the screen. For example, with popupHeight 100, the PhotoView top at 0
     * and y = 40, 40 < 100 gives py = 100, so the panel top lands at 0. With a width of 200 on a
     * 1080-wide screen, x = 1050 exceeds 980, so px = 980 and the panel spans 880 to 1080.
     */
    private int[] clampPopupPosition(float x, float y) {
        int[] location = new int[2];
        photoView.getLocationOnScreen(location);
        float px = x;
        float py = y;
        if (py - location[1] < popupHeight) {
            py = popupHeight;
        } else if (py > PriceFormatter.getScreenSize()[1] - popupHeight) {
            py = PriceFormatter.getScreenSize()[1] - popupHeight;
        }
        if (px - location[0] < popupWidth / 2) {
            px = popupWidth / 2;
        } else if (px > PriceFormatter.getScreenSize()[0] - popupWidth / 2) {
            px = PriceFormatter.getScreenSize()[0] - popupWidth / 2;
        }
        return new int[] {
            (int) px, (int) py
        };
    }

    private void initPopup(View mView, float x, float y) {
        popupWidth = (int) getResources().getDimension(R.dimen.chat_long_click_image_width);
        popupHeight = (int) getResources().getDimension(R.dimen.chat_long_click_panel_height);
        panelView = LayoutInflater.from(this).inflate(R.layout.popup_chat_longclick_panel, null);
        // The width is fixed while the height wraps its content, but the placement math assumes
        // popupHeight. Passing true makes the window focusable.
        popupWindow = new PopupWindow(panelView, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        saveButton = (TextView) panelView.findViewById(R.id.text);
        topImage = (ImageView) panelView.findViewById(R.id.image_top);
        bottomImage = (ImageView) panelView.findViewById(R.id.image_bottom);
        popupWindow.setOutsideTouchable(true);
        // A non-null background together with setOutsideTouchable lets a touch outside the panel
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        topImage.setVisibility(View.INVISIBLE);
        // Only the bottom image is shown, which matches a panel placed above the touch point.
        bottomImage.setVisibility(View.VISIBLE);
        int[] p = clampPopupPosition(x, y);
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, p[0] - popupWidth / 2,
                p[1] - popupHeight);
        popupWindow.update();
    }

    Handler handler = new ChatImageHandler(BigChatImageActivity.this);

    /**
     * Writes the bitmap as PNG into cacheFile and replaces any earlier content. The quality value
     * 100 has no effect on lossless PNG.
     */
    public void saveBitmap(Bitmap bm) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        bos.close();
    }

    public void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            // When the source file is missing, nothing is copied and no toast appears.
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(newPath);
                    // The file is copied in 1444-byte chunks, and bytesum keeps the running total
                    // that is printed after each chunk.
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                } finally {
                    // The nested finally closes the input stream even when closing the output
                    // throws.
                    try {
                        if (fs != null) {
                            fs.close();
                        }
                    } finally {
                        inStream.close();
                    }
                }
                ToastUtil.show(BigChatImageActivity.this, "保存成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening, reading or writing ends in this failure toast instead of
            // propagating.
            ToastUtil.show(BigChatImageActivity.this,"保存失败");
        }
    }

    /**
     * 读取流中的数据
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        // Reads the stream to its end into memory, closes both streams and returns every byte. An
        // empty stream gives an empty array.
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

    private Runnable downloadRunnable = new ChatDownloadRunnable(this);

    public byte[] download(String path) throws Exception {
        // A cached copy always wins over the network, and its bytes are returned whole.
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
        //获得网络输入流
        InputStream inStream = conn.getInputStream();
        //得到请求的状态码，判断请求是否成功
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            Map<String, List<String>> headers = conn.getHeaderFields();
            fromNetwork = true;
            // Each header value is a List, so toString gives text such as "[image/gif]", and
            // contains still matches.
            if (headers.get("Content-Type") != null && headers.get("Content-Type").toString()
                    .contains("image/gif")) {
                // A GIF is streamed straight to cacheFile and null is returned, so the caller has
                // to check isGif and read the file itself.
                isGif = true;
                byte[] data = new byte[1024];
                int len = -1;
                FileOutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(cacheFile);
                    while ((len = inStream.read(data)) != -1) {
                        outStream.write(data, 0, len);
                    }
                    outStream.flush();
                } finally {
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                    } finally {
                        inStream.close();
                        conn.disconnect();
                    }
                }
                return null;
            }
            //返回网络流的byte格式
            return readStream(inStream);
        }
        // A non-200 status returns null without setting isGif.
        return null;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The coordinates are recorded before the views handle the event, so they are already
        // current when a long click fires.
        touchX = ev.getX();
        touchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (isGif) {
            photoView.release();
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Using the same no-op animation for enter and exit removes the closing transition.
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }
}
