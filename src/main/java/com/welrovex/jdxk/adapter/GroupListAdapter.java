/*
 * Adapts a list of groups to rows that show each group's cover, name, creator, category, member
 * count and a status button. The status button takes one of three forms: enter the chat for
 * members or buyers, a disabled "已满员" label when the group is full, or a price or free-join
 * button. That last button logs an analytics event and then opens payment or the join dialog. The
 * adapter keeps its own copy of the groups, which updateGroups replaces and then redraws.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Group> groups;
    private int avatarSize;

    /**
     * The caller's list is copied into a new ArrayList, so later changes to the caller's list are
     * not seen until updateGroups is called.
     */
    public GroupListAdapter(Context context, ArrayList<Group> groups) {
        super();
        this.context = context;
        this.groups = new ArrayList();
        this.groups.addAll(groups);
        // The avatar size is read once in pixels and used both as the URL width parameter and as
        // the fetch size.
        this.avatarSize = (int)context.getResources().getDimension(R.dimen.size_60dip);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GroupListViewHolder holder;
        // A fresh row is inflated and its views are cached in a holder tag; recycled rows reuse
        // that holder.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_group_list, null);
            holder = new GroupListViewHolder();
            holder.avatar = (RoundImageView)view.findViewById(R.id.avatar);
            holder.groupName = (TextView)view.findViewById(R.id.group_name);
            holder.teacherName = (TextView)view.findViewById(R.id.teacher_name);
            holder.categoryName = (TextView)view.findViewById(R.id.category_name);
            holder.groupStatus = (TextView)view.findViewById(R.id.group_status);
            holder.membersCount = (TextView)view.findViewById(R.id.text_members_count);
            view.setTag(holder);
        } else {
            holder = (GroupListViewHolder)view.getTag();
        }
        final Group group = groups.get(i);
        holder.groupName.setText(group.name);
        holder.teacherName.setText(group.creator.name);
        // A new listener is set on each bind so it captures the creator of the group now shown in
        // the recycled row.
        holder.teacherName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toTeacher = new Intent(context, TeacherActivity.class);
                toTeacher.putExtra("teacherId", group.creator.id);
                context.startActivity(toTeacher);
            }
        });
        // A null category clears the text, so a recycled row does not keep the previous group's
        // category.
        if (group.category != null) {
            holder.categoryName.setText(group.category.name);
        } else {
            holder.categoryName.setText("");
        }
        holder.membersCount.setText("成员：" + group.count);
        // A user counts as joined if the group reports a mine value or if a payment is recorded
        // under the key "g_" plus the group id.
        if (group.mine != null || PayManager.getInstance().isPaid("g_" + group.id)) {
            // 进入群组
            holder.groupStatus.setClickable(true);
            // setBackground needs API 16; older devices fall back to setBackgroundDrawable with
            // the same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.groupStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.item_suggest_course_collect_bg));
            } else {
                holder.groupStatus.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_suggest_course_collect_bg));
            }
            holder.groupStatus.setText("进入群组");
            holder.groupStatus.setTextColor(Color.WHITE);
            holder.groupStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupChatActivity.start2(context, "" + group.tid, group);
                }
            });
        } else {
            // Full means count has reached or passed maxCount, for example 50 of 50; the button
            // then gets an empty background, grey text and no clicks.
            if (group.count >= group.maxCount) {
                // 已满员
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.groupStatus.setBackground(new BitmapDrawable());
                } else {
                    holder.groupStatus.setBackgroundDrawable(new BitmapDrawable());
                }
                holder.groupStatus.setText("已满员");
                holder.groupStatus.setTextColor(Color.parseColor("#9b9b9b"));
                holder.groupStatus.setClickable(false);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.groupStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.item_suggest_course_get));
                } else {
                    holder.groupStatus.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_suggest_course_get));
                }
                // The price is divided by 100 before two-decimal formatting, so 1990 is formatted
                // from 19.9.
                if (group.price > 0) {
                    holder.groupStatus.setText("￥" + CommonUtils.formatTwoDecimals(group.price / 100.0));
                } else {
                    holder.groupStatus.setText("免费加入");
                }
                holder.groupStatus.setTextColor(Color.WHITE);
                holder.groupStatus.setClickable(true);
                // Throttling keeps quick repeated taps from opening payment or the join dialog
                // more than once.
                holder.groupStatus.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        HashMap<String, String> params = new HashMap<>();
                        // Only types 0 and 1 add a "type" parameter; any other type logs the event
                        // without one.
                        if (group.type == 0) {
                            params.put("type", "public");
                        }else if (group.type == 1) {
                            params.put("type", "private");
                        }
                        com.umeng.analytics.MobclickAgent.onEvent(context, "Group_join", params);
                        if (group.price > 0) {
                            Intent pay = new Intent(context, PayActivity.class);
                            pay.putExtra("id", group.id);
                            pay.putExtra("type", 3);
                            context.startActivity(pay);
                        } else {
                            // The same "g_" key checked for joined state is stored before the free
                            // join dialog opens.
                            PayManager.getInstance().setPayOrderKey("g_" + group.id);
                            new GroupJoinDialog(context).show(group.id, 3);
                        }
                    }
                });
            }
        }

        try {
            // A missing or failed cover falls back to avatar_default; any exception is swallowed
            // so the row still returns.
            ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(group.cover, avatarSize), avatarSize, R.drawable.avatar_default, false);
        } catch (Exception e) {

        }
        return view;
    }

    /**
     * A null list is ignored; otherwise the contents are replaced in place and the list view is
     * told to redraw.
     */
    public void updateGroups(ArrayList<Group> groups) {
        if (groups != null) {
            this.groups.clear();
            this.groups.addAll(groups);
            notifyDataSetChanged();
        }
    }

    private class GroupListViewHolder{
        RoundImageView avatar;
        TextView groupName;
        TextView teacherName;
        TextView categoryName;
        TextView groupStatus;
        TextView membersCount;
    }

}
