/*
 * Shows a list of courses in one of two modes and keeps each row in step with the course download
 * state. In mode 1 (edit) a row shows the cached size and a delete button. In mode 0 it picks one
 * control from the downloader's queue, its active downloads, the saved update time and the
 * purchase state: a waiting or progress bar, an update button, a cache-download button, or an
 * offline-study marker. It also shows either a rating and price with a buy button, or an
 * online/offline study button. Each row's holder owns a DownloadListener that filters callbacks by
 * course id and redraws only that row. A second, shared listener refreshes the whole list. Every
 * holder is kept in a list so unregisterListeners can detach all of these listeners from the
 * downloader.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.listener.FinishListener;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.CourseDownloader.DeleteCallback;
import com.welrovex.jdxk.manager.CourseDownloader.DownloadListener;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RectangleProgressbar;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseListAdapter2 extends BaseAdapter {
    private Context context;
    private Activity activity;
    private FinishListener listener;
    /**
     * The adapter's own copy of the course list. The constructor and both setters copy into it,
     * but getCourses hands out this live list.
     */
    private ArrayList<Course> courses;
    /**
     * Every holder ever inflated, in creation order. Entries are never removed; the list is read
     * only by unregisterListeners.
     */
    private ArrayList<ViewHolder> holders;
    /**
     * Shared listener passed to downloads started by startPendingDownloads. It refreshes the whole
     * list instead of a single row.
     */
    private DownloadListener downloadListener;
    /**
     * Read again each time a row is bound and each time a callback fires, so switching to mode 1
     * also silences in-place progress updates from downloads already running.
     */
    private int mode = 0;// 0-非编辑 1-编辑
    /**
     * Pixel width of the cover image, taken from the 75dip dimension and truncated to an int. It
     * is added to each cover URL as a width parameter.
     */
    private int coverSize;
    /**
     * When true, rows for unpurchased courses hide the buy button and the price label. Nothing
     * else changes.
     */
    private boolean hideActions = false;
    private int filterType = 0;

    /**
     * Caches one row's views. course is the course the row currently shows and is replaced on
     * every bind. listener is created once per holder and compares course ids, so callbacks for a
     * course the row no longer shows are dropped.
     */
    private class ViewHolder {
        Course course;
        TextView albumName;
        TextView position;
        TextView watchedCount;

        LinearLayout studyLayout;
        ImageView studyStatusImage;
        RatingBar ratingBar;
        ImageView updateIcon;
        ImageView cover;
        TextView newTag;
        ImageButton statusButton;
        RectangleProgressbar progressBar;
        TextView status;
        TextView size;
        Button deleteCache;
        LinearLayout sizeLayout;
        RelativeLayout statusLayout;
        LinearLayout noteLayout;
        TextView noteCount;
        DownloadListener listener;

        LinearLayout cacheLayout;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. The
     * caller's list must not be null because addAll reads it.
     */
    public CourseListAdapter2(Activity activity, ArrayList<Course> courses, FinishListener listener) {
        this.activity = activity;
        this.context = activity;
        this.courses = new ArrayList<Course>();
        this.courses.addAll(courses);
        this.listener = listener;
        coverSize = (int) activity.getResources().getDimension(R.dimen.size_75dip);
        holders = new ArrayList<ViewHolder>();
        // Ignores every callback argument and only asks for a full redraw while in mode 0.
        downloadListener = new DownloadListener() {
            @Override
            public void onProgress(int status, int percent, long size, long courseId) {
                if (mode == 0) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int error, String message, long courseId) {
                if (mode == 0) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onComplete(int status, String path, long courseId) {
                if (mode == 0) {
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Changes the mode and the data together, then redraws. The same list object is refilled, so a
     * list obtained earlier from getCourses sees the new contents.
     */
    public void setModeAndCourses(int mode, ArrayList<Course> courses) {
        this.mode = mode;
        this.courses.clear();
        this.courses.addAll(courses);
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, not a copy. Changes made through it bypass
     * notifyDataSetChanged.
     */
    public ArrayList<Course> getCourses() {
        return this.courses;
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
        // The item id is just the position, so it does not stay with a course after one is
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view without a tag is treated as new and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_study_course, null);
            holder = new ViewHolder();
            holder.albumName = (TextView) convertView.findViewById(R.id.album_name);
            holder.watchedCount = (TextView) convertView.findViewById(R.id.watched_count);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.progressBar = (RectangleProgressbar) convertView.findViewById(R.id.course_progress);
            holder.statusButton = (ImageButton) convertView.findViewById(R.id.course_status);
            holder.status = (TextView) convertView.findViewById(R.id.status_text);
            holder.position = (TextView) convertView.findViewById(R.id.position);
            holder.sizeLayout = (LinearLayout) convertView.findViewById(R.id.size_layout);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.deleteCache = (Button) convertView.findViewById(R.id.delete_cache);
            holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.status_layout);
            holder.studyLayout = (LinearLayout) convertView.findViewById(R.id.study_layout);
            holder.studyStatusImage = (ImageView) convertView.findViewById(R.id.study_status_image);
            holder.newTag = (TextView) convertView.findViewById(R.id.new_tag);
            holder.noteLayout = (LinearLayout) convertView.findViewById(R.id.note_layout);
            holder.noteCount = (TextView) convertView.findViewById(R.id.note_count);
            holder.cacheLayout = (LinearLayout) convertView.findViewById(R.id.downloaded_layout);
            holder.updateIcon = (ImageView) convertView.findViewById(R.id.update_icon);
            // Created once per holder and reused for every course the row shows later. Each
            // callback checks holder.course at the moment it fires.
            holder.listener = new DownloadListener() {
                @Override
                public void onProgress(int status, int percent, long size, long courseId) {
                    // Progress arrives as a percentage, so the maximum is fixed at 100. For
                    // example, percent 40 fills 40 of 100.
                    if (mode == 1 || courseId != holder.course.id) {
                        return;
                    }
                    holder.progressBar.setMax(100);
                    holder.progressBar.setProgress(percent);
                    holder.progressBar.setSize(size);
                }

                @Override
                public void onError(int error, String message, long courseId) {
                    // Unlike the other two callbacks, this one checks the course id first and the
                    // mode second. Code 0 is handled as the finished download, not as a failure.
                    if (holder.course.id != courseId) {
                        return;
                    }
                    if (mode != 1) {
                        if (error == 0) {
                            // Sets the flag on the shared Course object, so later binds also treat
                            // this course as purchased.
                            holder.course.hasBought = true;
                            bindOfflineState(holder, holder.course);
                        } else {
                            // Any nonzero code redraws the whole list, so the row is re-derived
                            // from the downloader state. A toast appears only for a non-empty
                            // message.
                            notifyDataSetChanged();
                            if (message != null && message.length() > 0) {
                                ToastHelper.showToast(context, message);
                            }
                        }
                    }
                }

                @Override
                public void onComplete(int status, String path, long courseId) {
                    if (mode == 1 || courseId != holder.course.id) {
                        return;
                    }
                    // onComplete only acknowledges the request before any transfer starts, so the
                    // bar shows the waiting text at 0 of 100; the finished download arrives as
                    // onError with code 0.
                    holder.progressBar.setText("等待中...");
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setMax(100);
                }
            };
            // The tag lets a recycled view find its holder again. Each new inflation adds one more
            // holder to the list.
            convertView.setTag(holder);
            holders.add(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Before this row is bound to a new course, the row's listener and the shared listener are
        // removed from the pending queue of the course the row showed before. Otherwise that queue
        // would keep updating a row that now shows a different course.
        if (holder.course != null) {
            CourseDownloader.getInstance().removePendingListener(holder.course.id, holder.listener);
            CourseDownloader.getInstance().removePendingListener(holder.course.id, downloadListener);
        }
        final Course course = courses.get(position);
        // orderId is zero-based on screen; for example, orderId 0 shows as "1.".
        holder.position.setText((course.orderId + 1) + ".");
        holder.course = course;
        holder.albumName.setText(course.name);
        // Reset on every bind. Only bindDownloading and bindUpdateState make the update icon
        // visible again.
        holder.updateIcon.setVisibility(View.GONE);
        if (course.noteCount > 0) {
            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.noteCount.setText("" + course.noteCount);
        } else {
            holder.noteLayout.setVisibility(View.GONE);
        }
        // Any exception from building the URL or fetching the image is printed and swallowed, so a
        // bad cover does not stop the rest of the row from binding.
        try {
            ImageFetcher.getInstance().fetchImage(holder.cover,
                    BitmapUtils.addImageWidthParam(course.cover, coverSize), 800,
                    R.drawable.album_default_icon, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // INVISIBLE keeps the count's space in the layout, unlike the GONE used in edit mode.
        if (course.totalStudentNum > 0) {
            holder.watchedCount.setText("(" + course.totalStudentNum + ")");
            holder.watchedCount.setVisibility(View.VISIBLE);
        } else {
            holder.watchedCount.setVisibility(View.INVISIBLE);
        }
        final CourseDownloader downloader = CourseDownloader.getInstance();
        // localtime 0 is read as "never cached" in the branches below. getCoursePath's result is
        // compared only with "COMPLETE" and "STUDY".
        long localtime = downloader.getSavedUpdateTime("" + course.id);
        String courseStatus = downloader.getCoursePath("" + course.id);
        // Edit mode: rating, count and new tag are hidden, the cached size and delete button are
        // shown, and all download controls are hidden.
        if (mode == 1) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.watchedCount.setVisibility(View.GONE);
            holder.newTag.setVisibility(View.GONE);
            holder.deleteCache.setVisibility(View.VISIBLE);
            holder.sizeLayout.setVisibility(View.VISIBLE);
            holder.size.setText(CourseDownloader.getInstance().getCourseSize("" + course.id));
            holder.statusLayout.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.cacheLayout.setVisibility(View.GONE);
            // The course and downloader are captured per bind, so the click deletes the files of
            // the course shown when the row was bound.
            holder.deleteCache.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(context, "MyCourse_course_delete");
                    downloader.deleteCourseFiles(course.id, new DeleteCallback() {
                        @Override
                        public void onDeleted(boolean successed) {
                            // The list may have changed since this row was bound, so removal
                            // happens only while the course is still in the list. When the last course
                            // goes, the finish listener is told, and the downloader state is then
                            // saved through the cache queue.
                            if (successed && courses.contains(course)) {
                                // Removes the course by equals, the same test contains used just
                                // above.
                                courses.remove(course);
                                notifyDataSetChanged();
                                if (courses.size() <= 0) {
                                    if (listener != null) {
                                        listener.onFinish();
                                    }
                                }
                                CourseCache.getInstance().post(CourseDownloader.getInstance().createSaveTask(-1L));
                            } else {
                                ToastHelper.showToast(context, "删除失败");
                            }
                        }
                    });
                }
            });
            // The downloader's stored status and the course's own studyStatus are checked
            // together, and COMPLETE from either source wins over STUDY. The same three-way choice
            // is repeated for purchased rows in mode 0.
            if ((courseStatus != null && courseStatus.equals("COMPLETE"))
                    || (course.studyStatus != null && course.studyStatus.equals("COMPLETE"))) {
                holder.studyStatusImage.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.course_list_item_finish));
            } else if ((courseStatus != null && courseStatus.equals("STUDY"))
                    || (course.studyStatus != null && course.studyStatus.equals("STUDY"))) {
                holder.studyStatusImage.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.course_list_item_studying));
            } else {
                holder.studyStatusImage.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.course_list_item_nostudy));
            }
        } else if (mode == 0) {
            holder.deleteCache.setVisibility(View.GONE);
            holder.sizeLayout.setVisibility(View.GONE);
            holder.statusLayout.setVisibility(View.VISIBLE);
            // A non-null pending list means the course is queued but not started. The row shows
            // the waiting text at 0 of 100 and joins the queue with its own listener.
            if (downloader.getPendingListeners(course.id) != null) { // 等待下载
                holder.cacheLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setText("等待中...");
                holder.progressBar.setProgress(0);
                holder.progressBar.setMax(100);
                CourseDownloader.getInstance().addPendingListener(course.id, holder.listener);
                final ViewHolder bindHolder = holder;
                holder.progressBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("page", "album");
                        MobclickAgent.onEvent(context, "MyCourse_course_download_stop", map);
                        // Cancelling redraws only this row, as the cache-download button, without
                        // refreshing the list.
                        CourseDownloader.getInstance().cancelDownload(course.id);
                        bindCacheButton(bindHolder, course);
                    }
                });
            } else if (downloader.getDownload(course.id + "") != null) { //下载中
                holder.cacheLayout.setVisibility(View.GONE);
                if (downloader.getDownloadTotal(course.id + "") > 0) {
                    holder.progressBar.setSize(downloader.getDownloadTotal(course.id + ""));
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setText("等待中...");
                if (downloader.getProgress(course.id) >= 0) {
                    holder.progressBar.setMax(100);
                    holder.progressBar.setSize(downloader.getTotalSize(course.id));
                    holder.progressBar.setProgress((int) downloader.getProgress(course.id));
                }
                // Unlike the queued case, this uses addDownloadListener because the transfer
                // already exists.
                downloader.addDownloadListener(course.id, holder.listener);
                final ViewHolder bindHolder = holder;
                holder.progressBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("page", "album");
                        MobclickAgent.onEvent(context, "MyCourse_course_download_stop", map);
                        CourseDownloader.getInstance().cancelDownload(course.id);
                        bindCacheButton(bindHolder, course);
                    }
                });
            } else if (localtime != 0 && localtime < course.updateTime) { // 缓存需要更新
                holder.cacheLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                bindUpdateState(holder, course);
            } else if (!course.hasBought && !PayManager.getInstance().isPaid("c_" + course.id)) {
                holder.progressBar.setVisibility(View.GONE);
                holder.cacheLayout.setVisibility(View.GONE);
            } else if (downloader.getSavedUpdateTime("" + course.id) == 0) {
                holder.cacheLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setText("下载缓存");
                holder.progressBar.setMax(100);
                holder.progressBar.setProgress(100);
                final ViewHolder bindHolder = holder;
                holder.progressBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownload(course, bindHolder);
                    }
                });
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.cacheLayout.setVisibility(View.VISIBLE);
            }
            if (course.newCourse) {
                holder.newTag.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the new tag takes the note count's place without
                // shifting the layout.
                holder.noteLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.newTag.setVisibility(View.GONE);
            }
            if (!course.hasBought && !PayManager.getInstance().isPaid("c_" + course.id)) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.watchedCount.setVisibility(View.VISIBLE);
                holder.sizeLayout.setVisibility(View.GONE);
                holder.studyLayout.setVisibility(View.GONE);
                // Rating rounding works in tenths. topCharge is the star average times 10,
                // truncated, and topChatge is the whole stars. The leftover tenth 8–9 rounds up,
                // 3–7 gives a half star, and 0–2 rounds down. For example, 4.5 gives 45 and 4, so
                // the leftover is 5 and the rating shows four and a half stars. An average below 1
                // hides the rating and the count.
                int topCharge = (int) (course.averageStar * 10);
                int topChatge = (int) course.averageStar;
                if (topChatge < 1) {
                    holder.ratingBar.setVisibility(View.INVISIBLE);
                    holder.watchedCount.setVisibility(View.INVISIBLE);
                } else {
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.watchedCount.setVisibility(course.totalStudentNum > 0 ? View.VISIBLE : View.INVISIBLE);
                    if (topCharge - topChatge * 10 >= 8) {
                        holder.ratingBar.setRating(topChatge + 1, false);
                    } else if (topCharge - topChatge * 10 > 2) {
                        holder.ratingBar.setRating(topChatge, true);
                    } else {
                        holder.ratingBar.setRating(topChatge, false);
                    }
                }
                holder.statusButton.setVisibility(View.VISIBLE);
                holder.status.setVisibility(View.VISIBLE);
                holder.statusButton.setImageDrawable(ContextCompat.getDrawable(
                        MyApplication.getInstance().getApplication(), R.drawable.item_suggest_course_get));
                holder.statusButton.setClickable(true);
                // Price is stored in hundredths; for example, 1990 becomes 19.9 and is then
                // formatted to two decimals.
                final double price =  course.price/ 100.0;
                // An activity course with a sale whose end time is still in the future shows the
                // limited-free label. Only the label changes: the click below still branches on
                // price.
                if (course.activity && course.sail != null && course.sail.endTime > System.currentTimeMillis()) {
                    holder.status.setText("限时免费");
                } else if (price <= 0) {
                    holder.status.setText("免费");
                } else {
                    holder.status.setText("￥" + CommonUtils.formatTwoDecimals(price));
                }
                final ViewHolder bindHolder = holder;
                // Free courses (price 0 or less) store the pay order key and open GroupJoinDialog
                // with the course id and 2. Paid courses open PayActivity through buyCourse.
                holder.statusButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (price <= 0) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("type", "course");
                            MobclickAgent.onEvent(context, "Album_buy", map);
                            PayManager.getInstance().setPayOrderKey("c_" + course.id);
                            new GroupJoinDialog(context).show(course.id, 2);
                        } else {
                            buyCourse(course, bindHolder);
                        }
                    }
                });
                // Applied after the button is fully set up, so hiding it leaves the listener in
                // place.
                if (hideActions) {
                    holder.statusButton.setVisibility(View.GONE);
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                holder.statusButton.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.item_suggest_course_collect_bg));
                holder.ratingBar.setVisibility(View.GONE);
                holder.watchedCount.setVisibility(View.GONE);
                // Online study is offered when nothing is cached or the cache is older than the
                // course. Otherwise offline study launches with the cached update time and study
                // status.
                if ((localtime == 0 || localtime < course.updateTime)) {
                    holder.status.setText("在线学习");
                    holder.statusButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LoadingCourseActivity.start(activity, course.id);
                        }
                    });
                } else {
                    holder.status.setText("离线学习");
                    holder.statusButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startStudy(course);
                        }
                    });
                }
                holder.studyLayout.setVisibility(View.VISIBLE);
                holder.sizeLayout.setVisibility(View.GONE);
                if ((courseStatus != null && courseStatus.equals("COMPLETE"))
                        || (course.studyStatus != null && course.studyStatus.equals("COMPLETE"))) {
                    holder.studyStatusImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.course_list_item_finish));
                } else if ((courseStatus != null && courseStatus.equals("STUDY"))
                        || (course.studyStatus != null && course.studyStatus.equals("STUDY"))) {
                    holder.studyStatusImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.course_list_item_studying));
                } else {
                    holder.studyStatusImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.course_list_item_nostudy));
                }
            }
        }
        return convertView;
    }

    /**
     * Logs the buy event, then opens PayActivity for this course with type 2 and the author name.
     */
    private void buyCourse(Course course, ViewHolder holder) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "album");
        MobclickAgent.onEvent(context, "MyCourse_course_buy", map);
        // Extras are read by key on the receiving side, so the keys must match the ones PayActivity
        // reads.
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("id", course.id);
        intent.putExtra("type", 2);
        intent.putExtra("teacherName", course.author);
        activity.startActivity(intent);
        // Called right after startActivity, so the slide animation applies to this launch.
        activity.overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /**
     * Starts an update download that reports to the row's own listener, and shows the update icon
     * while it runs. Cancelling returns the row to the update button, not the cache-download
     * button.
     */
    private void bindDownloading(Course course, ViewHolder holder) {// 开始下载
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "album");
        MobclickAgent.onEvent(context, "MyCourse_course_download", map);
        holder.updateIcon.setVisibility(View.VISIBLE);
        holder.cacheLayout.setVisibility(View.GONE);
        CourseDownloader.getInstance().startDownloadWithNetworkCheck(course.id, holder.listener);
        holder.progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("page", "album");
                MobclickAgent.onEvent(context, "MyCourse_course_download_stop", map);
                CourseDownloader.getInstance().cancelDownload(course.id);
                bindUpdateState(holder, course);
            }
        });
    }

    /**
     * Starts the first download for the row with its own listener. The bar's text is left as it is
     * until onComplete or onProgress reaches the listener. Cancelling returns the row to the
     * cache-download button.
     */
    private void startDownload(Course course, ViewHolder holder) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "album");
        MobclickAgent.onEvent(context, "MyCourse_course_download", map);
        CourseDownloader.getInstance().startDownloadWithNetworkCheck(course.id, holder.listener);
        holder.progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("page", "album");
                MobclickAgent.onEvent(context, "MyCourse_course_download_stop", map);
                CourseDownloader.getInstance().cancelDownload(course.id);
                bindCacheButton(holder, course);
            }
        });
    }
    
    /**
     * Logs the study event and opens the course from its cache, passing 0, the course updateTime,
     * true and its study status.
     */
    private void startStudy(Course course) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "album");
        MobclickAgent.onEvent(context, "MyCourse_course_study", map);
        LoadingCourseActivity.start(activity, course.id, 0, course.updateTime, true, course.studyStatus);
    }

    /**
     * Reached from the holder listener when a download ends with code 0. It switches only this row
     * to the offline-study button and the cached marker, without redrawing the list.
     */
    private void bindOfflineState(ViewHolder holder, Course course) {// 离线学习
        holder.newTag.setVisibility(View.GONE);
        holder.statusButton.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.statusButton.setImageDrawable(ContextCompat.getDrawable(
                MyApplication.getInstance().getApplication(), R.drawable.item_suggest_course_collect_bg));
        holder.statusButton.setClickable(true);
        holder.cacheLayout.setVisibility(View.VISIBLE);
        holder.status.setText("离线学习");
        final Course bindCourse = course;
        holder.statusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startStudy(bindCourse);
            }
        });
    }

    /**
     * The same full-bar cache-download state that getView builds for a purchased, never-cached
     * course, applied in place after a cancel.
     */
    private void bindCacheButton(ViewHolder holder, Course course) {// 点击后生成下载缓存
        final ViewHolder bindholder = holder;
        final Course bindCourse = course;
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setText("下载缓存");
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(100);
        holder.cacheLayout.setVisibility(View.GONE);
        holder.progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(bindCourse, bindholder);
            }
        });
    }

    /**
     * Full bar with the update label and icon. A click starts the update download through
     * bindDownloading.
     */
    private void bindUpdateState(ViewHolder holder, Course course) {//取消下载变成更新
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.updateIcon.setVisibility(View.VISIBLE);
        holder.progressBar.setText("更新");
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(100);
        holder.cacheLayout.setVisibility(View.GONE);
        holder.statusButton.setClickable(true);
        final ViewHolder bindholder = holder;
        final Course bindCourse = course;
        holder.progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDownloading(bindCourse, bindholder);
            }
        });
    }

    /**
     * Changing the flag redraws every row, because the flag is read in getView.
     */
    public void setHideActions(boolean hideActions) {
        this.hideActions = hideActions;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the same list object, the same way setModeAndCourses does, but
     * keeps the current mode.
     */
    public void setCoursesAndFilter(ArrayList<Course> courses, int filterType) {
        this.filterType = filterType;
        this.courses.clear();
        this.courses.addAll(courses);
        notifyDataSetChanged();
    }


    /**
     * For each purchased course whose saved update time is older than its updateTime (including
     * never cached, where the saved time is 0), this starts a download with the shared listener.
     * Courses already queued or downloading are skipped. The list is redrawn after each start and
     * once more at the end.
     */
    public void startPendingDownloads() {
        for (int i = 0; i < courses.size(); i++) {
            Course course = courses.get(i);
            if (!(course.hasBought || PayManager.getInstance().isPaid("c_" + course.id))) {
                continue;
            }
            if (CourseDownloader.getInstance().getSavedUpdateTime("" + course.id) < course.updateTime
                    && CourseDownloader.getInstance().getPendingListeners(course.id) == null
                    && CourseDownloader.getInstance().getDownload("" + course.id) == null) {
                CourseDownloader.getInstance().startDownload(course.id, downloadListener);
                notifyDataSetChanged();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes courses from the front one at a time. Each one's files are deleted with a null
     * callback, so the loop does not wait for the deletes to finish, and the list is redrawn after
     * every removal. One save task is posted after the loop ends.
     */
    public void clearCourses() {
        while (courses.size() > 0) {
            Course course = courses.get(0);
            CourseDownloader.getInstance().deleteCourseFiles(course.id, null);
            courses.remove(0);
            notifyDataSetChanged();
        }
        CourseCache.getInstance().post(CourseDownloader.getInstance().createSaveTask(-1L));
    }

    /**
     * Detaches the listener of every holder ever created, then the shared listener, through
     * removeListener2. Null entries are skipped.
     */
    public void unregisterListeners() {
        for (int i = 0; i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            if (holder != null) {
                CourseDownloader.getInstance().removeListener2(holder.listener);
            }
        }
        CourseDownloader.getInstance().removeListener2(downloadListener);
    }
}
