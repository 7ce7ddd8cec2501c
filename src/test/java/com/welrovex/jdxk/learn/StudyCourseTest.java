/*
 * Robolectric tests that drive the study flow end to end: LoadingCourseActivity fetches a course,
 * ExerciseActivity pages through it, and each kind of page item is answered or played while a stub
 * server records what the app sends. Course and page JSON is assembled from the small string
 * builders at the top and either served by ApiServer or parsed straight into a Course for
 * exercise(). login() must run first in each app-level test, because the stored token and uid feed
 * the request cookie and the userId parameter. The view finders search the activity window and,
 * for popups, every window that is showing. The closing deck and video tests build widgets
 * directly and need no login.
 */
package com.welrovex.jdxk.learn;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppTest;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.learn.EvaluateActivity;
import com.welrovex.jdxk.activity.learn.ExerciseActivity;
import com.welrovex.jdxk.activity.learn.ExerciseReportActivity;
import com.welrovex.jdxk.activity.learn.LoadingCourseActivity;
import com.welrovex.jdxk.activity.questionfeed.FeedDialogActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.adapter.PageAdapter;
import com.welrovex.jdxk.compoent.compoentview.BlankQuestionView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView;
import com.welrovex.jdxk.compoent.widget.JDXKSlideCardView;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.video.JdxkTextureView;

import org.junit.Test;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Studying a course page by page: opening it, paging, each kind of question and media, and what the
 * study screen offers around a page (notes, sharing, tipping, the word race, the spoken set, the QR preview).
 */
public class StudyCourseTest extends AppTest {

    /**
     * Wraps one plain string as a text item with a single data entry holding a single fragment;
     * the string is pasted into JSON unescaped, so callers pass text without quotes or
     * backslashes.
     */
    private static String text(String s) {
        return item("text", "\"data\":[{\"fragments\":[{\"text\":\"" + s + "\"}]}]");
    }

    /** A page item as the server sends it: its content is the item object itself. */
    private static String item(String type, String fields) {
        return "{\"type\":\"" + type + "\"," + fields + "}";
    }

    /**
     * Builds a three-option choice question that offers "A" as a bare string and "B" and "C" in
     * two different shapes, so parsing of both option forms is exercised. correct_answer always
     * lists index 1, while correctAnswer is the caller's value; the tests pass 2, the bit for
     * option index 1. errorFeedback must already be a JSON array literal, such as "[]".
     */
    private static String choice(long id, int correctAnswer, String errorFeedback) {
        return item("question", "\"id\":" + id + ",\"question\":\"Pick B\",\"options\":[\"A\",{\"text\":\"B\"},\"C\"],"
                + "\"correct_answer\":[1],\"correctAnswer\":" + correctAnswer + ",\"tip\":[],\"correct_feedback\":[],"
                + "\"error_feedback\":" + errorFeedback);
    }

    /**
     * Builds a fill-in question with one expected answer per blank, in the order given; for
     * blank(41, "a,b", "C") the answers array is ["a,b","C"], so the first blank expects a comma
     * inside its own answer.
     */
    private static String blank(long id, String... answers) {
        return item("blank_question", "\"id\":" + id + ",\"answers\":[\"" + String.join("\",\"", answers) + "\"],"
                + "\"tip\":[],\"correct_feedback\":[],\"error_feedback\":[],\"shape\":\"single\"");
    }

