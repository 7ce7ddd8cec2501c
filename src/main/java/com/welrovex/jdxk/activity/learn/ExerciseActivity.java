/*
 * Runs a paged course viewer in which a learner reads pages, answers questions, keeps page notes,
 * shares pages and leaves rewards, all through the ExercisePagerView that it initialises from the
 * Course in the launching Intent. Request callbacks and worker threads do not touch views. They
 * post Message codes to a handler, and handleMessage updates the UI for each code. Saved answers
 * are loaded into a fresh LearnStatus before the pager starts, and the results of adding or
 * deleting a note are written back into it. The mode extra changes behaviour throughout the
 * screen, and sharing either asks the server for a signature for a share dialog or composes a long
 * image in ShareImageTask and saves it to public storage.
 */
package com.welrovex.jdxk.activity.learn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Course.Answer;
import com.welrovex.jdxk.bean.Course.LearnStatus;
import com.welrovex.jdxk.bean.CourseCatalog;
import com.welrovex.jdxk.compoent.ExercisePagerView;
import com.welrovex.jdxk.compoent.compoentview.CompoentLayout;
import com.welrovex.jdxk.compoent.listener.CoursePageListener;
import com.welrovex.jdxk.compoent.listener.ToggleListener;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.listener.ResultListener;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.manager.ImageCache;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.manager.ReleasableRegistry;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.net.data.DoAddNotebookData;
import com.welrovex.jdxk.net.data.GetCourseCataLogData;
import com.welrovex.jdxk.net.data.GetCoursepageSignData;
import com.welrovex.jdxk.net.data.GetMineCourseRewardData;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.net.data.PostStudyingCourseData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.UploadUtils;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.group.GuidePopup;
import com.welrovex.jdxk.widget.video.JdxkVideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面预览及做题界面
 *
 */
