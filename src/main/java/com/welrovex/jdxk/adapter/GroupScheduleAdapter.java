/*
 * Lists class schedule entries. A type 1 entry is a one-time entry and shows its date, a time
 * range and a status measured against the current clock. Any other type shows the first period's
 * time range and a weekday summary built from all of its periods. setEditable switches every row
 * to a delete button that reports the position and schedule id to the ProgressListener. Period
 * times are seconds since the epoch and are multiplied by 1000 before formatting.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GroupShedule;
import com.welrovex.jdxk.listener.ProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 班级课程表
 */
public class GroupScheduleAdapter extends BaseAdapter {
    private Context                 context;
    private ArrayList<GroupShedule> schedules;
    private boolean                 editable = false;
    private ProgressListener        listener;

    public GroupScheduleAdapter(Context context, ArrayList<GroupShedule> schedules, ProgressListener listener){
        this.context = context;
        this.schedules = new ArrayList<GroupShedule>();
        // The caller's list is copied; a null list throws from addAll.
        this.schedules.addAll(schedules);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ScheduleViewHolder holder;
        if (convertView == null) {
            holder = new ScheduleViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_group_shedules, null);
            holder.dateText = (TextView) convertView.findViewById(R.id.text_shedule_date);
            holder.timeText = (TextView) convertView.findViewById(R.id.text_shedule_time);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_shedule_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.text_shedule_status);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.image_delete);
            convertView.setTag(holder);
        } else {
            holder = (ScheduleViewHolder) convertView.getTag();
        }

        final GroupShedule schedule = schedules.get(position);
        holder.nameText.setText(schedule.name);
        // New formatters are built on each bind and use the default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd");
        SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm");
        // Both branches read period[0], so each schedule is expected to carry at least one period.
        GroupShedule.Period[] period = schedule.period;
        // Hidden first because a recycled row may still show the button from an edit-mode bind.
        holder.deleteButton.setVisibility(View.GONE);
        if (schedule.type == 1) {   // 单次提醒
            holder.dateText.setText(timeFormat.format(new Date(period[0].startTime * 1000L)));
            holder.timeText.setText(tFormat.format(new Date(period[0].startTime * 1000L)) + "-" + tFormat.format(new Date(period[0].endTime * 1000L)));
            holder.statusText.setVisibility(View.VISIBLE);
            long currentTime = System.currentTimeMillis();
            // For a 10:00 to 11:00 period, 9:59 gives "not started" in blue, 10:30 or exactly
            // 11:00 gives "in progress" (the end is inclusive), and 11:01 gives "ended" in red.
            if(currentTime < schedule.period[0].startTime * 1000L){
                holder.statusText.setText("未开始");
                holder.statusText.setTextColor(Color.parseColor("#47B3FF"));
            }else if(currentTime <= schedule.period[0].endTime * 1000L){
                holder.statusText.setText("进行中");
                holder.statusText.setTextColor(Color.parseColor("#47B3FF"));
            }else{
                holder.statusText.setText("已结束");
                holder.statusText.setTextColor(Color.parseColor("#FF6262"));
            }
        } else {    // 重复提醒
            // This date is only an initial value; the weekday summary below replaces it.
            holder.dateText.setText(timeFormat.format(new Date(schedule.period[0].startTime * 1000L)));
            holder.timeText.setText(tFormat.format(new Date(schedule.period[0].startTime * 1000L)) + "-" + tFormat.format(new Date(schedule.period[0].endTime * 1000L)));
            holder.statusText.setVisibility(View.INVISIBLE);
            // Exactly seven periods count as every day, without checking which weekdays they fall
            // on.
            if(period != null && period.length == 7){    // 每天
                holder.dateText.setText("每天");
            }else if(period != null){   // 某段
                StringBuilder builder = new StringBuilder();
                int startDay = 1;   // 记录开始的一天
                int endDay = 1;     // 记录结束的一天
                boolean sign = true;    // 可以拼成一段
                // Example: periods on Monday, Tuesday and Wednesday map to DAY_OF_WEEK 2, 3 and 4
                // and build the list of those three weekdays with sign still true, which later
                // becomes the range form. Monday and Wednesday set sign to false and stay a
                // space-separated list.
                for(int i = 0; i < period.length; i++){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(period[i].startTime * 1000L);
                    int index = calendar.get(Calendar.DAY_OF_WEEK);
                    if(i == 0){
                        startDay = index;
                    }
                    String day = weekdayName(index);
                    if(day != null){
                        // Each day is compared with the previous listed day; once sign is false it
                        // stays false.
                        if(sign && i > 0){
                            sign = isConsecutiveDay(endDay, index);
                        }
                        if(builder.length() > 0) builder.append(" ");
                        builder.append(day);
                        endDay = index;
                    }
                }
                // A single period leaves startDay equal to endDay, so one weekday name is shown
                // instead of a range.
                if(sign && startDay != endDay){ // 可以拼成一段
                    builder = new StringBuilder();
                    builder.append("每");
                    builder.append(weekdayName(startDay));
                    builder.append("到");
                    builder.append(weekdayName(endDay));
                }
                holder.dateText.setText(builder.toString());
            }
        }
        // Edit mode hides the status. The click listener is set again on every bind, so a recycled
        // button always reports its current row.
        if (editable) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Uses the final position and schedule captured for this bind.
                        listener.onProgress(position, schedule.id);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Remaps Calendar's Sunday=1 to Saturday=7 into Monday=1 to Sunday=7. Saturday to Sunday (6 to
     * 7) counts as consecutive, but Sunday to Monday (7 to 1) does not.
     */
    private boolean isConsecutiveDay(int lstDay, int curDay){
        int lst = lstDay == Calendar.SUNDAY ? 7 : lstDay - 1;
        int cur = curDay == Calendar.SUNDAY ? 7 : curDay - 1;
        return cur - lst == 1;
    }

    /**
     * 替换课程表
     * @param schedules
     */
    public void replaceSchedules(ArrayList<GroupShedule> schedules){
        // A null argument is ignored and the current schedules stay shown.
        if(schedules != null){
            this.schedules.clear();
            this.schedules.addAll(schedules);
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws at once, so every visible row switches between the status and the delete button.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Returns null for any value outside Calendar's day constants, and the summary loop skips such
     * days.
     */
    private String weekdayName(int day){
        String result = null;
        switch (day){
            case Calendar.SUNDAY:
                result = "周日";
                break;
            case Calendar.MONDAY:
                result = "周一";
                break;
            case Calendar.TUESDAY:
                result = "周二";
                break;
            case Calendar.WEDNESDAY:
                result = "周三";
                break;
            case Calendar.THURSDAY:
                result = "周四";
                break;
            case Calendar.FRIDAY:
                result = "周五";
                break;
            case Calendar.SATURDAY:
                result = "周六";
                break;
            default:break;
        }

        return result;
    }

    /**
     * View cache for schedule rows, kept in each row's tag.
     */
    private class ScheduleViewHolder {
        TextView  dateText;
        TextView  nameText;
        TextView  timeText;
        TextView  statusText;
        ImageView deleteButton;
    }
}
