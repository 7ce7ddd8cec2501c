/*
 * Two-list category picker: the first ListView shows top-level categories and the second shows the
 * children of the group last clicked in the first. Clicking a group with no children selects it at
 * level 0 at once. Clicking a group with children only fills the second list, and the choice is
 * made when a child is clicked: child 0 stands for the parent itself (level 0), and any other
 * child is chosen at level 1. firstPosition and secondPosition hold the committed choice, while
 * clickedGroup tracks the group being browsed, so refresh() can return to the committed state.
 * setGroups must run before refresh or selectItems because it creates both adapters.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Category;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class TwoColumnView extends LinearLayout implements ColumnSelector {

    private ListView firstList;
    private ListView secondList;

    private FirstColumnAdapter firstAdapter;
    private SecondColumnAdapter secondAdapter;

    private OnSelectListener selectListener;

    private Context context;

    private Category selectCategory;

    private ArrayList<Category> groups = new ArrayList<>();

    /**
     * Indexes of the committed choice; they change only when a choice is made, not while groups
     * are being browsed.
     */
    private int firstPosition = 0;
    private int secondPosition = 0;

    /**
     * Group whose children are in the second list right now; it can differ from firstPosition
     * while the user browses.
     */
    private int clickedGroup=0;

    private String selectedName = "";
    /**
     * 0 for a top-level choice, 1 for a child; returned by getColumn and passed to onSelect.
     */
    private int level = 0;

    public TwoColumnView(Context context) {
        super(context);
        initView(context);
    }

    public TwoColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this LinearLayout puts the two lists among its children so the findViewById
        // calls below can find them.
        layoutInflater.inflate(R.layout.view_region, this, true);

        firstList = (ListView) findViewById(R.id.listView);
        secondList = (ListView) findViewById(R.id.listView2);
    }

    /**
     * ListView.setSelection scrolls each list to the committed row; the highlight itself comes
     * from the adapters.
     */
    public void restoreSelection() {
        firstList.setSelection(firstPosition);
        secondList.setSelection(secondPosition);
    }

    public void setOnSelectListener(OnSelectListener l) {
        this.selectListener = l;
    }

    @Override
    public void reset() {

    }

    @Override
    public void refresh() {
        // Puts back the committed group, its child list and its child highlight, undoing any
        // browsing done since the last choice.
        clickedGroup = firstPosition;
        firstAdapter.setSelectionAndNotify(firstPosition);
        secondAdapter.replaceItems(groups.get(firstPosition).getChildren());
        secondAdapter.setSelectionAndNotify(secondPosition);
    }

    @Override
    public String getSelectColumn() {
        return selectedName;
    }

    public void setGroups(final ArrayList<Category> categories) {
        // The list is kept by reference, and firstPosition must be a valid index into it, so an
        // empty list fails here.
        this.groups = categories;

        selectedName = categories.get(firstPosition).name;

//      init adpater
        firstAdapter = new FirstColumnAdapter(context,categories);
        firstAdapter.setSelection(firstPosition);
        firstList.setAdapter(firstAdapter);
        firstAdapter.setOnItemClickListener(new ExpandCategoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Each click is logged to analytics before the group is highlighted.
                if (position<categories.size()) {
                    HashMap<String,String> map = new HashMap<>();
                    map.put("tab","main");
                    MobclickAgent.onEvent(context, "Home_category_filter", map);
                    clickedGroup = position;
                    firstAdapter.setSelectionAndNotify(clickedGroup);
                    // A group without children is chosen at once as a level-0 choice and the
                    // second list is emptied.
                    if (categories.get(clickedGroup).getChildren().size() <= 0) {//一级栏目
                        firstPosition = clickedGroup;
                        secondAdapter.replaceItems(null);
                        selectCategory = categories.get(firstPosition);
                        selectedName = selectCategory.name;
                        level = 0;
                        if (selectListener != null) {
                            selectListener.onSelect(categories.get(firstPosition), level);
                        }
                    } else {//二级栏目
                        secondAdapter.replaceItems(categories.get(clickedGroup).getChildren());
                        // The committed child is highlighted again only when the user returns to
                        // the committed group. With firstPosition 2 and secondPosition 3, clicking
                        // group 2 highlights child 3, while clicking group 5 highlights none.
                        secondAdapter.setSelectionAndNotify(clickedGroup == firstPosition ? secondPosition : -1);
                        // No choice is reported here; firstPosition stays unchanged until a child
                        // is clicked.
                        level = 0;
                    }
                }
            }
        });


        // The second list starts with the children of the committed group.
        secondAdapter = new SecondColumnAdapter(context,categories.get(firstPosition).getChildren());
        secondAdapter.setSelection(secondPosition);
        secondList.setAdapter(secondAdapter);
        secondAdapter.setOnItemClickListener(new ExpandCategoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rejects child clicks whose index no longer fits the browsed group's children.
                if (clickedGroup<categories.size() && position<categories.get(clickedGroup).getChildren().size()) {
                    secondAdapter.setSelectionAndNotify(position);
                    secondPosition = position;

                    // Child 0 stands for the whole parent group, so the parent's name is shown and
                    // the event is tagged "main"; other children are tagged "second".
                    if (secondPosition == 0) {
                        selectedName = categories.get(clickedGroup).name;
                        HashMap<String,String> map = new HashMap<>();
                        map.put("tab","main");
                        MobclickAgent.onEvent(context, "Home_category_filter", map);
                    } else {
                        selectedName = categories.get(clickedGroup).getChildren().get(secondPosition).name;
                        HashMap<String,String> map = new HashMap<>();
                        map.put("tab","second");
                        MobclickAgent.onEvent(context, "Home_category_filter", map);
                    }
                    if (secondPosition == 0) {
                        level = 0;
                        selectCategory = categories.get(clickedGroup);
                    } else {
                        level = 1;
                        selectCategory = categories.get(clickedGroup)
                                .getChildren().get(secondPosition);
                    }
                    if (selectListener != null) {
                        selectListener.onSelect(selectCategory, level);
                    }
                    // The browsed group becomes the committed group only once a child is chosen.
                    firstPosition = clickedGroup;
                }
            }
        });

        restoreSelection();
    }

    /**
     * 设置选中项
     *
     * @param position
     * @param secondPos
     */
    public void selectItems(int position, int secondPos) {
        firstPosition = position;
        clickedGroup = position;
        firstAdapter.setSelectionAndNotify(firstPosition);
        selectedName = groups.get(position).name;
        selectCategory = groups.get(position);
        // A group without children is reported at once at level 0.
        if (groups.get(position).getChildren().size() <= 0) {
            level = 0;
            secondAdapter.replaceItems(null);
            if (selectListener != null) {
                selectListener.onSelect(groups.get(position), level);
            }
        } else {
            // 设置二级栏目数据
            secondList.setVisibility(View.VISIBLE);
            secondAdapter.replaceItems(groups.get(position).getChildren());
            if (secondPos > 0 && secondPos < groups.get(position).getChildren().size()) {
                secondAdapter.setSelectionAndNotify(secondPos);
                secondPosition = secondPos;
                level = 1;
                selectedName = groups.get(position).getChildren().get(secondPos).name;
                selectCategory = groups.get(position).getChildren().get(secondPos);
                if (selectListener != null) {
                    selectListener.onSelect(groups.get(position)
                            .getChildren().get(secondPos), level);
                }
            }
        }
    }


    /**
     * Null until a choice is made by a click or selectItems, because setGroups does not set it.
     */
    public Category getSelectCategory() {
        return selectCategory;
    }

    /**
     * Level of the last choice, 0 or 1, matching the column passed to onSelect.
     */
    public int getColumn() {
        return level;
    }

    /**
     * column receives the level value: 0 for a top-level choice and 1 for a child.
     */
    public interface OnSelectListener {
        void onSelect(Category category, int column);
    }
}
