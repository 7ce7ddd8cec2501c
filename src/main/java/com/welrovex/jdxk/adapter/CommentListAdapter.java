/*
 * Binds course comments to list rows. Each row shows the student name, the course name in
 * brackets, a yy-MM-dd date, expandable feedback text, an avatar, optional admin and teacher
 * replies and a star rating rounded to whole or half stars. The adapter works on its own copy of
 * the comment list; replaceComments swaps that copy's contents and asks the list to redraw. Rows
 * are recycled through a holder kept as the view tag, so each optional part is set both visible
 * and hidden in getView.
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

/**
 * 课程评论adapter
 */
public class CommentListAdapter extends BaseAdapter {
    private Context                          context;
    private ArrayList<Comment>               comments;

    private SimpleDateFormat                 dateFormat;
    private SparseBooleanArray               expandedStates;
    private int                              avatarSize;

    public CommentListAdapter(Context context, ArrayList<Comment> comments){
        this.context = context;
        // The caller's list is copied, so later changes to it don't reach the adapter until
        // replaceComments is called; a null list throws from addAll.
        this.comments = new ArrayList<Comment>();
        this.comments.addAll(comments);
        expandedStates = new SparseBooleanArray();
        // Two-digit year pattern in the default locale and time zone, built once and reused for
        // every row.
        dateFormat = new SimpleDateFormat("yy-MM-dd");
        // getDimension returns pixels as a float; the truncated value serves as both the requested
        // image width and the fetch size.
        avatarSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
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
        // Ids are plain positions, so they shift when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        if (convertView == null) {
            holder = new CommentViewHolder();
            // Inflating without a parent drops the layout params declared on the item layout's
            // root.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_album_comment_list, null);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.expandText = (ExpandableTextView) convertView.findViewById(R.id.expand_text);
            holder.teacherReplyLayout = (LinearLayout) convertView.findViewById(R.id.teacher_reply_layout);
            holder.teacherReplyText = (TextView) convertView.findViewById(R.id.teacher_reply_text);
            holder.adminReplyLayout = (LinearLayout) convertView.findViewById(R.id.admin_reply_layout);
            holder.adminReplyText = (TextView) convertView.findViewById(R.id.admin_reply_text);
            holder.courseNameText = (TextView) convertView.findViewById(R.id.text_comment_album_name);
            // Caching the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        Comment comment = comments.get(position);
        holder.name.setText(comment.studentName);
        holder.courseNameText.setText("[" + comment.courseName + "]");
        // feedbackTime goes straight into Date, so it is read as milliseconds since the epoch.
        holder.time.setText(dateFormat.format(new Date(comment.feedbackTime)));
        // One SparseBooleanArray is passed with the row position to every setText call, so all
        // rows share it.
        holder.expandText.setText(comment.feedbackDetail, expandedStates, position);

        try {
            // Any failure while fetching the avatar is swallowed, so one bad image can't break the
            // row.
            ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(comment.studentAvatar, avatarSize), avatarSize, R.drawable.album_default_icon, false);
        } catch (Exception e) {
        }

        // A null or empty reply hides the whole block with GONE, so it takes no space; the else
        // branch matters because a recycled row may still show an old reply.
        if (comment.adminReply != null && comment.adminReply.length() > 0) {
            holder.adminReplyLayout.setVisibility(View.VISIBLE);
            holder.adminReplyText.setText(comment.adminReply);
        } else {
            holder.adminReplyLayout.setVisibility(View.GONE);
        }

        // Same rule as the admin reply, for the teacher reply block.
        if (comment.teacherReply != null && comment.teacherReply.length() > 0) {
            holder.teacherReplyLayout.setVisibility(View.VISIBLE);
            holder.teacherReplyText.setText(comment.teacherReply);
        } else {
            holder.teacherReplyLayout.setVisibility(View.GONE);
        }

        // The tenths digit decides rounding: 3.5 gives 35 and 3, so the digit is 5 and the call is
        // setRating(3, true); 2.25 gives 22 and 2, so the digit is 2 and the rating is plain 2;
        // 4.9 gives 9, so it rounds up to 5.
        int rating = (int) (comment.feedbackStar * 10);
        int intRating = (int) comment.feedbackStar;
        // Below one star, for example 0.9, the bar is INVISIBLE, so it still keeps its space in
        // the layout.
        if (intRating < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            if ((rating - intRating * 10) >= 8) {
                holder.ratingBar.setRating(intRating + 1, false);
            } else if ((rating - intRating * 10) <= 2) {
                holder.ratingBar.setRating(intRating, false);
            } else {
                holder.ratingBar.setRating(intRating, true);
            }
        }
        return convertView;
    }

    /**
     * replace comments
     * @param comments
     */
    public void replaceComments(ArrayList<Comment> comments){
        // A null argument is ignored and the current comments stay shown.
        if(comments != null){
            this.comments.clear();
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views found once per inflated row, so getView can rebind without searching again.
     */
    private class CommentViewHolder {
        RoundImageView   avatar;
        TextView         name;
        TextView         courseNameText;
        RatingBar        ratingBar;
        TextView         time;
        ExpandableTextView expandText;
        LinearLayout     teacherReplyLayout;
        TextView         teacherReplyText;
        LinearLayout     adminReplyLayout;
        TextView         adminReplyText;
    }
}
