/*
 * Supplies hot-search tag views to a TagAdapter-based layout, one inflated view per string, with
 * its text in the "tag" TextView. It starts with an empty array, so the count is zero until
 * setTags is called.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.widget.tagview.TagAdapter;

/**
 * hotTag Adapter
 */
public class TagHotSearchAdapter extends TagAdapter{
    private String[]  tags;
    private Context context;

    public TagHotSearchAdapter(Context context){
        this.context = context;
        tags = new String[]{};
    }

    @Override
    public int getCount() {
        return tags.length;
    }

    @Override
    public View getView(int position) {
        // A new view is inflated on every call; nothing is recycled.
        View view = LayoutInflater.from(context).inflate(R.layout.item_tag_hotsearch,null);
        TextView tagText = (TextView) view.findViewById(R.id.tag);
        tagText.setText(tags[position]);
        return view;
    }

    public void setTags(String[] tags) {
        // A null array is ignored. Nothing here triggers a redraw, so new tags appear only when
        // the layout asks for views again.
        if(tags != null)this.tags = tags.clone();
    }
}
