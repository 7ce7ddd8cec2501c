/*
 * Shows the signed-in user's nickname, sex, avatar and interests, read from the "last_login"
 * preferences, and lets the user replace the avatar. Avatar selection is a chain of activity
 * results: a gallery pick (request 1) or a camera capture (request 2) lands in avatarFile, which
 * goes to the crop screen (request 3), whose result is decoded from avatarFile, shown and
 * uploaded. When the camera permission must first be asked for, the capture starts from
 * onRequestPermissionsResult instead. The upload runs on a worker thread and reports back through
 * handler with message what 3. Profile values are reloaded on every onResume.
 */
package com.welrovex.jdxk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppState;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.util.FileUploader;
import com.welrovex.jdxk.util.FileUtil;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.widget.RoundImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息页
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout layoutAvatar, layoutNickname, layoutSex, layoutInterest;
    RoundImageView avatarImage;
    private TextView nicknameText, sexText, interestText;
    private LinearLayout selectLayout;
    private Button takePhotoButton, selectPhotoButton, cancelButton;

    /**
     * Single working file for the avatar: gallery copies and camera output are written here, the
     * crop screen is pointed at it, and the cropped image is decoded from it.
     */
    private File avatarFile;
    /**
     * Pixel size read from the size_100dip dimension and passed to ImageLoader when the avatar is
     * shown.
     */
    int avatarSize;

    /**
     * Built on the first camera denial and reused after that.
     */
    AlertDialog permissionDialog;

    /**
     * Receives the upload result posted from UploadAvatarTask's worker thread.
     */
    Handler handler = new UserInfoHandler(this);

    /**
     * Writes the bitmap to a full-quality JPEG so its bounds can be measured, then decodes it
     * again with a sample size of width / 600, truncated and at least 1, so large images shrink
     * before upload.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size(), option);
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        option.inJustDecodeBounds = false;
        // Example: a 1200-pixel-wide image gives scale 2 and decodes about 600 wide; one 500 wide
        // gives 0, which becomes 1 and keeps the image at full size.
        int scale = (int) (option.outWidth / 600f);
        option.inSampleSize = scale > 0 ? scale : 1;
        ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
        bitmap = BitmapFactory.decodeStream(input, null, option);
        return bitmap;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams, also when the copy
     * fails.
     */
    private void copyStream(InputStream input, File target) throws IOException {
        try {
            OutputStream output = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    private void initViews() {
        layoutAvatar = (RelativeLayout) findViewById(R.id.layout_avatar);
        layoutNickname = (RelativeLayout) findViewById(R.id.layout_nickname);
        layoutSex = (RelativeLayout) findViewById(R.id.layout_sex);
        layoutInterest = (RelativeLayout) findViewById(R.id.layout_interest);
        avatarImage = (RoundImageView) findViewById(R.id.iamge_avatar);
        nicknameText = (TextView) findViewById(R.id.text_nickname);
        sexText = (TextView) findViewById(R.id.text_sex);
        interestText = (TextView) findViewById(R.id.text_interest);
        selectLayout = (LinearLayout) findViewById(R.id.select_layout);
        takePhotoButton = (Button) findViewById(R.id.takephoto);
        selectPhotoButton = (Button) findViewById(R.id.selectphoto);
        cancelButton = (Button) findViewById(R.id.cancle);

        ((TextView) findViewById(R.id.title_text)).setText("个人信息");
        // A fixed name, so each new avatar overwrites the previous working file.
        avatarFile = new File(FileUtil.getDirectory(""), "avatar.png");
        avatarSize = (int) getResources().getDimension(R.dimen.size_100dip);
    }

    /**
     * Shows the loading dialog, then scales and uploads on a new thread so the network call stays
     * off the UI thread.
     */
    private void uploadAvatar(Bitmap bitmap) {
        showLoading();
        Thread thread = new Thread(new UploadAvatarTask(bitmap));
        thread.start();
    }

    private class UploadAvatarTask implements Runnable {

        private Bitmap bitmap;

        public UploadAvatarTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // Scaling happens here on the worker thread, so the extra JPEG encode and decode do
            // not block the UI.
            bitmap = scaleBitmap(bitmap);
            // The token from the last login is sent with the upload.
            String token = PreferenceHelper.getInstance().getString("last_login", "token", "");
            String response = FileUploader.uploadBitmap(bitmap, RequestManager.uploadUrl, token);
            // 发回handler
            Message msg = handler.obtainMessage();
            // arg1 carries the server code, and obj carries the data string only when that code is
            // 0; a response that is not valid JSON, lacks code, or has code 0 but no data ends
            // with arg1 set to -1.
            msg.what = 3;
            try {
                JSONObject object = new JSONObject(response);
                msg.arg1 = object.getInt("code");
                if (msg.arg1 == 0) {
                    msg.obj = object.getString("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msg.arg1 = -1;
            }
            handler.sendMessage(msg);
        }
    }

    private void bindListeners() {
        findViewById(R.id.title_left).setOnClickListener(new BackClickListener2(this));
        layoutAvatar.setOnClickListener(this);
        layoutNickname.setOnClickListener(this);
        layoutSex.setOnClickListener(this);
        layoutInterest.setOnClickListener(this);
        // selectLayout is registered too, but onClick has no case for its id, so taps on it fall
        // to default and do nothing.
        selectLayout.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        selectPhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Called from onResume, so edits made in ChangeUserInfoActivity show up when the user returns.
     */
    private void loadUserInfo() {

        // 设置姓名

        String name = PreferenceHelper.getInstance().getString("last_login", "name", "");
        nicknameText.setText(name);
        // 设置性别
        int sex = PreferenceHelper.getInstance().getInt("last_login", "sex", 1);
        if (sex == 1) {
            sexText.setText("男");
        } else if (sex == 2) {
            sexText.setText("女");
        }
        // 设置头像
        String avatarUrl = PreferenceHelper.getInstance().getString("last_login", "avatar", "");

        try {
            // Loading errors are swallowed so that a bad avatar URL does not stop the rest of the
            // page from filling.
            ImageLoader.getInstance().loadImage(avatarImage, avatarUrl, R.drawable.chat_avatar_bg, avatarSize, false);
        } catch (Exception e) {
            // 不处理
        }

        String interesting = PreferenceHelper.getInstance().getString("last_login", "interesting", "");
        // 兴趣用" | "连接
        try {
            // Example: ["art","music"] is shown as art | music. An empty array, or a stored string
            // that is not a JSON array, leaves the text unchanged; the second case throws and the
            // exception is swallowed.
            JSONArray array = new JSONArray(interesting);
            if (array != null && array.length() > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0) {
                        builder.append(" | ");
                    }
                    builder.append(array.getString(i));
                }
                interestText.setText(builder);
            }
        } catch (Exception e) {
            // 不处理
        }
    }

    private void takePhoto() {
        // Without camera permission this only asks for it with code 1 and returns; the capture is
        // then started from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            Intent takePictureFromCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            try {

                // The camera is told to write to avatarFile, so onActivityResult case 2 can crop
                // the photo even when the result carries no data Uri.
                takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
                takePictureFromCameraIntent.putExtra("return-data", true);

                startActivityForResult(takePictureFromCameraIntent, 2);
            } catch (ActivityNotFoundException e) {
                Log.d("UserInfo", "cannot take picture", e);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The picked image comes back in onActivityResult with request code 1.
     */
    private void pickPhoto() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, 1);
    }

    /**
     * Points the crop screen at avatarFile with a 2:2, that is square, aspect; its result comes
     * back with request code 3.
     */
    private void cropPhoto() {

        final Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", avatarFile.getAbsolutePath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);

        startActivityForResult(intent, 3);
    }

    /**
     * The cancel and confirm buttons get listeners that hold this activity.
     */
    private void showPermissionDialog() {
        View view = LayoutInflater.from(this). //
                inflate(R.layout.dialog_permission_settings,
                null);
        permissionDialog = new AlertDialog.Builder(this).create();
        permissionDialog.show();
        view.findViewById(R.id.cancle).setOnClickListener(new CancelClickListener(this));
        view.findViewById(R.id.sure).setOnClickListener(new ConfirmClickListener(this));
        permissionDialog.setContentView(view);
        ((TextView) view.findViewById(R.id.message)).setText("在设置－应用－精雕细课－权限中开启相机权限，以正常使用拍照功能");
        // 设置固定的宽
        Window win = permissionDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // The width is fixed from the dialog_width dimension.
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        win.setAttributes(params);
    }

    public void showLoading() {
        LoadingDialog.show(getString(R.string.loading));
        LoadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RESULT_OK is acted on; cancelled or any other result codes do nothing and skip the
        // super call.
        switch (resultCode) {
            case RESULT_CANCELED:

                break;
            case RESULT_OK:

                switch (requestCode) {
                    case 1:
                        try {

                            // Copies the picked image into avatarFile before cropping; if no Uri
                            // came back, cropPhoto still runs on whatever avatarFile already
                            // holds.
                            if (intent != null && intent.getData() != null) {
                                Uri originalUri = intent.getData();

                                InputStream input = getContentResolver().openInputStream(originalUri);
                                copyStream(input, avatarFile);

                            }

                            cropPhoto();

                        } catch (Exception e) {
                            Log.e("UserInfoActivity", "Error while creating temp file", e);
                        }
                        break;
                    case 2:
                        try {

                            // The photo may already be in avatarFile through EXTRA_OUTPUT; the
                            // copy runs only when a data Uri comes back, and cropping follows
                            // either way.
                            if (intent != null && intent.getData() != null) {
                                Uri originalUri = intent.getData();

                                InputStream input = getContentResolver().openInputStream(originalUri);
                                copyStream(input, avatarFile);

                            }

                            cropPhoto();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                        // A missing image-path extra ends the method here, before
                        // super.onActivityResult; otherwise the image is read from avatarFile, and
                        // the returned path only decides whether this step runs.
                        String imgPath = intent.getStringExtra("image-path");
                        if (imgPath == null) {
                            return;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                        avatarImage.setImageBitmap(bitmap);
                        // The unscaled bitmap is shown at once; scaling happens inside the upload
                        // task.
                        uploadAvatar(bitmap);
                        break;
                }
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * ProfileCallback is given both this activity and the posted profile for handling the reply.
     */
    public void saveProfile(PostStudentProfile postProfile) {
        RequestManager.getInstance().sendRequest(postProfile, new ProfileCallback(this, postProfile));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_avatar:
                // The photo choice panel works by visibility: the avatar row shows it, and cancel,
                // take photo and select photo hide it.
                selectLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.cancle:
                selectLayout.setVisibility(View.GONE);
                break;
            case R.id.layout_nickname:
                // Each editable row opens ChangeUserInfoActivity with its own pair of numbers; the
                // values are read again in onResume on return.
                ChangeUserInfoActivity.start(this, 0, 4);
                break;
            case R.id.layout_sex:
                ChangeUserInfoActivity.start(this, 1, 5);
                break;
            case R.id.layout_interest:
                ChangeUserInfoActivity.start(this, 2, 6);
                break;
            case R.id.takephoto:
                takePhoto();
                selectLayout.setVisibility(View.GONE);
                break;
            case R.id.selectphoto:
                pickPhoto();
                selectLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "个人信息页";
        setContentView(R.layout.activity_user_info);
        // initViews must run before bindListeners, which uses the fields it assigns.
        initViews();
        bindListeners();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only request code 1, the camera request from takePhoto, is handled, and only when a
            // result is present.
            if (requestCode == 1 && grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A dialog already on screen is left alone so that a second denial does not
                    // stack another.
                    if (permissionDialog != null && permissionDialog.isShowing()) {
                        return;
                    }
                    if (permissionDialog != null) {
                        permissionDialog.show();
                    } else {
                        showPermissionDialog();
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant starts the same capture as takePhoto, writing to avatarFile with
                    // request code 2.
                    Intent takePictureFromCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    try {
                        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
                        takePictureFromCameraIntent.putExtra("return-data", true);

                        startActivityForResult(takePictureFromCameraIntent, 2);
                    } catch (ActivityNotFoundException e) {
                        Log.d("UserInfoActivity", "cannot take picture", e);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                // Reset to -1 after a handled camera result, except when a denial returns early
                // because the dialog is already showing.
                AppState.permissionRequestCode = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserInfo();
    }
}
