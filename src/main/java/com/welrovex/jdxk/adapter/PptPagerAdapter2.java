/*
 * Pages through a fixed array of prebuilt slide views. Each view carries its slide under one tag
 * key, its index under another, and a string key as its plain tag. instantiateItem fills a view as
 * an image or text slide and wires a click that passes the index to ControlListener.onRemove.
 * setViews swaps the array and rebuilds tagMap. getItemPosition keeps pages whose string tag is
 * still in tagMap and drops the rest, so a notifyDataSetChanged after setViews removes pages that
 * are no longer present.
 */
package com.welrovex.jdxk.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.listener.ControlListener;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.HashMap;

public class PptPagerAdapter2 extends PagerAdapter {
    private View[] views;
    private HashMap<String, String> tagMap = new HashMap<>();
    private ControlListener itemClickListener;

    public PptPagerAdapter2(View[] views, ControlListener listener) {
        // The array is copied, so later changes to the caller's array are not seen until setViews
        // is called.
        this.views = views.clone();
        if (listener != null) {
            itemClickListener = listener;
        }
        tagMap.clear();
        for (View view : views) {
            String key = (String) view.getTag();
            tagMap.put(key, key);
        }
    }

    @Override
    public int getCount() {
        return views.length;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views[position];

        // A view can have only one parent, and addView throws if it is still attached elsewhere,
        // so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        ClassSlides.Slide slide = (ClassSlides.Slide) view.getTag(R.drawable.add_note);
        final int index = (int) view.getTag(R.drawable.ic_launcher);
        // Type 1 loads slide.content as an image at screen width; any other type shows the content
        // as text. Both kinds report the same index on click.
        if (slide.type == 1) {
            ImageView image = (ImageView) view.findViewById(R.id.ppt_image);
            image.setVisibility(View.VISIBLE);
            image.setScaleType(ScaleType.FIT_CENTER);
            try {
                ImageFetcher3.getInstance().fetchImage(image, slide.content, CommonUtils.getScreenSizeFromApp()[0], 1, false);
            } catch (Exception e) {
            }
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onRemove(index);
                    }
                }
            });
        } else {
            final TextView text = (TextView) view.findViewById(R.id.ppt_text);
            text.setText(slide.content);
            text.setVisibility(View.VISIBLE);
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onRemove(index);
                    }
                }
            });
        }

        container.addView(view);

        return view;
    }

    /**
     * Unlike the constructor, this skips empty or null string tags, so pages with such tags get
     * POSITION_NONE after the next refresh.
     */
    public void setViews(View[] views) {
        this.views = views.clone();
        tagMap.clear();
        for (View view : views) {
            String tag = (String) view.getTag();
            if (!TextUtils.isEmpty(tag)) {
                tagMap.put(tag, tag);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // A view whose string tag is in tagMap stays in place; any other view is removed and
        // rebuilt by instantiateItem.
        String tag = (String) ((View) object).getTag();
        if (tag != null && tagMap.get(tag) != null) {
            return PagerAdapter.POSITION_UNCHANGED;
        } else {
            return PagerAdapter.POSITION_NONE;
        }
    }

    public void setOnItemClickListener(ControlListener listener) {
        if (listener != null) {
            itemClickListener = listener;
        }
    }
}
