/*
 * Stand-in for the GifImageView view library, written for this project from the app's calls; an
 * ImageView that shows a GIF through the platform's own decoder (animated where the platform
 * animates it, else its first frame), started with d() and stopped with c().
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class GifImageView extends ImageView {
    private boolean animating;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the GIF in the file. */
    public void setFile(File file) {
        Drawable drawable = null;
        if (file != null && Build.VERSION.SDK_INT >= 28) {
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
            } catch (Throwable e) {
                drawable = null;
            }
        }
        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
            setImageBitmap(bitmap);
        }
        if (animating) {
            d();
        }
    }

    /** Shows the GIF drawable resource. */
    public void setGifResource(int resId) {
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            } catch (Throwable e) {
                drawable = null;
            }
        }
        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            setImageResource(resId);
        }
        if (animating) {
            d();
        }
    }

    /** Stops the animation. */
    public void c() {
        animating = false;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    /** Starts the animation. */
    public void d() {
        animating = true;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
