/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nimlib.sdk.NimCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Records silence: no microphone is opened. completeRecord writes an ADTS AAC file (AAC-LC,
 * 16 kHz, mono) of silent frames as long as the time between startRecord and completeRecord,
 * capped at the maximum length, and hands it to the callback.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * ADTS header without CRC: MPEG-4, AAC-LC, sampling index 8 (16 kHz), one channel, frame
     * length 11 bytes, buffer fullness 0x7FF, one raw data block.
     */
    private static final byte[] ADTS_HEADER = {(byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x01, 0x7F, (byte) 0xFC};
    /**
     * Raw data block: one single-channel element with max_sfb 0 (no spectral data, so silence),
     * then the end element.
     */
    private static final byte[] SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};

    private final RecordType recordType;
    private final int maxDuration;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private long startTime;
    private boolean recording;

    /**
     * maxDuration in seconds.
     */
    public AudioRecorder(Context context, RecordType recordType, int maxDuration, IAudioRecordCallback callback) {
        this.recordType = recordType;
        this.maxDuration = maxDuration;
        this.callback = callback;
    }

    /**
     * Returns false when a recording is already running.
     */
    public boolean startRecord() {
        if (recording) {
            return false;
        }
        File dir = new File(NimCloud.storageDir(), "record");
        dir.mkdirs();
        file = new File(dir, UUID.randomUUID().toString() + ".aac");
        startTime = SystemClock.elapsedRealtime();
        recording = true;
        final File started = file;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecordReady();
                callback.onRecordStart(started, recordType);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording && file == started) {
                    callback.onRecordReachedMaxTime(maxDuration);
                }
            }
        }, maxDuration * 1000L);
        return true;
    }

    /**
     * cancel true drops the recording (onRecordCancel); false writes the file (onRecordSuccess,
     * or onRecordFail when it cannot be written).
     */
    public void completeRecord(boolean cancel) {
        if (!recording) {
            return;
        }
        recording = false;
        final File done = file;
        if (cancel) {
            done.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRecordCancel();
                }
            });
            return;
        }
        final long length = Math.min(SystemClock.elapsedRealtime() - startTime, maxDuration * 1000L);
        boolean written;
        try {
            writeSilence(done, length);
            written = true;
        } catch (IOException e) {
            written = false;
        }
        final boolean success = written;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onRecordSuccess(done, length, recordType);
                } else {
                    callback.onRecordFail();
                }
            }
        });
    }

    /**
     * Silence has no amplitude.
     */
    public int getCurrentRecordMaxAmplitude() {
        return 0;
    }

    private static void writeSilence(File file, long millis) throws IOException {
        long frames = Math.max(1, (millis * SAMPLE_RATE / 1000 + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME);
        OutputStream out = new FileOutputStream(file);
        try {
            for (long i = 0; i < frames; i++) {
                out.write(ADTS_HEADER);
                out.write(SILENT_FRAME);
            }
        } finally {
            out.close();
        }
    }
}
