/*
 * Draws from the opened flag, with no animation or thumb drag. Touches flip it by way of
 * performClick, which alone calls the listener; setOpened and its aliases only redraw.
 * setTouchable(false) or a disabled view makes onTouchEvent refuse touches, but performClick
 * called from code still flips and notifies.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb. A tap, while the switch is
 * touchable, flips it and tells the StateChangedListener (toggleToOn / toggleToOff); setting the
 * state from code tells nobody.
 */
public class SwitchView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean opened;
    private boolean touchable = true;
    private int openColor = 0xFF4DD865;
    private int closeColor = 0xFFE3E3E3;
    private StateChangedListener listener;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default is 50 x 30 dp, and resolveSize honours an exact or smaller limit from the
        // parent. Example: at density 2 with no limit, the view is 100 x 60 px.
        int width = resolveSize((int) (50 * density), widthMeasureSpec);
        int height = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // A corner radius of half the height makes the track ends semicircles.
        float radius = height / 2f;
        track.set(0, 0, width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(opened ? openColor : closeColor);
        canvas.drawRoundRect(track, radius, radius, paint);
        // Example: height 60 gives radius 30 and a thumb radius of 30 - 4 = 26; the thumb centre
        // is at x = 30 when off and width - 30 when on.
        float thumbRadius = radius - height / 15f;
        float cx = opened ? width - radius : radius;
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, radius, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable || !isEnabled()) {
            // Returning false passes the touch on to the parents.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down is needed to receive the up; any up after it counts as a tap,
                // wherever the finger is.
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // The super call runs any OnClickListener first, so such a listener still sees the state
        // before the flip.
        super.performClick();
        opened = !opened;
        invalidate();
        if (listener != null) {
            if (opened) {
                listener.toggleToOn(this);
            } else {
                listener.toggleToOff(this);
            }
        }
        return true;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    public boolean isOpened() {
        return opened;
    }

    public void setChecked(boolean checked) {
        // setChecked, isChecked and toggleSwitch act like setOpened and isOpened and likewise
        // notify nobody.
        setOpened(checked);
    }

    public boolean isChecked() {
        return isOpened();
    }

    public void toggleSwitch(boolean opened) {
        setOpened(opened);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setCloseColor(int closeColor) {
        this.closeColor = closeColor;
        invalidate();
    }

    public void setOnStateChangedListener(StateChangedListener listener) {
        this.listener = listener;
    }

    public void setTouchChangeListener(StateChangedListener listener) {
        // Fills the same single listener slot, so a later call to either setter replaces the
        // earlier listener.
        setOnStateChangedListener(listener);
    }

    public interface StateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }
}
