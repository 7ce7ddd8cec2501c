/*
 * Shows a group's tasks as a timeline in which each day is introduced by a date header. setTasks
 * walks the tasks in the order given and marks every index whose calendar day differs from the
 * task before it, and getView shows the header only on those marked rows. A task whose publish
 * time has already passed shows how many people joined. A later task shows an edit button that
 * opens NewTaskActivity on the hosting activity with request code 1002. Headers appear only where
 * neighbouring tasks change day, so the list has to be ordered by time to get one header per day.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.NewTaskActivity;
import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 小组任务列表
 */

public class GroupTaskAdapter extends BaseAdapter {

    private ArrayList<GroupTask> tasks;
    private Activity activity;
    private long groupId;
    /**
     * Maps row index to true for each row that starts a new day. Rows with no entry get no header.
     * It is rebuilt together with tasks in setTasks, so the keys stay lined up with the positions.
     */
    private HashMap<Integer, Boolean> checkedMap;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public GroupTaskAdapter(Activity activity, ArrayList<GroupTask> tasks, long groupId) {
        this.activity = activity;
        this.groupId = groupId;
        this.tasks = new ArrayList<>();
        // Goes through setTasks so checkedMap exists before the first getView. Without it, the
        // checkedMap lookup in getView would throw a NullPointerException.
        setTasks(tasks);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_list_teacher_group_task, null);
            holder = new TaskViewHolder();
            holder.lineGroup = convertView.findViewById(R.id.line_group);
            holder.lineTop = convertView.findViewById(R.id.line_top);
            holder.lineBottom = convertView.findViewById(R.id.line_bottom);
            holder.taskName = (TextView) convertView.findViewById(R.id.text_task_name);
            holder.joinCount = (TextView) convertView.findViewById(R.id.text_task_join_count);
            holder.taskEdit = (TextView) convertView.findViewById(R.id.text_task_edit);
            holder.publishInfo = (TextView) convertView.findViewById(R.id.text_task_publish_info);
            holder.day = (TextView) convertView.findViewById(R.id.text_day);
            holder.pressDeleteDesc = (TextView) convertView.findViewById(R.id.text_press_delete_desc);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }

        // Only the first row shows the press-to-delete hint. Other rows use INVISIBLE rather than
        // GONE, so they keep the hint's space.
        if (position == 0) {
            holder.pressDeleteDesc.setVisibility(View.VISIBLE);
        } else {
            holder.pressDeleteDesc.setVisibility(View.INVISIBLE);
        }

        final GroupTask task = tasks.get(position);
        holder.taskName.setText(task.itemName);

        // Example: for tasks published on days A, A and B, setTasks stores keys 0 and 2, so rows 0
        // and 2 show the date and weekday header and row 1 does not.
        if (checkedMap.get(position) != null && checkedMap.get(position)) {
            holder.lineGroup.setVisibility(View.VISIBLE);
            holder.day.setVisibility(View.VISIBLE);
            holder.day.setText(dateFormat.format(new Date(task.pubTime)) + " " + TimeUtils.getWeekdayName(task.pubTime));
        } else {
            holder.lineGroup.setVisibility(View.GONE);
            holder.day.setVisibility(View.GONE);
        }

        // Compared with the device clock when the row is bound. A task that passes its publish
        // time while on screen changes only when its row is bound again.
        if (System.currentTimeMillis() > task.pubTime) {
            holder.taskEdit.setVisibility(View.GONE);
            holder.joinCount.setVisibility(View.VISIBLE);
            holder.joinCount.setText(task.joinCount + "人参与");
        } else {
            holder.taskEdit.setVisibility(View.VISIBLE);
            holder.joinCount.setVisibility(View.GONE);
            // A new listener is attached on every bind so it captures the task at this position.
            // Recycled rows keep no stale target, because past tasks hide the button.
            holder.taskEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NewTaskActivity.class);
                    intent.putExtra("task", task);
                    intent.putExtra("groupId", groupId);
                    // The result comes back to the hosting activity's onActivityResult with
                    // request code 1002.
                    activity.startActivityForResult(intent, 1002);
                }
            });
        }

        // Only the last row shows the bottom line, and every other row hides it again after
        // recycling.
        if (position == tasks.size() - 1) {
            holder.lineBottom.setVisibility(View.VISIBLE);
        } else {
            holder.lineBottom.setVisibility(View.GONE);
        }

        holder.publishInfo.setText(task.publisherNick+ " " + timeFormat.format(new Date(task.pubTime)) + " 发布");
        return convertView;
    }

    private class TaskViewHolder {
        View lineGroup;
        View lineTop;
        View lineBottom;
        TextView taskName;
        TextView taskEdit;
        TextView publishInfo;
        TextView joinCount;
        TextView day;
        TextView pressDeleteDesc;
    }

    /**
     * Builds the day marks from the incoming list before copying it in. The starting string never
     * equals a formatted day, so index 0 is always marked when the list is not empty, and an empty
     * list gives an empty map.
     */
    private void setTasks(ArrayList<GroupTask> tasks) {
        HashMap<Integer, Boolean> markMap = new HashMap<>();
        markMap.clear();
        String theFirstDayOfEvaluate = "";
        for (int i=0; i<tasks.size(); ++i) {
            String temp = formatDay(tasks.get(i).pubTime);
            if (!theFirstDayOfEvaluate.equals(temp)) {
                markMap.put(i, true);
                theFirstDayOfEvaluate = temp;
            }
        }
        checkedMap = markMap;
        this.tasks.clear();
        this.tasks.addAll(tasks);
    }

    /**
     * Formats a day string that is used only to compare whether two tasks fall on the same day. A
     * new formatter is created on each call.
     */
    private String formatDay(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * Public way to replace the tasks. It goes through setTasks so the day marks and the positions
     * change together.
     */
    public void updateTasks(ArrayList<GroupTask> tasks) {
        setTasks(tasks);
    }
}
