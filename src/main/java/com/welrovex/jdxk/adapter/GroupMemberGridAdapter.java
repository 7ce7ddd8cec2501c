/*
 * Shows at most four group members in a grid, each as a square avatar with a nickname. The avatar
 * side is worked out once from the screen width, so that four items plus the outer margins and the
 * three gaps fill one row. Members are copied into the adapter's own list; replaceMembers swaps
 * them and redraws.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;

/**
 * 群成员ADAPTER
 */
public class GroupMemberGridAdapter extends BaseAdapter {
    private ArrayList<GroupMember>mMembers;
    private Context                 context;
    private int                     itemSize;

    public GroupMemberGridAdapter(Context context, ArrayList<GroupMember> members) {
        this.context = context;
        mMembers = new ArrayList<GroupMember>();
        mMembers.addAll(members);

        int screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        // The cast applies to the whole bracket before the integer division. For example, width
        // 1080 with margin 30 and padding 20 gives (1080 - 60 - 60) / 4 = 240 pixels.
        itemSize = (int) (screenWidth - 2 * context.getResources().getDimension(R.dimen.group_member_grid_margin) - 3 * context.getResources().getDimension(R.dimen.group_member_grid_padding)) / 4;
    }

    @Override
    public int getCount() {
        // at most four members are shown
        return mMembers.size() <= 4 ? mMembers.size() : 4;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the GroupMember at it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GroupMember item = mMembers.get(position);
        // A new view is inflated on every call and convertView is ignored, so no row is recycled.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member, null);
        RoundImageView avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(item.nickname);

        avatar.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        try {
            // Fetch errors are swallowed, and the avatar is sized and requested at the same
            // itemSize.
            ImageFetcher3.getInstance().fetchImage(avatar, BitmapUtils.addImageWidthParam(item.avatar, itemSize), itemSize, 0, false);
        } catch (Exception e) {
        }
        return convertView;
    }

    /**
     * Refills the adapter's own list rather than keeping the caller's, and redraws; the four-item
     * cap in getCount still applies.
     */
    public void replaceMembers(ArrayList<GroupMember> members){
        mMembers.clear();
        mMembers.addAll(members);
        notifyDataSetChanged();
    }
}
