/*
 * Shows the user's collected courses as list rows, with a date header above the first course of
 * each collection day. The constructor and setCourses both go through updateCourses, which copies
 * the list and rebuilds collectDateMarks, the position-to-flag map that getView reads to decide
 * whether a row shows its date. getView binds each row through a cached holder. It picks the
 * status button's look and click action from three cases: a saved download no older than the
 * course, a bought course, or an unbought course that leads to a join dialog or the pay screen.
 * The collect icon's drawable and its toggle in toggleCollect use the same CollectManager test.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CollectCourseAdapter extends BaseAdapter {

    /**
     * The adapter's own list; updateCourses clears and refills it, so the caller's list object is
     * never kept.
     */
    private ArrayList<Course> courses;
    private Context context;
    private Activity activity;
    /**
     * Holds true only at positions whose course starts a new collection day; every other position
     * is absent, which is why getView checks for null before unboxing.
     */
    private HashMap<Integer, Boolean> collectDateMarks;
    /**
     * Pixel width from a dimension resource, added to each cover URL so the image is requested at
     * row size.
     */
    private int coverSize;
    public CollectCourseAdapter(Activity ctx, ArrayList<Course> courses) {
        activity = ctx;
        context = ctx;
        // Must exist before updateCourses runs, because updateCourses clears and refills this
        // list.
        this.courses = new ArrayList<Course>();
        this.updateCourses(courses);
        coverSize = (int) activity.getResources().getDimension(R.dimen.size_75dip);
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }





    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectViewHolder holder;
        // A recycled view is reused only when it already carries a holder tag; otherwise the row
        // layout is inflated and its child views looked up once.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_collect_course, null);
            holder = new CollectViewHolder();
            holder.albumName = (TextView) convertView.findViewById(R.id.album_name);
            holder.watchedCount = (TextView) convertView.findViewById(R.id.watched_count);
            holder.collectIcon = (ImageView) convertView.findViewById(R.id.collect);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.cover);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.statusButton = (ImageButton) convertView.findViewById(R.id.course_status);
            holder.statusText=(TextView) convertView.findViewById(R.id.status_text);
            holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.time_layout);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.authorName=(TextView)convertView.findViewById(R.id.author_name);
            holder.nameIcon=(ImageView)convertView.findViewById(R.id.name_icon);
            convertView.setTag(holder);
        } else {
            holder = (CollectViewHolder) convertView.getTag();
        }
        holder.downloadInfo = null;
        final Course course = courses.get(position);

        // Worked case: positions 0 and 1 collected on one day and 2 on the next give marks {0, 2},
        // so only rows 0 and 2 show the header date.
        if (collectDateMarks.get(position) != null && collectDateMarks.get(position)) {//当前收藏是，第一个收藏的课程
            holder.timeLayout.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = sdf.format(new Date(course.collectTime));
            holder.timeText.setText(dateString);
        } else {
            holder.timeLayout.setVisibility(View.GONE);
        }
        holder.albumName.setText(course.name);

        if (course.totalStudentNum > 0) {
            // The count is shown in parentheses, e.g. 35 becomes "(35)"; the rating block below
            // can hide it again.
            holder.watchedCount.setText("(" + course.totalStudentNum + ")");
            holder.watchedCount.setVisibility(View.VISIBLE);
        } else {
            holder.watchedCount.setVisibility(View.INVISIBLE);
        }

        holder.collectIcon.setVisibility(View.GONE);
        // && binds tighter than ||, so the "not collected" drawable shows when neither the
        // course's own flag nor CollectManager's collected mark is set, or whenever CollectManager
        // marks the course as uncollected, which overrides both.
        if(!course.hasCollect&&!CollectManager.getInstance().isCollected("c_"+course.id)||CollectManager.getInstance().isUncollected("c_"+course.id)){
            holder.collectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collects));
        }else{
            holder.collectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collected));
        }
        holder.collectIcon.setOnClickListener(new View.OnClickListener() {//点击收藏
            @Override
            public void onClick(View v) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "course");
                toggleCollect(course);
            }
        });

        if (course.author != null && course.author.length() > 0) {
            holder.authorName.setVisibility(View.VISIBLE);
            holder.nameIcon.setVisibility(View.VISIBLE);
            holder.authorName.setText(course.author);
        } else {
            holder.authorName.setVisibility(View.INVISIBLE);
            holder.nameIcon.setVisibility(View.INVISIBLE);
        }

        // A saved time of 0 means no offline copy. Otherwise the copy counts only if it is not
        // older than the course: saved 1000 against updateTime 900 takes the offline branch, while
        // saved 800 falls through to the bought or price checks.
        long localLastTime = CourseDownloader.getInstance().getSavedUpdateTime(course.id + "");
        if (localLastTime != 0L && localLastTime >= course.updateTime) {
            holder.statusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),
                    R.drawable.item_suggest_course_collect_bg));
            holder.statusText.setText("离线学习");
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadingCourse(course);
                }
            });
        } else if (course.hasBought || PayManager.getInstance().isPaid("c_"+course.id)) {
            holder.statusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),
                    R.drawable.item_suggest_course_collect_bg));
            holder.statusText.setText("在线学习");
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingCourseActivity.start(activity, course.id);
                }
            });
        } else {
            holder.statusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),
                    R.drawable.item_suggest_course_get));
            holder.statusButton.setClickable(true);
            final double price;
            // Prices are stored in hundredths, so 199 becomes 1.99 and 0 or less shows as free.
            price = course.price / 100.0;

            // The promotion label needs the activity flag, a sail object and an end time still in
            // the future; only the text depends on it.
            if(course.activity&&course.sail!=null&&course.sail.endTime>System.currentTimeMillis()) {//正在活动期内
                holder.statusText.setText("限时免费");
            }else{
                if (price <= 0) {
                    holder.statusText.setText("免费");
                } else {
                    holder.statusText.setText("￥" + CommonUtils.formatTwoDecimals(price));
                }
            }

            // Final copy so the anonymous listener can reach the holder bound in this call.
            final CollectViewHolder holderRef = holder;
            holder.statusButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (price <= 0) {
                        // The pay key is set in PayManager before the join dialog opens, using the
                        // same "c_"+id form that isPaid checks above.
                        PayManager.getInstance().setPayOrderKey("c_"+course.id);
                        new GroupJoinDialog(context).show(course.id, 2);
                    } else {
                        startPayActivity(course, holderRef);
                    }
                }
            });
        }

        // Tenths of the average decide the half star. 3.9 gives 39 against 3 whole stars, a
        // remainder of 9 (at least 8), so 4 full stars show. 3.5 leaves 5 (over 2), so 3 stars and
        // a half show. 3.2 leaves 2, so just 3 stars show.
        int starNum = (int) (course.averageStar * 10);
        int displayStarNum = (int) course.averageStar;
        // Averages under 1 hide both the rating and the student count.
        if (displayStarNum < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedCount.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            // Re-applies the count rule here because this branch sets visibility after the count
            // block above.
            holder.watchedCount.setVisibility(course.totalStudentNum > 0 ? View.VISIBLE : View.INVISIBLE);
            //显示半星
            if (starNum - (displayStarNum * 10) >= 8) {
                holder.ratingBar.setRating(displayStarNum+1, false);
            } else if (starNum - (displayStarNum * 10) > 2) {
                holder.ratingBar.setRating(displayStarNum, true);
            } else {
                holder.ratingBar.setRating(displayStarNum, false);
            }
        }

        // A failed fetch is only logged, so one bad cover does not stop the row from binding.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.coverImage, BitmapUtils.addImageWidthParam(course.cover, coverSize), 800,
                    R.drawable.album_default_icon, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Opens the pay screen with the course id, a type and the author name as extras; the
     * transition override has to follow startActivity to apply to that launch.
     */
    private void startPayActivity(Course course, CollectViewHolder holder) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("id", course.id);
        intent.putExtra("type", 2);
        intent.putExtra("teacherName", course.author);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * The offline path passes the course's updateTime and study status, while the bought path in
     * getView passes only the id.
     */
    private void startLoadingCourse(Course course) {
        LoadingCourseActivity.start(activity, course.id, 0, course.updateTime, true, course.studyStatus);
    }

    /**
     * Child views looked up once per inflated row and stored as that row's tag.
     */
    private class CollectViewHolder {
        TextView albumName;
        TextView watchedCount;
        ImageView collectIcon;
        ImageView coverImage;
        RatingBar ratingBar;
        ImageButton statusButton;
        TextView statusText;
        LinearLayout timeLayout;
        TextView timeText;
        CourseDownloader.DownloadListener downloadInfo;
        TextView authorName;
        ImageView nameIcon;
    }

    public void setCourses(ArrayList<Course> courses) {
        this.updateCourses(courses);
    }

    /**
     * Uses the same test as the icon drawable in getView, so a tap always requests the opposite of
     * the shown state. The row is not rebound here.
     */
    private void toggleCollect(Course course) {
        if(!course.hasCollect&&!CollectManager.getInstance().isCollected("c_"+course.id)||CollectManager.getInstance().isUncollected("c_"+course.id)){
            CollectManager.getInstance().collectCourse(course.id);
        }else {
            CollectManager.getInstance().cancelCourseCollect(course.id);
        }
    }
    /**
     * Walks the courses in order and marks each index whose collect day differs from the previous
     * course's. Only neighbours are compared, so a day that appears in two separate runs gets a
     * header at the start of each run. The first course is always marked, because oldDate starts
     * empty and a formatted date is never empty.
     */
    private void updateCourses(ArrayList<Course> courses){
        String oldDate = "";
        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        map.clear();
        for (int i = 0; i < courses.size(); i++) {
            String newDate = formatCollectDate(courses.get(i).collectTime);
            if (oldDate != null && oldDate.equals(newDate)) {
                //相同
            } else {
                //不同
                oldDate = newDate;
                map.put(i, true);
            }
        }
        // The new marks replace the old map in one step, and then the list contents are swapped to
        // match.
        collectDateMarks = map;
        this.courses.clear();
        this.courses.addAll(courses);
    }

    private String formatCollectDate(long time) {
        // Gives a day-level key in the default time zone; updateCourses compares only equality, so
        // this format need not match the one getView displays.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date(time);
        return sdf.format(date);
    }
}
