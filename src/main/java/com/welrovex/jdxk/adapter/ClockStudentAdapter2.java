/*
 * Renders groups of student clock-in records as an expandable list. Each group header shows a
 * count, a head count and a select-all toggle, and each child row lays out up to four students
 * side by side like a grid. Group data is copied into the adapter's own list, while the selection
 * map stays the caller's object, keyed by userId and changed in place. Cell taps, the header
 * toggle and the hanging-header offset callback all change that map, then call the optional
 * LoadListener's onLoad and notifyDataSetChanged so icons and headers redraw from it. Headers
 * expand their group each time they are bound, and the HangGroupCallback methods keep the floating
 * header in step with the same data.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.ClockInfo;
import com.welrovex.jdxk.fragment.SelectPunchStudentFragment.ClockGroup;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.HangExpandableListview;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 类似Gridview的expandable adapter,方便悬浮等操作
 *
 */
public class ClockStudentAdapter2 extends BaseExpandableListAdapter implements HangGroupCallback {

    private Context                             context;
    /**
     * Adapter-owned copy of the groups; each ClockGroup's groups field is a list of rows, and each
     * row is a list of ClockInfo of which only the first four entries are drawn in one child view.
     */
    private ArrayList<ClockGroup>               groups;
    /**
     * The caller's map, stored by reference and not copied, so changes made here are visible to
     * the caller: a non-null value under a userId means that student is selected, and removing the
     * key unselects them.
     */
    private HashMap<Long, ClockInfo>            selectedClocks;
    /**
     * Side of each square cell, a quarter of the screen width; for example, a 1080-pixel-wide
     * screen gives 270-pixel cells and 135-pixel avatars.
     */
    private int                                 cellSize;
    private int                                 defaultSize;

    /**
     * May be null, in which case selection changes skip the onLoad callback.
     */
    private LoadListener                        listener;
    /**
     * Used only to force each group open as its header is bound.
     */
    private HangExpandableListview              listView;
    /**
     * Together with screenWidth, sets the offset threshold checked in setHangOffset.
     */
    private int                                 groupHeight;
    private int                                 screenWidth;

