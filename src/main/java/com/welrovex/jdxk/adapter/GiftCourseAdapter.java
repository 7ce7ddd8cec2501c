/*
 * Shows gift courses as cells of a three-column grid, each with a cover image, a name and a
 * selected or unselected icon. The constructor works out one cover size from the screen width, and
 * getView applies it when a cell is first inflated. Cells are recycled through a holder stored as
 * the view tag. Selection is read from the map passed in by the caller, which this adapter only
 * reads, so the caller must call notifyDataSetChanged after changing it to refresh the icons.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.HashMap;

public class GiftCourseAdapter extends BaseAdapter {
    private Context context;
    private int itemWidth;
    private int itemHeight;
    private GiftAlbum.GiftCourse[] courses;
    /**
     * Shared with the caller by reference; a course counts as selected when its id maps to a
     * non-null value.
     */
    private HashMap<Long, GiftAlbum.GiftCourse> courseMap;// 已选中课程

    public GiftCourseAdapter(Context ctx, GiftAlbum.GiftCourse[] courses, HashMap<Long, GiftAlbum.GiftCourse> courseMap) {
        this.context = ctx;
        this.courses = courses;
        this.courseMap = courseMap;
        // The screen width minus one 10dip gap, split into three, with a height 10dip shorter;
        // e.g. on a 1080px screen where 10dip is 30px, the width is (1080 - 30) / 3 = 350 and the
        // height is 350 - 30 = 320.
        itemWidth = (CommonUtils.getScreenSizeFromApp()[0] - (int) ctx.getResources().getDimension(R.dimen.size_10dip)) / 3;
        itemHeight = itemWidth - (int) ctx.getResources().getDimension(R.dimen.size_10dip);
    }

    @Override
    public int getCount() {
        return courses.length;
    }

    @Override
    public Object getItem(int position) {
        return courses[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and not course identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        CourseViewHolder holder = null;
        if (convertView == null) {
            holder = new CourseViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_select_course, null);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.image_select);
            holder.courseName = (TextView) convertView.findViewById(R.id.course_name);
            // The size is set only on inflation, because a recycled cell keeps the layout params
            // it was given then.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            holder.cover.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (CourseViewHolder) convertView.getTag();
        }

        GiftAlbum.GiftCourse course = courses[position];
        holder.courseName.setText(course.name);
        // The lookup boxes the course id to a Long key; an id that is not in the map shows the
        // unselected icon.
        if (courseMap.get(course.id) == null) {
            holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_disselected));
        } else {
            holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
        }
        // The URL asks for an image of itemWidth pixels; any exception is printed and swallowed so
        // the name and icon still show.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.cover,
                    BitmapUtils.addImageWidthParam(course.cover, itemWidth), itemWidth, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class CourseViewHolder {
        ImageView cover;
        TextView courseName;
        ImageView selectIcon;
    }
}
