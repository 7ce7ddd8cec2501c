/*
 * Lists groups as rows with a round avatar, the group name and the category name. The constructor
 * and setGroups each keep their own copy of the array, so later writes to the caller's array don't
 * show until setGroups is called again. A null array at construction gives an empty list, while
 * setGroups ignores null and keeps the current list. Rows are recycled through a holder stored as
 * the view tag.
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
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.RoundImageView;

public class GroupSelectAdapter extends BaseAdapter {
    private Context context;
    private Group[] groups;
    private int avatarSize;

    public GroupSelectAdapter(Context context, Group[] groupArray) {
        if (groupArray != null) {
            // Array clone is shallow: the array is copied but the Group objects are still shared
            // with the caller.
            groups = groupArray.clone();
        } else {
            groups = new Group[0];
        }
        this.context = context;
        // 60dip in pixels, used both as the width put into the image URL and as the fetch size.
        avatarSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
    }

    @Override
    public int getCount() {
        return groups.length;
    }

    @Override
    public Object getItem(int position) {
        return groups[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not group ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_group_list, null);
            holder = new GroupViewHolder();
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        Group group = groups[position];
        // Any exception while fetching the avatar is printed and swallowed, so the name and
        // category are still bound.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatar,
                    BitmapUtils.addImageWidthParam(group.cover, avatarSize), avatarSize, R.drawable.avatar_default, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.groupName.setText(group.name);
        // For a group without a category, the category text view is cleared.
        if (group.category != null) {
            holder.categoryName.setText(group.category.name);
        } else {
            holder.categoryName.setText("");
        }
        return convertView;
    }

    public void setGroups(Group[] groupArray) {
        // A null array is ignored without a refresh; otherwise the copy replaces the list and the
        // view redraws.
        if (groupArray != null) {
            groups = groupArray.clone();
            notifyDataSetChanged();
        }
    }

    private class GroupViewHolder {
        ImageView avatar;
        TextView groupName;
        TextView categoryName;
    }

}
