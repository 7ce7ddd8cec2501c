/*
 * Pull-to-refresh header driven by the PtrFrameLayout callbacks. While the user pulls,
 * onUIPositionChange maps the pull distance to a fraction from 0 to 1 that fills the chart and
 * scales the root layout, and at exactly 1 it shows the animated JdxkProgress. Refresh begin
 * starts the progress animation, and reset or completion stop it and hide it again.
 */
package com.welrovex.jdxk.widget.refresh_header;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.CommonUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * 自定义的下拉刷新头部控件
 */
public class RefreshViewHeader extends RelativeLayout implements PtrUIHandler
{

    private FitChart chart;
    private FloatEvaluator valueEvaluator;
    private JdxkProgress progress;
    private FloatEvaluator scaleEvaluator;
    private FrameLayout rootLayout;
    private ImageView circleView;

    public RefreshViewHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public RefreshViewHeader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        // The layout is inflated into this view itself, so each id looked up below must exist in
        // refresh_header_layout or the setup calls that follow fail on a null reference.
        View view = inflate(getContext(), R.layout.refresh_header_layout, this);

        chart = view.findViewById(R.id.rhl_fitChart);
        // This 0 to 100 range is what onUIPositionChange interpolates the chart value across.
        chart.setMinValue(0f);
        chart.setMaxValue(100f);
        valueEvaluator = new FloatEvaluator();

        progress = view.findViewById(R.id.rhl_baidu);
        rootLayout = view.findViewById(R.id.rhl_fl_root);
        circleView = view.findViewById(R.id.rhl_iv_circle);

        GradientDrawable bg = CommonUtils.createRoundedBackground("#A3D9FF", 0.0F);
        // 设置圆形
        bg.setShape(GradientDrawable.OVAL);
        circleView.setImageDrawable(bg);

        scaleEvaluator = new FloatEvaluator();
    }

    @Override
    public void onUIReset(PtrFrameLayout frame)
    {
        // Reset and completion both stop the animation and hide the indicator; only
        // onUIPositionChange makes it visible again.
        progress.stopAnimation();
        progress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame)
    {

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame)
    {
        // Visibility is not changed here, so the indicator shows only if the pull already reached
        // the full fraction.
        progress.startAnimation();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame)
    {
        progress.stopAnimation();
        progress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator)
    {
        // getOffsetToRefresh:刷新移动的距离

        int refreshMoveDistance = frame.getOffsetToRefresh();
        // Below half the refresh offset nothing in this method runs, so the chart value, scale and
        // visibility keep whatever the last update set.
        int currentPos = ptrIndicator.getCurrentPosY();
        // 位置不小于刷新的距离的1/2的时候，图标渐变显示
        if (currentPos >= refreshMoveDistance / 2)
        {
            // 用位置与触发刷新的距离的1/2做比较，并且不高于1
            float f = Math.min(1f, (currentPos - refreshMoveDistance / 2) * 1f / (refreshMoveDistance / 2));

            // Example: refresh offset 100, so the integer half is 50; at position 75 the fraction
            // is (75 - 50) / 50 = 0.5 and the chart value is 0 + 0.5 × (100 - 0) = 50, while at
            // 120 the fraction is capped at 1 and the chart reads 100.
            chart.setValue(valueEvaluator.evaluate(f, chart.getMinValue(), chart.getMaxValue()));
            // Both axes scale from 1 toward the progress height divided by the chart height; with
            // a 60 px chart and a 30 px progress view, a fraction of 0.5 gives 0.75 and 1 gives
            // 0.5.
            com.nineoldandroids.view.ViewHelper.setScaleX(rootLayout, scaleEvaluator.evaluate(f, 1, progress.getHeight() * 1f / chart.getHeight()));
            com.nineoldandroids.view.ViewHelper.setScaleY(rootLayout, scaleEvaluator.evaluate(f, 1, progress.getHeight() * 1f / chart.getHeight()));

            // The exact comparison holds because the min cap yields exactly 1 for any position at
            // or beyond the refresh offset.
            if (f == 1f)
            {
                progress.setVisibility(View.VISIBLE);
            }
            else
            {
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }
}
