/*
 * Shows one course, passed in the "course" extra, with its name, author, study status and cover.
 * It sets the study and bottom buttons to a buy, download, offline or update state chosen from
 * purchase records and the download manager. Below that it lists the course's notes, with an edit
 * mode for deleting them. onCreate builds the views, reads the course, takes the shared NoteList
 * for that course, attaches the adapter, fills the header and then starts loading notes. The load
 * callbacks and handleMessage copy noteList.getNotes() into the adapter and switch between the
 * list and the empty view. Helper listener and callback classes get this activity and call back
 * into its package-private methods such as startDownload and buyCourse.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.NoteAdapter;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.listener.ListLoadListener;
import com.welrovex.jdxk.listener.NoteEventListener;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.DownloadManager;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.NoteList;
import com.welrovex.jdxk.manager.NoteListManager;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.util.ToastUtil;
import com.welrovex.jdxk.widget.RectangleProgressbar;
import com.welrovex.jdxk.widget.dialog.AlbumBuyDialog;
import com.umeng.analytics.MobclickAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.HashMap;

/**
 * Passes itself to NoteAdapter as the note-event listener, so delete and open requests from list
 * rows arrive in onNoteDeleteRequested and openNoteDetail.
 */
public class CourseStudyStatusActivity extends BaseCourseActivity implements View.OnClickListener, NoteEventListener, ListLoadListener {

    private LinearLayout refreshLayout;
    private ImageView titleRight;
    private ImageView emptyIcon;
    private LinearLayout changeModeLayout;
    ImageView changeModeImage;
    TextView changeModeText;

    private TextView courseNameText;
    private TextView authorNameText;
    private ImageView coverImage;
    private ImageView nameIcon;
    private ImageView studyStatusImage;
    private TextView studyStatusText;
    Button studyButton;
    private TextView bottomButton;
    /**
     * Package-private; showOnlineUpdateState and showDownloadState set its max and progress from
     * the download manager and hand it to the callbacks they register.
     */
    RectangleProgressbar progressBar;
    private LinearLayout noteLayout;
    private LinearLayout downloadedLayout;
    private TextView noteCountText;

    /**
     * Pixel size read from R.dimen.size_100dip in onCreate; it must be set before
     * refreshCourseInfo, which uses it both to size the cover URL and to display the cover.
     */
    private int coverSize;
    /**
     * Shared list for this course's notes, taken from NoteListManager with type 2; openNoteDetail
     * sends the same type to NoteDetailActivity.
     */
    NoteList noteList;
    NoteAdapter adapter;
    /**
     * True while the adapter shows delete controls. Both edit toggles flip it, and it is forced to
     * false when the note list turns out empty.
     */
    boolean editMode;

    /**
     * Read from the intent only after initViews, so the listeners set up there must read it at
     * click time, not while they are being set up.
     */
    Course course;

