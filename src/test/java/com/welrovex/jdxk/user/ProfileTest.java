/*
 * Tests the user info screen: it shows the stored profile and changes the avatar. A new avatar
 * comes from a gallery pick or the camera, is cropped and uploaded to /api/file/upload/img, and
 * then a profile post carries the returned URL. pickAndCrop walks the gallery path by completing
 * each started activity with a result, first the pick and then the crop. The camera test stops at
 * the crop intent to check the file handed over through the file provider. The failure test checks
 * that a failed upload or a refused profile post shows its toast and leaves the stored avatar
 * empty.
 */
package com.welrovex.jdxk.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.user.ChangeUserInfoActivity;
import com.welrovex.jdxk.activity.user.UserInfoActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends UserTest {

    /** Picks a picture from the gallery and saves it in the crop screen, as the avatar row offers. */
    private static void pickAndCrop(UserInfoActivity info) throws Exception {
        info.findViewById(R.id.layout_avatar).performClick();
        info.findViewById(R.id.selectphoto).performClick();
        // The select-photo button starts an ACTION_PICK request, and its intent is reused below to
        // deliver the result.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An 800 by 400 JPEG in the cache directory serves as the gallery's chosen image, and its
        // file URI is returned as the pick result.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Receiving the pick makes the screen start the crop activity, and its intent is launched
        // for real here.
        Intent cropIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        CropImage crop = start(CropImage.class, cropIntent);
        LinearLayout root = (LinearLayout) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((LinearLayout) root.getChildAt(1)).getChildAt(1).performClick();
        // The crop's own result code and data are handed back, after which the upload and the
        // profile post follow.
        shadowOf(info).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void profileShowsAndPickedAvatarIsCroppedUploadedAndPosted() throws Exception {
        login();
        prefs().putString2("last_login", "name", "Nick A");
        prefs().putString2("last_login", "comment_name", "Real Name");
        prefs().putInt2("last_login", "sex", 2);
        prefs().putString2("last_login", "interesting", "[\"junior\",\"senior\"]");
        ApiServer.answer("/api/file/upload/img", "{\"code\":0,\"data\":\"http://img/a.jpg\"}");
        ApiServer.answer("/api/student/profile", "{\"code\":0,\"data\":{}}");
        UserInfoActivity info = open(UserInfoActivity.class);
        // Sex 2 is shown as 女, and the stored interests are joined with " | ".
        assertTrue(texts(info).toString(), texts(info).containsAll(Arrays.asList("Nick A", "Real Name", "女", "junior | senior")));
        android.graphics.drawable.Drawable avatar = ((android.widget.ImageView) info.findViewById(R.id.iamge_avatar)).getDrawable();
        // No avatar is stored, so the image shows the chat_avatar_bg resource.
        assertEquals(R.drawable.chat_avatar_bg, shadowOf(avatar).getCreatedFromResId());

        pickAndCrop(info);
        assertTrue(answered("/api/student/profile"));
        assertEquals("tok-1", ApiServer.last("/api/file/upload/img").headers.get("token"));
        // The URL returned by the upload is posted as the avatar parameter and then stored under
        // avatar.
        assertEquals("http://img/a.jpg", ApiServer.last("/api/student/profile").param("avatar"));
        assertTrue(until(() -> "http://img/a.jpg".equals(prefs().getString("last_login", "avatar", ""))));

        info.findViewById(R.id.layout_sex).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(ChangeUserInfoActivity.class.getName(), edit.getComponent().getClassName());
        // The sex row opens the edit screen in mode 1, its gender mode.
        assertEquals(1, edit.getIntExtra("mode", -1));
    }

    @Test
    public void takenPhotoGoesThroughTheFileProviderToTheCrop() throws Exception {
        login();
        // CAMERA is granted up front so that the take-photo button goes straight to the capture
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        UserInfoActivity info = open(UserInfoActivity.class);
        info.findViewById(R.id.layout_avatar).performClick();
        info.findViewById(R.id.takephoto).performClick();
        // Choosing an option hides the chooser layout.
        assertEquals(android.view.View.GONE, info.findViewById(R.id.select_layout).getVisibility());
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The capture output is a content URI under the app's file provider authority, not a raw
        // file path.
        assertEquals("com.welrovex.jdxk.fileprovider", output.getAuthority());

        // The test writes a 300 by 500 PNG itself to avatar.png in this directory, where the crop
        // step is expected to read it.
        File photo = new File(com.welrovex.jdxk.utils.FileUtils.getDir(""), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        // RESULT_OK comes with no data intent, so the photo is found by its known path and not
        // through the result.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("image-path"));
        // The defaults differ, 0 and -1, so the check fails if neither extra is set, and equal
        // values ask for a 1:1 crop.
        assertEquals(crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", -1));
    }

    @Test
    public void failedUploadAndRefusedProfileShowTheirMessages() throws Exception {
        login();
        ApiServer.answer("/api/file/upload/img", "{\"code\":5}");
        UserInfoActivity info = open(UserInfoActivity.class);
        pickAndCrop(info);
        assertTrue(toastShown("上传头像失败"));
        // A failed upload stops before any profile post.
        assertNull(ApiServer.last("/api/student/profile"));

        ApiServer.answer("/api/file/upload/img", "{\"code\":0,\"data\":\"http://img/b.jpg\"}");
        ApiServer.answer("/api/student/profile", "{\"code\":6}");
        pickAndCrop(info);
        assertTrue(toastShown("修改用户信息失败"));
        // The upload succeeds with b.jpg but the profile post returns code 6, so the avatar
        // preference keeps its empty default.
        assertEquals("", prefs().getString("last_login", "avatar", ""));
    }
}
