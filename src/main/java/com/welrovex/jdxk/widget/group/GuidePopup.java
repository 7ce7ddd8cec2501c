/*
 * Shows a full-window popup whose content view dims everything, then punches rounded holes over
 * two given rects and writes a hint line under each. show() needs the content frame already laid
 * out. It reads where android.R.id.content starts in the window and hands that down as a vertical
 * shift, because the rects are measured from the content while the popup draws from the top of the
 * window. Every way of dismissing goes through the overridden dismiss(), which writes the seen
 * flag before closing.
 */
package com.welrovex.jdxk.widget.group;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welrovex.jdxk.utils.SharedPrefs;

/**
 * First-run guide over the study screen: the screen is dimmed except the share button and the
 * course info button of the top bar (their rects relative to the top bar, which sits at the top
 * of the content), each with a word on what it does. A tap anywhere closes it, and the guide is
 * marked seen (last_login / first_in false).
 */
public class GuidePopup extends PopupWindow {
    /**
     * Kept only to look up the content view when show() is called.
     */
    private final Activity activity;

    public GuidePopup(Activity activity, Rect shareRect, Rect infoRect) {
        // The last argument makes the popup focusable, so it receives key events such as back.
        super(new GuideView(activity, shareRect, infoRect), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.activity = activity;
        // Some platform versions only dismiss on an outside touch or on back when a background
        // drawable is set; a transparent one leaves GuideView's dim as the only visible layer.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dismisses on finger lift, and returns true for every event, so the whole gesture
                // is consumed and nothing reaches the screen underneath.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
    }

    public void show() {
        View content = activity.findViewById(android.R.id.content);
        int[] location = new int[2];
        // location[1] is the distance from the top of the window to the top of the content, such
        // as the height of the status bar.
        content.getLocationInWindow(location);
        ((GuideView) getContentView()).setTopOffset(location[1]);
        showAtLocation(content, Gravity.TOP | Gravity.LEFT, 0, 0);
    }

    @Override
    public void dismiss() {
        // Written on every dismiss, including calls from code, so the guide counts as seen even
        // when it is closed without a tap.
        SharedPrefs.getInstance().putBoolean2("last_login", "first_in", false);
        super.dismiss();
    }

    private static class GuideView extends View {
        private final Paint dimPaint = new Paint();
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect shareRect;
        private final Rect infoRect;
        private final RectF hole = new RectF();
        private int topOffset;

        GuideView(Context context, Rect shareRect, Rect infoRect) {
            super(context);
            this.shareRect = shareRect;
            this.infoRect = infoRect;
            // CLEAR only erases pixels within the view's own offscreen layer; here it removes the
            // dim drawn before it, so the screen shows through the holes.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            // Black at alpha 0xB3, about 70 percent.
            dimPaint.setColor(0xB3000000);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(15 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        void setTopOffset(int topOffset) {
            this.topOffset = topOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The dim must be drawn before the holes, because CLEAR erases only what is already in
            // the layer.
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            drawHint(canvas, shareRect, "点这里分享课程");
            drawHint(canvas, infoRect, "点这里查看课程信息");
        }

        private void drawHint(Canvas canvas, Rect rect, String text) {
            // A null rect gets neither a hole nor a hint.
            if (rect == null) {
                return;
            }
            float pad = 4 * getResources().getDisplayMetrics().density;
            // Grows the rect by 4dp on each side and moves it down by topOffset: at density 2, pad
            // is 8, so rect 10,20,60,70 with topOffset 100 gives the hole 2,112,68,178.
            hole.set(rect.left - pad, rect.top + topOffset - pad, rect.right + pad, rect.bottom + topOffset + pad);
            canvas.drawRoundRect(hole, pad * 2, pad * 2, clearPaint);
            float textWidth = textPaint.measureText(text);
            // Centres the text under the hole but clamps it between pad and width - textWidth -
            // pad; if the text is wider than the view, the max wins and it starts at pad.
            float x = Math.max(pad, Math.min(hole.centerX() - textWidth / 2, getWidth() - textWidth - pad));
            // ascent() is negative, so subtracting it puts the top of the text 2*pad below the
            // hole.
            canvas.drawText(text, x, hole.bottom + pad * 2 - textPaint.ascent(), textPaint);
        }
    }
}
