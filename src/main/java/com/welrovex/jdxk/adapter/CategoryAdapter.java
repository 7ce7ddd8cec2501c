/*
 * Feeds a list widget with one row per Category: each row shows the category name and a TagView of
 * its children, filled by a RecommendTagAdapter. Rows are recycled through a view holder stored in
 * the view's tag. The holder's single tag listener reads whatever category was last bound to that
 * holder, so taps always follow the row's current data. A tap logs an analytics event, opens
 * CategoryCourseActivity for the parent or one child, and records that choice in CategoryCache's
 * recent list.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.manager.CategoryCache;
import com.welrovex.jdxk.widget.tagview.TagView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned copy of the rows; it starts empty and is only replaced through setCategories, so it is
     * never null.
     */
    private ArrayList<Category> categories;

    public CategoryAdapter(Context context){
        this.context = context;
        categories = new ArrayList<Category>();
    }

    @Override
    public int getCount() {
        return categories.size();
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
        CategoryViewHolder categoryViewHolder = null;
        // A fresh row gets its holder, tag adapter and click listener once; recycled rows reuse
        // all three and only rebind data below.
        if(convertView == null){
            categoryViewHolder = new CategoryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recommend_category, null);
            categoryViewHolder.titleView = (TextView) convertView.findViewById(R.id.text_title);
            categoryViewHolder.tagView = (TagView) convertView.findViewById(R.id.tagview);
            categoryViewHolder.tagAdapter = new RecommendTagAdapter(context);
            categoryViewHolder.tagView.setAdapter(categoryViewHolder.tagAdapter);
            categoryViewHolder.tagView.setOnTagClickListener(categoryViewHolder.tagClickListener);

            convertView.setTag(categoryViewHolder);
        }else{
            categoryViewHolder = (CategoryViewHolder)convertView.getTag();
        }
        Category category = categories.get(position);
        // Must be set before any tap, because the listener reads holder.category at click time
        // rather than capturing it here.
        categoryViewHolder.category = category;
        categoryViewHolder.titleView.setText(category.name);
        categoryViewHolder.tagAdapter.setCategories(category.children, category);
        // The adapter is attached again after its data changes; this class has no other step that
        // pushes the new tags to the TagView.
        categoryViewHolder.tagView.setAdapter(categoryViewHolder.tagAdapter);
        return convertView;
    }

    private class CategoryViewHolder{
        TextView titleView;
        TagView tagView;
        RecommendTagAdapter tagAdapter;

        Category category;
        TagView.OnTagClickListener tagClickListener = new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position) {
                // position equal to children.length is let through on purpose: for a category with
                // id > 0 the tags run from 0 to length, because tag 0 stands for the parent
                // itself.
                if(category == null || category.children == null || position > category.children.length)
                    return;
                if("最近查看".equals(category.name)){
                    // In the category named by this literal, the tag one past the last child is
                    // ignored, so no event is logged and nothing opens.
                    if(position == category.children.length)//最后一个条目
                        return;
                    HashMap<String, String> keymap = new HashMap<String, String>();
                    keymap.put("tab", "recent");
                    MobclickAgent.onEvent(context, "Home_category", keymap);
                }else{
                    HashMap<String, String> keymap = new HashMap<String, String>();
                    keymap.put("tab", "category");
                    MobclickAgent.onEvent(context, "Home_category", keymap);
                }
                // For id > 0 the first tag is the parent, so indices shift down by one; with 3
                // children, tag 0 becomes -1 (parent) and tag 3 becomes child 2.
                if(category != null && category.id >0 )
                    position = position-1;
                if(position == -1){//分类
                    Intent intent = new Intent(context, CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("name", category.name);
                    context.startActivity(intent);
                    // The opened category is stored as recent, whether it was the parent or a
                    // child (below).
                    CategoryCache.getInstance().addRecent(category);
                }else{//二级分类
                    Intent intent = new Intent(context, CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.children[position].id);
                    intent.putExtra("name",category.children[position].name);
                    intent.putExtra("parentId",category.children[position].parentId);
                    context.startActivity(intent);
                    CategoryCache.getInstance().addRecent(category.children[position]);
                }
            }
        };
    }

	/**
	 * list must be non-null; its contents are copied, and the widget is told to redraw.
	 */
	public void setCategories(ArrayList<Category> list) {
        categories.clear();
        categories.addAll(list);
        notifyDataSetChanged();
	}
}
