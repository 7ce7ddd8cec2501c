/*
 * Sizes a SurfaceView to the video's aspect ratio within the space the parent offers, and takes
 * player callbacks through VideoSurfaceListener. The player sends the video dimensions through
 * updateVideoSize and rotation through setRotation. Each stores the new value and requests a
 * layout only when it actually changed. onMeasure then reads videoSize and the current rotation to
 * choose the measured size. Until a nonzero size arrives, measurement falls back to the parent's
 * spec, and frame capture returns null for this view.
 */
package com.welrovex.jdxk.widget.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class JdxkSurfaceView extends SurfaceView implements VideoSurfaceListener {

    /**
     * Set to true by markReady, which onSurfaceDestroyed calls; nothing here sets it back to
     * false.
     */
    private boolean ready;
    /**
     * Video dimensions in pixels; the initial 0x0 is treated by onMeasure as unknown, so no aspect
     * fitting is done.
     */
    private Point videoSize;

    public JdxkSurfaceView(Context context) {
        super(context);
        initDefaults();
    }

    public JdxkSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public JdxkSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void initDefaults() {
        // A non-null Point is needed because setVideoSize calls equals on the current value and
        // onMeasure reads its fields.
        videoSize = new Point(0, 0);
    }

    // Frame capture is not supported on a SurfaceView
    public Bitmap captureFrame2(int width, int height) {
        return null;
    }


    @Override
    public void setRotation(float rotation) {
        // Relayout only on a real change, because onMeasure swaps the width and height specs at 90
        // and 270 degrees.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }

    public void setVideoSize(Point videoSize) {
        // Null is ignored, and Point.equals compares x and y, so resending the same size causes no
        // relayout; the caller's Point is stored itself.
        if (videoSize != null && !this.videoSize.equals(videoSize)) {
            this.videoSize = videoSize;
            requestLayout();
        }
    }

    public void markReady() {
        this.ready = true;
    }

    @Override
    public void onSurfaceReady() {
        requestLayout();
    }

    @Override
    public void setVolume(float x) {
    }

    @Override
    public void onSurfaceDestroyed() {
        markReady();
    }

    @Override
    public void updateVideoSize(Point videoSize) {
        setVideoSize(videoSize);
    }

    @Override
    public Bitmap getFrameBitmap(int width, int height) {
        // Delegates to captureFrame2, so callers of getFrameBitmap on this view always receive
        // null and must handle a missing frame.
        return captureFrame2(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Truncated to whole degrees; only exactly 90 or 270 swap the specs, so the view is
        // measured in the video's own orientation before the rotation turns it sideways.
        int rotation = (int) getRotation();
        int width;
        int height;
        if (rotation == 90 || rotation == 270) {
            width = heightMeasureSpec;
            height = widthMeasureSpec;
        } else {
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        }

        int viewWidth = videoSize.x;
        int viewHeight = videoSize.y;
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST and the video size for
        // UNSPECIFIED; these values stand when the video size is still unknown.
        int w = getDefaultSize(viewWidth, width);
        int h = getDefaultSize(viewHeight, height);
        if (viewWidth > 0 && viewHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(width);
            int widthSpecSize = MeasureSpec.getSize(width);
            int heightSpecMode = MeasureSpec.getMode(height);
            int heightSpecSize = MeasureSpec.getSize(height);

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                w = widthSpecSize;
                h = heightSpecSize;
                // Cross-multiplying compares aspect ratios without dividing. Example: a 1920x1080
                // video in an exact 1000x1000 box gives 1920000 > 1080000, so the video is wider
                // and h becomes 1000*1080/1920 = 562 by integer division, while the width stays
                // 1000.
                if (viewWidth * h < w * viewHeight) {
                    w = h * viewWidth / viewHeight;
                } else if (viewWidth * h > w * viewHeight) {
                    h = w * viewHeight / viewWidth;
                }

            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                w = widthSpecSize;
                h = w * viewHeight / viewWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    h = heightSpecSize;
                    w = h * viewWidth / viewHeight;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                h = heightSpecSize;
                w = h * viewWidth / viewHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    w = widthSpecSize;
                    h = w * viewHeight / viewWidth;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                w = viewWidth;
                h = viewHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
                    // too tall, decrease both width and height
                    h = heightSpecSize;
                    w = h * viewWidth / viewHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    // too wide, decrease both width and height
                    w = widthSpecSize;
                    h = w * viewHeight / viewWidth;
                }
            }
        }
        // The size here is unrotated; at 90 or 270 degrees the measured width was fitted against
        // the parent's height spec.
        setMeasuredDimension(w, h);
    }
}
