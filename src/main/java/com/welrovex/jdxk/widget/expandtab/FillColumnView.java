/*
 * Presents six fixed sort choices in a list inside the expand tab popup and reports the chosen
 * order and field to a listener. init builds one Category per option with its index as id,
 * inflates the layout, and wires FillExpandAdapter clicks to update the highlighted row and
 * showText. As a ColumnSelector, its showText becomes the tab's starting title. Its empty reset
 * and refresh leave the choice in place across openings.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Category;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FillColumnView extends RelativeLayout implements ColumnSelector {
    private Context context;
    private ListView listView;
    private OnSortSelectListener onSelectListener;
    private FillExpandAdapter adapter;
    private int selectedPosition = 0;
    private List<Category> categories;
    /**
     * Label of the current choice; it starts at the first option.
     */
    private String showText = "默认排序";
    /**
     * The position in this array is both the option id and the case chosen on click.
     */
    private String[] sortOptions = new String[]{"默认排序", "人气最高", "评价最高", "最新发布", "价格最低", "价格最高"};


    public String getShowText() {
        return showText;
    }

    public FillColumnView(Context context) {
        super(context);
        init(context);
    }

    public FillColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FillColumnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        categories = new ArrayList<>();
        for (int i = 0; i < sortOptions.length; i++) {
            Category category = new Category();
            category.name = sortOptions[i];
            category.id = i;
            categories.add(category);
        }
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.view_distance, this, true);

        listView = (ListView) findViewById(R.id.listView);

        adapter = new FillExpandAdapter(context, categories);
        adapter.setSelection(selectedPosition);
        listView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ExpandCategoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // Positions past the list are ignored.
                if (position < categories.size()) {
                    Map<String, String> map = new HashMap<>();
                    // The selection and label update even when no listener is set.
                    selectedPosition = position;
                    showText = sortOptions[selectedPosition];
                    adapter.setSelectionAndNotify(selectedPosition);
                    if (onSelectListener != null) {
                        String order = null;
                        String field = null;
                        // Each position maps to a sort field and direction. For example, position
                        // 4 gives ASC on PRICE and position 5 gives DESC on PRICE.
                        if (position == 1) {
                            order = "DESC";
                            field = "VIEW";
                            map.put("tab", "hot");
                        } else if (position == 2) {
                            order = "DESC";
                            field = "STAR";
                            map.put("tab", "rating");
                        } else if (position == 3) {
                            order = "DESC";
                            field = "TIME";
                            map.put("tab", "new");
                        } else if (position == 4) {
                            order = "ASC";
                            field = "PRICE";
                            map.put("tab", "price_low");
                        } else if (position == 5) {
                            order = "DESC";
                            field = "PRICE";
                            map.put("tab", "price_high");
                        } else if (position == 0) {
                            order = null;
                            field = null;
                            map.put("tab", "default");
                        }
                        // The analytics event is logged only when a listener is present.
                        MobclickAgent.onEvent(context, "Home_sort_filter");
                        onSelectListener.onSortSelected(order, field);
                    }
                }
            }
        });
    }

    public void setOnSelectListener(OnSortSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    @Override
    public void reset() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public String getSelectColumn() {
        return showText;
    }


    public interface OnSortSelectListener {
        void onSortSelected(String order, String field);
    }
}
