/*
 * Robolectric tests that drive the app's picture screens, the QR scanner and the class-recording
 * upload list through their real views. Each test answers the network calls it needs through
 * ApiServer, then checks toasts, started intents, activity results and requests sent. A fake
 * MediaStore provider, Gallery, feeds the photo picker from a static row list. Every test that
 * uses it clears and refills that list before registering it under the media authority. Small
 * reflective helpers read private fields and clear a singleton's static instance, and png writes
 * real image files the screens can decode. Most checks poll with waitFor because results appear
 * after the triggering call returns.
 */
package com.welrovex.jdxk.pay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.netease.nimlib.sdk.NimCloud;
import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.QCodeCaptureActivity;
import com.welrovex.jdxk.activity.UploadCourseAudioActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupChatActivity;
import com.welrovex.jdxk.activity.learn.MirrorActivity;
import com.welrovex.jdxk.activity.photo.BigChatImageActivity;
import com.welrovex.jdxk.activity.photo.BigClockImageActivity;
import com.welrovex.jdxk.activity.photo.BigImageActivity;
import com.welrovex.jdxk.activity.photo.BigPickPhotoActivity;
import com.welrovex.jdxk.activity.photo.PhotoPickerActivity;
import com.welrovex.jdxk.db.AudioDao;
import com.welrovex.jdxk.service.JdxkService;
import com.welrovex.jdxk.utils.DbMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PictureTest extends AppTest {

    /** The device's image store: the rows MediaStore answers with (_id, _data). */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it outlives a single test: every test that registers Gallery clears it first.
         * Each row must be {Long id, String path} to fit the two columns query builds.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and sort order, and answers every row in
            // insertion order with _id and _data columns, so the picker sees exactly the files a
            // test added.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives back no Uri, and delete and update report
            // zero rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the object's own runtime
     * class, so a field declared in a superclass is not found. Any reflection failure becomes an
     * AssertionError that fails the test.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Nulls the static field named instance on the given class so its cached object is dropped
     * between tests. The class must declare that field itself, and because set gets a null owner,
     * the field must be static.
     */
    private static void forget(Class<?> singleton) {
        try {
            java.lang.reflect.Field f = singleton.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates the parent directories and writes a 20x20 ARGB PNG, so the screens have a real
     * decodable image. The quality of 100 has no effect on PNG output, and the same File is
     * returned for inline use.
     */
    private static File png(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // J13: the picker lists the device's images by folder; a pick over the limit is refused; done uploads the
    // picks (a failed upload says so and stays) and returns their URLs.
    @Test
    public void pickPhotosAndUploadThem() throws IOException {
        PayTest.login();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = app.getExternalFilesDir(null);
        File a = png(new File(dir, "DCIM/a.png"));
        File b = png(new File(dir, "Shots/b.png"));
        // Two images in different directories (DCIM and Shots), so the folder list gets more than
        // one folder. The rows are registered before the picker starts, so its first query sees
        // them.
        Gallery.rows.clear();
        Gallery.rows.add(new Object[]{1L, a.getPath()});
        Gallery.rows.add(new Object[]{2L, b.getPath()});
        Robolectric.setupContentProvider(Gallery.class, "media");

        // max_num 2 with select_num 1 leaves room for exactly one more pick: 1 + 1 = 2, so a
        // second pick in the grid is refused.
        Intent intent = new Intent().putExtra("is_show_camera", true).putExtra("max_num", 2).putExtra("select_mode", 1)
                .putExtra("upload", true).putExtra("select_num", 1);
        PhotoPickerActivity p = start(PhotoPickerActivity.class, intent);
        GridView grid = p.findViewById(R.id.gridview);
        // Three grid items: the camera cell plus the two gallery rows.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        ListView folders = p.findViewById(R.id.listview_floder);
        assertEquals(3, folders.getAdapter().getCount());
        // item 0 is the camera; a photo opens large, and one may still be picked next to the one already chosen
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.root_view).performClick();
        Intent large = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(BigPickPhotoActivity.class.getName(), large.getComponent().getClassName());
        assertEquals(1, large.getIntExtra("position", -1));
        assertEquals(2, large.getIntExtra("maxNum", 0));
        // Item 1 reaches the limit of 2. Item 2 would make 3, so it is refused with the limit
        // toast.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.layout_select).performClick();
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.layout_select).performClick();
        assertEquals("最多可选2张照片", PayTest.toast());
        // A non-zero code makes the upload fail, so done must show the failure and leave the
        // picker open for another try.
        ApiServer.answer("/api/file/upload/img", "{\"code\":1,\"msg\":\"too big\"}");
        p.findViewById(R.id.finish).performClick();
        assertTrue(waitFor(() -> "上传图片失败".equals(PayTest.toast())));
        assertTrue(!p.isFinishing());
        // A zero code with a URL lets done finish with RESULT_OK, handing back the uploaded URL
        // rather than a local path.
        ApiServer.answer("/api/file/upload/img", "{\"code\":0,\"data\":\"http://img/x.png\"}");
        p.findViewById(R.id.finish).performClick();
        assertTrue(waitFor(p::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        ArrayList<String> selects = shadowOf(p).getResultIntent().getStringArrayListExtra("selects");
        assertEquals(1, selects.size());
        assertEquals("http://img/x.png", selects.get(0));
        // The upload request must carry the session token in its token header.
        assertEquals("tk1", ApiServer.last("/api/file/upload/img").headers.get("token"));
    }

    // J13: the camera item asks for the camera and hands it a file through the app's FileProvider.
    @Test
    public void takeAPhotoWithTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // An empty gallery leaves only the camera cell, so the count to wait for is 1.
        Gallery.rows.clear();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent resolves to an app.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PhotoPickerActivity p = start(PhotoPickerActivity.class, new Intent().putExtra("is_show_camera", true));
        GridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.root_view).performClick();
        Intent capture = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must use the app's FileProvider authority rather than a plain file path.
        assertEquals("com.welrovex.jdxk.fileprovider", output.getAuthority());
    }

    // J14: a chat picture opens from the IM store; a long press copies it into the gallery's folder. (The
    // MediaStore entry after the copy needs an image decoder that Robolectric's graphics lack, so its
    // message isn't checked.)
    @Test
    public void saveAChatPictureToTheGallery() throws IOException {
        forget(com.welrovex.jdxk.manager.ImageFetcher2.class); // it keeps the IM store of the test that made it
        // The picture sits in the IM storage's image folder under the name m5, the same value the
        // md5 extra hands the viewer.
        png(new File(com.netease.nimlib.sdk.NIMClient.getSdkStorageDirPath() + "/image", "m5"));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs(); // as on a device
        BigChatImageActivity b = start(BigChatImageActivity.class, new Intent().putExtra("md5", "m5").putExtra("url", "http://img/m5.png"));
        ImageView photo = b.findViewById(R.id.photoview);
        assertTrue(waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
        photo.performLongClick();
        // The long-press panel is a private PopupWindow, reached through field.
        PopupWindow panel = field(b, "panelWindow");
        TextView save = panel.getContentView().findViewById(R.id.text);
        assertEquals("保存图片", save.getText().toString());
        save.performClick();
        File source = new File(com.netease.nimlib.sdk.NIMClient.getSdkStorageDirPath() + "/image", "m5");
        // The copy is named by the md5 of the URL, not by the IM file name, and its length must
        // equal the source's.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                com.welrovex.jdxk.utils.CommonUtils.md5("http://img/m5.png"));
        assertTrue(saved.exists());
        assertEquals(source.length(), saved.length());
    }

    // J14: a picture that the user sent in a group chat opens full-screen from its row.
    @Test
    public void aSentChatPictureOpensFullScreen() throws IOException {
        forget(com.welrovex.jdxk.manager.ImageFetcher2.class);
        PayTest.login();
        // Clears IM state left by earlier tests before adding the team and the user as its member.
        NimCloud.reset();
        NimCloud.addTeam("7001", "Group fifty", "");
        NimCloud.addTeamMember("7001", "9", "Me");
        // The group status answer carries tid 7001, the same as the team and the tId extra.
        ApiServer.answer("/api/groups/status", "{\"code\":0,\"data\":{\"id\":51,\"tid\":7001,\"name\":\"Group fifty\",\"type\":2}}");
        GroupChatActivity chat = start(GroupChatActivity.class, new Intent().putExtra("tId", "7001"));
        TextView title = chat.findViewById(R.id.title_text);
        // The title fills in only once the team has loaded, so it marks the chat as ready for
        // input.
        assertTrue(waitFor(() -> title.getText().toString().startsWith("Group fifty")));
        chat.findViewById(R.id.photo_image).performClick();
        // The photo button starts the picker. receiveResult then plays back the picker's OK result
        // carrying one local path in selects.
        Intent picker = shadowOf(chat).getNextStartedActivity();
        File picture = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.png"));
        ArrayList<String> selects = new ArrayList<>(java.util.Collections.singletonList(picture.getPath()));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selects", selects));
        ListView list = chat.findViewById(R.id.listview);
        // Header rows come first, so the first message row is at getHeaderViewsCount.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.image).performClick();
        BigChatImageActivity big = (BigChatImageActivity) next(chat);
        ImageView photo = big.findViewById(R.id.photoview);
        assertTrue(waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
    }

    // J14: a picture opens full-screen from the app's picture cache, and a tap closes it. (Its decoding reads
    // the picture's type, which only Robolectric's real graphics give.)
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewAPictureFullScreen() throws IOException {
        String url = "http://img/p.png";
        // The cache folder is cache/ plus a bucket from 0 to 19 taken from the URL's hash; for
        // example, a hash of -45 gives 45 % 20 = 5. The file inside is named by the URL's md5, so
        // the viewer finds it already cached.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/" + Math.abs(url.hashCode()) % 20);
        png(new File(cache, com.welrovex.jdxk.utils.CommonUtils.md5(url)));
        BigImageActivity b = start(BigImageActivity.class, new Intent().putExtra("url", url));
        ImageView photo = b.findViewById(R.id.photoview);
        assertTrue(waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a single tap.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Polls for the finish with a limit of 1000 rather than checking once, since the tap is
        // not handled within the dispatch.
        assertTrue(PayTest.runUntil(1000, b::isFinishing));
    }

    // J14: a clock-in picture's preview can be deleted, which returns its position.
    @Test
    public void deleteAClockPicture() throws IOException {
        File pic = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.png"));
        BigClockImageActivity c = start(BigClockImageActivity.class, new Intent().putExtra("url", pic.getPath()).putExtra("position", 2));
        // The right title button acts at once: the screen is already finishing after the click,
        // and its result carries delete true and the position it was opened with.
        c.findViewById(R.id.title_right).performClick();
        assertTrue(c.isFinishing());
        Intent result = shadowOf(c).getResultIntent();
        assertTrue(result.getBooleanExtra("delete", false));
        assertEquals(2, result.getIntExtra("position", -1));
    }

    /**
     * Starts a fresh scanner and hands it a QR Result that carries only the text and the format;
     * raw bytes and result points are null.
     */
    private static QCodeCaptureActivity scanned(String text) {
        QCodeCaptureActivity q = start(QCodeCaptureActivity.class, new Intent());
        q.a(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return q;
    }

    /**
     * Waits until the screen has started an activity, then pops that intent, so each call consumes
     * one started intent, in order.
     */
    private static Intent opened(Activity from) {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    // J15: each kind of code opens its screen: a share link, an album code, a course mirror, a web link.
    @Test
    public void scannedCodesOpenTheirScreens() {
        PayTest.login();
        // The share link's courses/15 gives courseId 15, and the scanner closes after opening the
        // course.
        QCodeCaptureActivity q = scanned("http://m.example/share/courses/15");
        Intent course = opened(q);
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(15L, course.getLongExtra("courseId", 0));
        assertTrue(q.isFinishing());

        Intent album = opened(scanned("http://m.example/app?type=2&album_id=8"));
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(8L, album.getLongExtra("albumId", 0));

        // The mirror code needs the server: course_id and status go out as id and status, and the
        // answer's this_time becomes the time extra.
        ApiServer.answer("/api/course/mirror", "{\"code\":0,\"data\":{\"this_time\":1234,\"course\":{\"id\":15,\"name\":\"C\"}}}");
        Intent mirror = opened(scanned("http://m.example/mirror?type=1&course_id=15&status=1"));
        assertEquals(MirrorActivity.class.getName(), mirror.getComponent().getClassName());
        assertEquals(1234L, mirror.getLongExtra("time", 0));
        ApiServer.Request asked = ApiServer.last("/api/course/mirror");
        assertEquals("15", asked.param("id"));
        assertEquals("1", asked.param("status"));
        // The codeTime extra must equal the time parameter the mirror request sent.
        assertEquals(asked.param("time"), "" + mirror.getLongExtra("codeTime", 0));

        // A link that matches none of the known forms opens in the web screen with its URL
        // unchanged.
        Intent web = opened(scanned("https://other.example/page"));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://other.example/page", web.getStringExtra("url"));
    }

    // J15: an unknown code shows its message and scanning goes on; a failed mirror shows the server's message.
    @Test
    public void unknownCodesShowAMessage() {
        PayTest.login();
        // Plain text is no known code: a tip is shown and the scanner stays open for the next
        // scan.
        QCodeCaptureActivity q = scanned("hello");
        assertTrue(waitFor(() -> "扫描出错了".equals(PayTest.tip(q))));
        assertTrue(!q.isFinishing());
        // A non-zero code from the mirror call shows the server's msg as the tip.
        ApiServer.answer("/api/course/mirror", "{\"code\":3,\"msg\":\"code expired\"}");
        QCodeCaptureActivity m = scanned("http://m.example/mirror?type=1&course_id=15");
        assertTrue(waitFor(() -> "code expired".equals(PayTest.tip(m))));
    }

    // J16: a failed class recording is listed with a retry; the retry uploads the file, posts the voice to the
    // group and stores the new state, and the reloaded list shows the recording once.
    @Test
    public void retryUploadingAClassRecording() throws Exception {
        PayTest.login();
        Application app = RuntimeEnvironment.getApplication();
        // 64 zero bytes, matching the size column stored for the row.
        File audio = new File(app.getFilesDir(), "rec1.aac");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[64]);
        }
        ContentValues row = new ContentValues();
        row.put("user_id", 9L);
        row.put("group_id", 7L);
        // upload_state 3 is the state listed with a retry. After the retry, the stored state is
        // expected to be 2 with the returned URL.
        row.put("upload_state", 3);
        row.put("timeStamp", 1000L);
        row.put("length", 30L);
        row.put("path", audio.getPath());
        row.put("size", 64L);
        row.put("slide_id", 5L);
        new AudioDao(app).insert(row);
        // bindService for JdxkService is routed to this service's binder, so the screen reaches
        // the service without a real bind.
        JdxkService service = Robolectric.setupService(JdxkService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JdxkService.class), service.onBind(new Intent()));
        ApiServer.answer("/api/file/upload/audio", "{\"code\":0,\"data\":\"http://voice/1.aac\"}");
        ApiServer.answer("/api/group/class/postVoices", "{\"code\":0}");

        // groupTid 7 matches the group_id of the inserted row.
        UploadCourseAudioActivity u = start(UploadCourseAudioActivity.class, new Intent().putExtra("groupTid", 7L));
        ListView list = u.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.text_upload_status);
        assertEquals("重新上传", status.getText().toString());
        status.performClick();
        // Waits for the last step, the voice post, before checking the upload that comes before
        // it.
        assertTrue(waitFor(() -> ApiServer.last("/api/group/class/postVoices") != null));
        assertEquals("tk1", ApiServer.last("/api/file/upload/audio").headers.get("token"));
        org.json.JSONObject voices = new org.json.JSONObject(ApiServer.last("/api/group/class/postVoices").body);
        assertEquals(7L, voices.getLong("groupTID"));
        assertEquals("http://voice/1.aac", voices.getJSONArray("voices").getJSONObject(0).getString("url"));
        assertEquals(5L, voices.getJSONArray("voices").getJSONObject(0).getLong("slideId"));
        // Re-reads the row from the database, so this checks the stored state and not only the
        // screen.
        assertTrue(waitFor(() -> DbMapper.cursorToRecordMedias(new AudioDao(app).queryByGroup(7)).get(0).getUploadState() == 2));
        assertEquals("http://voice/1.aac", DbMapper.cursorToRecordMedias(new AudioDao(app).queryByGroup(7)).get(0).getUrl());
        assertTrue(waitFor(() -> PayTest.rowTexts(list, 0).contains("上传成功")));
        // After the reload the list still has one row, so the recording is not listed twice.
        assertEquals(1, list.getAdapter().getCount());
    }

    // J16: recordings whose upload is under way are listed with a progress bar; scrolling the list down and back up
    // redraws those rows without piling up bindings to the upload service.
    @Test
    public void scrollingUploadingRecordingsAddsNoBindingsToTheUploadService() {
        PayTest.login();
        Application app = RuntimeEnvironment.getApplication();
        // Twenty rows in upload_state 1, more than fit on screen, so scrolling recycles row views.
        // Timestamps differ by i.
        for (int i = 0; i < 20; i++) {
            ContentValues row = new ContentValues();
            row.put("user_id", 9L);
            row.put("group_id", 8L);
            row.put("upload_state", 1);
            row.put("timeStamp", 1000L + i);
            row.put("length", 30L);
            row.put("path", new File(app.getFilesDir(), "uploading" + i + ".aac").getPath());
            row.put("size", 64L);
            row.put("slide_id", 5L);
            new AudioDao(app).insert(row);
        }
        JdxkService service = Robolectric.setupService(JdxkService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JdxkService.class), service.onBind(new Intent()));

        UploadCourseAudioActivity u = start(UploadCourseAudioActivity.class, new Intent().putExtra("groupTid", 8L));
        ListView list = u.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20 && list.getChildCount() > 0));
        // Baseline of bound connections after the first layout. Scrolling to the end and back must
        // leave it unchanged, so redrawn rows do not bind again.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        list.setSelection(19);
        assertTrue(waitFor(() -> list.getLastVisiblePosition() == 19));
        list.setSelection(0);
        assertTrue(waitFor(() -> list.getFirstVisiblePosition() == 0));
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }
}
