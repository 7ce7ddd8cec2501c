/*
 * Shows the detail page for one course: it fetches the course by id, then builds the header, the
 * tabbed fragments and the action buttons that match the course's purchase and download state.
 * onCreate reads the intent extras and starts loadCourseDesc. The network callback posts code 201
 * or 202 to the handler, and handleMessage then either builds the whole page or shows a retry
 * layout. refreshBuyState picks one of the show* states, each of which rewires getButton,
 * progressBar and bottomButton, and CourseDownloader callbacks update those same views as a
 * download moves on. Fragments report list scrolling through HeaderScrollListener so the header
 * can slide, and broadcasts about user changes, purchases and collect state trigger a reload or a
 * state refresh.
 */
package com.welrovex.jdxk.activity.course;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.CourseCommentFragment;
import com.welrovex.jdxk.fragment.CourseDescriptionFragment;
import com.welrovex.jdxk.fragment.CourseRelatedFragment;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetCourseDescData;
import com.welrovex.jdxk.net.data.JoinPrivateAlbumData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RectangleProgressbar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程详情(课程简介入口)
 */
public class CourseActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MessageCallback, CourseDownloader.DownloadListener, HeaderScrollListener {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TabFragmentAdapter pagerAdapter;
    private TextView categoryNameText;
    private TextView authorNameText;
    private TextView courseNameText;
    private TextView watchedCountText;
    private RatingBar ratingBar;
    /**
     * Small header action. Its label, background and click action are rewritten by every download
     * and purchase state, and it trades places with progressBar while a download runs.
     */
    private Button getButton;
    private ImageView cover;
    private TextView timeText;
    private LinearLayout downloadedLayout;
    /**
     * Main action at the bottom. Each show* state replaces both its text and its listener, so it
     * always follows the last state chosen.
     */
    private TextView bottomButton;
    private LinearLayout header;
    private LinearLayout backLayout;
    private ImageView shareButton;

    private ImageView collectButton;

    /**
     * Set only inside refreshBuyState. showOnlineStudy and showDownloadingState read this field
     * directly, so they depend on refreshBuyState having run at least once.
     */
    private CourseDownloader downloader;
    /**
     * Overwritten by the server response before any view is built, and most handlers use it
     * without a null check. That is why all view work waits for message 201.
     */
    private Course course;

    /**
     * Kept so that tapping the refresh layout can retry the last course load.
     */
    private BaseRequest request;
    private View loadingView;
    private LinearLayout refreshLayout;
    private FrameLayout loadingLayout;
    /**
     * Built around this page, which implements MessageCallback. The network callbacks post codes
     * here, and the view changes happen in handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * At most one promotion countdown exists at a time: showBuyState cancels the previous one
     * before starting another.
     */
    private CountDownTimer countDownTimer;
    /**
     * Stays null until setupFragments runs after a successful load, which is why onResume and
     * onPause check it first.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Chooses which analytics event trackTab sends, and is cleared after a tab event has been
     * logged.
     */
    private boolean tabClicked = false;

    /**
     * Index of the page last marked shown, so onPageHidden and onPageShown calls stay paired.
     */
    private int currentPage = 0;
    /**
     * Created once by showSecretAlbumDialog and later shown again instead of being rebuilt.
     */
    private Dialog secretDialog;
    /**
     * Read from the "jump" extra. When set, going back opens MainActivity in a fresh task instead
     * of returning a result.
     */
    private boolean fromJump;
    private long courseId;
    private String pvid;
    private int coverSize;
    /**
     * Default titles for a page without comments. setupFragments swaps in a three-entry array when
     * it adds the comment tab, so the titles stay aligned with the fragment list.
     */
    private String[] tabTitles = {"简介", "相关"};
    private String[] tabKeys;// 打点使用

    /**
     * Added by computeScrollY to stand for the space above the list rows once the first row has
     * scrolled away.
     */
    private int maxHeaderHeight;
    /**
     * Stored as a negative number, and it is the furthest upward translation onScroll allows for
     * the header.
     */
    private int headerOffset;
    private CourseChangeReceiver changeReceiver;
    private RectangleProgressbar progressBar;


