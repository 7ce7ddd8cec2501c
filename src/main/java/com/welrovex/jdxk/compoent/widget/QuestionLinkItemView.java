/*
 * Shows one tile of the matching puzzle as three stacked children: a background image, centred
 * text of up to two lines, and a light overlay. Selecting or deselecting swaps the background.
 * Finishing switches to a filled background, sweeps the light across the tile, makes the tile
 * inactive and hides all three children once the sweep ends. Unfinishing undoes all of that, and
 * onLayout keeps the children the same size as the tile.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;

/**
 * 类功能：连线题目的每个item
 *
 */
public class QuestionLinkItemView extends FrameLayout {

    private boolean selected = false;
    private ImageView bgImage;
    private ImageView lightImage;
    private TextView contentText;

    /**
     * Size from the last layout; it starts at 0, so the first layout with a real size always
     * resizes the children.
     */
    private int itemWidth;
    private int itemHeight;
    private String content = "";
    private boolean finished = false;
    /**
     * Cleared while the tile is finished and set again when it is unfinished; the parent reads it
     * through isActive to ignore taps on solved tiles.
     */
    private boolean active = true;

    public QuestionLinkItemView(Context context) {
        this(context, null);
    }

    public QuestionLinkItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionLinkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each updateViewLayout call requests another layout pass, so the sizes are pushed only
        // when the tile's size has changed; otherwise every pass would ask for another one.
        if (itemWidth != right - left || itemHeight != bottom - top) {
            itemWidth = right - left;
            itemHeight = bottom - top;
            bgImage.getLayoutParams().width = itemWidth;
            bgImage.getLayoutParams().height = itemHeight;
            // The text starts as WRAP_CONTENT and is stretched to the full tile here, so its
            // CENTER gravity centres the text within the whole tile.
            contentText.getLayoutParams().height = itemHeight;
            contentText.getLayoutParams().width = itemWidth;
            lightImage.getLayoutParams().height = itemHeight;
            lightImage.getLayoutParams().width = itemWidth;
            updateViewLayout(bgImage, bgImage.getLayoutParams());
            updateViewLayout(contentText, contentText.getLayoutParams());
            updateViewLayout(lightImage, lightImage.getLayoutParams());
        }
    }

    /**
     * Children are added bottom to top: background, text, then the light overlay, which is drawn
     * over the text.
     */
    private void initViews() {
        setForegroundGravity(Gravity.CENTER);
        bgImage = new ImageView(getContext());
        bgImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_question_link_item));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgImage.setLayoutParams(params);
        addView(bgImage, params);
        contentText = new TextView(getContext());
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentText.setTextColor(Color.BLACK);
        contentText.setGravity(Gravity.CENTER);
        contentText.setMaxLines(2);
        contentText.setText("test");
        contentText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentText.setLayoutParams(params2);
        addView(contentText, params2);
        lightImage = new ImageView(getContext());
        lightImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.image_question_link_item_light));
        lightImage.setVisibility(INVISIBLE);
        lightImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The overlay reuses the background's params object, so the width and height set in
        // onLayout apply to both views through that one object.
        lightImage.setLayoutParams(params);
        addView(lightImage, params);
    }

    private void playLightAnimation() {
        lightImage.setVisibility(VISIBLE);
        // The offsets are relative to the parent's width, so on a 200 px wide parent the light
        // moves from x = -200 to x = +200 px in 300 ms, with no vertical movement.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        lightImage.startAnimation(animation);
    }

    /**
     * Selecting changes only the background, while deselecting also resets the text colour to
     * black.
     */
    public void setSelect(boolean select) {
        selected = select;
        if (select) {
            bgImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_question_link_item_select));
        } else {
            bgImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_question_link_item));
            contentText.setTextColor(Color.BLACK);
        }
    }

    public void setContent(String content) {
        this.content = content;
        contentText.setText(content);
    }

    public String getContent() {
        return this.content;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        if (isFinished()) {
            bgImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_question_link_item_fill));
            playLightAnimation();
            active = false;
            // The 300 ms delay matches the sweep's duration, so the tile vanishes as the light
            // leaves. The views become INVISIBLE rather than GONE, so the tile keeps its slot in
            // the grid.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    lightImage.setVisibility(INVISIBLE);
                    contentText.setVisibility(INVISIBLE);
                    bgImage.setVisibility(INVISIBLE);
                }
            }, 300);
        } else {
            // Restores the tile fully, including the background image, so it can be reused for a
            // new set of words.
            active = true;
            lightImage.setVisibility(INVISIBLE);
            contentText.setVisibility(VISIBLE);
            bgImage.setVisibility(VISIBLE);
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isActive() {
        return this.active;
    }
}
