/*
 * Builds a vertical stack of text lines: a fixed heading, then one numbered line per entry of the
 * given array, with every line styled the same way by createLine.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists the right answers of a blank question under its feedback, one numbered line each.
 */
public class OptionsCompoentView extends LinearLayout {

    public OptionsCompoentView(Context context, String[] options) {
        super(context);
        setOrientation(VERTICAL);
        TextView titleView = createLine(context);
        titleView.setText("正确答案：");
        addView(titleView);
        // A null array leaves only the heading, which is the same result as an empty array.
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                TextView optionView = createLine(context);
                // Numbering starts at 1, so the options {"a", "b"} become "1. a" and "2. b".
                optionView.setText((i + 1) + ". " + options[i]);
                addView(optionView);
            }
        }
    }

    private TextView createLine(Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(0xFF333333);
        // Converts 4dp to pixels using the screen density, so a density of 2.0 gives 8 px above
        // and below each line. The cast drops any fraction.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(0, padding, 0, padding);
        return textView;
    }
}
