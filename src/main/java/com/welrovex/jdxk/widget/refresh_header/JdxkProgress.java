/*
 * Draws three overlapping filled circles whose two outer circles slide apart horizontally and
 * back, as an animated refresh indicator. startAnimation builds a looping ValueAnimator; each
 * update stores the animated value as the horizontal offset and calls invalidate, and onDraw
 * places the outer two circles that far either side of the centre. stopAnimation cancels the
 * animator and resets the offset, and detaching from the window calls it so the loop does not keep
 * running after the view is gone.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.CommonUtils;

public class JdxkProgress extends View
{
    private int              phase     = 0;
    private int[]            colors    = new int[]{getResources().getColor(R.color.jdxk_47B3FF),
            getResources().getColor(R.color.jdxk_47B3FF), getResources().getColor(R.color.jdxk_47B3FF)};
    private Paint            paint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 最大偏移量
    private int              bounceDistance = CommonUtils.dpToPx(20.0F);
    private ValueAnimator    animator;
    /**
     * Current horizontal shift, in pixels, of the two side circles; at 0 all three circles are
     * drawn on top of one another.
     */
    private Float offset = 0f;
    private int              dotSize   = CommonUtils.dpToPx(15.0F);

    public JdxkProgress(Context context)
    {
        super(context);
    }

    public JdxkProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public JdxkProgress(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 启动动画
     */
    public void startAnimation()
    {
        //创建一个动画,关键帧为0,bounceDistance,0
        animator = ValueAnimator.ofFloat(0.0F, bounceDistance, 0.0F);

        // Each call replaces the animator field with a new animator, so stopAnimation can reach
        // only the most recently started one; pair each start with a stop.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                //拿到的是偏移量
                offset = (Float) animator.getAnimatedValue();
                //重绘
                invalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {

            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
                JdxkProgress.this.onRepeat(phase);
            }
        });

        //线性插值
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // With REVERSE, every other repeat plays the keyframes 0, bounceDistance, 0 backwards,
        // which is the same shape, so each 1000 ms cycle moves the side circles out and back; at
        // 250 ms the linear value is bounceDistance / 2.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * 停止动画
     */
    public void stopAnimation()
    {
        // The isRunning check leaves a never-started or already-cancelled animator alone, and the
        // offset is reset either way so the next onDraw stacks the circles at the centre.
        if (animator != null && animator.isRunning())
        {
            animator.cancel();
        }

        //复位
        offset = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        //先调用父类的方法
        super.onDraw(canvas);

        //获取视图的中心点
        int centerX = this.getWidth() / 2;
        // centerY also serves as the radius, so each circle spans the full view height; a 40 px
        // tall view gives a radius of 20.
        int centerY = this.getHeight() / 2;

        // The left and right circles are painted first and the centre circle last, so the centre
        // one covers them wherever they overlap.
        paint.setColor(Color.parseColor("#A3D9FF"));
        //绘制圆
        canvas.drawCircle(centerX - offset, centerY, centerY, paint);

        //设置颜色
        paint.setColor(Color.parseColor("#178CDD"));
        //绘制圆
        canvas.drawCircle(centerX + offset, centerY, centerY, paint);

        //设置颜色
        paint.setColor(Color.parseColor("#47b3ff"));
        //绘制圆
        canvas.drawCircle(centerX, centerY, centerY, paint);
    }

    private void onRepeat(int repeatCount)
    {

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // 视图分离时停止动画
        stopAnimation();
    }
}
