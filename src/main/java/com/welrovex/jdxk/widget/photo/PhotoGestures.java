/*
 * Uses three matrices: baseMatrix fits the drawable into the padded view and is set in update,
 * suppMatrix holds the user's zoom and pan, and drawMatrix is their product given to the
 * ImageView. The detectors change suppMatrix and then call applyMatrix. applyMatrix maps the
 * drawable's bounds, adds a translation to suppMatrix that centres the image or pulls it back to
 * the edges, and sets the image matrix. update must run once the view has a size and a drawable;
 * until then the scale type stays FIT_CENTER.
 */
package com.welrovex.jdxk.widget.photo;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView: the image is fitted into the view, a pinch zooms it between 1x
 * and MAX_SCALE, a double tap toggles DOUBLE_TAP_SCALE, a drag pans a zoomed image within its
 * bounds, and a single tap goes to the OnTapListener. With zoom turned off only taps are handled.
 */
public class PhotoGestures implements View.OnTouchListener {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    /**
     * Scratch array for reading suppMatrix values.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomable = true;
    private OnTapListener tapListener;

    public PhotoGestures(ImageView imageView) {
        this.imageView = imageView;
        // Replaces any touch listener the view already had.
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // Keeps the result between 1 and MAX_SCALE: at scale 3.5, a factor of 1.5 would
                // give 5.25, so the factor becomes 4/3.5, about 1.143.
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < 1f) {
                    factor = 1f / scale;
                }
                // Scales about the pinch focus; applyMatrix then corrects any gap this opens at
                // the edges.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Comes only after the double-tap timeout, so a double tap never reaches the tap
                // listener.
                if (tapListener != null) {
                    tapListener.onViewTap(PhotoGestures.this.imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomable) {
                    return false;
                }
                // The 1.01 threshold absorbs float drift: from 1, the factor is 2.5; from 2.5, the
                // factor is 0.4, back to 1.
                float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No pan while a pinch is in progress, so moving two fingers only zooms.
                if (!zoomable || scaleDetector.isInProgress()) {
                    return false;
                }
                // distance is last position minus current position, so it is negated to move the
                // image with the finger; applyMatrix then keeps it within the edges.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnTapListener(OnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            // Turning zoom off drops the user's zoom and pan; update then falls back to
            // FIT_CENTER.
            suppMatrix.reset();
        }
        update();
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Scale relative to the fitted size; all scaling here uses equal x and y factors and
        // translations leave MSCALE_X alone, so the x value stands for both.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the current drawable into the view again, e.g. after the drawable or the size changed.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // Falls back to FIT_CENTER whenever the fit cannot be worked out; suppMatrix is left as it
        // is.
        if (!zoomable || drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        baseMatrix.reset();
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        // CENTER keeps the aspect ratio and centres the image: 1000x500 into 500x500 gives a scale
        // of 0.5 and a dy of 125.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();
        float dx = 0;
        float dy = 0;
        // An image narrower than the view is centred; a wider one has any gap at its left or right
        // edge removed, so view width 500, image width 800 and left 40 give dx -40.
        if (displayRect.width() <= viewWidth) {
            dx = (viewWidth - displayRect.width()) / 2 - displayRect.left;
        } else if (displayRect.left > 0) {
            dx = -displayRect.left;
        } else if (displayRect.right < viewWidth) {
            dx = viewWidth - displayRect.right;
        }
        if (displayRect.height() <= viewHeight) {
            dy = (viewHeight - displayRect.height()) / 2 - displayRect.top;
        } else if (displayRect.top > 0) {
            dy = -displayRect.top;
        } else if (displayRect.bottom < viewHeight) {
            dy = viewHeight - displayRect.bottom;
        }
        // The correction goes into suppMatrix so the next gesture starts from the corrected place;
        // drawMatrix is then rebuilt with it.
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees every event even when zoom is off, so taps are still reported.
        boolean handled = gestureDetector.onTouchEvent(event);
        if (zoomable) {
            scaleDetector.onTouchEvent(event);
            if (v.getParent() != null) {
                // While zoomed in or while more than one finger is down, the parent is kept from
                // intercepting so pan and pinch stay here; at 1x with one finger the parent can
                // take swipes.
                v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
            }
            handled = true;
        }
        // Claiming ACTION_DOWN is what makes the rest of the gesture arrive when zoom is off.
        return handled || event.getAction() == MotionEvent.ACTION_DOWN;
    }

    public interface OnTapListener {
        void onViewTap(View view, float x, float y);
    }
}
