package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One word of the search history; a tap hands the view to the screen's click listener, which
 * searches getWord().
 */
public class SearchHistoryTextView extends TextView {

    public SearchHistoryTextView(Context context) {
        super(context);
    }

    public SearchHistoryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchHistoryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getWord() {
        CharSequence text = getText();
        return text == null ? "" : text.toString();
    }

    public interface OnHistoryClickListener {
        void showPermissionDialog(String word);
    }
}
