/*
 * Backs a list for picking one course to gift. The caller loads rows with setCourses and marks the
 * chosen course with setSelectedCourse. getView numbers each row and shows a tick icon only on the
 * row whose id matches the selected course. Neither setter notifies observers, so rows change only
 * when getView next runs.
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
import com.welrovex.jdxk.bean.GiftAlbum;

import java.util.ArrayList;

/**
 * 赠送作业时要选择的作业列表
 */
public class GiftCourseAdapter2 extends BaseAdapter {
    private Context context;
    private ArrayList<GiftAlbum.GiftCourse> courses;

    public GiftCourseAdapter2(Context context) {
        this.context = context;
        this.courses = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.courses.size();
    }

    @Override
    public Object getItem(int i) {
        return this.courses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        CourseItemHolder holder;
        if (view == null) {
            holder = new CourseItemHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_task_select_course, null);
            holder.nameView = (TextView) view.findViewById(R.id.text_course_name);
            holder.selectIcon = (ImageView) view.findViewById(R.id.image_select);
            view.setTag(holder);
        } else {
            holder = (CourseItemHolder) view.getTag();
        }
        // orderId is shown one-based, so a course with orderId 0 and name X reads "1. X".
        holder.nameView.setText((this.courses.get(i).orderId + 1) + ". " + this.courses.get(i).name);
        // The match is by id rather than by reference, so a selected course object from another
        // list still ticks its row. A null selection leaves every icon hidden.
        if (selectedCourse != null && selectedCourse.id == this.courses.get(i).id) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the icon keeps its space and names line up across
            // rows. This branch also clears a tick left over on a recycled view.
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Copies into the adapter's own list, so later changes to the argument don't reach the rows.
     */
    public void setCourses(ArrayList<GiftAlbum.GiftCourse> courses) {
        this.courses.clear();
        this.courses.addAll(courses);
    }

    private GiftAlbum.GiftCourse selectedCourse;

    public void setSelectedCourse(GiftAlbum.GiftCourse selectedCourse) {
        this.selectedCourse = selectedCourse;
    }

    private class CourseItemHolder {
        TextView nameView;
        ImageView selectIcon;
    }

}
