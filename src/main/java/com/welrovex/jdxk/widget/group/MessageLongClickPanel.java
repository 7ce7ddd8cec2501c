/*
 * Shows a one-button popup next to a long-pressed chat message. For a text message the button
 * copies the text to the clipboard; for an image message it saves the picture into the public
 * Pictures folder. The first show call builds the popup in showPanel, and later calls reuse it and
 * only move it; both paths use getPanelPosition to choose above or below the anchor. Each show
 * call then relabels the single button and replaces its click listener for the message type, and
 * closes the popup right away for any other type. saveImage copies the file, registers it with
 * MediaStore and the media scanner, and reports the result in a toast.
 */
package com.welrovex.jdxk.widget.group;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.JDXKMessage;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MessageLongClickPanel {
    private PopupWindow popupWindow;
    private ImageView topArrow;
    private ImageView bottomArrow;
    private View contentView;
    private TextView textView;
    private Context context;
    private int textWidth;

    public MessageLongClickPanel(Context context) {
        this.context = context;

    }

    /**
     * For text messages, anchor must be a TextView, because the copy listener casts it.
     */
    public void showForMessage(View rootView, final ListView listView, final View anchor, final IMMessage message) {
        if (popupWindow == null) {
            showPanel(rootView, listView, anchor);
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int panelPosition = getPanelPosition(listView, location);
            int panelY = 0;
            if (panelPosition == 0) {//上方
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                panelY = location[1] - (int) context.getResources().getDimension(R.dimen.chat_long_click_panel_height);
            } else {//下方
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                panelY = location[1] + anchor.getHeight();
            }
            // Centres the panel horizontally on the anchor. With the anchor at x 100, width 200
            // and textWidth 80, x is 100 + 100 - 40 = 160.
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - textWidth / 2, panelY);
        }
        if (message.getMsgType() == MsgTypeEnum.text) {//文本
            textView.setText("复制");
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    ClipboardManager manager1 = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the text the anchor currently shows, not text read from the message
                    // object.
                    manager1.setPrimaryClip(ClipData.newPlainText("simple text", ((TextView) anchor).getText().toString()));

                }
            });
        } else if (message.getMsgType() == MsgTypeEnum.image) {//图片
            textView.setText("保存图片");
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FileAttachment attachment = (FileAttachment) message.getAttachment();
                    // path is used only to name the saved file by its md5 hash. The URL comes
                    // first, and the local path is used when there is no URL. filePath below is
                    // the file that is actually copied.
                    String path = attachment.getUrl();
                    if (path == null) {//如果url获取不到  获取path   md5使用
                        path = attachment.getPath();
                    }
                    String filePath = null;
                    // The full local file is preferred over the thumbnail. If neither exists,
                    // filePath stays null; saveImage's File constructor then throws
                    // NullPointerException, and its catch turns that into the failure toast.
                    if (attachment.getPath() != null) {//如果文件路径  则是已经下载或者发送的文件
                        filePath = attachment.getPath();
                    } else if (attachment.getThumbPath() != null) {
                        filePath = attachment.getThumbPath();
                    }
                    if (path != null) {
                        // The name always ends in .png whatever the source format. The same path
                        // always hashes to the same name, so saving the same image twice
                        // overwrites the earlier copy.
                        File saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), CommonUtils.md5(path) + ".png");
                        saveImage(filePath, saveFile.getPath(), saveFile.getName());
                    }


                }
            });
        } else {
            // Only text and image messages get an action. For any other type, the popup that was
            // just shown is closed again.
            popupWindow.dismiss();
        }


    }

    /**
     * Follows the same flow as showForMessage, for JDXKMessage. Any change to positioning or
     * actions has to be made in both methods.
     */
    public void showForJdxkMessage(View rootView, final ListView listView, final View anchor, final JDXKMessage message) {
        if (popupWindow == null) {
            showPanel(rootView, listView, anchor);
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int panelPosition = getPanelPosition(listView, location);
            int panelY = 0;
            if (panelPosition == 0) {//上方
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                panelY = location[1] - (int) context.getResources().getDimension(R.dimen.chat_long_click_panel_height);
            } else {//下方
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                panelY = location[1] + anchor.getHeight();
            }
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - textWidth / 2, panelY);
        }
        if (message.getMsgType() == MsgTypeEnum.text) {//文本
            textView.setText("复制");
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    ClipboardManager manager1 = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    manager1.setPrimaryClip(ClipData.newPlainText("simple text", ((TextView) anchor).getText().toString()));

                }
            });
        } else if (message.getMsgType() == MsgTypeEnum.image) {//图片
            textView.setText("保存图片");
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FileAttachment attachment = (FileAttachment) message.getAttachment();
                    String path = attachment.getUrl();
                    if (path == null) {//如果url获取不到  获取path   md5使用
                        path = attachment.getPath();
                    }
                    String filePath = null;
                    if (attachment.getPath() != null) {//如果文件路径  则是已经下载或者发送的文件
                        filePath = attachment.getPath();
                    } else if (attachment.getThumbPath() != null) {
                        filePath = attachment.getThumbPath();
                    }
                    if (path != null) {
                        File saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), CommonUtils.md5(path) + ".png");
                        saveImage(filePath, saveFile.getPath(), saveFile.getName());
                    }


                }
            });
        } else {
            popupWindow.dismiss();
        }


    }

    /**
     * Builds the popup and shows it. The true argument makes the popup focusable.
     */
    private void showPanel(View rootView, final ListView listView, View anchor) {
        this.textWidth = (int) context.getResources().getDimension(R.dimen.chat_long_click_text_width);
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_chat_longclick_panel, null);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        textView = (TextView) contentView.findViewById(R.id.text);
        topArrow = (ImageView) contentView.findViewById(R.id.image_top);
        bottomArrow = (ImageView) contentView.findViewById(R.id.image_bottom);
        popupWindow.setOutsideTouchable(true);
        // An empty background drawable together with outside-touchable lets a touch outside the
        // panel close it. On older platform versions a PopupWindow without a background does not
        // close on outside touch.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int panelPosition = getPanelPosition(listView, location);
        int panelY = 0;
        if (panelPosition == 0) {//上方
            // Both arrows are hidden whichever side is chosen.
            topArrow.setVisibility(View.GONE);
            bottomArrow.setVisibility(View.GONE);
            // Above the anchor, y is the anchor's top minus the panel height from dimens. Below
            // it, y is the anchor's bottom edge.
            panelY = location[1] - (int) context.getResources().getDimension(R.dimen.chat_long_click_panel_height);
        } else {//下方
            topArrow.setVisibility(View.GONE);
            bottomArrow.setVisibility(View.GONE);
            panelY = location[1] + anchor.getHeight();
        }
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - textWidth / 2, panelY);
        popupWindow.update();
    }

    /**
     * 返回值 0 上方  1 下方
     */
    private int getPanelPosition(ListView listView, int[] location) {
        int[] scrollLocation = new int[2];
        listView.getLocationOnScreen(scrollLocation);
        int space = (int) context.getResources().getDimension(R.dimen.chat_long_click_panel_height);
        int spaceHeight = location[1] - scrollLocation[1];
        if (spaceHeight > space) {
            return 0;
        } else {
            return 1;
        }
    }

    public void saveImage(String orginalFilePath, String targetFilePath, String fileName) {
        try {
            int byteSum = 0;
            int byteRead = 0;
            File oldfile = new File(orginalFilePath);
            // If the source file is missing, the method ends with no copy and no toast.
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(orginalFilePath);
                FileOutputStream fs = new FileOutputStream(targetFilePath);
                byte[] buffer = new byte[1444];
                // Copies in chunks until read returns -1. byteSum is only a running total that
                // gets printed.
                while ((byteRead = inStream.read(buffer)) != -1) {
                    byteSum += byteRead;
                    System.out.println(byteSum);
                    fs.write(buffer, 0, byteRead);
                }
                inStream.close();
                fs.close();


                try {
                    // Adds a MediaStore entry for the copied file. A FileNotFoundException here is
                    // only printed, and the method still goes on to the broadcast and the success
                    // toast.
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), targetFilePath, fileName, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetFilePath)));
                ToastHelper.showToast(context, "保存成功");
            }

        } catch (Exception e) {
            // Any other failure, such as a failed open, read or write, ends with the failure
            // toast.
            e.printStackTrace();
            ToastHelper.showToast(context, "保存失败");
        }

    }


}
