/*
 * Draws either the ImageView's own image or, after setFile decodes an animated file, a Movie frame
 * picked from the uptime clock, scaled to fit and centred, asking for the next frame on every
 * draw. The gesture helper is told to update whenever the drawable or the view size changes. The
 * grow and shrink animations work only on the view's own scale and translation. setOriginalBounds
 * must be called before transformIn or transformOut, and the listener is called when the animation
 * ends, or at once when a size is still unknown.
 */
package com.welrovex.jdxk.widget.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * Big image view: zoom, pan and taps through PhotoGestures; a GIF file (setFile) plays as an
 * animation until stopGif; transformIn / transformOut grow the image from, and shrink it back
 * to, the thumbnail bounds given with setOriginalBounds, telling the OnTransformListener
 * STATE_IN (1) or STATE_OUT (2) when done.
 */
public class PhotoView extends ImageView {
    public static final int STATE_IN = 1;
    public static final int STATE_OUT = 2;
    /**
     * Length in ms of both the grow and the shrink animation.
     */
    private static final long TRANSFORM_DURATION = 300;

    private PhotoGestures gestures;
    private Movie movie;
    /**
     * Uptime in ms of the first movie frame drawn since setFile; 0 means the clock restarts on the
     * next draw.
     */
    private long movieStart;
    private int originalWidth, originalHeight, originalLeft, originalTop;
    private OnTransformListener transformListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestures = new PhotoGestures(this);
    }

    public void setOnViewTapListener(PhotoGestures.OnTapListener listener) {
        gestures.setOnTapListener(listener);
    }

    public void setZoomable(boolean zoomable) {
        gestures.setZoomable(zoomable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may already call this when the layout gives a source image,
        // before gestures is assigned, hence the null check.
        if (gestures != null) {
            gestures.update();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Dropping the movie makes onDraw fall back to the plain bitmap; setFile calls super
        // directly so that it keeps its movie.
        movie = null;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gestures.update();
    }

    /**
     * Shows a GIF file as an animation; a file that is no GIF shows as a still image.
     */
    public void setFile(File file) {
        movie = Movie.decodeFile(file.getAbsolutePath());
        movieStart = 0;
        // A decode that fails or reports a zero size falls back to a plain bitmap decode, so a
        // still image file still shows.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            super.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            // Clears any earlier image, because onDraw draws only the movie frame while a movie is
            // set.
            super.setImageDrawable(null);
        }
        invalidate();
    }

    public void stopGif() {
        movie = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A movie that reports no duration loops on a 1000 ms cycle, which also avoids a modulo by
        // zero; for example, 2500 ms elapsed on a 1000 ms GIF gives frame time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // Uniform fit-inside scale: a 200x100 GIF in a 1080x1920 view gives min(5.4, 19.2) = 5.4,
        // and the translate centres the 1080x540 result at offset (0, 690).
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next draw, so frames keep coming until stopGif or setImageBitmap clears
        // the movie.
        postInvalidateOnAnimation();
    }

    /**
     * The thumbnail's size and its position on screen, where transformIn starts and transformOut
     * ends.
     */
    public void setOriginalBounds(int width, int height, int left, int top) {
        originalWidth = width;
        originalHeight = height;
        originalLeft = left;
        originalTop = top;
    }

    public void setOnTransformListener(OnTransformListener listener) {
        transformListener = listener;
    }

    public void transformIn() {
        // Posted so it runs after pending layout work, giving animateTransform a measured size to
        // read.
        post(new Runnable() {
            @Override
            public void run() {
                animateTransform(0f, 1f, STATE_IN);
            }
        });
    }

    public void transformOut() {
        animateTransform(1f, 0f, STATE_OUT);
    }

    private void animateTransform(float from, float to, final int state) {
        // Without the view size or the thumbnail size no start pose can be worked out, so the
        // listener gets the end state straight away and nothing animates.
        if (getWidth() <= 0 || getHeight() <= 0 || originalWidth <= 0 || originalHeight <= 0) {
            if (transformListener != null) {
                transformListener.onTransform(state);
            }
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The start scale shrinks the view to the thumbnail size, and the start translation moves
        // the view's centre onto the thumbnail's centre in screen coordinates. For example, a
        // 200x200 thumbnail at (100, 400) and a 1080x1920 view at (0, 0) give scale 0.185 x 0.104
        // and translation (-340, -460).
        final float startScaleX = (float) originalWidth / getWidth();
        final float startScaleY = (float) originalHeight / getHeight();
        final float startX = originalLeft - location[0] + originalWidth / 2f - getWidth() / 2f;
        final float startY = originalTop - location[1] + originalHeight / 2f - getHeight() / 2f;
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(TRANSFORM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fraction 0 is the thumbnail pose and 1 is the full view; transformOut runs the
                // same mapping from 1 down to 0.
                float fraction = (Float) animation.getAnimatedValue();
                setScaleX(startScaleX + (1f - startScaleX) * fraction);
                setScaleY(startScaleY + (1f - startScaleY) * fraction);
                setTranslationX(startX * (1f - fraction));
                setTranslationY(startY * (1f - fraction));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (transformListener != null) {
                    transformListener.onTransform(state);
                }
            }
        });
        animator.start();
    }

    public interface OnTransformListener {
        void onTransform(int status);
    }
}
