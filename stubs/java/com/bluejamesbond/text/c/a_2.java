/*
 * Stand-in for the TextJustify view library, written for this project from the app's calls; a
 * plain working text view that shows its (styled) text with the layout values the app sets.
 */
package com.bluejamesbond.text.c;

import android.text.Spanned;
import android.text.SpannableStringBuilder;

/** A spannable text that is built a piece at a time. */
public class a_2 extends SpannableStringBuilder {
    public a_2() {
        super();
    }

    /**
     * Appends the text followed by a line break, and lays each non-null span over the appended
     * text. The last argument says whether a piece is a link; links get no extra treatment here.
     */
    public a_2 a(CharSequence text, boolean isLink, Object[] spans) {
        int start = length();
        append(text == null ? "" : text);
        int end = length();
        append('\n');
        if (spans != null) {
            for (Object span : spans) {
                if (span != null && end > start) {
                    setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return this;
    }
}