    /**
     * Listens for three app broadcasts and keeps the page in step with changes made elsewhere: a
     * switched user, a new purchase and a changed collect state.
     */
    private class CourseChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a user switch, the fragments' pending requests are cancelled before the course
            // reloads, so no response made for the previous user reaches them.
            if ("com.welrovex.jdxk.changeuser".equals(action)) {
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment instanceof CourseRelatedFragment) {
                        ((CourseRelatedFragment) fragment).cancelRequests();
                    } else if (fragment instanceof CourseDescriptionFragment) {
                        ((CourseDescriptionFragment) fragment).cancelRequests();
                    }
                }
                loadCourseDesc();
            } else if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
                // A purchase made elsewhere can change which action applies. The last fragment can
                // be cast to CourseRelatedFragment because setupFragments always adds that one
                // last.
                refreshBuyState();
                ((CourseRelatedFragment) fragments.get(fragments.size() - 1)).cancelTasks();
            } else if ("com.welrovex.jdxk.coursecollectstatechange".equals(action)) {
                String key = intent.getStringExtra("key");
                // Keys use the form "c_" plus the course id, the same form this page passes to
                // CollectManager. A change for a different course leaves the icon as it is.
                if (key != null && key.equals("c_" + course.id)) {
                    updateCollectIcon();
                }
                ((CourseRelatedFragment) fragments.get(fragments.size() - 1)).cancelTasks();
            }
        }
    }

    /**
     * Runs the work posted by network callbacks. Codes 107, 108 and 109 drive the private-album
     * password flow, and 201 and 202 carry the result of the course load.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 107:
                loadingDialog.dismiss();
                if (secretDialog != null && secretDialog.isShowing()) {
                    secretDialog.dismiss();
                }
                // Joining the album counts as owning the course here. The refreshBuyState call
                // that follows therefore no longer reopens the password dialog.
                course.hasBought = true;
                refreshBuyState();
                break;
            case 108:
                loadingDialog.dismiss();
                ToastHelper.showToast(CourseActivity.this, (String) msg.obj);
                // The 400 ms delay lets the error toast show before message 109 brings the
                // password dialog back for another try.
                handler.sendEmptyMessageDelayed(109, 400);
                break;
            case 109:
                if (secretDialog == null) {
                    showSecretAlbumDialog();
                } else {
                    secretDialog.show();
                }
                break;
            case 201:
                // The order matters. initViews looks up the widgets that bindCourse writes to,
                // setupFragments needs the pager and tab strip found by initViews, and receivers
                // are registered last so that no broadcast arrives before the fragments exist.
                loadingView.setVisibility(View.GONE);
                initHeaderSizes();
                initViews();
                bindCourse(course);
                setupFragments();
                registerReceivers();
                break;
            case 202:
                // A failed load swaps the spinner for the tap-to-retry layout, whose click handler
                // reruns the stored request.
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the system restores the page with fragments already in the FragmentManager, the page
        // restarts itself with the same intent. It builds its own fragment list only after the
        // network load, and finish ends the restored instance.
        if (savedInstanceState != null) {
            if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null && getSupportFragmentManager() != null
                    && getSupportFragmentManager().getFragments().size() > 0) {//恢复状态时已有fragment,重新启动页面
                Intent intent = getIntent();
                if (intent != null) {
                    intent.setClass(this, CourseActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_course);
        loadingView = findViewById(R.id.loading);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (request != null) {
                    request.retry();
                    refreshLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        this.pendingTag = "课程详情页";
        this.pendingState = 0;
        Intent intent = getIntent();
        course = (Course) intent.getSerializableExtra("course");
        // Defaults to -1 when the extra is missing. The id is what gets sent to the server, and
        // the "course" extra is replaced by the response before any view uses it.
        courseId = intent.getLongExtra("courseId", -1);

        pvid = intent.getStringExtra("pvid");
        fromJump = intent.getBooleanExtra("jump", false);
        // The request starts before any widget is looked up. All view setup waits for the 201
        // message.
        loadCourseDesc();

    }

    @Override
    public void onError(int id, String key, long userID) {
        if (id == 0) {
            course.hasBought = true;
            showOfflineStudy();
        } else {
            refreshBuyState();
            if (key != null && key.length() > 0) {
                ToastHelper.showToast(CourseActivity.this, key);
            }
        }
    }

    @Override
    public void onProgress(int id, int progress, long size, long userID) {
        // The bar replaces the button while bytes arrive. The max of 100 means progress is read as
        // a percentage of size.
        getButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setSize(size);
        progressBar.setProgress(progress);
    }

    @Override
    public void onComplete(int id, String key, long userID) {
        // Puts the button back with the waiting label. Tapping it cancels this course's download
        // and returns to the online-study state.
        getButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        getButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.item_suggest_course_collect_bg));
        getButton.setText("等待中...");
        getButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CourseDownloader.getInstance().cancelDownload(courseId);
                showOnlineStudy();
            }
        });
    }

    /**
     * Sends courseId and pvid to the course-description API. The request is kept in a field for
     * retries and registered through addRequest.
     */
    private void loadCourseDesc() {
        GetCourseDescData data = new GetCourseDescData();
        data.courseId = courseId;
        data.pvid = pvid;

        request = ApiService.getInstance().getCourseDesc(data, new BaseRequest.BaseResponseListener<GetCourseDescData.GetCourseDescResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errno, String error,
                                   BaseResponse<GetCourseDescData.GetCourseDescResponse> response) {
                // Success needs both the OK code and a non-null payload. Anything else is handed
                // to the handler as code 202.
                if (errno == BaseResponse.RESPONSE_CODE_OK && response.data != null) {
                    course = response.data.course;
                    handler.sendEmptyMessage(201);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 202;
                    msg.obj = error;
                    handler.sendMessage(msg);
                }
            }
        });
        addRequest(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the visible page it is shown again. The null check covers a resume that happens
        // before the course has loaded.
        if (fragments != null && fragments.get(this.currentPage) instanceof BaseFragment) {
            ((BaseFragment) fragments.get(this.currentPage)).onPageShown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirror of onResume: the page on screen is told it is hidden.
        if (fragments != null && fragments.get(this.currentPage) instanceof BaseFragment) {
            ((BaseFragment) fragments.get(this.currentPage)).onPageHidden();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver, the downloader listener and the countdown are all released, so none calls
        // back into a destroyed page.
        super.onDestroy();
        unregisterReceivers();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        CourseDownloader.getInstance().removeListener2(this);
    }


    private void registerReceivers() {
        // The receiver is registered once and stays registered across course reloads.
        if (changeReceiver != null) {
            return;
        }
        changeReceiver = new CourseChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.changeuser");
        intentFilter.addAction("com.welrovex.jdxk.buynewcourse");
        intentFilter.addAction("com.welrovex.jdxk.coursecollectstatechange");
        registerReceiver(changeReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        if (changeReceiver != null) {
            // unregisterReceiver throws if the receiver was never registered. The exception is
            // swallowed so onDestroy can still cancel the timer and remove the download listener.
            try {
                unregisterReceiver(changeReceiver);
            } catch (Exception ex) {
            }
        }
    }

    private void refreshBuyState() {
        // Picks the action for the current course. A private album (type 1) that is not yet bought
        // first opens the password dialog, and the selection below still runs.
        if (course.type == 1 && !course.hasBought) {
            if (secretDialog == null) {
                showSecretAlbumDialog();
            } else {
                secretDialog.show();
            }
        }
        // Every show* state reads this downloader field, so it is assigned here before any of them
        // can run.
        downloader = CourseDownloader.getInstance();
        long updateTime = downloader.getSavedUpdateTime("" + course.id);
        timeText.setVisibility(View.GONE);
        // Free study inside an album (type 2) whose album is not bought always wins and shows the
        // free-trial action.
        if (course.freeStudy && course.type == 2 && !course.albumHasBought) {
            showFreeTrial();
        } else if (updateTime != 0 && updateTime < course.updateTime) {
            showOnlineStudy();
        } else if (course.hasBought || PayManager.getInstance().isPaid("c_" + course.id)) {
            // Owned but with no saved copy: offer or track the download. A saved, current copy
            // goes straight to offline study.
            if (downloader.getSavedUpdateTime("" + course.id) == 0) {
                showDownloadingState();
            } else {
                showOfflineStudy();
            }
        } else {
            // Unowned courses of type 1 or 2 belong to an album, so the action opens the album.
            // Every other type shows a price.
            if (course.type == 1 || course.type == 2) {
                showViewAlbum();
            } else {
                showBuyState();
            }
        }
    }

    private void setupFragments() {
        // Comments get their own first tab only when the course has some. The related tab is
        // always last, and the receiver relies on that.
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        fragments = new ArrayList<>();
        if (course.commentsCount > 0) {
            CourseCommentFragment commentFragment = CourseCommentFragment.newInstance(courseId);
            commentFragment.setScrollListener(this);
            // Each fragment is given the page index it will occupy: with comments 0, 1 and 2,
            // without them 0 and 1 for description and related.
            commentFragment.setScrollOffset(fragments.size());
            fragments.add(commentFragment);
            tabTitles = new String[]{"课程评价", "简介", "相关"};
        }

        CourseDescriptionFragment courseDescriptionFragment = CourseDescriptionFragment.newInstance(course);
        courseDescriptionFragment.setScrollListener(this);
        courseDescriptionFragment.setScrollOffset(fragments.size());
        fragments.add(courseDescriptionFragment);

        CourseRelatedFragment relatedFragment = CourseRelatedFragment.newInstance(courseId);
        relatedFragment.setScrollListener(this);
        relatedFragment.setScrollOffset(fragments.size());
        fragments.add(relatedFragment);

        // The adapter receives the titles chosen above, so tab labels match the fragment order.
        pagerAdapter = new TabFragmentAdapter(this.getSupportFragmentManager(), fragments);
        pagerAdapter.setTitles(this.tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        setupTabs();
    }

    private void setupTabs() {
        // Styles the strip and binds it to the pager once more, after the adapter has been set in
        // setupFragments.
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * 获取header大小以及上下偏移量
     */
    private void initHeaderSizes() {
        maxHeaderHeight = getResources().getDimensionPixelSize(R.dimen.course_max_header_height);
        // Negated so it can be used directly as the lower bound of the header's translation.
        headerOffset = -getResources().getDimensionPixelSize(R.dimen.course_header_offset_dis);
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
    }

    private void initViews() {
        // Built with the same commentsCount test as setupFragments, so tabKeys[page] names the
        // page actually shown at that index.
        tabKeys = (course != null && course.commentsCount > 0) ? new String[]{"comment", "description", "related"} : new String[]{"description", "related"};
        cover = (ImageView) findViewById(R.id.cover);
        timeText = (TextView) findViewById(R.id.time);
        downloadedLayout = (LinearLayout) findViewById(R.id.downloaded_layout);
        bottomButton = (TextView) findViewById(R.id.bottom_button);

        header = (LinearLayout) findViewById(R.id.header);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);

        categoryNameText = (TextView) findViewById(R.id.category_name);

        backLayout = (LinearLayout) findViewById(R.id.title_left);
        backLayout.setOnClickListener(this);

        shareButton = (ImageView) findViewById(R.id.title_right);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(this);

        collectButton = (ImageView) findViewById(R.id.collect);
        collectButton.setOnClickListener(this);

        authorNameText = (TextView) findViewById(R.id.author_name);
        courseNameText = (TextView) findViewById(R.id.course_name);
        watchedCountText = (TextView) findViewById(R.id.watched_count);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        getButton = (Button) findViewById(R.id.get);
        progressBar = (RectangleProgressbar) findViewById(R.id.course_progress);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 5 exceeds the three pages at most, so every page stays created and keeps its
        // list position when the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(this);

        // If there is no course, a placeholder holding only the id is created, so later code that
        // reads course.id does not hit null.
        if (course != null) {
            bindCourse(course);
        } else {
            course = new Course();
            course.id = courseId;
        }

    }

    /**
     * 绑定课程数据
     */
    public void bindCourse(Course course) {
        this.course = course;
        // The fragment list exists only after setupFragments. During the first load this step is
        // skipped, and only the header fields are filled.
        if (course != null && fragments != null) {
            if (fragments.size() > 0) {
                Fragment fragment = fragments.get(0);
                if (fragment != null && fragment instanceof CourseCommentFragment) {
                    ((CourseCommentFragment) fragment).setCourse(course);
                }
            }
        }
        updateCollectIcon();
        categoryNameText.setText(course.categoryName);
        authorNameText.setText(course.author);
        findViewById(R.id.name_icon).setVisibility(View.VISIBLE);
        courseNameText.setText(course.name);
        authorNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CourseActivity.this, "Course_teacher");
                Intent intent = new Intent(CourseActivity.this, TeacherActivity.class);
                intent.putExtra("teacherId", course.teacherId);
                startActivity(intent);
            }
        });
        watchedCountText.setText("(" + course.totalStudentNum + ")");
        try {
            // coverSize is used both as the requested image width and as the fetch size. A failure
            // is only logged, so the rest of the binding still runs.
            ImageFetcher3.getInstance().fetchImage(cover, BitmapUtils.addImageWidthParam(course.cover, coverSize), coverSize, R.drawable.chat_avatar_bg, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rating rounding, worked through. 4.875 gives star 48 and fullStar 4; the remainder 8 is
        // at least 8, so five full stars. 4.75 gives remainder 7, so four stars plus a half. 4.25
        // gives remainder 2, so four stars and no half.
        int star = (int) (course.averageStar * 10);
        int fullStar = (int) course.averageStar;

        // An average below one star hides both the stars and the student count.
        if (fullStar < 1) {
            ratingBar.setVisibility(View.INVISIBLE);
            watchedCountText.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            watchedCountText.setVisibility(View.VISIBLE);
            if (star - (fullStar * 10) >= 8) {
                ratingBar.setRating(fullStar + 1, false);
            } else if ((star - (fullStar * 10)) > 2) {
                ratingBar.setRating(fullStar, true);
            } else {
                ratingBar.setRating(fullStar, false);
            }
        }
        // Runs last so the action reflects the course that was just bound.
        refreshBuyState();
    }

    private void showSecretAlbumDialog() {
        // Builds the private-album password prompt. It is stored in secretDialog so handleMessage
        // and refreshBuyState can show it again.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.secret_album_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText tokenInput = (EditText) dialogView.findViewById(R.id.et_token);
        secretDialog = builder.create();
        // Back cannot close the prompt. The only ways out are a correct password or cancel, which
        // closes the whole page.
        secretDialog.setCancelable(false);
        try {
            secretDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An AlertDialog window starts without input focus for an EditText. Clearing these flags
        // and asking for a visible soft input lets the keyboard appear for the password field.
        secretDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        secretDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password only shows a toast and keeps the dialog open.
                if (tokenInput.getText() == null || tokenInput.getText().toString().length() <= 0) {
                    ToastHelper.showToast(CourseActivity.this, "请输入密码");
                } else {
                    secretDialog.dismiss();
                    showPermissionDialog(tokenInput.getText().toString());
                }
            }
        });
        dialogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secretDialog.dismiss();
                // Without the album password the course cannot be used, so cancelling leaves the
                // page.
                finish();
            }
        });
        // The custom layout replaces the dialog's content after show, and the window width is then
        // set from a dimension resource.
        secretDialog.setContentView(dialogView);
        Window window = secretDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
    }

    private void showPermissionDialog(String token) {
        // Shows the loading dialog and asks the server to join the album with the typed token.
        // errno 0 posts 107, and any other result posts 108 with a message.
        showLoading();
        JoinPrivateAlbumData data = new JoinPrivateAlbumData();
        data.albumId = course.albumId;
        data.token = token;
        addRequest(ApiService.getInstance().joinPrivateAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errno, String error, BaseResponse<BaseResponseData> response) {
                if (errno == 0) {
                    handler.sendEmptyMessage(107);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 108;
                    // Falls back to a fixed message when the server sends none, so the toast is
                    // never empty.
                    msg.obj = (error == null || error.length() <= 0) ? "加入课单失败" : error;
                    handler.sendMessage(msg);
                }
            }
        }));
    }


    private void showOnlineStudy() {
        // Online state: the bottom button opens the course for online learning, and the header
        // button either tracks a queued download or offers an update.
        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LoadingCourseActivity.start(CourseActivity.this, courseId);
            }
        });
        downloadedLayout.setVisibility(View.GONE);
        // Non-null pending listeners means a download of this course is queued. The page shows
        // "waiting" and subscribes so it hears when that download starts.
        if (downloader.getPendingListeners(course.id) != null) {
            getButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            getButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.item_suggest_course_collect_bg));
            getButton.setText("等待中...");
            CourseDownloader.getInstance().addPendingListener(course.id, this);
            getButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(courseId);
                    showOnlineStudy();
                }
            });
            // Tapping the bar, like tapping the button, cancels the download and redraws this same
            // online state.
            progressBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(courseId);
                    showOnlineStudy();
                }
            });
        } else {
            // Nothing queued: the button offers "update", which downloads the newer version.
            progressBar.setVisibility(View.GONE);
            getButton.setVisibility(View.VISIBLE);
            getButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            getButton.setText("更新");
            getButton.setClickable(true);
            getButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateCourse();
                }
            });
        }
    }

    private void showDownloadingState() {
        // Owned course without a local copy. It has three cases: a queued download, an active
        // download, or no download yet.
        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LoadingCourseActivity.start(CourseActivity.this, courseId);
            }
        });
        downloadedLayout.setVisibility(View.GONE);
        // The total size, when known, is given to the bar before any progress arrives.
        if (CourseDownloader.getInstance().getTotalSize(course.id) > 0) {
            progressBar.setSize(CourseDownloader.getInstance().getTotalSize(course.id));
        }

        if (downloader.getPendingListeners(course.id) != null) {
            getButton.setVisibility(View.VISIBLE);
            getButton.setText("等待中...");
            progressBar.setVisibility(View.GONE);
            // A negative value means no progress is recorded, and then the bar keeps its current
            // values.
            if (downloader.getProgress(course.id) >= 0) {
                progressBar.setMax(100);
                progressBar.setProgress((int) downloader.getProgress(course.id));
            }
            downloader.addPendingListener(course.id, this);
            progressBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(courseId);
                    showDownloadingState();
                }
            });
            getButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(courseId);
                    showDownloadingState();
                }
            });
        } else if (downloader.getDownload("" + course.id) != null) {
            getButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (downloader.getProgress(course.id) >= 0) {
                progressBar.setMax(100);
                progressBar.setProgress((int) downloader.getProgress(course.id));
            }
            downloader.addDownloadListener(course.id, this);
            progressBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(courseId);
                    showDownloadingState();
                }
            });
        } else {
            // No download exists: the button starts one through downloadCourse.
            progressBar.setVisibility(View.GONE);
            getButton.setVisibility(View.VISIBLE);
            getButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            getButton.setClickable(true);
            getButton.setText("下载缓存");
            getButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadCourse();
                }
            });
        }
    }

    private void showBuyState() {
        // Purchase state. The button and the bottom action both lead to buyCourse, and the label
        // depends on promotion and price.
        downloadedLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        getButton.setVisibility(View.VISIBLE);
        getButton.setBackgroundResource(R.drawable.item_suggest_course_get);
        // The price is held in cents: 1990 becomes 19.9 and is shown with two decimals, and 0
        // makes the course free.
        double price = (double) course.price / 100.0;
        // A running promotion means activity is set and the sale ends in the future. It shows a
        // free label and a live countdown.
        if (course.activity && course.sail != null && course.sail.endTime > System.currentTimeMillis()) {
            getButton.setText("限时免费");
            bottomButton.setText("限时免费");
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(CommonUtils.formatDuration((course.sail.endTime - System.currentTimeMillis()) / 1000, true));
            // Ticks once a second until the sale end time, and each tick redraws the remaining
            // seconds.
            countDownTimer = new CountDownTimer(course.sail.endTime - System.currentTimeMillis(), 1000) {

                @Override
                public void onTick(long arg0) {
                    timeText.setText(CommonUtils.formatDuration((course.sail.endTime - System.currentTimeMillis()) / 1000, true));
                }

                @Override
                public void onFinish() {
                    timeText.setVisibility(View.GONE);
                    countDownTimer = null;
                    // By the time the timer finishes, the end time has passed. The re-run
                    // therefore falls through to the price or free labels.
                    showBuyState();
                }
            };
            countDownTimer.start();
        } else if (price <= 0) {
            getButton.setText("免费");
            bottomButton.setText("免费获取");
        } else {
            getButton.setText("￥" + CommonUtils.formatTwoDecimals(price));
            bottomButton.setText("立即购买");
        }
        getButton.setClickable(true);
        getButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                buyCourse();
            }
        });
        bottomButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                buyCourse();
            }
        });
    }


    private void showOfflineStudy() {
        // The offline copy is current, so the header button and bar are hidden, and the bottom
        // action opens the downloaded course.
        downloadedLayout.setVisibility(View.VISIBLE);
        getButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        bottomButton.setText("离线学习");
        bottomButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startOfflineStudy();
            }
        });
    }

    private void showFreeTrial() {
        // Shows the downloaded marker and opens the course through the same launcher as
        // startOfflineStudy, but with false where that one passes true.
        downloadedLayout.setVisibility(View.VISIBLE);
        getButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        bottomButton.setText("免费试学");
        bottomButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CourseActivity.this, "Course_try");
                LoadingCourseActivity.start(CourseActivity.this, course.id, 0, course.updateTime, false, course.studyStatus);
            }
        });
    }

    private void showViewAlbum() {
        // Hides the header controls. The only action opens the album this course belongs to.
        downloadedLayout.setVisibility(View.INVISIBLE);
        getButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        bottomButton.setText("查看课单");
        bottomButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourseActivity.this, AlbumActivity.class);
                intent.putExtra("albumId", course.albumId);
                startActivity(intent);
            }
        });
    }


    private void startOfflineStudy() {
        // Opens the course through LoadingCourseActivity, passing true where showFreeTrial passes
        // false.
        LoadingCourseActivity.start(CourseActivity.this, course.id, 0, course.updateTime, true, course.studyStatus);
    }

    private void buyCourse() {
        // A free course records an order key and opens the join dialog for this course. A paid one
        // opens the payment page with type 2.
        if (course.price / 100.0 <= 0.0) {
            PayManager.getInstance().setPayOrderKey("c_" + course.id);
            GroupJoinDialog dialog = new GroupJoinDialog(this);
            dialog.show(course.id, 2);
        } else {
            Intent intent = new Intent(this, PayActivity.class);
            intent.putExtra("id", course.id);
            intent.putExtra("type", 2);
            intent.putExtra("teacherName", course.author);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void updateCourse() {
        // The known content length sizes the bar before the download reports progress.
        if (course.contentLength > 0) {
            progressBar.setSize(course.contentLength);
        }
        // The button stays disabled until a later state turns it back on, so repeated taps do not
        // start more downloads.
        getButton.setClickable(false);
        CourseDownloader.getInstance().startDownloadWithNetworkCheck(course.id, this);
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseDownloader.getInstance().cancelDownload(courseId);
                showOnlineStudy();
            }
        });
    }

    private void downloadCourse() {
        // Starts the first download. Tapping the bar cancels it and goes back to the downloading
        // state, which then offers the download again.
        CourseDownloader.getInstance().startDownloadWithNetworkCheck(course.id, this);
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseDownloader.getInstance().cancelDownload(courseId);
                showDownloadingState();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles taps on back, share and collect.
        switch (v.getId()) {
            case R.id.title_left:
                finishWithResult();
                break;
            case R.id.title_right:
                MobclickAgent.onEvent(this, "Course_share");
                new ShareDialog(this, 2, course.cover, course.name, courseId).show();
                break;
            case R.id.collect:
                // The collected test is shared with updateCollectIcon and finishWithResult: the
                // server flag or a local record counts, unless a local uncollect exists. For
                // example, hasCollect true with a local uncollect counts as not collected, so the
                // tap collects again.
                if (course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id)) {
                    if (!CollectManager.getInstance().isUncollected("c_" + course.id)) {
                        CollectManager.getInstance().cancelCourseCollect(course.id);
                    } else {
                        CollectManager.getInstance().collectCourse(course.id);
                    }
                } else {
                    CollectManager.getInstance().collectCourse(course.id);
                }
                break;
            default:
                break;
        }
    }

    private void finishWithResult() {
        // When the page was opened through a jump, going back opens MainActivity in a fresh task.
        // Otherwise the caller receives a result.
        if (fromJump) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", courseId);
            // The collect flag uses the same rule as the collect button, so the caller can update
            // its own list.
            if (course != null) {
                if (course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id)) {
                    if (!CollectManager.getInstance().isUncollected("c_" + course.id)) {
                        intent.putExtra("collect", true);
                    } else {
                        intent.putExtra("collect", false);
                    }
                } else {
                    intent.putExtra("collect", false);
                }
            }
            // Result code 102 carries the course id and, when a course is present, its collect
            // flag.
            setResult(102, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void updateCollectIcon() {
        // Album courses (type 2) hide the collect button. The icon below is still kept up to date.
        if (course != null && course.type == 2) {
            collectButton.setVisibility(View.INVISIBLE);
        } else {
            collectButton.setVisibility(View.VISIBLE);
        }
        // Same collected rule as onClick: filled icon when collected, outline icon otherwise.
        if (course.hasCollect || CollectManager.getInstance().isCollected("c_" + course.id)) {
            if (!CollectManager.getInstance().isUncollected("c_" + course.id)) {
                collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collected));
            } else {
                collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collects));
            }
        } else {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collects));
        }

    }


    private void trackTab(int page) {
        // Logs a page change under the name from tabKeys, so tabKeys must be aligned with the
        // fragment order.
        HashMap<String, String> courseSlideMap = new HashMap<>();
        // A tap sends "Course_tab" and clears the flag. Anything else is reported as a swipe.
        if (tabClicked) {
            courseSlideMap.put("tab", tabKeys[page]);
            MobclickAgent.onEvent(CourseActivity.this, "Course_tab", courseSlideMap);
            tabClicked = false;
        } else {
            courseSlideMap.put("destination", tabKeys[page]);
            MobclickAgent.onEvent(CourseActivity.this, "Swipe_course", courseSlideMap);
        }
    }

    public void cancelRequests() {
        // Only resets the header to its resting position.
        ViewHelper.setTranslationY(header, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards pager scrolling to the tab strip so its indicator follows the swipe.
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Hides the old page and shows the new one, and then tells the new page how much header is
        // visible.
        tabStrip.onPageSelected(position);
        if (currentPage != position) {
            if (fragments.get(currentPage) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(currentPage)).onPageHidden();
            }
            if (fragments.get(position) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(position)).onPageShown();
            }
            currentPage = position;
        }
        tabStrip.onPageSelected(position);
        // Makes the next onScroll skip one update, so the newly selected list's position does not
        // move the header.
        pageChanged = true;
        trackTab(position);
        // The visible header height is its height plus its translation, which is zero or negative.
        // For example, a 600 px header moved by -200 reports 400.
        if (fragments.size() > position) {
            if (fragments.get(position) instanceof CourseRelatedFragment) {
                ((CourseRelatedFragment) fragments.get(position)).onScrollChanged((int) (header.getHeight() + ViewHelper.getTranslationY(header)), bottomButton.getVisibility());
            } else if (fragments.get(position) instanceof CourseDescriptionFragment) {
                ((CourseDescriptionFragment) fragments.get(position)).onScrollChanged((int) (header.getHeight() + ViewHelper.getTranslationY(header)), bottomButton.getVisibility());

            } else if (fragments.get(position) instanceof CourseCommentFragment) {
                ((CourseCommentFragment) fragments.get(position)).onScrollChanged((int) (header.getHeight() + ViewHelper.getTranslationY(header)), bottomButton.getVisibility());
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    @Override
    public void onScrollChanged(int scrollX, int mode) {
        // Scroll updates reported through this path move the header directly by the given amount.
        pageChanged = false;
        ViewHelper.setTranslationY(header, -scrollX);
        int[] location = new int[2];
        tabStrip.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        // Measured once, on the first call, as the header's screen top at that moment, and then
        // reused.
        if (headerTop == 0) {
            int[] headerLocation = new int[2];
            header.getLocationOnScreen(headerLocation);
            headerTop = headerLocation[1];
        }
        // Once the tab strip has moved above the header's original top, the header jumps up by its
        // full header-height dimension.
        if (y < headerTop) {
            ViewHelper.setTranslationY(header, -getResources().getDimension(R.dimen.course_header_height));
        }
    }

    private int topOffset = 0;
    private boolean pageChanged = false;
    private int headerTop = 0;

    @Override
    public void onScroll(@SuppressWarnings("rawtypes") AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount, int index) {
        // Only the list of the current page may move the header. The index is the page index given
        // to that fragment through setScrollOffset.
        if (viewPager.getCurrentItem() == index) {
            // The first event after a page change is skipped when topOffset is 0, and the flag is
            // cleared either way.
            if (topOffset != 0 || !pageChanged) {
                pageChanged = false;
                int scrollY = computeScrollY(view);
                // The header follows the scroll but never goes past headerOffset. For example,
                // scrollY 500 with headerOffset -300 gives -300.
                int headerY = Math.max(-scrollY, headerOffset);
                ViewHelper.setTranslationY(header, headerY);
                int[] location = new int[2];
                tabStrip.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                if (headerTop == 0) {
                    int[] headerLocation = new int[2];
                    header.getLocationOnScreen(headerLocation);
                    headerTop = headerLocation[1];
                }
                // Same snap rule as onScrollChanged: once the tab strip is above the recorded
                // header top, the header is moved fully up.
                if (y < headerTop) {
                    ViewHelper.setTranslationY(header, -getResources().getDimension(R.dimen.course_header_height));
                }
            } else {
                pageChanged = false;
            }
        }
    }

    public int computeScrollY(AbsListView view) {
        // Estimates how far the list has scrolled from the first visible child, and returns 0 when
        // there is no list or no child.
        int scrollY = 0;
        if (view != null) {
            View firstChildView = view.getChildAt(0);
            if (firstChildView != null) {
                int top = firstChildView.getTop();
                int firstPosition = view.getFirstVisiblePosition();
                // At the top of the list, the scroll is just how far the first row has moved up,
                // plus topOffset.
                if (firstPosition == 0) {
                    scrollY = -top + topOffset;
                } else {
                    // Further down, the estimate assumes rows share the first visible child's
                    // height. For example, row 5 with height 100, top -30 and maxHeaderHeight 400
                    // gives 30 + 300 + 400 = 730.
                    scrollY = -top + firstChildView.getHeight() * (firstPosition - 2) + maxHeaderHeight;
                }
            }
        }
        return scrollY;
    }

    public void showLoading() {
        // Shows the loading dialog from the base class, centred, while the album join request is
        // pending.
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
