/*
 * Shows followed teachers as rows built by SlideAdapter's createWrapper, each with a name, an
 * avatar and a star rating rounded from feedbackStar. getRightWidth and getContentWidth return
 * layout resource ids to SlideAdapter. The teacher list is a private copy, refilled through
 * replaceTeachers.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.list.SlideAdapter;
import com.welrovex.jdxk.widget.list.wrap.ItemWrapperView;

import java.util.ArrayList;

public class TeacherAdapter extends SlideAdapter{
    private Context context;
    private ArrayList<Teacher> teachers;
    private int selectedIndex = -1;

    public TeacherAdapter(Activity context, ArrayList<Teacher> teachers){
        super(context);
        this.context = context;
        this.teachers = new ArrayList<>();
        this.teachers.addAll(teachers);
    }

    @Override
    public int getCount() {
        return teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A recycled row is the ItemWrapperView built by createWrapper, with its holder in the
        // tag.
        ItemWrapperView view = (ItemWrapperView) convertView;
        TeacherViewHolder holder;
        if(view == null){
            view = createWrapper(position);
            holder = new TeacherViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.cover);
            holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (TeacherViewHolder) view.getTag();
        }
        Teacher teacher = teachers.get(position);

        // The rating uses the first decimal of feedbackStar. 3.85 gives 38 and 3, remainder 8, so
        // 4 with the flag false. 3.5 gives remainder 5, so 3 with the flag true. 3.2 gives
        // remainder 2, so 3 with the flag false. Any value below 1 hides the bar but keeps its
        // space.
        int ratingFloat = (int) (teacher.feedbackStar*10.0);
        int ratingInt = (int)teacher.feedbackStar;
        if(ratingInt == 0) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
        }else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            if (ratingFloat - ratingInt * 10 >= 8) {
                holder.ratingBar.setRating(ratingInt + 1, false);
            } else if (ratingFloat - ratingInt * 10 > 2) {
                holder.ratingBar.setRating(ratingInt, true);
            } else {
                holder.ratingBar.setRating(ratingInt, false);
            }
        }
        holder.name.setText(teacher.title);
        try {
            // Loaded at a fixed size of 300. Errors are ignored so the row is still returned.
            ImageFetcher3.getInstance().fetchImage(holder.avatar, teacher.avatar, 300, 0, false);
        }catch (Exception e){
        }
        return view;
    }

    @Override
    public int getLeftWidth(int position) {
        return 0;
    }

    @Override
    public int getRightWidth(int position) {
        // Returns the layout resource for the row's right-hand back view.
        return R.layout.row_right_back_view;
    }

    @Override
    public int getContentWidth(int position) {
        // Returns the layout resource for the row's content.
        return R.layout.item_followed_teacher;
    }

    private class TeacherViewHolder{
        ImageView avatar;
        RatingBar ratingBar;
        TextView name;
    }

    /**
     * Replaces the contents without notifying. The list redraws only after notifyDataSetChanged.
     */
    public void replaceTeachers(ArrayList<Teacher> teachers){
        this.teachers.clear();
        this.teachers.addAll(teachers);
    }
}
