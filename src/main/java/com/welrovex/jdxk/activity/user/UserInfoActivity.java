/*
 * Shows the signed-in user's profile, read from the "last_login" preferences, and lets the user
 * replace the avatar. Tapping the avatar row reveals a picker; the camera or the gallery fills
 * tempAvatarFile, the crop screen edits that same file, and the result is shown at once and
 * uploaded on a background thread. The upload result comes back through messageHandler to
 * handleMessage as message 3, which posts a profile update; that request's listener saves the new
 * avatar and sends 7 or 8. The other rows open ChangeUserInfoActivity, and onResume rereads the
 * preferences so edits show on return.
 */
package com.welrovex.jdxk.activity.user;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.UploadUtils;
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
 * 用户信息ui
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, MessageCallback {
    private RelativeLayout layoutNickname;
    private RelativeLayout layoutName;
    private RelativeLayout layoutSex;
    private RelativeLayout layoutInterest;
    private TextView nicknameText;
    private TextView nameText;
    private TextView sexText;
    private TextView interestText;

    private RoundImageView avatarImage;
    private int         avatarSize;
    private LinearLayout selectLayout;
    private Button takePhotoButton;
    private Button selectPhotoButton;
    private Button cancelButton;
    private File   tempAvatarFile;
    private RelativeLayout layoutAvatar;

    /**
     * The upload thread and the request listener send their results here, so all dialog, toast and
     * image work happens inside handleMessage, which this class provides as a MessageCallback.
     */
    private Handler messageHandler = new WeakHandlers.WeakHandler(this);

    // 3：头像上传结果，7：资料修改成功，8：资料修改失败
    @Override
    public void handleMessage(Message msg) {
        // For message 3, arg1 holds the server code and obj holds the image URL, which is set only
        // when the code is 0. A non-empty URL leads to the profile update, and the loading dialog
        // stays open until message 7 or 8 closes it.
        if (msg.what == 3) {
            int code = msg.arg1;
            String avatarUrl = (String) msg.obj;
            if (code == 0 && avatarUrl != null && avatarUrl.length() > 0) {
                // Only the avatar field is filled, so the update sends just the new image URL.
                PostStudentProfile postStudentProfile = new PostStudentProfile();
                postStudentProfile.avatar = avatarUrl;
                updateProfile(postStudentProfile);
            } else {
                loadingDialog.dismiss();
                ToastHelper.showToast(UserInfoActivity.this, "上传头像失败");
            }
        } else if (msg.what == 7) {
            loadingDialog.dismiss();
            // The update listener writes the avatar preference before it sends 7, so this read
            // already returns the new URL.
            String localAvatarUrl = SharedPrefs.getInstance().getString("last_login", "avatar", "");
            try {
                ImageFetcher3.getInstance().fetchImage(avatarImage, localAvatarUrl, avatarSize, R.drawable.chat_avatar_bg, false);
            } catch (Exception e) {
            }
        } else if (msg.what == 8) {
            loadingDialog.dismiss();
            String errorMsg = (String) msg.obj;
            ToastHelper.showToast(UserInfoActivity.this, errorMsg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "个人信息页";
        setContentView(R.layout.activity_user_info);
        // cancelTasks looks up every view and prepares the temp file and avatar size. It must run
        // before bindListeners, which calls methods on the fields it fills.
        cancelTasks();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only in onCreate, so values saved by
        // ChangeUserInfoActivity appear when the user comes back.
        refreshUserInfo();
    }

    private void cancelTasks() {
        layoutAvatar = (RelativeLayout) findViewById(R.id.layout_avatar);
        layoutNickname = (RelativeLayout) findViewById(R.id.layout_nickname);
        layoutName = (RelativeLayout) findViewById(R.id.layout_name);
        layoutSex = (RelativeLayout) findViewById(R.id.layout_sex);
        layoutInterest = (RelativeLayout) findViewById(R.id.layout_interest);
        avatarImage = (RoundImageView) findViewById(R.id.iamge_avatar);
        nicknameText = (TextView) findViewById(R.id.text_nickname);
        nameText = (TextView) findViewById(R.id.text_name);
        sexText = (TextView) findViewById(R.id.text_sex);
        interestText = (TextView) findViewById(R.id.text_interest);
        selectLayout = (LinearLayout) findViewById(R.id.select_layout);
        takePhotoButton = (Button) findViewById(R.id.takephoto);
        selectPhotoButton = (Button) findViewById(R.id.selectphoto);
        cancelButton = (Button) findViewById(R.id.cancle);

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("个人信息");

        // One file is shared by the whole avatar flow: the camera writes to it, the gallery copy
        // overwrites it, the crop screen edits it and the final decode reads it.
        tempAvatarFile = new File(FileUtils.getDir(""), "avatar.png");
        // The dimension is converted to pixels and used as the requested size for every avatar
        // fetch.
        avatarSize = (int) getResources().getDimension(R.dimen.size_100dip);
    }


    private void bindListeners() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutAvatar.setOnClickListener(this);
        layoutNickname.setOnClickListener(this);
        layoutName.setOnClickListener(this);
        layoutSex.setOnClickListener(this);
        layoutInterest.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        selectPhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void refreshUserInfo() {
        String name = SharedPrefs.getInstance().getString("last_login", "name", "");
        nicknameText.setText(name);

        String name_comment = SharedPrefs.getInstance().getString("last_login", "comment_name", "");
        nameText.setText(name_comment);

        // The default of 1 makes a missing value show as male. Any value other than 1 or 2 leaves
        // the text as it was.
        int sex = SharedPrefs.getInstance().getInt2("last_login", "sex", 1);
        if (sex == 1) {
            sexText.setText("男");
        } else if (sex == 2) {
            sexText.setText("女");
        }

        String localAvatarUrl = SharedPrefs.getInstance().getString("last_login", "avatar", "");
        try {
            ImageFetcher3.getInstance().fetchImage(avatarImage, localAvatarUrl, avatarSize, R.drawable.chat_avatar_bg, false);
        } catch (Exception e) {
        }

        String interesting = SharedPrefs.getInstance().getString("last_login", "interesting", "");
        try {
            // The interests are stored as a JSON array string. For example, ["art","music"] is
            // shown as "art | music". The empty default makes JSONArray throw, and the catch
            // leaves the text unchanged; an empty array also leaves it unchanged.
            JSONArray array = new JSONArray(interesting);
            if (array != null && array.length() > 0) {
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0) {
                        buf.append(" | ");
                    }
                    String str = array.getString(i);
                    buf.append(str);
                }
                interestText.setText(buf);
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onClick(View v) {
        // Each profile row opens ChangeUserInfoActivity with its own pair of integers. The avatar
        // row only reveals the picker, and each picker button hides it again.
        switch (v.getId()) {
            case R.id.layout_nickname:
                ChangeUserInfoActivity.start(this, 0, 4);
                break;
            case R.id.layout_name:
                ChangeUserInfoActivity.start(this, 3, 6);
                break;
            case R.id.layout_sex:
                ChangeUserInfoActivity.start(this, 1, 5);
                break;
            case R.id.layout_interest:
                ChangeUserInfoActivity.start(this, 2, 6);
                break;
            case R.id.layout_avatar:
                selectLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.takephoto:
                takePhoto();
                // The picker is hidden even when the camera permission is missing. In that case
                // takePhoto only requests the permission, and onRequestPermissionsResult starts
                // the capture.
                selectLayout.setVisibility(View.GONE);
                break;
            case R.id.selectphoto:
                pickPhoto();
                selectLayout.setVisibility(View.GONE);
                break;
            case R.id.cancle:
                selectLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 上传头像
     *
     * @param avatarBitmap 头像图片
     */
    private void uploadAvatar(Bitmap avatarBitmap) {
        // cancelRequests shows the loading dialog here. It stays up until handleMessage receives a
        // failed message 3, a 7 or an 8.
        cancelRequests();
        new Thread(new AvatarUploadTask(avatarBitmap)).start();
    }

    /**
     * Runs on a plain thread, so it must not touch views. It downsizes the bitmap, uploads it with
     * the stored token and reports back only through messageHandler.
     */
    private class AvatarUploadTask implements Runnable {
        private Bitmap avatarBitmap;

        public AvatarUploadTask(Bitmap avatarBitmap) {
            this.avatarBitmap = avatarBitmap;
        }

        @Override
        public void run() {
            Bitmap bitmap = compressBitmap(avatarBitmap);
            String token = SharedPrefs.getInstance().getString("last_login", "token", "");
            String result = UploadUtils.uploadBitmap(bitmap, ApiService.uploadImageUrl, token);
            Message msg = messageHandler.obtainMessage();
            msg.what = 3;
            try {
                // A reply such as {"code":0,"data":"<url>"} gives arg1 = 0 and obj = the URL. A
                // reply with no "code" field, or one that is not a JSON object, ends in the catch,
                // which sets arg1 = -1 so that handleMessage reports a failed upload.
                JSONObject object = new JSONObject(result);
                int code = object.getInt("code");
                msg.arg1 = code;
                if (code == 0) {
                    String data = object.getString("data");
                    msg.obj = data;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msg.arg1 = -1;
            }
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * 压缩图片
     *
     * @param bitmap 原图
     * @return 按宽度缩放后的图片
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        // The bitmap is encoded as JPEG at quality 100 and then decoded twice from the same bytes.
        // The first pass reads only the size; the second decodes the image with a whole-number
        // sample size taken from the width. For example, a width of 1500 gives (int)(1500/600) =
        // 2, which halves the image; a width of 600 or less gives 1. The platform decoder rounds
        // sample sizes down to a power of two, so a width of 2000 gives 3 but decodes at half
        // size.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //把图片以JPEG格式写入baos
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //只读边不读内容，以取得图片宽度
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        float ww = 600f;     //这里设置宽度为600f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1; //be=1表示不缩放
        if (w > ww)
        //如果宽度大的话根据宽度固定大小缩放
        {
            be = (int) (newOpts.outWidth / ww);
        } else if (w <= ww) {
            be = 1;
        }

        // The width branch already gives at least 1. This guard keeps inSampleSize at 1 or more in
        // every case.
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;//设置缩放比例
        //读入图片，此时options.inJustDecodeBounds 已经是false
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, newOpts);
    }

    /**
     * Posts the profile through ApiService and registers the request with addRequest. On success,
     * only profile.avatar is saved locally before message 7 is sent. On failure, message 8 carries
     * the server's message, or a default text when the server sends none.
     */
    public void updateProfile(PostStudentProfile profile) {
        // A final copy is kept so the anonymous listener can read the posted avatar URL when the
        // response arrives.
        final PostStudentProfile postStudentProfile = profile;
        BaseRequest request = ApiService.getInstance().postStudentProfile(profile,
                new BaseRequest.BaseResponseListener<PostStudentProfile.StudentProfileData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequest, int resultCode, String errorMessage, BaseResponse<PostStudentProfile.StudentProfileData> response) {
                        if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
                            SharedPrefs.getInstance().putString2("last_login", "avatar", postStudentProfile.avatar);
                            messageHandler.sendEmptyMessage(7);
                        } else {
                            Message msg = messageHandler.obtainMessage();
                            msg.what = 8;
                            if (errorMessage != null && errorMessage.length() > 0) {
                                msg.obj = errorMessage;
                            } else {
                                msg.obj = "修改用户信息失败";
                            }
                            messageHandler.sendMessage(msg);
                        }
                    }
                }
        );
        addRequest(request);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // Without the camera permission, the method asks for it with request code 1 and returns.
        // The grant branch of onRequestPermissionsResult then repeats the capture setup below.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);
            return;
        }
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Launch camera to take photo
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(UserInfoActivity.this,UserInfoActivity.this.getPackageName()+".fileprovider",tempAvatarFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                uri = Uri.fromFile(tempAvatarFile);
            }
            // EXTRA_OUTPUT makes the camera write the full-size photo into tempAvatarFile. The
            // result comes back with request code 2.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Log.d("UserInfo", "cannot take picture", e);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择图片
     */
    private void pickPhoto() {
        try {
            Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
            openAlbumIntent.setType("image/*");
            // Gallery results use request code 1 in onActivityResult. That channel is separate
            // from permission callbacks, which also use 1.
            startActivityForResult(openAlbumIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始裁剪
     */
    private void startCrop() {
        // The crop screen opens tempAvatarFile by its absolute path. The 2:2 aspect keeps the crop
        // square, and the result returns with request code 3.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempAvatarFile.getAbsolutePath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled or failed result skips every case and also skips the super call.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    try {
                        // With EXTRA_OUTPUT set, the camera has usually written the photo to the
                        // file already, and data has no URI. If a URI does come back, its content
                        // overwrites the file. The crop starts either way.
                        if (data != null && data.getData() != null) {
                            Uri uri = data.getData();
                            InputStream is = getContentResolver().openInputStream(uri);
                            copyStream(is, tempAvatarFile);
                        }
                        startCrop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // The picked image is copied into tempAvatarFile so the crop screen can
                        // work on a local file path rather than a content URI.
                        if (data != null && data.getData() != null) {
                            Uri uri = data.getData();
                            InputStream is = getContentResolver().openInputStream(uri);
                            copyStream(is, tempAvatarFile);
                        }
                        startCrop();
                    } catch (Exception e) {
                        Log.e("UserInfoActivity", "Error while creating temp file", e);
                    }
                    break;
                case 3:
                    // A null "image-path" means the crop produced nothing to use. When a path is
                    // present, the bitmap is still read from tempAvatarFile, not from the returned
                    // path.
                    String path = data.getStringExtra("image-path");
                    if (path == null) {
                        return;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(tempAvatarFile.getAbsolutePath());
                    // The cropped image is shown before the upload finishes. The stored avatar URL
                    // changes only after the server accepts the profile update.
                    avatarImage.setImageBitmap(bitmap);
                    uploadAvatar(bitmap);
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies into the file until read returns -1, then closes both streams, also when the copy
     * fails.
     */
    private void copyStream(InputStream is, File target) throws IOException {
        try {
            // FileOutputStream truncates the target, so each copy fully replaces the earlier temp
            // image. Because of the nested finally blocks, the input is still closed if the output
            // cannot be opened, and the output is closed before the input.
            OutputStream fos = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                fos.close();
            }
        } finally {
            is.close();
        }
    }

    public void cancelRequests() {
        // The dialog is centred on screen and shows the shared loading string.
        loadingDialog.show(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Request code 1 comes only from takePhoto. An empty result array means the request
            // was interrupted, so neither branch runs.
            if (requestCode == 1) {//打开相机
                //授权回调
                if (grantResults == null || grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {//权限取消
                    // An open dialog is not shown again. A dialog built earlier is reused rather
                    // than rebuilt.
                    if (permissionDialog2 != null && permissionDialog2.isShowing()) {
                        return;
                    }
                    if (permissionDialog2 != null) {
                        permissionDialog2.show();
                    } else {
                        //显示权限打开界面
                        showPermissionDialog();
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//权限通过
                    // This repeats the intent setup in takePhoto, including the FileProvider
                    // branch and request code 2. A change to either copy must be made in both.
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // Launch camera to take photo
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(UserInfoActivity.this, UserInfoActivity.this.getPackageName() + ".fileprovider", tempAvatarFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(tempAvatarFile);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, 2);
                    } catch (ActivityNotFoundException e) {
                        Log.d("UserInfoActivity", "cannot take picture", e);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                //不论是取消还是授权都要加一个状态的标记
                AppConfig.lastStatus = -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the first denial by showPermissionDialog and kept for reuse on later denials.
     */
    private AlertDialog permissionDialog2;

    private void showPermissionDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission_settings, null);
        // show() runs before setContentView on purpose. An AlertDialog installs its own layout
        // when it is first shown, which would replace a view set earlier.
        permissionDialog2 = new AlertDialog.Builder(this).create();
        permissionDialog2.show();
        dialogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消
                permissionDialog2.dismiss();
            }
        });
        dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确定
                //权限界面
                permissionDialog2.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                // The confirm button opens the system settings app's application list by explicit
                // component name, so the user can turn the camera permission on there.
                intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
                startActivity(intent);

            }
        });
        permissionDialog2.setContentView(dialogView);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText("在设置－应用－精雕细课－权限中开启相机权限，以正常使用拍照功能");
        // The width is applied after show() to the window's layout attributes, replacing the
        // default dialog width with the dialog_width dimension.
        Window window = permissionDialog2.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getResources().getDimension(R.dimen.dialog_width));
        window.setAttributes(params);
    }
}
