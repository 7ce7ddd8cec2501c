/*
 * Feeds an expandable list of member sections, each holding GroupMember children, and supplies the
 * pinned header that HangExpandableListview draws through the HangGroupCallback methods. The
 * adapter keeps its own list of sections: setGroups replaces its contents, setViewMode switches
 * the identity labels, and setMemberTotal computes the count shown on type-2 section headers. Each
 * group header forces its group open as it is drawn. updateHangView repeats the header binding on
 * the pinned view so both show the same title and count.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.live.LiveMembersActivity;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.HangExpandableListview;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMemberAdapter extends BaseExpandableListAdapter implements HangGroupCallback {
    private Context context;
    /**
     * The adapter's own list of sections; the constructor and setGroups copy entries into it, so
     * later edits to the caller's list are not seen here.
     */
    private ArrayList<LiveMembersActivity.GroupSection> groups;
    /**
     * 0 is the default mode, where members show punch totals and teachers are labeled 老师. Any
     * other value blanks the punch total and labels teachers 主讲老师.
     */
    private int viewMode = 0;
    private int screenWidth;
    /**
     * Holds the last child position that setHangOffset reported for each group, keyed by group
     * position.
     */
    private HashMap<Integer, Integer> childPositions;
    private HangExpandableListview expandList;
    private int avatarSize;
    /**
     * The count shown on type-2 headers, set only by setMemberTotal.
     */
    private int totalMemberCount;

    public GroupMemberAdapter(Context context, ArrayList<LiveMembersActivity.GroupSection> lists, HangExpandableListview expandList) {
        this.context = context;
        this.expandList = expandList;
        groups = new ArrayList<LiveMembersActivity.GroupSection>();
        groups.addAll(lists);
        childPositions = new HashMap<Integer, Integer>();
        // Avatar size in pixels from the 45dip dimension, used both as the width parameter on the
        // image URL and as the fetch size.
        avatarSize = (int) this.context.getResources().getDimension(R.dimen.size_45dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
    }

    /**
     * A null list leaves the current sections untouched. Neither this method nor setViewMode calls
     * notifyDataSetChanged, so the caller must refresh the list afterwards.
     */
    public void setGroups(ArrayList<LiveMembersActivity.GroupSection> lists) {
        if (lists != null) {
            groups.clear();
            groups.addAll(lists);
        }
    }

    /**
     * Subtracts the members of the first section from the total, so a count of 50 with 3 members
     * in section 0 makes the headers show 47. It reads section 0, so call it after the sections
     * are set.
     */
    public void setMemberTotal(int count) {
        totalMemberCount = count - getChildrenCount(0);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).members.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Out-of-range positions return -1 instead of throwing. Callers in this class can pass
        // such positions: getHangItemType handles group -1, and setMemberTotal asks for section 0.
        if (groupPosition >= groups.size() || groupPosition < 0) {
            return -1;
        }
        return groups.get(groupPosition).members.size();
    }

    /**
     * There is a single child view type, so any recycled child view can serve any member.
     */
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
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GroupMemberHolder holder;
        // Child rows are recycled through the holder stored as the view's tag.
        if (convertView == null) {
            holder = new GroupMemberHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_group_member, null);
            holder.avatarView = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            holder.identityView = (TextView) convertView.findViewById(R.id.text_identity);
            convertView.setTag(holder);
        } else {
            holder = (GroupMemberHolder) convertView.getTag();
        }
        GroupMember member = groups.get(groupPosition).members.get(childPosition);
        holder.nameView.setText(member.nickname);
        // Identity text depends on the member type. Type 2 shows the punch total in mode 0 and
        // nothing otherwise, type 1 is labeled teaching assistant (助教), and type 0 is a teacher
        // whose label depends on viewMode.
        if (member.type == 2) {
            if (viewMode == 0) {
                holder.identityView.setText("总共打卡:" + member.punchTotalCount);
            } else {
                holder.identityView.setText("");
            }
        } else if (member.type == 1) {
            holder.identityView.setText("助教");
        } else if (member.type == 0) {
            if (viewMode == 0) {
                holder.identityView.setText("老师");
            } else {
                holder.identityView.setText("主讲老师");
            }
        }
        // Any exception from image loading is ignored, so the row is still returned.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(member.avatar, avatarSize), avatarSize, 0, false);
        } catch (Exception e) {
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHeaderHolder holder;
        if (convertView == null) {
            holder = new GroupHeaderHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member_list_group, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.text_group_name);
            holder.countView = (TextView) convertView.findViewById(R.id.text_group_member_count);
            holder.countLayout = (LinearLayout) convertView.findViewById(R.id.layout_member_count);
            convertView.setTag(holder);
        } else {
            holder = (GroupHeaderHolder) convertView.getTag();
        }
        LiveMembersActivity.GroupSection section = groups.get(groupPosition);
        // Expanding each group as its header is drawn keeps every section open, so no members sit
        // behind a collapsed header.
        expandList.expandGroup(groupPosition);
        holder.titleView.setText(section.title);
        // Only type-2 sections show the member-count bar. It is hidden explicitly for other types
        // because header views are recycled.
        if (section.type == 2) {
            holder.countView.setText("全部" + totalMemberCount + "人");
            holder.countLayout.setVisibility(View.VISIBLE);
        } else {
            holder.countLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getHangItemType(int groupPosition, int childPosition) {
        // Tells the hanging list how to treat a position: 2 for a group's last child, which is
        // checked first, 0 for group position -1, and 1 for everything else.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            return 2;
        } else if (groupPosition == -1) {
            return 0;
        }
        return 1;
    }

    @Override
    public void updateHangView(View v, int groupPosition, int childPosition, int alpha) {
        ((TextView) v.findViewById(R.id.text_group_name)).setText(groups.get(groupPosition).title);
        // Mirrors the binding in getGroupView on the pinned header view, so the pinned header
        // matches the section scrolled beneath it.
        if (groups.get(groupPosition).type == 2) {
            v.findViewById(R.id.layout_member_count).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.text_group_member_count)).setText("全部" + totalMemberCount + "人");
        } else {
            v.findViewById(R.id.layout_member_count).setVisibility(View.GONE);
        }
    }

    @Override
    public void setHangOffset(int groupPosition, int childPosition, float offset) {
        // Only the child position is recorded; the offset is not used here.
        childPositions.put(groupPosition, childPosition);
    }

    @Override
    public int getHangGroupType(int groupPosition) {
        // Every group uses the same pinned-header type.
        return 0;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    private class GroupHeaderHolder {
        TextView titleView;
        TextView countView;
        LinearLayout countLayout;
    }

    private class GroupMemberHolder {
        RoundImageView avatarView;
        TextView nameView;
        TextView identityView;
    }
}
