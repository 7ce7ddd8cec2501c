/*
 * Lists groups with a status button on each row that depends on whether the user is already in the
 * group. Joined groups open the group chat, and full groups show a label that can't be clicked.
 * Open groups show a price or a free label; clicking it logs an analytics event, then either opens
 * the payment screen or joins at once through a join dialog. Membership is read from the group's
 * mine field or from PayManager's paid record under the key "g_" plus the group id, the same key
 * the free path registers before joining.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 群组列表适配器
 */
public class GroupAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Group> groups;
    private int itemSize;

    /**
     * Copies groupList into the adapter's own list, so the caller's list can change without
     * affecting rows until setGroups is called.
     */
    public GroupAdapter(Context context,ArrayList<Group> groupList) {
        this.context = context;
        this.groups = new ArrayList<>();
        this.groups.addAll(groupList);
        itemSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
    }
    @Override
    public int getCount() {
        return this.groups.size();
    }

    @Override
    public Object getItem(int position) {
        return this.groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupItemHolder holder;
        if (convertView == null) {
            // Inflated against parent with attachToRoot false, so the XML layout params resolve
            // against the list while the list still adds the row itself.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_teacher_group_list, parent, false);
            holder = new GroupItemHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
            holder.status = (TextView) convertView.findViewById(R.id.group_status);
            convertView.setTag(holder);
        } else {
            holder = (GroupItemHolder) convertView.getTag();
        }
        final Group item = this.groups.get(position);
        holder.groupName.setText(item.name);
        if (item.category != null) {
            holder.categoryName.setText(item.category.name);
        } else {
            holder.categoryName.setText("");
        }
        // A row counts as joined when the group's mine field is set or when PayManager has a paid
        // record for "g_" + id.
        boolean isJoined = (item.mine != null || PayManager.getInstance().isPaid("g_" + item.id));
        if (!isJoined) {
            // Every branch below sets the text, the background and clickability, because
            // convertView may come from a row that was in another state. A full group gets an
            // empty drawable, which drops the button background.
            if (item.count >= item.maxCount) {
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.status.setBackground(new BitmapDrawable());
                } else {
                    holder.status.setBackgroundDrawable(new BitmapDrawable());
                }
                holder.status.setText("已满员");
                holder.status.setClickable(false);
            } else {
                holder.status.setClickable(true);
                // price is in hundredths: 1990 becomes 19.9 before formatTwoDecimals, and zero or
                // less shows free.
                if (item.price > 0) {
                    holder.status.setText("￥" + CommonUtils.formatTwoDecimals(((double) item.price / 100)));
                } else {
                    holder.status.setText("免费");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.status.setBackground(ContextCompat.getDrawable(this.context, R.drawable.item_suggest_course_get));
                } else {
                    holder.status.setBackgroundDrawable(ContextCompat.getDrawable(this.context, R.drawable.item_suggest_course_get));
                }
                holder.status.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        //加入群
                        HashMap<String, String> stat5 = new HashMap<>();
                        // Any type other than 0 or 1 sends the event with an empty map.
                        if (item.type == 0) {
                            stat5.put("type", "public");
                        } else if (item.type == 1) {
                            stat5.put("type", "private");
                        }
                        MobclickAgent.onEvent(context, "Group_join", stat5);
                        //付费
                        if (item.price > 0) {
                            // Paid groups go to PayActivity with the group id and type 3, which
                            // marks a group.
                            Intent intent = new Intent(context, PayActivity.class);
                            intent.putExtra("id", item.id);
                            intent.putExtra("type", 3);//3代表群组类型
                            context.startActivity(intent);
                        } else {
                            // The pay order key is set before the dialog joins, using the same
                            // "g_" + id form that isPaid checks above.
                            PayManager.getInstance().setPayOrderKey("g_" + item.id);
                            GroupJoinDialog dialog = new GroupJoinDialog(context);
                            dialog.join(item.id, 3);
                        }
                    }
                });
            }
        } else {
            // Clickability is switched back on because the view may be recycled from a full-group
            // row.
            holder.status.setClickable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.status.setBackground(ContextCompat.getDrawable(this.context, R.drawable.item_suggest_course_collect_bg));
            } else {
                holder.status.setBackgroundDrawable(ContextCompat.getDrawable(this.context, R.drawable.item_suggest_course_collect_bg));
            }
            holder.status.setText("进入群组");
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat is opened with the group's tid as a string, and the whole group is
                    // passed along.
                    GroupChatActivity.start2(context, "" + item.tid, item);
                }
            });
        }
        return convertView;
    }

    /**
     * Null leaves the current rows untouched. Otherwise the list is replaced in place and
     * observers are told to redraw.
     */
    public void setGroups(ArrayList<Group> groups) {
        if (groups == null) {
            return;
        }
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    private class GroupItemHolder {
        TextView groupName, categoryName, status;
    }
}
