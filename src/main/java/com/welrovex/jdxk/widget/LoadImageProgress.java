/*
 * Draws a circular progress indicator: a white filled disc with a thin outline, an optional
 * centred percentage, and a coloured arc that grows clockwise from the top. Colours, sizes,
 * maximum, text visibility, text mode and arc inset come from the RoundProgressBar styleable
 * attributes, each with a fallback. setProgress and setMax keep progress within 0..mMax;
 * setProgress always redraws, and setMax redraws only when it had to clamp. onDraw reads these
 * fields on every pass.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.welrovex.jdxk.R;

/**
 * 带有百分比文字的圆环进度条
 */
public class LoadImageProgress extends View {

    /**
     * 画笔对象
     */
    private Paint mPaint = new Paint();

    /**
     * 圆环颜色
     */
    private int mCircleColor;

    /**
     * 圆环进度部分颜色
     */
    private int mCircleProgressColor;

    /**
     * 中间进度百分比字符的颜色
     */
    private int mTextColor;

    /**
     * 中间进度百分比字符的字体大小
     */
    private float mTextSize;

    /**
     * 圆环的宽度
     */
    private float mRoundWidth;

    /**
     * 最大进度
     */
    private int mMax;

    /**
     * 当前进度
     */
    private int mProgress;
    /**
     * 是否显示中间的进度
     */
    private boolean mShowText;

    /**
     * 进度圆弧向内缩进的距离
     */
    private float mRoundInset;

    /**
     * 文字模式，为0时才画出百分比
     */
    private int mTextMode;

    /**
     * Both shorter constructors chain to the three-argument one, so the attributes are always
     * read.
     */
    public LoadImageProgress(Context context) {
        this(context, null);
    }

    public LoadImageProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadImageProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        //获取自定义属性和默认值
        mCircleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.parseColor("#E5E5E5"));
        mCircleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.parseColor("#4EB9FF"));
        mTextColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.parseColor("#4EB9FF"));
        mTextSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, getResources().getDimensionPixelOffset(R.dimen.size_10sp));
        // The ring width default is 10 times the size_1dip dimension, and the arc inset default
        // below is 2 times it.
        mRoundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, getResources().getDimension(R.dimen.size_1dip)*10);
        mMax = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
        mShowText = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        // Text mode defaults to 0, the only mode in which onDraw draws the percentage.
        mTextMode = mTypedArray.getInt(R.styleable.RoundProgressBar_textMode, 0);
        mRoundInset = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundInset, getResources().getDimension(R.dimen.size_1dip)*2);
        //用完记得回收
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre comes from the width alone and is used for both x and y, so the circle sits
        // in the top square of the view. The radius leaves half the ring width inside the edge:
        // width 100 and ring width 10 give centre 50 and radius 45.
        int centre = getWidth() / 2; //获取圆心的x坐标
        int radius = (int) (centre - mRoundWidth / 2); //圆环的半径
        /**
         * 画底部圆环背景
         */
        mPaint.setColor(Color.WHITE); //设置圆环的颜色
        // First pass fills the disc in white; for a FILL circle the stroke width set here has no
        // visible effect.
        mPaint.setStyle(Paint.Style.FILL); //设置实心
        mPaint.setStrokeWidth(mRoundWidth); //设置圆环的宽度
        mPaint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, mPaint); //画出圆环

        mPaint.setColor(mCircleColor);
        // Second pass outlines the same circle in mCircleColor, one size_1dip wide.
        mPaint.setStyle(Paint.Style.STROKE); //设置空心
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.size_1dip)); //设置圆环的宽度
        mPaint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, mPaint); //画出圆环

        /**
         * 画进度百分比
         */
        mPaint.setStrokeWidth(0);
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(mTextSize);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
        // Float division keeps fractions: 37 of 150 gives 24.66, truncated to 24. With mMax 0 and
        // progress 0, the division is NaN, which casts to 0.
        int percent = (int) (((float) mProgress / (float) mMax) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
        float textWidth = mPaint.measureText(percent + "%");
        
        // The percentage is drawn only when enabled, in mode 0, and above 0 percent.
        if (mShowText && percent != 0 && mTextMode == 0) {
            // Adding half the text size to the baseline roughly centres the digits vertically
            // around the centre point.
            canvas.drawText(percent + "%", centre - textWidth / 2, centre + mTextSize / 2, mPaint); //画出进度百分比
        }
        mPaint.setColor(mCircleColor);
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.size_1dip)*2); //设置圆环的宽度
        mPaint.setColor(mCircleProgressColor);

        // The arc bounds shrink by mRoundInset on every side, so the progress stroke sits inside
        // the outlined circle: radius 45 and inset 4 give an 82-wide square.
        RectF oval = new RectF(centre-radius + mRoundInset, centre-radius + mRoundInset, centre + radius - mRoundInset, centre + radius - mRoundInset); //用于定义的圆弧的形状和大小的界限
        mPaint.setStyle(Paint.Style.STROKE);
        try {
            if (mProgress != 0) {
                // The arc starts at the top (270°) and sweeps clockwise using integer math:
                // progress 25 of 100 gives 90°. Progress is kept within mMax, so a zero mMax never
                // reaches here.
                canvas.drawArc(oval, 270, 360 * mProgress / mMax, false, mPaint); //根据进度画圆弧
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMax() {
        return mMax;
    }
    /**
     * 设置进度的最大值
     */
    public void setMax(int max) {
        // A negative maximum throws. A new maximum below the current progress pulls the progress
        // down and redraws; otherwise nothing is redrawn.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.mMax = max;
        if (mProgress > mMax) {
            mProgress = mMax;
            invalidate();
        }
    }
    /**
     * 获取进度
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * 设置进度，超过最大值时取最大值，并刷新界面
     */
    public void setProgress(int progress) {
        // Negative progress throws, and anything over mMax is clamped, so 150 with max 100 stores
        // 100. The later check then always passes, so each valid call stores and redraws.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > mMax) {
            progress = mMax;
        }
        if (progress <= mMax) {
            mProgress = progress;
            invalidate();
        }
    }

    public int getCricleColor() {
        return mCircleColor;
    }

    /**
     * The colour and size setters only store the value; it shows on the next onDraw, which they do
     * not request.
     */
    public void setCricleColor(int cricleColor) {
        this.mCircleColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return mCircleProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.mCircleProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextSize(float textSize) {
        this.mTextSize = textSize;
    }
    public float getRoundWidth() {
        return mRoundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.mRoundWidth = roundWidth;
    }
}
