/*
 * Sizes a TextureView to the video's aspect ratio and acts as a VideoSurfaceListener for the
 * player. Changes to video size and rotation are stored and trigger a layout only when they differ
 * from the current values. onMeasure then fits the video inside the parent's spec using both.
 * Frame grabs go through getBitmap, which returns null until markReady has set the ready flag,
 * whether called directly or from onSurfaceDestroyed.
 */
package com.welrovex.jdxk.widget.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.TextureView;

@TargetApi(14)
public class JdxkTextureView extends TextureView implements VideoSurfaceListener {

	/**
	 * Gates getBitmap; once set to true it is never cleared here.
	 */
	private boolean ready;
	private Point videoSize;

	public JdxkTextureView(Context context) {
		super(context);
		initDefaults();
	}

	public JdxkTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public JdxkTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDefaults();
	}

	private void initDefaults() {
		// Starting at 0x0 lets setVideoSize's equals check and onMeasure's field reads work before
		// any size arrives; onMeasure skips aspect fitting for a zero dimension.
		videoSize = new Point(0, 0);
	}

	@Override
	public Bitmap getBitmap(int width, int height) {
		// Before markReady this returns null instead of delegating to TextureView.getBitmap, so
		// callers of getFrameBitmap must handle null.
		if (ready) {
			return super.getBitmap(width, height);
		}
		return null;
	}

	public void setVideoSize(Point videoSize) {
		// Ignores null and any size equal in x and y; the caller's Point itself is stored.
		if (videoSize != null && !this.videoSize.equals(videoSize)) {
			this.videoSize = videoSize;
			requestLayout();
		}
	}

	@Override
	public void setRotation(float rotation) {
		// onMeasure depends on rotation, so a changed angle needs a new measure pass; the same
		// angle skips it.
		if (rotation != getRotation()) {
			super.setRotation(rotation);
			requestLayout();
		}
	}

	@Override
	public void setVolume(float x) {
	}

	public void markReady() {
		this.ready = true;
	}

	@Override
	public void onSurfaceReady() {
		requestLayout();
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
		return getBitmap(width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int rotation = (int) getRotation();
		int width;
		int height;
		// Only 90 or 270 after truncation to int swap the specs, measuring the view as if
		// unrotated.
		if (rotation == 90 || rotation == 270) {
			width = heightMeasureSpec;
			height = widthMeasureSpec;
		} else {
			width = widthMeasureSpec;
			height = heightMeasureSpec;
		}

		int viewWidth = videoSize.x;
		int viewHeight = videoSize.y;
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
				// Example: a 1080x1920 video in an exact 1000x1000 box gives 1080*1000 <
				// 1000*1920, so the video is narrower and w shrinks to 1000*1080/1920 = 562 while
				// the height stays 1000.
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
		// When either video dimension is not positive, these are still the getDefaultSize fallback
		// values.
		setMeasuredDimension(w, h);
	}
}
