/*
 * Backs a grid of picked image paths followed by one trailing "add" cell. It keeps its own copy of
 * the paths, sizes every cell as the same square from the screen width, and loads thumbnails
 * through ImageFetcher3.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;

public class AddImageAdapter extends BaseAdapter {

    private ArrayList<String> images;

    private Context context;

    private int imageSize;

    public AddImageAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        images = new ArrayList<>();
        images.addAll(paths);
        // Four square columns separated by three 15dip gaps: on a 1080px-wide screen where 15dip
        // is 45px, (1080 - 135) / 4 gives 236px per side.
        imageSize = (CommonUtils.getScreenSizeFromApp()[0] - (int) context.getResources().getDimension(R.dimen.size_15dip) * 3) / 4;//只是计算，这样的话就不会动态识别横竖屏了
    }

    @Override
    public int getCount() {
        // One slot past the last path holds the add button, so an empty path list still shows a
        // single cell.
        return images.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add slot has no path behind it and returns an empty string instead of indexing past
        // the list.
        return position == images.size() ? "" : images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View contentView = LayoutInflater.from(context).inflate(R.layout.item_list_add_image, null);

        ImageView imageView = (ImageView) contentView.findViewById(R.id.image);

        contentView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));

        // The position equal to the path count is the add cell, drawn centred from a local
        // drawable rather than fetched.
        if (position == images.size()) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.add_image_icon));
        } else {
            try {
                ImageFetcher3.getInstance().fetchImage(imageView, images.get(position), imageSize, 0, false);
            } catch (Exception e) {
            }
        }

        return contentView;
    }

    /**
     * Refills the adapter's own list in place rather than keeping the caller's list, then asks the
     * grid to redraw.
     */
    public void updateImages(ArrayList<String> paths) {
        images.clear();
        images.addAll(paths);
        notifyDataSetChanged();
    }

}
