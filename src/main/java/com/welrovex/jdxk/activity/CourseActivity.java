/*
 * Shows one course's detail screen. The header holds the cover, author, rating and collect and
 * share buttons. A three-page pager holds the comment, description and related fragments, and a
 * bottom area's buttons follow the course's purchase and download state. onCreate loads the header
 * dimensions, reads the course (or only its id) from the launching intent, builds the fragments
 * and registers a receiver for login, purchase and collect-state broadcasts. setCourse fills the
 * header and then calls updateBottomState, which picks one of five button states. The download
 * states register callbacks with the DownloadManager singleton that switch the state when a
 * download finishes. Fragments report their list scrolling back through the HeaderScrollListener
 * methods, which translate the header upward so it collapses while the tabs stay reachable.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CoursePagerAdapter;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.CourseAboutFragment;
import com.welrovex.jdxk.fragment.CourseCommentFragment;
import com.welrovex.jdxk.fragment.CourseDescriptionFragment;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.DownloadManager;
import com.welrovex.jdxk.manager.DownloadManager.Callback;
import com.welrovex.jdxk.manager.DownloadManager.StatusCallback;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RectangleProgressbar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.dialog.AlbumBuyDialog;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseActivity extends BaseActivity implements ViewPager.OnPageChangeListener, OnClickListener, HeaderScrollListener {
    private ImageView       shareButton;
    private LinearLayout    backLayout;
    private ImageView       collectButton;
    private ImageView       coverImage;
    /**
     * Pixel size read in initFragments from size_100dip; setCourse passes it both to the sized-URL
     * helper and to the image loader for the cover.
     */
    private int             coverSize;
    private TextView        categoryNameView;
    private TextView        authorNameView;
    private TextView        courseNameView;
    private TextView        watchedCountView;
    private RatingBar       ratingBar;
    private LinearLayout    downloadedLayout;
    private LinearLayout    headerLayout;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Index of the page last marked as shown. onPageSelected hides this page before showing the
     * new one, and onPause and onResume forward hide and show calls to it.
     */
    private int             currentPage = 0;
    private String[]        tabTitles;
    private String[]        tabKeys;
    /**
     * Chooses which analytics event reportTabEvent sends for the next page change; reportTabEvent
     * resets it to false after one use.
     */
    private boolean         isTabClick = false;
    private Handler         handler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                        }
                                    };
    private TextView        bottomButton;
    private ViewPager       viewPager;
    private CoursePagerAdapter     pagerAdapter;
    private ArrayList<Fragment>     fragments;
    /**
     * The running promotion countdown. showBuyState cancels any previous instance before it starts
     * a new one, so at most one ticks into timeView.
     */
    CountDownTimer          countDownTimer;
    TextView                timeView;
    long                    courseId;
    Course                  course;
    /**
     * Taken from the "jump" extra; when true, exitPage restarts MainActivity as a fresh task
     * instead of returning a result.
     */
    private boolean         fromJump;
    /**
     * Used by getScrollOffset as the height counted for the list rows before position 2.
     */
    private int             maxHeaderHeight;
    /**
     * Negative limit, so the most the header can be translated upward in onScroll is this
     * distance.
     */
    private int             headerOffset;
    /**
     * Set on page selection so that the next onScroll from the new page, when firstItemOffset is
     * 0, leaves the header where it is; any later scroll callback clears it.
     */
    private boolean         ignoreScroll = false;
    private int             firstItemOffset = 0;
    /**
     * The header's on-screen Y, measured on the first scroll callback and then cached; 0 means it
     * has not been measured yet.
     */
    private int             headerScreenY = 0;
    private DownloadManager downloadManager;
    RectangleProgressbar    progressBar;
    Button                  getButton;
    // 课程被订阅/被更新广播
    private CourseReceiver  receiver;

    /**
     * 上报选项卡切换事件
     */
    private void reportTabEvent(int index) {
        // The same index selects the analytics name from tabKeys; a tab tap is logged under "tab"
        // and a swipe under "destination".
        HashMap<String, String> map = new HashMap<String, String>();
        if (isTabClick) {
            map.put("tab", tabKeys[index]);
            com.umeng.analytics.MobclickAgent.onEvent(this, "Course_tab", map);
            isTabClick = false;
        } else {
            map.put("destination", tabKeys[index]);
            com.umeng.analytics.MobclickAgent.onEvent(this, "Swipe_course", map);
        }
    }

    /**
     * 注册广播
     */
    private void registerReceivers() {
        // The receiver instance is reused, so the object given to unregisterReceivers is the one
        // that was registered.
        if (receiver == null) {
            receiver = new CourseReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.changeuser"); // 登录状态变化
        filter.addAction("com.welrovex.jdxk.buynewcourse"); // 加入新课程
        filter.addAction("com.welrovex.jdxk.coursecollectstatechange"); // 收藏状态变化
        // Paired with unregisterReceivers in onDestroy; the broadcasts it listens for change the
        // login, bought and collected state that this screen shows.
        registerReceiver(receiver, filter);
    }

    /**
     * 注销广播
     */
    private void unregisterReceivers() {
        // Must follow registerReceivers; the platform throws IllegalArgumentException for a
        // receiver that is not registered.
        unregisterReceiver(receiver);
    }

    /**
     * 更新底部按钮及标题布局
     */
    private void updateBottomState() {
        // The stored update time is the version that was downloaded. For example, a stored 100
        // against a course updateTime of 200 gives the update state, while 0 (nothing stored)
        // skips that branch.
        downloadManager = DownloadManager.getInstance();
        long updateTime = downloadManager.getUpdateTime(course.id + "");
        // Hidden on every call; only the promotion branch of showBuyState shows the countdown
        // again.
        timeView.setVisibility(View.GONE);
            if ((updateTime != 0) && (updateTime < course.updateTime)) {
                showUpdateState();
            } else if (course.hasBought || BoughtCourseManager.getInstance().isBought("c_" + course.id)) {
                if (downloadManager.getUpdateTime(course.id + "") == 0) {
                    showDownloadState();
                } else {
                    showOfflineState();
                }
            } else {
                // Unbought courses of types 1 and 2 only offer the syllabus view; every other type
                // gets the price or free buttons.
                if ((course.type == 1) || (course.type == 2)) {
                    showViewSyllabus();
                } else {
                    showBuyState();
                }
            }
    }

    /**
     * 初始化碎片化界面
     */
    private void initFragments() {
        // Fragment order fixes the page indices: 0 comment, 1 description, 2 about. setCourse
        // relies on index 0, and the receiver casts index 2, so reordering breaks both.
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        fragments = new ArrayList<Fragment>();
        CourseCommentFragment courseCommentFragment;
        courseCommentFragment = CourseCommentFragment.newInstance(courseId);
        // Each page reports its list scrolling to this activity so the shared header can follow
        // whichever page is current.
        courseCommentFragment.setHeaderScrollListener(this);
        fragments.add(courseCommentFragment);

        CourseDescriptionFragment courseDescriptionFragment;
        courseDescriptionFragment = CourseDescriptionFragment.newInstance(courseId);
        courseDescriptionFragment.setHeaderScrollListener(this);
        fragments.add(courseDescriptionFragment);

        CourseAboutFragment courseAboutFragment;
        courseAboutFragment = CourseAboutFragment.newInstance(courseId);
        courseAboutFragment.setHeaderScrollListener(this);
        fragments.add(courseAboutFragment);

        pagerAdapter = new CoursePagerAdapter(getSupportFragmentManager(), fragments);
        // The titles are matched to pages by position, so tabTitles needs one entry per fragment.
        pagerAdapter.setTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);

        tabStrip.setViewPager(viewPager);
        setupTabStrip();
    }

    /**
     * 设置选项卡样式
     */
    private void setupTabStrip() {
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * 加载头部尺寸
     */
    private void loadDimensions() {
        maxHeaderHeight = getResources().getDimensionPixelSize(R.dimen.course_max_header_height);
        // Stored negated because it is compared directly against translation values, which are
        // negative when the header moves up.
        headerOffset = -getResources().getDimensionPixelSize(R.dimen.course_header_offset_dis);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Analytics names indexed by page position, read by reportTabEvent.
        tabKeys = new String[]{"description", "comment", "related"};
        Intent getintent = getIntent();
        course = (Course) getintent.getSerializableExtra("course");
        // The id defaults to -1 when the extra is missing; the course object may also be absent.
        courseId = getintent.getLongExtra("courseId", -1);
        fromJump = getintent.getBooleanExtra("jump", false);
        tabTitles = new String[]{"课程评价", "简介", "相关"};
        coverImage = (ImageView) findViewById(R.id.cover);
        timeView = (TextView) findViewById(R.id.time);
        downloadedLayout = (LinearLayout) findViewById(R.id.downloaded_layout);
        bottomButton = (TextView) findViewById(R.id.bottom_button);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);
        categoryNameView = (TextView) findViewById(R.id.category_name);
        backLayout = (LinearLayout) findViewById(R.id.title_left);
        backLayout.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.title_right);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(this);
        collectButton = (ImageView) findViewById(R.id.collect);
        collectButton.setOnClickListener(this);
        authorNameView = (TextView) findViewById(R.id.author_name);
        courseNameView = (TextView) findViewById(R.id.course_name);
        watchedCountView = (TextView) findViewById(R.id.watched_count);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        getButton = (Button) findViewById(R.id.get);
        progressBar = (RectangleProgressbar) findViewById(R.id.course_progress);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 5 exceeds the two neighbours needed for three pages, so every fragment stays
        // alive and keeps receiving scroll, show and hide calls.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(this);
        // Without a passed Course, a placeholder holding only the id is created, so later code
        // that reads course.id does not meet null; the header and bottom state stay unfilled until
        // setCourse runs.
        if (course != null) {
            setCourse(course);
        } else {
            course = new Course();
            course.id = courseId;
        }
    }

    /**
     * 需要升级
     */
    final void showUpdateState() {
        // In this state the bottom button still opens the course online through startLoading.
        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLoading();
                    }
                });
        downloadedLayout.setVisibility(View.GONE);
        // A queued update task shows the waiting label, registers a status callback whose methods
        // are all empty, and lets a tap on the progress bar cancel the wait.
        if (DownloadManager.getInstance().getWaitingTask(course.id) != null) {
            getButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            getButton.setBackgroundDrawable(ContextCompat.getDrawable(CourseActivity.this, R.drawable.item_suggest_course_collect_bg));
            getButton.setText("等待中...");
            StatusCallback statusCallback = new StatusCallback() {

                @Override
                public void waitting(int progress, long size) {
                }

                @Override
                public void paused(int progress, long size) {
                }

                @Override
                public void downloading(int progress, long size) {
                }

                @Override
                public void finished(int progress, long size) {
                }

                @Override
                public void failed(int progress, long size) {
                }
            };
            DownloadManager.getInstance().addWaitingCallback(course.id, statusCallback);
            progressBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 取消等待更新
                    DownloadManager.getInstance().cancelWaiting(course.id);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            getButton.setVisibility(View.VISIBLE);
            getButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            // With nothing queued, the update button goes through startLoading rather than
            // starting a download from here.
            getButton.setText("更新");
            getButton.setClickable(true);
            getButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoading();
                }
            });
        }
    }

    /**
     * 显示下载状态
     */
    final void showDownloadState() {
        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
        downloadedLayout.setVisibility(View.GONE);
            // Sizes the bar from the manager's stored content length only when that length is
            // known to be positive.
            if (DownloadManager.getInstance().getContentLength(course.id + "") > 0) {
                progressBar.setSize(DownloadManager.getInstance().getContentLength(course.id + ""));
            }
            // Three cases follow: a queued task, an active download, or neither; each one wires
            // the get button and progress bar differently.
            if (downloadManager.getWaitingTask(course.id) != null) {
                getButton.setVisibility(View.VISIBLE);
                getButton.setText("等待中...");
                progressBar.setVisibility(View.GONE);
                // Only a non-negative stored progress is copied, on a 0 to 100 scale.
                if (downloadManager.getProgress(course.id) >= 0) {
                    progressBar.setMax(100);
                    progressBar.setProgress((int) (downloadManager.getProgress(course.id)));
                }
                StatusCallback statusCallback = new StatusCallback() {

                    @Override
                    public void waitting(int progress, long size) {
                    }

                    @Override
                    public void paused(int progress, long size) {
                    }

                    @Override
                    public void downloading(int progress, long size) {
                    }

                    // When the queued download completes, types 1 and 2 switch to the syllabus
                    // view and all others switch to offline study.
                    @Override
                    public void finished(int progress, long size) {
                        // 下载成功
                        if ((course.type == 1) || (course.type == 2)) {
                            showViewSyllabus();
                        } else {
                            showOfflineState();
                        }
                    }

                    @Override
                    public void failed(int progress, long size) {
                    }
                };
                downloadManager.addWaitingCallback(course.id, statusCallback);
                progressBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 取消等待下载
                        DownloadManager.getInstance().cancelWaiting(course.id);
                    }
                });
                getButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation cannot be dismissed by back or an outside tap; only the
                        // confirm button deletes the course's downloaded content.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(CourseActivity.this,
                                R.style.DialogStyle);
                        dialog.setMessage(R.string.confirm_delete_tips);
                        dialog.setPositiveButton(R.string.confirm,
                                new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // 删除本地路径及book内容
                                        downloadManager.deleteCourse(course);
                                    }
                                }
                                );
                        dialog.setNegativeButton(R.string.cancel,
                                new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });
                        Dialog dialog2 = dialog.create();
                        dialog2.setCancelable(false);
                        dialog2.show();
                    }
                });
            } else if (downloadManager.getDownloadingTask(course.id + "") != null) {
                // INVISIBLE rather than GONE keeps the button's layout space while the progress
                // bar takes its place.
                getButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if (downloadManager.getProgress(course.id) >= 0) {
                    progressBar.setMax(100);
                    progressBar.setProgress((int) (downloadManager.getProgress(course.id)));
                }
                StatusCallback statusCallback = new StatusCallback() {
                    @Override
                    public void waitting(int progress, long size) {
                    }

                    @Override
                    public void paused(int progress, long size) {
                    }

                    // Progress arrives on the same 0 to 100 scale used when the bar was preloaded
                    // above.
                    @Override
                    public void downloading(int progress, long size) {
                        // 更新下载进度
                        progressBar.setMax(100);
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void finished(int progress, long size) {
                        // 下载成功
                        if ((course.type == 1) || (course.type == 2)) {
                            showViewSyllabus();
                        } else {
                            showOfflineState();
                        }
                    }

                    @Override
                    public void failed(int progress, long size) {
                    }
                };
                downloadManager.addDownloadingCallback(course.id, statusCallback);
                // A tap on the bar goes through resumeDownload, which toggles the download with
                // switchDownload.
                progressBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resumeDownload();
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
                getButton.setVisibility(View.VISIBLE);
                getButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
                getButton.setClickable(true);
                // With no task at all, the button offers to start caching the course.
                getButton.setText("下载缓存");
                getButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload();
                    }
                });
            }
    }

    /**
     * 购买
     */

    final void showBuyState() {
        downloadedLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        getButton.setVisibility(View.VISIBLE);
        getButton.setBackgroundResource(R.drawable.item_suggest_course_get);
        // The price is stored in hundredths; for example, 1990 becomes 19.9 for display, and 0 or
        // less counts as free.
        double price = course.price / 100.0;
        // A promotion is shown only when the activity flag is set, sale data exists and its end
        // time is still in the future.
        if ((course.activity) && (course.sail != null) && (course.sail.endTime > System.currentTimeMillis())) {
            getButton.setText("限时免费");
            bottomButton.setText("限时免费");
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            timeView.setVisibility(View.VISIBLE);
            // The first text is set at once, so the label does not stay blank until the first
            // tick; the remaining milliseconds are divided by 1000, so 90,000 ms shows as 90
            // seconds.
            timeView.setText(PriceFormatter.formatCountdown((course.sail.endTime - System.currentTimeMillis()) / 1000, true));
            countDownTimer = new CountDownTimer(course.sail.endTime-System.currentTimeMillis(), 1000)
            {

                /**
                 * 定时回调
                 *
                 * @param millisUntilFinished 剩余时间
                 */
                @Override
                public void onTick(long millisUntilFinished) {
                    timeView.setText(PriceFormatter.formatCountdown(millisUntilFinished/1000, true));
                }

                /**
                 * 结束回调
                 */
                @Override
                public void onFinish() {
                    if (course!=null) {
                        if (course.sail!=null) {
                            // Zeroing the end time makes the recursive showBuyState below fall
                            // through to the price branch instead of starting another countdown.
                            course.sail.endTime = 0;
                            timeView.setVisibility(View.GONE);
                        }
                    }
                    showBuyState();
                }
            };
            countDownTimer.start();
        } else {
            if (price <= 0) {
                getButton.setText("免费");
                bottomButton.setText("免费获取");
            } else {
                getButton.setText("￥" + PriceFormatter.formatPrice(price));
                bottomButton.setText("立即购买");
            }
        }
        // Both the get button and the bottom button lead to buyCourse, whichever text they show.
        getButton.setClickable(true);
        getButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buyCourse();
            }
        });
        bottomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buyCourse();
            }
        });
    }

    /**
     * 离线状态
     */
    final void showOfflineState() {
        // Only the downloaded marker stays visible, and the bottom button starts offline study.
        downloadedLayout.setVisibility(View.VISIBLE);
        getButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        bottomButton.setText("离线学习");
        bottomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
    }

    /**
     * 查看课程和课单
     */
    private void showViewSyllabus() {
        // INVISIBLE keeps the header layout steady while hiding every download control.
        downloadedLayout.setVisibility(View.INVISIBLE);
        getButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        bottomButton.setText("查看课单");
        bottomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
    }

    /**
     * 开始加载
     */
    final void startLoading() {
        // The course's update time and study status go along to the loading screen.
        LoadingCourseActivity.start(CourseActivity.this, course.id, 0, course.updateTime, true, course.studyStatus);
    }

    /**
     * 购买课程
     */
    final void buyCourse() {
        double price = course.price / 100.0;
        // A free course is recorded locally as bought under the "c_" key before the buy dialog
        // runs, so updateBottomState sees it as bought without waiting for the server.
        if (price <= 0) {
            BoughtCourseManager.getInstance().addBought("c_" + course.id);
            AlbumBuyDialog albumbuyDialog = new AlbumBuyDialog(this);
            albumbuyDialog.buy(course.id, 2);
        } else {
            // Paid courses go to the payment screen with the id, type 2 and the author name.
            Intent intent = new Intent(CourseActivity.this, PayActivity.class);
            intent.putExtra("id", course.id);
            intent.putExtra("type", 2);
            intent.putExtra("teacherName", course.author);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * 开始下载
     */

    final void startDownload() {
        if (course.contentLength > 0) {
            progressBar.setSize(course.contentLength);
        }
        // Blocks a second tap on the get button while the download is being switched on.
        getButton.setClickable(false);
        // switchDownload acts as a toggle; the callback passed here ignores its result.
        DownloadManager.getInstance().switchDownload(course.id, new Callback() {
            @Override
            public void deleteCallback(String result) {
            }
        });
        // After a start, the next tap on the bar calls resumeDownload, and resumeDownload points
        // the bar back at startDownload, so taps alternate between the two methods.
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeDownload();
            }
        });
    }

    /**
     * 继续下载
     */
    final void resumeDownload() {
        DownloadManager.getInstance().switchDownload(course.id, new Callback() {
            @Override
            public void deleteCallback(String result) {
            }
        });
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
    }

    /**
     * 退出课程界面
     */
    private void exitPage() {
        if (fromJump) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            // Clearing the task makes MainActivity the only screen left when this one was opened
            // from outside the normal flow.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", courseId);
            // The collected test matches updateCollectIcon: collected by the flag or the manager,
            // and not marked as canceled. The caller reads this flag with result code 102.
            if ((course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id)) && (!CollectManager.getInstance().isCollectCanceled("c_" + course.id))) {
                intent.putExtra("collect", true);
            } else {
                intent.putExtra("collect", false);
            }
            setResult(102, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * 更新收藏图标
     */
    private void updateCollectIcon() {
        // Type 2 courses hide the collect button but still get the icon set below.
        if ((course != null) && (course.type == 2)) {
            collectButton.setVisibility(View.INVISIBLE);
        } else {
            collectButton.setVisibility(View.VISIBLE);
        }
        if ((course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id)) && (!CollectManager.getInstance().isCollectCanceled("c_" + course.id))) {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collected));
        } else {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collects));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                exitPage();
                return;
            // 分享课程
            case R.id.title_right:
                com.umeng.analytics.MobclickAgent.onEvent(this, "Course_share");
                ShareDialog shareDialog = new ShareDialog(this, 2, course.cover,
                        course.name, courseId);
                shareDialog.show();
                return;
            case R.id.collect:
                // The state is only toggled in the manager here; the icon changes only when the
                // receiver runs updateCollectIcon on a collect-state broadcast carrying this
                // course's key.
                boolean isCollected = (course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id)) && (!CollectManager.getInstance().isCollectCanceled("c_" + course.id));
                if (isCollected) {
                    CollectManager.getInstance().cancelCollect(course.id);
                } else {
                    CollectManager.getInstance().collect(course.id);
                }
                break;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        pageName = "课程详情页";
        pageType = 0;
        // Dimensions and views must exist before initFragments, which needs viewPager and
        // tabStrip; the receiver is registered last.
        loadDimensions();
        initViews();
        initFragments();
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the registration made in onCreate.
        unregisterReceivers();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        tabStrip.onPageScrollStateChanged(arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        tabStrip.onPageScrolled(arg0, arg1, arg2);
    }
    @Override
    public void onPageSelected(int arg0) {
        tabStrip.onPageSelected(arg0);
        // Show and hide calls go only to fragments that are BaseFragment instances, and only when
        // the page really changed.
        if (currentPage != arg0) {
            if (fragments.get(currentPage) instanceof BaseFragment) {
                ((BaseFragment)fragments.get(currentPage)).onPageHide();
            }
            if (fragments.get(arg0) instanceof BaseFragment) {
                ((BaseFragment)fragments.get(arg0)).onPageShow();
            }
            currentPage = arg0;
        }
        tabStrip.onPageSelected(arg0);
        // Skips the scroll echo from the newly selected page so the header keeps its position.
        ignoreScroll = true;
        reportTabEvent(arg0);
        // Each page is told how much header is still visible: height plus the (negative)
        // translation. For example, 600 + -200 gives 400, along with the bottom button's
        // visibility.
        if (fragments.size() > arg0) {
            if (fragments.get(arg0) instanceof CourseAboutFragment) {
                ((CourseAboutFragment) fragments.get(arg0)).adjustLayout((int)(headerLayout.getHeight() + com.nineoldandroids.view.ViewHelper.getTranslationY(headerLayout)), bottomButton.getVisibility());
            } else if (fragments.get(arg0) instanceof CourseDescriptionFragment) {
                ((CourseDescriptionFragment) fragments.get(arg0)).adjustLayout((int)(headerLayout.getHeight() + com.nineoldandroids.view.ViewHelper.getTranslationY(headerLayout)), bottomButton.getVisibility());
            } else if (fragments.get(arg0) instanceof CourseCommentFragment) {
                ((CourseCommentFragment) fragments.get(arg0)).adjustLayout((int)(headerLayout.getHeight() + com.nineoldandroids.view.ViewHelper.getTranslationY(headerLayout)), bottomButton.getVisibility());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the activity also counts as hiding the current page, and onResume shows it
        // again.
        if (fragments.get(currentPage) instanceof BaseFragment) {
            ((BaseFragment)fragments.get(currentPage)).onPageHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragments.get(currentPage) instanceof BaseFragment) {
            ((BaseFragment)fragments.get(currentPage)).onPageShow();
        }
    }

    public int getScrollOffset(AbsListView view) {

        // Estimates how far the list has scrolled from its top; an empty list gives 0.
        View s = view.getChildAt(0);
        if (s == null) {
            return 0;
        } else {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int i = s.getTop();
            if (firstVisiblePosition == 0) {
                // Row 0 is measured by its top edge plus firstItemOffset, and row 1 by its top
                // edge alone.
                return -i + firstItemOffset;
            } else if (firstVisiblePosition == 1) {
                return -i;
            } else {
                // For later rows, every row from index 2 on is assumed to share the first visible
                // child's height. For example, a maxHeaderHeight of 500, position 4, a height of
                // 100 and a top of -30 give 500 + 200 + 30 = 730.
                return maxHeaderHeight + (firstVisiblePosition - 2) * s.getHeight() - i;
            }
        }
    }

    public void resetHeaderPosition() {
        // Puts the header back at its untranslated position.
        com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, 0);
    }

    @Override
    public void onScrolled(int scrollY, int pageIndex) {
        ignoreScroll = false;
        // Unlike onScroll, this translation is not clamped by headerOffset.
        com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, -scrollY);
        int[] location = new int[2];
        tabStrip.getLocationOnScreen(location);
        int tabX = location[0];
        int tabY = location[1];
        if (headerScreenY == 0) {
            location = new int[2];
            headerLayout.getLocationOnScreen(location);
            headerScreenY = location[1];
        }
        // If the tab strip has moved above the header's original screen top, the header is pinned
        // at minus course_header_height.
        if (tabY < headerScreenY) {
            com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.course_header_height));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                               int visibleItemCount, int totalItemCount, int pageIndex) {
        // Scroll reports from pages that are not current are ignored, so off-screen lists cannot
        // move the header.
        if (viewPager.getCurrentItem() == pageIndex) {
            // Consumes the one skip set by onPageSelected.
            if ((firstItemOffset == 0) && ignoreScroll) {
                ignoreScroll = false;
            } else {
                ignoreScroll = false;
                // The clamp stops the header at headerOffset; for example, a scroll of 730 with a
                // headerOffset of -400 gives -400.
                int y = Math.max(-getScrollOffset(view), headerOffset);

                com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, y);
                int[] location = new int[2];
                tabStrip.getLocationOnScreen(location);
                int tabX = location[0];
                int tabY = location[1];
                if (headerScreenY == 0) {
                    location = new int[2];
                    headerLayout.getLocationOnScreen(location);
                    headerScreenY = location[1];
                }
                // Same pinning rule as onScrolled: once the tabs pass above the header's first
                // screen position, the header sits at minus course_header_height.
                if (tabY < headerScreenY) {
                    com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.course_header_height));
                }
            }
        }
    }

    public void setCourse(final Course course) {
        this.course = course;
        // During initViews, fragments is still null, so only later calls forward the course to the
        // comment page.
        if ((course != null) && (fragments != null) && (fragments.size() > 0)) {
            Fragment fragment = fragments.get(0);
            if ((fragment != null) && (fragment instanceof CourseCommentFragment)) {
                ((CourseCommentFragment) fragment).setCourse(course);
            }
        }
        updateCollectIcon();
        categoryNameView.setText(course.categoryName);
        authorNameView.setText(course.author);
        findViewById(R.id.name_icon).setVisibility(View.VISIBLE);
        courseNameView.setText(course.name);
        authorNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourseActivity.this, TeacherActivity.class);
                intent.putExtra("teacherId", course.teacherId);
                intent.putExtra("from", "from_course");
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        watchedCountView.setText("(" + course.totalStudentNum + ")");
        // A failure while loading the cover is printed and swallowed, so the rest of the header
        // still fills.
        try {
            ImageLoader.getInstance().displayImage(
                    coverImage,
                    ImageUrlUtil.getSizedUrl(course.cover, coverSize),coverSize, R.drawable.chat_avatar_bg,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The rating is rounded by its first decimal digit. For example, 3.85 gives 38 and 3, a
        // remainder of 8 and 4 stars; 3.5 gives a remainder of 5 and 3 with the flag true; 3.2
        // gives 3 with the flag false.
        int rating_int = (int) (course.averageStar * 10);
        int first_rating = (int) (course.averageStar);
        // Ratings below 1 hide both the stars and the student count.
        if (first_rating < 1) {
            ratingBar.setVisibility(View.INVISIBLE);
            watchedCountView.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            watchedCountView.setVisibility(View.VISIBLE);
            if ((rating_int - 10 * first_rating) >= 8) {
                ratingBar.setRating(first_rating + 1, false);
            } else if ((rating_int - 10 *first_rating) > 2) {
                ratingBar.setRating(first_rating, true);
            } else {
                ratingBar.setRating(first_rating, false);
            }
        }
        // Runs last, after the course fields it reads have been assigned.
        updateBottomState();
    }

    private class CourseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A login change reaches only the about and description pages; the comment page gets
            // nothing.
            if ("com.welrovex.jdxk.changeuser".equals(action)) {
                // 更新个人课程信息
                for(int i = 0; i < fragments.size(); i++){
                    Fragment fragment = fragments.get(i);
                    if(fragment instanceof CourseAboutFragment){
                        ((CourseAboutFragment)fragment).onUserChanged();
                    }else if(fragment instanceof CourseDescriptionFragment){
                        ((CourseDescriptionFragment)fragment).onUserChanged();
                    }
                }
            } else if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
                // 更新底部状态及相关课程
                updateBottomState();
                ((CourseAboutFragment)fragments.get(2)).refreshCourses();
            } else if ("com.welrovex.jdxk.coursecollectstatechange".equals(action)) {
                // Only a broadcast whose key is "c_" plus this course's id changes the icon, while
                // the related list is refreshed for any collect change.
                String key = intent.getStringExtra("key");
                if ((key != null) && (key.equals("c_" +
                        course.id))) {
                    updateCollectIcon();
                }
                ((CourseAboutFragment)fragments.get(2)).refreshCourses();
            }
        }
    }
}
