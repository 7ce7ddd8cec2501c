/*
 * Custom View that animates a voice level, either as layered sine waves over a flat base line or
 * as bars scrolling right. setVolume only raises a target height. The draw pass moves the shared
 * amplitude toward that target a step at a time, through updateWaveState in wave mode or
 * updateBarState in bar mode, then lets it decay back to the resting value 10. Every onDraw ends
 * with refresh, so the view keeps redrawing itself: wave mode invalidates at once, and bar mode
 * posts the next frame 30 ms later.
 */
package com.welrovex.jdxk.compoent.widget.voiceline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welrovex.jdxk.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VoiceLineView extends View {
    private final int modeWave = 0;
    private final int modeBar = 1;
    private int baseColor = 0xFF000000;
    private int lineColor = 0xFF000000;
    private float baseStrokeWidth = 4;
    private int sensitivity = 4;
    private float maxVolume = 100;
    /**
     * Wave phase in radians, advanced by 1.5 on each wave tick so the curves travel.
     */
    private float phase = 0;
    /**
     * Set by a loud enough setVolume call and cleared once amplitude reaches its target; after
     * that amplitude only decays until the next such call.
     */
    private boolean isActive = false;
    private float curAmplitude = 1;
    /**
     * Pixel height both modes draw with; 10 is the resting floor the decay clamps to.
     */
    private float amplitude = 10;
    private int step = 1;
    private float targetAmplitude = 1;
    List<Path> wavePaths = null;
    /**
     * Horizontal shift applied to the bar canvas; it grows by 6 per bar frame and is never reset.
     */
    private long scrollOffset = 50;
    private int mode;//0：波形  1:直方图

    private Paint basePaint;
    private Paint linePaint;

    private float barWidth = 25;//直方图每个柱子的宽度
    private float barGap = 5;//直方图每个柱子的间隔宽度
    private float barHeight = 4;//直方图每个柱子的基础高度

    /**
     * Time of the last wave tick; 0 means none yet.
     */
    private long lastTime = 0;
    private int refreshInterval = 90;

    private List<Rect> rectList;


    /**
     * Built without attributes, so mode keeps its default of wave and the twenty wave paths must
     * be made here.
     */
    public VoiceLineView(Context context) {
        super(context);
        wavePaths = new ArrayList<>(20);
        for (int i = 0; i < 20; i++) {
            wavePaths.add(new Path());
        }
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }


    /**
     * Bar sizes are read only in bar mode, and base line, timing and wave paths only in wave mode,
     * so the other mode's fields keep their defaults.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.voiceView);
        mode = a.getInt(R.styleable.voiceView_mode, modeWave);
        lineColor = a.getColor(R.styleable.voiceView_lineColor, 0xFF000000);
        maxVolume = a.getFloat(R.styleable.voiceView_maxVolume, 100);
        sensitivity = a.getInt(R.styleable.voiceView_sensitivity, 4);
        if (mode == modeBar) {
            barWidth = a.getDimension(R.styleable.voiceView_barWidth, 25);
            barGap = a.getDimension(R.styleable.voiceView_barGap, 5);
            barHeight = a.getDimension(R.styleable.voiceView_barHeight, 4);
        } else {
            baseColor = a.getColor(R.styleable.voiceView_baseColor, 0xFF000000);
            baseStrokeWidth = a.getDimension(R.styleable.voiceView_baseStrokeWidth, 4);
            refreshInterval = a.getInt(R.styleable.voiceView_refreshInterval, 90);
            step = a.getInt(R.styleable.voiceView_step, 1);
            wavePaths = new ArrayList<>(20);
            for (int i = 0; i < 20; i++) {
                wavePaths.add(new Path());
            }
        }
        a.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // refresh runs even while hidden, so the frame loop keeps going without drawing.
        if (getVisibility() == VISIBLE) {
            if (mode == modeBar) {
                drawBars(canvas);
            } else {
                drawBaseLine(canvas);
                drawWave(canvas);
            }
        }
        refresh();
    }


    private void drawBaseLine(Canvas canvas) {
        if (basePaint == null) {
            basePaint = new Paint();
            basePaint.setColor(baseColor);
            basePaint.setAntiAlias(true);
        }
        canvas.save();
        // Centres a strip baseStrokeWidth thick on the vertical middle; with height 200 and width
        // 4 it spans y 98 to 102.
        float top = getHeight() / 2 - baseStrokeWidth / 2;
        float bottom = getHeight() / 2 + baseStrokeWidth / 2;
        canvas.drawRect(0, top, getWidth(), bottom, basePaint);
        canvas.restore();
    }


    /**
     * 画波形
     */
    private void drawWave(Canvas canvas) {
        // State advances at most once per refreshInterval ms, while the frame itself is redrawn
        // every time.
        updateWaveState();
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(lineColor);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2);
        }

        canvas.save();

        int baseLY = getHeight() / 2;  //y轴基线

        for (int i = 0; i < wavePaths.size(); i++) {
            wavePaths.get(i).reset();
            wavePaths.get(i).moveTo(getWidth(), getHeight() / 2);
        }

        // Walks leftward from the right edge in steps of step pixels; step must be at least 1 for
        // the loop to end.
        for (float i = getWidth() - 1; i >= 0; i -= step) {
            //在X轴上的位置
            float x = i;
            //波形函数
            curAmplitude = 4 * amplitude * i / getWidth() - 4 * amplitude * i * i / getWidth() / getWidth();

            for (int j = 1; j <= wavePaths.size(); j++) {
                float y;
                y = curAmplitude * (float) Math.sin(Math.PI * (x - Math.pow(1.22, j)) / 180 - phase);
                // Scales path j by (2j−15)/size, so with 20 paths the factor runs from −13/20 to
                // 25/20, and the last path swings widest.
                y = 2 * j * y / wavePaths.size() - 15 * y / wavePaths.size();
                float _x = x;
                float _y = y + baseLY;
                wavePaths.get(j - 1).lineTo(_x, _y);
            }
        }

        // Alpha rises as 130·i/size and the last path is opaque; path 0 gets alpha 0 and is
        // skipped.
        for (int i = 0; i < wavePaths.size(); i++) {
            if (i == wavePaths.size() - 1) {
                linePaint.setAlpha(255);
            } else {
                linePaint.setAlpha(i * 130 / wavePaths.size());
            }
            if (linePaint.getAlpha() > 0) {
                canvas.drawPath(wavePaths.get(i), linePaint);
            }
        }

        canvas.restore();
    }

    /**
     * 画直方图
     */
    private void drawBars(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(lineColor);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2);
        }
        if (rectList == null) {
            rectList = new LinkedList<>();
        }

        int count = (int) (barGap + barWidth);
        // scrollOffset moves 6 per frame, so its remainder drops below 6 about once per period (30
        // px by default), adding one bar each time.
        if (scrollOffset % count < 6) {
            // After the translate below, the new bar starts just left of the view: with offset 60
            // and period 30 it spans −35 to −10, then moves right 6 px per frame. At the resting
            // amplitude 10 the bar is barHeight tall with nothing added.
            Rect rect = new Rect((int) (-barWidth - 10 - scrollOffset + scrollOffset % count),
                    (int) (getHeight() / 2 - barHeight / 2 - (amplitude == 10 ? 0 : amplitude / 2)),
                    (int) (-10 - scrollOffset + scrollOffset % count),
                    (int) (getHeight() / 2 + barHeight / 2 + (amplitude == 10 ? 0 : amplitude / 2)));
            // Keeps about one screen of bars plus two; index 0 is the oldest and furthest right.
            if (rectList.size() > getWidth() / (barGap + barWidth) + 2) {
                rectList.remove(0);
            }
            rectList.add(rect);
        }
        canvas.translate(scrollOffset, 0);

        for (int i = rectList.size() - 1; i >= 0; i--) {
            canvas.drawRect(rectList.get(i), linePaint);
        }
        updateBarState();
    }

    /**
     * 设置音量大小
     */
    public void setVolume(int volume) {
        // With maxVolume 100 and sensitivity 4 the threshold is 16; quieter calls change nothing.
        if (volume > maxVolume * sensitivity / 25) { //音量超过灵敏度阈值才让曲线跳起来
            isActive = true;
            // On a 400 px view, volume 50 gives 400·50/2/100 = 100, so full volume reaches half
            // the height.
            targetAmplitude = getHeight() * volume / 2 / maxVolume;
        }
    }

    private void updateWaveState() {
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastTime > refreshInterval) {
            lastTime = System.currentTimeMillis();
        } else {
            return;
        }
        phase = (float) (phase + 1.5);
        // Grows by a thirtieth of the height per tick; once the target is reached, isActive drops
        // and growth stops until setVolume is called again.
        if (amplitude < targetAmplitude && isActive) {
            amplitude += getHeight() / 30;
        } else {
            isActive = false;
            if (amplitude <= 10) {
                amplitude = 10;
            } else {
                // Near the floor it shrinks by a sixtieth instead, 6 rather than 13 px at height
                // 400, and may dip under 10 until the next tick clamps it.
                if (amplitude < getHeight() / 30) {
                    //收缩幅度较慢
                    amplitude -= getHeight() / 60;
                } else {
                    amplitude -= getHeight() / 30;
                }
            }
        }
    }

    private void updateBarState() {
        // No time check here; bar pace comes from the 30 ms delay in refresh, and the amplitude
        // rule matches updateWaveState.
        scrollOffset += 6;

        if (amplitude < targetAmplitude && isActive) {
            amplitude += getHeight() / 30;
        } else {
            isActive = false;
            if (amplitude <= 10) {
                amplitude = 10;
            } else {
                if (amplitude < getHeight() / 30) {
                    //收缩幅度较慢
                    amplitude -= getHeight() / 60;
                } else {
                    amplitude -= getHeight() / 30;
                }
            }
        }
    }


    /**
     * 刷新绘画
     */
    public void refresh() {
        if (mode == modeBar) {
            postInvalidateDelayed(30);
        } else {
            invalidate();
        }
    }


    public void setMaxVolume(float maxVolume) {
        this.maxVolume = maxVolume;
    }
}