public class ExerciseActivity extends BaseActivity implements TextWatcher, OnClickListener, MessageCallback,
        ToggleListener, CommentListener, PayManager.PayCallback, CustomScorollView.OnScrollOutTouchListener,
        ShareDialog.SaveImageListener {
    private ImageView shareButton;                    // 分享按钮
    private ImageView addNoteButton;                // 添加笔记按钮
    private ImageView nextButton;                    // 下一页
    private ImageView lastButton;                    // 上一页
    private ImageView rewardButton;                    // 赏
    private ImageView scrollButton;
    private TextView nextText;                        // 下一页文字(点击触发)
    private TextView lastText;                        // 上一页
    private TextView addNoteText;                    // 添加笔记
    /**
     * Launch mode, read from the mode extra. Mode 1 scales the content to 0.8, hides the top bar
     * and the reward controls, turns the note button into an exit that returns the note list, and
     * makes hideBars do nothing. Mode 2 loads the relearn answers. Modes 0, 2 and 4 move the album
     * to the top of the course list.
     */
    public int mode;                                // 页面模式
    private TextView pageNumText;                    // 页数
    private TextView titlePageNumText;                // 顶部指示页数
    private RelativeLayout contentLayout;
    private RelativeLayout pageNumLayout;            // 页数提示
    private RelativeLayout pagePanel;                // 翻页面板
    private RelativeLayout inputLayout;                // 输入区域
    private ExercisePagerView pagerView;            // 页面View
    //输入相关
    private InputMethodManager inputMethodManager;    // 输入法管理
    private EditText noteEditText;                    // 编辑框
    private TextView noteFinishButton;                // 完成按钮
    /**
     * Callback of the comment box that currently owns the note input. It receives every text
     * change, and it is told true when the input opens for it and false when the input closes or
     * passes to another box.
     */
    private ResultListener noteInputCallback;        // 编辑回调
    private FrameLayout bottomBar;//底部条
    private CourseCatalog.PubCourse pubCourse;
    private CourseCatalog.PubAlbum pubAlbum;
    private CourseCatalog.PubTeacher pubTeacher;
    private TextView rewardText;
    /**
     * Carries every what code sent from request callbacks, worker threads and delayed actions.
     * These codes match the cases switched on in handleMessage, so any new code needs a case
     * there.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Static pointer to the live instance. It is set in onCreate and cleared in onDestroy.
     */
    public static ExerciseActivity activeInstance;//当前活动的实例
    /**
     * Lets onResume skip stopCardEvaluation on the resume that follows onCreate, because onPause
     * has not yet started evaluation at that point.
     */
    private boolean firstResume = true;
    private NetworkChangeReceiver networkReceiver;
    /**
     * True when the current page has no open sub-pages. hideBars reads it to decide whether the
     * page-number layout is shown.
     */
    private boolean hasNoSubPages = true;                //没有子页面
    /**
     * Makes the name-prompt check in onWindowFocusChanged run only on the first focus gain of this
     * instance.
     */
    private boolean nameDialogShown = false;
    //笔记service
    private BaseJsonRequest addNoteRequest;//添加笔记服务
    private AlertDialog exitDialog;//提醒对话框
    private TextView exitMessageView;//弹出消息
    private Course.CoursePage currentPage;
    /**
     * Static, so its value stays after this instance is gone. It is set from the course in
     * initCourse, and the catalog, reward, studying, exit-report and note requests are all sent
     * for this id.
     */
    public static long courseId;
    /**
     * Taken from the getCache extra, default true. It is passed to the pager, and in mode 1 it
     * decides whether the course with its updated note pages is saved to CourseCache before it is
     * returned.
     */
    private boolean useCache;//如果使用缓存操作则为true
    private Course course;//课程类
    private Course.LearnStatus learnStatus;//每一次的结果类
    /**
     * Action code sent with reportCourseExit. It is 1 for mode 0, 2 for mode 4, and 3 or 4 for
     * mode 2 depending on what pagerView.init returns. Any other mode gives -1, and -1 suppresses
     * the exit report.
     */
    private int exerciseType = 1;//对于行为统计来说是哪种操作
    /**
     * Keeps the bars visible when the first page is selected. hideBars runs only on later page
     * selections.
     */
    private boolean firstPage = true;
    private BaseRequest catalogRequest;
    private BaseRequest studyingRequest;
    /**
     * Set once the catalog arrives. Until then, every tap on the info button shows the loading
     * state and requests the catalog again.
     */
    private boolean catalogLoaded = false; //课程信息录是否加载结束
    private PopupWindow courseInfoPopup;
    private LinearLayout courseInfoContent;
    private FrameLayout courseInfoLoading;
    private TextView courseInfoLoadFail;
    private ProgressBar courseInfoProgress;
    private ImageView courseInfoButton;
    private TextView courseNameView;
    private TextView authorNameView;
    private TextView albumNameView;
    private TextView infoPageNumView;
    private TextView authorDescView;
    private TextView albumDescView;
    private LinearLayout authorLayout;
    private LinearLayout albumLayout;
    private AlertDialog nameDialog;
    private GuidePopup guidePopup;
    private int popupOffsetX;
    /**
     * 根布局与内容的初始高度差
     */
    private int keyboardHeight = 0;
    /**
     * Height gap seen on the previous layout pass. The keyboard open and close actions fire only
     * when the gap changes.
     */
    private int lastKeyboardHeight = 0;
    private RelativeLayout topBar;
    private BaseRequest rewardRequest;
    /**
     * -100 means the reward has not been fetched yet. The first page selection outside mode 1
     * calls loadReward, and a successful reply replaces the value with the real amount.
     */
    private int rewardAmount = -100;
    /**
     * Only one share-image task is kept. captureShareImage cancels the previous task before it
     * starts a new one, and onDestroy cancels whatever is still running.
     */
    private ShareImageTask shareTask;

    /**
     * Builds the shareable long image off the main thread and writes it to storage. The result
     * reaches the UI through handler code 5, because the value returned to onPostExecute is always
     * null.
     */
    private static class ShareImageTask extends AsyncTask {
        /**
         * Static, so constructing a new task replaces the activity reference that every task
         * instance reads. A weak reference does not keep the activity from being collected, which
         * is why each use checks it for null.
         */
        private static WeakReference<ExerciseActivity> activityRef;

        @Override
        protected Object doInBackground(Object[] params) {
            // The executor hands over an Object array, which is cast to Bitmap[] here.
            // captureShareImage always passes the content image first and the page-number image
            // second.
            return composeShareImage((Bitmap[]) params);
        }

        public ShareImageTask(ExerciseActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is dismissed in handleMessage case 5, on both success
            // and failure.
            if (activityRef.get() != null) {
                activityRef.get().showLoading();
            }
        }

        protected Void composeShareImage(Bitmap... values) {
            ExerciseActivity activity = activityRef.get();
            // If the task was cancelled or the activity is gone, nothing is drawn or saved, no
            // message is posted, and the method returns null.
            if (!isCancelled() && activity != null) {
                Bitmap contentBitmap = values[0];
                Bitmap pageNumBitmap = values[1];
                int screenWidth = CommonUtils.getScreenSizeFromApp()[0];
                Resources res = activity.getResources();
                Bitmap bgBitmap = BitmapFactory.decodeResource(res, R.drawable.share_image_bg);
                Bitmap shareHeadBitmap = BitmapFactory.decodeResource(res, R.drawable.share_term_table_header);
                Bitmap bookmarkLBitmap = BitmapFactory.decodeResource(res, R.drawable.bookmark_l);
                Bitmap bookmarkSBitmap = BitmapFactory.decodeResource(res, R.drawable.bookmark_s);
                Bitmap shareBottomBgBitmap = BitmapFactory.decodeResource(res, R.drawable.bg_bottom);
                Bitmap shareCodeBitmap = BitmapFactory.decodeResource(res, R.drawable.share_code);
                Bitmap shareTextBitmap = BitmapFactory.decodeResource(res, R.drawable.share_text);
                float padding = res.getDimension(R.dimen.share_padding);
                float shareCodeWidth = res.getDimension(R.dimen.share_code_width);
                float shareTextWidth = res.getDimension(R.dimen.share_text_width);
                // Every piece is scaled against the screen width or the share_padding dimension.
                // For example, with a 1080 px screen, a padding of 30 and 25 dp equal to 75 px,
                // the content is scaled to 1080 - 60 - 150 = 870 px wide. That leaves a 75 px
                // white gutter on each side inside the padding.
                float widthScale = screenWidth / (float) shareHeadBitmap.getWidth();
                shareHeadBitmap = BitmapUtils.scaleBitmap(shareHeadBitmap, widthScale, true);
                bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, screenWidth / (float) bgBitmap.getWidth(), true);
                bookmarkLBitmap = BitmapUtils.scaleBitmap(bookmarkLBitmap, padding * 3 / bookmarkLBitmap.getHeight(), true);
                // The small bookmark is sized from the large bookmark after the large one has been
                // scaled, so the line above must run first.
                bookmarkSBitmap = BitmapUtils.scaleBitmap(bookmarkSBitmap, (bookmarkLBitmap.getWidth() - padding * 3 / 5) / (float) bookmarkSBitmap.getWidth(), true);
                contentBitmap = BitmapUtils.scaleBitmap(contentBitmap, (screenWidth - 2 * padding - CommonUtils.dpToPx(25) * 2) / contentBitmap.getWidth(), true);
                shareBottomBgBitmap = BitmapUtils.scaleBitmap(shareBottomBgBitmap, (screenWidth - 2 * padding) / shareBottomBgBitmap.getWidth(), true);
                shareTextBitmap = BitmapUtils.scaleBitmap(shareTextBitmap, shareTextWidth / shareTextBitmap.getWidth(), true);
                shareCodeBitmap = BitmapUtils.scaleBitmap(shareCodeBitmap, (shareCodeWidth - padding / 2) / shareCodeBitmap.getWidth(), true);
                int resultWidth = screenWidth;
                // The canvas height stacks the header, one padding, the content, the bottom
                // background and one more padding. With a 300 px header, 2000 px of content, a 400
                // px bottom and a padding of 30, the height is 2760 px.
                int resultHeight = (int) (shareHeadBitmap.getHeight() + 2 * padding + contentBitmap.getHeight() + shareBottomBgBitmap.getHeight());
                // RGB_565 has no alpha channel, so the whole canvas is filled with a solid colour
                // before anything else is drawn.
                Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawColor(Color.parseColor("#1A6AA2"));
                // The drawing order sets the overlap. The background comes first, then the small
                // bookmark, the left gutter, the content, the right gutter, the page number and
                // the large bookmark, and only then the header. Both bookmarks start just above
                // the header's bottom edge, so the header covers their tops.
                canvas.drawBitmap(bgBitmap, 0f, 0f, null);
                canvas.drawBitmap(bookmarkSBitmap, padding * 9 / 5, (shareHeadBitmap.getHeight() - padding / 4), null);
                // The white strips beside the content are each 25 dp wide. They span exactly the
                // content's height, from its top edge to its bottom edge.
                canvas.drawRect(padding, padding + shareHeadBitmap.getHeight(), padding + CommonUtils.dpToPx(25), padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight(), paint);
                canvas.drawBitmap(contentBitmap, padding + CommonUtils.dpToPx(25), padding + shareHeadBitmap.getHeight(), null);
                canvas.drawRect(padding + CommonUtils.dpToPx(25) + contentBitmap.getWidth(), padding + shareHeadBitmap.getHeight(), padding + CommonUtils.dpToPx(25) + contentBitmap.getWidth() + CommonUtils.dpToPx(25), padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight(), paint);
                // Places the page number so that its bottom-right corner sits padding/2 inside the
                // bottom-right corner of the content plus the right gutter.
                canvas.drawBitmap(pageNumBitmap, padding + contentBitmap.getWidth() - padding / 2f - pageNumBitmap.getWidth() + CommonUtils.dpToPx(25) * 2, padding + contentBitmap.getHeight() - padding / 2f - pageNumBitmap.getHeight() + shareHeadBitmap.getHeight(), null);
                canvas.drawBitmap(bookmarkLBitmap, padding * 3 / 2f, (shareHeadBitmap.getHeight() - padding / 5), null);
                canvas.drawBitmap(shareHeadBitmap, 0, 0, null);
                // The bottom background starts right below the content, one padding in from the
                // left. The extra padding counted in the canvas height stays below it.
                canvas.drawBitmap(shareBottomBgBitmap, padding, padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight(), null);
                // A white rounded square with sides of share_code_width sits one padding inside
                // the bottom area. The code image is scaled to that width minus padding/2 and
                // inset by padding/4, so it is centred horizontally in the square. The text image
                // starts one padding to the right of the square.
                canvas.drawRoundRect(new RectF(2 * padding, 2 * padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight(), 2 * padding + (int) shareCodeWidth, 2 * padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight() + (int) shareCodeWidth), 10, 10, paint);
                canvas.drawBitmap(shareCodeBitmap, 2 * padding + padding / 4, 2 * padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight() + padding / 4, null);
                canvas.drawBitmap(shareTextBitmap, 3 * padding + shareCodeWidth, 3 * padding + shareHeadBitmap.getHeight() + contentBitmap.getHeight(), null);
                canvas.save(Canvas.ALL_SAVE_FLAG);
                // The decoded resource bitmaps are freed once they have been drawn. The composed
                // result is still needed below for the PNG file.
                bgBitmap.recycle();
                shareHeadBitmap.recycle();
                bookmarkLBitmap.recycle();
                bookmarkSBitmap.recycle();
                shareBottomBgBitmap.recycle();
                shareCodeBitmap.recycle();
                shareTextBitmap.recycle();
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // The file is named with the current time in milliseconds and placed in the public
                // DCIM directory. mkdirs below creates that directory if it does not exist.
                String fileName = System.currentTimeMillis() + ".png";
                File file = new File(directory, fileName);
                try {
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                    try {
                        out.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    String localPath = file.getAbsolutePath();
                    try {
                        // Also registers the file with the media store. A FileNotFoundException
                        // here is only logged, and success is still reported afterwards.
                        MediaStore.Images.Media.insertImage(activity.getContentResolver(), localPath, fileName, null);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    // The media-scan broadcast announces the new file so that media apps can see
                    // it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    mediaScanIntent.setData(uri);
                    activity.sendBroadcast(mediaScanIntent);
                    Message message = activity.handler.obtainMessage();
                    // what 5 with obj 0 reports success. The FileNotFoundException branch below
                    // sends -1, and handleMessage dismisses the loading dialog in both cases but
                    // only shows a toast on success.
                    message.what = 5;
                    message.obj = 0;
                    activity.handler.sendMessage(message);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Message message = activity.handler.obtainMessage();
                    message.what = 5;
                    message.obj = -1;
                    activity.handler.sendMessage(message);
                }
            }
            return null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Dispatches the what codes: -1 is error text, 0 a delayed page advance, 3 the screenshot
        // upload result, 4 the note-add result, 5 the saved share image, 6 a deleted note, 101 and
        // 102 the catalog loaded or failed, 103 and 104 the share signature ready or failed, 105
        // the reward amount, and 106 and 107 the name saved or failed.
        switch (msg.what) {
            case -1:
                showToast((String) msg.obj, false);
                break;
            case 0:
                // arg1 0 moves straight to the next page, while arg1 1 goes through finishOrNext.
                // onActivityResult sets arg1 to 1 when the result came from the main page.
                if (msg.arg1 == 0) {
                    pagerView.goNextPage();
                } else if (msg.arg1 == 1)
                    pagerView.finishOrNext(false);

                break;
            case 3:
                // Turns off the pager's drawing cache, which shareCoursePage enabled for the
                // screenshot, whatever the upload result was.
                pagerView.setDrawingCacheEnabled(false);
                if (msg.arg1 == 0) {
                    // arg1 holds the upload's code. Code 0 means obj is the preview returned by
                    // the server, and that preview becomes the note's preview. A reply that is not
                    // valid JSON leaves obj null, so the generic load_fail text is shown instead.
                    addNote((String) msg.obj);
                } else if (msg.obj == null || ((String) msg.obj).length() <= 0)
                    showToast(getResources().getString(R.string.load_fail), false);
                else
                    showToast((String) msg.obj, false);

                break;
            case 4:
                if (msg.arg1 == 0) {
                    // Flags learnStatus as needing a save and switches to the highlighted icon,
                    // which marks the current page as noted.
                    learnStatus.setNeedSave(true);
                    addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note_hl));
                    showToastWithIcon(getResources().getString(R.string.add_note_success), R.drawable.add_note_icon);
                } else if (msg.arg1 == 5) {
                    learnStatus.setNeedSave(true);
                    addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note_hl));
                    String err = (String) msg.obj;
                    if (err == null || err.length() <= 0)
                        err = "该页面已收藏过";
                    showToast(err, true);
                } else
                    showToast((String) msg.obj, false);

                break;
            case 5:
                // ShareImageTask boxes obj as an Integer: 0 for success and -1 for failure.
                int type = (int) msg.obj;
                loadingDialog.dismiss();
                switch (type) {
                    case 0://success
                        pageNumText.setDrawingCacheEnabled(false);
                        ToastHelper.showToast(this, "已生成图片并保存到相册");
                        break;
                }
                break;
            case 6:
                learnStatus.setNeedSave(true);
                showToast("删除笔记成功", true);
                addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note));
                break;
            case 101:
                // The popup views filled here already exist, because the catalog is requested only
                // from the info-button click or the retry text, and both come after
                // showCourseInfoPopup has built the popup.
                catalogLoaded = true;
                courseInfoLoading.setVisibility(View.GONE);
                courseInfoContent.setVisibility(View.VISIBLE);
                if (pubCourse != null)
                    courseNameView.setText(pubCourse.name);
                if (pubAlbum != null) {
                    albumNameView.setText(pubAlbum.name);
                    // Each link closes the popup before it opens the album page or the teacher
                    // page. The row and its description text share the same listener.
                    View.OnClickListener albumOnClieck = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_more_album");
                            courseInfoPopup.dismiss();
                            Intent intent = new Intent(ExerciseActivity.this, AlbumActivity.class);
                            intent.putExtra("albumId", pubAlbum.id);
                            startActivity(intent);
                        }
                    };
                    albumLayout.setOnClickListener(albumOnClieck);
                    albumDescView.setOnClickListener(albumOnClieck);
                }
                if (pubTeacher != null) {
                    authorNameView.setText(pubTeacher.name);
                    View.OnClickListener techerClick = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_more_teacher");
                            courseInfoPopup.dismiss();
                            Intent intent = new Intent(ExerciseActivity.this, TeacherActivity.class);
                            intent.putExtra("teacherId", pubTeacher.id);
                            startActivity(intent);
                        }
                    };
                    authorLayout.setOnClickListener(techerClick);
                    authorDescView.setOnClickListener(techerClick);
                }
                break;
            case 102:
                courseInfoProgress.setVisibility(View.GONE);
                courseInfoLoadFail.setVisibility(View.VISIBLE);
                break;
            case 103:
                try {
                    // isFinishing keeps a late signature reply from showing a dialog over a
                    // closing activity. Any exception raised while building the dialog is only
                    // logged.
                    if (!isFinishing()) {
                        // The share dialog gets type 5 and the course's cover, name and id. The
                        // signed pageId, sharerId, timestamp and sign come from the Bundle built
                        // in requestShareSign, and this activity handles the dialog's save-image
                        // button.
                        ShareDialog shareDialog = new ShareDialog(this, 5, course.cover, course.name, course.id);
                        Bundle data = (Bundle) msg.obj;
                        shareDialog.setShareParams(data.getLong("pageId"), data.getLong("sharerId"), data.getLong("timestamp"), data.getString("sign"));
                        shareDialog.setSaveImageListener(this);
                        shareDialog.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 104:
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            case 105:
                if (rewardAmount > 0) {
                    // The amount is divided by 100 before it is shown, so a reward of 250 is
                    // displayed from the string 2.5. An amount of 0 or less shows the plain label.
                    rewardText.setText("已赞赏" + CommonUtils.trimTrailingZeros(String.valueOf(rewardAmount / 100d)));
                } else {
                    rewardText.setText("赞赏");
                }
                break;
            case 106:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, "设置姓名成功");
                break;
            case 107:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(this, (String) msg.obj);
                if (nameDialog != null) {
                    // The name dialog was dismissed before the request, so after a failure it is
                    // shown again 500 ms later, but only while this activity is not
                    // finishing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ExerciseActivity.this.isFinishing())
                                nameDialog.show();
                        }
                    }, 500);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, but guidePopup and nameDialogShown limit each prompt to one
        // showing per activity instance.
        if (hasFocus) {
            // While the first_in flag is true or unset, the guide popup is shown instead of the
            // name prompt. It is anchored to the share button and the info button, measured
            // relative to the top bar.
            if (SharedPrefs.getInstance().getBoolean("last_login", "first_in", true)) {
                if (guidePopup == null) {
                    guidePopup = new GuidePopup(this, CommonUtils.getRelativeRect(topBar, shareButton), CommonUtils.getRelativeRect(topBar, courseInfoButton));
                    // Card evaluation is started while the guide covers the page, and the guide's
                    // dismiss listener stops it.
                    pagerView.startCardEvaluation();
                    guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            pagerView.stopCardEvaluation();
                        }
                    });
                    guidePopup.show();
                }
            } else {
                if (!nameDialogShown) {
                    nameDialogShown = true;
                    // The name prompt needs a course of type 1 and an empty saved comment name. It
                    // also appears only while it has been shown fewer than two times:
                    // showNameDialog raises that count, so a count of 0 or 1 allows it and a count
                    // of 2 stops it.
                    if (course != null && course.type == 1 && SharedPrefs.getInstance().getString("last_login", "comment_name", "").length() <= 0) {
                        if (SharedPrefs.getInstance().getInt2("last_login", "show_name_set_dialog", 0) < 2) {
                            showNameDialog();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "做题页";
        pendingState = 0;
        activeInstance = this;
        setContentView(R.layout.actiity_exercise);
        // Records the start of study as a millisecond timestamp string under latest_study_time.
        SharedPrefs.getInstance().putString2("last_login", "latest_study_time", System.currentTimeMillis() + "");
        // initViews must run before initCourse, because initCourse calls pagerView.init and
        // changes several views for mode 1.
        initViews();
        initCourse();
        //注册一个网络连接变化的广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        // Unregistered in onDestroy, and the PayManager callback added below is removed there as
        // well.
        this.registerReceiver(networkReceiver, filter);
        PayManager.getInstance().addCallback(this);
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connectivity change that leaves the network type at any value other than 1
            // releases every object held in ReleasableRegistry. onDestroy releases them all too.
            if (CommonUtils.getNetworkType(context) != 1) {
                ReleasableRegistry.getInstance().releaseAll();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause starts card evaluation and this call stops it again, except on the resume that
        // follows onCreate.
        if (pagerView != null && !firstResume) {
            pagerView.stopCardEvaluation();
        }
        firstResume = false;
        // Below Ice Cream Sandwich, the current video is resumed by hand when the activity
        // resumes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (VideoCacheManager.currentVideoView != null)
                VideoCacheManager.currentVideoView.resumePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pagerView != null) {
            pagerView.startCardEvaluation();
        }
        // Pauses every video on pause. Card evaluation is started just above and stopped again in
        // onResume.
        JdxkVideoView.pauseAll();
    }

    private void initCourse() {
        Intent intent = getIntent();
        // The getCache extra defaults to true, and the course itself arrives as a Serializable
        // extra.
        useCache = intent.getBooleanExtra("getCache", true);
        course = (Course) intent.getSerializableExtra("course");//课程详情
        // Without a course there is nothing to show, so the activity finishes and returns at once.
        // onDestroy still runs its cleanup afterwards.
        if (course == null) {
            finish();
            return;
        }
        courseId = course.id;
        if (CommonUtils.getNetworkType(this) == 1) {
        }
        mode = intent.getIntExtra("mode", 0);
        // position is the zero-based index of the page the pager opens at, default 0.
        int index = intent.getIntExtra("position", 0);
        // Answers must be in learnStatus before pagerView.init, because the status is attached to
        // the course object that init receives.
        loadLearnStatus();
        // The value returned by init matters only in mode 2. There, 0 selects action code 3 and a
        // positive value selects 4.
        int type = pagerView.init(this, course, mode, this, index, useCache, this);
        if (mode == 2 && type == 0) {
            exerciseType = 3;
        } else if (mode == 2 && type > 0) {
            exerciseType = 4;
        } else if (mode == 0) {
            exerciseType = 1;
        } else if (mode == 4) {
            exerciseType = 2;
        } else {
            exerciseType = -1;
        }
        if (mode == 2 || mode == 0 || mode == 4) {
            MyCourseFragment.moveAlbumToTop(courseId);
        }
        // Half a second later, the memory caches of both image fetchers are cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageFetcher3.getInstance().clearMemoryCache();
                ImageFetcher.getInstance().clearCache();
            }
        }, 500);

        // Mode 1 shrinks the content to 80 percent, turns the note button into an exit icon, and
        // hides the note label, the top bar and the reward controls.
        if (mode == 1) {
            com.nineoldandroids.view.ViewHelper.setScaleX(contentLayout, 0.8f);
            com.nineoldandroids.view.ViewHelper.setScaleY(contentLayout, 0.8f);
            addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.course_exit));
            addNoteText.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.GONE);
            rewardText.setVisibility(View.GONE);
        }
        // The studying report and the course-start report are sent only when a course is present,
        // because of the early return above.
        postStudyingCourse();
        ActionReporter.getInstance().reportCourseStart(courseId);
    }

    private void loadLearnStatus() {
        // A new LearnStatus is attached to the course on each launch, so it starts from the
        // answers the course carries.
        learnStatus = new LearnStatus();
        course.setLearnStatus(learnStatus);
        Answer[] questionAnswers;
        // Mode 2 takes its question and group answers from the relearn getters, and every other
        // mode uses the stored arrays. A null array is treated as empty.
        if (mode == 2)
            questionAnswers = course.getRelearnAnswers();
        else
            questionAnswers = course.answers;
        if (questionAnswers == null)
            questionAnswers = new Answer[0];
        for (int i = 0; i < questionAnswers.length; i++) {
            Answer answer = questionAnswers[i];
            // blankAnswers is a JSON array string that is parsed into the blankAnswer array, so
            // ["a","b"] gives two entries. If it is not valid JSON, the exception is swallowed and
            // blankAnswer is left as it was, but the answer is still stored.
            if (answer.blankAnswers != null) {
                try {
                    JSONArray jsonArray = new JSONArray(answer.blankAnswers);
                    String[] ans = new String[jsonArray.length()];
                    for (int j = 0; j < jsonArray.length(); j++) {
                        ans[j] = jsonArray.getString(j);
                    }
                    answer.blankAnswer = ans;
                } catch (Exception e) {

                }
            }
            // Keyed by the question id as a string. addNote later uses this key to look up the
            // learner's choice for a question item.
            learnStatus.putAnswer(questionAnswers[i].questionId + "", questionAnswers[i]);
        }
        Answer[] groupAnswers;
        if (mode == 2)
            groupAnswers = course.getRelearnGroupAnswers();
        else
            groupAnswers = course.subAnswers;
        if (groupAnswers == null)
            groupAnswers = new Answer[0];
        for (int i = 0; i < groupAnswers.length; i++) {
            Answer answer = groupAnswers[i];
            if (answer.blankAnswers != null) {
                try {
                    JSONArray jsonArray = new JSONArray(answer.blankAnswers);
                    String[] ans = new String[jsonArray.length()];
                    for (int j = 0; j < jsonArray.length(); j++) {
                        ans[j] = jsonArray.getString(j);
                    }
                    answer.blankAnswer = ans;
                } catch (Exception e) {

                }
            }
            // Group answers go into a separate map of learnStatus, also keyed by the question id
            // as a string.
            learnStatus.putQuestionGroupAnswers(answer.questionId + "", groupAnswers[i]);
        }
        // Every page id in inNotePages is registered as noted. onPageClick reads that to show the
        // highlighted note icon.
        if (course.inNotePages != null) {
            for (int i = 0; i < course.inNotePages.length; i++) {
                learnStatus.putNote(course.inNotePages[i] + "");
            }
        }
    }

    private void postStudyingCourse() {
        PostStudyingCourseData data = new PostStudyingCourseData();
        data.courseId = courseId;
        // The reply is ignored. The request is registered through addRequest and destroyed in
        // onDestroy.
        studyingRequest = ApiService.getInstance().postStudyingCourse(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<BaseResponseData> response) {
            }
        });
        addRequest(studyingRequest);
    }

    private void initViews() {
        shareButton = (ImageView) findViewById(R.id.image_share);
        courseInfoButton = (ImageView) findViewById(R.id.image_course_info);
        contentLayout = (RelativeLayout) findViewById(R.id.layout);
        addNoteButton = (ImageView) findViewById(R.id.add_note);
        addNoteButton.setOnClickListener(this);
        bottomBar = (FrameLayout) findViewById(R.id.bottom);
        topBar = (RelativeLayout) findViewById(R.id.top);
        titlePageNumText = (TextView) findViewById(R.id.text_title_page_num);
        pageNumLayout = (RelativeLayout) findViewById(R.id.layout_page_num);
        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        lastButton = (ImageView) findViewById(R.id.last);
        lastButton.setOnClickListener(this);
        scrollButton = (ImageView) findViewById(R.id.image_scroll);
        scrollButton.setOnClickListener(this);
        lastText = (TextView) findViewById(R.id.text_last);
        lastText.setOnClickListener(this);
        nextText = (TextView) findViewById(R.id.text_next);
        nextText.setOnClickListener(this);
        addNoteText = (TextView) findViewById(R.id.text_add_note);
        addNoteText.setOnClickListener(this);
        rewardButton = (ImageView) findViewById(R.id.reward);
        rewardText = (TextView) findViewById(R.id.text_reward_str);
        rewardButton.setOnClickListener(this);
        rewardText.setOnClickListener(this);

        pagerView = (ExercisePagerView) findViewById(R.id.pager_exercise);
        pagerView.setOnCardpageListener(this);

        pagePanel = (RelativeLayout) findViewById(R.id.layout_page_panel);

        pageNumText = (TextView) findViewById(R.id.text_page_num);
        contentLayout = (RelativeLayout) findViewById(R.id.layout);
        View btn = findViewById(R.id.layout_title_finish);
        // The finish button closes the activity directly, without the confirmation used by the
        // back key. The exit report is sent only when an action code applies and a page has been
        // shown.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (exerciseType != -1 && currentPage != null)
                    ActionReporter.getInstance().reportCourseExit(courseId, exerciseType, currentPage.id);
                if (mode == 1) {
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
            }
        });
        // Detects the soft keyboard from layout changes. The first non-zero gap between the root
        // view and contentLayout becomes the baseline, and a gap more than 100 px above it counts
        // as an open keyboard. With a baseline of 75 px, a gap of 875 px is 800 over and counts as
        // open, while a gap of 75 px counts as closed.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = contentLayout.getRootView();
                int heightDiff = view.getHeight() - contentLayout.getHeight();
                if (heightDiff != 0 && keyboardHeight == 0) {
                    keyboardHeight = heightDiff;
                }
                if (heightDiff - keyboardHeight > 100) {
                    // Each open-side action runs only when the gap differs from the previous pass,
                    // so repeated layouts while the keyboard stays up do not repeat them.
                    if (noteInputCallback != null && heightDiff != lastKeyboardHeight) {
                        noteInputCallback.onSuccess(true);
                    }
                    if (inputLayout.getVisibility() == View.VISIBLE && !noteEditText.hasFocus() && heightDiff != lastKeyboardHeight) {
                        noteEditText.requestFocus();
                    }
                    if (heightDiff != lastKeyboardHeight) {
                        pagerView.adjustHeightOnResize();
                    }
                } else {
                    // On a change toward closed, the note box loses focus and the input row
                    // collapses 50 ms later. The false callback and the delayed pager height
                    // adjustment run on every closed-state pass.
                    if (heightDiff != lastKeyboardHeight) {
                        noteEditText.clearFocus();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideInputLayout();
                            }
                        }, 50);
                    }
                    if (noteInputCallback != null)
                        noteInputCallback.onSuccess(false);
                    pagerView.adjustHeightDelayed();
                }
                lastKeyboardHeight = heightDiff;
            }
        });
        pagerView.setListener(new CoursePageListener() {
            @Override
            public void onPageClick(int total, int index, Course.CoursePage page, View view) {
                // Called for each page shown. The currentPage set here is what note toggling,
                // sharing and exit reports use, and sharing does nothing until the first call.
                currentPage = page;
                inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
                if (mode != 1) {
                    // The reward label is fetched lazily on the first page selection outside mode
                    // 1.
                    if (rewardAmount == -100) {
                        loadReward();
                    }
                    if (learnStatus.getNote(page.id + "")) {
                        addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note_hl));
                    } else {
                        addNoteButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.add_note));
                    }
                    // Checked 500 ms later: the scroll hint is shown only for a CompoentLayout
                    // whose content overflows.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null && view instanceof CompoentLayout && ((CompoentLayout) view).isContentOverflowing()) {
                                scrollButton.setVisibility(View.VISIBLE);
                            } else {
                                scrollButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 500);
                }
                ArrayList<Course.CoursePage> childPage = page.getPageList();
                if (mode != 1) {
                    if (!firstPage)
                        hideBars();
                }
                // A page that has sub-pages and has not timed out in this mode hides the page
                // number. hasNoSubPages records the choice so that hideBars keeps it.
                if (childPage != null && childPage.size() > 0 && !page.isTimeOut(mode)) {
                    hasNoSubPages = false;
                    pageNumLayout.setVisibility(View.INVISIBLE);
                } else {
                    hasNoSubPages = true;
                    pageNumLayout.setVisibility(View.VISIBLE);
                }
                firstPage = false;
                // index is zero-based, so index 4 of a total of 5 shows 5/5 here and page 5 in the
                // title.
                pageNumText.setText((index + 1) + "/" + total);
                titlePageNumText.setText("第" + (index + 1) + "页");
                // The next controls are hidden on the last page only in modes 1 and 2. The
                // previous controls are hidden on the first page in every mode.
                if (index >= total - 1 && (mode == 1 || mode == 2)) {
                    nextButton.setVisibility(View.INVISIBLE);
                    nextText.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    nextText.setVisibility(View.VISIBLE);
                }
                if (index == 0) {
                    lastButton.setVisibility(View.INVISIBLE);
                    lastText.setVisibility(View.INVISIBLE);
                } else {
                    lastButton.setVisibility(View.VISIBLE);
                    lastText.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onReset() {
                hideBars();
            }
        });
        //输入相关
        inputLayout = (RelativeLayout) findViewById(R.id.input_layout);
        noteEditText = (EditText) findViewById(R.id.edittext);
        noteEditText.addTextChangedListener(this);
        // Keyboard calls for the note box go through this manager: onReply shows the keyboard, and
        // the finish button, page changes and cancelRequests hide it.
        inputMethodManager = (InputMethodManager) noteEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        noteFinishButton = (TextView) findViewById(R.id.finish);
        // The done button only hides the keyboard. The layout listener then collapses the input
        // row and tells the callback false.
        noteFinishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            }
        });
        //分享
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the share with the course name. The signature is requested only once a page
                // is current.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("source", course.name);
                com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_share", params);
                if (currentPage != null) {
                    requestShareSign(currentPage.id);
                }
            }
        });
        //课程信息
        courseInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(ExerciseActivity.this, "CoursePage_more");
                // The first tap builds and shows the popup. Later taps show the same popup again.
                if (courseInfoPopup == null) {
                    showCourseInfoPopup();
                } else {
                    int[] anchor = new int[2];
                    courseInfoButton.getLocationOnScreen(anchor);
                    // Re-shows the existing popup at the spot computed in showCourseInfoPopup: x
                    // from popupOffsetX, and y just under the button less 3 dip.
                    courseInfoPopup.showAtLocation(contentLayout, Gravity.START | Gravity.TOP, popupOffsetX, anchor[1] + courseInfoButton.getHeight() - (int) getResources().getDimension(R.dimen.size_3dip));
                }
                // The loading state is reset and the catalog is requested on every tap until a
                // load has succeeded.
                if (!catalogLoaded) {
                    courseInfoLoading.setVisibility(View.VISIBLE);
                    courseInfoLoadFail.setVisibility(View.GONE);
                    courseInfoProgress.setVisibility(View.VISIBLE);
                    loadCourseCatalog();
                }
                // The pager position is zero-based, so it is shown plus one, for example 3/10 for
                // position 2.
                infoPageNumView.setText((pagerView.getCurrentPagePosition() + 1) + "/" + pagerView.getPageCount());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and later actions set up: the pay callback, the receiver,
        // outstanding requests, the share task, released objects, the exit dialog, image memory
        // and the pager, and finally the static instance pointer.
        PayManager.getInstance().removeCallback(this);
        if (networkReceiver != null) {
            this.unregisterReceiver(networkReceiver);
        }
        if (studyingRequest != null) {
            studyingRequest.destory();
        }
        if (addNoteRequest != null) {
            addNoteRequest.destory();
        }
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        ReleasableRegistry.getInstance().releaseAll();
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();
        ImageCache.getInstance().clearMemory();
        pagerView.release();
        activeInstance = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.last:
            case R.id.text_last:
                com.umeng.analytics.MobclickAgent.onEvent(this, "CoursePage_previous");
                pagerView.goPreviousPage();
                break;
            case R.id.next:
            case R.id.text_next:
                com.umeng.analytics.MobclickAgent.onEvent(this, "CoursePage_next");
                pagerView.finishOrNext(false);
                break;
            case R.id.add_note:
            case R.id.text_add_note:
                // In mode 1 the note button exits. Every noted page id, kept as a string key in
                // learnStatus, is parsed back into an Integer in course.inNotePages. The course is
                // cached when useCache is set and returned to the caller with result code 1.
                if (mode == 1) {
                    if (mode == 1) {
                        Integer[] pages = new Integer[learnStatus.getNotes().size()];
                        Iterator<HashMap.Entry<String, Boolean>> it = learnStatus.getNotes().entrySet().iterator();
                        int i = 0;
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry) it.next();
                            pages[i] = Integer.parseInt((String) entry.getKey());
                            i++;
                        }
                        course.inNotePages = pages;
                        if (useCache) {
                            CourseCache.getInstance().save(courseId + "", course);
                        }
                        learnStatus.setNeedSave(false);
                        Intent intentResult = new Intent();
                        intentResult.putExtra("course", course);
                        ExerciseActivity.this.setResult(1, intentResult);
                        finish();
                        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                    }
            } else {
                    // Outside mode 1 the button toggles the current page's note. A noted page is
                    // deleted. Otherwise the page is screenshotted and uploaded, and the preview
                    // goes to addNote through handler code 3.
                    com.umeng.analytics.MobclickAgent.onEvent(this, "CoursePage_note");
                    showLoading();
                    if (learnStatus.getNote(currentPage.id + "")) {
                        deleteNote();
                    } else {
                        shareCoursePage();
                    }
            }
            break;
            case R.id.reward:
            case R.id.text_reward:
            case R.id.text_reward_str:
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("source", "studying");
                com.umeng.analytics.MobclickAgent.onEvent(this, "CoursePage_money", params);
                // Opens the reward payment screen for this course with reward type 4, sliding up
                // with no exit animation.
                Intent intent = new Intent(this, RewardPayActivity.class);
                intent.putExtra("id", courseId);
                intent.putExtra("rewardType", 4);
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.anim_no_anim);
                break;
            case R.id.out:
                // The out button does the same note-returning exit as the note button in mode 1,
                // and does nothing in any other mode.
                if (mode == 1) {
                        Integer[] pages = new Integer[learnStatus.getNotes().size()];
                        Iterator<HashMap.Entry<String, Boolean>> it = learnStatus.getNotes().entrySet().iterator();
                        int i = 0;
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry) it.next();
                            pages[i] = Integer.parseInt((String) entry.getKey());
                            i++;
                        }
                        course.inNotePages = pages;
                        if (useCache) {
                            CourseCache.getInstance().save(courseId + "", course);
                        }
                        learnStatus.setNeedSave(false);
                        Intent intentResult = new Intent();
                        intentResult.putExtra("course", course);
                        ExerciseActivity.this.setResult(1, intentResult);
                        finish();
                        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
                break;
        }
    }

    /**
     * 显示退出的提示框
     */
    private void showPermissionDialog(String message) {
        // The first call creates the dialog, which also shows it. Later calls only show it again.
        // The message is set after either path, so exitMessageView exists by then.
        if (exitDialog == null) {
            createExitDialog();
        } else {
            exitDialog.show();
        }
        exitMessageView.setText(message);
        if (pagerView != null) {
            // Card evaluation is started while the dialog is up and stopped by the dismiss
            // listener, which is replaced on every call.
            pagerView.startCardEvaluation();
        }
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.keepLooperAlive(handler.getLooper());
                if (pagerView != null)
                    pagerView.stopCardEvaluation();
            }
        });
    }

    /**
     * 创建退出提示框
     */
    private void createExitDialog() {
        View contentView = (LayoutInflater.from(this)).inflate(R.layout.exercise_promt_dialog, null);
        exitMessageView = (TextView) contentView.findViewById(R.id.message);
        exitDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before setContentView, so the custom layout replaces the default
        // content AlertDialog installs when it is first shown. The width is then applied to the
        // created window.
        exitDialog.show();
        View sureButton = contentView.findViewById(R.id.sure);
        sureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming sends the exit report when an action code applies and a page is
                // current, then closes the dialog and the activity.
                if (exerciseType != -1 && currentPage != null)
                    ActionReporter.getInstance().reportCourseExit(courseId, exerciseType, currentPage.id);
                exitDialog.dismiss();
                finish();
                if (mode == 1) {
                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                }
            }
        });

        View cancleButton = contentView.findViewById(R.id.cancle);
        cancleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
        exitDialog.setContentView(contentView);

        Window wdw = exitDialog.getWindow();
        WindowManager.LayoutParams lp = wdw.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        wdw.setAttributes(lp);
    }

    private void showCourseInfoPopup() {
        // Horizontal offset of the popup, for example with a 1080 px screen, size_1dip of 3 px and
        // a densityDpi of 480: minOffset = 3 * 67 = 201, density = 163, and popupOffsetX = 360 -
        // (201 - 163) = 322.
        int minOffset = (int) getResources().getDimension(R.dimen.size_1dip) * 67;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int density = 123;
        if (dm.densityDpi <= 240)
            density = 81;
        else if (dm.densityDpi >= 480)
            density = 163;
        popupOffsetX = CommonUtils.getScreenSizeFromApp()[0] / 3 - (minOffset - density);
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_course_info, null);
        // Two thirds of the screen wide, with wrap-content height, and focusable, so the popup
        // takes touches while it is open.
        courseInfoPopup = new PopupWindow(contentView, CommonUtils.getScreenSizeFromApp()[0] * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        courseInfoContent = (LinearLayout) contentView.findViewById(R.id.info_layout_content);
        courseInfoLoading = (FrameLayout) contentView.findViewById(R.id.info_layout_loading);
        courseInfoLoadFail = (TextView) contentView.findViewById(R.id.info_load_fail);
        courseInfoProgress = (ProgressBar) contentView.findViewById(R.id.info_loading_progress);
        // Tapping the failure text shows the progress bar again and retries the same catalog
        // request.
        courseInfoLoadFail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                courseInfoProgress.setVisibility(View.VISIBLE);
                courseInfoLoadFail.setVisibility(View.INVISIBLE);
                loadCourseCatalog();
            }
        });
        courseNameView = (TextView) contentView.findViewById(R.id.info_course_name);
        authorNameView = (TextView) contentView.findViewById(R.id.info_author_name);
        albumNameView = (TextView) contentView.findViewById(R.id.info_album_name);
        infoPageNumView = (TextView) contentView.findViewById(R.id.info_page_num);
        authorLayout = (LinearLayout) contentView.findViewById(R.id.layout_author_layout);
        albumLayout = (LinearLayout) contentView.findViewById(R.id.layout_album_layout);
        authorDescView = (TextView) contentView.findViewById(R.id.text_author_desc);
        albumDescView = (TextView) contentView.findViewById(R.id.text_album_desc);
        courseInfoPopup.setOutsideTouchable(true);
        // An empty BitmapDrawable background, together with outside touches enabled, lets a tap
        // outside the popup dismiss it.
        courseInfoPopup.setBackgroundDrawable(new BitmapDrawable());
        int[] anchor = new int[2];
        courseInfoButton.getLocationOnScreen(anchor);
        courseInfoPopup.showAtLocation(contentLayout, Gravity.START | Gravity.TOP, popupOffsetX, anchor[1] + courseInfoButton.getHeight() - (int) getResources().getDimension(R.dimen.size_3dip));
    }

    @Override
    public void onReply(ResultListener callback, String lastText) {
        hideBars();
        if (noteInputCallback != null) {
            noteInputCallback.onSuccess(false);
        }
        noteInputCallback = callback;
        if (noteInputCallback != null) {
            noteInputCallback.onSuccess(true);
        }
        if (lastText != null) {
            noteEditText.setText(lastText);
            noteEditText.setSelection(noteEditText.getText().length());
        } else {
            noteEditText.setText("");
        }
        showInputLayout();
        noteEditText.requestFocus();
        inputMethodManager.showSoftInput(noteEditText, 0);
    }

    private void hideInputLayout() {
        // The input row is hidden by setting its height to 0. showInputLayout restores its
        // wrap-content height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
        params.height = 0;
        inputLayout.setLayoutParams(params);
    }

    private void showInputLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        inputLayout.setLayoutParams(params);
    }

    @Override
    public void cancelRequests() {
        // This override only hides the keyboard of the note box.
        inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (noteInputCallback != null) {
            // Forwards every text change to the current owner of the input as a plain string.
            noteInputCallback.onResult(s + "");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onBackPressed() {
        // While a video is full screen, the back key is swallowed here.
        if (JdxkVideoView.isFullScreen()) {
            return;
        }
        // hideFlipCard returning true means it has used the back press, so nothing else happens.
        if (!pagerView.hideFlipCard()) {
            if (mode != 1) {
                showPermissionDialog(getResources().getString(R.string.exit_hint));
            } else {
                finish();
                overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0 returning result 900 with nextpage true moves on. The advance is posted
        // 200 ms later as handler code 0. isMainPage defaults to true, which selects finishOrNext.
        if (requestCode == 0 && resultCode == 900) {
            boolean isNextPage = data.getBooleanExtra("nextpage", false);
            boolean isMainPage = data.getBooleanExtra("isMainPage", true);
            if (isNextPage) {
                Message message = handler.obtainMessage();
                message.what = 0;
                message.arg1 = isMainPage ? 1 : 0;
                handler.sendMessageDelayed(message, 200);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void shareCoursePage() {
        // Captures the visible pager through its drawing cache, which handler case 3 turns off
        // again. A null cache posts code 3 with an error text and no upload.
        pagerView.setDrawingCacheEnabled(true);
        pagerView.buildDrawingCache();
        Bitmap b = pagerView.getDrawingCache();
        if (b == null) {
            Message message = handler.obtainMessage();
            message.what = 3;
            message.arg1 = -1;
            message.obj = "获取截图失败";
            handler.sendMessage(message);
        } else {
            final Bitmap screenshot = Bitmap.createBitmap(b);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Compression, the upload with the saved token, and the JSON parsing run off
                    // the main thread. The outcome reaches the UI only through handler code 3,
                    // with arg1 set to the server's code, or to -1 when the reply is not valid
                    // JSON.
                    Bitmap temp = BitmapUtils.compressAndDownsample(screenshot);
                    SharedPrefs prefs = SharedPrefs.getInstance();
                    String cookie = prefs.getString("last_login", "token", "");
                    String result = UploadUtils.uploadBitmap(temp, ApiService.uploadImageUrl, cookie);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    try {
                        JSONObject jobj = new JSONObject(result);
                        msg.arg1 = jobj.getInt("code");
                        if (msg.arg1 == 0) {
                            msg.obj = jobj.getString("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg.arg1 = -1;
                    }
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    private void loadCourseCatalog() {
        // The request is built once. Later calls, from the failure-text retry or another info tap,
        // retry that same request.
        if (catalogRequest != null) {
            catalogRequest.retry();
        } else {
            GetCourseCataLogData data = new GetCourseCataLogData();
            data.courseId = courseId;
            catalogRequest = ApiService.getInstance().getCourseCatalog(data,
                    new BaseRequest.BaseResponseListener<GetCourseCataLogData.CourseCatalogResponseData>() {
                        @Override
                        public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<GetCourseCataLogData.CourseCatalogResponseData> response) {
                            // Only an OK state stores the album, course and teacher and posts 101.
                            // Any other state posts 102, which shows the failure text.
                            if (state == BaseResponse.RESPONSE_CODE_OK) {
                                pubAlbum = response.data.pubAlbum;
                                pubCourse = response.data.pubCourse;
                                pubTeacher = response.data.teacher;
                                handler.sendEmptyMessage(101);
                            }else {
                                handler.sendEmptyMessage(102);
                            }
                        }
                    });

            addRequest(catalogRequest);
        }
    }

    private void deleteNote() {
        DeleteNotebookData data = new DeleteNotebookData();
        // The reply callback reads currentPage again, so the page that is current when the reply
        // arrives is the one removed from the local notes and the note caches.
        data.coursePageId = currentPage.id;
        addRequest(ApiService.getInstance().deleteNotebook(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<BaseResponseData> response) {
                if (state == BaseResponse.RESPONSE_CODE_OK) {
                    learnStatus.getNotes().remove(currentPage.id + "");
                    NotePageLoaderCache.getInstance().deletePageInAll(currentPage.id, courseId);
                    handler.sendEmptyMessage(6);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = -1;
                    // A failed delete posts code -1, with the server text or a default message.
                    if (msg == null || msg.length() <= 0)
                        msg = "删除笔记失败";
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    private void addNote(String pagePreview) {
        JSONObject json = new JSONObject();
        try {
            // Builds the note body: notebook id 0, the current page id, the uploaded preview, the
            // course update time, and a coursePageContent array holding one JSON object per page
            // item.
            json.put("noteBookId", 0);
            json.put("coursePageId", currentPage.id);
            json.put("preview", pagePreview);
            json.put("pageTime", course.updateTime);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < currentPage.items.length; i++) {
                Course.PageItem item = currentPage.items[i];
                if (item.type.equals("question")) {
                    JSONObject ja = new JSONObject(item.content);
                    long questionId = ja.getLong("id");
                    Answer answer = learnStatus.getAnswer(questionId + "");
                    // A question item carries the learner's choice as myAnswer only when an answer
                    // exists and is non-zero. Other items are copied as their content JSON.
                    if (answer != null && answer.answer != 0) {
                        ja.put("myAnswer", answer.answer);
                    }
                    arr.put(ja);
                } else
                    arr.put(new JSONObject(item.content));
            }
            json.put("coursePageContent", arr);
            DoAddNotebookData data = new DoAddNotebookData();
            data.jsonObject = json;

            addNoteRequest = ApiService.getInstance().addNotebook(data, new BaseRequest.BaseResponseListener<DoAddNotebookData.AddNotebookData>() {
                @Override
                public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<DoAddNotebookData.AddNotebookData> response) {
                    Message message = handler.obtainMessage();
                    message.what = 4;
                    message.arg1 = state;
                    if (state == BaseResponse.RESPONSE_CODE_OK) {
                        learnStatus.getNotes().put(currentPage.id + "", true);
                        message.obj = response.data.id;
                        NotePageLoaderCache.getInstance().restorePageInAll(currentPage.id);
                    } else if (state == 5) {
                        learnStatus.getNotes().put(currentPage.id + "", true);
                        message.obj = msg;
                        NotePageLoaderCache.getInstance().restorePageInAll(currentPage.id);
                    } else {
                        message.obj = msg;
                    }
                    // The request is destroyed after each reply, and the UI work is left to
                    // handler code 4.
                    addNoteRequest.destory();
                    handler.sendMessage(message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestShareSign(long pageId) {
        GetCoursepageSignData data = new GetCoursepageSignData();
        data.pageId = pageId;
        addRequest(ApiService.getInstance().getCoursepageSign(data, new BaseRequest.BaseResponseListener<GetCoursepageSignData.CoursepageSignResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<GetCoursepageSignData.CoursepageSignResponseData> response) {
                // On success, the four signing values travel in a Bundle to handler code 103. A
                // failure posts 104 with the server text or a default message.
                if (state == BaseResponse.RESPONSE_CODE_OK) {
                    Message message = handler.obtainMessage();
                    message.what = 103;
                    Bundle data = new Bundle();
                    data.putLong("pageId", response.data.pageId);
                    data.putLong("sharerId", response.data.sharerId);
                    data.putString("sign", response.data.sign);
                    data.putLong("timestamp", response.data.timestamp);
                    message.obj = data;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 104;
                    if (msg == null || msg.length() <= 0)
                        msg = "分享失败";
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    public void showLoading() {
        // Shown before note toggling, share-image saving and name saving. Handler cases 5, 106 and
        // 107 dismiss it.
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    /**
     * 隐藏页面提示
     */
    public void hideBars() {
        // Does nothing in mode 1. Otherwise it hides the page panel and the top bar, and shows the
        // page number only when the page has no open sub-pages.
        if (mode != 1) {
            pagePanel.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            if (hasNoSubPages) {
                pageNumLayout.setVisibility(View.VISIBLE);
            } else {
                pageNumLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 显示页面提示栏
     */
    public void showBars() {
        // In mode 1 only the page panel appears. The page number is hidden whenever the bars are
        // shown.
        pagePanel.setVisibility(View.VISIBLE);
        if (mode != 1) {
            topBar.setVisibility(View.VISIBLE);
        }
        pageNumLayout.setVisibility(View.GONE);
    }

    @Override
    public void onTap() {
        // A tap toggles the bars, using the page panel's visibility as the current state.
        if (pagePanel.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    @Override
    public void onScrolling() {
        hideBars();
    }

    @Override
    public void onReachBottom() {
        scrollButton.setVisibility(View.GONE);
    }

    @Override
    public void onOutTouchChanged(boolean value) {
        pagerView.onPageSelectedState(value);
    }

    @Override
    public void onToggle(boolean isNextPage) {
        // The bottom bar is hidden while isNextPage is true and shown otherwise.
        if (isNextPage) {
            bottomBar.setVisibility(View.GONE);
        } else
            bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancelTasks() {
        // This override refreshes the reward label through loadReward.
        loadReward();
    }

    private void loadReward() {
        // Reuses the single reward request: an existing one is cancelled and then retried, so at
        // most one fetch is in flight. A reply that is not OK leaves the current label unchanged.
        if (rewardRequest != null) {
            rewardRequest.cancelRequest();
            rewardRequest.retry();
        } else {
            GetMineCourseRewardData data = new GetMineCourseRewardData();
            data.courseId = courseId;
            rewardRequest = ApiService.getInstance().getMineCourseReward(data,
                    new BaseRequest.BaseResponseListener<GetMineCourseRewardData.MineCourseRewardResponse>() {
                        @Override
                        public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<GetMineCourseRewardData.MineCourseRewardResponse> response) {
                            if (state == BaseResponse.RESPONSE_CODE_OK) {
                                rewardAmount = response.data.reward;
                                handler.sendEmptyMessage(105);
                            }
                        }
                    });

            addRequest(rewardRequest);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // When the storage permission asked for in saveImageClick is granted, the capture
        // continues.
        switch (requestCode) {
            case requestCodeFirst:
                captureShareImage();
                break;
        }
    }

    private void captureShareImage() {
        View view = pagerView.getMainCompoentLayout().getCurrentView();
        // Only a CompoentLayout page can be captured. Any other current view does nothing.
        if (view instanceof CompoentLayout) {
            CompoentLayout layout = (CompoentLayout) view;
            CustomScorollView scrollView = (CustomScorollView) layout.findViewById(R.id.scrollview);
            LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.layout);

            // Adds up the heights of the scroll view's children, so the bitmap covers the whole
            // scrollable content and not only the visible part. Each child is painted white so the
            // capture has a solid background.
            int scrollHeight = 0;
            for (int i = 0; i < scrollView.getChildCount(); i++) {
                scrollHeight += scrollView.getChildAt(i).getHeight();
                scrollView.getChildAt(i).setBackgroundResource(android.R.color.white);
            }
            Bitmap bitmap = Bitmap.createBitmap(linearLayout.getWidth(), scrollHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            linearLayout.draw(canvas);
            // The page number is captured through its own drawing cache and copied. Handler case 5
            // turns that cache off again on success.
            pageNumText.setDrawingCacheEnabled(true);
            pageNumText.buildDrawingCache();
            Bitmap pageNumBitmap = Bitmap.createBitmap(pageNumText.getDrawingCache());
            if (shareTask != null) {
                shareTask.cancel(true);
                shareTask = null;
            }
            shareTask = new ShareImageTask(this);
            shareTask.execute(new Bitmap[]{bitmap, pageNumBitmap});
        }
    }

    @Override
    public void saveImageClick(View view) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", course.name);
        com.umeng.analytics.MobclickAgent.onEvent(this, "CoursePage_share_save");
        // Without write permission, the request goes through the current activity with
        // requestCodeFirst, and onPermissionGranted continues with captureShareImage. With
        // permission, the capture runs directly.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                              BaseActivity.currentActivity(),
                              new String[]{
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              requestCodeFirst
                  );
        } else {
            captureShareImage();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void showNameDialog() {
        // The count is raised each time the dialog is built. onWindowFocusChanged compares it
        // against 2.
        int showNameDialogCount = SharedPrefs.getInstance().getInt2("last_login", "show_name_set_dialog", 0);
        showNameDialogCount++;
        SharedPrefs.getInstance().putInt2("last_login", "show_name_set_dialog", showNameDialogCount);
        // Forced pager height is turned off while the dialog and its keyboard are up, and it is
        // restored 200 ms after the dialog is dismissed.
        pagerView.setForcePagerHeght(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_set_name, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText nameEdit = (EditText) view.findViewById(R.id.et_token);
        nameDialog = builder.create();
        // Not cancelable, so only the two buttons close the dialog.
        nameDialog.setCancelable(false);
        nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.keepLooperAlive(handler.getLooper());
                hideKeyboard();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagerView.setForcePagerHeght(true);
                    }
                }, 200);
            }
        });
        nameDialog.show();
        // Clearing these flags lets the EditText in the custom view take keyboard focus, and the
        // visible state asks for the keyboard when the dialog opens.
        nameDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        View sureButton = view.findViewById(R.id.sure);
        sureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open with a prompt. Otherwise the dialog closes
                // before the request is sent.
                if (nameEdit.getText() == null || nameEdit.getText().toString().length() <= 0) {
                    ToastHelper.showToast(ExerciseActivity.this, "请输入姓名");
                } else {
                    nameDialog.dismiss();
                    postCommentName(nameEdit.getText().toString());
                }
            }
        });
        View cancleButton = view.findViewById(R.id.cancle);
        cancleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nameDialog.dismiss();
            }
        });
        nameDialog.setContentView(view);

        Window wdw = nameDialog.getWindow();
        WindowManager.LayoutParams lp = wdw.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        wdw.setAttributes(lp);
    }

    private void postCommentName(final String name) {
        showLoading();
        PostStudentProfile data = new PostStudentProfile();
        data.commentName = name;
        addRequest(ApiService.getInstance().postStudentProfile(data, new BaseRequest.BaseResponseListener<PostStudentProfile.StudentProfileData>() {
            @Override
            public void onResponse(BaseRequestData request, int state, String msg, BaseResponse<PostStudentProfile.StudentProfileData> response) {
                if (state == BaseResponse.RESPONSE_CODE_OK) {
                    // Saving the comment name locally makes later focus checks skip the prompt. A
                    // failure posts 107, which brings the dialog back.
                    SharedPrefs.getInstance().putString2("last_login", "comment_name", name);
                    handler.sendEmptyMessage(106);
                } else {
                    if (msg == null || msg.length() <= 0)
                        msg = "设置姓名失败";
                    Message message = handler.obtainMessage();
                    message.what = 107;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    private void hideKeyboard() {
        // Hides the keyboard using the note box's window token, with HIDE_NOT_ALWAYS, and is
        // called when the name dialog is dismissed.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