    /**
     * Depth-first search that returns root first when it matches, then the matches of each child
     * in index order, so a caller's get(0) is the outermost and earliest match. A matching
     * ViewGroup and its matching descendants are all returned.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add((T) root);
        }
        // Only ViewGroups are descended into; a plain View ends the recursion, so the result is
        // empty when neither root nor anything under it matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /** Lets the app's clock run on in steps until the condition holds, for at most 15 s of app time. */
    private static boolean runUntil(java.util.function.BooleanSupplier condition) {
        // Checks the condition before each step, so it returns at once when the condition already
        // holds; otherwise it makes at most 60 steps of 250 ms, which gives the 15 s limit.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            run(250);
        }
        // Evaluated once more after the loop, so a condition that becomes true on the 60th step
        // still counts as success.
        return condition.getAsBoolean();
    }

    /** A view with the given id in any window that is showing (popups included), or null. */
    static View windowView(int id) {
        // WindowManagerGlobal is reached by reflection because it is not public API; it holds the
        // root view of every window the app has added, which is the only way to reach views inside
        // PopupWindows and dialogs.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            @SuppressWarnings("unchecked")
            List<View> roots = (List<View>) global.getMethod("getWindowViews").invoke(instance);
            // Searches from the last root back to the first and returns the first hit, so when
            // several windows hold the same id, the one latest in the list wins.
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = roots.get(i).findViewById(id);
                // A root that is not shown is skipped even if it holds the id, so a dismissed
                // popup whose root is still listed does not match.
                if (v != null && roots.get(i).isShown()) {
                    return v;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // Reflection failures are turned into an AssertionError so the test fails at this
            // point instead of going on with a null.
            throw new AssertionError(e);
        }
    }

    /** The texts of the message popup (LoadingDialog) that a screen shows. */
    static List<String> popupTexts(com.welrovex.jdxk.activity.base.BaseActivity a) {
        // Reads the private popupWindow field declared on PopupDialogBase from the screen's
        // loadingDialog; the field is looked up on the declaring class because getDeclaredField
        // does not search subclasses.
        try {
            java.lang.reflect.Field f = com.welrovex.jdxk.widget.group.PopupDialogBase.class.getDeclaredField("popupWindow");
            f.setAccessible(true);
            android.widget.PopupWindow w = (android.widget.PopupWindow) f.get(a.loadingDialog);
            List<String> out = new ArrayList<>();
            // Returns an empty list when the popup was never created or is no longer showing, so
            // callers can poll with contains() without null checks.
            if (w != null && w.isShowing()) {
                // Collects every TextView under the popup's content in depth-first order, so the
                // list holds the message text together with any other labels in that popup.
                for (TextView t : find(w.getContentView(), TextView.class)) {
                    out.add(t.getText().toString());
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first matching view in the activity's own window, searched from the decor view; views in
     * separate popup windows are not found here, which is why popup tests use windowView. Fails
     * with "no <SimpleName>" when nothing matches.
     */
    private static <T extends View> T first(Activity a, Class<T> type) {
        List<T> all = find(a.getWindow().getDecorView(), type);
        assertTrue("no " + type.getSimpleName(), !all.isEmpty());
        return all.get(0);
    }

    /**
     * A page named "P" plus its id, whose items are joined with commas into the JSON array; attr
     * carries only version 1, so pages built here have no time limit or sub-page split.
     */
    private static String page(long id, String... items) {
        return "{\"id\":" + id + ",\"name\":\"P" + id + "\",\"items\":[" + String.join(",", items) + "],\"attr\":{\"version\":1}}";
    }

    /**
     * Wraps pages as a server response with code 0, where the course always has id 7 and the given
     * studyStatus; LoadingCourseActivity reads that status, and the tests use READY_STUDY and
     * COMPLETE to take different paths.
     */
    private static String course(String studyStatus, String... pages) {
        return "{\"code\":0,\"msg\":\"\",\"data\":{\"course\":{\"id\":7,\"name\":\"Course Seven\",\"studyStatus\":\"" + studyStatus
                + "\",\"coursePages\":[" + String.join(",", pages) + "]}}}";
    }

    /**
     * Stores a token and uid 42 under "last_login"; later asserts expect tok1 in the upload cookie
     * and 42 as the userId of the exit report, so tests that hit authenticated endpoints call this
     * first.
     */
    private static void login() {
        SharedPrefs.getInstance().putString2("last_login", "token", "tok1");
        SharedPrefs.getInstance().putLong2("last_login", "uid", 42L);
    }

    /**
     * The extras LoadingCourseActivity is started with; updateTime -1 and getCache false are
     * passed together with showChoiceDialog true, the setting under which the completed-course
     * test sees the review and report choices.
     */
    private static Intent loading(long courseId) {
        return new Intent(RuntimeEnvironment.getApplication(), LoadingCourseActivity.class)
                .putExtra("courseId", courseId).putExtra("updateTime", -1L).putExtra("getCache", false)
                .putExtra("courseStatus", "").putExtra("showChoiceDialog", true);
    }

    /**
     * A READY_STUDY course goes straight to study: once the loader finishes, it must have asked
     * for course 7 and started ExerciseActivity in mode 0 with both pages carried in the intent.
     */
    @Test
    public void openCourseLoadsContentAndStartsExercise() {
        login();
        ApiServer.answer("/api/course/content", course("READY_STUDY", page(1, text("Hello")), page(2, text("World"))));
        LoadingCourseActivity loading = start(LoadingCourseActivity.class, loading(7));
        assertTrue(waitFor(loading::isFinishing));
        assertEquals("7", ApiServer.last("/api/course/content").param("courseId"));
        Intent started = org.robolectric.Shadows.shadowOf(loading).getNextStartedActivity();
        assertEquals(ExerciseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("mode", -1));
        assertEquals(2, ((Course) started.getSerializableExtra("course")).coursePages.length);
    }

    /**
     * Builds a Course through the app's JSONHelper from the data.course object, the same object
     * the loader would read, so tests can start ExerciseActivity directly without the loading
     * step.
     */
    private static Course parse(String json) throws Exception {
        return (Course) com.welrovex.jdxk.widget.util.JSONHelper.fromJsonObject(
                new org.json.JSONObject(json).getJSONObject("data").getJSONObject("course"), Course.class);
    }

    /**
     * Starts the study screen with the parsed course passed as a Serializable extra; every test
     * here uses mode 0 and getCache false.
     */
    private static ExerciseActivity exercise(Course c, int mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExerciseActivity.class)
                .putExtra("course", c).putExtra("mode", mode).putExtra("getCache", false);
        return start(ExerciseActivity.class, i);
    }

    /**
     * Opening a page reports /api/course/studying for course 7 and records latest_study_time in
     * the prefs; the counter reads "1/2", then "2/2", and pressing next on the last page starts
     * EvaluateActivity with the same course.
     */
    @Test
    public void studyPagesThroughToEvaluate() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("READY_STUDY", page(1, text("Hello")), page(2, text("World")))), 0);
        assertTrue(waitFor(() -> ApiServer.last("/api/course/studying") != null));
        assertEquals("7", ApiServer.last("/api/course/studying").param("courseId"));
        assertNotNull(SharedPrefs.getInstance().getString("last_login", "latest_study_time", null));
        assertTrue(texts(ex).containsAll(java.util.Arrays.asList("1/2", "Hello")));
        ex.findViewById(R.id.next).performClick();
        // run(500) gives the page change time on the app clock before the visible texts are
        // checked.
        run(500);
        assertTrue(texts(ex).containsAll(java.util.Arrays.asList("2/2", "World")));
        ex.findViewById(R.id.next).performClick();
        run(500);
        Intent started = org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, ((Course) started.getSerializableExtra("course")).id);
    }

    /**
     * A COMPLETE course does not start study at once; the loader waits on its select_layout with
     * the continue choice hidden. Review starts the exercise in mode 4 and closes the loader, so a
     * second loader is started to test the report choice.
     */
    @Test
    public void completedCourseOffersReviewAndReport() {
        login();
        ApiServer.answer("/api/course/content", course("COMPLETE", page(1, text("Hello"))));
        LoadingCourseActivity loading = start(LoadingCourseActivity.class, loading(7));
        assertTrue(waitFor(() -> loading.findViewById(R.id.select_layout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, loading.findViewById(R.id.continuecourse).getVisibility());
        loading.findViewById(R.id.review).performClick();
        Intent started = org.robolectric.Shadows.shadowOf(loading).getNextStartedActivity();
        assertEquals(4, started.getIntExtra("mode", -1));
        assertTrue(loading.isFinishing());

        LoadingCourseActivity again = start(LoadingCourseActivity.class, loading(7));
        assertTrue(waitFor(() -> again.findViewById(R.id.select_layout).getVisibility() == View.VISIBLE));
        again.findViewById(R.id.check_report).performClick();
        assertEquals(ExerciseReportActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A non-zero code makes the loader show the server's msg in its message popup and stay open;
     * it is still alive right after the message appears and finishing after 1100 ms more on the
     * app clock.
     */
    @Test
    public void courseLoadFailureShowsMessageAndCloses() {
        login();
        ApiServer.answer("/api/course/content", "{\"code\":5,\"msg\":\"Course gone\"}");
        LoadingCourseActivity loading = start(LoadingCourseActivity.class, loading(7));
        assertTrue(waitFor(() -> popupTexts(loading).contains("Course gone")));
        assertTrue(!loading.isFinishing());
        run(1100);
        assertTrue(loading.isFinishing());
    }

    /**
     * With correctAnswer 2 and option index 0 tapped, the test expects answer "1" to be posted,
     * one bit per option, so 1 != 2 and isRight is false. Before the commit, next shows
     * need_commit_answer and the page stays at 1/2.
     */
    @Test
    public void choiceQuestionBlocksNextThenIsMarkedAndPosted() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY",
                page(1, choice(31, 2, "[{\"type\":\"text\",\"data\":[{\"fragments\":[{\"text\":\"No\"}]}]}]")),
                page(2, text("After")))), 0);
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("1/2"));
        assertEquals(ex.getString(R.string.need_commit_answer), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ChoiceQuestionView q = first(ex, ChoiceQuestionView.class);
        LinearLayout options = (LinearLayout) q.findViewById(R.id.choice_layout);
        options.getChildAt(0).performClick();
        q.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        ApiServer.Request r = ApiServer.last("/api/question/answer");
        assertEquals("31", r.param("questionId"));
        // type "1" marks a choice answer on /api/question/answer; the blank and blank-select tests
        // expect "2" and the spoken sentence test "3".
        assertEquals("1", r.param("type"));
        assertEquals("1", r.param("answer"));
        assertEquals("false", r.param("isRight"));
        assertEquals(ex.getString(R.string.wrong_answer), ((Button) q.findViewById(R.id.commit)).getText().toString());
        // A wrong answer with non-empty error_feedback opens FeedDialogActivity in "wrong" mode;
        // only after this commit does next move on to 2/2.
        Intent feed = org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity();
        assertEquals(FeedDialogActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("wrong", feed.getStringExtra("mode"));
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("2/2"));
    }

    /**
     * Tapping option index 1 gives bit 2, which equals correctAnswer 2, so isRight is "true", the
     * commit button reads right_answer, and, with empty correct_feedback, no feedback screen is
     * started.
     */
    @Test
    public void rightChoiceNeedsTheExactBitmask() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, choice(32, 2, "[]")))), 0);
        ChoiceQuestionView q = first(ex, ChoiceQuestionView.class);
        ((LinearLayout) q.findViewById(R.id.choice_layout)).getChildAt(1).performClick();
        q.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        assertEquals("true", ApiServer.last("/api/question/answer").param("isRight"));
        assertEquals(ex.getString(R.string.right_answer), ((Button) q.findViewById(R.id.commit)).getText().toString());
        assertEquals(null, org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity());
    }

    /**
     * Tapping a blank's content focuses it for input, and the text then goes into the screen-level
     * edittext rather than into the blank itself, so the blank must be tapped before setText.
     */
    private static void typeBlank(ExerciseActivity ex, BlankQuestionView q, int index, String value) {
        LinearLayout blanks = (LinearLayout) q.findViewById(R.id.choice_layout);
        blanks.getChildAt(index).findViewById(R.id.blank_item_content).performClick();
        ((EditText) ex.findViewById(R.id.edittext)).setText(value);
    }

    /**
     * Expects answers to be trimmed and the full-width comma (U+FF0C) to count as an ASCII comma,
     * so " a，b " matches "a,b". "c" against "C" is marked wrong, so one wrong blank makes the
     * whole answer wrong; each blank's result is posted in order as [true,false].
     */
    @Test
    public void blanksMapFullWidthMarksAndAnyWrongBlankIsWrong() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, blank(41, "a,b", "C")))), 0);
        BlankQuestionView q = first(ex, BlankQuestionView.class);
        typeBlank(ex, q, 0, " a\uff0cb ");
        typeBlank(ex, q, 1, "c");
        q.findViewById(R.id.commit).performClick();
        run(300);
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        ApiServer.Request r = ApiServer.last("/api/question/answer");
        assertEquals("41", r.param("questionId"));
        assertEquals("2", r.param("type"));
        assertEquals("false", r.param("isRight"));
        assertEquals("[true,false]", r.param("blankAnswersIsRight"));
        Intent feed = org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity();
        assertEquals("wrong", feed.getStringExtra("mode"));
        // The feedback screen receives the expected answers in blank order, so index 1 is the "C"
        // the second blank missed.
        assertEquals("C", feed.getStringArrayExtra("answers")[1]);
    }

    /**
     * Adding a note uploads a page image first and then posts to /api/notebook/add; a second tap
     * on the same button deletes the note for page 1. The preset answer 2 for question 31 shows up
     * as myAnswer in the note body.
     */
    @Test
    public void addAndRemovePageNote() throws Exception {
        login();
        ApiServer.answer("/api/file/upload/img", "{\"code\":0,\"data\":\"http://img.example/p1.png\"}");
        ApiServer.answer("/api/notebook/add", "{\"code\":0,\"data\":{\"id\":77}}");
        ApiServer.answer("/api/notebook/delete", "{\"code\":0}");
        Course c = parse(course("STUDY", page(1, choice(31, 2, "[]"))));
        Course.Answer a = new Course.Answer();
        a.questionId = 31;
        a.answer = 2;
        a.type = 1;
        c.answers = new Course.Answer[]{a};
        ExerciseActivity ex = exercise(c, 0);
        ex.findViewById(R.id.add_note).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/notebook/add") != null));
        // The regex keeps only the value after "token=" up to the next semicolon, so the check
        // holds whatever other cookies the upload request carries.
        assertEquals("tok1", ApiServer.last("/api/file/upload/img").headers.get("cookie").replaceAll(".*token=([^;]*).*", "$1"));
        org.json.JSONObject sent = new org.json.JSONObject(ApiServer.last("/api/notebook/add").body);
        assertEquals(1, sent.getLong("coursePageId"));
        assertEquals("http://img.example/p1.png", sent.getString("preview"));
        assertEquals(2, sent.getJSONArray("coursePageContent").getJSONObject(0).getInt("myAnswer"));
        // The note flag is kept per page id as a string key on the course's learn status and flips
        // to true only after the add request is answered.
        assertTrue(waitFor(() -> c.getLearnStatus().getNote("1")));
        assertTrue(popupTexts(ex).contains(ex.getString(R.string.add_note_success)));
        ex.findViewById(R.id.add_note).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/notebook/delete") != null));
        assertEquals("1", ApiServer.last("/api/notebook/delete").param("coursePageId"));
        assertTrue(waitFor(() -> !c.getLearnStatus().getNote("1")));
    }

    /**
     * Native graphics mode lets the page actually be drawn into the shared image; the write
     * permission is granted before the screen opens so saving can go ahead without a prompt.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void sharePageSignsItAndSavesImage() throws Exception {
        login();
        ApiServer.answer("/api/course/page/share/sign", "{\"code\":0,\"data\":{\"pageId\":1,\"sharerId\":42,\"sign\":\"s1\",\"timestamp\":99}}");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, text("Hello")))), 0);
        ex.findViewById(R.id.image_share).performClick();
        // The share popup is shown only after the signing request for page 1 returns, so the
        // save_image button is waited for in any window.
        assertTrue(waitFor(() -> ApiServer.last("/api/course/page/share/sign") != null));
        assertEquals("1", ApiServer.last("/api/course/page/share/sign").param("pageId"));
        assertTrue(waitFor(() -> windowView(R.id.save_image) != null));
        windowView(R.id.save_image).performClick();
        assertTrue(waitFor(() -> "已生成图片并保存到相册".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // Success is checked on disk as well as by the toast: the public DCIM directory must then
        // hold at least one entry, and its first listed entry must end in .png.
        String[] saved = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).list();
        assertTrue(saved != null && saved.length > 0 && saved[0].endsWith(".png"));
    }

    /**
     * Tipping is followed to the point where payment would start. The amount already tipped, 150,
     * is expected as 1.5, so the test treats fees as hundredths. The first attempt, with the
     * layout_weichat option chosen, stops at a client-not-installed message and never fetches pay
     * info.
     */
    @Test
    public void tipTheTeacherStopsAtThePayParameters() throws Exception {
        login();
        ApiServer.answer("/api/course/reward/mine", "{\"code\":0,\"data\":{\"reward\":150}}");
        ApiServer.answer("/api/student/order/reward/union", "{\"code\":0,\"data\":{\"name\":\"Course Seven\",\"teacherName\":\"Teacher Li\",\"configs\":[100,200,500,800,1000]}}");
        ApiServer.answer("/api/student/order", "{\"code\":0,\"data\":{\"orderId\":88,\"totalFee\":500,\"title\":\"t\",\"type\":4}}");
        ApiServer.answer("/api/pay/getPayInfo", "{\"code\":0,\"data\":{\"data\":\"c2VjcmV0\"}}");
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, text("Hello")))), 0);
        assertTrue(waitFor(() -> texts(ex).contains("已赞赏1.5")));
        ex.findViewById(R.id.reward).performClick();
        Activity pay = next(ex);
        // The pay screen gets the course id 7 and rewardType 4, and passes them on as id and type
        // to /api/student/order/reward/union.
        assertEquals(7, pay.getIntent().getLongExtra("id", -1));
        assertEquals(4, pay.getIntent().getIntExtra("rewardType", -1));
        assertTrue(waitFor(() -> texts(pay).contains("Teacher Li")));
        ApiServer.Request order = ApiServer.last("/api/student/order/reward/union");
        assertEquals("7", order.param("id"));
        assertEquals("4", order.param("type"));
        pay.findViewById(R.id.layout_weichat).performClick();
        pay.findViewById(R.id.pay).performClick();
        assertTrue(waitFor(() -> popupTexts((com.welrovex.jdxk.activity.base.BaseActivity) pay).contains("微信客户端未安装")));
        assertEquals(null, ApiServer.last("/api/pay/getPayInfo"));
        // A fresh pay screen is started from the same intent, so the second attempt does not
        // inherit state from the first.
        Activity pay2 = start(pay.getClass(), pay.getIntent());
        assertTrue(waitFor(() -> texts(pay2).contains("Teacher Li")));
        // reward_amount3 is the third tip button; with configs [100,200,500,800,1000] it selects
        // 500, which is then posted as the order's reward.
        pay2.findViewById(R.id.reward_amount3).performClick();
        pay2.findViewById(R.id.layout_ali).performClick();
        pay2.findViewById(R.id.pay).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/pay/getPayInfo") != null));
        assertEquals("500", ApiServer.last("/api/student/order").param("reward"));
        // The second payment option (layout_ali) is expected as payType 2, and the order id 88
        // from the order response is passed on unchanged to the pay-info request.
        assertEquals("2", ApiServer.last("/api/pay/getPayInfo").param("payType"));
        assertEquals("88", ApiServer.last("/api/pay/getPayInfo").param("orderId"));
        run(300);
        // PayingActivity must receive no json extra, payType 2 and orderId "88" as a string, and
        // it closes itself under the test.
        Activity paying = next(pay2);
        assertEquals(com.welrovex.jdxk.activity.pay.PayingActivity.class, paying.getClass());
        assertEquals(null, paying.getIntent().getStringExtra("json"));
        assertEquals(2, paying.getIntent().getIntExtra("payType", -1));
        assertEquals("88", paying.getIntent().getStringExtra("orderId"));
        assertTrue(waitFor(paying::isFinishing));
    }

    /**
     * A mirror response with the server's this_time and a page order as a comma list of page ids,
     * kept apart from the page bodies; course id 7 is fixed.
     */
    private static String mirror(long thisTime, String order, String... pages) {
        return "{\"code\":0,\"data\":{\"this_time\":" + thisTime + ",\"course\":{\"id\":7,\"name\":\"Course Seven\",\"pages\":["
                + order + "],\"coursePages\":[" + String.join(",", pages) + "]}}}";
    }

    /**
     * The scanned QR result leads to a /api/course/mirror request for course 7 and a
     * MirrorActivity whose time extra is this_time 1000. The order "2,1" puts page 2 first, which
     * is why "Second" is showing.
     */
    @Test
    public void previewCourseByQrCodeAndRefresh() {
        login();
        ApiServer.answer("/api/course/mirror", mirror(1000, "2,1", page(1, text("First")), page(2, text("Second"))));
        com.welrovex.jdxk.activity.QCodeCaptureActivity qc = start(com.welrovex.jdxk.activity.QCodeCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.welrovex.jdxk.activity.QCodeCaptureActivity.class));
        qc.a(new com.google.zxing.Result("http://touch.app.example/mirror?type=1&course_id=7", null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        assertTrue(waitFor(() -> org.robolectric.Shadows.shadowOf(qc).peekNextStartedActivity() != null));
        assertEquals("7", ApiServer.last("/api/course/mirror").param("id"));
        Activity m = next(qc);
        assertEquals(com.welrovex.jdxk.activity.learn.MirrorActivity.class, m.getClass());
        assertEquals(1000, m.getIntent().getLongExtra("time", -1));
        assertTrue(texts(m).toString(), texts(m).contains("Second"));
        // The refreshed answer lists order "2,1,3" but carries only page 3, so the pager must keep
        // the pages it had and add the new one, reaching a count of 3.
        ApiServer.answer("/api/course/mirror", mirror(2000, "2,1,3", page(3, text("Third"))));
        m.findViewById(R.id.refresh).performClick();
        assertTrue(waitFor(() -> ((com.welrovex.jdxk.compoent.ExercisePagerView) m.findViewById(R.id.pager_exercise)).getPageCount() == 3));
        // The refresh sends the time of the previous response as lastTime, 1000, and the screen is
        // still on "Second" afterwards.
        assertEquals("1000", ApiServer.last("/api/course/mirror").param("lastTime"));
        assertTrue(texts(m).contains("Second"));
    }

    /**
     * Each #...# span in the question text is one blank, here cat then dog. Tapping the dog chip
     * and then the cat chip fills the blanks in tap order, so ["dog","cat"] is posted and both
     * blanks are wrong.
     */
    @Test
    public void blankSelectPlacesWordsAndMarksEachBlank() throws Exception {
        login();
        String bs = item("blank_select_question", "\"id\":51,\"show_answers\":[{\"answer\":\"cat\"},{\"answer\":\"dog\"}],"
                + "\"question\":{\"text\":\"The #cat# saw the #dog#.\",\"appFontSize\":22}");
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, bs))), 0);
        com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView chips = first(ex, com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView.class);
        com.welrovex.jdxk.compoent.compoentview.BlankSelectView q = first(ex, com.welrovex.jdxk.compoent.compoentview.BlankSelectView.class);
        chips.getChildAt(1).performClick();
        // run(1000) after each chip tap lets the app clock run before the next tap and before the
        // commit.
        run(1000);
        chips.getChildAt(0).performClick();
        run(1000);
        q.findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        ApiServer.Request r = ApiServer.last("/api/question/answer");
        assertEquals("51", r.param("questionId"));
        assertEquals("2", r.param("type"));
        assertEquals("false", r.param("isRight"));
        assertEquals("[\"dog\",\"cat\"]", r.param("blankAnswers"));
        assertEquals("[false,false]", r.param("blankAnswersIsRight"));
        assertEquals(ex.getString(R.string.wrong_answer), ((Button) q.findViewById(R.id.commit)).getText().toString());
        // A blank-select question has its own feedback screen, BlankSelectFeedActivity, rather
        // than FeedDialogActivity.
        Intent feed = org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity();
        assertEquals(com.welrovex.jdxk.activity.questionfeed.BlankSelectFeedActivity.class.getName(), feed.getComponent().getClassName());
    }

    /**
     * Finds, anywhere under root, the ChoiceQuestionView2 whose question id matches and returns
     * its option at index; the match goes by id rather than position because group parts may sit
     * in any order in the view tree.
     */
    private static View option(View root, long questionId, int index) {
        for (com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView2 q : find(root, com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView2.class)) {
            if (q.getQuestion().getQuestionId() == questionId) {
                return ((LinearLayout) q.findViewById(R.id.choice_layout)).getChildAt(index);
            }
        }
        throw new AssertionError("no question " + questionId);
    }

    /**
     * A group of two choice parts; the page cannot be left at 1/2 before the group is done. Part
     * 62 gets option 1 (bit 2, right) and part 63 gets option 0 (bit 1, wrong), so the group
     * answer of type 5 is stored as not right.
     */
    @Test
    public void questionGroupRunsItsPartsAndRecordsTheGroupAnswer() throws Exception {
        login();
        String group = item("question_group", "\"id\":61,\"title\":\"Quiz\",\"random\":false,"
                + "\"data\":[{\"fragments\":[{\"text\":\"Intro\"}]}],\"components\":["
                + "{\"items\":[" + choice(62, 2, "[]") + "]},{\"items\":[" + choice(63, 2, "[]") + "]}]");
        Course c = parse(course("STUDY", page(1, group), page(2, text("After"))));
        ExerciseActivity ex = exercise(c, 0);
        com.welrovex.jdxk.compoent.compoentview.QuestionGroupView card = first(ex, com.welrovex.jdxk.compoent.compoentview.QuestionGroupView.class);
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("1/2"));
        // The group runs in a popup opened from the card's 开始答题 label, so the card's texts are
        // searched for that label instead of a view id.
        find(card, TextView.class).stream().filter(t -> "开始答题".contentEquals(t.getText())).findFirst().get().performClick();
        run(500);
        // The popup is found through its choice_layout, and its root view is then used as the
        // search root for both parts.
        assertTrue(waitFor(() -> windowView(R.id.choice_layout) != null));
        View popupRoot = windowView(R.id.choice_layout).getRootView();
        option(popupRoot, 62, 1).performClick();
        // Only a shown "1/2" counts, because the card behind the popup may hold the same text
        // hidden.
        assertTrue(find(popupRoot, TextView.class).stream().anyMatch(t -> t.isShown() && "1/2".contentEquals(t.getText())));
        find(popupRoot, TextView.class).stream().filter(t -> "下一题".contentEquals(t.getText())).findFirst().get().performClick();
        run(1000);
        option(popupRoot, 63, 0).performClick();
        find(popupRoot, TextView.class).stream().filter(t -> "提交".contentEquals(t.getText())).findFirst().get().performClick();
        run(500);
        Course.Answer groupAnswer = c.getLearnStatus().getAnswer("61");
        assertEquals(5, groupAnswer.type);
        assertEquals(false, groupAnswer.isRight);
        // Each part's own answer is kept apart from the group answer and read with
        // getQuestionGroupAnwer by the part's id.
        assertEquals(true, c.getLearnStatus().getQuestionGroupAnwer("62").isRight);
        assertEquals(false, c.getLearnStatus().getQuestionGroupAnwer("63").isRight);
        // After the group is submitted, the card offers 再次练习 and 查看报告, and next can then leave the
        // page.
        assertTrue(texts(ex).containsAll(java.util.Arrays.asList("再次练习", "查看报告")));
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("2/2"));
    }

    /**
     * First TextView under root whose text equals the given label; get() fails the test when no
     * such label exists.
     */
    private static View button(View root, String text) {
        return find(root, TextView.class).stream().filter(t -> text.contentEquals(t.getText())).findFirst().get();
    }

    /** Starts the study screen on the course and the group on its page; returns the group's popup. */
    private static View openBlankSelectGroup(Course c) {
        // Also used for a group of choice parts; the popup is located by the commit button that
        // its first part holds.
        ExerciseActivity ex = exercise(c, 0);
        button(first(ex, com.welrovex.jdxk.compoent.compoentview.QuestionGroupView.class), "开始答题").performClick();
        run(500);
        return windowView(R.id.commit).getRootView();
    }

    /** A course whose page holds a group of one blank-select part (question 64), limited to the given seconds. */
    private static Course blankSelectGroup(int duration) throws Exception {
        // The page holds question group 61 with one blank-select part 64 whose sentence has a
        // single blank for "cat"; duration is set on the group's component.
        return parse(course("STUDY", page(1, item("question_group", "\"id\":61,\"title\":\"Quiz\",\"random\":false,\"data\":[],"
                + "\"components\":[{\"duration\":" + duration + ",\"items\":[" + item("blank_select_question", "\"id\":64,"
                + "\"show_answers\":[{\"answer\":\"cat\"},{\"answer\":\"dog\"}],\"question\":{\"text\":\"The #cat# sat.\"}") + "]}]"))));
    }

    /**
     * The cat chip fills the only blank, the part's own commit records it, and the group's 提交 then
     * scores part 64 right and so group 61 right too.
     */
    @Test
    public void questionGroupKeepsARightBlankSelectOnSubmit() throws Exception {
        login();
        Course c = blankSelectGroup(0);
        View popup = openBlankSelectGroup(c);
        find(popup, com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView.class).get(0).getChildAt(0).performClick();
        run(1000);
        popup.findViewById(R.id.commit).performClick();
        button(popup, "提交").performClick();
        run(300);
        assertEquals(true, c.getLearnStatus().getQuestionGroupAnwer("64").isRight);
        assertEquals(true, c.getLearnStatus().getAnswer("61").isRight);
    }

    /**
     * A 2-second part left untouched while 3000 ms pass is scored wrong when the group is
     * submitted, and the group with it.
     */
    @Test
    public void questionGroupScoresAnUntouchedBlankSelectWrongWhenTimeRunsOut() throws Exception {
        login();
        Course c = blankSelectGroup(2);
        View popup = openBlankSelectGroup(c);
        run(3000);
        button(popup, "提交").performClick();
        run(300);
        assertEquals(false, c.getLearnStatus().getQuestionGroupAnwer("64").isRight);
        assertEquals(false, c.getLearnStatus().getAnswer("61").isRight);
    }

    /**
     * Options 0 and 1 are chosen but the part's own commit is never pressed; on the group submit
     * the chosen options still count as answer 3 (1|2), equal to correctAnswer 3, so the group is
     * right.
     */
    @Test
    public void questionGroupScoresTheChosenOptionsOfAPartLeftUncommitted() throws Exception {
        login();
        Course c = parse(course("STUDY", page(1, item("question_group", "\"id\":61,\"title\":\"Quiz\",\"random\":false,\"data\":[],"
                + "\"components\":[{\"duration\":0,\"items\":[" + item("question", "\"id\":65,\"question\":\"Pick A and B\","
                + "\"options\":[\"A\",\"B\",\"C\"],\"correct_answer\":[0,1],\"correctAnswer\":3,\"tip\":[],"
                + "\"correct_feedback\":[],\"error_feedback\":[]") + "]}]"))));
        View popup = openBlankSelectGroup(c);
        option(popup, 65, 0).performClick();
        option(popup, 65, 1).performClick();
        // Both the part's commit button and the group's submit can carry the label 提交, so
        // R.id.commit is excluded to press the group's submit.
        find(popup, TextView.class).stream().filter(t -> "提交".contentEquals(t.getText()) && t.getId() != R.id.commit).findFirst().get().performClick();
        run(300);
        assertEquals(3, c.getLearnStatus().getQuestionGroupAnwer("65").answer);
        assertEquals(true, c.getLearnStatus().getAnswer("61").isRight);
    }

    /**
     * A group part whose type the app does not know makes the popup show its update layout instead
     * of a question.
     */
    @Test
    public void questionGroupPartOfAnUnknownKindAsksForAnUpdate() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, item("question_group", "\"id\":61,\"title\":\"Quiz\",\"random\":false,"
                + "\"data\":[],\"components\":[{\"items\":[" + item("hologram", "\"id\":66") + "]}]")))), 0);
        button(first(ex, com.welrovex.jdxk.compoent.compoentview.QuestionGroupView.class), "开始答题").performClick();
        run(500);
        // The popup is found by the update id, and the test then checks that a LinearLayout with
        // that id is actually shown.
        View popup = windowView(R.id.update).getRootView();
        assertTrue(find(popup, LinearLayout.class).stream().anyMatch(v -> v.getId() == R.id.update && v.isShown()));
    }

    /**
     * The voice item's file is served by the stub and must be downloaded before it plays. The
     * played file's bytes are compared with what was served, which shows playback uses the
     * downloaded copy.
     */
    @Test
    public void pageAudioDownloadsAndPlaysAndImageOpensLarge() throws Exception {
        login();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApiServer.answer("/media/a1.mp3", "ID3-audio-bytes");
        String voice = item("voice", "\"url\":\"" + ApiServer.url() + "/media/a1.mp3\",\"description\":\"Listen\",\"duration\":5");
        String image = item("image", "\"preview_url\":\"http://img.example/s.png\",\"img_url\":\"http://img.example/b.png\",\"\":{\"width\":100,\"height\":50}");
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, voice, image), page(2, text("After")))), 0);
        com.welrovex.jdxk.compoent.compoentview.MediaCompoentView audio = first(ex, com.welrovex.jdxk.compoent.compoentview.MediaCompoentView.class);
        // Waits until the private cached flag of the audio view is set; localPath is read only
        // after that, when the download is done.
        assertTrue(waitFor(() -> AfterCourseTest.<Boolean>field(audio, "cached")));
        assertNotNull(ApiServer.last("/media/a1.mp3"));
        String local = AfterCourseTest.field(audio, "localPath");
        // Robolectric's ShadowMediaPlayer needs media info registered for a data source before it
        // can prepare it; 5000 ms matches the item's 5 s duration.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(local),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        audio.findViewById(R.id.voice_btn).performClick();
        assertTrue(waitFor(() -> com.welrovex.jdxk.compoent.MediaManager.getInstance().isPlaying()));
        java.io.File played = new java.io.File(com.welrovex.jdxk.compoent.MediaManager.getInstance().getPlayingUrl());
        assertEquals("ID3-audio-bytes", new String(java.nio.file.Files.readAllBytes(played.toPath()), "UTF-8"));
        // A long press on the image opens BigImageActivity, with img_url as url and preview_url as
        // preUrl.
        first(ex, com.welrovex.jdxk.compoent.compoentview.PhotoItemView.class).performLongClick();
        Intent big = org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity();
        assertEquals(com.welrovex.jdxk.activity.photo.BigImageActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("http://img.example/b.png", big.getStringExtra("url"));
        assertEquals("http://img.example/s.png", big.getStringExtra("preUrl"));
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("2/2"));
        // Moving to the next page stops playback in the MediaManager singleton.
        assertTrue(!com.welrovex.jdxk.compoent.MediaManager.getInstance().isPlaying());
    }

    /**
     * Recording permission is granted up front; tapping start shows the recording layout, and
     * finishing the recording leads to a scored answer of type 3 with an uploaded audio url. The
     * score 90 is expected both in the post and on screen as "90分".
     */
    @Test
    public void spokenSentenceIsScoredUploadedAndPosted() throws Exception {
        login();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        ApiServer.answer("/media/demo.mp3", "ID3-demo");
        ApiServer.answer("/api/file/upload/audio/token", "{\"code\":0,\"data\":{\"token\":\"up1\"}}");
        String speech = item("voice_review", "\"text\":\"Good morning\",\"url\":\"" + ApiServer.url() + "/media/demo.mp3\",\"\":81");
        Course c = parse(course("STUDY", page(1, speech)));
        ExerciseActivity ex = exercise(c, 0);
        com.welrovex.jdxk.compoent.compoentview.SpeechAssessmentView sv = first(ex, com.welrovex.jdxk.compoent.compoentview.SpeechAssessmentView.class);
        sv.findViewById(R.id.start_record_layout).performClick();
        assertEquals(View.VISIBLE, sv.findViewById(R.id.recording_layout).getVisibility());
        run(300);
        sv.findViewById(R.id.finish_record).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        ApiServer.Request r = ApiServer.last("/api/question/answer");
        assertEquals("81", r.param("questionId"));
        assertEquals("3", r.param("type"));
        // The score is parsed as a double and truncated, so a posted "90.0" and "90" both pass.
        assertEquals(90, (int) Double.parseDouble(r.param("score")));
        assertTrue(r.param("url"), r.param("url").startsWith("http://audio.media-cdn.example/"));
        assertNotNull(ApiServer.last("/api/file/upload/audio/token"));
        assertEquals("90分", ((TextView) sv.findViewById(R.id.score)).getText().toString());
        assertEquals(3, c.getLearnStatus().getAnswer("81").type);
        // The answer is recorded on the course's learn status under "81", and the finish layout is
        // shown.
        assertEquals(View.VISIBLE, sv.findViewById(R.id.finish_layout).getVisibility());
    }

    /**
     * Returns the active match tile showing the given content; a tile that is no longer active is
     * skipped, so after a pair is matched the same word cannot be picked again.
     */
    private static View tile(View root, String content) {
        for (com.welrovex.jdxk.compoent.widget.QuestionLinkItemView t : find(root, com.welrovex.jdxk.compoent.widget.QuestionLinkItemView.class)) {
            if (content.equals(t.getContent()) && t.isActive()) {
                return t;
            }
        }
        throw new AssertionError("no tile " + content);
    }

    /**
     * Opening the race page fetches the ranking at once; duration 12500 ms is shown as 12.5
     * seconds. A wrong pair (cat with gou) shows the 3-second penalty from extra 3000, and the
     * posted duration must include at least that 3000.
     */
    @Test
    public void wordMatchingRaceWithPenaltyAndRanking() throws Exception {
        login();
        ApiServer.answer("/api/question/answer/linkQuestion", "{\"code\":0,\"data\":{\"mine\":{\"nick\":\"Ann\",\"rank\":3,\"duration\":12500},"
                + "\"best\":{\"nick\":\"Bo\",\"rank\":1,\"duration\":8000},\"list\":[{\"nick\":\"Bo\",\"rank\":1,\"duration\":8000}]}}");
        String link = item("link_question", "\"\":71,\"title\":\"Match\",\"random\":false,\"extra\":3000,"
                + "\"data\":[{\"fragments\":[{\"text\":\"Pairs\"}]}],\"words\":[[{\"key\":\"cat\",\"value\":\"mao\"},{\"key\":\"dog\",\"value\":\"gou\"}]]");
        Course c = parse(course("STUDY", page(1, link)));
        ExerciseActivity ex = exercise(c, 0);
        assertTrue(waitFor(() -> texts(ex).contains("我的排名: 第3名 12.5秒")));
        org.json.JSONObject first = new org.json.JSONObject(ApiServer.last("/api/question/answer/linkQuestion").body);
        assertEquals(71, first.getLong("questionId"));
        assertEquals(7, first.getLong("courseId"));
        com.welrovex.jdxk.compoent.compoentview.CheckpointPageView card = first(ex, com.welrovex.jdxk.compoent.compoentview.CheckpointPageView.class);
        find(card, TextView.class).stream().filter(t -> "开始答题".contentEquals(t.getText())).findFirst().get().performClick();
        run(300);
        assertTrue(waitFor(() -> windowView(R.id.image_close) != null));
        View popup = windowView(R.id.image_close).getRootView();
        tile(popup, "cat").performClick();
        tile(popup, "gou").performClick();
        run(100);
        assertTrue(find(popup, TextView.class).stream().anyMatch(t -> t.isShown() && "+3秒 答错惩罚".contentEquals(t.getText())));
        // The right pairs follow: mao with cat, then dog with gou, which completes the only word
        // group.
        tile(popup, "mao").performClick();
        tile(popup, "cat").performClick();
        tile(popup, "dog").performClick();
        tile(popup, "gou").performClick();
        // The recorder is cleared and a new ranking is served, so last() after this can only be
        // the submission made when the race ends, and the popup must show rank 2 from it.
        ApiServer.reset();
        ApiServer.answer("/api/question/answer/linkQuestion", "{\"code\":0,\"data\":{\"mine\":{\"nick\":\"Ann\",\"rank\":2,\"duration\":9000},"
                + "\"best\":{\"nick\":\"Bo\",\"rank\":1,\"duration\":8000},\"list\":[]}}");
        run(500);
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer/linkQuestion") != null));
        org.json.JSONObject sent = new org.json.JSONObject(ApiServer.last("/api/question/answer/linkQuestion").body);
        assertTrue(sent.getLong("duration") >= 3000);
        assertTrue(waitFor(() -> find(popup, TextView.class).stream().anyMatch(t -> "排名: 2".contentEquals(t.getText()))));
        // Closing the race popup leaves an answer stored under "71", and the card then offers 再次冲榜
        // and 查看榜单.
        windowView(R.id.image_close).performClick();
        run(100);
        assertNotNull(c.getLearnStatus().getAnswer("71"));
        assertTrue(texts(ex).containsAll(java.util.Arrays.asList("再次冲榜", "查看榜单")));
    }

    /**
     * A preset answer for question 71 makes the card treat the race as already run, so its 查看榜单
     * label opens the ranking popup directly with the served answer.
     */
    private static View openLinkRanking(String answer) throws Exception {
        login();
        ApiServer.answer("/api/question/answer/linkQuestion", answer);
        String link = item("link_question", "\"\":71,\"title\":\"Match\",\"random\":false,\"extra\":3000,"
                + "\"data\":[{\"fragments\":[{\"text\":\"Pairs\"}]}],\"words\":[[{\"key\":\"cat\",\"value\":\"mao\"},{\"key\":\"dog\",\"value\":\"gou\"}]]");
        Course c = parse(course("STUDY", page(1, link)));
        Course.Answer a = new Course.Answer();
        a.questionId = 71;
        c.answers = new Course.Answer[]{a};
        ExerciseActivity ex = exercise(c, 0);
        button(first(ex, com.welrovex.jdxk.compoent.compoentview.CheckpointPageView.class), "查看榜单").performClick();
        run(500);
        return windowView(R.id.image_close).getRootView();
    }

    /**
     * Durations are shown to the hundredth of a second: 12050 ms reads as "12.05''", so the zero
     * in the tenths place is kept.
     */
    @Test
    public void linkRankingShowsHundredthsOfASecond() throws Exception {
        View popup = openLinkRanking("{\"code\":0,\"data\":{\"mine\":{\"nick\":\"Ann\",\"rank\":2,\"duration\":12050},"
                + "\"best\":{\"nick\":\"Bo\",\"rank\":1,\"duration\":8000},\"list\":[{\"nick\":\"Ann\",\"rank\":2,\"duration\":12050}]}}");
        assertTrue(runUntil(() -> find(popup, TextView.class).stream().anyMatch(t -> "12.05''".contentEquals(t.getText()))));
    }

    /**
     * An answer with code 0 but no data makes the ranking popup show frame_error.
     */
    @Test
    public void linkRankingWithoutDataShowsTheError() throws Exception {
        View popup = openLinkRanking("{\"code\":0}");
        assertEquals(View.VISIBLE, popup.findViewById(R.id.frame_error).getVisibility());
    }

    /**
     * Each line's audio is registered as one second long so playback can end; run(3200) lets the
     * set play and record. The report first shows the local score 90 with a submit button; after
     * submitting, it shows the server's 88 and the ranking button.
     */
    @Test
    public void spokenPracticeSetScoresLocallyThenSubmitsForRanking() throws Exception {
        login();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        String lineUrl = ApiServer.url() + "/media/line1.mp3";
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(lineUrl),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ApiServer.answer("/api/file/upload/audio/token", "{\"code\":0,\"data\":{\"token\":\"up1\"}}");
        ApiServer.answer("/api/question/answer/voiceTestGroup", "{\"code\":0,\"data\":{\"questionId\":91,\"courseId\":7,"
                + "\"mine\":{\"score\":88,\"rank\":2,\"voices\":[{\"url\":\"http://media.example/k1\",\"score\":88,\"result\":\"<read_chapter total_score='4.4'><sentence content='Good morning' total_score='4.4'>"
                + "<word content='good' total_score='4.4'/><word content='morning' total_score='4.4'/></sentence></read_chapter>\"}]},\"list\":[{\"score\":95,\"rank\":1},{\"score\":88,\"rank\":2}]}}");
        String set = item("voice_test_group_question", "\"\":91,\"title\":\"Say it\",\"data\":[{\"fragments\":[{\"text\":\"Repeat\"}]}],"
                + "\"voices\":[{\"text\":\"Good morning\",\"url\":\"" + lineUrl + "\",\"duration\":1}]");
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, set))), 0);
        com.welrovex.jdxk.compoent.compoentview.CheckpointItemView card = first(ex, com.welrovex.jdxk.compoent.compoentview.CheckpointItemView.class);
        find(card, TextView.class).stream().filter(t -> "开始".contentEquals(t.getText())).findFirst().get().performClick();
        run(3200);
        assertTrue(waitFor(() -> windowView(R.id.tv_report_score) != null));
        TextView score = (TextView) windowView(R.id.tv_report_score);
        // runUntil gives the local scoring up to 15 s of app time before the score line must read
        // 90.
        assertTrue(runUntil(() -> "综合评分：90".contentEquals(score.getText())));
        TextView review = (TextView) windowView(R.id.text_review);
        assertEquals("提交录音", review.getText().toString());
        review.performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer/voiceTestGroup") != null));
        org.json.JSONObject sent = new org.json.JSONObject(ApiServer.last("/api/question/answer/voiceTestGroup").body);
        assertEquals(91, sent.getLong("questionId"));
        assertEquals(7, sent.getLong("courseId"));
        // The post carries one voice per line of the set, each with its uploaded url and the local
        // score 90, not the server's later 88.
        assertEquals(1, sent.getJSONArray("voices").length());
        assertTrue(sent.getJSONArray("voices").getJSONObject(0).getString("url").startsWith("http://media.example/"));
        assertEquals(90, sent.getJSONArray("voices").getJSONObject(0).getInt("score"));
        assertTrue(waitFor(() -> "综合评分：88".contentEquals(score.getText())));
        assertEquals("查看排行榜", review.getText().toString());
    }

    /**
     * The preset answer of type 3 for question 92 makes the card offer its report at once. The
     * served line has an empty result, so the line text is shown without any colour spans.
     */
    @Test
    public void spokenReportShowsALineWithAnEmptyResultUnmarked() throws Exception {
        login();
        ApiServer.answer("/api/question/answer/voiceTestGroup", "{\"code\":0,\"data\":{\"questionId\":92,\"courseId\":7,"
                + "\"mine\":{\"score\":0,\"rank\":3,\"voices\":[{\"url\":\"http://media.example/k2\",\"score\":0,\"result\":\"\"}]},\"list\":[]}}");
        String set = item("voice_test_group_question", "\"\":92,\"title\":\"Say it\",\"data\":[{\"fragments\":[{\"text\":\"Repeat\"}]}],"
                + "\"voices\":[{\"text\":\"Good night\",\"url\":\"" + ApiServer.url() + "/media/line2.mp3\",\"duration\":1}]");
        Course c = parse(course("STUDY", page(1, set)));
        Course.Answer a = new Course.Answer();
        a.questionId = 92;
        a.type = 3;
        c.answers = new Course.Answer[]{a};
        ExerciseActivity ex = exercise(c, 0);
        com.welrovex.jdxk.compoent.compoentview.CheckpointItemView card = first(ex, com.welrovex.jdxk.compoent.compoentview.CheckpointItemView.class);
        button(card, "查看报告").performClick();
        assertTrue(waitFor(() -> windowView(R.id.tv_content) != null));
        assertEquals(92, new org.json.JSONObject(ApiServer.last("/api/question/answer/voiceTestGroup").body).getLong("questionId"));
        assertEquals("评分：0", ((TextView) windowView(R.id.tv_score)).getText().toString());
        TextView line = (TextView) windowView(R.id.tv_content);
        assertEquals("Good night", line.getText().toString());
        assertEquals(0, ((android.text.Spanned) line.getText()).getSpans(0, line.length(), android.text.style.ForegroundColorSpan.class).length);
    }

    /**
     * A timed page whose lastTime is "0" starts with its timeout layout shown, and next leaves it
     * without any answer being posted.
     */
    @Test
    public void timedOutPageNeedsNoAnswerToGoOn() throws Exception {
        login();
        String timedOut = "{\"id\":1,\"name\":\"P1\",\"items\":[" + choice(33, 2, "[]") + "],"
                + "\"attr\":{\"version\":1,\"timeLimit\":10,\"lastTime\":\"0\"}}";
        ExerciseActivity ex = exercise(parse(course("STUDY", timedOut, page(2, text("After")))), 0);
        com.welrovex.jdxk.compoent.compoentview.CompoentLayout layout = first(ex, com.welrovex.jdxk.compoent.compoentview.CompoentLayout.class);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.layout_timeout).getVisibility());
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("2/2"));
        assertEquals(null, ApiServer.last("/api/question/answer"));
    }

    /**
     * A 2-second page with the app clock run on by 5000 ms counts lastTime down to 0 and moves on
     * to 2/2 by itself, still without posting an answer.
     */
    @Test
    public void timedPageCountsDownAndEnds() throws Exception {
        login();
        String timed = "{\"id\":1,\"name\":\"P1\",\"items\":[" + choice(35, 2, "[]") + "],\"attr\":{\"version\":1,\"timeLimit\":2}}";
        Course c = parse(course("STUDY", timed, page(2, text("After"))));
        ExerciseActivity ex = exercise(c, 0);
        run(5000);
        // getLastTime(0) is read with 0 as its argument, and the remaining time is compared
        // exactly against 0.
        assertEquals(0f, c.coursePages[0].attr.getLastTime(0), 0f);
        assertTrue(texts(ex).contains("2/2"));
        assertEquals(null, ApiServer.last("/api/question/answer"));
    }

    /**
     * Commit stays unclickable while a blank holds only spaces, so whitespace counts as empty;
     * once both blanks hold "a" and "b" the answer is posted as right.
     */
    @Test
    public void blankCommitWaitsForEveryBlank() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, blank(42, "a", "b")))), 0);
        BlankQuestionView q = first(ex, BlankQuestionView.class);
        typeBlank(ex, q, 0, "a");
        typeBlank(ex, q, 1, "   ");
        assertTrue(!q.findViewById(R.id.commit).isClickable());
        typeBlank(ex, q, 1, "b");
        assertTrue(q.findViewById(R.id.commit).isClickable());
        q.findViewById(R.id.commit).performClick();
        run(300);
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        assertEquals("true", ApiServer.last("/api/question/answer").param("isRight"));
    }

    /**
     * Two commit taps in a row must produce one /api/question/answer post and one started feedback
     * activity; the second getNextStartedActivity returning null shows no second screen was
     * queued.
     */
    @Test
    public void blankCommitTappedTwicePostsAndOpensFeedbackOnce() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, blank(43, "a")))), 0);
        BlankQuestionView q = first(ex, BlankQuestionView.class);
        typeBlank(ex, q, 0, "b");
        q.findViewById(R.id.commit).performClick();
        q.findViewById(R.id.commit).performClick();
        run(300);
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        // Extra app time after the first post lets any duplicate request arrive before the
        // requests are counted.
        run(500);
        assertEquals(1, ApiServer.requests().stream().filter(r -> r.path.equals("/api/question/answer")).count());
        assertNotNull(org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity());
        assertEquals(null, org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity());
    }

    /**
     * A restored answer with two entries for a three-blank question is shown as wrong on open, so
     * a missing blank counts as a wrong one.
     */
    @Test
    public void restoredBlankAnswerMissingABlankIsWrong() throws Exception {
        login();
        Course c = parse(course("STUDY", page(1, item("blank_question", "\"id\":44,\"answers\":[\"a\",\"b\",\"c\"],"
                + "\"tip\":[],\"correct_feedback\":[],\"error_feedback\":[],\"shape\":\"double\""))));
        Course.Answer a = new Course.Answer();
        a.questionId = 44;
        a.type = 2;
        a.blankAnswers = "[\"a\",\"b\"]";
        c.answers = new Course.Answer[]{a};
        ExerciseActivity ex = exercise(c, 0);
        BlankQuestionView q = first(ex, BlankQuestionView.class);
        assertEquals(ex.getString(R.string.wrong_answer), ((Button) q.findViewById(R.id.commit)).getText().toString());
    }

    /**
     * The course info button loads /api/course/catalog for course 7 into a popup; tapping the
     * album row opens AlbumActivity with the album id 3 from the catalog.
     */
    @Test
    public void moreShowsTheCatalogAndOpensTheAlbum() throws Exception {
        login();
        ApiServer.answer("/api/course/catalog", "{\"code\":0,\"data\":{\"pubCourse\":{\"name\":\"Course Seven\"},"
                + "\"pubAlbum\":{\"id\":3,\"name\":\"Album Three\"},\"teacher\":{\"id\":9,\"name\":\"Teacher Li\"}}}");
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, text("Hello")))), 0);
        ex.findViewById(R.id.image_course_info).performClick();
        assertTrue(waitFor(() -> windowView(R.id.info_album_name) != null
                && "Album Three".contentEquals(((TextView) windowView(R.id.info_album_name)).getText())));
        assertEquals("7", ApiServer.last("/api/course/catalog").param("courseId"));
        assertEquals("Teacher Li", ((TextView) windowView(R.id.info_author_name)).getText().toString());
        windowView(R.id.layout_album_layout).performClick();
        Intent album = org.robolectric.Shadows.shadowOf(ex).getNextStartedActivity();
        assertEquals(com.welrovex.jdxk.activity.course.AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(3, album.getLongExtra("albumId", -1));
    }

    /**
     * Back does not leave at once; only the confirm button finishes the screen. The exit is then
     * reported with course 7, the current page 1 and the uid 42 stored by login().
     */
    @Test
    public void leavingAfterConfirmReportsTheExit() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, text("Hello")))), 0);
        run(300);
        ex.onBackPressed();
        assertTrue(waitFor(() -> windowView(R.id.sure) != null));
        assertTrue(!ex.isFinishing());
        windowView(R.id.sure).performClick();
        assertTrue(ex.isFinishing());
        assertTrue(waitFor(() -> ApiServer.last("/action/courseExit") != null));
        ApiServer.Request r = ApiServer.last("/action/courseExit");
        assertEquals("7", r.param("courseId"));
        assertEquals("1", r.param("pageId"));
        assertEquals("42", r.param("userId"));
    }

    /**
     * A sub_pages card names page 101, which is supplied through courseSubPages rather than
     * coursePages, so its text is hidden until the card is tapped. Back then closes the sub-page
     * without the exit confirm.
     */
    @Test
    public void flipCardOpensItsPagesAndBackClosesThem() throws Exception {
        login();
        String cards = item("sub_pages", "\"sub_pages\":[{\"text\":\"See more\",\"pages\":[101]}]");
        Course c = parse(course("STUDY", page(1, cards)));
        c.courseSubPages = parse(course("STUDY", page(101, text("Hidden page")))).coursePages;
        ExerciseActivity ex = exercise(c, 0);
        assertTrue(!texts(ex).contains("Hidden page"));
        first(ex, com.welrovex.jdxk.compoent.widget.answertext.FilpCardItemView.class).performClick();
        run(500);
        assertTrue(texts(ex).contains("Hidden page"));
        ex.onBackPressed();
        run(500);
        assertTrue(!texts(ex).contains("Hidden page"));
        assertEquals(null, windowView(R.id.sure));
    }

    /**
     * slideSplit [201] attaches sub-page 201 to page 1, so its choice question is on screen with
     * the main page. next is refused with need_commit_answer until that question is committed.
     */
    @Test
    public void subPagesMustBeAnsweredBeforeTheNextPage() throws Exception {
        login();
        String withSubPages = "{\"id\":1,\"name\":\"P1\",\"items\":[" + text("Main") + "],\"attr\":{\"version\":1,\"slideSplit\":[201]}}";
        Course c = parse(course("STUDY", withSubPages, page(2, text("After"))));
        c.courseSubPages = parse(course("STUDY", page(201, choice(34, 2, "[]")))).coursePages;
        ExerciseActivity ex = exercise(c, 0);
        run(300);
        List<ChoiceQuestionView> sub = find(ex.getWindow().getDecorView(), ChoiceQuestionView.class);
        assertEquals(1, sub.size());
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertEquals(ex.getString(R.string.need_commit_answer), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(texts(ex).contains("Main") && !texts(ex).contains("After"));
        ((LinearLayout) sub.get(0).findViewById(R.id.choice_layout)).getChildAt(1).performClick();
        sub.get(0).findViewById(R.id.commit).performClick();
        assertTrue(waitFor(() -> ApiServer.last("/api/question/answer") != null));
        assertEquals("34", ApiServer.last("/api/question/answer").param("questionId"));
        ex.findViewById(R.id.next).performClick();
        run(300);
        assertTrue(texts(ex).contains("2/2"));
    }

    /** The question groups' card deck over the given number of cards, laid out, each card showing its item number. */
    private static JDXKSlideCardView deck(int count, int start) {
        // Measured and laid out at 1080 by 1920 so the deck has a real size to work from when
        // handling the swipes.
        JDXKSlideCardView deck = new JDXKSlideCardView(RuntimeEnvironment.getApplication());
        deck.setAdapter(new PageAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public View getView(View convertView, int position, boolean enabled) {
                TextView card = new TextView(RuntimeEnvironment.getApplication());
                // Each card shows its own position, so a test can tell which position a card holds
                // or whether it is visible.
                card.setText(String.valueOf(position));
                return card;
            }
        }, start);
        deck.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        deck.layout(0, 0, 1080, 1920);
        return deck;
    }

    /** A finger put down at the first x, moved through the others and lifted at the last. */
    private static void swipe(View v, float... xs) {
        // All events share the same time and y = 500, so only the x positions differ; the first
        // becomes ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE. With two values there
        // is no move.
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events go straight to onTouchEvent, skipping dispatch and any interception by
            // parents.
            v.onTouchEvent(MotionEvent.obtain(0, 0, action, xs[i], 500, 0));
        }
    }

    /**
     * Starting on card 0, the finger goes 50 px left and then 400 px right of where it began; the
     * deck must stay on card 0, since there is no card before it.
     */
    @Test
    public void deckStaysOnTheFirstCardWhenTheSwipeTurnsBackPastIt() {
        JDXKSlideCardView deck = deck(3, 0);
        swipe(deck, 500, 450, 900, 900);
        assertEquals(0, deck.getCurrentItem());
    }

    /**
     * Starting on card 2, a 400 px swipe to the right moves back to card 1, and the current view
     * shows "1".
     */
    @Test
    public void deckStartedLaterSwipesBackToThePreviousCard() {
        JDXKSlideCardView deck = deck(5, 2);
        swipe(deck, 500, 900, 900);
        assertEquals(1, deck.getCurrentItem());
        assertEquals("1", ((TextView) deck.getCurrentView()).getText().toString());
    }

    /**
     * Started on card 3 of 5, any card labelled 5 or more must be invisible and every other card
     * visible; the card text is used as the assertion message.
     */
    @Test
    public void deckStartedNearTheEndHidesTheCardsPastIt() {
        JDXKSlideCardView deck = deck(5, 3);
        for (TextView card : find(deck, TextView.class)) {
            assertEquals(card.getText().toString(), Integer.parseInt(card.getText().toString()) >= 5 ? View.INVISIBLE : View.VISIBLE, card.getVisibility());
        }
    }

    /**
     * Setting the volume on the video surface must leave its rotation at 0.
     */
    @Test
    public void videoSurfaceVolumeLeavesThePictureUpright() {
        JdxkTextureView surface = new JdxkTextureView(RuntimeEnvironment.getApplication());
        surface.setVolume(1f);
        assertEquals(0f, surface.getRotation(), 0f);
    }

    /**
     * A choice question with correct_answer but no correctAnswer field must still render its
     * question text.
     */
    @Test
    public void choiceQuestionWithoutASingleAnswerFieldStillShows() throws Exception {
        login();
        ExerciseActivity ex = exercise(parse(course("STUDY", page(1, item("question", "\"id\":33,\"question\":\"Pick B\","
                + "\"options\":[\"A\",\"B\"],\"correct_answer\":[1],\"tip\":[],\"correct_feedback\":[],\"error_feedback\":[]")))), 0);
        assertTrue(texts(ex).toString(), texts(ex).contains("Pick B"));
    }
}
