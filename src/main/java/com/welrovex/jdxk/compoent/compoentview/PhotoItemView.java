/*
 * Shows one image in a frame, with a centred progress indicator and a tap-to-retry failure view
 * stacked on it. The constructor sizes the image to a share of the screen width while keeping the
 * source aspect ratio. It then starts a load through ImageFetcher3 or ImageCache depending on
 * courseId, and in two of the three paths it passes this view as the ProgressUpdateListener.
 * onProgress, onStart and onStop switch between the progress, failure and loaded states. A touch
 * listener on the image reports short taps to clickListener. onInterceptTouchEvent arms an 800 ms
 * long-press timer that opens BigImageActivity unless the gesture moved past the slop, lifted or
 * was cancelled.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.photo.BigImageActivity;
import com.welrovex.jdxk.listener.ProgressUpdateListener;
import com.welrovex.jdxk.manager.ImageCache;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.LoadImageProgress;
import com.felipecsl.gifimageview.library.GifImageView;

public class PhotoItemView extends FrameLayout implements View.OnLongClickListener, ProgressUpdateListener {

    /**
     * Static, so it is shared by every instance: the time of the last accepted down on any image,
     * set back to 0 on up or cancel.
     */
    private static long            lastClickTime = 0;

    private GifImageView           imageView;
    private LoadImageProgress      progressView;
    private View                   failedView;
    private Context                context;
    private String                 url;
    /**
     * Receives onTap for short taps on the image; may be null.
     */
    private CustomScorollView.OnScrollOutTouchListener clickListener;
    private Runnable               longPressRunnable;
    /**
     * downX, downY and touchCancelled track the last intercepted down. touchCancelled turns true
     * on up, cancel or a move past the slop, and then blocks onLongClick.
     */
    private int                    downY;
    private int                    downX;
    private int                    touchSlop;
    private boolean                touchCancelled;
    /**
     * Press point recorded by the image's touch listener; both at 0 means no press is pending.
     */
    private float                  pressX        = 0;
    private float                  pressY        = 0;
    /**
     * Time of the last intercepted move, set to 0 on each down.
     */
    private long lastMoveTime = 0;
    private String                 preUrl;

    private long                   courseId;

    /**
     * Display width the image is laid out at; it is also added to preUrl as the width parameter
     * for the first load.
     */
    private int                    imageWidth;

    public PhotoItemView(Context context, String preUrl, String url, int realWidth, int realHeight, int fontSize, long courseId, long courseIdStyle, final CustomScorollView.OnScrollOutTouchListener clickListener) {
        this(context, null, preUrl, url, realWidth, realHeight, fontSize, courseId, courseIdStyle, clickListener);
    }

    public PhotoItemView(final Context context, AttributeSet attrs, String preUrl, String url, final int realWidth, final int realHeight, int fontSize, final long courseId, final long courseIdStyle,
            final CustomScorollView.OnScrollOutTouchListener clickListener) {
        super(context, attrs);
        this.context = context;
        this.url = url;
        this.preUrl = preUrl;
        this.courseId = courseId;
        this.clickListener = clickListener;
        // Platform distance a finger may move before a gesture counts as a drag;
        // onInterceptTouchEvent uses it to cancel the long press.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.parseColor("#0a000000"));
        int dp = (int) getResources().getDimension(R.dimen.size_10dip);
        dp = dp * 4;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp, dp);
        layoutParams.gravity = Gravity.CENTER;
        progressView = new LoadImageProgress(context);
        progressView.setVisibility(VISIBLE);
        progressView.setLayoutParams(layoutParams);

        int[] size = CommonUtils.getScreenSizeFromApp();
        imageView = new GifImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        // Caps the drawable at one screen width wide and three screen widths tall.
        imageView.setMaxWidth(size[0]);
        imageView.setMaxHeight(size[0] * 3);
        imageView.setBackgroundDrawable(new BitmapDrawable());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 85.3% of the screen width, cut to 80% of that for fontSize 1 or narrowed by 20 dp on
        // each side for fontSize 5. Example: 1080 px gives 921, and 736 for fontSize 1.
        int width = (int) (size[0] * 0.853f);

        if (fontSize == 1) {
            width = (int) (width * 0.8);
        } else if (fontSize == 5) {
            width = width - CommonUtils.dpToPx(20) * 2;
        }

        imageWidth = width;
        params.width = width;
        // Keeps the source aspect ratio. Example: an 800×600 source shown at width 736 gets 600 *
        // 0.92 = 552.
        params.height = (int) (realHeight * ((double) imageWidth / realWidth));
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setClickable(true);
        imageView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A nonzero press point means an earlier down never got its up. The new down
                    // is ignored and the old point stays until the next up or cancel resets it.
                    if (pressX > 0 || pressY > 0) {
                        return false;
                    }

                    lastClickTime = System.currentTimeMillis();
                    pressX = event.getX();
                    pressY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Counts as a tap only when released within 500 ms and within 50 px of the
                    // press on each axis; a cancel only resets the press point.
                    if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastClickTime < 500 && Math.abs(event.getX() - pressX) < 50 && Math.abs(event.getY() - pressY) < 50 && clickListener != null) {
                        clickListener.onTap();
                    }

                    pressX = 0;
                    pressY = 0;
                    lastClickTime = 0;
                }

                // Always returns false, so the image's click handling and the frame's own touch
                // handling still get every event.
                return false;
            }
        });

        failedView = LayoutInflater.from(context).inflate(R.layout.layout_load_image_failed, null);
        failedView.setLayoutParams(layoutParams);

        // An exception while starting the load is printed and construction carries on with the
        // views below.
        try {
            // course ids -1 and -100 bypass the course image cache
            if (courseId == -1 || courseId == -100) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(null);
                } else {
                    setBackgroundDrawable(null);
                }

                // -100 loads with this view as listener, so progress and the result callbacks
                // apply. -1 hides the progress indicator and loads without a listener.
                if (courseId == -100) {
                    ImageFetcher3.getInstance().fetchImageWithListener(imageView, BitmapUtils.addImageWidthParam(preUrl, imageWidth), size[0], -1, false, this);
                } else {
                    progressView.setVisibility(GONE);
                    ImageFetcher3.getInstance().fetchImage(imageView, BitmapUtils.addImageWidthParam(preUrl, imageWidth), size[0], -1, false);
                }
            } else {
                ImageCache.getInstance().fetchImage(imageView, preUrl, imageWidth, -1, courseId, courseIdStyle, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Children stack in add order, so the progress indicator draws above the image and the
        // failure view below it.
        addView(failedView, layoutParams);
        failedView.setVisibility(GONE);
        addView(imageView, params);
        addView(progressView, layoutParams);

        // Retry restores the tinted background, shows the image and progress again, and reloads
        // sized by the source realWidth. It passes 0 where the first load passed -1.
        failedView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setBackgroundColor(Color.parseColor("#0a000000"));
                failedView.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
                progressView.setVisibility(VISIBLE);

                int[] size = CommonUtils.getScreenSizeFromApp();
                try {
                    if (courseId == -1 || courseId == -100) {
                        if (courseId == -100) {
                            ImageFetcher3.getInstance().fetchImageWithListener(imageView, BitmapUtils.addImageWidthParam(preUrl, realWidth), size[0], 0, false, PhotoItemView.this);
                        } else {
                            progressView.setVisibility(GONE);
                            ImageFetcher3.getInstance().fetchImage(imageView, BitmapUtils.addImageWidthParam(preUrl, realWidth), size[0], 0, false);
                        }
                    } else {
                        ImageCache.getInstance().fetchImage(imageView, preUrl, realWidth, 0, courseId, courseIdStyle, PhotoItemView.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Fires 800 ms after an intercepted down unless it is removed first. It long-clicks only
        // if there was no move or the last move came under 300 ms earlier.
        longPressRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                	if(System.currentTimeMillis() - lastMoveTime < 300 || lastMoveTime == 0){
                		performLongClick();
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        setOnLongClickListener(this);
    }

    /**
     * Only watches events for the long press and returns the superclass result, so children still
     * receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	lastMoveTime = 0;
            downX = x;
            downY = y;
            touchCancelled = false;
            postDelayed(longPressRunnable, 800);
            break;
        case MotionEvent.ACTION_UP:
            touchCancelled = true;
            try {
                removeCallbacks(longPressRunnable);
            } catch (Exception e) {
            }
            break;
        case MotionEvent.ACTION_MOVE:
        	lastMoveTime = System.currentTimeMillis();
            if (!touchCancelled) {
                // 判断是否移动轨迹超出阈值
                if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop / 2) {
                    touchCancelled = true;
                    removeCallbacks(longPressRunnable);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            touchCancelled = true;
            try {
                removeCallbacks(longPressRunnable);
            } catch (Exception e) {
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Ignored once touchCancelled is set. Returns false, so the long click is not reported as
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!touchCancelled) {
            Intent intent = new Intent(context, BigImageActivity.class);
            intent.putExtra("preUrl", preUrl);
            intent.putExtra("url", url);
            intent.putExtra("courseId", courseId);
            context.startActivity(intent);
            if (BaseActivity.currentActivity() != null) {
                BaseActivity.currentActivity().overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        }
        return false;
    }

    /**
     * Puts the failure view in place of the progress and image; INVISIBLE keeps the image's
     * laid-out space.
     */
    @Override
    public void onStart() {
        progressView.setVisibility(GONE);
        imageView.setVisibility(INVISIBLE);
        failedView.setVisibility(VISIBLE);
    }

    /**
     * Shows the loaded image, hides progress and failure, and ends with no background on the
     * frame.
     */
    @Override
    public void onStop() {
        setBackgroundColor(0xFFFFFFFF);
        imageView.setVisibility(VISIBLE);
        progressView.setVisibility(GONE);
        failedView.setVisibility(GONE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(null);
        } else {
            setBackgroundDrawable(null);
        }
    }

    /**
     * The float progress is truncated to an int before the indicator shows it.
     */
    @Override
    public void onProgress(float progress) {
        progressView.setProgress((int) progress);
    }
}