    public ClockStudentAdapter2(Context context, ArrayList<ClockGroup> groups, HangExpandableListview listView, HashMap<Long, ClockInfo> selectedClocks,
            LoadListener listener) {
        this.context = context;
        this.listView = listView;
        // Copies the caller's list so that later setGroups calls replace this adapter's contents
        // without touching the caller's list.
        this.groups = new ArrayList<ClockGroup>();
        this.groups.addAll(groups);
        this.selectedClocks = selectedClocks;
        this.listener = listener;
        defaultSize = (int) context.getResources().getDimension(R.dimen.size_75dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        groupHeight = (int) context.getResources().getDimension(R.dimen.size_80dip);
        cellSize = CommonUtils.getScreenSizeFromApp()[0] / 4;
    }

    /**
     * Replaces the contents of the adapter's own list in place, and a null argument keeps the
     * current groups; nothing here triggers a redraw.
     */
    public void setGroups(ArrayList<ClockGroup> newGroups) {
        if (newGroups != null) {
            groups.clear();
            groups.addAll(newGroups);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).groups.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns -1 rather than throwing for an out-of-range position, which getHangItemType
        // relies on when it is given groupPosition -1.
        return groupPosition < groups.size() && groupPosition >= 0 ? groups.get(groupPosition).groups.size() : -1;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildTypeCount() {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ClockStudentHolder holder;
        // A view is reused only when it carries a ClockStudentHolder tag; otherwise a new row is
        // inflated and sized once.
        if (convertView != null && null != convertView.getTag()) {
            holder = (ClockStudentHolder) convertView.getTag();
        } else {
            holder = new ClockStudentHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_clock_student, null);
            // Cells are cellSize square with half-size avatars, so four cells fill the screen
            // width; these params are set only at inflation time.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellSize, cellSize);
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(cellSize / 2, cellSize / 2);
            holder.slot1Avatar = (RoundImageView) convertView.findViewById(R.id.avatar1);
            holder.slot1Layout = (FrameLayout) convertView.findViewById(R.id.layout1);
            holder.slot1Name = (TextView) convertView.findViewById(R.id.name1);
            holder.slot1Select = (ImageView) convertView.findViewById(R.id.image_select1);
            holder.slot1Layout.setLayoutParams(layoutParams);
            holder.slot1Avatar.setLayoutParams(imageLayoutParams);

            holder.slot2Avatar = (RoundImageView) convertView.findViewById(R.id.avatar2);
            holder.slot2Layout = (FrameLayout) convertView.findViewById(R.id.layout2);
            holder.slot2Name = (TextView) convertView.findViewById(R.id.name2);
            holder.slot2Select = (ImageView) convertView.findViewById(R.id.image_select2);
            holder.slot2Layout.setLayoutParams(layoutParams);
            holder.slot2Avatar.setLayoutParams(imageLayoutParams);

            holder.slot3Avatar = (RoundImageView) convertView.findViewById(R.id.avatar3);
            holder.slot3Layout = (FrameLayout) convertView.findViewById(R.id.layout3);
            holder.slot3Name = (TextView) convertView.findViewById(R.id.name3);
            holder.slot3Select = (ImageView) convertView.findViewById(R.id.image_select3);
            holder.slot3Layout.setLayoutParams(layoutParams);
            holder.slot3Avatar.setLayoutParams(imageLayoutParams);

            holder.slot4Avatar = (RoundImageView) convertView.findViewById(R.id.avatar4);
            holder.slot4Layout = (FrameLayout) convertView.findViewById(R.id.layout4);
            holder.slot4Name = (TextView) convertView.findViewById(R.id.name4);
            holder.slot4Select = (ImageView) convertView.findViewById(R.id.image_select4);
            holder.slot4Layout.setLayoutParams(layoutParams);
            holder.slot4Avatar.setLayoutParams(imageLayoutParams);
            convertView.setTag(holder);
        }

        // The row list may be shorter than four or hold nulls, and each slot below checks both
        // conditions before binding.
        ArrayList<ClockInfo> members = groups.get(groupPosition).groups.get(childPosition);

        // Slot 1 binds members.get(0); slots 2 to 4 repeat the same steps for indexes 1 to 3.
        if (members.size() >= 1 && members.get(0) != null) {
            final ClockInfo info = members.get(0);
            holder.slot1Layout.setVisibility(View.VISIBLE);
            holder.slot1Name.setText(info.nickname);
            // Selection is looked up by userId, so the same student appearing in two rows shows
            // the same state in both.
            if (selectedClocks.get(info.userId) != null) {
                holder.slot1Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.slot1Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }
            // A failed avatar fetch is ignored, leaving the image as it was, and the rest of the
            // row still binds.
            try {
                ImageFetcher3.getInstance().fetchImage(holder.slot1Avatar, BitmapUtils.addImageWidthParam(info.avatar, cellSize / 2), cellSize / 2, 0, false);
            } catch (Exception e) {
            }

            // A new listener is set on each bind, replacing the one from any earlier record in a
            // reused view, so a tap always toggles the student now shown.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedClocks.get(info.userId) != null) {
                        selectedClocks.remove(info.userId);
                    } else {
                        selectedClocks.put(info.userId, info);
                    }
                    if (ClockStudentAdapter2.this.listener != null) {
                        ClockStudentAdapter2.this.listener.onLoad();
                    }
                    notifyDataSetChanged();
                }

            };
            holder.slot1Avatar.setOnClickListener(listener);
            holder.slot1Select.setOnClickListener(listener);
        } else {
            // INVISIBLE rather than GONE keeps the empty cell's space, so a short last row, for
            // example one of two students, stays aligned to the same four columns.
            holder.slot1Layout.setVisibility(View.INVISIBLE);
        }

        // Second cell, same steps as slot 1 using members.get(1).
        if (members.size() >= 2 && members.get(1) != null) {
            final ClockInfo info = members.get(1);
            holder.slot2Layout.setVisibility(View.VISIBLE);
            holder.slot2Name.setText(info.nickname);
            if (selectedClocks.get(info.userId) != null) {
                holder.slot2Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.slot2Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.slot2Avatar, BitmapUtils.addImageWidthParam(info.avatar, cellSize / 2), cellSize / 2, 0, false);
            } catch (Exception e) {
            }

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedClocks.get(info.userId) != null) {
                        selectedClocks.remove(info.userId);
                    } else {
                        selectedClocks.put(info.userId, info);
                    }
                    if (ClockStudentAdapter2.this.listener != null) {
                        ClockStudentAdapter2.this.listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };
            holder.slot2Avatar.setOnClickListener(listener);
            holder.slot2Select.setOnClickListener(listener);
        } else {
            holder.slot2Layout.setVisibility(View.INVISIBLE);
        }

        // Third cell, same steps as slot 1 using members.get(2).
        if (members.size() >= 3 && members.get(2) != null) {
            final ClockInfo info = members.get(2);
            holder.slot3Layout.setVisibility(View.VISIBLE);
            holder.slot3Name.setText(info.nickname);
            if (selectedClocks.get(info.userId) != null) {
                holder.slot3Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.slot3Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.slot3Avatar, BitmapUtils.addImageWidthParam(info.avatar, cellSize / 2), cellSize / 2, 0, false);
            } catch (Exception e) {
            }

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedClocks.get(info.userId) != null) {
                        selectedClocks.remove(info.userId);
                    } else {
                        selectedClocks.put(info.userId, info);
                    }
                    if (ClockStudentAdapter2.this.listener != null) {
                        ClockStudentAdapter2.this.listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };
            holder.slot3Avatar.setOnClickListener(listener);
            holder.slot3Select.setOnClickListener(listener);
        } else {
            holder.slot3Layout.setVisibility(View.INVISIBLE);
        }

        // Fourth cell, same steps as slot 1 using members.get(3).
        if (members.size() >= 4 && members.get(3) != null) {
            final ClockInfo info = members.get(3);
            holder.slot4Layout.setVisibility(View.VISIBLE);
            holder.slot4Name.setText(info.nickname);
            if (selectedClocks.get(info.userId) != null) {
                holder.slot4Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.slot4Select.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.slot4Avatar, BitmapUtils.addImageWidthParam(info.avatar, cellSize / 2), cellSize / 2, 0, false);
            } catch (Exception e) {
            }

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedClocks.get(info.userId) != null) {
                        selectedClocks.remove(info.userId);
                    } else {
                        selectedClocks.put(info.userId, info);
                    }
                    if (ClockStudentAdapter2.this.listener != null) {
                        ClockStudentAdapter2.this.listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };
            holder.slot4Avatar.setOnClickListener(listener);
            holder.slot4Select.setOnClickListener(listener);
        } else {
            holder.slot4Layout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ClockGroupHolder holder;
        if (convertView == null) {
            holder = new ClockGroupHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_clock_student_group, null);
            holder.countText = (TextView) convertView.findViewById(R.id.text_clock_count);
            holder.numText = (TextView) convertView.findViewById(R.id.text_clock_num);
            holder.selectAllText = (TextView) convertView.findViewById(R.id.text_select_all);
            convertView.setTag(holder);
        } else {
            holder = (ClockGroupHolder) convertView.getTag();
        }
        // Expanding on every bind keeps every group open, so child rows are always laid out under
        // their header.
        listView.expandGroup(groupPosition);
        ClockGroup group = groups.get(groupPosition);
        holder.countText.setText("打卡" + group.continuousCount + "次");
        holder.numText.setText("(" + group.getCount() + "人)");

        // A fresh listener is set each time, capturing this groupPosition and the opposite of the
        // current state; a tap then calls setGroupSelected, which redraws and flips the label.
        if (isGroupAllSelected(groupPosition)) {
            holder.selectAllText.setText("取消全选");
            holder.selectAllText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    setGroupSelected(false, groupPosition);
                }
            });
        } else {
            holder.selectAllText.setText("全选本组");
            holder.selectAllText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    setGroupSelected(true, groupPosition);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getHangItemType(int groupPosition, int childPosition) {
        return childPosition == getChildrenCount(groupPosition) - 1 ? 2 : (groupPosition == -1 ? 0 : 1);
    }

    @Override
    public int getHangGroupType(int groupPosition) {
        return 0;
    }

    @Override
    public void updateHangView(View headerView, int groupPosition, int childPosition, int alpha) {
        ((TextView) headerView.findViewById(R.id.text_clock_count)).setText("打卡" + groups.get(groupPosition).continuousCount + "次");
        ((TextView) headerView.findViewById(R.id.text_clock_num)).setText("(" + groups.get(groupPosition).getCount() + "人)");

        if (isGroupAllSelected(groupPosition)) {
            ((TextView) headerView.findViewById(R.id.text_select_all)).setText("取消全选");
        } else {
            ((TextView) headerView.findViewById(R.id.text_select_all)).setText("全选本组");
        }
    }

    @Override
    public void setHangOffset(int groupPosition, int childPosition, float alpha) {
        if (alpha > (screenWidth - groupHeight)) {
            setGroupSelected(!isGroupAllSelected(groupPosition), groupPosition);
        }
    }

    /**
     * Adds or removes every member of every row in the group, keyed by userId, then redraws and
     * notifies the listener.
     */
    private void setGroupSelected(boolean isSelected, int position) {
        if (isSelected) {
            for (ArrayList<ClockInfo> groupMembers : groups.get(position).groups) {
                for (ClockInfo member : groupMembers) {
                    selectedClocks.put(member.userId, member);
                }
            }
        } else {
            for (ArrayList<ClockInfo> groupMembers : groups.get(position).groups) {
                for (ClockInfo member : groupMembers) {
                    selectedClocks.remove(member.userId);
                }
            }
        }
        notifyDataSetChanged();

        if (listener != null) {
            listener.onLoad();
        }
    }

    /**
     * Returns false at the first member missing from the map; a group with no members returns
     * true.
     */
    private boolean isGroupAllSelected(int position) {

        for (ArrayList<ClockInfo> groupMembers : groups.get(position).groups) {
            for (ClockInfo member : groupMembers) {
                if (selectedClocks.get(member.userId) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Holds the four cells' views, matched by index to members 0 to 3 of the row.
     */
    private class ClockStudentHolder {

        RoundImageView  slot1Avatar, slot2Avatar, slot3Avatar, slot4Avatar;
        TextView        slot1Name, slot2Name, slot3Name, slot4Name;
        FrameLayout     slot1Layout, slot2Layout, slot3Layout, slot4Layout;
        ImageView       slot1Select, slot2Select, slot3Select, slot4Select;

    }

    /**
     * Views of one group header, filled by getGroupView.
     */
    private class ClockGroupHolder {

        TextView    countText;
        TextView    numText;
        TextView    selectAllText;

    }
}
