/*
 * Shows one image full screen in a zoomable PhotoView, loading it on a background thread from a
 * per-URL cache file or, if that file is missing, over HTTP. onCreateView picks cacheFile and
 * starts loadImageTask, which calls fetchImageBytes, decodes the bytes and posts message 0 (show)
 * or 1 (fail) to handler. handleMessage then displays the result. The fields bitmap, isGif and
 * fromNetwork are written by the worker and read in handleMessage, so each message is sent only
 * after they are set. Images decoded from network bytes are written back to cacheFile as PNG by
 * saveBitmapTask, while GIFs are streamed straight into cacheFile and displayed from that file.
 */
package com.welrovex.jdxk.activity.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.photo.PhotoGestures;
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
 * 浏览大图页
 */
public class BigImageFragment extends BaseFragment implements MessageCallback {

    private String imageUrl;//网络图片URl

    private Bitmap bitmap;//要显示的图片

    private PhotoView photoView;

    private boolean fromNetwork = false;//图片来源

    private boolean isGif = false;//是否是gif图片

    private View rootView;

    /**
     * Cache location for this image; set in onCreateView before the loader thread starts, and
     * shared by fetchImageBytes, saveBitmap and the GIF display path.
     */
    private File cacheFile;

    /**
     * -1 when the caller gave no course, which selects the hashed app-private cache directory
     * instead of a course image file.
     */
    private long courseId;

    /**
     * Runs on its own thread after a network image is shown, so the next visit finds cacheFile and
     * skips the download; an IOException is only logged.
     */
    private Runnable saveBitmapTask = new Runnable() {
        @Override
        public void run() {
            try {
                saveBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Message target for both worker threads; the callback it is given is this fragment, so
     * messages 0, 1 and 2 arrive in handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Worker body: fetch the bytes, decode them, then report through handler.
     */
    private Runnable loadImageTask = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] imageBytes = fetchImageBytes(imageUrl);
                if (imageBytes != null) {
                    // Screen width saved in preferences, defaulting to 800 when absent; a stored 0
                    // is also replaced by 800 below.
                    int screenWidth = SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode only reads width, height and MIME type without allocating
                    // pixels, so the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeByteArray(
                            imageBytes, 0, imageBytes.length, options);
                    // An inSampleSize of N keeps every Nth pixel per side, e.g. 2 turns a
                    // 1600x1200 image into 800x600; the value comes from the bounds pass and the
                    // screen width.
                    options.inSampleSize = BitmapUtils.calcSampleSizeCapped(
                            options.outWidth, options.outHeight, screenWidth != 0 ? screenWidth : 800, -1);
                    options.inJustDecodeBounds = false;
                    // GIFs are not decoded to a Bitmap here; handleMessage shows them from
                    // cacheFile instead.
                    if (options.outMimeType.equals("image/gif")) {
                        isGif = true;
                        options.inJustDecodeBounds = false;
                    } else {
                        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                                imageBytes.length, options);
                    }
                    handler.sendEmptyMessage(0);
                } else if(isGif){
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                // Any exception, such as a network or decode failure, ends in message 1, which
                // toasts and then closes the page.
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Reads the stream to its end in 1 KB chunks and closes it; the whole image is held in memory,
     * which the two-pass decode needs.
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        byteArrayOutputStream.close();
        inputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * courseId is unboxed for putLong, so a null Long throws here; pass -1 for no course.
     */
    public static BigImageFragment newInstance(String url, Long courseId) {
        BigImageFragment fragment = new BigImageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putLong("courseId", courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        imageUrl = args.getString("url");
        // -1 when the argument is absent, matching the no-course branch in onCreateView.
        courseId = args.getLong("courseId", -1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(context, R.layout.activity_big_image, null);
        photoView = (PhotoView) rootView.findViewById(R.id.photoview);
        // A single tap anywhere on the photo closes the page.
        photoView.setOnViewTapListener(new PhotoGestures.OnTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                getActivity().onBackPressed();
            }
        });
        if (courseId == -1) {//没有课程id时，缓存到应用目录下按url散列的子目录
            File cacheDir = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            if (!CommonUtils.isEmpty(imageUrl) && cacheDir != null) {
                // Spreads cache files over 20 subdirectories named by the URL hash remainder, e.g.
                // a hash of -47 goes to folder "7"; the file name is the URL's md5.
                int child = Math.abs(imageUrl.hashCode()) % 20;
                File childDir = new File(cacheDir, String.valueOf(child));
                if (!childDir.exists()) {
                    childDir.mkdir();
                }
                cacheFile = new File(childDir, CommonUtils.md5(imageUrl));
            }
        } else {
            // With a course, the file path comes from FileUtils for that course and URL.
            cacheFile = FileUtils.getImageFile(courseId, imageUrl);
        }
        // Loading must start after cacheFile is set, since fetchImageBytes checks it first.
        new Thread(loadImageTask).start();
        return rootView;
    }

    /**
     * Returns image bytes from cacheFile when it exists, or from a GET with a 5 s connect timeout
     * otherwise, and records the source in fromNetwork for handleMessage.
     */
    public byte[] fetchImageBytes(String urlStr) throws Exception {
        URL url;
        InputStream inputStream;
        byte[] imageBytes = null;
        if (cacheFile.exists()) {
            fromNetwork = false;
            inputStream = new FileInputStream(cacheFile);
            imageBytes  = readStream(inputStream);
        } else {
            url = new URL(urlStr);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(5000);
            httpConn.setRequestMethod("GET");
            inputStream = httpConn.getInputStream();
            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final Map<String, List<String>> header = httpConn.getHeaderFields();
                fromNetwork = true;
                // The header list's string form is searched, so any Content-Type value containing
                // image/gif matches; the body then goes to cacheFile rather than memory, and null
                // is returned.
                if (header.get("Content-Type") != null && header.get("Content-Type").toString().contains("image/gif")) {
                    isGif = true;
                    try {
                        FileUtils.saveStream(inputStream, cacheFile);
                    } finally {
                        inputStream.close();
                        httpConn.disconnect();
                    }
                } else {
                    imageBytes = readStream(inputStream);
                }
            } else {
                // A non-200 status yields null, which loadImageTask reports as failure unless
                // isGif is set.
                return null;
            }
        }
        return imageBytes;
    }

