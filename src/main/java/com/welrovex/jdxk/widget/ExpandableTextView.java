package com.welrovex.jdxk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text that shows at most COLLAPSED_LINES lines with a "全文" toggle under it when it is longer;
 * the toggle switches to "收起" and back. The expanded state of each list row is kept in the
 * caller's SparseBooleanArray under the row position, so a recycled row shows its own state.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private static final int COLLAPSED_LINES = 4;

    private TextView contentView;
    private TextView toggleView;
    private SparseBooleanArray states;
    private int position;
    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentView = new TextView(context);
        contentView.setTextColor(0xFF333333);
        contentView.setTextSize(14);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toggleView = new TextView(context);
        toggleView.setTextColor(0xFF3F8FE4);
        toggleView.setTextSize(14);
        toggleView.setVisibility(GONE);
        toggleView.setOnClickListener(this);
        addView(toggleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text, SparseBooleanArray states, int position) {
        this.states = states;
        this.position = position;
        expanded = states != null && states.get(position, false);
        contentView.setText(text);
        contentView.setMaxLines(Integer.MAX_VALUE);
        toggleView.setVisibility(GONE);
        contentView.post(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        });
    }

    private void updateState() {
        if (contentView.getLineCount() <= COLLAPSED_LINES) {
            toggleView.setVisibility(GONE);
            contentView.setMaxLines(Integer.MAX_VALUE);
            return;
        }
        toggleView.setVisibility(VISIBLE);
        contentView.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        toggleView.setText(expanded ? "收起" : "全文");
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        if (states != null) {
            states.put(position, expanded);
        }
        updateState();
    }
}
