/*
 * A QR-code scanning screen built on the ZXing capture classes: it opens the camera once the
 * preview surface exists, decodes frames on a separate thread driven by the inner ScanHandler, and
 * turns each decoded text into navigation. Decoded text goes through parseScanResult, then
 * handleScanResult either calls the mirror-course API or posts a message to resultHandler, and
 * handleMessage starts the matching screen or shows an error and restarts scanning. The camera
 * manager and scan handler are rebuilt in onResume and released in onPause. hasSurface decides
 * whether initCamera runs at once or waits for surfaceCreated.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.learn.MirrorActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoGetMirrorCourseData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.widget.LoginDialog;
import com.welrovex.jdxk.widget.group.LoadingDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.DecodeHintManager;
import com.google.zxing.client.android.DecodeThread;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.Map;

/**
 * Acts as the MessageCallback handed to resultHandler; handleMessage below is where the outcomes
 * of a scan are acted on.
 */
public class QCodeCaptureActivity extends CaptureActivity implements MessageCallback {
    /**
     * True between surfaceCreated and surfaceDestroyed, so onResume can open the camera directly
     * when the surface outlived a pause.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;
    /**
     * Decode settings are filled in onResume only for the ZXing SCAN intent action, otherwise left
     * null, and then passed to the ScanHandler constructor.
     */
    private Map<DecodeHintType, ?> decodeHints;
    private Collection<BarcodeFormat> decodeFormats;
    private String characterSet;
    //扫描到的结果处理
    private WeakHandlers.WeakHandler resultHandler = new WeakHandlers.WeakHandler(this);
    /**加载对话框*/
    private LoadingDialog loadingDialog;
    /**
     * The latest mirror-course request; it is destroyed before a replacement is made and again in
     * onDestroy.
     */
    private BaseRequest request;
    /**
     * course, thisTime and codeTime are written by the mirror response listener and read when
     * message 0 is handled, becoming extras for MirrorActivity.
     */
    private Course course;
    private long thisTime;
    private long codeTime;
    /**相机管理*/
    private CameraManager cameraManager;
    /**
     * Null until initCamera succeeds and cleared in onResume and onPause, so every use is
     * null-checked.
     */
    private ScanHandler scanHandler;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;

