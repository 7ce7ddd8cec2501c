/*
 * Shows course comments as list rows: the reviewer's avatar and name, the date, a star rating,
 * expandable text, and optional teacher and admin replies. The adapter copies the given comments
 * and binds each row through a holder cached as the view tag. The expandable text receives a
 * SparseBooleanArray shared by all rows, together with the row position. setComments replaces the
 * data and refreshes the list.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Comment;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.ExpandableTextView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CourseCommentAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Comment> comments;
    private SimpleDateFormat dateFormat;
    private int avatarSize;
    /**
     * One array for the whole list, passed with each row's position to ExpandableTextView.setText.
     */
    private SparseBooleanArray readStates;

    /**
     * Unlike setComments, this calls addAll directly, so the comments argument must not be null.
     */
    public CourseCommentAdapter(Context context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = new ArrayList<Comment>();
        this.comments.addAll(comments);
        this.readStates = new SparseBooleanArray();
        // Two-digit year, e.g. a comment on the fifth of March shows as 24-03-05 in its year.
        dateFormat = new SimpleDateFormat("yy-MM-dd");
        avatarSize = (int) this.context.getResources().getDimension(R.dimen.size_60dip);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class CommentViewHolder {
        RoundImageView avatarImage;//头像
        TextView nameText;//名字
        RatingBar ratingBar;//五星评级
        TextView timeText;//时间
        ExpandableTextView contentText;//内容
        LinearLayout teacherReplyLayout;
        TextView teacherReplyText;//老师回复
        LinearLayout adminReplyLayout;
        TextView adminReplyText;//教务回复
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        // There is only one row layout, so any non-null recycled view already carries this holder.
        if(convertView == null){
            holder =new CommentViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_comment_list,null);

            holder.avatarImage=(RoundImageView)convertView.findViewById(R.id.avatar);
            holder.nameText=(TextView)convertView.findViewById(R.id.name);
            holder.ratingBar=(RatingBar)convertView.findViewById(R.id.ratingbar);
            holder.timeText=(TextView)convertView.findViewById(R.id.time);
            holder.contentText=(ExpandableTextView)convertView.findViewById(R.id.expand_text);
            holder.teacherReplyLayout=(LinearLayout)convertView.findViewById(R.id.teacher_reply_layout);
            holder.teacherReplyText=(TextView)convertView.findViewById(R.id.teacher_reply_text);
            holder.adminReplyLayout=(LinearLayout)convertView.findViewById(R.id.admin_reply_layout);
            holder.adminReplyText=(TextView)convertView.findViewById(R.id.admin_reply_text);
            convertView.setTag(holder);
        } else{
            holder=(CommentViewHolder)convertView.getTag();
        }
        Comment comment=comments.get(position);
        holder.nameText.setText(comment.studentName);
        holder.timeText.setText(dateFormat.format(new Date(comment.feedbackTime)));
        holder.contentText.setText(comment.feedbackDetail,readStates, position);

        // Avatar fetch errors are swallowed so the rest of the row still binds.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatarImage,
                    BitmapUtils.addImageWidthParam(comment.studentAvatar,avatarSize),avatarSize,R.drawable.album_default_icon,false);
        }catch (Exception e){}

        // Replies show only when non-empty, and their layouts are set to GONE otherwise, so a
        // recycled row never shows another comment's reply.
        if(comment.adminReply!=null&&comment.adminReply.length()>0){
            holder.adminReplyLayout.setVisibility(View.VISIBLE);
            holder.adminReplyText.setText(comment.adminReply);
        } else{
            holder.adminReplyLayout.setVisibility(View.GONE);
        }

        if(comment.teacherReply!=null&&comment.teacherReply.length()>0){
            holder.teacherReplyLayout.setVisibility(View.VISIBLE);
            holder.teacherReplyText.setText(comment.teacherReply);
        } else{
            holder.teacherReplyLayout.setVisibility(View.GONE);
        }

        // Same half-star rule as the course list. 2.9 gives 29 against 2 whole stars, a remainder
        // of 9, so 3 full stars show. 4.5 leaves 5, so 4 stars and a half show. Ratings under 1
        // hide the bar.
        int starNum = (int) (comment.feedbackStar * 10);
        int displayStarNum = (int) comment.feedbackStar;
        if (displayStarNum < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            //显示半星
            if (starNum - (displayStarNum * 10) >= 8) {
                holder.ratingBar.setRating(displayStarNum+1, false);
            } else if (starNum - (displayStarNum * 10) > 2) {
                holder.ratingBar.setRating(displayStarNum, true);
            } else {
                holder.ratingBar.setRating(displayStarNum, false);
            }
        }
        return convertView;
    }

    /**
     * A null list is ignored and the shown comments stay as they were.
     */
    public void setComments(ArrayList<Comment> comments) {
        if(comments != null){
            this.comments.clear();
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }
    }
}
