/*
 * ScrollView whose vertical over-scroll distance comes from the maxOverScrollY attribute and which
 * can refuse over-scroll when the content fits. It also tries to hide the edge glow by replacing
 * or blanking the framework's edge-effect fields through reflection. init runs only from the
 * constructors that receive an AttributeSet; the one-argument constructor keeps a 0 distance,
 * always-over-scroll on and the default glow.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.welrovex.jdxk.R;

import java.lang.reflect.Field;

/**
 * 可设置最大越界滑动距离和是否任何时候都可越界滑动，并通过反射去掉边缘的glow效果
 */
public class OverScrollView extends ScrollView {

    /**
     * Pixel distance passed to the framework in place of its own limit; 0 disables vertical
     * over-scroll.
     */
    private int maxOverScrollY = 0;

    /**
     * When false, over-scroll is suppressed whenever scrollRangeY is 0, that is, when the child
     * does not exceed the view.
     */
    private boolean mAlwaysOverScroll = true;


    public OverScrollView(Context context) {
        super(context);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.OverScroll);

        maxOverScrollY = mTypedArray.getDimensionPixelSize(R.styleable.OverScroll_maxOverScrollY, 0);
        mAlwaysOverScroll = mTypedArray.getBoolean(R.styleable.OverScroll_alwaysOverScroll, true);

        mTypedArray.recycle();
        setByReflect();


    }

    /**
     * From Ice Cream Sandwich on, both edge-effect fields of ScrollView are pointed at one shared
     * SilentEdgeEffect instance. Below that, the existing effect objects are kept and their mGlow
     * and mEdge drawables are replaced by transparent ones. Any reflection failure is printed and
     * swallowed, so construction still completes, possibly with the glow unchanged.
     */
    private void setByReflect() {
        try {

            Class<?> mClazz = Class.forName(ScrollView.class.getName());

            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                Field mEdgeGlowTop = mClazz.getDeclaredField("mEdgeGlowTop");
                Field mEdgeGlowBottom = mClazz.getDeclaredField("mEdgeGlowBottom");

                mEdgeGlowTop.setAccessible(true);
                mEdgeGlowBottom.setAccessible(true);

                SilentEdgeEffect mEffect = new SilentEdgeEffect(getContext());

                mEdgeGlowTop.set(this, mEffect);
                mEdgeGlowBottom.set(this, mEffect);


            } else {
                Field mEdgeGlowTop = mClazz.getDeclaredField("mEdgeGlowTop");
                Field mEdgeGlowBottom = mClazz.getDeclaredField("mEdgeGlowBottom");

                mEdgeGlowTop.setAccessible(true);
                mEdgeGlowBottom.setAccessible(true);

                Object mEffectTop = mEdgeGlowTop.get(this);
                Object mEffectBottom = mEdgeGlowBottom.get(this);

                Class<?> mEdgeEffectClazz = Class.forName(mEffectTop.getClass().getName());

                Field mEdgeEffectGlow = mEdgeEffectClazz.getDeclaredField("mGlow");

                mEdgeEffectGlow.setAccessible(true);

                mEdgeEffectGlow.set(mEffectTop, new ColorDrawable(Color.TRANSPARENT));
                mEdgeEffectGlow.set(mEffectBottom, new ColorDrawable(Color.TRANSPARENT));


                Field mEdgeEffectEdge = mEdgeEffectClazz.getDeclaredField("mEdge");

                mEdgeEffectEdge.setAccessible(true);

                mEdgeEffectEdge.set(mEffectTop, new ColorDrawable(Color.TRANSPARENT));
                mEdgeEffectEdge.set(mEffectBottom, new ColorDrawable(Color.TRANSPARENT));

            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        设置滚动到顶部和底部还是可以滑动
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        // this.maxOverScrollY is the field, not the parameter of the same name, so the framework's
        // own limit is ignored. Example: with 80px configured, alwaysOverScroll false and content
        // shorter than the view, the limit passed is 0.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, (!mAlwaysOverScroll && scrollRangeY == 0) ? 0 : this.maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
