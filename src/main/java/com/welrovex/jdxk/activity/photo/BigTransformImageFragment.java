/*
 * Shows one full-size image on a pager page and animates it in from, and back out to, the screen
 * bounds of the thumbnail it was opened from. onCreateView sets up the PhotoView, picks a cache
 * file and starts loadImageTask on a background thread. The task reads the cache file or downloads
 * the URL, then either decodes a downsampled bitmap or marks the image as a GIF. It then sends a
 * message to the handler, and handleMessage shows the result, saves a fresh download as PNG, or
 * shows a toast and closes on failure. The fields bitmap, isGif and downloaded are written on
 * worker threads and read in handleMessage.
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
import java.io.ByteArrayInputStream;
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

public class BigTransformImageFragment extends BaseFragment implements MessageCallback {
    /**
     * Message codes sent to the handler and dispatched in handleMessage.
     */
    private static final int LOAD_PHOTO = 0;
    private static final int LOAD_PHOTO_FAILED = 1;
    private static final int LOAD_PHOTO_FAILED_CLOSE = 2;

    private String imageUrl;

    private View rootView;
    private PhotoView photoView;
    private ImagePagerActivity.PhotoBean photoBean;
    private int startPos, position;

    private File cacheFile;
    private boolean isGif = false;
    private long courseId;
    private Bitmap bitmap;
    private boolean downloaded = false;
    /**
     * Static, so it is shared by every instance: only the first fragment to create its view after
     * a reset plays the transform-in animation, and ImagePagerActivity.onDestroy sets it back to
     * true.
     */
    public static boolean firstTransform = true;

    /**
     * Started from handleMessage only after a network download, so the cache ends up holding the
     * decoded, possibly downsampled bitmap re-encoded as PNG rather than the original bytes.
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
     * Copies the whole stream in 1 KB chunks, then closes it, so callers must not reuse the
     * stream; an empty stream gives an empty array.
     */
    public static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        output.close();
        input.close();

        return output.toByteArray();
    }

    /**
     * Built with this fragment as its MessageCallback; the worker threads post through it instead
     * of touching the view themselves.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private Runnable loadImageTask = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] buffer = downloadImage(imageUrl);
                // A null buffer means either downloadImage streamed a GIF straight into cacheFile
                // or the server did not answer 200.
                if (buffer != null) {
                    // The target size comes from a stored screen width with 800 as the default,
                    // and a stored 0 also falls back to 800 in the next call.
                    int maxSize = SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // This first pass only fills outWidth, outHeight and outMimeType; the decode
                    // returns no pixels, so the real bitmap comes from the second decode.
                    opts.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
                    int scaleFactor = BitmapUtils.calcSampleSizeCapped(opts.outWidth, opts.outHeight, maxSize == 0 ? 800 : maxSize, -1);
                    opts.inSampleSize = scaleFactor;
                    opts.inJustDecodeBounds = false;
                    // If the bytes are not a decodable image, outMimeType is null and this call
                    // throws, which the catch turns into LOAD_PHOTO_FAILED.
                    if (opts.outMimeType.equals("image/gif")) {
                        opts.inJustDecodeBounds = false;
                        isGif = true;
                        // A GIF read from the cache is already in cacheFile, so its bytes are
                        // written only when they came from the network.
                        if (downloaded) {
                            FileUtils.saveStream(new ByteArrayInputStream(buffer), cacheFile);
                        }
                    } else
                        bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
                    handler.sendEmptyMessage(LOAD_PHOTO);
                } else {
                    // a gif has already been written to the cache file
                    if (isGif) {
                        handler.sendEmptyMessage(LOAD_PHOTO);
                    } else
                        handler.sendEmptyMessage(LOAD_PHOTO_FAILED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including network timeouts and unreadable files, ends in the
                // load-failed toast and close.
                handler.sendEmptyMessage(LOAD_PHOTO_FAILED);
            }
        }
    };

    /**
     * courseId is unboxed by putLong, so a null value throws here.
     */
    public static BigTransformImageFragment newInstance(String url, Long courseId, ImagePagerActivity.PhotoBean photoBean, int startPos, int position) {
        BigTransformImageFragment fragment = new BigTransformImageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putLong("courseId", courseId);
        arguments.putSerializable("photoBean", photoBean);
        arguments.putInt("startPos", startPos);
        arguments.putInt("pos", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        imageUrl = bundle.getString("url");
        // -1 marks no course and selects the app-private hashed cache in onCreateView.
        courseId = bundle.getLong("courseId", -1);
        photoBean = (ImagePagerActivity.PhotoBean) bundle.getSerializable("photoBean");
        startPos = bundle.getInt("startPos", 0);
        position = bundle.getInt("pos", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(context, R.layout.activity_big_image, null);
        photoView = (PhotoView) rootView.findViewById(R.id.photoview);
        // The transform animations need the thumbnail bounds, so photoBean must be present;
        // ImagePagerActivity only creates this fragment when it has a bounds entry for every URL.
        photoView.setOriginalBounds(photoBean.width, photoBean.height, photoBean.left, photoBean.top);
        if (firstTransform) {
            photoView.transformIn();
            firstTransform = false;
        }
        photoView.setOnTransformListener(new PhotoView.OnTransformListener() {
            @Override
            public void onTransform(int status) {
                // When the zoom-out animation finishes, the page closes the activity with no
                // window animation.
                if (status == PhotoView.STATE_OUT) {
                    getActivity().onBackPressed();
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        });
        photoView.setOnViewTapListener(new PhotoGestures.OnTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                // A single tap only starts the animation back to the thumbnail; the close happens
                // in the transform listener above.
                photoView.transformOut();
            }
        });
        if (courseId == -1) {
            File filesDir = MyApplication.getInstance().getApplication().getFilesDir();
            File cacheDir = new File(filesDir, "cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            File cacheDirChild = null;
            if (!CommonUtils.isEmpty(imageUrl) && cacheDir != null) {
                // spread cached images over 20 sub-directories by url hash
                int index = Math.abs(imageUrl.hashCode()) % 20;
                cacheDirChild = new File(cacheDir, String.valueOf(index));
                if (!cacheDirChild.exists())
                    cacheDirChild.mkdir();
                // If imageUrl is empty, cacheFile stays null and downloadImage throws on it, which
                // ends as LOAD_PHOTO_FAILED.
                cacheFile = new File(cacheDirChild, CommonUtils.md5(imageUrl));
            }

        } else {
            cacheFile = FileUtils.getImageFile(courseId, imageUrl);
        }
        // Loading restarts whenever the view is recreated; once the cache file exists, later loads
        // read it instead of the network.
        new Thread(loadImageTask).start();

        return rootView;
    }

    /**
     * On a cache hit the file bytes are returned with downloaded false. Otherwise it sends a GET
     * with a 5-second connect timeout: a 200 non-GIF body is returned as bytes, a GIF body is
     * streamed into cacheFile with null returned, and any other status returns null.
     */
    public byte[] downloadImage(String imgUrl) throws Exception {
        byte[] buffer = null;
        if (cacheFile.exists()) {
            downloaded = false;
            buffer = readAll(new FileInputStream(cacheFile));
        } else {
            URL url = new URL(imgUrl);
            InputStream input = null;
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            try {
                input = conn.getInputStream();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Map<String, List<String>> map = conn.getHeaderFields();
                    downloaded = true;
                    // The header value is a list, so its string form such as "[image/gif]" is
                    // searched for the MIME type.
                    if (map.get("Content-Type") == null || !map.get("Content-Type").toString().contains("image/gif")) {
                        buffer = readAll(input);
                    } else {
                        isGif = true;
                        FileUtils.saveStream(input, cacheFile);
                    }
                }
            } finally {
                if (input != null)
                    input.close();
                conn.disconnect();
            }
            return buffer;
        }
        return buffer;
    }

    public void saveBitmap(Bitmap b) throws IOException {
        // Overwrites whatever cacheFile holds; PNG is lossless, so the quality value of 100 has no
        // effect.
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(cacheFile));
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.flush();
        stream.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isGif)
            photoView.stopGif();
    }

    @Override
    public String getPageName() {
        return "浏览大图页";
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_PHOTO:
                // GIFs are shown from the cache file with zoom turned off; if PhotoView cannot
                // read the file, the failure path runs.
                if (isGif) {
                    try {
                        photoView.setZoomable(false);
                        photoView.setFile(cacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(LOAD_PHOTO_FAILED);
                    }
                } else if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    // Only a bitmap fetched from the network is written back; one read from the
                    // cache is already stored.
                    if (downloaded)
                        new Thread(saveBitmapTask).start();
                }
                break;
            case LOAD_PHOTO_FAILED:
                ToastHelper.showToast(context, getResources().getString(R.string.load_fail));
                // The 200 ms delay lets the toast appear before the activity closes.
                handler.sendEmptyMessageDelayed(LOAD_PHOTO_FAILED_CLOSE, 200);
                break;
            case LOAD_PHOTO_FAILED_CLOSE:
                // The fragment may be detached by the time the delayed message arrives.
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
            default:
                break;
        }
        // The progress view is hidden after every message, failures included.
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