    /**
     * Overwrites cacheFile with a lossless PNG of the displayed bitmap; the quality argument has
     * no effect for PNG.
     */
    public void saveBitmap(Bitmap bitmap) throws IOException {
        FileOutputStream fos = new FileOutputStream(cacheFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        bos.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only a GIF starts playback in photoView, so only then is it stopped.
        if(isGif){
            photoView.stopGif();
        }
    }

    @Override
    public String getPageName() {
        return "浏览大图页";
    }

    /**
     * Handles messages from loadImageTask: 0 shows the result, 1 toasts a failure then schedules
     * 2, and 2 closes the page.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if(isGif){
                    try {
                        photoView.setZoomable(false);
                        photoView.setFile(cacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while showing the GIF takes the same path as a load error.
                        handler.sendEmptyMessage(1);
                    }

                }else if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    // Only freshly downloaded images are cached; an image read from cacheFile is
                    // not rewritten.
                    if (fromNetwork) {
                        //从网络加载的图片写入缓存文件
                        new Thread(saveBitmapTask).start();
                    }
                }
                break;
            case 1:
                ToastHelper.showToast(context, getResources().getString(R.string.load_fail));
                // Closing is deferred by 200 ms through message 2, and case 2 checks that an
                // activity is still attached before going back.
                handler.sendEmptyMessageDelayed(2, 200);
                break;
            case 2:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
        // The progress indicator is hidden after every message, success or failure.
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
