/*
 * An ImageView that derives its height from its measured width so that the current drawable keeps
 * its aspect ratio; without a drawable it measures like a plain ImageView.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {
    
    public DynamicImageView(Context context) {
        super(context);
    }
    
    public DynamicImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DynamicImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DynamicImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The size is taken from the width spec whatever its mode, and the width spec itself
            // is passed on unchanged.
            int rawWidth = MeasureSpec.getSize(widthMeasureSpec);
            // 高度根据使得图片的长宽比不变
            int height = (int) Math.ceil((float) rawWidth * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
            // Example: a width of 300 with a 400x200 drawable gives ceil(300*200/400) = 150, and
            // EXACTLY forces that height whatever the parent offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
}
