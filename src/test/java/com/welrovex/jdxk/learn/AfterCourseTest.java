/*
 * Robolectric tests of the screens around a finished course, using a two-question course built
 * from JSON. They cover rating the course and submitting its answers, the study report, album
 * notes and their detail pages, the slide text editor, full-screen slides, a class voice clip, and
 * the name dialog shown on entering exercises. Helpers parse the Course, write a login into
 * SharedPrefs, read private fields by reflection and build explicit intents against the
 * application. Tests answer the API paths they need before acting. They then check the recorded
 * request parameters or JSON body, the next started intent, the latest toast or the texts on
 * screen.
 */
package com.welrovex.jdxk.learn;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.NoteDetailActivity;
import com.welrovex.jdxk.activity.NotesActivity;
import com.welrovex.jdxk.activity.learn.EvaluateActivity;
import com.welrovex.jdxk.activity.learn.ExerciseActivity;
import com.welrovex.jdxk.activity.learn.ExerciseReportActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.util.JSONHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After and around a course: rating it, the report, notes, sharing, tipping, mirror preview, slides. */
public class AfterCourseTest extends AppTest {

    /** A course of two question pages: choice 31 (answered right) and choice 32 (answered wrong). */
    private static final String COURSE = "{\"id\":7,\"name\":\"Course Seven\",\"studyStatus\":\"STUDY\",\"albumId\":3,"
            + "\"coursePages\":[" + page(1, 31) + "," + page(2, 32) + "],"
            + "\"answers\":[{\"questionId\":31,\"answer\":2,\"type\":1,\"isRight\":true,\"status\":1},"
            + "{\"questionId\":32,\"answer\":1,\"type\":1,\"isRight\":false,\"status\":0}]}";

    /**
     * Each page carries one question item with options A and B. Page and question ids are passed
     * in so COURSE can pair page 1 with question 31 and page 2 with question 32, matching its
     * answers list.
     */
    private static String page(long id, long questionId) {
        return "{\"id\":" + id + ",\"name\":\"P" + id + "\",\"attr\":{\"version\":1},\"items\":[{\"type\":\"question\",\"id\":"
                + questionId + ",\"question\":\"Q\",\"options\":[\"A\",\"B\"],\"correct_answer\":[1],\"correctAnswer\":2,"
                + "\"tip\":[],\"correct_feedback\":[],\"error_feedback\":[]}]}";
    }

    /**
     * Parses COURSE afresh on each call, so a test can change its Course, as one does with type,
     * without affecting another.
     */
    private static Course course() throws Exception {
        return JSONHelper.fromJsonObject(new JSONObject(COURSE), Course.class);
    }