    private boolean resumed = false;
    @Override
    public void handleMessage(Message msg) {
        // Codes 0 and 2 come from the course-mirror and album flows, 1 is an error, -1000 to -1003
        // are share links and -2001 is a web link. The share codes equal the mirror.type values
        // from parseScanResult, so they are forwarded unchanged as msg.what.
        switch (msg.what){
            case 0:
                if (AppConfig.getInstance().isLoggedIn()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Intent intent = new Intent(this, MirrorActivity.class);
                    intent.putExtra("course", course);
                    intent.putExtra("time", thisTime);
                    intent.putExtra("codeTime", codeTime);
                    startActivity(intent);
                } else {
                    LoginDialog loginDialog = new LoginDialog(this);
                }
                break;
            case 1: {
                String message = (String) msg.obj;
                // Parse failures are sent with sendEmptyMessage(1), so obj is null there and this
                // default text is shown instead.
                if (message == null || message.length() <= 0) {
                    message = "扫描出错了";
                }
                showMessage(message, false);
                cameraManager.c();

            }
            // Scanning is re-armed straight after the error shows; the null check covers an error
            // arriving after onPause cleared the handler.
            if (scanHandler != null) {
                scanHandler.restartPreviewAndDecode();
            }
            break;
            case 2:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (AppConfig.getInstance().isLoggedIn()) {
                    // obj is the album id that handleScanResult boxed into the message.
                    long albumId = (Long) msg.obj;
                    Intent intent1 = new Intent(this, AlbumActivity.class);
                    intent1.putExtra("albumId", albumId);
                    startActivity(intent1);
                } else {
                    LoginDialog loginDialog = new LoginDialog(this);
                }
                break;
            // Share-link cases finish this screen after launching the target, while cases 0 and 2
            // leave it on the back stack.
            case -1000:
                // obj is mirror.id, filled by parseScanResult from course_id or from a numeric
                // path segment.
                long teacherId = (Long) msg.obj;
                Intent intent1 = new Intent(this, TeacherActivity.class);
                intent1.putExtra("teacherId", teacherId);
                startActivity(intent1);
                finish();
                break;
            case -1001:
                long courseId = (Long) msg.obj;
                Intent cIntent = new Intent(this, CourseActivity.class);
                cIntent.putExtra("courseId", courseId);
                startActivity(cIntent);
                finish();
                break;
            case -1002:
                long aluaId = (Long) msg.obj;
                Intent iIntent = new Intent(this, AlbumActivity.class);
                iIntent.putExtra("albumId", aluaId);
                startActivity(iIntent);
                finish();
                break;
            case -1003:
                long topicId = (Long) msg.obj;
                Intent tIntent = new Intent(this, TopicActivity.class);
                tIntent.putExtra("topicId", topicId);
                startActivity(tIntent);
                finish();
                break;
            // obj is the scanned text in its original case, not the lowercased copy used for the
            // scheme check.
            case -2001: {
                String url = (String) msg.obj;
                Intent webIntent = new Intent(this, WebActivity.class);
                webIntent.putExtra("url", url);
                startActivity(webIntent);
                finish();
                break;
            }
        }
    }
    /**
     * Accessors required by CaptureActivity; ScanHandler calls a() to build its result-point
     * callback and d() after requesting a frame.
     */
    @Override
    public ViewfinderView a() {
        return viewfinderView;
    }
    @Override
    public Handler b() {
        return scanHandler;
    }
    @Override
    public CameraManager c() {
        return cameraManager;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One non-cancelable dialog is reused both as the loading indicator and as the error or
        // message popup.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_qcode_capture);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        MobclickAgent.onPageStart("二维码扫描页");
        MobclickAgent.onResume(this);
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        // A new CameraManager is made on every resume because onPause released the previous one;
        // the viewfinder must get it before it draws.
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        // Cleared so that initCamera builds a fresh ScanHandler bound to the new camera manager.
        scanHandler = null;
        showViewfinder();
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
        beepManager.a();
        ambientLightManager.start(cameraManager);
        inactivityTimer.c();
        Intent intent = getIntent();
        // Reset on each resume. Formats and hints are then set only for the SCAN action, but the
        // character set is read from any intent.
        decodeFormats = null;
        characterSet = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.google.zxing.client.android.SCAN".equals(action)) {
                // Scan the formats the intent requested.
                decodeFormats = DecodeFormatManager.parseDecodeFormats(intent);
                decodeHints = DecodeHintManager.parseDecodeHints(intent);
                // The framing rectangle is a square, with qcode_width used for both the width and
                // the height.
                cameraManager.setManualFramingRect(getResources().getDimensionPixelOffset(R.dimen.qcode_width),
                        getResources().getDimensionPixelOffset(R.dimen.qcode_width));

                if (intent.hasExtra("SCAN_CAMERA_ID")){
                    // -1 stands for an absent extra; any negative id leaves the camera choice
                    // unchanged.
                    int cameraId = intent.getIntExtra("SCAN_CAMERA_ID", -1);
                    if (cameraId >= 0) {
                        cameraManager.setManualCameraId(cameraId);
                    }
                }
            }
            characterSet = intent.getStringExtra("CHARACTER_SET");
        }
    }
    @Override
    protected void onPause() {
        resumed = false;
        MobclickAgent.onPageEnd("二维码扫描页");
        MobclickAgent.onPause(this);
        // The handler quits first, stopping the decode thread before the camera is released below.
        if (scanHandler != null) {
            scanHandler.quitSynchronously();
            scanHandler = null;
        }
        inactivityTimer.b();
        ambientLightManager.a();
        beepManager.close();
        // Release the camera.
        try {
            // Failures while releasing the camera are swallowed so the rest of the pause still
            // runs.
            cameraManager.b();
        } catch (Exception e) {

        }
        // If no surface was created, the callback added in onResume is removed so a late
        // surfaceCreated cannot open the camera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        inactivityTimer.d();
        super.onDestroy();
        // Releases the last mirror-course request when the screen goes away.
        if (request != null) {
            request.destory();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen directly; focus and camera keys are consumed so they do nothing
        // here, and all other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Consume the camera and focus keys
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against repeated callbacks so initCamera runs once per surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
    @Override
    public void a(Result rawResult) {
        inactivityTimer.a();
        showLoading();
        cameraManager.c();
        handleScanResult(rawResult.getText());
        sendScanMessage(R.id.return_scan_result, "");
    }
    /**
     * Example: text ending in share/courses/42 parses to type -1001 with id 42, so message -1001
     * opens CourseActivity with courseId 42. Text with no usable parameters comes back with type
     * -1 and falls through to the http(s) check at the end.
     */
    private void handleScanResult(String resultString) {
        final DoGetMirrorCourseData mirror = parseScanResult(resultString);
        AppLogger.log("=====" + mirror);
        if (mirror != null && mirror.type == 1) {// 课程镜像
            // 对结果进行处理
            if (mirror == null) {
                resultHandler.sendEmptyMessage(1);
            } else {
                if (request != null)
                    request.destory();
                request = ApiService.getInstance().getMirrorCourse(mirror,
                        new BaseRequest.BaseResponseListener<DoGetMirrorCourseData.MirrorCourseDetailData>() {
                            @Override
                            public void onResponse(BaseRequestData req, final int resCode, final String message,
                                                   BaseResponse<DoGetMirrorCourseData.MirrorCourseDetailData> res) {
                                // On success the fields are set before message 0 is sent, so
                                // handleMessage reads the new values. Other codes post message 1
                                // with the server text, except -1000, which posts nothing.
                                if (resCode == BaseResponse.RESPONSE_CODE_OK) {
                                    Message msg = resultHandler.obtainMessage();
                                    course = res.data.course;
                                    thisTime = res.data.this_time;
                                    // mirror.time is the clock value taken when the type parameter
                                    // was parsed.
                                    codeTime = mirror.time;
                                    resultHandler.sendEmptyMessage(0);
                                } else if (resCode != -1000) {
                                    Message msg = resultHandler.obtainMessage();
                                    msg.what = 1;
                                    msg.obj = message;
                                    resultHandler.sendMessage(msg);
                                }
                            }
                        });
            }
        } else if (mirror != null && mirror.type == 2) {
            Message msg = resultHandler.obtainMessage();
            msg.obj = mirror.album_id;
            msg.what = 2;
            resultHandler.sendMessage(msg);
        } else if (mirror != null && (mirror.type == -1000 || mirror.type == -1001 || mirror.type == -1002 || mirror.type == -1003)) {
            Message msg = resultHandler.obtainMessage();
            msg.obj = mirror.id;
            msg.what = mirror.type;
            resultHandler.sendMessage(msg);
        } else {
            // Lowercased only to match the scheme regardless of case.
            String result = resultString.toLowerCase();
            boolean httpLink = result.startsWith("http://") || result.startsWith("https://");
            if (httpLink) {
                Message msg = resultHandler.obtainMessage();
                msg.what = -2001;
                msg.obj = resultString;
                resultHandler.sendMessage(msg);
            } else {
                resultHandler.sendEmptyMessage(1);
            }
        }
    }
    /**
     * Returns null if parsing throws or validation fails; otherwise it returns the filled object,
     * which may still carry type -1.
     */
    private DoGetMirrorCourseData parseScanResult(String qrcode) {
        DoGetMirrorCourseData request = null;
        try {
            DoGetMirrorCourseData mirror = new DoGetMirrorCourseData();
            // -1 marks fields not yet found; the checks at the end depend on these sentinels.
            mirror.id = -1;
            mirror.time = -1;
            mirror.type = -1;
            // With no '?' indexOf gives -1, so the substring starts at 0 and the whole text is
            // scanned for key=value pairs.
            String qresult = qrcode.substring(qrcode.indexOf("?") + 1);
            String[] p = qresult.split("&");
            for (int i = 0; i < p.length; i++) {
                // A known key with no '=' has no r[1]; the index error reaches the outer catch and
                // the method returns null.
                String[] r = p[i].split("=");
                // 若类型为课程镜像,type=1,course_id
                if (r[0].equals("type")) {
                    mirror.time = System.currentTimeMillis();
                    mirror.type = Integer.parseInt(r[1]);
                } else if (r[0].equals("course_id")) {
                    mirror.id = Long.parseLong(r[1]);
                } else if (r[0].equals("album_id")) {
                    mirror.album_id = Long.parseLong(r[1]);
                } else if (r[0].equals("status")) {
                    mirror.status = Integer.parseInt(r[1]);
                }
            }
            // The substring starts one character after the 's' of "share"; if "share" is absent it
            // starts at 0, and the whole text is split on '/' instead.
            qresult = qrcode.substring(qrcode.indexOf("share") + 1);
            if (qresult.contains("?"))
                qresult = qresult.substring(0, qresult.indexOf("?"));
            String[] sharePaths = qresult.split("/");

            // A later matching segment overwrites an earlier one. Any segment that parses as an
            // int replaces mirror.id, including any value set from course_id.
            for (int i = 0; i < sharePaths.length; i++) {
                String string = sharePaths[i];
                if ("teachers".equals(string)) {
                    mirror.shareType = string;
                    mirror.type = -1000;
                } else if ("courses".equals(string)) {
                    mirror.shareType = string;
                    mirror.type = -1001;
                } else if ("albums".equals(string)) {
                    mirror.shareType = string;
                    mirror.type = -1002;
                } else if ("themes".equals(string)) {
                    mirror.shareType = string;
                    mirror.type = -1003;
                } else {
                    try {
                        // Non-numeric segments, and numbers beyond int range, fail here and leave
                        // id as it was.
                        mirror.id = Integer.parseInt(string);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A course mirror needs both a type timestamp and an id. Any other type above -1000,
            // including the -1 default, passes on its own, while the share types -1000 to -1003
            // also need a positive id.
            if (mirror.type == 1) {
                if (mirror.time != -1 && mirror.id != -1) {
                    request = mirror;
                }
            } else if (mirror.type > -1000 || mirror.id > 0) {// 0是非法id
                request = mirror;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }
    /**
     * Sends a message to the ScanHandler.
     */
    private void sendScanMessage(int message, Object obj) {
        // Silently dropped when no ScanHandler exists, for example after the camera failed to
        // open.
        if (scanHandler != null) {
            Message msg = Message.obtain(scanHandler, message, obj);
            scanHandler.sendMessage(msg);
        }
    }
    private void initCamera(SurfaceHolder surfaceHolder) {
        // Callers pass the preview surface's holder, so null is rejected outright.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.a()) {
            return;
        }
        // Errors from opening the camera or building the handler are only printed; scanHandler
        // then stays null and later scan messages do nothing.
        try {
            // Open the camera, and throws an exception if there is an error
            cameraManager.openDriver(surfaceHolder);
            // Creating the scanhandler starts the preview, which can also
            // throw a RuntimeException.
            if (scanHandler == null) {
                scanHandler = new ScanHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void d() {
        viewfinderView.a();
    }
    /** 展示加载对话框*/
    public void showLoading() {
        // Uses the shared loadingDialog, which onResume dismisses if it is still showing.
        loadingDialog.showLoadingMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }
    /**
     * hideDialog only picks the icon; the dialog is shown in both cases.
     */
    public void showMessage(String messageStr, boolean hideDialog) {
        if (hideDialog){
            loadingDialog.showMessageWithIcon(messageStr, R.drawable.icon_collect_toast);
        } else {
            loadingDialog.showMessageWithIcon(messageStr, R.drawable.loading_error);
        }

        loadingDialog.show(Gravity.CENTER);
    }
    /**
     * 显示扫描框
     */
    private void showViewfinder() {
        viewfinderView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the thread that built it, which is the UI thread via initCamera. It passes frame
     * requests to the DecodeThread and results back to the activity, and uses State so that only
     * one frame request is outstanding.
     */
    final class ScanHandler extends android.os.Handler {
        private final CaptureActivity activity;
        private final DecodeThread decodeThread;
        private State state;
        private final CameraManager cameraManager;
        public ScanHandler(CaptureActivity qcodeScanActivity, Collection<BarcodeFormat> decodeFormats,
                           Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
            this.activity = qcodeScanActivity;
            // The decode thread starts here, and its handler from decodeThread.a() is the target
            // for every preview-frame request.
            decodeThread = new DecodeThread(qcodeScanActivity, decodeFormats, baseHints, characterSet,
                    new ViewfinderResultPointCallback(qcodeScanActivity.a()));
            decodeThread.start();
            // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and
            // request the first frame.
            state = State.SUCCESS;
            this.cameraManager = cameraManager;
            // Start ourselves capturing previews and decoding.
            cameraManager.c();
            restartPreviewAndDecode();
        }

        @Override
        public void handleMessage(Message message) {
            try {
                if (message.what == R.id.restart_preview) {
                    restartPreviewAndDecode();
                } else if (message.what == R.id.decode_succeeded) {
                    state = State.SUCCESS;
                    activity.a((Result) message.obj);
                } else if (message.what == R.id.decode_failed) {
                    // We're decoding as fast as possible, so when one decode
                    // fails, start another.
                    state = State.PREVIEW;
                    // A failed frame is followed at once by a request for the next one.
                    cameraManager.requestPreviewFrame(decodeThread.a(), R.id.decode);
                } else if (message.what == R.id.return_scan_result) {
                    // Posted through the activity's current scanHandler field; the 5000 ms delay
                    // keeps the camera idle while the result is handled.
                    scanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restartPreviewAndDecode();
                        }
                    }, 5000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * DONE stops any later restartPreviewAndDecode from requesting frames. Waiting at most 500
         * ms bounds how long onPause can block.
         */
        public void quitSynchronously() {
            state = State.DONE;
            cameraManager.d();
            Message quit = Message.obtain(decodeThread.a(), R.id.quit);
            quit.sendToTarget();
            try {
                // Wait at most half a second
                decodeThread.join(500L);
            } catch (InterruptedException e) {
                // continue
            }
            // Be absolutely sure we don't send any queued up messages
            removeMessages(R.id.decode_succeeded);
            removeMessages(R.id.decode_failed);
        }
        private void restartPreviewAndDecode() {
            // Acting only from SUCCESS makes repeat calls harmless. For example, an error calls
            // this and moves the state to PREVIEW, so the delayed restart 5 s later finds PREVIEW
            // and does nothing.
            if (state == State.SUCCESS) {
                state = State.PREVIEW;
                cameraManager.requestPreviewFrame(decodeThread.a(), R.id.decode);
                activity.d();
            }
        }

    }

    /**
     * PREVIEW means a frame has been requested, SUCCESS means a result arrived and decoding is
     * paused, and DONE means the handler has quit.
     */
    enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }
}
