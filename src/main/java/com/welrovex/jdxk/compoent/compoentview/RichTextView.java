/*
 * Turns a list of styled Text segments into one DocumentView inside a vertical layout. Each
 * segment's colour and bold or italic flags become spans on a shared content object. The last
 * segment's font size sets the size for the whole view. The resulting paint text size is kept as
 * multiplier so callers such as CheckpointItemView can size their spacing.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrovex.jdxk.bean.Text;
import com.bluejamesbond.text.DocumentView;

import java.util.ArrayList;

/**
 * 展示富文本
 */
public class RichTextView extends LinearLayout {

    private DocumentView documentView;
    private com.bluejamesbond.text.c.a_2 content;
    private float multiplier;

    public RichTextView(Context context, ArrayList<Text> texts, com.bluejamesbond.text.b.c_2 align) {
        this(context, null, texts, align);
    }

    public RichTextView(Context context, AttributeSet attrs, ArrayList<Text> texts, com.bluejamesbond.text.b.c_2 align) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        content = new com.bluejamesbond.text.c.a_2();
        int fontSize = 22;
        for (Text t : texts) {
            // slot 0: color, slot 2: style; slot 1 stays empty
            Object[] spans = new Object[3];
            // Colours of one character or fewer are skipped; any longer string must be a format
            // Color.parseColor accepts, or it throws.
            if (t.getColor() != null && t.getColor().length() > 1) {
                int color = Color.parseColor(t.getColor());
                spans[0] = new ForegroundColorSpan(color);
            }
            int style = 0;
            // Typeface BOLD is 1 and ITALIC is 2, so both flags together sum to 3, BOLD_ITALIC;
            // with neither flag, a style 0 span is still added.
            if (t.bold) {
                style += Typeface.BOLD;
            }
            if (t.italic) {
                style += Typeface.ITALIC;
            }

            spans[2] = new StyleSpan(style);
            // Overwritten for each segment, so the last segment's size applies to all the text.
            fontSize = t.fontSize;
            content.a(t.getContent(), false, spans);
            content.delete(content.length() - 1, content.length());
        }
        documentView = new DocumentView(context, 1);
        documentView.getDocumentLayoutParams().b(Color.BLACK);
        documentView.getDocumentLayoutParams().a(Typeface.DEFAULT);
        // Font sizes under 12 fall back to 22 sp, and an empty list keeps the initial 22.
        documentView.getDocumentLayoutParams().a(TypedValue.COMPLEX_UNIT_SP, fontSize < 12 ? 22.0F : fontSize);
        documentView.getDocumentLayoutParams().a(align);
        Paint p = documentView.getPaint();
        // Read after the size is set, in pixels; 0.8 of it goes to the next call, the same factor
        // CheckpointItemView uses for its spacers.
        multiplier = p.getTextSize();
        documentView.getDocumentLayoutParams().i(multiplier * 0.8f);
        documentView.getDocumentLayoutParams().b(false);
        documentView.setText(content);
        documentView.setFadeInDuration(800);
        documentView.setCacheConfig(DocumentView.b_2.NO_CACHE);
        documentView.setFadeInAnimationStepDelay(30);
        documentView.setFadeInTween(new DocumentView.d() {
            @Override
            public float a(float time, float begin, float delta, float duration) {
                // Cubic ease-in: halfway through, a fraction of 0.5 cubed gives begin plus 0.125
                // of delta, and the full delta is reached at the end.
                final float fraction = time / duration;
                return begin + (delta * fraction * fraction * fraction);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        addView(documentView, layoutParams);
    }

    public float getMultiplier() {
        return multiplier;
    }
}