    /**
     * Stores the token, uid and name under "last_login". Tests later expect tok1 as the upload
     * token header, 42 as the report's userId and Ann among the report texts.
     */
    private static void login() {
        SharedPrefs.getInstance().putString2("last_login", "token", "tok1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 42L);
        SharedPrefs.getInstance().putString2("last_login", "name", "Ann");
    }

    /**
     * Reads a field declared on the owner's own runtime class, not inherited ones. A missing field
     * becomes an AssertionError, and the unchecked cast to T only fails where the value is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An explicit intent for the given screen class, built against the test application.
     */
    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void rateCourseSubmitsAllAnswersThenOpensReport() throws Exception {
        login();
        // The list count 2 is expected in the people count. The mine reward of 250 is expected to
        // show as 2.5 in the thank-you text.
        ApiServer.answer("/api/course/reward/list", "{\"code\":0,\"data\":{\"count\":2,\"data\":[{\"studentId\":1,\"studentAvatar\":\"\",\"reward\":100}]}}");
        ApiServer.answer("/api/course/reward/mine", "{\"code\":0,\"data\":{\"reward\":250}}");
        ApiServer.answer("/api/question/batch/answer", "{\"code\":0,\"data\":{}}");
        EvaluateActivity ev = start(EvaluateActivity.class, intent(EvaluateActivity.class).putExtra("course", course()).putExtra("getCache", false));
        assertTrue(waitFor(() -> texts(ev).containsAll(Arrays.asList("老师已收到你的赞赏2.5元", "2人赞赏"))));
        assertEquals("7", ApiServer.last("/api/course/reward/list").param("courseId"));
        ((android.view.ViewGroup) ev.findViewById(R.id.star)).getChildAt(3).performClick();
        ((EditText) ev.findViewById(R.id.et_evlaute)).setText("Fine");
        // The fourth star, child index 3, was tapped before submitting, which is why the report
        // intent carries star 4 along with the comment.
        ev.findViewById(R.id.title_right).performClick();
        // The report starts only after the batch answer succeeds, so the test waits for the
        // started intent before reading the request body.
        assertTrue(waitFor(() -> shadowOf(ev).peekNextStartedActivity() != null));
        JSONObject sent = new JSONObject(ApiServer.last("/api/question/batch/answer").body);
        assertEquals(7, sent.getLong("courseId"));
        assertEquals(2, sent.getJSONArray("answerList").length());
        // Both answers are sent. The second is question 32, answered wrong, and it must include a
        // blankAnswersIsRight key.
        JSONObject wrong = sent.getJSONArray("answerList").getJSONObject(1);
        assertEquals(32, wrong.getLong("questionId"));
        assertEquals(false, wrong.getBoolean("isRight"));
        assertTrue(wrong.has("blankAnswersIsRight"));
        Intent report = shadowOf(ev).getNextStartedActivity();
        assertEquals(ExerciseReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(4, report.getIntExtra("star", -1));
        assertEquals("Fine", report.getStringExtra("detail"));
    }

    @Test
    public void rateCourseRefusesLongCommentAndShowsServerError() throws Exception {
        login();
        ApiServer.answer("/api/question/batch/answer", "{\"code\":3,\"msg\":\"Answers refused\"}");
        EvaluateActivity ev = start(EvaluateActivity.class, intent(EvaluateActivity.class).putExtra("course", course()).putExtra("getCache", false));
        // 201 characters, one over the 200-character limit, so submitting only shows the length
        // toast and sends nothing.
        char[] longText = new char[201];
        Arrays.fill(longText, 'x');
        ((EditText) ev.findViewById(R.id.et_evlaute)).setText(new String(longText));
        ev.findViewById(R.id.title_right).performClick();
        // Lets the click's handling run before the toast is read.
        run(300);
        assertEquals("评论字数已超过200字", ShadowToast.getTextOfLatestToast());
        assertNull(ApiServer.last("/api/question/batch/answer"));
        ((EditText) ev.findViewById(R.id.et_evlaute)).setText("ok");
        ev.findViewById(R.id.title_right).performClick();
        // With a short comment the request is sent. The error msg from the answer is shown as the
        // toast and no report opens.
        assertTrue(waitFor(() -> "Answers refused".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(ev).getNextStartedActivity());
    }

    @Test
    public void failedReportShowsTheEvaluateErrorForThreeSeconds() throws Exception {
        login();
        ApiServer.answer("/api/question/batch/answer", "{\"code\":0,\"data\":{}}");
        // Answers are accepted but the report's feed request fails, so the report screen closes.
        ApiServer.answer("/api/course/feed/new", "{\"code\":9,\"msg\":\"No report\"}");
        EvaluateActivity ev = start(EvaluateActivity.class, intent(EvaluateActivity.class).putExtra("course", course()).putExtra("getCache", false));
        ev.findViewById(R.id.title_right).performClick();
        assertTrue(waitFor(() -> shadowOf(ev).peekNextStartedActivity() != null));
        Intent toReport = shadowOf(ev).peekNextStartedActivity();
        // next(ev) gives the report screen for the intent peeked above. Its result is delivered
        // back to the rating screen once it has finished.
        android.app.Activity rep = next(ev);
        assertTrue(waitFor(rep::isFinishing));
        shadowOf(ev).receiveResult(toReport, shadowOf(rep).getResultCode(), shadowOf(rep).getResultIntent());
        assertEquals(View.VISIBLE, ev.findViewById(R.id.error_layout).getVisibility());
        // 3100 is just past three seconds, after which the error layout must be hidden again.
        run(3100);
        assertEquals(View.GONE, ev.findViewById(R.id.error_layout).getVisibility());
    }

    /**
     * credit 12, completeCourseCount 5 and the teacher's name are matched against the report's
     * texts.
     */
    private static final String REPORT = "{\"code\":0,\"data\":{\"studyReportResult\":{\"credit\":12,\"firstStudyComplete\":true,"
            + "\"completeCourseCount\":5,\"currentCourseId\":7,\"currentCourseTeacherName\":\"Teacher Li\",\"currentAlbumId\":3}}}";

    @Test
    public void reportMarksQuestionsLocallyAndFeedsTheResult() throws Exception {
        login();
        ApiServer.answer("/api/course/feed/new", REPORT);
        // getCache true, with star and detail, makes the report post the result to feed/new. The
        // view-only test with getCache false asks report/new instead.
        ExerciseReportActivity rep = start(ExerciseReportActivity.class, intent(ExerciseReportActivity.class)
                .putExtra("course", course()).putExtra("star", 4).putExtra("detail", "Fine").putExtra("getCache", true));
        assertTrue(waitFor(() -> texts(rep).contains("12分")));
        List<String> shown = texts(rep);
        // "1/2" and correctCount 1 both come from COURSE's answers, one right out of two.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("奖励学分", "1/2", "5课", "Teacher Li", "Ann")));
        ApiServer.Request r = ApiServer.last("/api/course/feed/new");
        assertEquals("7", r.param("courseId"));
        assertEquals("1", r.param("correctCount"));
        assertEquals("4", r.param("star"));
        assertEquals("42", r.param("userId"));
        assertEquals("Fine", r.param("detail"));
        android.widget.GridView grid = (android.widget.GridView) rep.findViewById(R.id.report_gridview);
        // One grid cell per question. populateItems creates the cells so the second can be
        // clicked.
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent again = shadowOf(rep).getNextStartedActivity();
        assertEquals(ExerciseActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra("mode", -1));
        assertEquals(1, again.getIntExtra("position", -1));
        // Retrying from the report opens the exercise in mode 1 at that question, with the course
        // marked COMPLETE although COURSE says STUDY.
        assertEquals("COMPLETE", ((Course) again.getSerializableExtra("course")).studyStatus);
    }

    @Test
    public void reportViewOnlyLoadsTheStoredReportAndFailureCloses() throws Exception {
        login();
        ApiServer.answer("/api/course/report/new", "{\"code\":9,\"msg\":\"No report\"}");
        ExerciseReportActivity rep = start(ExerciseReportActivity.class, intent(ExerciseReportActivity.class)
                .putExtra("course", course()).putExtra("getCache", false));
        // Without getCache the screen asks report/new. When that fails it closes without sending
        // any feed request.
        assertTrue(waitFor(rep::isFinishing));
        assertEquals("7", ApiServer.last("/api/course/report/new").param("courseId"));
        assertNull(ApiServer.last("/api/course/feed/new"));
    }

    @Test
    public void reportWithoutACourseClosesWithoutACrash() {
        login();
        // No course extra at all: the screen must finish during start without throwing.
        ExerciseReportActivity rep = start(ExerciseReportActivity.class, intent(ExerciseReportActivity.class));
        assertTrue(rep.isFinishing());
    }

    /**
     * Two note pages of album 3, ids 501 and 502, for course pages 1 and 2.
     */
    private static final String NOTES = "{\"code\":0,\"data\":{\"pages\":["
            + "{\"id\":501,\"orderId\":9,\"courseId\":7,\"coursePageId\":1,\"preview\":\"\",\"course\":{\"id\":7,\"name\":\"Course Seven\"},\"pageContent\":[]},"
            + "{\"id\":502,\"orderId\":8,\"courseId\":7,\"coursePageId\":2,\"preview\":\"\",\"course\":{\"id\":7,\"name\":\"Course Seven\"},\"pageContent\":[]}]}}";

    /** A logged-in user's notes list of album 3, answered with the given pages; delete and restore succeed. */
    private NotesActivity notes(String pages) {
        login();
        ApiServer.answer("/api/notebook/pages", pages);
        ApiServer.answer("/api/notebook/delete", "{\"code\":0}");
        ApiServer.answer("/api/notebook/restore", "{\"code\":0}");
        // Clears cached loaders so this list starts a fresh load. The resume test later reads the
        // loader for album 3, type 1 from the same cache.
        com.welrovex.jdxk.manager.NotePageLoaderCache.getInstance().clear();
        return start(NotesActivity.class, intent(NotesActivity.class).putExtra("id", 3L).putExtra("type", 1));
    }

    @Test
    public void albumNotesListOpenDeleteAndRestore() {
        NotesActivity notes = notes(NOTES);
        assertTrue(texts(notes).contains("课程笔记"));
        android.widget.GridView grid = (android.widget.GridView) notes.findViewById(R.id.gridview);
        android.widget.BaseAdapter adapter = field(notes, "adapter");
        assertTrue(waitFor(() -> adapter.getCount() == 2));
        ApiServer.Request r = ApiServer.last("/api/notebook/pages");
        assertEquals("1", r.param("type"));
        assertEquals("3", r.param("objId"));
        // The list asks for pages of six, by album type 1 and object id 3.
        assertEquals("6", r.param("pageSize"));
        // The page cell is built from the adapter and its image is clicked, which opens the detail
        // at position 1.
        adapter.getView(1, null, grid).findViewById(R.id.imageview).performClick();
        NoteDetailActivity detail = (NoteDetailActivity) next(notes);
        assertEquals(1, detail.getIntent().getIntExtra("position", -1));
        run(300);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) detail.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        View current = ((android.support.v4.app.FragmentActivity) detail).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getUserVisibleHint()).findFirst().get().getView();
        // The note button toggles. The first tap deletes course page 2, and after the response
        // settles, a second tap restores it.
        current.findViewById(R.id.add_note).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/notebook/delete") != null));
        assertEquals("2", ApiServer.last("/api/notebook/delete").param("coursePageId"));
        run(300);
        current.findViewById(R.id.add_note).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/notebook/restore") != null));
        assertEquals("2", ApiServer.last("/api/notebook/restore").param("coursePageId"));
    }

    @Test
    public void deletedNoteStaysDeletedOnResumeAfterTheListReloads() {
        NotesActivity notes = notes(NOTES);
        android.widget.BaseAdapter adapter = field(notes, "adapter");
        assertTrue(waitFor(() -> adapter.getCount() == 2));
        adapter.getView(0, null, (android.widget.GridView) notes.findViewById(R.id.gridview)).findViewById(R.id.imageview).performClick();
        org.robolectric.android.controller.ActivityController<NoteDetailActivity> detail =
                org.robolectric.Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(notes).getNextStartedActivity()).setup();
        run(300);
        com.welrovex.jdxk.manager.NotePageLoader loader = com.welrovex.jdxk.manager.NotePageLoaderCache.getInstance().getLoader(3, 1);
        Object shown = loader.getPages().get(0);
        // The list is set as the listener so the refreshed pages reach it as they would on screen.
        loader.setListener(notes);
        loader.refresh();
        // Waits until the first page is a new object, proving the reload replaced the pages the
        // detail was opened with.
        assertTrue(waitFor(() -> loader.getPages().size() == 2 && loader.getPages().get(0) != shown));
        View add = detail.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getUserVisibleHint()).findFirst().get().getView().findViewById(R.id.add_note);
        add.performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/notebook/delete") != null));
        run(300);
        // After the detail pauses and resumes over the reloaded list, the next tap must restore.
        // The page therefore still counts as deleted.
        detail.pause().resume();
        add.performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/notebook/restore") != null));
    }

    /** Opens the one note page with this content from the notes list and gives the texts that its detail shows. */
    private List<String> noteDetailTexts(String pageContent) {
        // A single page without a "course" object, with the given content.
        NotesActivity notes = notes("{\"code\":0,\"data\":{\"pages\":[{\"id\":501,\"orderId\":9,\"courseId\":7,\"coursePageId\":1,\"preview\":\"\","
                + "\"pageContent\":" + pageContent + "}]}}");
        android.widget.BaseAdapter adapter = field(notes, "adapter");
        assertTrue(waitFor(() -> adapter.getCount() == 1));
        adapter.getView(0, null, (android.widget.GridView) notes.findViewById(R.id.gridview)).findViewById(R.id.imageview).performClick();
        NoteDetailActivity detail = (NoteDetailActivity) next(notes);
        run(300);
        return texts(detail);
    }

    @Test
    public void noteItemsAfterAQuestionWithoutOptionsStillShow() {
        // A question item with no options comes first. The rectangle after it must still be
        // rendered.
        List<String> texts = noteDetailTexts("[{\"type\":\"question\",\"id\":31,\"question\":\"Q\"},{\"type\":\"rectangle\",\"text\":\"After the question\"}]");
        assertTrue(texts.toString(), texts.contains("After the question"));
    }

    @Test
    public void slideTextPublishesOnlyWhenNotEmpty() {
        com.welrovex.jdxk.activity.group.PPTTextEditActivity edit = start(com.welrovex.jdxk.activity.group.PPTTextEditActivity.class,
                intent(com.welrovex.jdxk.activity.group.PPTTextEditActivity.class));
        // Publishing empty text must not close the editor.
        edit.findViewById(R.id.publish_text).performClick();
        assertTrue(!edit.isFinishing());
        ((EditText) edit.findViewById(R.id.edittext)).setText("Slide words");
        edit.findViewById(R.id.publish_text).performClick();
        assertTrue(edit.isFinishing());
        // With text, the editor closes with RESULT_OK and returns the text in the "text" extra.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Slide words", shadowOf(edit).getResultIntent().getStringExtra("text"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fullScreenSlidesSwipeAndSaveOne() throws Exception {
        // Saving an image to shared pictures needs the storage permission granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.welrovex.jdxk.bean.ClassSlides.Slide[] slides = new com.welrovex.jdxk.bean.ClassSlides.Slide[2];
        for (int i = 0; i < 2; i++) {
            slides[i] = new com.welrovex.jdxk.bean.ClassSlides.Slide();
            slides[i].id = i + 1;
            slides[i].type = 1;
            slides[i].content = "http://img.example/slide" + i + ".png";
        }
        // Writes a 4x4 PNG to the cache file ImageFetcher3 gives for the first slide's URL. The
        // saved copy checked at the end is named from that same URL.
        java.io.File cached = com.welrovex.jdxk.manager.ImageFetcher3.getInstance().getCacheFile(slides[0].content);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cached)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        com.welrovex.jdxk.activity.photo.BigPptActivity ppt = start(com.welrovex.jdxk.activity.photo.BigPptActivity.class,
                intent(com.welrovex.jdxk.activity.photo.BigPptActivity.class).putExtra("slides", slides).putExtra("position", 1));
        assertTrue(texts(ppt).contains("2/2"));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) ppt.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        run(300);
        assertTrue(texts(ppt).contains("1/2"));
        // The page views are read by reflection. A long press on the first image opens a popup
        // whose text view saves the image.
        View[] pages = field(ppt, "pageViews");
        pages[0].findViewById(R.id.image_pic).performLongClick();
        run(100);
        assertTrue(waitFor(() -> StudyCourseTest.windowView(R.id.text) != null));
        StudyCourseTest.windowView(R.id.text).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved file is named with the md5 of the slide URL plus ".png" in the public pictures
        // directory.
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                com.welrovex.jdxk.utils.CommonUtils.md5(slides[0].content) + ".png");
        assertTrue(saved.length() > 0);
    }

    /**
     * Builds an event at the view's centre in screen coordinates. A press goes to the view itself,
     * while every other action goes to the activity's onTouchEvent, which must handle the release.
     */
    private static void touch(android.app.Activity a, View v, int action) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f, 0);
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            v.dispatchTouchEvent(e);
        } else {
            a.onTouchEvent(e);
        }
    }

    @Test
    public void classVoiceClipTooShortThenSavedForTheSlide() throws Exception {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The group is in class, with tid 1001. The test waits for groupStatus to load before
        // recording.
        ApiServer.answer("/api/groups/status", "{\"code\":0,\"data\":{\"id\":5,\"tid\":1001,\"type\":1,\"inClass\":1,\"name\":\"Class\"}}");
        com.welrovex.jdxk.activity.group.GroupChatActivity chat = start(com.welrovex.jdxk.activity.group.GroupChatActivity.class,
                intent(com.welrovex.jdxk.activity.group.GroupChatActivity.class).putExtra("tId", "1001"));
        assertTrue(waitFor(() -> field(chat, "groupStatus") != null));
        View press = chat.findViewById(R.id.press_record_text);
        // The record button is made visible directly rather than through the chat's input
        // controls.
        press.setVisibility(View.VISIBLE);
        run(100);
        touch(chat, press, android.view.MotionEvent.ACTION_DOWN);
        run(400);
        // Released after about 400 ms: the clip is too short, so the warning is shown and no audio
        // row is stored for group 1001.
        touch(chat, press, android.view.MotionEvent.ACTION_UP);
        run(100);
        assertTrue(texts(chat).contains("说话时间太短"));
        android.database.Cursor none = new com.welrovex.jdxk.db.AudioDao(chat).queryByGroup(1001);
        assertEquals(0, none.getCount());
        none.close();
        ApiServer.answer("/api/file/upload/audio", "{\"code\":0,\"data\":\"http://media.example/v1.aac\"}");
        ApiServer.answer("/api/group/class/postVoices", "{\"code\":0}");
        // The service is set up and registered as the binder bindService returns. It is needed
        // only before the second recording, which uploads and posts the clip.
        com.welrovex.jdxk.service.JdxkService service = org.robolectric.Robolectric.setupService(com.welrovex.jdxk.service.JdxkService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), com.welrovex.jdxk.service.JdxkService.class), service.onBind(null));
        touch(chat, press, android.view.MotionEvent.ACTION_DOWN);
        // Held for 1500 so the stored clip has a length of at least one.
        run(1500);
        touch(chat, press, android.view.MotionEvent.ACTION_UP);
        run(300);
        android.database.Cursor rows = new com.welrovex.jdxk.db.AudioDao(chat).queryByGroup(1001);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertTrue(rows.getInt(rows.getColumnIndex("length")) >= 1);
        rows.close();
        assertTrue(waitFor(() -> ApiServer.last("/api/group/class/postVoices") != null));
        JSONObject sent = new JSONObject(ApiServer.last("/api/group/class/postVoices").body);
        // The post names the group by its team id 1001 and carries the URL returned by the audio
        // upload.
        assertEquals(1001, sent.getLong("groupTID"));
        assertEquals("http://media.example/v1.aac", sent.getJSONArray("voices").getJSONObject(0).getString("url"));
        assertEquals("tok1", ApiServer.last("/api/file/upload/audio").headers.get("token"));
        rows.close();
    }

    /**
     * Starts exercises in mode 0 without the cache for the given course.
     */
    private static ExerciseActivity study(Course c) {
        return start(ExerciseActivity.class, intent(ExerciseActivity.class).putExtra("course", c).putExtra("mode", 0).putExtra("getCache", false));
    }

    @Test
    public void nameDialogCancelAndConfirmCloseWithoutACrash() throws Exception {
        login();
        // first_in is set to false and the course type is set to 1 before window focus, the setup
        // under which the name dialog is expected to appear.
        SharedPrefs.getInstance().putBoolean2("last_login", "first_in", false);
        ApiServer.answer("/api/student/profile", "{\"code\":0,\"data\":{}}");
        Course c = course();
        c.type = 1;
        study(c).onWindowFocusChanged(true);
        android.app.Dialog name = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        name.findViewById(R.id.cancle).performClick();
        run(300);
        assertTrue(!name.isShowing());
        // A second exercise screen must show the dialog again after the first was cancelled.
        study(c).onWindowFocusChanged(true);
        android.app.Dialog again = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.et_token)).setText("Ann Lee");
        again.findViewById(R.id.sure).performClick();
        run(300);
        assertTrue(!again.isShowing());
        assertTrue(waitFor(() -> ApiServer.last("/api/student/profile") != null));
        // The typed name is sent as commentName in the profile request.
        assertEquals("Ann Lee", ApiServer.last("/api/student/profile").param("commentName"));
    }

    @Test
    public void noteTextEntriesAfterAnEntryWithoutFragmentsStillShow() {
        // The first entry of the text item has no fragments. The second entry's text must still be
        // shown.
        List<String> texts = noteDetailTexts("[{\"type\":\"text\",\"data\":[{\"text_align\":\"left\"},{\"fragments\":[{\"text\":\"Second entry\"}]}]}]");
        assertTrue(texts.toString(), texts.contains("Second entry"));
    }
}
