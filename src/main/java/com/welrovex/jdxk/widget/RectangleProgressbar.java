/*
 * Inflates a download progress box that switches between a downloading layout, with a size label
 * and a ProgressBar, and a waiting text. max and progress are kept in fields under the instance
 * lock and copied into the inner ProgressBar; setProgress clamps values to max.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.FileUtils;

/**
 * 矩形ProgressBar
 */
public class RectangleProgressbar extends FrameLayout {

    private TextView sizeText;
    private ImageView stopIcon;
    private ProgressBar progressBar;
    private LinearLayout downloadingLayout;
    private TextView waitingText;

    public RectangleProgressbar(Context context) {
        this(context, null);
    }

    public RectangleProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleProgressbar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rectangle_progressbar, this, true);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        sizeText = (TextView) view.findViewById(R.id.size);
        stopIcon = (ImageView) view.findViewById(R.id.stop);
        downloadingLayout = (LinearLayout) view.findViewById(R.id.downloading_layout);
        waitingText = (TextView) view.findViewById(R.id.waiting);
    }

    public void setSize(long size) {
        // A positive size shows the downloading layout, while zero or a negative size shows the
        // waiting text. The threshold 10 × 1024 × 1.024 is 10485.76, so sizes from 1 to 10485
        // print "0.01M" and larger sizes go through FileUtils.formatSize.
        if (size > 0) {
            downloadingLayout.setVisibility(VISIBLE);
            waitingText.setVisibility(GONE);
            if (size <= 10 * 1024 * 1.024) {
                sizeText.setText("0.01M");
            } else {
                sizeText.setText(FileUtils.formatSize(size));
            }
        }else {
            // INVISIBLE keeps the layout's space, so the box keeps its size while waiting.
            downloadingLayout.setVisibility(INVISIBLE);
            waitingText.setVisibility(VISIBLE);
        }
    }

    public void setText(String text) {
        // Same visibility switch as a zero size, but with caller-supplied text.
        downloadingLayout.setVisibility(INVISIBLE);
        waitingText.setVisibility(VISIBLE);
        waitingText.setText(text);
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        // A negative max throws IllegalArgumentException; 0 is accepted.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
        progressBar.setMax(max);
    }


    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        // Negative values are ignored without change; with max 100, 150 is stored as 100.
        if (progress >= 0) {
            if (progress > max) {
                progress = max;
            }
            if (progress <= max) {
                this.progress = progress;
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Both fields start at 0, so progress clamps to 0 until setMax is called.
     */
    private int max;
    private int progress;
}
