/*
 * Stand-in for the TextJustify view library, written for this project from the app's calls; a
 * plain working text view that shows its (styled) text with the layout values the app sets.
 */
package com.bluejamesbond.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.widget.TextView;

import com.bluejamesbond.text.b.c_2;

/**
 * Shows a document of text. The layout values (colour, typeface, size, alignment, insets and the
 * gap after the text) go through getDocumentLayoutParams() and apply at once. The text shows
 * without a fade; the fade-in values are kept only.
 */
public class DocumentView extends TextView {
    private static final int PLAIN_TEXT = 0;

    /** How laid-out text is cached. */
    public enum b_2 {
        NO_CACHE
    }

    /** The easing of the fade-in: the value at time, from begin by delta over duration. */
    public interface d {
        float a(float time, float begin, float delta, float duration);
    }

    private final int type;
    private final DocumentLayoutParams layoutParams = new DocumentLayoutParams();
    private int fadeInDuration;
    private int fadeInAnimationStepDelay;
    private d fadeInTween;
    private b_2 cacheConfig = b_2.NO_CACHE;

    public DocumentView(Context context) {
        this(context, PLAIN_TEXT);
    }

    public DocumentView(Context context, int type) {
        super(context);
        this.type = type;
        layoutParams.apply();
    }

    public DocumentLayoutParams getDocumentLayoutParams() {
        return layoutParams;
    }

    public void setFadeInDuration(int duration) {
        fadeInDuration = duration;
    }

    public void setFadeInAnimationStepDelay(int delay) {
        fadeInAnimationStepDelay = delay;
    }

    public void setFadeInTween(d tween) {
        fadeInTween = tween;
    }

    public void setCacheConfig(b_2 config) {
        cacheConfig = config;
    }

    /** The layout values of the document. Every setter applies to the view at once. */
    public class DocumentLayoutParams {
        private float insetLeft;
        private float insetTop;
        private float insetRight;
        private float insetBottom;
        private float paragraphSpacing;
        private boolean hyphenated;
        private c_2 alignment = c_2.LEFT;

        /** Text colour. */
        public DocumentLayoutParams b(int color) {
            setTextColor(color);
            return this;
        }

        /** Typeface. */
        public DocumentLayoutParams a(Typeface typeface) {
            setTypeface(typeface);
            return this;
        }

        /** Text size in the given unit (TypedValue.COMPLEX_UNIT_*). */
        public DocumentLayoutParams a(int unit, float size) {
            setTextSize(unit, size);
            return this;
        }

        /** Alignment of the lines. */
        public DocumentLayoutParams a(c_2 textAlignment) {
            alignment = textAlignment == null ? c_2.LEFT : textAlignment;
            apply();
            return this;
        }

        /** Left inset in pixels. */
        public DocumentLayoutParams b(float inset) {
            insetLeft = inset;
            apply();
            return this;
        }

        /** Whether words are hyphenated at line ends; kept only. */
        public DocumentLayoutParams b(boolean hyphenate) {
            hyphenated = hyphenate;
            return this;
        }

        /** Top inset in pixels. */
        public DocumentLayoutParams c(float inset) {
            insetTop = inset;
            apply();
            return this;
        }

        /** Bottom inset in pixels. */
        public DocumentLayoutParams d(float inset) {
            insetBottom = inset;
            apply();
            return this;
        }

        /** Right inset in pixels. */
        public DocumentLayoutParams e(float inset) {
            insetRight = inset;
            apply();
            return this;
        }

        /** The gap after the text, in pixels. */
        public DocumentLayoutParams i(float spacing) {
            paragraphSpacing = spacing;
            apply();
            return this;
        }

        void apply() {
            setPadding(Math.round(insetLeft), Math.round(insetTop), Math.round(insetRight),
                    Math.round(insetBottom + paragraphSpacing));
            int horizontal;
            switch (alignment) {
                case RIGHT:
                    horizontal = Gravity.RIGHT;
                    break;
                case CENTER:
                    horizontal = Gravity.CENTER_HORIZONTAL;
                    break;
                default:
                    horizontal = Gravity.LEFT;
                    break;
            }
            setGravity(horizontal | Gravity.TOP);
            if (Build.VERSION.SDK_INT >= 26) {
                setJustificationMode(alignment == c_2.JUSTIFIED ? Layout.JUSTIFICATION_MODE_INTER_WORD
                        : Layout.JUSTIFICATION_MODE_NONE);
            }
        }
    }
}
