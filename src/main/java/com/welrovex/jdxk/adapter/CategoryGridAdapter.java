/*
 * Feeds a grid with at most five category cells, each showing a name and an icon fetched with
 * ImageFetcher3. The constructor and setCategories copy the given list into an ArrayList the
 * adapter owns, so later changes to the caller's list are not seen until setCategories is called
 * again.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;

public class CategoryGridAdapter extends BaseAdapter {

    private ArrayList<Category> categories;
    private Context context;
    private int iconSize;

    public CategoryGridAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = new ArrayList<Category>();
        this.categories.addAll(categories);
        // Element 0 of getScreenSizeFromApp; getView passes a fifth of it (1080 gives 216) to
        // addImageWidthParam, in line with the five-cell cap in getCount.
        iconSize=CommonUtils.getScreenSizeFromApp()[0];
    }
    
    @Override
    public int getCount() {
        // Caps the count at five: 8 categories give 5 cells, 3 give 3.
        return categories.size()<=5?categories.size():5;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.item_gird_category, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        Category category = categories.get(position);
        name.setText(category.name);
        try {
            ImageFetcher3.getInstance().fetchImage(icon, BitmapUtils.addImageWidthParam(category.icon, iconSize/5), 200, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
    
    /**
     * Does not call notifyDataSetChanged, so the caller must do so for the grid to redraw.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
    }

}
