/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames with zxing core. Its handler takes a frame as a message
 * whose id is the app's "decode" id (obj the YUV bytes, arg1 the width, arg2 the height), and
 * answers the activity's handler with the app's "decode_succeeded" id and the Result, or with
 * "decode_failed". A message with the app's "quit" id ends the thread.
 */
public class DecodeThread extends Thread {
    private final CaptureActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                        Map<DecodeHintType, ?> baseHints, String characterSet, ResultPointCallback resultPointCallback) {
        this.activity = activity;
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
    }

    /** The handler frames go to; waits until the thread has made it. */
    public Handler a() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    private int appId(String name) {
        Resources resources = activity.getResources();
        return resources.getIdentifier(name, "id", activity.getPackageName());
    }

    @Override
    public void run() {
        Looper.prepare();
        final int decodeId = appId("decode");
        final int quitId = appId("quit");
        final int succeededId = appId("decode_succeeded");
        final int failedId = appId("decode_failed");
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == quitId) {
                    Looper.myLooper().quit();
                } else if (message.what == decodeId && message.obj instanceof byte[]) {
                    Result result = null;
                    try {
                        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) message.obj,
                                message.arg1, message.arg2, 0, 0, message.arg1, message.arg2, false);
                        result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                    } catch (ReaderException e) {
                        result = null;
                    } catch (IllegalArgumentException e) {
                        result = null;
                    } finally {
                        reader.reset();
                    }
                    Handler target = activity.b();
                    if (target != null) {
                        if (result != null) {
                            Message.obtain(target, succeededId, result).sendToTarget();
                        } else {
                            Message.obtain(target, failedId).sendToTarget();
                        }
                    }
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }
}
