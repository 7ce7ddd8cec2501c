/*
 * Binds a list of Course objects to list rows, each showing position, name, learner count, collect
 * state, rating, study status and a right-hand action button. The button's icon, label and click
 * target depend on download, purchase and sale state. getView reuses a CourseViewHolder through
 * the row's tag and cancels any countdown left over from the row's previous course. It then
 * rebuilds every part of the row from the course and from singleton managers for collecting,
 * downloading and paying. Clicks log an analytics event whose name is chosen by sourceType, then
 * open the study, payment or join screen. Every holder stays in holders so cancelCountDownTimers
 * can stop each live sale countdown; setSuggestMode redraws the list, but setCourses and
 * setHideActions do not redraw by themselves.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundProgressBar;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CourseListAdapter extends BaseAdapter {
    /**
     * The adapter's own list: the constructor and setCourses copy entries into it, so edits to the
     * caller's list do not show here. getCourses hands out this internal list, not a copy.
     */
    private ArrayList<Course> courses;
    private Context context;
    /**
     * Cover width in pixels, taken from the 75dip dimension and appended as a width parameter to
     * each cover address.
     */
    private int coverWidth;
    /**
     * When true, rows show the first publish date in place of the collect icon. Free-study courses
     * get a trial button unless hideActions is set. In the buy branch the button and label are
     * hidden.
     */
    private boolean suggestMode = false;
    private Activity activity;
    /**
     * When true, suggest-mode rows go through the normal downloaded, bought and buy checks, and
     * covers load through ImageFetcher instead of ImageFetcher3.
     */
    private boolean hideActions;

    private long sourceId;
    /**
     * The value -2 picks Teacher_ analytics event names and -3 picks Course_ names; any other
     * value picks Album_ names. The value 3 also routes covers through ImageFetcher.
     */
    private int sourceType;
    // Every row made by getView, so cancelCountDownTimers can reach each row's sale countdown.
    private ArrayList<CourseViewHolder> holders = new ArrayList<CourseViewHolder>();

    /**
     * The Activity serves both as the inflating context and as the launcher of the study and pay
     * screens. The entries of courseList are copied, and the list itself is not kept.
     */
    public CourseListAdapter(Activity context, ArrayList<Course> courseList, long sourceId, int source) {
        activity = context;
        this.context = context;
        courses = new ArrayList<Course>();
        courses.addAll(courseList);
        this.sourceId = sourceId;
        this.sourceType = source;
        coverWidth = (int) context.getResources().getDimension(R.dimen.size_75dip);
    }

    public ArrayList<Course> getCourses() {
        return courses;
    }

    public int getCount() {
        return courses.size();
    }

    public Object getItem(int i) {
        return courses.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View itemView = null;
        final CourseViewHolder holder;

        // A recycled view with no holder tag is treated like no view, so a fresh row is inflated.
        // Each new holder is also added to holders.
        if (convertView == null || convertView.getTag() == null) {

            itemView = LayoutInflater.from(context).inflate(R.layout.item_list_course, null);
            holder = new CourseViewHolder();
            holders.add(holder);
            holder.albumName = (TextView) itemView.findViewById(R.id.album_name);
            holder.watchedCount = (TextView) itemView.findViewById(R.id.watched_count);
            holder.statusIcon = (ImageView) itemView.findViewById(R.id.status);
            holder.collectIcon = (ImageView) itemView.findViewById(R.id.collect);
            holder.cover = (ImageView) itemView.findViewById(R.id.cover);
            holder.ratingBar = (RatingBar) itemView.findViewById(R.id.ratingbar);
            holder.progressBar = (RoundProgressBar) itemView.findViewById(R.id.progress);
            // The progress bar starts at 1 and nothing here changes its value; later steps only
            // show or hide it.
            holder.progressBar.setProgress(1);
            holder.courseStatusButton = (ImageButton) itemView.findViewById(R.id.course_status);
            holder.statusText = (TextView) itemView.findViewById(R.id.status_text);
            holder.position = (TextView) itemView.findViewById(R.id.position);
            holder.timeText = (TextView) itemView.findViewById(R.id.time);
            holder.updateTimeText = (TextView) itemView.findViewById(R.id.update_time);

            convertView = itemView;
            convertView.setTag(holder);
        } else {
            holder = (CourseViewHolder) convertView.getTag();
        }
        // A recycled row may still run the countdown of its previous course, whose onTick would
        // keep writing that course's time into this row, so it is cancelled first. The time and
        // date labels are then hidden until a branch below shows them again.
        holder.cancelCountDown();
        holder.timeText.setVisibility(View.GONE);
        holder.updateTimeText.setVisibility(View.GONE);
        holder.collectIcon.setVisibility(View.VISIBLE);

        final Course course = courses.get(i);
        // orderId is zero-based, so orderId 0 shows as "1.".
        holder.position.setText((course.orderId + 1) + ".");

        holder.albumName.setText(course.name);
        if (course.totalStudentNum > 0) {
            holder.watchedCount.setText("(" + course.totalStudentNum + ")");
            holder.watchedCount.setVisibility(View.VISIBLE);
        } else {
            holder.watchedCount.setVisibility(View.INVISIBLE);
        }

        // A course counts as collected when either the course flag or the local collect record
        // says so, unless a local uncollect record overrides both. toggleCollect applies the same
        // test, so a tap flips exactly what the icon shows.
        if ((course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id))
                && !CollectManager.getInstance().isUncollected("c_" + course.id)) {
            holder.collectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collected));
        } else {
            holder.collectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_collects));
        }
        holder.collectIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("type", "course");
                if (sourceType == -2) {
                    MobclickAgent.onEvent(context, "Teacher_like");
                } else if (sourceType == -3) {
                    MobclickAgent.onEvent(context, "Course_like");
                } else {
                    MobclickAgent.onEvent(context, "Album_like", map);
                }
                toggleCollect(course);
            }
        });
        CourseDownloader downloader = CourseDownloader.getInstance();

        // Both values come from the download record keyed by the course id as text. The checks
        // below treat a saved time of 0 as not downloaded, and treat a status of null as neither
        // complete nor studying.
        long updateTime = downloader.getSavedUpdateTime("" + course.id);
        String courseStatus = downloader.getCoursePath("" + course.id);
        //-------------控制左侧按钮的显示---------------------------------------
        if (suggestMode) {
            holder.collectIcon.setVisibility(View.INVISIBLE);
            holder.updateTimeText.setVisibility(View.VISIBLE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = format.format(course.firstPubTime);
            holder.updateTimeText.setText(dateStr);
            holder.updateTimeText.setVisibility(View.VISIBLE);
        } else {
            holder.collectIcon.setVisibility(View.VISIBLE);
            holder.updateTimeText.setVisibility(View.INVISIBLE);
        }

        //-------------------控制右侧按钮显示----------------------------------------
        if (!suggestMode || !course.freeStudy || hideActions) {
            // A download counts as current when its saved update time is at least the course's.
            // For example, a saved time of 500 against a course time of 600 means the course
            // changed after download, so the row falls through to the online or buy button.
            if ((updateTime != 0 && updateTime >= course.updateTime)) {
                // 已下载(离线学习)
                holder.courseStatusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.item_suggest_course_collect_bg));
                holder.courseStatusButton.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("离线学习");
                holder.courseStatusButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startStudy(course);
                    }
                });

            } else if ((course.hasBought || PayManager.getInstance().isPaid("c_" + course.id)) &&
                    (!suggestMode || hideActions)) {
                // 学习
                holder.courseStatusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),
                        R.drawable.item_suggest_course_collect_bg));
                holder.courseStatusButton.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("在线学习");
                holder.courseStatusButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LoadingCourseActivity.start(activity, course.id);
                    }
                });

            } else {
                //付费
                holder.courseStatusButton.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.courseStatusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),
                        R.drawable.item_suggest_course_get));
                holder.courseStatusButton.setClickable(true);
                // Price is stored in hundredths, so 1990 becomes 19.9 and is shown with two
                // decimals. A price of 0 or less shows the free label, and a tap opens the join
                // dialog instead of payment.
                final double price = course.price / 100d;
                // A sale counts only while its endTime is still ahead. The label and remaining
                // time are set at once, then a one-second countdown recomputes the text from the
                // clock. When it finishes, the countdown redraws the list so the row drops back to
                // its price label.
                if (course.activity && course.sail != null && course.sail.endTime > System.currentTimeMillis()) {
                    // 是活动
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.statusText.setText("限时免费");// 活动
                    // formatDuration receives whole seconds; an endTime 90,000 ms ahead gives 90.
                    holder.timeText.setText(CommonUtils.formatDuration((course.sail.endTime - System.currentTimeMillis()) / 1000, true));

                    holder.countDownTimer = new CountDownTimer(course.sail.endTime - System.currentTimeMillis(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            holder.timeText.setText(CommonUtils.formatDuration((course.sail.endTime - System.currentTimeMillis()) / 1000, true));
                        }

                        @Override
                        public void onFinish() {
                            holder.timeText.setVisibility(View.GONE);
                            notifyDataSetChanged();
                        }
                    };
                    holder.countDownTimer.start();
                } else {
                    // 非活动
                    if (price <= 0) {
                        holder.statusText.setText("免费");
                    } else {
                        holder.statusText.setText("￥" + CommonUtils.formatTwoDecimals(price));
                    }
                }
                // Free courses store the pay order key c_<id> and open the join dialog with type
                // 2, the same type the pay screen receives. Priced courses go through goToPay.
                holder.courseStatusButton.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        if (price <= 0d) {
                            if (sourceType == -2) {
                                MobclickAgent.onEvent(context, "Teacher_buy");
                            } else if (sourceType == -3) {
                                MobclickAgent.onEvent(context, "Course_buy");
                            } else {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("type", "course");
                                MobclickAgent.onEvent(context, "Album_buy", map);
                            }
                            PayManager.getInstance().setPayOrderKey("c_" + course.id);
                            new GroupJoinDialog(context).show(course.id, 2);
                        } else {
                            goToPay(course, holder);
                        }
                    }
                });
                // The listener is set first and then hidden together with the label in suggest
                // mode, even when hideActions is true.
                if (suggestMode) {
                    holder.courseStatusButton.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.GONE);
                }

            }
        } else {
            // 免费课程
            holder.courseStatusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),
                    R.drawable.item_suggest_course_collect_bg));
            holder.courseStatusButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("免费试学");
            holder.courseStatusButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "Album_try");
                    LoadingCourseActivity.start(activity, course.id);
                }
            });
        }
        // The status can come from the download record or from the course, and COMPLETE is checked
        // first. So a course marked complete in either source shows the done icon, even if the
        // other source says STUDY.
        if ((courseStatus != null && courseStatus.equals("COMPLETE")) ||
                (course.studyStatus != null && course.studyStatus.equals("COMPLETE"))) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else if ((courseStatus != null && courseStatus.equals("STUDY")) ||
                (course.studyStatus != null && course.studyStatus.equals("STUDY"))) {
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }

        // The first decimal digit picks whole or half stars. 3.875 gives 38 and 3, a remainder of
        // 8, so four stars. 3.25 gives remainder 2, so three stars. 4.5 gives remainder 5, so four
        // stars with the second flag set. Ratings below 1 hide both the bar and the learner count.
        int doubleStart = (int) (course.averageStar * 10);
        int intStart = (int) course.averageStar;
        if (intStart < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedCount.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.watchedCount.setVisibility(course.totalStudentNum > 0 ? View.VISIBLE : View.INVISIBLE);
            if (doubleStart - intStart * 10 >= 8) {
                intStart += 1;
                holder.ratingBar.setRating(intStart, false);
            } else if (doubleStart - intStart * 10 <= 2) {
                holder.ratingBar.setRating(intStart, false);
            } else {
                holder.ratingBar.setRating(intStart, true);
            }
        }

        // Any exception from building the address or fetching is printed, so a bad cover still
        // lets the row be returned.
        try {
            if (!hideActions && sourceType != 3) {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(course.cover, coverWidth),
                        800, R.drawable.album_default_icon, false);
            } else {
                ImageFetcher.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(course.cover, coverWidth),
                        800, R.drawable.album_default_icon, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Views of one inflated row, plus the sale countdown that is currently updating its timeText.
     */
    private class CourseViewHolder {
        TextView albumName;
        TextView watchedCount;
        ImageView statusIcon;
        ImageView collectIcon;
        ImageView cover;
        RatingBar ratingBar;
        RoundProgressBar progressBar;
        ImageButton courseStatusButton;
        TextView statusText;
        TextView position;
        TextView timeText;
        TextView updateTimeText;
        CountDownTimer countDownTimer;

        /**
         * The field is nulled after cancelling, so a later call from getView or
         * cancelCountDownTimers does nothing.
         */
        void cancelCountDown() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Logs the buy event for sourceType, then opens PayActivity with the course id, type 2 and the
     * author's name, sliding in from the left.
     */
    private void goToPay(Course course, CourseViewHolder holder) {
        if (sourceType == -2) {
            MobclickAgent.onEvent(context, "Teacher_buy");
        } else if (sourceType == -3) {
            MobclickAgent.onEvent(context, "Course_buy");
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", "course");
            MobclickAgent.onEvent(context, "Album_buy", map);

        }
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("id", course.id);
        intent.putExtra("type", 2);
        intent.putExtra("teacherName", course.author);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Used only by the offline study button. It logs the study event, then opens the course loader
     * with 0, the course's updateTime, true and its studyStatus.
     */
    private void startStudy(Course course) {
        if (sourceType == -2) {
            MobclickAgent.onEvent(context, "Teacher_study");
        } else if (sourceType == -3) {
            MobclickAgent.onEvent(context, "Course_study");
        } else {
            MobclickAgent.onEvent(context, "Album_study");

        }
        LoadingCourseActivity.start(activity, course.id, 0, course.updateTime, true, course.studyStatus);
    }

    /**
     * Stops the sale countdown of every row, so none keeps running or refreshes the list after the
     * screen's list is gone.
     */
    public void cancelCountDownTimers() {
        for (CourseViewHolder holder : holders) {
            holder.cancelCountDown();
        }
    }

    public void setSuggestMode(boolean mode) {
        suggestMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents in place, so a list obtained from getCourses sees the new courses; the
     * rows are not redrawn here.
     */
    public void setCourses(ArrayList<Course> courseList) {
        courses.clear();
        courses.addAll(courseList);
    }

    public void setHideActions(boolean hide) {
        this.hideActions = hide;
    }

    /**
     * Uses the same collected test as getView and hands the change to CollectManager. This method
     * does not redraw the row.
     */
    private void toggleCollect(Course course) {
        if ((course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id))
                && !CollectManager.getInstance().isUncollected("c_" + course.id)) {
            CollectManager.getInstance().cancelCourseCollect(course.id);
        } else {
            CollectManager.getInstance().collectCourse(course.id);
        }
    }
}
