/*
 * Draws an image clipped to a chat-bubble outline, in one of two ways. If a nine-patch bubble is
 * configured, the bubble is painted into an offscreen mask and the image is composited into it
 * with SRC_IN. Otherwise a BitmapShader fills a rounded-rectangle path with a side arrow, facing
 * left or right by the shape attribute. Every setImage override converts the drawable to
 * sourceBitmap and calls updateImage. updateImage also runs on size changes and rebuilds the mask
 * or shader only once both a size and a bitmap exist. Either way, updateMatrix scales and centres
 * the image to cover the view.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrovex.jdxk.R;

public class ChatImageView extends ImageView {
    private final int fallbackSize = 0;
    private final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * 250dp in pixels, used as the square size when a ColorDrawable has no bitmap to take a size
     * from.
     */
    private final int defaultSize = dpToPx(250);

    /**
     * Non-null only in path mode. updateMatrix writes the centre-crop transform into it.
     */
    private BitmapShader shader;
    private NinePatchDrawable bubbleDrawable;

    private Paint paint;
    private Bitmap sourceBitmap;
    /**
     * View-sized bitmap holding the bubble shape with the image composited into it. onDraw blits
     * it unchanged.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    /**
     * Horizontal room reserved for the arrow: the body edge on the arrow side is inset by this
     * much.
     */
    private float rightTailOffset;
    /**
     * Distance from the bubble's top to where the arrow leaves the body.
     */
    private float arrowStart;
    /**
     * Distance from arrowStart to the arrow tip along the edge. It defaults to half the arrow
     * length, which centres the tip.
     */
    private float arrowTipOffset;
    private float cornerRadius;
    private float arrowLength;
    /**
     * 0 draws the arrow on the left; any other value draws it on the right.
     */
    private int shape;

    public ChatImageView(Context context) {
        this(context, null);
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Attribute defaults derive from arrowLength. At density 2 with no attributes, arrowLength is
     * 40px, the tail inset and arrowStart are 40px, the tip sits 60px below the top, and
     * cornerRadius is 20px.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ChatImageView);
        // The cast requires the bubble attribute, when set, to be a nine-patch.
        bubbleDrawable = (NinePatchDrawable) attributes.getDrawable(R.styleable.ChatImageView_bubble);
        arrowLength = attributes.getDimension(R.styleable.ChatImageView_arrowLength, dpToPx(20));
        rightTailOffset = attributes.getDimension(R.styleable.ChatImageView_tailOffset, arrowLength);
        arrowTipOffset = attributes.getDimension(R.styleable.ChatImageView_arrowTipOffset, arrowLength / 2f);
        arrowStart = attributes.getDimension(R.styleable.ChatImageView_arrowStart, arrowLength);
        cornerRadius = attributes.getDimension(R.styleable.ChatImageView_cornerRadius, dpToPx(10));
        shape = attributes.getInteger(R.styleable.ChatImageView_shape, 0);
        attributes.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Mask mode: the image is already composited into maskBitmap. The xfermode is cleared
        // because buildMask left SRC_IN on the shared paint, which would otherwise affect later
        // path drawing.
        if (bubbleDrawable != null) {
            if (maskBitmap != null) {
                canvas.drawBitmap(maskBitmap, 0, 0, null);
            }
            paint.setXfermode(null);
        } else {
            if (shape == 0) {
                canvas.drawPath(buildLeftBubblePath(), paint);
            } else {
                canvas.drawPath(buildRightBubblePath(), paint);
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImage();
    }

    private void updateImage() {
        // Skips work only when both dimensions are zero. Sizes such as 0 by 100 continue into the
        // bitmap and matrix code.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }
        if (sourceBitmap == null) {
            return;
        }
        if (bubbleDrawable != null) {
            buildMask();
        } else {
            applyShader();
        }
    }

    private void applyShader() {
        shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        updateMatrix();
    }

    /**
     * Order matters here. The bubble is drawn before the canvas is transformed, so it fills the
     * view exactly. updateMatrix then translates and scales maskCanvas, so the source bitmap drawn
     * last with SRC_IN is centre-cropped and kept only where the bubble has pixels.
     */
    private void buildMask() {
        // The mask matches the view's size, and the nine-patch is stretched to the view
        // bounds.
        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), bitmapConfig);
        maskCanvas = new Canvas(maskBitmap);
        bubbleDrawable.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
        bubbleDrawable.draw(maskCanvas);
        updateMatrix();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(sourceBitmap, 0, 0, paint);
    }

    /**
     * The body's right edge is pulled in by rightTailOffset, and the arrow juts out to
     * bounds.right. Arcs of 90 degrees from the 270, 0, 90 and 180 start angles round the
     * top-right, bottom-right, bottom-left and top-left corners in turn, tracing clockwise.
     */
    private Path buildRightBubblePath() {
        Path path = new Path();
        RectF bounds = new RectF(
                getPaddingLeft(),
                getPaddingTop(),
                getRight() - getLeft() - getPaddingRight(),
                getBottom() - getTop() - getPaddingBottom()
        );

        path.moveTo(bounds.left + cornerRadius, bounds.top);
        path.lineTo(bounds.right - cornerRadius - rightTailOffset, bounds.top);
        path.arcTo(new RectF(bounds.right - rightTailOffset - cornerRadius * 2, bounds.top,
                        bounds.right - rightTailOffset, bounds.top + cornerRadius * 2),
                270, 90);
        // The arrow leaves the body at top+arrowStart, peaks at the full right edge at
        // top+arrowStart+arrowTipOffset, and returns at top+arrowStart+arrowLength.
        path.lineTo(bounds.right - rightTailOffset, bounds.top + arrowStart);
        path.lineTo(bounds.right, bounds.top + arrowStart + arrowTipOffset);
        path.lineTo(bounds.right - rightTailOffset, bounds.top + arrowStart + arrowLength);
        path.lineTo(bounds.right - rightTailOffset, bounds.bottom - cornerRadius);
        path.arcTo(new RectF(bounds.right - rightTailOffset - cornerRadius * 2, bounds.bottom - cornerRadius * 2,
                        bounds.right - rightTailOffset, bounds.bottom),
                0, 90);
        path.lineTo(bounds.left + cornerRadius, bounds.bottom);
        path.arcTo(new RectF(bounds.left, bounds.bottom - cornerRadius * 2,
                        bounds.left + cornerRadius * 2, bounds.bottom),
                90, 90);
        path.lineTo(bounds.left, bounds.top + cornerRadius);
        path.arcTo(new RectF(bounds.left, bounds.top,
                        bounds.left + cornerRadius * 2, bounds.top + cornerRadius * 2),
                180, 90);
        path.close();
        return path;
    }

    /**
     * Mirror of buildRightBubblePath: the body starts rightTailOffset in from the left, and the
     * arrow's tip touches bounds.left.
     */
    private Path buildLeftBubblePath() {
        Path path = new Path();

        RectF bounds = new RectF(
                getPaddingLeft(),
                getPaddingTop(),
                getRight() - getLeft() - getPaddingRight(),
                getBottom() - getTop() - getPaddingBottom()
        );

        path.moveTo(bounds.left + cornerRadius + rightTailOffset, bounds.top);
        path.lineTo(bounds.right - cornerRadius, bounds.top);
        path.arcTo(new RectF(bounds.right - cornerRadius * 2, bounds.top,
                        bounds.right, bounds.top + cornerRadius * 2),
                270, 90);
        path.lineTo(bounds.right, bounds.bottom - cornerRadius);
        path.arcTo(new RectF(bounds.right - cornerRadius * 2, bounds.bottom - cornerRadius * 2,
                        bounds.right, bounds.bottom),
                0, 90);
        path.lineTo(bounds.left + rightTailOffset + cornerRadius, bounds.bottom);
        path.arcTo(new RectF(bounds.left + rightTailOffset, bounds.bottom - cornerRadius * 2,
                        bounds.left + rightTailOffset + cornerRadius * 2, bounds.bottom),
                90, 90);
        // Traced upward along the left edge, this is the lower end of the arrow, then its tip,
        // then its upper end.
        path.lineTo(bounds.left + rightTailOffset, bounds.top + arrowStart + arrowLength);
        path.lineTo(bounds.left, bounds.top + arrowStart + arrowTipOffset);
        path.lineTo(bounds.left + rightTailOffset, bounds.top + arrowStart);
        path.lineTo(bounds.left + rightTailOffset, bounds.top);
        path.arcTo(new RectF(bounds.left + rightTailOffset, bounds.top,
                        bounds.left + rightTailOffset + cornerRadius * 2, bounds.top + cornerRadius * 2),
                180, 90);
        path.close();
        return path;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        sourceBitmap = bitmap;
        updateImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A null drawable clears sourceBitmap, so updateImage returns early and the old mask or
        // shader stays in place.
        sourceBitmap = drawable != null ? toBitmap(drawable) : null;
        updateImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Reads back the drawable that super resolved from the resource id.
        sourceBitmap = toBitmap(getDrawable());
        updateImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        sourceBitmap = uri != null ? toBitmap(getDrawable()) : null;
        updateImage();
    }

    /**
     * A BitmapDrawable's own bitmap is reused without drawing. A ColorDrawable has no intrinsic
     * size, so it is painted onto a 250dp square. Any other drawable is rendered at its intrinsic
     * size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(defaultSize, defaultSize, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Centre-crop: the image is scaled to cover the view and centred on the overflowing axis. For
     * a 400x200 image in a 200x200 view, the image is wider in aspect, so scale = 200/200 = 1 and
     * dx = (200 - 400) * 0.5 = -100, trimming 100px from each side. For a 100x300 image, scale =
     * 200/100 = 2 and dy = (200 - 600) * 0.5 = -200.
     */
    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        if (sourceBitmap.getWidth() / (float) sourceBitmap.getHeight() > (float) getWidth() / (float) getHeight()) {
            scale = (float) getHeight() / (float) sourceBitmap.getHeight();
            dx = (getWidth() - sourceBitmap.getWidth() * scale) * 0.5f;
        } else {
            scale = (float) getWidth() / (float) sourceBitmap.getWidth();
            dy = (getHeight() - sourceBitmap.getHeight() * scale) * 0.5f;
        }

        // Both branches apply the same scale-then-offset transform. The canvas gets it through
        // translate followed by scale, and the shader gets it through setScale followed by
        // postTranslate.
        if (bubbleDrawable != null) {
            maskCanvas.translate(dx, dy);
            maskCanvas.scale(scale, scale);
        } else {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            shader.setLocalMatrix(matrix);
        }
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel. At density 3, 250dp gives 750.5, which truncates to 750.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
