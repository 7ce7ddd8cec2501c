/*
 * Shows a student's task list, mixing date headers, task rows and review entry rows in one list
 * with three view types. getItemViewType maps each item to a layout, and getView inflates or
 * reuses a view for that type and then binds it. Each holder is stored under a tag key that
 * depends on the type, so a recycled view is reused only when it was built for the same type. The
 * student id from setStudentId is read when rows are tapped: the history button does nothing while
 * it is still -1, and review rows pass whatever value is set.
 */
package com.welrovex.jdxk.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.StudentTaskListHistoryActivity;
import com.welrovex.jdxk.activity.StudentTaskReviewActivity;
import com.welrovex.jdxk.bean.GroupTask;
import com.welrovex.jdxk.net.data.GetStudentTaskListData;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;

public class StudentTaskAdapter extends DataListAdapter<Object> {
    /**
     * -1 means no student has been set.
     */
    private long studentId = -1L;

    public void setStudentId(long studentId) {
        this.studentId = studentId;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof GetStudentTaskListData.StudentTaskTitle) {
            int titleType = ((GetStudentTaskListData.StudentTaskTitle) item).type;
            if (titleType == 0) {
                return 0;
            } else if (titleType == 1) {
                return 2;
            }
        } else if (item instanceof GroupTask) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the values 0 to 2 returned by getItemViewType.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        TaskViewHolder holder = null;
        int type = getItemViewType(position);
        // The tag key is std_root + type. For example, a view built for a task row carries its
        // holder under std_root + 1, so when a header is asked for, getTag(std_root + 0) is null
        // and a header layout is inflated instead.
        if (convertView != null && convertView.getTag(R.id.std_root + type) != null) {
            holder = (TaskViewHolder) convertView.getTag(R.id.std_root + type);
        } else {
            if (type == 0) {
                convertView = View.inflate(parent.getContext(), R.layout.student_task_title, null);
                holder = new TaskViewHolder(convertView);
            } else if (type == 1) {
                convertView = View.inflate(parent.getContext(), R.layout.student_task_item, null);
                holder = new TaskViewHolder(convertView);
            } else if (type == 2) {
                convertView = View.inflate(parent.getContext(), R.layout.student_task_review, null);
                holder = new TaskViewHolder(convertView);
            }
            // Only the key for this type is set, which is what the reuse check above looks for.
            convertView.setTag(R.id.std_root + type, holder);
        }
        if (type == 0) {
            final GetStudentTaskListData.StudentTaskTitle studentTaskTitle = (GetStudentTaskListData.StudentTaskTitle) getItem(position);
            holder.dataString.setText(studentTaskTitle.dataString);
            // The count shows only on the header whose date text is exactly "今天", for example "3/5
            // 完成". Other headers use INVISIBLE, so the layout keeps its space.
            if ("今天".equalsIgnoreCase(studentTaskTitle.dataString)) {
                holder.finishCount.setVisibility(View.VISIBLE);
                holder.finishCount.setText(studentTaskTitle.taskFinishCount + "/" + studentTaskTitle.taskCount + " 完成");
            } else {
                holder.finishCount.setVisibility(View.INVISIBLE);
            }
        } else if (type == 1) {
            final GroupTask groupTask = (GroupTask) getItem(position);
            if (groupTask.groupId == -1L) {
                // 查看历史的item
                holder.itemRoot.setVisibility(View.GONE);
                // The history row gets a white rounded background with a 1dp light grey border in
                // place of the normal task content.
                GradientDrawable shape = CommonUtils.createRoundedBackground("#ffffff", 4f);
                shape.setStroke(CommonUtils.dpToPx(1f), Color.parseColor("#e6e6e6"));
                holder.lookHistory.setBackgroundDrawable(shape);
                holder.lookHistory.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, so it reads the studentId field at click
                // time.
                holder.lookHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(studentId!=-1L){
                            StudentTaskListHistoryActivity.start(v.getContext(),studentId);
                        }
                    }
                });
            } else {
                holder.itemRoot.setVisibility(View.VISIBLE);
                holder.lookHistory.setVisibility(View.GONE);

                // Only the "task_start" state is drawn in active colours. Any other state greys
                // out the row and labels it "未开始".
                String state = CalendarUtils.getTaskState(groupTask.curTime, groupTask.pubTime);
                if ("task_start".equalsIgnoreCase(state)) {
                    holder.taskName.setTextColor(Color.parseColor("#333333"));
                    holder.teacherName.setTextColor(Color.parseColor("#9b9b9b"));
                    // Status 1 shows the finished icon, and status 0 shows the blue "待学习" label.
                    if (groupTask.status == 1) {
                        holder.taskStatus.setVisibility(View.INVISIBLE);
                        holder.finishIcon.setVisibility(View.VISIBLE);
                    } else if (groupTask.status == 0) {
                        holder.finishIcon.setVisibility(View.INVISIBLE);
                        holder.taskStatus.setVisibility(View.VISIBLE);
                        holder.taskStatus.setTextColor(Color.parseColor("#0096ff"));
                        holder.taskStatus.setText("待学习");
                    }
                } else {
                    holder.taskName.setTextColor(Color.parseColor("#cccccc"));
                    holder.teacherName.setTextColor(Color.parseColor("#cccccc"));
                    holder.finishIcon.setVisibility(View.INVISIBLE);
                    holder.taskStatus.setVisibility(View.VISIBLE);
                    holder.taskStatus.setTextColor(Color.parseColor("#cccccc"));
                    holder.taskStatus.setText("未开始");
                }
                holder.taskName.setText(groupTask.itemName);
                // Gives text such as "Nick  08:30 发布": the publisher nickname, two spaces, the
                // publish time as HH:mm, then the label.
                holder.teacherName.setText(groupTask.publisherNick + "  "
                        + CalendarUtils.formatTime(groupTask.pubTime, "HH:mm") + " 发布");
            }
        } else if (type == 2) {
            final GetStudentTaskListData.StudentTaskTitle studentTaskTitle = (GetStudentTaskListData.StudentTaskTitle) getItem(position);
            // The listener is rebuilt on each bind so that it captures this row's timestamp; the
            // review screen gets the current studentId even when it is -1.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StudentTaskReviewActivity.start(parent.getContext(), studentId, studentTaskTitle.timestamp);
                }
            });
        }
        return convertView;
    }

    public static class TaskViewHolder {
        public ImageView finishIcon;
        public TextView taskName;
        public TextView taskStatus;
        public TextView teacherName;
        public RelativeLayout itemRoot;
        public TextView lookHistory;
        public TextView dataString;
        public TextView finishCount;
        public LinearLayout rootLayout;

        /**
         * One holder serves all three layouts. findViewById returns null for ids that the inflated
         * layout lacks, so each bind branch touches only the fields of its own layout.
         */
        public TaskViewHolder(View rootView) {
            finishIcon = (ImageView) rootView.findViewById(R.id.sti_iv_finish_icon);
            taskName = (TextView) rootView.findViewById(R.id.sti_tv_task_name);
            taskStatus = (TextView) rootView.findViewById(R.id.sti_tv_task_status);
            teacherName = (TextView) rootView.findViewById(R.id.sti_tv_teachername);
            itemRoot = (RelativeLayout) rootView.findViewById(R.id.sti_rl_item_root);
            lookHistory = (TextView) rootView.findViewById(R.id.sti_tv_look_history);
            dataString = (TextView) rootView.findViewById(R.id.stt_tv_datastring);
            finishCount = (TextView) rootView.findViewById(R.id.stt_tv_finish_count);
            rootLayout = (LinearLayout) rootView.findViewById(R.id.str_ll_root);
        }
    }
}
