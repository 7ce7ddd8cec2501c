/*
 * Shows teachers as list rows with a round avatar, a name, a badge when vip is 1, a star rating,
 * the feedback count, up to three direction names and a signature. The adapter keeps its own copy
 * of the list, and setTeachers replaces that copy and notifies the list. The rating turns
 * feedbackStar into whole stars plus a flag, using the tenths digit to decide whether to round up,
 * flag the middle band or round down.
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
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;

public class TeacherListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Teacher> teachers;
    private int avatarSize;

    public TeacherListAdapter(Context context, ArrayList<Teacher> teachers) {
        this.context = context;
        this.teachers = new ArrayList<Teacher>();
        this.teachers.addAll(teachers);
        avatarSize = (int) context.getResources().getDimension(R.dimen.size_75dip);
    }

    @Override
    public int getCount() {
        return teachers.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TeacherViewHolder holder;
        if (convertView == null) {
            holder = new TeacherViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_teachers, null);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.titleView = (TextView) convertView.findViewById(R.id.teacher_name);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.watchedCountView = (TextView) convertView.findViewById(R.id.watched_count);
            holder.categoryView = (TextView) convertView.findViewById(R.id.category_name);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.attestationImage = (ImageView) convertView.findViewById(R.id.attestation_image);
            convertView.setTag(holder);
        } else {
            holder = (TeacherViewHolder) convertView.getTag();
        }

        Teacher teacher = teachers.get(position);

        holder.titleView.setText(teacher.title);
        if (teacher.vip == 1) {
            holder.attestationImage.setVisibility(View.VISIBLE);
        } else {
            holder.attestationImage.setVisibility(View.GONE);
        }

        // feedbackStar is scaled to tenths and truncated, while mainStar is its whole-star part.
        // Their difference, feedbackStar minus mainStar times 10, is the tenths digit from 0 to 9.
        int feedbackStar = (int) (teacher.feedbackStar * 10.0);
        int mainStar = (int)teacher.feedbackStar;
        // Scores below 1 hide both the rating and the count. INVISIBLE keeps the row layout
        // steady.
        if (mainStar < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedCountView.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.watchedCountView.setVisibility(View.VISIBLE);
            // Example: 2.875 gives 28 - 20 = 8, so 3 stars without the flag. 2.75 gives 7, so 2
            // stars with the flag true. 2.25 gives 2, so 2 stars without the flag.
            if (feedbackStar - mainStar * 10 >= 8) {
                holder.ratingBar.setRating(mainStar + 1, false);
            } else if (feedbackStar - mainStar * 10 > 2) {
                holder.ratingBar.setRating(mainStar, true);
            } else {
                holder.ratingBar.setRating(mainStar, false);
            }
        }

        // The count text is set even when the view is hidden, so it is already correct when a
        // later bind shows it.
        holder.watchedCountView.setText("(" + teacher.feedbackNum + ")");

        StringBuilder directions = new StringBuilder();
        if (teacher.direction != null && teacher.direction.length > 0) {
            // Takes at most the first three directions and joins them with " | ". There is no
            // separator after the last name.
            int len = teacher.direction.length >= 3 ? 3 : teacher.direction.length;
            for (int i = 0; i < len; i++) {
                directions.append(teacher.direction[i].name);
                if (i < len - 1) {
                    directions.append(" | ");
                }
            }
        }

        if (directions.length() > 0) {
            holder.categoryView.setText(directions);
            holder.categoryView.setVisibility(View.VISIBLE);
        } else {
            holder.categoryView.setVisibility(View.INVISIBLE);
        }

        // A null signature clears the text, so a recycled row does not show the previous teacher's
        // signature.
        if (teacher.sign != null) {
            holder.descriptionView.setText(teacher.sign);
        } else {
            holder.descriptionView.setText("");
        }

        // avatar_default is passed to the fetcher as the fallback drawable. Fetch failures are
        // only logged.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(teacher.avatar, avatarSize),
                    avatarSize, R.drawable.avatar_default,false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void setTeachers(ArrayList<Teacher> teachers) {
        this.teachers.clear();
        this.teachers.addAll(teachers);
        notifyDataSetChanged();
    }

    private class TeacherViewHolder {
        RoundImageView avatar;
        TextView titleView;
        RatingBar ratingBar;
        TextView watchedCountView;
        TextView categoryView;
        TextView descriptionView;
        ImageView attestationImage;
    }
}
