/*
 * Drives the profile edit screen in each of its modes against a stubbed API server, and checks
 * what each save posts, what it writes back to the stored login record and which toast it shows.
 * Each test logs in, seeds the last_login preferences and queues an answer for
 * /api/student/profile before opening the screen, because the screen posts when save is clicked.
 * The mode extra picks the field: 0 edits the nickname, 1 the gender, 2 the interests, and 3 the
 * name that is sent as commentName.
 */
package com.welrovex.jdxk.user;

import android.view.View;
import android.widget.EditText;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.ChangeUserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChangeUserInfoTest extends UserTest {

    /**
     * A minimal success answer of code 0 with an empty data object, so the success path runs
     * without any returned fields.
     */
    private static final String OK = "{\"code\":0,\"data\":{}}";

    @Test
    public void nicknameIsPostedAndStored() throws Exception {
        login();
        prefs().putString2("last_login", "name", "Old");
        // The stored login status is JSON, and the save must rewrite its nickName field as well as
        // the plain name entry, as asserted below.
        prefs().putString2("last_login", "login_last_status", "{\"loginType\":1,\"nickName\":\"Old\"}");
        ApiServer.answer("/api/student/profile", OK);
        ChangeUserInfoActivity page = open(ChangeUserInfoActivity.class, "mode", 0);
        EditText edit = page.findViewById(R.id.edit_nickname);
        assertEquals("Old", edit.getText().toString());
        // Nickname mode hides the gender chooser.
        assertEquals(View.GONE, page.findViewById(R.id.change_sex).getVisibility());
        edit.setText("New Nick");
        page.findViewById(R.id.save).performClick();
        assertTrue(toastShown("修改成功"));
        assertEquals("New Nick", ApiServer.last("/api/student/profile").param("nick"));
        assertEquals("tok-1", ApiServer.last("/api/student/profile").headers.get("token"));
        assertEquals("New Nick", prefs().getString("last_login", "name", ""));
        assertEquals("New Nick", new JSONObject(prefs().getString("last_login", "login_last_status", "")).getString("nickName"));
        // The screen is expected to be finishing once 400 ms of scheduler time have run after the
        // save.
        run(400);
        assertTrue(page.isFinishing());
    }

    @Test
    public void genderAndInterestsArePostedAndStored() throws Exception {
        login();
        ApiServer.answer("/api/student/profile", OK);
        ChangeUserInfoActivity gender = open(ChangeUserInfoActivity.class, "mode", 1);
        assertEquals(View.VISIBLE, gender.findViewById(R.id.select_man).getVisibility());
        gender.findViewById(R.id.layout_women).performClick();
        gender.findViewById(R.id.save).performClick();
        assertTrue(toastShown("修改成功"));
        assertEquals("2", ApiServer.last("/api/student/profile").param("gender"));
        // Choosing women sends gender "2" and stores the int 2 under sex.
        assertEquals(2, prefs().getInt2("last_login", "sex", 0));

        // Resets the stub server before the second screen, then queues the success answer again so
        // the interest save is checked on its own.
        ApiServer.reset();
        ApiServer.answer("/api/student/profile", OK);
        prefs().putString2("last_login", "interesting", "[\"初中\"]");
        ChangeUserInfoActivity interests = open(ChangeUserInfoActivity.class, "mode", 2);
        assertEquals(View.VISIBLE, interests.findViewById(R.id.select_junior).getVisibility());
        assertTrue(interests.findViewById(R.id.select_senior).getVisibility() != View.VISIBLE);
        // The junior row starts selected because of the stored list, so tapping it deselects it,
        // while senior and in-work become selected; the posted list is therefore ["高中","在职"].
        interests.findViewById(R.id.layout_junior).performClick();
        interests.findViewById(R.id.layout_senior).performClick();
        interests.findViewById(R.id.layout_incumbeny).performClick();
        interests.findViewById(R.id.save).performClick();
        assertTrue(answered("/api/student/profile"));
        assertEquals("[\"高中\",\"在职\"]", ApiServer.last("/api/student/profile").param("interesting"));
        // The value is polled with until rather than read once, since it is expected only some
        // time after the request is answered.
        assertTrue(until(() -> prefs().getInt2("last_login", "interests_state", 0) == 2));
        assertEquals("[\"高中\",\"在职\"]", prefs().getString("last_login", "interesting", ""));
    }

    @Test
    public void emptyFieldsShowTheirMessagesAndSendNothing() {
        login();
        prefs().putString2("last_login", "name", "");
        ChangeUserInfoActivity nick = open(ChangeUserInfoActivity.class, "mode", 0);
        nick.findViewById(R.id.save).performClick();
        assertEquals("请输入昵称", toast());

        ChangeUserInfoActivity name = open(ChangeUserInfoActivity.class, "mode", 3);
        name.findViewById(R.id.save).performClick();
        assertEquals("请输入姓名", toast());

        // With sex stored as 0, gender mode opens with nothing chosen, so save must refuse with
        // its prompt.
        prefs().putInt2("last_login", "sex", 0);
        ChangeUserInfoActivity gender = open(ChangeUserInfoActivity.class, "mode", 1);
        gender.findViewById(R.id.save).performClick();
        assertEquals("请选择性别", toast());

        // No interests are stored in this test, so interests mode refuses as well.
        ChangeUserInfoActivity interests = open(ChangeUserInfoActivity.class, "mode", 2);
        interests.findViewById(R.id.save).performClick();
        assertEquals("请选择兴趣范围", toast());
        // After 300 ms no profile request has been recorded, so none of the four refusals reached
        // the server.
        run(300);
        assertNull(ApiServer.last("/api/student/profile"));
    }

    @Test
    public void serverRefusalShowsItsTextAndKeepsTheOldValue() {
        login();
        prefs().putString2("last_login", "comment_name", "Old Name");
        // Code 7 with a msg field, so the toast shows the server's own text.
        ApiServer.answer("/api/student/profile", "{\"code\":7,\"msg\":\"名字不可用\"}");
        ChangeUserInfoActivity page = open(ChangeUserInfoActivity.class, "mode", 3);
        ((EditText) page.findViewById(R.id.edit_nickname)).setText("Bad");
        page.findViewById(R.id.save).performClick();
        assertTrue(toastShown("名字不可用"));
        assertEquals("Bad", ApiServer.last("/api/student/profile").param("commentName"));
        // A refused save leaves comment_name unchanged.
        assertEquals("Old Name", prefs().getString("last_login", "comment_name", ""));

        // The same code without msg falls back to the screen's generic failure text.
        ApiServer.answer("/api/student/profile", "{\"code\":7}");
        page.findViewById(R.id.save).performClick();
        assertTrue(toastShown("修改用户信息失败"));
    }
}
