/*
 * Supplies fixed-width category tags for a tag layout, sized to fit three per row. When a category
 * with a positive id is selected, an extra leading tag with fixed text comes before the category
 * tags.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.tagview.TagAdapter;

public class RecommendTagAdapter extends TagAdapter {
    private Context  context;
    private int      tagWidth;
    private Category selectedCategory;
    private Category[] categories;

    public RecommendTagAdapter(Context context) {
        this.context = context;
        this.categories=new Category[0];
        // Screen width minus two 15dip margins and six 5dip gaps, divided by three. At 1080 px
        // wide with 15dip = 45 px and 5dip = 15 px, (1080 - 90 - 90) / 3 = 300 px per tag.
        tagWidth = (CommonUtils.getScreenSizeFromApp()[0]
                - CommonUtils.ceilToInt(context.getResources().getDimension(R.dimen.size_15dip)) * 2
                - CommonUtils.ceilToInt(context.getResources().getDimension(R.dimen.size_5dip)) * 6)
                / 3;
    }

    @Override
    public int getCount() {
        // The extra leading tag is counted only when there are categories and the selected one has
        // a positive id.
        return (categories.length > 0&&selectedCategory!=null&&selectedCategory.id>0) ? categories.length + 1 : categories.length;
    }

    /* 加载item布局的方法 通过getView方法返回要显示的item的View */
    @Override
    public View getView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tag_recommendcategory,
                null);
        TextView tv = (TextView) view.findViewById(R.id.tag);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
        layoutParams.width = tagWidth;
        tv.setLayoutParams(layoutParams);
        tv.setLines(1);
        tv.setMaxLines(1);
        // The same selection test shifts every position down by one. Index 0 becomes -1, the fixed
        // leading tag, and the remaining positions map onto the array.
        if(selectedCategory!=null&&selectedCategory.id>0) {
            position--;
        }
        if(position==-1) {
            tv.setText("全部");
        }else {
            tv.setText(categories[position].name);
        }
        return view;
    }

    public void setCategories(Category[] categories,Category selectedCategory) {
        if(categories!=null) {
            // A null array is ignored entirely, including the new selection. Otherwise the array
            // is cloned, and the adapter is not notified.
            this.categories = categories.clone();
            this.selectedCategory=selectedCategory;
        }
    }
}
