/*
 * Feeds an expandable list of member sections. Each header shows a title, plus a total member
 * count when the section type is 2. Each child shows an avatar, a nickname and a role label. The
 * class also implements HangGroupCallback, so the HangExpandableListview can fill a separate hang
 * view; updateHangView writes the same title and count into it as getGroupView. Drawing a header
 * expands its group. The shown total comes from setTotalMemberCount, which subtracts the first
 * section's size, so it has to be called after the groups it should measure are in place.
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
import com.welrovex.jdxk.activity.group.GroupMembersActivity;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.HangExpandableListview;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学生群成员ListView Adapter
 */
public class GroupMemberListAdapter extends BaseExpandableListAdapter implements HangGroupCallback {
    private ArrayList<GroupMembersActivity.MemberSection> groups;
    private int                                           screenWidth;
    private Context                                       context;
    private HangExpandableListview                        listView;
    /**
     * Filled by setHangOffset and keyed by group position; a later offset for the same group
     * overwrites the earlier one.
     */
    private HashMap<Integer, Integer>                     hangPositions;
    private int                                           childAvatarSize;
    private int                                           totalMemberCount;

    public GroupMemberListAdapter(Context context, ArrayList<GroupMembersActivity.MemberSection> groups, HangExpandableListview listView){
        this.context = context;
        this.listView = listView;
        this.groups = new ArrayList<GroupMembersActivity.MemberSection>();
        this.groups.addAll(groups);
        hangPositions = new HashMap<Integer, Integer>();
        childAvatarSize = (int) context.getResources().getDimension(R.dimen.size_45dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
    }

    /**
     * Doesn't call notifyDataSetChanged, so the list shows the new sections only once a refresh is
     * triggered elsewhere; a null argument is ignored.
     */
    public void replaceGroups(ArrayList<GroupMembersActivity.MemberSection> groups){
        if(groups != null){
            this.groups.clear();
            this.groups.addAll(groups);
        }
    }

    public void setTotalMemberCount(int count){
        // For example, 50 with 3 members in section 0 stores 47. With no groups,
        // getChildrenCount(0) returns -1, so 50 becomes 51.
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
        // Out-of-range positions return -1 instead of throwing; getHangItemType and
        // setTotalMemberCount both depend on this.
        return groupPosition < groups.size() && groupPosition >= 0 ? groups.get(groupPosition).members.size() : -1;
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
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GroupMemberViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new GroupMemberViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_group_member, null);
            viewHolder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.identityText = (TextView) convertView.findViewById(R.id.text_identity);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (GroupMemberViewHolder) convertView.getTag();
        }

        GroupMember member = groups.get(groupPosition).members.get(childPosition);
        viewHolder.nameText.setText(member.nickname);
        // Type 2 shows the member's total punch count, 1 shows the teaching-assistant label and 0
        // the teacher label; any other type leaves whatever text a recycled row already had.
        if(member.type == 2){
            viewHolder.identityText.setText("总共打卡:" + member.punchTotalCount);
        }else if(member.type == 1){
            viewHolder.identityText.setText("助教");
        }else if(member.type == 0){
            viewHolder.identityText.setText("老师");
        }

        try {
            // The avatar is requested at the 45dip size in pixels, and fetch errors are swallowed.
            ImageFetcher3.getInstance().fetchImage(viewHolder.avatar, BitmapUtils.addImageWidthParam(member.avatar, childAvatarSize), childAvatarSize, 0, false);
        } catch (Exception e) {
        }

        return convertView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHeaderViewHolder headerHolder;
        if(convertView == null){
            headerHolder = new GroupHeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member_list_group, null);
            headerHolder.groupNameText = (TextView) convertView.findViewById(R.id.text_group_name);
            headerHolder.memberCountText = (TextView) convertView.findViewById(R.id.text_group_member_count);
            headerHolder.memberCountLayout = (LinearLayout) convertView.findViewById(R.id.layout_member_count);
            convertView.setTag(headerHolder);
        }else{
            headerHolder = (GroupHeaderViewHolder) convertView.getTag();
        }

        GroupMembersActivity.MemberSection section = groups.get(groupPosition);
        // Expands the group every time its header is bound, so every section's members stay
        // visible without a tap.
        listView.expandGroup(groupPosition);

        headerHolder.groupNameText.setText(section.title);
        // Only type 2 sections show the count, and they all show the same totalMemberCount.
        if(section.type == 2){
            headerHolder.memberCountText.setText("全部" + totalMemberCount + "人");
            headerHolder.memberCountLayout.setVisibility(View.VISIBLE);
        }else{
            headerHolder.memberCountLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getHangItemType(int groupPosition, int childPosition) {
        // Returns 2 for the last child of a group (for example child 4 of a 5-member group), 1 for
        // other children, and 0 when the group position is -1 unless the child position is -2.
        if(childPosition == getChildrenCount(groupPosition) - 1){
            return 2;
        } else if(groupPosition == -1){
            return 0;
        }else return 1;
    }

    @Override
    public void updateHangView(View convertView, int groupPosition, int childPosition, int height) {
        // The hang view must carry the same ids as the header layout, because they are looked up
        // on every update.
        TextView groupNameText = (TextView) convertView.findViewById(R.id.text_group_name);
        TextView memberCountText = (TextView) convertView.findViewById(R.id.text_group_member_count);
        // groupPosition has to be a valid index here; groups.get throws otherwise.
        groupNameText.setText(groups.get(groupPosition).title);
        if(groups.get(groupPosition).type == 2){
            convertView.findViewById(R.id.layout_member_count).setVisibility(View.VISIBLE);
            memberCountText.setText("全部" + totalMemberCount + "人");
        }else{
            convertView.findViewById(R.id.layout_member_count).setVisibility(View.GONE);
        }
    }

    @Override
    public void setHangOffset(int groupPosition, int offset, float offsetX) {
        // Only the vertical offset is stored; offsetX is not kept.
        hangPositions.put(groupPosition, offset);
    }

    @Override
    public int getHangGroupType(int groupPosition) {
        // Every group reports type 0.
        return 0;
    }

    /**
     * View cache for member rows, stored in the row's tag.
     */
    private class GroupMemberViewHolder{
        RoundImageView avatar;
        TextView nameText;
        TextView identityText;
    }

    /**
     * View cache for section headers, stored in the header's tag.
     */
    private class GroupHeaderViewHolder{
        TextView groupNameText;
        TextView memberCountText;
        LinearLayout memberCountLayout;
    }
}
