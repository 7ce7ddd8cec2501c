/*
 * setList copies the given list, then rebuilds one ImageView child per photo, each with a click
 * listener bound to its index, and starts each image load. onMeasure and onLayout then size and
 * place the children from the child count alone. Children must stay in the same order as photos,
 * because the lone-picture case reads photos.get(0) to size child 0.
 */
package com.welrovex.jdxk.widget.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.jdxk.manager.ImageFetcher3;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one punch record: a single picture shown large (keeping its aspect ratio when
 * its size is known), more pictures in a grid of up to three a row. A tap reports the picture's
 * index. Every picture is an ImageView child, in order, so their screen bounds can be collected.
 */
public class MultiImageView extends ViewGroup {
    private static final int COLUMNS = 3;

    /**
     * A separate copy, so later changes to the caller's list do not reach the children.
     */
    private final List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    private OnImageClickListener listener;
    private final int spacing;

    public MultiImageView(Context context) {
        this(context, null);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 4dp gap between grid cells, both across and down.
        spacing = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setList(List<PhotoInfo> list) {
        photos.clear();
        // A null list leaves the view with no pictures.
        if (list != null) {
            photos.addAll(list);
        }
        removeAllViews();
        for (int i = 0; i < photos.size(); i++) {
            // Each listener keeps its own index, which is reported together with the tapped view.
            final int index = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(0xFFEEEEEE);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, index);
                    }
                }
            });
            addView(imageView);
            try {
                // Errors while starting a load are caught, so one bad item does not stop the rest;
                // its ImageView stays with the grey background.
                ImageFetcher3.getInstance().fetchImage(imageView, photos.get(i).url, 0, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        requestLayout();
    }

    public void setOnItemClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With UNSPECIFIED the spec size means nothing, so the screen width is used instead.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int height = getPaddingTop() + getPaddingBottom();
        if (count == 1) {
            PhotoInfo info = photos.get(0);
            // A lone picture is two thirds of the content width: with a content width of 900 it is
            // 600 wide, a 400x800 photo gives a height of 1200, capped at 900, and an unknown size
            // gives a 600 square.
            int childWidth = contentWidth * 2 / 3;
            int childHeight = childWidth;
            if (info.width > 0 && info.height > 0) {
                childHeight = childWidth * info.height / info.width;
                if (childHeight > contentWidth) {
                    childHeight = contentWidth;
                }
            }
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            height += childHeight;
        } else if (count > 1) {
            // Three equal square cells share two gaps: a content width of 900 with spacing 8 gives
            // (900-16)/3 = 294.
            int size = (contentWidth - spacing * (COLUMNS - 1)) / COLUMNS;
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            }
            // Rounds up, so 4 photos make 2 rows and the height adds 2*294+8.
            int rows = (count + COLUMNS - 1) / COLUMNS;
            height += rows * size + (rows - 1) * spacing;
        }
        // No children leaves only the padding as height.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // A lone child sits at the top left, not centred.
            int column = count == 1 ? 0 : i % COLUMNS;
            int row = count == 1 ? 0 : i / COLUMNS;
            // In the grid every child has the same measured size, so each child's own size gives
            // the cell step.
            int left = getPaddingLeft() + column * (child.getMeasuredWidth() + spacing);
            int top = getPaddingTop() + row * (child.getMeasuredHeight() + spacing);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    public interface OnImageClickListener {
        void onItemClick(View view, int position);
    }
}
