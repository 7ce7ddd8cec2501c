/*
 * Inflates the voice-recording overlay and switches among its four panels (recording, too-short,
 * cancel and a countdown toast), so each show method leaves exactly one of them visible. The
 * caller's recording logic drives the show methods and feeds setVolumeLevel with indexes into the
 * eight-step volume drawable table. The isRecording flag links the calls: showToast sets it, and
 * later showRecordingLayout calls then do nothing until resetState or another show method clears
 * it.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class AudioRecoderView extends LinearLayout {
    private RelativeLayout shortTimeLayout;
    private RelativeLayout toastLayout;
    private RelativeLayout recordingLayout;
    private RelativeLayout cancelLayout;
    private ImageView volumeImage;
    private TextView lastTimeText;

    /**
     * Volume drawables ordered from level 0 to level 7. setVolumeLevel indexes straight into this
     * array, so its length sets the valid level range.
     */
    private int[] progressImages = {R.drawable.audio_record_progress_1, R.drawable.audio_record_progress_2, R.drawable.audio_record_progress_3,
            R.drawable.audio_record_progress_4, R.drawable.audio_record_progress_5, R.drawable.audio_record_progress_6, R.drawable.audio_record_progress_7
            , R.drawable.audio_record_progress_8};

    public AudioRecoderView(Context context) {
        this(context, null);
    }

    /**
     * Set to true only by showToast. While it is true, showRecordingLayout leaves the countdown
     * panel in place.
     */
    private boolean isRecording = false;

    public AudioRecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View mView = mLayoutInflater.inflate(R.layout.audio_record_layout, this, true);

        shortTimeLayout = (RelativeLayout) mView.findViewById(R.id.record_time_short_layout);
        toastLayout = (RelativeLayout) mView.findViewById(R.id.audio_latgest_toast_layout);
        recordingLayout = (RelativeLayout) mView.findViewById(R.id.recording_layout);
        cancelLayout = (RelativeLayout) mView.findViewById(R.id.audio_releax_cancle_layout);
        volumeImage = (ImageView) mView.findViewById(R.id.audio_record_volume_image);
        lastTimeText = (TextView) mView.findViewById(R.id.record_last_time_text);
    }

    public void showRecordingLayout() {
        if (!isRecording) {
            isRecording = false;
            toastLayout.setVisibility(View.GONE);
            recordingLayout.setVisibility(View.VISIBLE);
            cancelLayout.setVisibility(View.GONE);
            shortTimeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the other three panels and clears the flag, so a later showRecordingLayout call is
     * honoured again.
     */
    public void showShortTimeLayout() {
        isRecording = false;
        toastLayout.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        cancelLayout.setVisibility(View.GONE);
        shortTimeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the countdown panel with the caller's text, such as a remaining-seconds string. It
     * sets isRecording so that a following showRecordingLayout cannot replace it.
     */
    public void showToast(String time) {
        isRecording = true;
        toastLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.GONE);
        cancelLayout.setVisibility(View.GONE);
        shortTimeLayout.setVisibility(View.GONE);
        lastTimeText.setText(time);
    }

    public void showCancelLayout() {
        isRecording = false;
        toastLayout.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        cancelLayout.setVisibility(View.VISIBLE);
        shortTimeLayout.setVisibility(View.GONE);
    }

    public void setVolumeLevel(int level) {
        // Levels outside 0..7 are ignored and the current image stays. For example, a level of 8
        // or -1 changes nothing.
        if (level >= 0 && level < progressImages.length)
            volumeImage.setImageResource(progressImages[level]);
    }

    /**
     * Clears the flag without changing panel visibility, so the next showRecordingLayout call
     * switches panels again.
     */
    public void resetState() {
        isRecording = false;
    }

}
