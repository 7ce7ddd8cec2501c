/*
 * Shows students grouped by punch count in an expandable list where each child row holds up to
 * four students side by side, and lets the user select them one at a time or a whole group at
 * once. Selection lives in the selectedIds map supplied by the caller and is edited in place;
 * after each change the adapter redraws and calls the LoadListener so the owner can react. Every
 * group is expanded each time its header is bound. As a HangGroupCallback it also fills the pinned
 * group header that HangExpandableListview keeps, and it treats a long horizontal drag on that
 * header as a select-all toggle.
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

public class ClockStudentAdapter extends BaseExpandableListAdapter implements HangGroupCallback {

    /**
     * The adapter's own copy of the groups: each ClockGroup's groups field is a list of rows, each
     * row a list of ClockInfo, of which only the first four are drawn.
     */
    private ArrayList<ClockGroup> groups;

    private Context context;

    /**
     * Kept so getGroupView can expand each group as it is bound.
     */
    private HangExpandableListview listView;

    /**
     * Shared with the caller: a userId maps to true when selected, and deselected ids are removed
     * rather than set to false, so every lookup null-checks.
     */
    private HashMap<Long, Boolean> selectedIds;

    private int screenWidth;

    /**
     * A drag offset greater than screenWidth minus this value counts as a full swipe in
     * setHangOffset.
     */
    private int swipeThreshold;

    /**
     * May be null; it is called after every selection change.
     */
    private LoadListener listener;

    private int avatarSize;

    /**
     * One cell is a quarter of the screen width, so four cells fill a row and avatars use half a
     * cell: on a 1080px screen that is 270px cells with 135px avatars.
     */
    private int itemSize;

    public ClockStudentAdapter(Context context, ArrayList<ClockGroup> mGroups, HangExpandableListview listView, HashMap<Long, Boolean> selectedIds, LoadListener listener) {
        this.context = context;
        this.listView = listView;
        this.groups = new ArrayList<ClockGroup>();
        this.groups.addAll(mGroups);
        this.selectedIds = selectedIds;
        this.listener = listener;
        avatarSize = (int) context.getResources().getDimension(R.dimen.size_75dip);

        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        swipeThreshold = (int) context.getResources().getDimension(R.dimen.size_80dip);
        itemSize = CommonUtils.getScreenSizeFromApp()[0] / 4;
    }

    /**
     * A null list keeps the current groups; nothing is redrawn here, so the caller must call
     * notifyDataSetChanged.
     */
    public void setGroups(ArrayList<ClockGroup> mGroups) {
        if (mGroups != null) {
            groups.clear();
            groups.addAll(mGroups);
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
        // An out-of-range position reports -1 instead of throwing, and getHangItemType compares
        // against this count.
        if (groupPosition < groups.size() && groupPosition >= 0) {
            return groups.get(groupPosition).groups.size();
        } else {
            return -1;
        }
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

    /**
     * Four cells, each with an avatar, name, check mark and frame; the suffix 1 to 4 matches row
     * entries 0 to 3 from left to right.
     */
    private class ClockItemHolder {

        RoundImageView avatar1;

        TextView name1;

        ImageView check1;

        FrameLayout frame1;

        RoundImageView avatar2;

        TextView name2;

        ImageView check2;

        FrameLayout frame2;

        RoundImageView avatar3;

        TextView name3;

        ImageView check3;

        FrameLayout frame3;

        RoundImageView avatar4;

        TextView name4;

        ImageView check4;

        FrameLayout frame4;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ClockItemHolder holder;
        // Layout params are set only when a row is inflated, since itemSize is fixed after
        // construction.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ClockItemHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_clock_student, null);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
            final LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(itemSize / 2, itemSize / 2);

            holder.avatar1 = (RoundImageView) convertView.findViewById(R.id.avatar1);
            holder.frame1 = (FrameLayout) convertView.findViewById(R.id.layout1);
            holder.name1 = (TextView) convertView.findViewById(R.id.name1);
            holder.check1 = (ImageView) convertView.findViewById(R.id.image_select1);

            holder.frame1.setLayoutParams(lp);
            holder.avatar1.setLayoutParams(imageLp);

            holder.avatar2 = (RoundImageView) convertView.findViewById(R.id.avatar2);
            holder.frame2 = (FrameLayout) convertView.findViewById(R.id.layout2);
            holder.name2 = (TextView) convertView.findViewById(R.id.name2);
            holder.check2 = (ImageView) convertView.findViewById(R.id.image_select2);

            holder.frame2.setLayoutParams(lp);
            holder.avatar2.setLayoutParams(imageLp);

            holder.avatar3 = (RoundImageView) convertView.findViewById(R.id.avatar3);
            holder.frame3 = (FrameLayout) convertView.findViewById(R.id.layout3);
            holder.name3 = (TextView) convertView.findViewById(R.id.name3);
            holder.check3 = (ImageView) convertView.findViewById(R.id.image_select3);

            holder.frame3.setLayoutParams(lp);
            holder.avatar3.setLayoutParams(imageLp);

            holder.avatar4 = (RoundImageView) convertView.findViewById(R.id.avatar4);
            holder.frame4 = (FrameLayout) convertView.findViewById(R.id.layout4);
            holder.name4 = (TextView) convertView.findViewById(R.id.name4);
            holder.check4 = (ImageView) convertView.findViewById(R.id.image_select4);

            holder.frame4.setLayoutParams(lp);
            holder.avatar4.setLayoutParams(imageLp);

            convertView.setTag(holder);
        } else {
            holder = (ClockItemHolder) convertView.getTag();
        }

        // The list of students shown across this row, read fresh on each bind so recycled views
        // show current data.
        ArrayList<ClockInfo> clocks = groups.get(groupPosition).groups.get(childPosition);

        // A slot is filled only when the row has that many entries and the entry is non-null;
        // otherwise INVISIBLE keeps its width, so the cells that remain stay in their columns.
        if (clocks.size() >= 1 && clocks.get(0) != null) {

            final ClockInfo clock = clocks.get(0);

            holder.frame1.setVisibility(View.VISIBLE);

            holder.name1.setText(clock.nickname);

            // The check mark is redrawn from the shared map on every bind, so a recycled cell
            // never keeps another student's state.
            if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                holder.check1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.check1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }

            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatar1, BitmapUtils.addImageWidthParam(clock.avatar, itemSize / 2), itemSize / 2, 0, false);
            } catch (Exception e) {
            }

            // A new listener on each bind captures this slot's current student. A click removes
            // the id when selected or stores true otherwise, calls the listener, then redraws so
            // the check marks and the group's select-all label update.
            View.OnClickListener imageClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                        selectedIds.remove(clock.userId);
                    } else {
                        selectedIds.put(clock.userId, true);
                    }
                    if (listener != null) {
                        listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };

            holder.avatar1.setOnClickListener(imageClick);
            holder.check1.setOnClickListener(imageClick);
        } else {
            holder.frame1.setVisibility(View.INVISIBLE);
        }

        // The second slot follows the same rules using row entry 1.
        if (clocks.size() >= 2 && clocks.get(1) != null) {

            final ClockInfo clock = clocks.get(1);

            holder.frame2.setVisibility(View.VISIBLE);

            holder.name2.setText(clock.nickname);

            if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                holder.check2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.check2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }

            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatar2, BitmapUtils.addImageWidthParam(clock.avatar, itemSize / 2), itemSize / 2, 0, false);
            } catch (Exception e) {
            }

            View.OnClickListener imageClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                        selectedIds.remove(clock.userId);
                    } else {
                        selectedIds.put(clock.userId, true);
                    }
                    if (listener != null) {
                        listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };

            holder.avatar2.setOnClickListener(imageClick);
            holder.check2.setOnClickListener(imageClick);

        } else {
            holder.frame2.setVisibility(View.INVISIBLE);
        }

        // The third slot follows the same rules using row entry 2.
        if (clocks.size() >= 3 && clocks.get(2) != null) {

            final ClockInfo clock = clocks.get(2);

            holder.frame3.setVisibility(View.VISIBLE);

            holder.name3.setText(clock.nickname);

            if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                holder.check3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.check3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }

            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatar3, BitmapUtils.addImageWidthParam(clock.avatar, itemSize / 2), itemSize / 2, 0, false);
            } catch (Exception e) {
            }

            View.OnClickListener imageClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                        selectedIds.remove(clock.userId);
                    } else {
                        selectedIds.put(clock.userId, true);
                    }
                    if (listener != null) {
                        listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };
            holder.avatar3.setOnClickListener(imageClick);
            holder.check3.setOnClickListener(imageClick);

        } else {
            holder.frame3.setVisibility(View.INVISIBLE);
        }

        // The fourth slot follows the same rules using row entry 3.
        if (clocks.size() >= 4 && clocks.get(3) != null) {

            final ClockInfo clock = clocks.get(3);

            holder.frame4.setVisibility(View.VISIBLE);

            holder.name4.setText(clock.nickname);

            if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                holder.check4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            } else {
                holder.check4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            }

            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatar4, BitmapUtils.addImageWidthParam(clock.avatar, itemSize / 2), itemSize / 2, 0, false);
            } catch (Exception e) {
            }

            View.OnClickListener imageClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedIds.get(clock.userId) != null && selectedIds.get(clock.userId)) {
                        selectedIds.remove(clock.userId);
                    } else {
                        selectedIds.put(clock.userId, true);
                    }
                    if (listener != null) {
                        listener.onLoad();
                    }
                    notifyDataSetChanged();
                }
            };
            holder.avatar4.setOnClickListener(imageClick);
            holder.check4.setOnClickListener(imageClick);

        } else {
            holder.frame4.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ClockGroupHolder holder;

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

        // expand group
        listView.expandGroup(groupPosition);

        // With continuousCount 3 and getCount 12 the header reads 打卡3次 followed by (12人).
        ClockGroup mClockGroup = groups.get(groupPosition);

        holder.countText.setText("打卡" + mClockGroup.continuousCount + "次");
        holder.numText.setText("(" + mClockGroup.getCount() + "人)");

        // Label and action are chosen together: when every student is selected the header offers
        // to deselect the group, otherwise to select all of it. A group with no students counts as
        // fully selected.
        if (isGroupAllSelected(groupPosition)) {
            holder.selectAllText.setText("取消全选");
            holder.selectAllText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setGroupSelected(false, groupPosition);
                }
            });
        } else {
            holder.selectAllText.setText("全选本组");
            holder.selectAllText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setGroupSelected(true, groupPosition);
                }
            });
        }

        return convertView;
    }

    private class ClockGroupHolder {

        TextView countText;

        TextView numText;

        TextView selectAllText;
    }

    /**
     * Checks the last-child case first: in a group of 3 rows, childPos 2 yields 2. Any other child
     * in a group yields 1, and groupPos -1 yields 0 unless childPos is -2, which matches the -1
     * count minus one.
     */
    @Override
    public int getHangItemType(int groupPos, int childPos) {
        if (childPos == this.getChildrenCount(groupPos) - 1) {
            return 2;
        } else if (groupPos == -1) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Writes the same labels as getGroupView into the pinned header, so that view must contain
     * text_clock_count, text_clock_num and text_select_all.
     */
    @Override
    public void updateHangView(View view, int groupPosition, int childPosition, int alpha) {

        ((TextView) view.findViewById(R.id.text_clock_count)).setText("打卡" + groups.get(groupPosition).continuousCount + "次");
        ((TextView) view.findViewById(R.id.text_clock_num)).setText("(" + groups.get(groupPosition).getCount() + "人)");

        if (isGroupAllSelected(groupPosition)) {
            ((TextView) view.findViewById(R.id.text_select_all)).setText("取消全选");
        } else {
            ((TextView) view.findViewById(R.id.text_select_all)).setText("全选本组");
        }
    }

    /**
     * Toggles the whole group when the drag passes the threshold. With a 1080px screen and a 240px
     * threshold, an offset of 900 toggles and an offset of 800 does not.
     */
    @Override
    public void setHangOffset(int groupPosition, int childPosition, float offset) {
        if (offset > screenWidth - swipeThreshold) {
            setGroupSelected(!isGroupAllSelected(groupPosition), groupPosition);
        }
    }

    @Override
    public int getHangGroupType(int groupPos) {
        return 0;
    }

    /**
     * Selecting stores true for every student in every row of the group and deselecting removes
     * each id; the redraw happens before the listener is called.
     */
    private void setGroupSelected(boolean isSelected, int groupPosition) {
        if (isSelected) {
            for (ArrayList<ClockInfo> is : groups.get(groupPosition).groups) {
                for (ClockInfo info : is) {
                    selectedIds.put(info.userId, true);
                }
            }
        } else {
            for (ArrayList<ClockInfo> is : groups.get(groupPosition).groups) {
                for (ClockInfo info : is) {
                    selectedIds.remove(info.userId);
                }
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onLoad();
        }
    }

    /**
     * Returns false at the first student not mapped to true, and true when all are selected or the
     * group has no students.
     */
    private boolean isGroupAllSelected(int groupPosition) {
        for (ArrayList<ClockInfo> is : groups.get(groupPosition).groups) {
            for (ClockInfo info : is) {
                if (selectedIds.get(info.userId) != null && selectedIds.get(info.userId)) {

                } else {
                    return false;
                }
            }
        }
        return true;
    }
}
