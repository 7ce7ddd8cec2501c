/*
 * Shows teachers as a grid of cards, each with a square image, a name and up to two direction
 * names. The card size is worked out once from a stored screen width so that two cards and three
 * gaps fill a row. The adapter starts with an empty array and shows data only after setTeachers is
 * called and the grid is redrawn.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.SharedPrefs;

public class TeacherGridAdapter extends BaseAdapter {

    private Teacher[] teachers;
    private Context context;
    private int itemSize;

    public TeacherGridAdapter(Context context) {
        super();
        this.context = context;
        this.teachers = new Teacher[0];
        // Two columns with three gaps (left, middle, right). Example: with the default width of
        // 800 and a 10px spacing, the result is (800 - 30) / 2 = 385. The truncation to int
        // happens before the integer division.
        itemSize = (int) (SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800) - context.getResources().getDimension(R.dimen.girdspacing) * 3) / 2;
    }

    @Override
    public int getCount() {
        return teachers.length;
    }

    @Override
    public Object getItem(int position) {
        return teachers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TeacherGridViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_teacher, null);
            holder = new TeacherGridViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            // The square size is applied only when the view is first inflated. Recycled views
            // already carry it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize,itemSize);
            holder.avatar.setLayoutParams(params);
            holder.directionView = (TextView) convertView.findViewById(R.id.direction);
            convertView.setTag(holder);
        } else {
            holder = (TeacherGridViewHolder) convertView.getTag();
        }

        holder.avatar.setScaleType(ImageView.ScaleType.FIT_XY);
        Teacher teacher = teachers[position];
        holder.nameView.setText(teacher.title);
        // Fetch failures are logged. course_item_bg is passed as the fallback drawable.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(teacher.avatar, itemSize),
                    itemSize, R.drawable.course_item_bg, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String directions = "";
        // At most the first two direction names are used. The full-width bar separator is added
        // only when the first name produced some text.
        if (teacher.direction != null && teacher.direction.length > 0) {
            directions += teacher.direction[0].name;
        }
        if (teacher.direction != null && teacher.direction.length > 1) {
            Teacher.Direction direction = teacher.direction[1];
            if (directions.length() > 0) {
                directions += "｜";
            }
            directions += direction.name;
        }

        if (directions.length() > 0) {
            holder.directionView.setText(directions);
            holder.directionView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the cell's height the same whether or not
            // directions are present.
            holder.directionView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public void setTeachers(Teacher[] teachers) {
        // Stores a copy of the array, so later changes to the caller's array do not affect the
        // grid. A null argument throws NullPointerException.
        this.teachers = teachers.clone();
    }

    private class TeacherGridViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView directionView;
    }
}
