/*
 * Shows a group's members as rows with a round avatar, nickname, total punch count and a selected
 * or unselected icon. The adapter copies the member list it is given, and setMembers swaps in new
 * contents and asks the list to redraw. The selection map is held by reference, so changes the
 * caller makes to it show up the next time a row is bound.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 小组成员adpater2
 */

public class GroupMemberAdapter2 extends BaseAdapter {

    /**
     * Private copy of the caller's list, so the caller's later changes to its own list do not
     * reach the rows until setMembers is called.
     */
    private ArrayList<GroupMember> members;
    private Context context;
    private int avatarSize;
    /**
     * Keyed by userId. Any non-null value, even false, counts as selected, because getView only
     * tests the looked-up value for null.
     */
    private HashMap<Long, Boolean> selectedMap;
    private LoadListener selectListener;

    public GroupMemberAdapter2(Context context, ArrayList<GroupMember> members, HashMap<Long, Boolean> selectedMap, LoadListener selectListener) {
        this.context = context;
        this.members = new ArrayList<>();
        this.members.addAll(members);
        this.selectedMap = selectedMap;
        this.selectListener = selectListener;
        // Pixel size from the dimension resource. It is used both as the width parameter added to
        // the avatar URL and as the fetch size.
        this.avatarSize = (int) context.getResources().getDimension(R.dimen.size_45dip);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        // Views are inflated and looked up only when the list has no recycled row to offer.
        // Otherwise the holder is taken back from the row's tag.
        if (convertView == null) {
            holder = new MemberViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_all_student, null);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.clockCountView = (TextView) convertView.findViewById(R.id.text_clock_count);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.image_select);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        final GroupMember member = members.get(position);
        holder.nameView.setText(member.nickname);
        holder.clockCountView.setText("总共打卡:"+member.punchTotalCount);
        // Both branches set the icon, so a recycled row never keeps the previous member's
        // selection state.
        if (selectedMap.get(member.userId) == null) {
            holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
        } else {
            holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
        }

        // Any exception from building the URL or fetching the image is dropped here, so the row
        // still shows its text fields.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatar,
                    BitmapUtils.addImageWidthParam(member.avatar, avatarSize),avatarSize, 0, false);
        } catch (Exception e) {
        }

        return convertView;
    }

    /**
     * Clears and refills the same list instance, then notifies so the attached list view asks for
     * its rows again.
     */
    public void setMembers(ArrayList<GroupMember> members) {
        this.members.clear();
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    private class MemberViewHolder {
        RoundImageView avatar;
        TextView nameView;
        TextView clockCountView;
        ImageView selectIcon;
    }

}
