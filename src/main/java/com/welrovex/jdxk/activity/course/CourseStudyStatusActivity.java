/*
 * Shows one course, passed in the launching Intent as the Serializable "course" extra, with its
 * cover, author, study status, an action bar for buying, downloading, updating or studying
 * offline, and a grid of the user's note pages for that course. The note pages come from a
 * NotePageLoader shared through NotePageLoaderCache. Its results reach this activity through the
 * overridden listener callbacks, which post handler messages or call the footer hooks, and these
 * rebind NoteGridAdapter from noteManager.getPages(). Download state comes from the
 * CourseDownloader singleton, which this activity subscribes to as a DownloadListener and leaves
 * again in onDestroy. updateActionState picks one of four show*State methods, and each of them
 * rewires the click listeners on studyButton, bottomButton and courseProgress.
 */
package com.welrovex.jdxk.activity.course;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.NoteGridAdapter;
import com.welrovex.jdxk.activity.NoteDetailActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.RefreshGridActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.listener.TimeListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.NotePageLoader;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.RectangleProgressbar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class CourseStudyStatusActivity extends RefreshGridActivity implements View.OnClickListener,StatusListener,TimeListener,CourseDownloader.DownloadListener {
    private ImageView nameIcon;
    private TextView authorName;
    private ImageView coverImage;
    private TextView courseName;
    /**
     * Pixel size read from size_100dip in onCreate; it is used both as the width parameter added
     * to the cover URL and as the fetch size.
     */
    private int coverSize;
    private LinearLayout noteLayout;
    private TextView noteCountText;

    private ImageView studyStatusImage;
    private TextView studyStatusText;

    private Button studyButton;
    private TextView bottomButton;
    private LinearLayout downloadedLayout;

    private RectangleProgressbar courseProgress;

    private ImageView emptyIcon;

    /**
     * Assigned once in onCreate from the Intent; bindCourse may overwrite its studyStatus and
     * onError may set hasBought, and every later method reads it without a null check.
     */
    private Course course;
    private LinearLayout changeModeLayout;
    private ImageView changeModeImage;
    private TextView changeModeText;
    /**
     * True while note tiles are deletable; kept in step with noteAdapter.setDeletable, and reset
     * to false whenever the note list turns out empty.
     */
    private boolean editMode;

    private NoteGridAdapter noteAdapter;

    /**
     * Loader shared per course id and type 2 through NotePageLoaderCache, the same type 2 this
     * screen passes to NoteDetailActivity.
     */
    private NotePageLoader noteManager;

    private ImageView titleRightIcon;

    /**
     * Same view as the local refreshLayout in initViews, since both look up R.id.refresh in the
     * empty view.
     */
    private LinearLayout emptyRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_study);
        pendingTag = "课学习页";
        pendingState = 1;
        initViews();
        course = (Course) getIntent().getSerializableExtra("course");
        // Without a course nothing below can run, so the screen closes at once; noteManager then
        // stays null, which is why onDestroy checks it.
        if(course == null){
            finish();
            return;
        }
        noteManager = NotePageLoaderCache.getInstance().getLoader(course.id,2);
        // Registers this activity for the loader's callbacks, so footer and count updates come
        // back here.
        noteManager.setListener(this);
        noteAdapter = new NoteGridAdapter(this,this,false);
        gridView.setAdapter(noteAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The bound check and the detail screen both use the row id l, not the position i.
                // A row id outside 0..size-1, or an empty list, opens nothing.
                if(l >= 0 && l < noteManager.getPages().size()){
                    Intent intent = new Intent(CourseStudyStatusActivity.this, NoteDetailActivity.class);
                    intent.putExtra("position",(int) l);
                    intent.putExtra("id", course.id);
                    intent.putExtra("type",2);
                    startActivityForResult(intent,1);
                }
            }
        });
        // coverSize must be set before bindCourse, because the cover fetch in bindCourse reads it.
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        bindCourse();
        // Loads the first page of notes; results come back through onComplete, onError and the
        // footer hooks rather than a return value.
        noteManager.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(course != null){
            // Re-runs the status choice from bindCourse on every resume, reading the downloader's
            // value again. "COMPLETE" from either source wins over "STUDY", and anything else
            // shows the not-started state; with studyStatus "STUDY" and a downloader value of
            // "COMPLETE", the finished state is shown.
            if ("COMPLETE".equals(course.studyStatus) || "COMPLETE".equals(CourseDownloader.getInstance().getCoursePath(course.id + ""))) {
                studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.course_list_item_finish));
                studyStatusText.setText("已学完");
            } else if ("STUDY".equals(course.studyStatus) || "STUDY".equals(CourseDownloader.getInstance().getCoursePath(course.id + ""))) {
                studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.course_list_item_studying));
                studyStatusText.setText("学习中");
            } else {
                studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.course_list_item_nostudy));
                studyStatusText.setText("待学习");
            }
        }
    }

    private void bindCourse(){
        courseName.setText(course.name);
        // A null or empty author hides both the name and its icon, so no teacher link is offered.
        if(course.author != null && course.author.length() > 0) {
            authorName.setText(course.author);
            authorName.setVisibility(View.VISIBLE);
            nameIcon.setVisibility(View.VISIBLE);
            authorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CourseStudyStatusActivity.this, TeacherActivity.class);
                    intent.putExtra("teacherId", course.teacherId);
                    startActivity(intent);
                }
            });
        }else{
            authorName.setVisibility(View.GONE);
            nameIcon.setVisibility(View.GONE);
        }
        // A non-empty value stored by the downloader for this course id replaces the status
        // carried in the Intent, so the locally stored status takes precedence.
        String status = CourseDownloader.getInstance().getCoursePath(course.id + "");
        if(status != null && status.length() > 0){
            course.studyStatus = status;
        }
        if ("COMPLETE".equals(course.studyStatus) || "COMPLETE".equals(CourseDownloader.getInstance().getCoursePath(course.id + ""))) {
            studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.course_list_item_finish));
            studyStatusText.setText("已学完");
        } else if ("STUDY".equals(course.studyStatus) || "STUDY".equals(CourseDownloader.getInstance().getCoursePath(course.id + ""))) {
            studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.course_list_item_studying));
            studyStatusText.setText("学习中");
        } else {
            studyStatusImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.course_list_item_nostudy));
            studyStatusText.setText("待学习");
        }
        // Image errors are caught and printed so that binding still reaches updateActionState.
        try {
            ImageFetcher3.getInstance().fetchImage(coverImage, BitmapUtils.addImageWidthParam(course.cover,coverSize), coverSize, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(course.noteCount > 0){
            noteLayout.setVisibility(View.GONE);
        }else{
            noteLayout.setVisibility(View.GONE);
        }
        // The action bar is chosen last, once status and cover are bound.
        updateActionState();

    }

    private void initViews(){
        bottomButton = (TextView) findViewById(R.id.bottom_button);
        downloadedLayout = (LinearLayout) findViewById(R.id.downloaded_layout);
        coverImage = (ImageView)findViewById(R.id.cover);
        courseName = (TextView)findViewById(R.id.course_name);
        noteLayout = (LinearLayout) findViewById(R.id.note_layout);
        noteLayout.setVisibility(View.GONE);
        noteCountText = (TextView) findViewById(R.id.note_count);
        authorName = (TextView)findViewById(R.id.author_name);
        nameIcon = (ImageView)findViewById(R.id.name_icon);
        studyStatusImage = (ImageView) findViewById(R.id.study_status_image);
        studyStatusText = (TextView) findViewById(R.id.study_status_text);
        studyButton = (Button) findViewById(R.id.study);
        changeModeLayout = (LinearLayout) findViewById(R.id.change_mode_layout);
        changeModeImage = (ImageView) findViewById(R.id.change_mode_image);
        changeModeText = (TextView) findViewById(R.id.change_mode_text);
        // Clicks on this layout are handled in onClick(View) through the switch on view id.
        changeModeLayout.setOnClickListener(this);
        courseProgress = (RectangleProgressbar) findViewById(R.id.course_progress);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.title_text)).setText("");
        titleRightIcon = (ImageView) findViewById(R.id.title_right);
        titleRightIcon.setVisibility(View.VISIBLE);
        // The listener reads course at click time; onCreate assigns course after initViews, and
        // closes the screen if it is missing.
        titleRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareDialog(CourseStudyStatusActivity.this, 2, course.cover, course.name,course.id).show();
            }
        });
        // Toggles editMode and the adapter's delete flag directly, swapping the icon and label
        // between their two states.
        changeModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editMode){
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(CourseStudyStatusActivity.this,R.drawable.download_manager_icon));
                    changeModeText.setText("编辑");
                    editMode = false;
                    noteAdapter.setDeletable(false);
                }else{
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(CourseStudyStatusActivity.this,R.drawable.finish_icon));
                    changeModeText.setText("完成");
                    editMode = true;
                    noteAdapter.setDeletable(true);
                }

            }
        });
        initRefreshView();
        // Inflated with no parent and attached through setEmptyView, so the grid shows it only
        // while its adapter has no items.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view,null);
        emptyIcon = (ImageView) emptyView.findViewById(R.id.icon);
        emptyIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.empty_note_icon));
        emptyRefreshLayout = (LinearLayout) emptyView.findViewById(R.id.refresh);
        LinearLayout refreshLayout = (LinearLayout) emptyView.findViewById(R.id.refresh);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shown here is dismissed by whichever footer hook the loader's result
                // triggers.
                showLoadingDialog();
                noteManager.refresh();
            }
        });
        gridView.setEmptyView(emptyView);

        // A one-pixel, full-width line in the page background colour, added as a grid header.
        ImageView ll = new ImageView(this);
        LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        ll.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        ll.setLayoutParams(linePar);
        gridView.addHeaderView(ll);
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected void cancelRequests() {
        super.cancelRequests();
        loadedCount = 0;
        totalCount = 0;
        noteManager.refresh();
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        noteManager.requestPage();
    }

    @Override
    public void retryLoadMore() {
        super.retryLoadMore();
        noteManager.requestPage();
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        noteAdapter.setNotes(noteManager.getPages());
        noteAdapter.notifyDataSetChanged();
    }

    @Override
    public void showFooterError() {
        super.showFooterError();
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        noteAdapter.setNotes(noteManager.getPages());
        noteAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        noteAdapter.setNotes(noteManager.getPages());
        noteAdapter.notifyDataSetChanged();
        // With pages present, the edit toggle is shown; with a null or empty list, the empty icon
        // is shown, the toggle hidden, and edit mode forced off so the adapter is not left
        // deletable.
        if(noteManager.getPages() != null && noteManager.getPages().size() > 0){
            emptyIcon.setVisibility(View.INVISIBLE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);
            changeModeLayout.setVisibility(View.VISIBLE);
        }else{
            emptyIcon.setVisibility(View.VISIBLE);
            emptyRefreshLayout.setVisibility(View.INVISIBLE);
            changeModeLayout.setVisibility(View.INVISIBLE);
            noteAdapter.setDeletable(false);
            editMode = false;
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what){
            case 1001:{
                loadingDialog.dismiss();
                NotePage notePage = (NotePage) msg.obj;
                if(notePage != null){
                    // Also drops the deleted page from the downloader's per-course record, keyed
                    // by course id and page id.
                    CourseDownloader.getInstance().removeInNotePage(notePage.courseId,notePage.coursePageId);
                }
                noteAdapter.setNotes(noteManager.getPages());
                noteAdapter.notifyDataSetChanged();
                // After the last note is deleted, the screen switches to the empty state and edit
                // mode is turned off, as in hideFooter.
                if(noteManager.getPages().size() <= 0){
                    emptyRefreshLayout.setVisibility(View.GONE);
                    emptyIcon.setVisibility(View.VISIBLE);
                    changeModeLayout.setVisibility(View.INVISIBLE);
                    noteAdapter.setDeletable(false);
                    editMode = false;
                }
                break;
            }
            case 1002:
                loadingDialog.dismiss();
                String msg1 = (String)msg.obj;
                ToastHelper.showToast(this,msg1);;
                break;
            case MSG_SHOW_ERROR:
                showToast((String)msg.obj,false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches both detail launches, and resultCode 0 is
        // Activity.RESULT_CANCELED. The returned position defaults to the grid's first visible
        // position when the extra is absent.
        if(requestCode == 1 && resultCode == 0 && data != null){
            int position = data.getIntExtra("position",gridView.getFirstVisiblePosition());
            noteAdapter.setNotes(noteManager.getPages());
            noteAdapter.notifyDataSetChanged();
            gridView.smoothScrollToPosition(position + 2);
        }
    }

    /**
     * Shows the shared loading dialog with the loading string, centred.
     */
    public void showLoadingDialog(){
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    /**
     * Shows the loading dialog, sends the delete request for the page's coursePageId, and
     * registers the request through addRequest. The reply is handed to the handler, so the UI work
     * happens in dispatchMessage.
     */
    private void deleteNote(final NotePage notePage){
        showLoadingDialog();
        final DeleteNotebookData data = new DeleteNotebookData();
        data.coursePageId = notePage.coursePageId;
        addRequest(ApiService.getInstance().deleteNotebook(data,new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int stat, String msg, BaseResponse<BaseResponseData> response) {
                if(stat == BaseResponse.RESPONSE_CODE_OK){
                    // The cache-wide delete runs before this loader's removeDeletedPages, and the
                    // message is posted last, so the grid rebinds from an already trimmed list.
                    NotePageLoaderCache.getInstance().deletePageInAll(notePage.coursePageId,notePage.courseId);
                    noteManager.removeDeletedPages();
                    Message msg1 = handler.obtainMessage();
                    msg1.what = 1001;
                    msg1.obj = notePage;
                    handler.sendMessage(msg1);
                }else{
                    // A null or empty server message is replaced by a fixed failure text before it
                    // is toasted.
                    if(msg == null || msg.length() <= 0){
                        msg = "删除笔记失败";
                    }
                    Message msg1 = handler.obtainMessage();
                    msg1.obj = msg;
                    msg1.what = 1002;
                    handler.sendMessage(msg1);
                }

            }
        }));

    }

    @Override
    public void onPlay(long id) {
        if(noteManager != null) {
            for(int i = 0;i < noteManager.getPages().size();i++){
                if(noteManager.getPages().get(i) != null && noteManager.getPages().get(i).id == id){
                    deleteNote(noteManager.getPages().get(i));
                    return;
                }
            }
        }
    }

    @Override
    public void onSeek(long id) {
        if(noteManager.getPages() != null) {
            for(int i = 0;i < noteManager.getPages().size();i++){
                if(noteManager.getPages().get(i) != null && noteManager.getPages().get(i).id == id){
                    Intent intent = new Intent(this, NoteDetailActivity.class);
                    intent.putExtra("id",course.id);
                    intent.putExtra("type",2);
                    intent.putExtra("position",i);
                    startActivityForResult(intent,1);
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.change_mode_layout:
                if(editMode){
                    editMode = false;
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(CourseStudyStatusActivity.this,R.drawable.download_manager_icon));
                    changeModeText.setText("编辑");
                }else{
                    editMode = true;
                    changeModeImage.setImageDrawable(ContextCompat.getDrawable(CourseStudyStatusActivity.this,R.drawable.finish_icon));
                    changeModeText.setText("完成");
                }
                noteAdapter.setDeletable(editMode);
                break;
        }
    }

    @Override
    public void onComplete() {
        totalCount++;
        handler.sendEmptyMessage(MSG_SHOW_FOOTER);
    }

    @Override
    public void showPermissionDialog(String msg) {
        totalCount++;
        Message msg1 = handler.obtainMessage();
        msg1.obj = msg;
        msg1.what = MSG_SHOW_ERROR;
        handler.sendMessage(msg1);
    }

    @Override
    public void onError() {
        handler.sendEmptyMessage(MSG_HIDE_FOOTER);
    }

    /**
     * Checks run in a fixed order. A saved update time that is non-zero and older than
     * course.updateTime gives the update state, even for an unpaid course. Otherwise, a course
     * neither bought nor recorded as paid under "c_" + id gives the buy state. Otherwise, a zero
     * saved time gives the download state, and any other value the offline state. For example,
     * with a saved time of 500 and an updateTime of 800 the update state is shown; with a saved
     * time of 0 on a bought course, the download state is shown.
     */
    private void updateActionState() {
        CourseDownloader downloader = CourseDownloader.getInstance();

        long saveTime = downloader.getSavedUpdateTime("" + course.id);

        if (saveTime != 0 && saveTime < course.updateTime) {
            showUpdateState();
        } else if (!(course.hasBought || PayManager.getInstance().isPaid("c_" + course.id))) {
            showBuyState();
        } else if (downloader.getSavedUpdateTime("" + course.id) == 0) {
            showDownloadState();
        } else {
            showOfflineState();
        }
    }

    private void showBuyState() {
        downloadedLayout.setVisibility(View.GONE);
        courseProgress.setVisibility(View.GONE);

        studyButton.setVisibility(View.VISIBLE);
        studyButton.setBackgroundResource(R.drawable.item_suggest_course_get);
        // course.price is in hundredths, so 1999 becomes 19.99 for display, and a price of 0 or
        // below shows the free labels.
        double price = course.price / 100.0;
        if (price <= 0) {
            studyButton.setText("免费");
            bottomButton.setText("免费获取");
        } else {
            studyButton.setText("￥" + CommonUtils.formatTwoDecimals(price));
            bottomButton.setText("立即购买");
        }
        studyButton.setClickable(true);
        // Both buttons run purchaseOrClaim through ThrottledClickListener.
        studyButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                purchaseOrClaim();
            }
        });
        bottomButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                purchaseOrClaim();
            }
        });
    }

    @Override
    public void onError(int errorCode, String msg, long id) {
        if (0 == errorCode) {
            course.hasBought = true;
            showOfflineState();
        } else {
            updateActionState();
            if (msg != null && msg.length() > 0) {
                ToastHelper.showToast(this, msg);
            }
        }
    }

    @Override
    public void onProgress(int current, final int progress, long downloadTotal, long downloadedSize) {
        studyButton.setVisibility(View.INVISIBLE);
        courseProgress.setVisibility(View.VISIBLE);
        courseProgress.setMax(100);
        courseProgress.setSize(downloadTotal);
        courseProgress.setProgress(progress);
    }

    @Override
    public void onComplete(int id, String localPath, long updateTime) {
        studyButton.setVisibility(View.VISIBLE);
        courseProgress.setVisibility(View.GONE);
        studyButton.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.item_suggest_course_collect_bg));
        studyButton.setText("等待中...");
    }

    /**
     * The bottom button always opens online learning here; the study button depends on the
     * downloader. A non-null pending-listener result means this course is waiting, a non-null
     * download means it is running, and otherwise an update button is offered.
     */
    private void showUpdateState() {
        downloadedLayout.setVisibility(View.GONE);

        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingCourseActivity.start(CourseStudyStatusActivity.this,course.id);
            }
        });

        if (CourseDownloader.getInstance().getPendingListeners(course.id) != null) {
            studyButton.setVisibility(View.VISIBLE);
            courseProgress.setVisibility(View.GONE);
            studyButton.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.item_suggest_course_collect_bg));
            studyButton.setText("等待中...");
            // Registers this activity as a pending listener, so later download callbacks for this
            // course reach it.
            CourseDownloader.getInstance().addPendingListener(course.id, this);
            courseProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    // Cancelling redraws this same state, which then falls through to the update
                    // button once the downloader no longer reports the course.
                    showUpdateState();
                }
            });
            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showUpdateState();
                }
            });
        } else if (CourseDownloader.getInstance().getDownload(course.id + "") != null) {
            studyButton.setVisibility(View.INVISIBLE);
            courseProgress.setVisibility(View.VISIBLE);
            // Only a non-negative progress value is drawn; otherwise the bar keeps its previous
            // progress.
            if (CourseDownloader.getInstance().getProgress(course.id) >= 0) {
                courseProgress.setMax(100);
                courseProgress.setProgress((int) CourseDownloader.getInstance().getProgress(course.id));
            }
            // Subscribes to the running download, so onProgress, onComplete and onError keep the
            // bar current.
            CourseDownloader.getInstance().addDownloadListener(course.id, CourseStudyStatusActivity.this);
            courseProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showUpdateState();
                }
            });
            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showUpdateState();
                }
            });
        } else {
            courseProgress.setVisibility(View.GONE);
            studyButton.setVisibility(View.VISIBLE);
            studyButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            studyButton.setText("更新");
            // Re-enables the button that startDownload made unclickable.
            studyButton.setClickable(true);
            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownload();
                }
            });
        }
    }

    /**
     * Follows the same three branches as showUpdateState, but cancelling returns here and the idle
     * button starts queueDownload. A known download total above zero is passed to the bar first.
     */
    private void showDownloadState() {
        downloadedLayout.setVisibility(View.GONE);

        bottomButton.setText("在线学习");
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingCourseActivity.start(CourseStudyStatusActivity.this, course.id);
            }
        });

        if (CourseDownloader.getInstance().getDownloadTotal(course.id + "") > 0) {
            courseProgress.setSize(CourseDownloader.getInstance().getDownloadTotal(course.id + ""));
        }
        final CourseDownloader downloader = CourseDownloader.getInstance();
        if (downloader.getPendingListeners(course.id) != null) {
            studyButton.setVisibility(View.VISIBLE);
            studyButton.setText("等待中...");
            courseProgress.setVisibility(View.GONE);
            if (downloader.getProgress(course.id) >= 0) {
                courseProgress.setMax(100);
                courseProgress.setProgress((int) downloader.getProgress(course.id));
            }
            downloader.addPendingListener(course.id, CourseStudyStatusActivity.this);
            courseProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showDownloadState();
                }
            });
            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showDownloadState();
                }
            });
        } else if (CourseDownloader.getInstance().getDownload(course.id + "") != null) {
            studyButton.setVisibility(View.INVISIBLE);
            courseProgress.setVisibility(View.VISIBLE);
            if (CourseDownloader.getInstance().getProgress(course.id) >= 0) {
                courseProgress.setMax(100);
                courseProgress.setProgress((int) CourseDownloader.getInstance().getProgress(course.id));
            }
            CourseDownloader.getInstance().addDownloadListener(course.id, CourseStudyStatusActivity.this);
            courseProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showDownloadState();
                }
            });
            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseDownloader.getInstance().cancelDownload(course.id);
                    showDownloadState();
                }
            });
        } else {
            courseProgress.setVisibility(View.GONE);
            studyButton.setVisibility(View.VISIBLE);
            // Re-enables the button, which startDownload may have made unclickable.
            studyButton.setBackgroundResource(R.drawable.item_suggest_course_collect_bg);
            studyButton.setClickable(true);
            studyButton.setText("下载");
            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    queueDownload();
                }
            });
        }
    }

    /**
     * Shows the downloaded layout, hides both the study button and the progress bar, and makes the
     * bottom button start offline learning.
     */
    private void showOfflineState() {
        downloadedLayout.setVisibility(View.VISIBLE);

        studyButton.setVisibility(View.INVISIBLE);
        courseProgress.setVisibility(View.GONE);
        bottomButton.setText("离线学习");
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLearning();
            }
        });
    }

    private void startLearning() {
        // Logs an analytics event tagged with page "course", then opens the course with its id, 0,
        // its updateTime, true and its current studyStatus.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "course");
        MobclickAgent.onEvent(CourseStudyStatusActivity.this, "MyCourse_course_study", map);
        LoadingCourseActivity.start(this, course.id, 0, course.updateTime,true,course.studyStatus);
    }

    private void purchaseOrClaim() {
        // A price of 0 or below stores the order key "c_" + id, the same key updateActionState
        // checks through isPaid, and sends a join request through GroupJoinDialog, registered with
        // addRequest. A positive price opens PayActivity with the course id, type 2 and author
        // name.
        double price = course.price / 100.0;
        if (price <= 0.0) {
            PayManager.getInstance().setPayOrderKey("c_" + course.id);
            addRequest(new GroupJoinDialog(CourseStudyStatusActivity.this).join(course.id, 2));
        } else {
            Intent intent = new Intent(this, PayActivity.class);
            intent.putExtra("id", course.id);
            intent.putExtra("type", 2);
            intent.putExtra("teacherName",course.author);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * The study button is made unclickable, so further taps do nothing until a state method sets
     * it clickable again. A tap on the progress bar logs a stop event, cancels the download and
     * redraws the download state.
     */
    private void startDownload() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "course");
        MobclickAgent.onEvent(CourseStudyStatusActivity.this, "MyCourse_course_download", map);
        studyButton.setClickable(false);
        CourseDownloader.getInstance().startDownloadWithNetworkCheck(course.id, this);
        courseProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("page", "course");
                MobclickAgent.onEvent(CourseStudyStatusActivity.this, "MyCourse_course_download_stop", map);
                CourseDownloader.getInstance().cancelDownload(course.id);
                showDownloadState();
            }
        });
    }

    /**
     * Same as startDownload, except that the study button stays clickable.
     */
    private void queueDownload() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "course");
        MobclickAgent.onEvent(CourseStudyStatusActivity.this, "MyCourse_course_download", map);
        CourseDownloader.getInstance().startDownloadWithNetworkCheck(course.id, this);
        courseProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("page", "course");
                MobclickAgent.onEvent(CourseStudyStatusActivity.this, "MyCourse_course_download_stop", map);
                CourseDownloader.getInstance().cancelDownload(course.id);
                showDownloadState();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // noteManager is null when onCreate closed early, hence the check. Cancelling the loader
        // and removing this listener from the downloader stops callbacks from reaching a destroyed
        // activity.
        super.onDestroy();
        if(noteManager != null) {
            noteManager.cancel();
        }
        CourseDownloader.getInstance().removeListener2(this);
    }
}
