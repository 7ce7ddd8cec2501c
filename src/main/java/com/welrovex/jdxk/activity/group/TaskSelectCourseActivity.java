/*
 * Lets the user pick one course from the album passed in the intent and returns it as the course
 * extra with RESULT_OK. The full list is kept in courses, while shownCourses is the copy that is
 * displayed and indexed by row taps. The page-range menu and the order toggle both rewrite
 * shownCourses in place. A range choice copies up to 20 courses from courses, and the descending
 * flag keeps the current direction when the range changes. Confirm stays grey and has no listener
 * until a row is tapped.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.GiftCourseAdapter2;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.widget.ChooseSortPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TaskSelectCourseActivity extends BaseActivity {

    private ListView courseList;
    private LinearLayout albumLayout;
    private TextView albumNameView;
    private TextView courseCountView;
    private TextView sortView;
    private TextView confirmView;
    /**
     * Full course list of the album in its original order. It is never filtered, so every page
     * range is cut from it.
     */
    private ArrayList<GiftAlbum.GiftCourse> courses;
    private GiftAlbum album;
    private LinearLayout chooseLayout;
    private LinearLayout sortLayout;
    private ImageView chooseIconView;
    private GiftCourseAdapter2 adapter;
    private ImageView sortIconView;
    private LinearLayout albumStatusLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_select_course);
        // cancelTasks looks up the views that cancelRequests fills, so swapping these two calls
        // would reach views that are still null.
        cancelTasks();
        cancelRequests();
    }

    /**
     * Set by a row tap and sent back by the confirm listener; it stays null until then.
     */
    private GiftAlbum.GiftCourse selectedCourse;
    private View.OnClickListener confirmClickListener;
    /**
     * Rows as currently displayed. Row taps index into it, so it must stay in the same order as
     * the list the adapter shows.
     */
    private ArrayList<GiftAlbum.GiftCourse> shownCourses;
    private void cancelRequests() {

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("选择课");
        confirmView = (TextView) findViewById(R.id.title_right);
        // Confirm starts unclickable and grey (#CCCCCC) until a course is chosen.
        confirmView.setClickable(false);
        confirmView.setText("确定");
        confirmView.setTextColor(Color.parseColor("#CCCCCC"));

        album = (GiftAlbum) getIntent().getSerializableExtra("album");
        adapter = new GiftCourseAdapter2(this);
        // A missing or empty courses array gives an empty list, so the count reads 共0课.
        if (album.courses != null && album.courses.length > 0) {
            courses = new ArrayList<>(Arrays.asList(album.courses));
        } else {
            courses = new ArrayList<>();
        }
        shownCourses = new ArrayList<>();
        shownCourses.addAll(courses);
        // The adapter starts on courses while taps read shownCourses. The two have the same
        // contents until the order toggle or a range choice rebinds the adapter to shownCourses.
        adapter.setCourses(courses);
        courseList.setAdapter(adapter);
        courseCountView.setText("共" + courses.size() + "课");

        albumNameView.setText(album.name);
        // Tapping the album header returns to the album list without a result.
        albumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        courseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCourse = shownCourses.get(position);
                adapter.setSelectedCourse(selectedCourse);
                adapter.notifyDataSetChanged();
                // A tap turns confirm blue and attaches confirmClickListener. That listener is
                // assigned further down, but before any tap can happen, so confirm only ever
                // returns a chosen course.
                confirmView.setTextColor(Color.parseColor("#4EB9FF"));
                confirmView.setClickable(true);
                confirmView.setOnClickListener(confirmClickListener);
            }
        });
        confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("course", selectedCourse);
                setResult(RESULT_OK, data);
                finish();
            }
        };
    }

    private void cancelTasks(){

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("选择课");
        final TextView confirm = (TextView) findViewById(R.id.title_right);
        confirm.setText("确定");

        albumLayout = (LinearLayout) findViewById(R.id.fl_album);
        albumNameView = (TextView) findViewById(R.id.album_name);
        courseList = (ListView) findViewById(R.id.list_course);
        courseCountView = (TextView) findViewById(R.id.course_count);
        sortView = (TextView) findViewById(R.id.hacl_tv_choose_sort);
        sortIconView = (ImageView) findViewById(R.id.hacl_iv_choose_popup);

        chooseIconView = (ImageView) findViewById(R.id.hacl_iv_choose_sort);//排序图标
        chooseLayout = (LinearLayout) findViewById(R.id.hacl_tv_choose);
        chooseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseMenu();
            }
        });
        sortLayout = (LinearLayout) findViewById(R.id.hacl_tv_sort);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        });

        albumStatusLayout = (LinearLayout) findViewById(R.id.album_status);
    }

    private int sortPosition;//当前区间的起始位置
    /**
     * True while shownCourses is in reversed order. filterByPage reads it so that a newly chosen
     * range keeps the same direction.
     */
    private boolean descending;
    private void toggleSortOrder() {
        descending = !descending;
        // Reverses whatever is currently shown; for example, a 21–40 range that starts at 21 will
        // start at 40.
        Collections.reverse(shownCourses);
        if (descending) {
            chooseIconView.setImageResource(R.drawable.choose_sort_blue);
        } else {
            chooseIconView.setImageResource(R.drawable.choose_sort_gray);
        }
        adapter.setCourses(shownCourses);
        adapter.notifyDataSetChanged();

    }

    private void showChooseMenu() {
        final ChooseSortPopup popup = ChooseSortPopup.getInstance(this);
        PopupWindow popupWindow = popup.popupWindow;
        // Page ranges are rebuilt from the full course count each time the menu is opened, and the
        // listener is replaced so it acts on this page's lists.
        popup.buildPageRanges(courses.size());
        popup.setListener(new ChooseSortPopup.OnSortListener() {
            @Override
            public void onItemSelected(int position) {
                ChooseSortPopup.PageRange item = popup.adapter.getItem(position);
                if (item != null) {
                    shownCourses.clear();
                    // PageRange.start is 1-based, so start − 1 is the index into courses. For
                    // example, the range starting at 41 is cut from index 40.
                    filterByPage(item.start - 1);
                }
            }

            @Override
            public void onDismissed() {
                // Closing the menu re-enables the order toggle and restores its grey text and the
                // down arrow.
                sortLayout.setEnabled(true);
                sortView.setTextColor(Color.parseColor("#333333"));
                sortIconView.setImageResource(R.drawable.choose__popup_gray);//此处为箭头指下的状态
            }
        });
        // The same tap opens or closes the menu. While it is open, the order toggle is disabled
        // and shown in #cccccc with the up arrow.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(albumStatusLayout, 0, 0);
            sortLayout.setEnabled(false);
            sortView.setTextColor(Color.parseColor("#cccccc"));
            sortIconView.setImageResource(R.drawable.choose__popup_blue);//此箭头为指向上的箭头。


        }
    }
    //按区间截取课程，每页最多20课
    private void filterByPage( int start) {
        sortPosition = start;
        if (courses != null && courses.size() > 0) {
            // For example, with 45 courses and start 40, end 60 is capped to 45, leaving 5
            // courses.
            int end  = start + 20;
            if (end > courses.size()) {
                end = courses.size();
            }
            List<GiftAlbum.GiftCourse> sampleCourses = new ArrayList<>(courses.subList(sortPosition, end));
            // The new slice is reversed when descending is set, so it shows in the same direction
            // as before.
            if (descending) {
                Collections.reverse(sampleCourses);
            }
            shownCourses.clear();
            shownCourses.addAll(sampleCourses);
            adapter.setCourses(shownCourses);
            adapter.notifyDataSetChanged();
        } else {
            // With no courses there is nothing to cut, so the adapter is just rebound to
            // shownCourses, which the menu listener has already emptied.
            adapter.setCourses(shownCourses);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static popup reference on ChooseSortPopup, so the popup built for this
        // activity is no longer held once the activity is gone.
        ChooseSortPopup.instance = null;
    }

}