    /**
     * Needs setContentView to have run first. refreshListView and listView are inherited fields,
     * and they are used only after initRefreshList.
     */
    private void initViews() {

        bottomButton = (TextView) findViewById(R.id.bottom_button);
        downloadedLayout = (LinearLayout) findViewById(R.id.downloaded_layout);
        coverImage = (ImageView) findViewById(R.id.cover);
        courseNameText = (TextView) findViewById(R.id.course_name);
        noteLayout = (LinearLayout) findViewById(R.id.note_layout);
        noteLayout.setVisibility(View.GONE);
        noteCountText = (TextView) findViewById(R.id.note_count);
        authorNameText = (TextView) findViewById(R.id.author_name);
        nameIcon = (ImageView) findViewById(R.id.name_icon);
        studyStatusImage = (ImageView) findViewById(R.id.study_status_image);
        studyStatusText = (TextView) findViewById(R.id.study_status_text);
        studyButton = (Button) findViewById(R.id.study);
        changeModeLayout = (LinearLayout) findViewById(R.id.change_mode_layout);
        changeModeImage = (ImageView) findViewById(R.id.change_mode_image);
        changeModeText = (TextView) findViewById(R.id.change_mode_text);
        changeModeLayout.setOnClickListener(this);
        progressBar = (RectangleProgressbar) findViewById(R.id.course_progress);
        View titleLeft = findViewById(R.id.title_left);
        titleLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title_text)).setText("");
        titleRight = (ImageView) findViewById(R.id.title_right);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the download manager screen for this course; course is non-null by the
                // time a click can happen, because onCreate sets it right after initViews.
                Intent downloadIntent = new Intent(
                        CourseStudyStatusActivity.this, DownloadManagerActivity.class);
                downloadIntent.putExtra("course", course);
                startActivity(downloadIntent);
            }
        });
        // The label has its own toggle as well as the enclosing change_mode_layout handled in
        // onClick. Both run the same steps, so any change to one must be made in the other.
        changeModeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editMode) {
                    editMode = false;
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(CourseStudyStatusActivity.this, R.drawable.download_manager_icon));
                    changeModeText.setText("编辑");
                } else {
                    editMode = true;
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(CourseStudyStatusActivity.this, R.drawable.finish_icon));
                    changeModeText.setText("完成");
                }
                // adapter is created in onCreate after initViews, which is fine only because this
                // runs on click.
                adapter.setEditMode(editMode);

            }
        });
        initRefreshList();
        // Pull-to-refresh is turned off, but a refresh listener is still attached; reloading from
        // the empty view goes through onRefreshData.
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshListView.setOnRefreshListener(new NoteListRefreshListener(this));
        // Inflated without a parent and given to the list as its empty view. Its refresh row shows
        // the loading dialog and reloads the notes.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
        emptyIcon = (ImageView) emptyView.findViewById(R.id.icon);
        emptyIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.empty_note_icon));
        refreshLayout = (LinearLayout) emptyView.findViewById(R.id.refresh);
        ((LinearLayout) emptyView.findViewById(R.id.refresh)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoading();
                onRefreshData();
            }
        });

        listView.setEmptyView(emptyView);
        // 1px divider shown as the list header
        ImageView headView = new ImageView(this);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        headView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        headView.setLayoutParams(para);
        listView.addHeader(headView);
    }

    /**
     * Sends a delete request keyed by the note's coursePageId, not its id. The loading dialog
     * shown here is left open for the result path to dismiss.
     */
    private void deleteNote(NotePage note) {
        showLoading();
        DeleteNotebookData deleteNotebookData = new DeleteNotebookData();
        deleteNotebookData.coursePageId = note.coursePageId;
        RequestManager.getInstance().request(deleteNotebookData, new DeleteNoteCallback(this, note));
    }

    /**
     * Fills the header from course and then picks the button state. The author text and its icon
     * are hidden when the author is null or empty, and no author click listener is set in that
     * case.
     */
    private void refreshCourseInfo() {
        courseNameText.setText(course.name);
        if (course.author != null && course.author.length() > 0) {
            authorNameText.setText(course.author);
            authorNameText.setVisibility(View.VISIBLE);
            nameIcon.setVisibility(View.VISIBLE);
            authorNameText.setOnClickListener(new AuthorClickListener(this));
        } else {
            authorNameText.setVisibility(View.GONE);
            nameIcon.setVisibility(View.GONE);
        }
        // A non-empty status stored by DownloadManager overwrites course.studyStatus. For example,
        // course "STUDY" with stored "COMPLETE" becomes "COMPLETE".
        String downloadStatus = DownloadManager.getInstance().getStudyStatus("" + course.id);
        if (downloadStatus != null && downloadStatus.length() > 0) {
            course.studyStatus = downloadStatus;
        }
        // COMPLETE is tested before STUDY, so a course marked complete by either source shows as
        // finished. Any other value, including null, falls through to the not-studied image.
        if ("COMPLETE".equals(course.studyStatus) || "COMPLETE".equals(DownloadManager.getInstance().getStudyStatus("" + course.id))) {
            studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_list_item_finish));
            studyStatusText.setText("已学完");
        } else if ("STUDY".equals(course.studyStatus) || "STUDY".equals(DownloadManager.getInstance().getStudyStatus("" + course.id))) {
            studyStatusImage
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_list_item_studying));
            studyStatusText.setText("学习中");
        } else {
            studyStatusImage
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_list_item_nostudy));
            studyStatusText.setText("待学习");
        }
        // A failure while building the URL or loading the cover is caught and printed, so the
        // study state below is still set.
        try {
            ImageLoader.getInstance().displayImage(coverImage, ImageUrlUtil.getSizedUrl(course.cover, coverSize), coverSize, 0,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (course.noteCount > 0) {
            noteLayout.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.GONE);
        }
        updateStudyState();
    }

    /**
     * Picks one of four button states in a fixed order. A stored download time that is non-zero
     * and older than course.updateTime means update, even before purchase is checked; for example,
     * downloaded 100 against 200 shows update. Otherwise a purchase, from the course flag or a
     * "c_" + id entry in BoughtCourseManager, leads to download when the stored time is 0 and to
     * offline when it is not. Everything else gets the buy state.
     */
    private void updateStudyState() {
        DownloadManager manager = DownloadManager.getInstance();
        long id = manager.getDownloadedUpdateTime("" + course.id);
        if (id != 0 && id < course.updateTime) {
            showOnlineUpdateState();
        } else if (course.hasBought
                || BoughtCourseManager.getInstance().contains("c_" + course.id)) { // 已付款
            if (manager.getDownloadedUpdateTime("" + course.id) == 0) {
                showDownloadState();
            } else {
                showOfflineState();
            }
        } else {
            showBuyState();
        }
    }

    /**
     * 显示未付款状态
     */
    private void showBuyState() {
        downloadedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        studyButton.setVisibility(View.VISIBLE);
        studyButton.setBackgroundResource(R.drawable.item_suggest_course_get);
        // The price is divided by 100 before display; for example, 1990 becomes 19.9 and is passed
        // to PriceFormatter. A price of zero or less is shown as free.
        double p = course.price / 100.0;
        if (p <= 0) {
            studyButton.setText("免费");
            bottomButton.setText("免费获取");
        } else {
            studyButton.setText("￥" + PriceFormatter.format(p));
            bottomButton.setText("立即购买");
        }
        // Clickable is restored here because startDownload turns it off and states can change
        // without recreating the activity.
        studyButton.setClickable(true);
        studyButton.setOnClickListener(new StudyButtonBuyListener(this));
        bottomButton.setOnClickListener(new BottomBuyClickListener(this));
    }

    /**
     * 显示更新版本需要重新下载的状态
     */
    final void showOnlineUpdateState() {
        // Three cases are checked in order: a queued task, then an active download, then neither.
        // In the first two it registers a callback with the manager under the course id so later
        // progress can update this screen. Otherwise it offers an update button.
        downloadedLayout.setVisibility(View.GONE);
        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new BottomOnlineStudyListener(this));
        DownloadManager manager = DownloadManager.getInstance();
        if (manager.getWaitingTask(course.id) != null) {
            studyButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            studyButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.item_suggest_course_collect_bg));
            studyButton.setText("等待中...");
            WaitingUpdateCallback callback = new WaitingUpdateCallback(this);
            manager.setWaitingCallback(course.id, callback);
            progressBar.setOnClickListener(new WaitingProgressClickListener(this));
            studyButton.setOnClickListener(new WaitingButtonClickListener(this));
        } else if (DownloadManager.getInstance().getDownloadingTask("" + course.id) != null) {
            studyButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // A negative progress from the manager leaves the bar's max and progress unchanged.
            if (manager.getProgress(course.id) >= 0) {
                progressBar.setMax(100);
                progressBar.setProgress((int) manager.getProgress(course.id));
            }
            DownloadProgressCallback callback = new DownloadProgressCallback(this);
            manager.setDownloadingCallback(course.id, callback);
            progressBar.setOnClickListener(new DownloadProgressClickListener(this));
            studyButton.setOnClickListener(new DownloadButtonClickListener(this));
        } else {
            progressBar.setVisibility(View.GONE);
            studyButton.setVisibility(View.VISIBLE);
            studyButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            studyButton.setText("更新");
            studyButton.setClickable(true);
            studyButton.setOnClickListener(new UpdateButtonClickListener(this));
        }
    }

    /**
     * 显示离线状态
     */
    final void showOfflineState() {
        // The study button is made INVISIBLE rather than GONE, so it keeps its layout space.
        downloadedLayout.setVisibility(View.VISIBLE);
        studyButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        bottomButton.setText("离线学习");
        bottomButton.setOnClickListener(new BottomOfflineStudyListener(this));
    }

    /**
     * 显示未下载的状态
     */
    final void showDownloadState() {
        // Same three-way choice as showOnlineUpdateState, but with its own listener and callback
        // classes. The bar's size is set only when the manager reports a positive course size.
        downloadedLayout.setVisibility(View.GONE);
        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new BottomOnlineStudyListener2(this));
        if (DownloadManager.getInstance().getCourseSize("" + course.id) > 0) {
            progressBar.setSize(DownloadManager.getInstance().getCourseSize("" + course.id));
        }
        DownloadManager manager = DownloadManager.getInstance();
        if (manager.getWaitingTask(course.id) != null) {
            studyButton.setVisibility(View.VISIBLE);
            studyButton.setText("等待中...");
            progressBar.setVisibility(View.GONE);
            // Progress is set while the bar is hidden, so it already shows the right value if a
            // later state makes it visible.
            if (manager.getProgress(course.id) >= 0) {
                progressBar.setMax(100);
                progressBar.setProgress((int) manager.getProgress(course.id));
            }
            WaitingDownloadCallback callback = new WaitingDownloadCallback(this);
            manager.setWaitingCallback(course.id, callback);
            progressBar.setOnClickListener(new WaitingProgressClickListener2(this));
            studyButton.setOnClickListener(new WaitingButtonClickListener2(this));
        } else if (DownloadManager.getInstance().getDownloadingTask("" + course.id) != null) {
            studyButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (manager.getProgress(course.id) >= 0) {
                progressBar.setMax(100);
                progressBar.setProgress((int) manager.getProgress(course.id));
            }
            DownloadProgressCallback2 callback = new DownloadProgressCallback2(this);
            manager.setDownloadingCallback(course.id, callback);
            progressBar.setOnClickListener(new DownloadProgressClickListener2(this));
            studyButton.setOnClickListener(new DownloadButtonClickListener2(this));
        } else {
            progressBar.setVisibility(View.GONE);
            studyButton.setVisibility(View.VISIBLE);
            studyButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            studyButton.setClickable(true);
            studyButton.setText("下载");
            studyButton.setOnClickListener(new DownloadStartClickListener(this));
        }
    }

    /**
     * Uses the inherited loadingDialog; the list callbacks and handleMessage cases 1001 and 1002
     * dismiss it.
     */
    public void showLoading() {
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    public void handleMessage(Message messageResult) {
        super.handleMessage(messageResult);
        switch (messageResult.what) {
            case 102:
                showToast((String)messageResult.obj, false);
                break;
            case 1001:
                loadingDialog.dismiss();
                // A null note is allowed: the download manager's page removal is skipped, but the
                // adapter is still refreshed from noteList.
                NotePage notePage = (NotePage) messageResult.obj;
                if (notePage != null) {
                    DownloadManager.getInstance().removeNotePage(notePage.courseId, notePage.coursePageId);
                }
                adapter.setNotes(noteList.getNotes());
                adapter.notifyDataSetChanged();
                // When no notes are left, the mode toggle is hidden and edit mode is switched off
                // in both the adapter and the field.
                if (noteList.getNotes().size() <= 0) {
                    refreshLayout.setVisibility(View.GONE);
                    emptyIcon.setVisibility(View.VISIBLE);
                    changeModeLayout.setVisibility(View.INVISIBLE);
                    adapter.setEditMode(false);
                    editMode = false;
                }
                break;
            case 1002:
                loadingDialog.dismiss();
                ToastUtil.show(this, (String) messageResult.obj);
                break;
            default :
                break;
        }
    }

    @Override
    public void showMessage(String des) {
        requestCount++;
        Message msg = messageHandler.obtainMessage();
        msg.obj = des;
        msg.what = 102;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onResumeData() {
        super.onResumeData();
        noteList.refresh(this);
    }

    @Override
    public void onNoteDeleteRequested(long noteId) {
        if (noteList == null) {
            return;
        }
        for (int i = 0; i < noteList.getNotes().size(); i++) {
            if (noteList.getNotes().get(i) != null && noteList.getNotes().get(i).id == noteId) {
                deleteNote(noteList.getNotes().get(i));
                return;
            }
        }
    }

    @Override
    public void openNoteDetail(long noteId) {
        if (noteList.getNotes() == null) {
            return;
        }
        for (int i = 0; i < noteList.getNotes().size(); i++) {
            if (noteList.getNotes().get(i) != null && noteList.getNotes().get(i).id == noteId) {
                Intent intent = new Intent(this, NoteDetailActivity.class);
                intent.putExtra("id", course.id);
                intent.putExtra("type", 2);
                intent.putExtra("position", i);
                startActivityForResult(intent, 1);
                return;
            }
        }
    }

    @Override
    public void onNoteListChanged() {
        super.onNoteListChanged();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        adapter.setNotes(noteList.getNotes());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNoteListRefreshed() {
        super.onNoteListRefreshed();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        adapter.setNotes(noteList.getNotes());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        noteList.refresh(this);
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        adapter.setNotes(noteList.getNotes());
        adapter.notifyDataSetChanged();
        if (noteList.getNotes() == null || noteList.getNotes().size() <= 0) {
            emptyIcon.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.INVISIBLE);
            changeModeLayout.setVisibility(View.INVISIBLE);
            adapter.setEditMode(false);
            editMode = false;
        } else {
            emptyIcon.setVisibility(View.INVISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            changeModeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_mode_layout:
                if (editMode) {
                    editMode = false;
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_manager_icon));
                    changeModeText.setText("编辑");
                } else {
                    editMode = true;
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.finish_icon));
                    changeModeText.setText("完成");
                }
                adapter.setEditMode(editMode);
                break;
            default :
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0 && data != null) {
            int position = data.getIntExtra("position", listView.getFirstVisiblePosition());
            adapter.setNotes(noteList.getNotes());
            adapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(position + 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_study);
        pageName = "课学习页";
        pageType = 1;
        initViews();
        course = (Course) getIntent().getSerializableExtra("course");
        noteList = NoteListManager.getInstance().getNoteList(course.id, 2);
        adapter = new NoteAdapter(this, this, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new NoteItemClickListener(this));
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        refreshCourseInfo();
        noteList.load(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (course != null) {
            if ("COMPLETE".equals(course.studyStatus) || "COMPLETE".equals(DownloadManager.getInstance().getStudyStatus("" + course.id))) {
                studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_list_item_finish));
                studyStatusText.setText("已学完");
            } else if ("STUDY".equals(course.studyStatus) || "STUDY".equals(DownloadManager.getInstance().getStudyStatus("" + course.id))) {
                studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_list_item_studying));
                studyStatusText.setText("学习中");
            } else {
                studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_list_item_nostudy));
                studyStatusText.setText("待学习");
            }
        }
    }

    /**
     * Logs an analytics event and then opens LoadingCourseActivity with the course id, the update
     * time and the current study status.
     */
    final void startStudy() {
        HashMap<String, String> statisticsMap = new HashMap<String, String>();
        statisticsMap.put("page", "course");
        MobclickAgent.onEvent(this, "MyCourse_course_study",
                statisticsMap);
        LoadingCourseActivity.start(this, course.id, 0, course.updateTime,
                true, course.studyStatus);
    }

    /**
     * A free course is added to BoughtCourseManager under "c_" + id before the dialog appears,
     * which is the same key updateStudyState checks. A paid course opens PayActivity with type 2
     * and a slide-in animation.
     */
    final void buyCourse() {
        double pTag = course.price / 100.0;
        if (pTag <= 0) {
            BoughtCourseManager.getInstance().add("c_" + course.id);
            new AlbumBuyDialog(this).show(course.id, 2);
        } else {
            Intent intent = new Intent(this, PayActivity.class);
            intent.putExtra("id", course.id);
            intent.putExtra("type", 2);
            intent.putExtra("teacherName", course.author);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    final void startDownload() {
        HashMap<String, String> statisticsMap = new HashMap<String, String>();
        statisticsMap.put("page", "course");
        MobclickAgent.onEvent(this, "MyCourse_course_download", statisticsMap);
        // Makes the study button unclickable so a second tap cannot start another download; the
        // state methods make it clickable again.
        studyButton.setClickable(false);
        DownloadManager.getInstance().startDownload(course.id, new DownloadCallback(this));
        progressBar.setOnClickListener(new DownloadProgressClickListener3(this));
    }

    /**
     * Same event and start as startDownload, but with different callback and listener classes, and
     * it leaves the study button's clickable flag unchanged.
     */
    final void retryDownload() {
        HashMap<String, String> statisticsMap = new HashMap<String, String>();
        statisticsMap.put("page", "course");
        MobclickAgent.onEvent(this, "MyCourse_course_download", statisticsMap);
        DownloadManager.getInstance().startDownload(course.id, new DownloadCallback2(this));
        progressBar.setOnClickListener(new DownloadProgressClickListener4(this));
    }

    @Override
    public void onLoadMoreRequested() {
        requestCount++;
        messageHandler.sendEmptyMessage(101);
    }

    @Override
    public void onLoadError() {
        // Posts code 105 to the inherited handler without changing requestCount.
        messageHandler.sendEmptyMessage(105);

    }
}
