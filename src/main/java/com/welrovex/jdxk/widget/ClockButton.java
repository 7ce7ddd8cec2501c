/*
 * A round press-and-hold button for a check-in action. It moves through states 0 (idle), 1
 * (filling), 2 (unwinding) and 3 (done). A touch down in state 0 vibrates and starts
 * fillAnimation, which sweeps progress from 0 to 360 over duration ms and redraws a clockwise
 * ring. If the finger lifts first, releaseAnimation winds progress back to 0 and returns to idle.
 * If the fill completes, the state becomes 3, an analytics event is sent and OnClockListener is
 * notified. Each onDraw picks its bitmap by state.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.welrovex.jdxk.R;
import com.umeng.analytics.MobclickAgent;

public class ClockButton extends View {
    private OnClockListener onClockListener;
    /**
     * 0 idle, 1 filling while held, 2 unwinding after an early release, 3 completed. setMode may
     * set any of these directly.
     */
    private int state = 0;
    /**
     * Degrees of the sweep, from 0 to 360, measured clockwise from 12 o'clock.
     */
    private float progress = 0;
    private int duration = 1000;
    /**
     * Side length in pixels, taken lazily from getWidth(). All bitmaps are scaled so their width
     * matches it.
     */
    private int viewSize = 0;
    private Context context;
    private Animation fillAnimation = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Maps animation time 0..1 onto 0..360 degrees of the ring.
            setProgress(360f * interpolatedTime);
        }
    };
    private Animation releaseAnimation = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Unwinds linearly from the progress captured at release down to 0.
            setProgress(releaseProgress * (1 - interpolatedTime));
        }
    };

    public ClockButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        fillAnimation.setDuration(duration);
        fillAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Completes only if the button is still held. If the touch ends first,
                // onTouchEvent changes the state to 2 before cancelling this animation, so an end
                // callback here does nothing.
                if (state == 1) {
                    state = 3;
                    postInvalidate();
                    MobclickAgent.onEvent(context, "Group_group_checkin");
                    if (onClockListener != null) {
                        onClockListener.onClockComplete();
                    }
                }
            }
        });
        releaseAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Returns to idle only after an unwind. If a new press changed the state first,
                // this callback is ignored.
                if (state == 2) {
                    state = 0;
                    postInvalidate();
                }
            }
        });
        // Software layer so that the canvas.clipPath in drawClocking is rendered by the software
        // pipeline.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ClockButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewSize == 0) {
            viewSize = getWidth();
        }
        // Draws nothing until the view has a width.
        if (viewSize > 0) {
            Paint paint = new Paint();
            if (state == 0) {
                drawPressed(canvas, paint);
            } else if (state == 1 || state == 2) {
                drawClocking(canvas, paint);
            } else if (state == 3) {
                drawClocked(canvas, paint);
            }
        }
    }

    /**
     * Decodes the idle image on each draw and scales it to the view width. scaleBitmap recycles
     * the decoded copy when it had to resize it.
     */
    private void drawPressed(Canvas canvas, Paint paint) {
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.image_press_clocl);
        bitmap = scaleBitmap(bitmap, (float) viewSize / (float) bitmap.getWidth(), true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Paints a white disk 2px inside the ring bitmap's radius. It then clips the ring bitmap to
     * the region swept so far and draws the button image, scaled by the same factor, centred on
     * top.
     */
    private void drawClocking(Canvas canvas, Paint paint) {
        Bitmap button = BitmapFactory.decodeResource(this.getResources(), R.drawable.image_clocking);
        Bitmap circle = BitmapFactory.decodeResource(this.getResources(), R.drawable.image_clocking_progress);
        float scale = (float) viewSize / (float) circle.getWidth();
        circle = ClockButton.scaleBitmap(circle, scale, true);
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(circle.getWidth() / 2, circle.getHeight() / 2, circle.getWidth() / 2 - 2, circlePaint);
        // The clip polygon starts at 12 o'clock, runs to the centre, then to the progress point.
        // From there it closes through the right edge, and past 180 degrees also through the
        // bottom-left, so the wedge covered grows clockwise. For example, at 90 degrees the point
        // is (r, r)... rather (2r, r), the right middle, and the region is the top-right quarter.
        Path path = new Path();
        path.moveTo(circle.getWidth() / 2, 0);
        path.lineTo(circle.getWidth() / 2, circle.getHeight() / 2);
        float point[] = pointOnCircle(progress, circle.getWidth() / 2);
        path.lineTo(point[0], point[1]);
        if (progress <= 180) {
            path.lineTo(circle.getWidth(), point[1]);
            path.lineTo(circle.getWidth(), 0);
        } else {
            path.lineTo(0, point[1]);
            path.lineTo(0, circle.getHeight());
            path.lineTo(circle.getWidth(), circle.getHeight());
            path.lineTo(circle.getWidth(), 0);
        }
        canvas.save();
        canvas.clipPath(path);
        canvas.drawBitmap(circle, 0, 0, paint);
        canvas.restore();
        button = ClockButton.scaleBitmap(button, scale, true);
        // Centres the smaller button image inside the ring. For a 200px ring and a 160px button,
        // margin = 20.
        int margin = (circle.getWidth() - button.getWidth()) / 2;
        canvas.drawBitmap(button, margin, margin, paint);
    }

    private void drawClocked(Canvas canvas, Paint paint) {
        Rect rectSrc = new Rect();
        Rect rectDst = new Rect();
        rectSrc.left = 0;
        rectSrc.top = 0;
        rectSrc.right = 200;
        rectSrc.bottom = 200;
        rectDst.left = 0;
        rectDst.top = 0;
        rectDst.right = 200;
        rectDst.bottom = 200;
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.image_clocked);
        bitmap = scaleBitmap(bitmap, (float) viewSize / (float) bitmap.getWidth(), true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Scales by ratio with filtering and returns a new bitmap, recycling the original if dispose
     * is true. When the rounded size is unchanged, the original is returned as is and is never
     * recycled. Example: a 300px-wide image with viewSize 150 gives ratio 0.5 and a 150px result.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratio, boolean dispose) {
        int newWidth = Math.round(origin.getWidth() * ratio);
        int newHeight = Math.round(origin.getHeight() * ratio);
        if (newWidth != origin.getWidth() || newHeight != origin.getHeight()) {
            Bitmap newBM = Bitmap.createBitmap(newWidth, newHeight, getConfigOrDefault(origin));
            Canvas canvas = new Canvas(newBM);
            canvas.scale(ratio, ratio);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            paint.setAntiAlias(true);
            canvas.drawBitmap(origin, 0, 0, paint);
            if (dispose) {
                origin.recycle();
            }
            return newBM;
        }
        return origin;
    }

    private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // Bitmap.getConfig can return null for formats it does not expose, so ARGB_8888 is used
        // then.
        return config == null ? Bitmap.Config.ARGB_8888 : config;
    }

    public void setMode(int mode) {
        this.state = mode;
        postInvalidate();
    }

    /**
     * Converts an angle in degrees, clockwise from 12 o'clock, into view coordinates around the
     * centre (r, r). Example: angle 30, r 100 gives A = 90 - 30 = 60, x = 100·cos60 = 50 and y =
     * 100·sin60 = 86.6. The first-quadrant flip makes y = -86.6, and the offset gives (150, 13.4),
     * 30 degrees right of straight up.
     */
    private float[] pointOnCircle(float angle, float r) {
        float[] point = new float[2];
        float A = angle % 90;
        if (angle < 90 || angle > 180 && angle < 270) {
            A = 90 - A;
        }
        point[0] = (float) (r * Math.cos(A * Math.PI / 180));
        point[1] = (float) (r * Math.sin(A * Math.PI / 180));
        // The axis angles are set exactly, so trigonometric rounding cannot leave them slightly
        // off an axis.
        if (angle == 0 || angle == 360) {
            point[0] = 0;
            point[1] = -r;
        } else if (angle == 90) {
            point[0] = r;
            point[1] = 0;
        } else if (angle == 180) {
            point[0] = 0;
            point[1] = r;
        } else if (angle == 270) {
            point[0] = -r;
            point[1] = 0;
        } else {
            if (angle < 90) {
                point[1] = -point[1];
            } else if (angle > 90 && angle < 180) {
            } else if (angle > 180 && angle < 270) {
                point[0] = -point[0];
            } else if (angle > 270 && angle < 360) {
                point[0] = -point[0];
                point[1] = -point[1];
            }
        }
        point[0] = point[0] + r;
        point[1] = point[1] + r;
        return point;
    }

    public void setProgress(float progress) {
        // Values outside 0..360 are dropped without a redraw.
        if (progress >= 0 && progress <= 360) {
            this.progress = progress;
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth() reflects the last layout, so on the first pass it is 0 and nothing changes.
        // After a layout, or once onDraw has set viewSize, the height is forced to equal the
        // width.
        if (viewSize == 0) {
            viewSize = getWidth();
            if (viewSize != 0) {
                this.setMeasuredDimension(viewSize, viewSize);
            }
        }
    }

    /**
     * Progress at the moment of release. It is the starting value for releaseAnimation.
     */
    private float releaseProgress;

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        switch (paramMotionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (state == 0) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates for the same 1000ms that the fill takes.
                    vibrator.vibrate(duration);
                    // The state is set before cancelling the unwind, so that cancel's end callback
                    // does not see state 2 and reset to idle.
                    state = 1;
                    releaseAnimation.cancel();
                    startAnimation(fillAnimation);
                    // Returning true claims the gesture, so the later UP or CANCEL reaches this
                    // view.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == 1) {
                    // Entering state 2 before fillAnimation.cancel() keeps its end listener from
                    // treating the cancel as a completed hold.
                    state = 2;
                    fillAnimation.cancel();
                    // The unwind time is proportional to the progress reached. A release at 180
                    // degrees takes 1000 · 180 / 360 = 500ms.
                    releaseAnimation.setDuration((long) (duration * progress / 360f));
                    releaseProgress = progress;
                    startAnimation(releaseAnimation);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(paramMotionEvent);
    }

    public void setOnClockListener(OnClockListener listener) {
        onClockListener = listener;
    }

    public interface OnClockListener {
        void onClockComplete();
    }
}
