/*
 * Flow layout that builds its children from a TagAdapter. setAdapter clears the layout, asks the
 * adapter for its count and then calls addTag once per position in ascending order, so the child
 * order matches the adapter positions. The click listener is read when each tag is added, so set
 * it before setAdapter for the tags to get click handlers.
 */
package com.welrovex.jdxk.widget.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welrovex.jdxk.compoent.widget.answertext.FlowLayout;

/**
 * Flow layout that shows the tag views supplied by a {@link TagAdapter}.
 */
public class TagView extends FlowLayout {
    private TagAdapter adapter;
    private OnTagClickListener onTagClickListener;
    
    public TagView(Context context) {
        super(context);
    }
    
    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Appends the adapter's view for this position as the last child, with wrap-content size and
     * zero left and top margins.
     */
    private void addTag(final int position) {
        View view = adapter.getView(position);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        // A handler is attached only if a listener is set at this moment. It reports the position
        // captured here, not the view's current child index.
        if (onTagClickListener != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClickListener.onTagClick(position);
                }
            });
        }
        view.setLayoutParams(layoutParams);
        addView(view, layoutParams);
    }
    
    /**
     * Passing null only clears the layout. Each call rebuilds every tag, so any change in adapter
     * data shows only after calling this again.
     */
    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                addTag(i);
            }
        }
    }
    
    public interface OnTagClickListener {
        public void onTagClick(int position);
    }
    
    /**
     * Views added while no listener was set keep no handler, so call setAdapter afterwards to
     * attach one.
     */
    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }
}
